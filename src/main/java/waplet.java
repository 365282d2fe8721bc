/*
 * An applet that draws a small phone-style screen showing WML-like markup and lets the user move
 * between links with on-screen buttons. loadContent fills _contents through the Parser, and
 * drawScreen clears the offscreen image and calls render on the selected card. render hands tags
 * to processTag, which changes font, alignment and link state, and hands text to bufferText, which
 * turns it into Glyphs in _buffer. flushBuffer wraps those glyphs into lines, and write draws each
 * line while storing each link's vertical extent in its Tag. actionPerformed moves the highlight,
 * scrolls _vertical or follows a link, and the two panels copy the image onto the screen;
 * _offscreen and _cursor must exist before any drawScreen.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.ImageIcon;

public class waplet
    extends Applet
    implements ActionListener
{
    static String copyright = "this code and all related object, binary and bytecode compilations are copyright (c) 2000 " +
        "orbit works. ";

    /**
     * Turns a string read from a URL or from the built-in markup into the Vector kept in
     * _contents.
     */
    Parser _parser;

    /**
     * Flat sequence of Tag objects and text strings, walked in order by both passes of render;
     * loadContent replaces it.
     */
    Vector _contents;

    /**
     * Glyphs of the current paragraph collected since the last flush.
     */
    Vector _buffer;

    /**
     * Maps a link index (Integer) to the Tag of an opening a tag in the card being rendered;
     * render empties it, so indices restart at 0 for each card.
     */
    Hashtable _links;

    /**
     * Passed to every readURL call and kept for the applet's whole life.
     */
    Hashtable _cookiejar = new Hashtable();

    /**
     * Drawn once per drawScreen; the display panel shows an 83-pixel-high window of it.
     */
    Image _offscreen;

    Panel _p;

    Panel _p2;

    /**
     * Scroll offset, 0 or negative, used as the y at which the image is drawn, so -10 shows
     * content 10 pixels further down; the buttons keep it between -max(0, _cursor.y -
     * SCREENHEIGHT) and 0.
     */
    int _vertical;

    int _justify;

    boolean _underline;

    boolean _invert;

    /**
     * Set by the second pass of render when the card has a prev action; gates the right button and
     * the "Back" label.
     */
    boolean _doprev;

    /**
     * Baseline of the next glyph; after a render its y lies one row below the last line drawn and
     * serves as the content height for scrolling.
     */
    Point _cursor;

    int _currentfont;

    /**
     * UNDEFINED outside an a element, otherwise the index of the enclosing link in _links.
     */
    int _currentlinkindex;

    /**
     * Index of the link drawn highlighted; always 0 or more, so glyphs with linkindex UNDEFINED
     * never match it.
     */
    int _highlightlink;

    Graphics _offg;

    String _currentcard;

    String _page;

    String _dostring;

    Image _bgimage = null;


    /**
     * One character with its width measured in its own font, the FONTS index it uses, its
     * underline flag and the link it belongs to.
     */
    class Glyph
    {
        int width = 0;

        int style = UNDEFINED;

        char character = ' ';

        boolean underline = false;

        int linkindex = UNDEFINED;
    }


    /**
     * Line pitch in pixels; the first baseline sits at y=16.
     */
    final static int ROWHEIGHT = 16;

    /**
     * Visible screen size; lines wrap at 122 pixels, leaving one pixel each side since lines start
     * at x=1.
     */
    final static int SCREENWIDTH = 124;

    final static int SCREENHEIGHT = 83;


    final static int LEFT_JUSTIFY = 0;

    final static int CENTER_JUSTIFY = 1;

    final static int RIGHT_JUSTIFY = 2;

    final static int UNDEFINED = -1;


    final static int FONT_PLAIN = 0;

    final static int FONT_BOLD = 1;

    final static int FONT_SMALL = 2;

    final static int FONT_ITALIC = 3;

    /**
     * Indexed by the FONT_* constants and by Glyph.style.
     */
    final static Font FONTS[] =
    {
        new Font( "Helvetica", Font.PLAIN, 12 ),
        new Font( "Helvetica", Font.BOLD, 12 ),
        new Font( "Helvetica", Font.PLAIN, 10 ),
        new Font( "Helvetica", Font.ITALIC, 12 )
    };

    final static Color SCREEN_GREEN = new Color( 0, 234, 0 );


    private static String defaultContent = "<wml>\n" +
        "  <card id=\"init\" newcontext=\"true\">\n" +
        "    <p align=\"center\">\n" +
        "    orbit works<br/>\n" +
        "    ((( o )))<br/>\n" +
        "    </p>\n" +
        "  </card>\n" +
        "</wml>\n";

    private static String BACKGROUND_IMAGE = "/images/phone.gif";


    /**
     * Highlights are baked into the offscreen image, so a highlight change needs drawScreen; a
     * pure scroll only shifts the copy, so the repaint at the end is enough.
     */
    public void actionPerformed( ActionEvent e )
    {
        String parm;
        Tag taglink;


        if( e.getActionCommand().equals( "left" ) )
        {
            // The highlighted link is followed only while it is visible; an href starting with "#"
            // selects another card of the content already loaded, and any other goes through
            // loadContent, which also picks the card.
            if( linkOnScreen( _highlightlink ) )
            {
                taglink = (Tag) _links.get( new Integer( _highlightlink ) );
                parm = taglink.getParm( "href" );

                if( parm.startsWith( "#" ) )
                {
                    // Reset before drawScreen so that the first link of the new card is
                    // highlighted while it is drawn.
                    _highlightlink = 0;
                    _currentcard = parm.substring( 1 );
                    drawScreen( _currentcard );
                    _vertical = 0;
                }
                else
                {
                    _highlightlink = 0;
                    loadContent( parm );
                    drawScreen( _currentcard );
                    _vertical = 0;
                }
            }
        }
        else if( e.getActionCommand().equals( "right" ) )
        {
            if( _doprev )
            {
                // A prev action with an empty href does nothing.
                if( !_dostring.equals( "" ) )
                {
                    if( _dostring.startsWith( "#" ) )
                    {
                        _highlightlink = 0;
                        _currentcard = _dostring.substring( 1 );
                        drawScreen( _currentcard );
                        _vertical = 0;
                    }
                    else
                    {
                        _highlightlink = 0;
                        loadContent( _dostring );
                        drawScreen( _currentcard );
                        _vertical = 0;
                    }
                }
            }
        }
        else if( e.getActionCommand().equals( "up" ) )
        {
            // Moves the highlight to the previous link if it is visible, otherwise scrolls 10
            // pixels up (clamped at 0) and retries.
            if( ( _highlightlink > 0 ) && linkOnScreen( _highlightlink - 1 ) )
            {
                _highlightlink -= 1;
                drawScreen( _currentcard );
            }
            else
            {
                _vertical += 10;

                if( _vertical > 0 )
                {
                    _vertical = 0;
                }

                if( ( _highlightlink > 0 ) && linkOnScreen( _highlightlink - 1 ) )
                {
                    _highlightlink -= 1;
                    drawScreen( _currentcard );
                }
            }
        }
        else if( e.getActionCommand().equals( "down" ) )
        {
            if( linkOnScreen( _highlightlink + 1 ) )
            {
                _highlightlink += 1;
                drawScreen( _currentcard );
            }
            else
            {
                _vertical -= 10;

                // Example: content ending with _cursor.y = 115 gives 115 - 83 = 32, so scrolling
                // stops at -32; content shorter than the screen gives 0 and cannot scroll.
                int maxscroll = Math.max( 0, _cursor.y - SCREENHEIGHT );

                if( _vertical < -maxscroll )
                {
                    _vertical = -maxscroll;
                }

                if( linkOnScreen( _highlightlink + 1 ) )
                {
                    _highlightlink += 1;
                    drawScreen( _currentcard );
                }
            }
        }
        else if( e.getActionCommand().equals( "home" ) )
        {
            // Reloads the applet's "page" parameter, bound to the "#" key.
            _highlightlink = 0;
            loadContent( getParameter( "page" ) );
            drawScreen( _currentcard );
            _vertical = 0;
        }

        repaint();
    }


    /**
     * Widths come from the current font's metrics. Because render trims text, a space glyph is
     * inserted between this text and earlier glyphs, underlined only when the current and previous
     * glyphs are both underlined; it has no link index, so it is never highlighted.
     */
    public void bufferText( String s )
    {
        int i, currentfont;

        Graphics offg = _offg;

        currentfont = _currentfont;

        offg.setFont( FONTS[ currentfont ] );

        FontMetrics fontMetrics = offg.getFontMetrics();

        Glyph aglyph, glyph = null;

        int length = s.length();

        if( ( _buffer.size() > 0 ) && ( length > 0 ) && ( s.charAt( 0 ) != ' ' ) )
        {
            glyph = new Glyph();

            aglyph = (Glyph) _buffer.lastElement();

            glyph.character = ' ';
            glyph.style = currentfont;
            glyph.width = fontMetrics.charWidth( glyph.character );
            glyph.underline = ( _underline && aglyph.underline );

            _buffer.addElement( glyph );
        }

        for( i = 0; i < length; i++ )
        {
            glyph = new Glyph();
            glyph.character = s.charAt( i );
            glyph.style = currentfont;
            glyph.width = fontMetrics.charWidth( glyph.character );
            // Link text is always underlined, even when no u tag is open.
            glyph.underline = ( _underline || ( _currentlinkindex > UNDEFINED ) );
            glyph.linkindex = _currentlinkindex;

            _buffer.addElement( glyph );
        }
    }


    /**
     * Restarts the cursor at the first baseline and fills the whole 1024-pixel image, so nothing
     * from the last card survives; the Graphics is created once and reused.
     */
    public void drawScreen( String card )
    {
        if( _offg == null )
        {
            _offg = _offscreen.getGraphics();
        }

        _cursor.x = 1;
        _cursor.y = ROWHEIGHT;

        _offg.setColor( SCREEN_GREEN );
        _offg.fillRect( 0, 0, _offscreen.getWidth( null ), _offscreen.getHeight( null ) );

        render( card );
    }


    /**
     * Greedy word wrap. Widths are summed until they reach 122; e.g. with 7-pixel glyphs the 18th
     * glyph brings the sum to 126 and stops the scan. The line then ends before the last space
     * seen, and the scan resumes after it; with no space it backs up one glyph (17 glyphs, 119
     * pixels). An empty buffer writes nothing, so a br with no pending text adds no blank line.
     */
    public void flushBuffer()
    {
        int i;

        int length = _buffer.size();
        int j;
        int k = 0;
        int l;

        Glyph aglyph[] = new Glyph[ length ];

        Enumeration e = _buffer.elements();

        while( e.hasMoreElements() )
        {
            aglyph[ k++ ] = (Glyph) e.nextElement();
        }

        for( j = 0; j < length; )
        {
            l = j;
            k = 0;
            i = UNDEFINED;

            // collect glyphs up to the line width, remembering the last space
            while( k < 122 && j < length )
            {
                if( aglyph[ j ].character == ' ' )
                {
                    i = j;
                }

                k += aglyph[ j++ ].width;
            }

            // Sum below 122 means the glyphs ran out, so the rest fits on one line.
            if( k < 122 )
            {
                write( aglyph, l, j );
            }
            else if( i > UNDEFINED )
            {
                write( aglyph, l, i );
                j = i + 1;
            }
            else
            {
                j -= 1;
                write( aglyph, l, j );
            }
        }

        // A new Vector lets bufferText see an empty buffer and skip its separating space for the
        // next paragraph.
        _buffer = new Vector();
    }


    /**
     * Content must be loaded and _offscreen, _cursor and the text state set before the first
     * drawScreen; the panels and buttons are placed by absolute bounds.
     */
    public void init()
    {
        setBackground( Color.white );

        _parser = new Parser();

        _page = getParameter("page");
        loadContent( _page );

        // ImageIcon waits until the image is loaded, since update does not repaint the background
        _bgimage = new ImageIcon( getClass().getResource( BACKGROUND_IMAGE ) ).getImage();

        // Content drawn below y=1024 falls outside the image.
        _offscreen = createImage( SCREENWIDTH, 1024 );

        _cursor = new Point( 1, ROWHEIGHT );

        _justify = LEFT_JUSTIFY;
        _underline = false;
        _invert = false;
        _currentfont = FONT_PLAIN;
        _currentlinkindex = UNDEFINED;
        _vertical = 0;

        _buffer = new Vector();
        _links = new Hashtable();
        _highlightlink = 0;
        _doprev = false;
        _dostring = "";

        drawScreen( _currentcard );

        // Display panel: copies the offscreen image at the scroll offset; update calls paint
        // directly so the panel is not cleared first.
        _p = new Panel()
        {
            public Dimension getMinimumSize()
            {
                return  new Dimension( SCREENWIDTH, SCREENHEIGHT );
            }


            public Dimension getPreferredSize()
            {
                return getMinimumSize();
            }


            public void paint( Graphics g )
            {
                g.drawImage( _offscreen, 0, _vertical, this );
            }


            public void update( Graphics g )
            {
                paint( g );
            }
        };

        // Soft-key bar showing "Link" while the highlighted link is visible and "Back" while the
        // card has a prev action.
        _p2 = new Panel()
        {
            public Dimension getMinimumSize()
            {
                return  new Dimension( SCREENWIDTH, 25 );
            }


            public Dimension getPreferredSize()
            {
                return getMinimumSize();
            }


            public void paint( Graphics g )
            {
                g.setColor( SCREEN_GREEN );
                g.fillRect( 0, 0, SCREENWIDTH, 30 );
                g.setColor( Color.black );

                if( linkOnScreen( _highlightlink ) )
                {
                    g.setFont( FONTS[ FONT_BOLD ] );
                    g.drawString( "Link", 4, ROWHEIGHT + 2 );
                }

                if( _doprev )
                {
                    g.setFont( FONTS[ FONT_BOLD ] );
                    g.drawString( "Back", 92, ROWHEIGHT + 2 );
                }
            }


            public void update( Graphics g )
            {
                paint( g );
            }
        };

        Button button = new Button( "/\\" );
        button.addActionListener( this );
        button.setActionCommand( "up" );

        Button button2 = new Button( "\\/" );
        button2.addActionListener( this );
        button2.setActionCommand( "down" );

        Button button3 = new Button( "--" );
        button3.addActionListener( this );
        button3.setActionCommand( "left" );

        Button button4 = new Button( "--" );
        button4.addActionListener( this );
        button4.setActionCommand( "right" );

        setLayout( null );

        Insets insets = getInsets();

        // All controls are centred on x=87, starting 66 pixels below the top inset.
        int i = 87;
        int j = insets.top + 66;

        add( _p );

        _p.setBounds( i - _p.getPreferredSize().width / 2,
            j,
            _p.getPreferredSize().width,
            _p.getPreferredSize().height );

        j += _p.getPreferredSize().height + 2;

        add( _p2 );

        _p2.setBounds( i - _p2.getPreferredSize().width / 2,
            j,
            _p2.getPreferredSize().width,
            _p2.getPreferredSize().height );

        j += _p2.getPreferredSize().height;

        // k is the width of the arrow buttons, l the gap from the centre to each side button.
        int k = 28;

        add( button );

        button.setBounds( i - k / 2, j + 7, k, 20 );

        add( button2 );

        button2.setBounds( i - k / 2, j + 30, k, 20 );

        int l = 23;

        add( button3 );

        button3.setBounds( i - l - k, j + 10, k, 17 );

        add( button4 );

        button4.setBounds( i + l, j + 10, k, 17 );

        // Twelve keys in a 3 by 4 grid; only "#" gets a listener, mapped to "home".
        String keys[] = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };

        for( int row = 0; row < 4; row++ )
        {
            for( int column = 0; column < 3; column++ )
            {
                Button key = new Button( keys[ row * 3 + column ] );

                add( key );

                // Columns land at x = i-45, i-14 and i+17.
                key.setBounds( i - 45 + column * 31, j + 60 + row * 30, 24, 20 );

                if( keys[ row * 3 + column ].equals( "#" ) )
                {
                    key.addActionListener( this );
                    key.setActionCommand( "home" );
                }
            }
        }
    }


    /**
     * i is the line width in pixels. Centre: a 100-pixel line starts at 1 + (122-100)/2 = 12;
     * right: it starts at 123 - 100 = 23 and ends at 123.
     */
    public void justify( int i )
    {
        if( _justify == CENTER_JUSTIFY )
        {
            _cursor.x = 1 + ( 122 - i ) / 2;
        }
        else if( _justify == RIGHT_JUSTIFY )
        {
            _cursor.x = 123 - i;
        }
        else
        {
            _cursor.x = 1;
        }
    }


    /**
     * Uses the image-space extent stored by write and shifts it by the scroll offset; true when
     * any part overlaps 0..SCREENHEIGHT. Example: top 52, bottom 68, _vertical -60 gives bottom 8
     * and top -8, so visible. An index not in _links returns false, which stops the highlight past
     * the last link.
     */
    public boolean linkOnScreen( int i )
    {
        Tag tag = (Tag) _links.get( new Integer( i ) );

        if( tag == null )
        {
            return false;
        }

        int j = Integer.parseInt( tag.getParm( "__top" ) );
        int k = Integer.parseInt( tag.getParm( "__bottom" ) );

        if( ( k + _vertical < 0 ) || ( j + _vertical > SCREENHEIGHT ) )
        {
            return false;
        }
        else
        {
            return true;
        }
    }


    public void loadContent( String s )
    {
        boolean loaded = false;

        if( ( s != null ) && !s.trim().equals( "" ) )
        {
            URL url;
            int i;

            // unescape "&amp;" to "&"
            while( ( i = s.indexOf( "&amp;" ) ) >= 0 )
            {
                // Keeps the '&' and removes "amp;", so "a&amp;b" becomes "a&b". Each pass shortens
                // s, so the loop ends.
                s = s.substring( 0, i + 1 ) + s.substring( i + 5 );
            }

            try
            {
                // "rel:" paths resolve against the document base; a string without "://" becomes a
                // path from the root of the document base's host, keeping its protocol and
                // authority.
                if( s.startsWith( "rel:" ) )
                {
                    url = getDocumentBase();
                    s = new URL( url, s.substring( 4 ) ).toString();
                }
                else
                {
                    if( s.indexOf( "://" ) < 0 )
                    {
                        url = getDocumentBase();
                        s = url.getProtocol() + "://" + url.getAuthority() + "/" + s;
                    }
                }

                _contents = _parser.tree( _parser.readURL( s, _cookiejar ) );
                loaded = true;
            }
            catch( Exception e )
            {
                e.printStackTrace( System.out );
            }
        }

        // A null, blank or failed address falls back to the built-in markup.
        if( !loaded )
        {
            try
            {
                _contents = _parser.tree( _parser.readString( defaultContent ) );
                System.out.println( "using default content" );
            }
            catch( Exception e )
            {
                e.printStackTrace( System.out );
            }
        }

        // The card is the fragment after the first '#' of the resolved address, otherwise "init".
        if( ( s == null ) || ( s.indexOf( '#' ) < 0 ) )
        {
            _currentcard = "init";
        }
        else
        {
            _currentcard = s.substring( s.indexOf( '#' ) + 1 );
        }
    }


    /**
     * Only the background image; the panels paint the screen and soft keys themselves.
     */
    public void paint( Graphics g )
    {
        if( _bgimage != null )
        {
            g.drawImage( _bgimage, 0, 0, this );
        }
    }


    // tag state 1 is an opening tag, 2 a closing tag
    public void processTag( Tag tag )
    {
        // Tags other than those tested here are ignored. An opening p resets alignment to left
        // unless align is "center" or "right"; closing p and br flush the pending text.
        String s = tag.getName();
        String align = null;
        int i = tag.getState();

        if( s.equals( "p" ) && ( i == 1 ) )
        {
            _justify = LEFT_JUSTIFY;

            align = tag.getParm( "align" );

            if( align != null )
            {
                if( align.equals( "center" ) )
                {
                    _justify = CENTER_JUSTIFY;
                }
                else if( align.equals( "right" ) )
                {
                    _justify = RIGHT_JUSTIFY;
                }
            }
        }
        else if( s.equals( "a" ) )
        {
            if( i == 1 )
            {
                // The index equals the number of links seen so far in this render, giving 0, 1, 2
                // in document order.
                _currentlinkindex = _links.size();
                _links.put( new Integer( _currentlinkindex ), tag );
            }
            else
            {
                _currentlinkindex = UNDEFINED;
            }
        }
        else if( s.equals( "p" ) && ( i == 2 ) )
        {
            flushBuffer();
        }
        else if( s.equals( "b" ) )
        {
            // Closing b, small or i always returns to the plain font rather than to any enclosing
            // style.
            _currentfont = ( i == 1 ) ? FONT_BOLD : FONT_PLAIN;
        }
        else if( s.equals( "small" ) )
        {
            _currentfont = ( i == 1 ) ? FONT_SMALL : FONT_PLAIN;
        }
        else if( s.equals( "i" ) )
        {
            _currentfont = ( i == 1 ) ? FONT_ITALIC : FONT_PLAIN;
        }
        else if( s.equals( "u" ) )
        {
            _underline = i == 1;
        }
        else if( s.equals( "br" ) )
        {
            flushBuffer();
        }
    }


    /**
     * Reloads the stored page parameter and redraws with the first link highlighted.
     */
    public void reload()
    {
        _highlightlink = 0;
        loadContent( _page );
        drawScreen( _currentcard );
        _vertical = 0;

        repaint();
    }


    /**
     * Two passes over _contents. The first tracks 0 before the card with the given id, 1 inside it
     * and 2 after its closing tag; inside, tags go to processTag and text is trimmed and loses its
     * first character before buffering. The second pass looks for the prev action.
     */
    public void render( String s )
    {
        Tag tag = null;
        int i = 0;

        _links = new Hashtable();
        Enumeration e = _contents.elements();

        do
        {
            if( !e.hasMoreElements() )
            {
                break;
            }

            Object obj = e.nextElement();

            if( obj instanceof Tag )
            {
                tag = (Tag) obj;

                if( i == 1 )
                {
                    if( tag.getName().equals( "card" ) && ( tag.getState() == 2 ) )
                    {
                        i = 2;
                    }
                    else
                    {
                        processTag( tag );
                    }
                }
                else if( ( i == 0 ) &&
                         tag.getName().equals( "card" ) &&
                         ( tag.getState() == 1 ) &&
                         s.equals( tag.getParm( "id" ) ) )
                {
                    i = 1;
                }
            }
            else if( i == 1 )
            {
                // Text items are cast to String, so every non-Tag item of _contents must be a
                // String.
                bufferText( ( (String) obj ).trim().substring( 1 ) );
            }
        } while( true );

        _doprev = false;
        _dostring = "";

        i = 0;

        e = _contents.elements();

        // look for a <do type="prev"><go href="..."/> right inside the card
        do
        {
            if( !e.hasMoreElements() || i >= 5 )
            {
                break;
            }

            Object obj1 = e.nextElement();

            if( obj1 instanceof Tag )
            {
                tag = (Tag) obj1;

                // Any card tag met after entering, whether this card's closing tag or the next
                // card, ends the search.
                if( i > 0 && tag.getName().equals( "card" ) )
                {
                    i = 5;
                }

                // Only the tag right after the do is checked; if it is not a go, no prev action is
                // recorded.
                if( i == 2 )
                {
                    if( tag.getName().equals( "go" ) )
                    {
                        _doprev = true;
                        _dostring = tag.getParm( "href" );
                    }

                    i = 5;
                }

                if( i == 1 && tag.getName().equals( "do" ) && ( tag.getState() == 1 ) )
                {
                    if( tag.getParm( "type" ).equals( "prev" ) )
                    {
                        i = 2;
                    }
                }

                if( ( i == 0 ) &&
                    tag.getName().equals( "card" ) &&
                    ( tag.getState() == 1 ) &&
                    s.equals( tag.getParm( "id" ) ) )
                {
                    i = 1;
                }
            }
        } while( true );
    }


    /**
     * Repaints only the two panels, so the background image drawn by paint is left in place.
     */
    public void update( Graphics g )
    {
        _p.repaint();
        _p2.repaint();
    }


    /**
     * Draws glyphs from i up to but not including j as one line. Their widths are summed for
     * justify, and the font changes only when a glyph's style differs.
     */
    public void write( Glyph aglyph[], int i, int j )
    {
        int k = 0;

        for( int l = i; l < j; l++ )
        {
            k += aglyph[ l ].width;
        }

        int font = FONT_PLAIN;
        Graphics graphics = _offg;

        graphics.setFont( FONTS[ font ] );
        justify( k );

        for( int j1 = i; j1 < j; j1++ )
        {
            if( aglyph[ j1 ].style != font )
            {
                font = aglyph[ j1 ].style;
                graphics.setFont( FONTS[ font ] );
            }

            graphics.setColor( Color.black );

            if( aglyph[ j1 ].linkindex > UNDEFINED )
            {
                Tag tag = (Tag) _links.get( new Integer( aglyph[ j1 ].linkindex ) );

                // remember the vertical extent of the link for scrolling
                if( tag.getParm( "__top" ) == null )
                {
                    tag.setParm( "__top", String.valueOf( ( _cursor.y - ROWHEIGHT ) + 4 ) );
                    tag.setParm( "__bottom", String.valueOf( _cursor.y + 4 ) );
                }
                else
                {
                    tag.setParm( "__bottom", String.valueOf( _cursor.y + 4 ) );
                }
            }

            // Highlighted glyphs get a black box with green text; others get a black underline one
            // pixel below the baseline when flagged.
            if( aglyph[ j1 ].linkindex == _highlightlink )
            {
                graphics.fillRect( _cursor.x, ( ( _cursor.y - ROWHEIGHT ) + 4 ), aglyph[ j1 ].width + 1, ROWHEIGHT );
                graphics.setColor( SCREEN_GREEN );
            }
            else if( aglyph[ j1 ].underline )
            {
                graphics.drawLine( _cursor.x, _cursor.y + 1, _cursor.x + aglyph[ j1 ].width, _cursor.y + 1 );
            }

            graphics.drawString( String.valueOf( aglyph[ j1 ].character ), _cursor.x, _cursor.y );
            _cursor.x += aglyph[ j1 ].width;
        }

        // Moves to the next baseline even for an empty line.
        _cursor.y += ROWHEIGHT;
    }
}
