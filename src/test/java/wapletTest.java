/*
 * Runs JUnit tests of waplet and Parser against a local HTTP server that serves decks from the
 * shared _decks table and appends every request to _requests. startServer must run before any
 * test, because the decks embed _root and _root exists only once the server has bound. Each test
 * builds an applet through start, or through show for a one-card deck, and drives it with press,
 * which calls actionPerformed directly. It then checks fields, the last recorded request, or
 * pixels copied from the applet's off-screen image by screen and measured per 16-pixel row by
 * extent.
 */
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Plays the applet host's part: a stub with the page parameter and document base, a displayable
 * Frame, then the applet's own calls. Decks come from an HTTP server on a free loopback port.
 */
public class wapletTest
{
    /**
     * One server for the whole class: bound in startServer and stopped in stopServer.
     */
    static HttpServer _server;

    /**
     * Scheme, loopback host and bound port, with no trailing slash; page parameters and absolute
     * hrefs are built from it.
     */
    static String _root;

    // deck path to deck, and each request's path and query with its Cookie header
    static Hashtable _decks = new Hashtable();

    /**
     * Shared by all tests and never cleared, so tests read only lastElement; an entry looks like
     * "/deck.wml null" when no Cookie header was sent, because getFirst returns null and
     * concatenation prints it.
     */
    static Vector _requests = new Vector();

    /**
     * JUnit makes a new instance per test, so each test gets its own Frame, which closeFrame
     * disposes.
     */
    Frame _frame = new Frame();


    @BeforeClass
    public static void startServer()
        throws Exception
    {
        // Port 0 asks the OS for a free port, and a backlog of 0 takes the system default.
        _server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        _server.createContext( "/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // A path with no deck gives an empty body, which the response below turns into a 404.
            byte body[] = _decks.containsKey( path ) ? ( (String) _decks.get( path ) ).getBytes( "UTF-8" ) : new byte[ 0 ];

            _requests.addElement( exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst( "Cookie" ) );

            // Only this deck sets a cookie, and Parser.readURL keeps just "session=abc" from it,
            // dropping "Path=/".
            if( path.equals( "/first.wml" ) )
            {
                exchange.getResponseHeaders().add( "Set-Cookie", "session=abc; Path=/" );
            }

            // A length of -1 tells HttpServer there is no body, so the write of zero bytes that
            // follows sends nothing.
            exchange.sendResponseHeaders( body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1 );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        _server.start();
        // The port is known once create has bound, so the decks that embed _root are put after
        // this line.
        _root = "http://127.0.0.1:" + _server.getAddress().getPort();

        // Card two has a prev action and a full URL whose query is written with &amp; and carries
        // a fragment.
        _decks.put( "/deck.wml", "<?xml version=\"1.0\"?>\n<wml>\n" +
            "<card id=\"init\"><p><a href=\"#two\">Two</a></p></card>\n" +
            "<card id=\"two\"><do type=\"prev\"><go href=\"#init\"/></do>\n" +
            "<p><a href=\"" + _root + "/other.wml?a=1&amp;b=2#three\">Other</a></p></card>\n</wml>\n" );
        // a card need not have an id
        _decks.put( "/other.wml", "<wml><card><p>x</p></card><card id=\"three\"><p>" +
            "<a href=\"deck.wml#two\">Deck</a> <a href=\"rel:sub/rel.wml\">Rel</a></p></card></wml>" );
        // Sits under /dir/sub so that "rel:sub/rel.wml" resolved against the document base
        // /dir/page.html reaches it.
        _decks.put( "/dir/sub/rel.wml", "<wml><card id=\"init\"><p>relative</p></card></wml>" );
        _decks.put( "/first.wml", "<wml><card id=\"init\"><p><a href=\"deck.wml\">Next</a></p></card></wml>" );
    }


    @AfterClass
    public static void stopServer()
    {
        // A delay of 0 stops at once without waiting for open exchanges.
        _server.stop( 0 );
    }


    @After
    public void closeFrame()
    {
        // Releases the native peer that addNotify created.
        _frame.dispose();
    }


    waplet start( final String page )
        throws Exception
    {
        // Document base for every applet in these tests.
        final URL base = new URL( _root + "/dir/page.html" );
        waplet applet = new waplet();

        // The proxy answers getParameter with page whatever name is asked for, and every other
        // stub method with base.
        applet.setStub( (AppletStub) Proxy.newProxyInstance( getClass().getClassLoader(), new Class[] { AppletStub.class },
            ( proxy, method, args ) -> method.getName().equals( "getParameter" ) ? page : base ) );

        _frame.add( applet );
        // addNotify makes the frame and the applet just added to it displayable before init runs.
        _frame.addNotify();
        applet.init();

        return applet;
    }


    void press( waplet applet, String command )
    {
        // Commands used in the tests are "down", "up", "left", "right" and "home".
        applet.actionPerformed( new ActionEvent( applet, ActionEvent.ACTION_PERFORMED, command ) );
    }


    String href( waplet applet, int link )
    {
        // _links is keyed by Integer link index, counted from 0.
        return ( (Tag) applet._links.get( new Integer( link ) ) ).getParm( "href" );
    }


    // smallest and largest x of the non-green pixels of a row, from y 16 * row + 4 to 16 * row + 20
    int[] extent( BufferedImage image, int row )
    {
        // Starts at {width, -1}, so a row with no non-green pixel comes back with -1 as its right
        // edge.
        int extent[] = { image.getWidth(), -1 };

        for( int y = 16 * row + 4; y < 16 * row + 20; y++ )
        {
            for( int x = 0; x < image.getWidth(); x++ )
            {
                if( image.getRGB( x, y ) != waplet.SCREEN_GREEN.getRGB() )
                {
                    extent[ 0 ] = Math.min( extent[ 0 ], x );
                    extent[ 1 ] = Math.max( extent[ 1 ], x );
                }
            }
        }

        return extent;
    }


    BufferedImage screen( waplet applet )
    {
        // Width SCREENWIDTH and height 1024; drawing the off-screen image into it lets getRGB read
        // the applet's pixels.
        BufferedImage image = new BufferedImage( waplet.SCREENWIDTH, 1024, BufferedImage.TYPE_INT_RGB );

        image.getGraphics().drawImage( applet._offscreen, 0, 0, null );

        return image;
    }


    waplet show( String card )
        throws Exception
    {
        // Overwrites /card.wml, so each call serves a fresh one-card deck whose card id is init.
        _decks.put( "/card.wml", "<wml><card id=\"init\">" + card + "</card></wml>" );

        return start( _root + "/card.wml" );
    }


    @Test
    public void startDrawsTheCardOfThePageDeck()
        throws Exception
    {
        waplet applet = start( _root + "/deck.wml#two" );

        assertEquals( "two", applet._currentcard );
        assertTrue( href( applet, 0 ).startsWith( _root + "/other.wml" ) );
        assertTrue( extent( screen( applet ), 0 )[ 1 ] > 0 );
    }


    @Test
    public void builtInDeckWhenThePageIsMissingOrUnreadable()
        throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        System.setOut( new PrintStream( printed ) );

        try
        {
            // A null page parameter.
            waplet applet = start( null );

            assertEquals( "init", applet._currentcard );
            assertTrue( extent( screen( applet ), 0 )[ 1 ] > 0 );
            assertTrue( printed.toString().contains( "using default content" ) );

            // This path returns 404, and the applet is expected to use its built-in deck while
            // still taking "gone" from the fragment.
            applet.loadContent( _root + "/missing.wml#gone" );

            assertEquals( "gone", applet._currentcard );
            // Text entries keep the leading '>' that Parser.tree adds.
            assertTrue( applet._contents.contains( ">orbit works" ) );
        }
        finally
        {
            System.setOut( out );
        }
    }


    @Test
    public void cardLayout()
        throws Exception
    {
        waplet applet = show( "<p align=\"center\">mm</p><p align=\"right\">mm</p><p><a href=\"#a\">mm</a> " +
            "<a href=\"#b\">mm</a><br/>aaaa bbbb cccc dddd eeee ffff gggg hhhh iiii jjjj</p>" );
        BufferedImage image = screen( applet );
        // An x inside the second "mm": 1 plus the width of "mm mm" less 2, so a width of 30 gives
        // x 29.
        int link = 1 + applet._offg.getFontMetrics( waplet.FONTS[ 0 ] ).stringWidth( "mm mm" ) - 2;

        // The midpoint of the centred row must lie within 3 pixels of 62.
        assertEquals( 62, ( extent( image, 0 )[ 0 ] + extent( image, 0 )[ 1 ] ) / 2, 3 );
        // The right-aligned row must start past 90 and end past 116.
        assertTrue( extent( image, 1 )[ 0 ] > 90 && extent( image, 1 )[ 1 ] > 116 );

        // the highlighted link is a black box, the other one is underlined
        assertEquals( Color.black.getRGB(), image.getRGB( 2, 37 ) );
        // Rows 2's pixels run from y 36 to 51; at y 49 the second link shows its underline, and at
        // y 37 above it the pixel stays green.
        assertEquals( Color.black.getRGB(), image.getRGB( link, 49 ) );
        assertEquals( waplet.SCREEN_GREEN.getRGB(), image.getRGB( link, 37 ) );

        // the long paragraph wraps onto three lines from the left
        assertEquals( 16 * 7, applet._cursor.y );
        // Row 5 holds the last wrapped line, which must start at the left margin.
        assertTrue( extent( image, 5 )[ 0 ] < 4 );
    }


    @Test
    public void upAndDownMoveTheHighlightOrScroll()
        throws Exception
    {
        waplet applet = show( "<p><a href=\"#a\">a</a><br/>1<br/>2<br/>3<br/>4<br/>5<br/><a href=\"#b\">b</a><br/>7</p>" );
        // A 25-pixel strip into which the applet's bottom component is painted and then measured
        // as row 0.
        BufferedImage bar = new BufferedImage( waplet.SCREENWIDTH, 25, BufferedImage.TYPE_INT_RGB );

        press( applet, "down" );
        assertEquals( 0, applet._highlightlink );
        // With link 0 already highlighted, the first "down" keeps it and scrolls 10 pixels
        // instead.
        assertEquals( -10, applet._vertical );

        press( applet, "down" );
        assertEquals( 1, applet._highlightlink );

        // no further link: scrolling stops with the last 83 pixels shown
        for( int i = 0; i < 5; i++ )
        {
            press( applet, "down" );
        }

        // 16 * 9 - 83 = 61 pixels scrolled at most.
        assertEquals( 16 * 9 - 83, -applet._vertical );

        applet._p2.paint( bar.getGraphics() );
        // With link 1 in view, the strip shows something within 10 pixels of its left edge.
        assertTrue( extent( bar, 0 )[ 0 ] < 10 );

        for( int i = 0; i < 5; i++ )
        {
            press( applet, "up" );
        }

        assertEquals( 0, applet._highlightlink );
        // Five "up" presses from 61 leave 11 pixels scrolled.
        assertEquals( -11, applet._vertical );

        press( applet, "up" );
        press( applet, "up" );
        // 11 less 10 is 1, and the next press stops at 0 rather than going past the top.
        assertEquals( 0, applet._vertical );

        // the highlighted link scrolled out of view: no "Link" label
        applet._highlightlink = 1;
        applet._p2.paint( bar.getGraphics() );
        assertEquals( -1, extent( bar, 0 )[ 1 ] );
    }


    @Test
    public void selectFollowsACardLinkAndAFullURL()
        throws Exception
    {
        waplet applet = start( _root + "/deck.wml" );

        // "left" follows the highlighted link, here "#two" in the same deck.
        press( applet, "left" );
        assertEquals( "two", applet._currentcard );

        press( applet, "left" );
        assertEquals( "three", applet._currentcard );
        // The request shows &amp; decoded to '&', no fragment and no cookie.
        assertEquals( "/other.wml?a=1&b=2 null", _requests.lastElement() );
    }


    @Test
    public void selectFollowsAPathFromTheServerRoot()
        throws Exception
    {
        waplet applet = start( _root + "/other.wml#three" );

        press( applet, "left" );
        // The first link of card three is "deck.wml#two", which is requested as /deck.wml.
        assertEquals( "/deck.wml null", _requests.lastElement() );
        assertEquals( "two", applet._currentcard );
    }


    @Test
    public void selectFollowsARelativeLink()
        throws Exception
    {
        waplet applet = start( _root + "/other.wml#three" );

        // "down" moves the highlight to the second link, "rel:sub/rel.wml".
        press( applet, "down" );
        press( applet, "left" );
        assertEquals( "/dir/sub/rel.wml null", _requests.lastElement() );
        assertTrue( applet._contents.contains( ">relative" ) );
    }


    @Test
    public void backOnlyWhereTheCardHasAPrevAction()
        throws Exception
    {
        waplet applet = start( _root + "/deck.wml#two" );

        assertTrue( applet._doprev );

        press( applet, "right" );
        assertEquals( "init", applet._currentcard );
        // Card init has no prev action, so the next "right" leaves the card unchanged.
        assertFalse( applet._doprev );

        press( applet, "right" );
        assertEquals( "init", applet._currentcard );
    }


    @Test
    public void homeKeyLoadsThePageDeckAgain()
        throws Exception
    {
        waplet applet = start( _root + "/deck.wml#two" );

        press( applet, "left" );
        assertEquals( "three", applet._currentcard );

        press( applet, "home" );
        assertEquals( "two", applet._currentcard );
        // "home" fetches the page deck again and opens the card its fragment names.
        assertEquals( "/deck.wml null", _requests.lastElement() );
    }


    @Test
    public void reloadResetsHighlightAndScroll()
        throws Exception
    {
        waplet applet = start( _root + "/other.wml#three" );

        // Highlight and scroll are set by hand so that reload has something to reset.
        applet._highlightlink = 1;
        applet._vertical = -20;
        applet.reload();

        assertEquals( 0, applet._highlightlink );
        assertEquals( 0, applet._vertical );
        assertEquals( "/other.wml null", _requests.lastElement() );
    }


    @Test
    public void cookiesGoWithLaterRequests()
        throws Exception
    {
        waplet applet = start( _root + "/first.wml" );

        press( applet, "left" );
        // The cookie from the first.wml response goes with the next request.
        assertEquals( "/deck.wml session=abc", _requests.lastElement() );
    }


    @Test
    public void paintDrawsTheBackgroundImage()
        throws Exception
    {
        waplet applet = show( "" );
        BufferedImage image = new BufferedImage( 174, 360, BufferedImage.TYPE_INT_RGB );

        applet.paint( image.getGraphics() );
        // The bottom-left corner of a 174 by 360 image must be light grey.
        assertEquals( new Color( 192, 192, 192 ).getRGB(), image.getRGB( 0, 359 ) );
    }


    /**
     * Wrapping at 122 pixels with 7-pixel glyphs: the line breaks at the last space, which is
     * dropped, or without a space before the glyph that overflowed. Fonts do not nest.
     */
    @Test
    public void wrapAndFontRules()
        throws Exception
    {
        // Expected styles: a inside <b> is 1, b inside <i> is 3, c falls back to 0 once </i>
        // closes even though <b> is still open, and d in <small> is 2.
        waplet applet = show( "<p><b>a<i>b</i>c</b><small>d</small>" );
        String styles = "";

        // Only every other buffer element is read, as a Glyph.
        for( int i = 0; i < applet._buffer.size(); i += 2 )
        {
            styles += ( (waplet.Glyph) applet._buffer.elementAt( i ) ).style;
        }

        assertEquals( "1302", styles );

        // the second line holds the 9 glyphs after the space, or the 3 that did not fit
        for( String line : new String[] { "xxxxxxxxx xxxxxxxxx", "xxxxxxxxxxxxxxxxxxxx" } )
        {
            // Each case starts from a fresh drawScreen and an empty buffer of hand-made 7-pixel
            // glyphs.
            applet.drawScreen( "none" );
            applet._buffer = new Vector();

            for( int i = 0; i < line.length(); i++ )
            {
                waplet.Glyph glyph = applet.new Glyph();

                glyph.character = line.charAt( i );
                glyph.width = 7;
                glyph.style = 0;
                applet._buffer.addElement( glyph );
            }

            applet.flushBuffer();

            BufferedImage image = screen( applet );

            // 48 = 16 * 3, one row past the two lines the glyphs fill.
            assertEquals( 48, applet._cursor.y );
            assertEquals( 2, extent( image, 1 )[ 0 ], 1 );
            // Twenty 7-pixel glyphs need 140 pixels, and only 17 fit in 122, leaving 3; with the
            // space, the break falls at index 9, leaving 9 glyphs, whose right edge is near 1 + 9
            // * 7 = 64.
            assertEquals( 1 + ( line.indexOf( ' ' ) < 0 ? 3 : 9 ) * 7, extent( image, 1 )[ 1 ], 3 );
        }
    }


    @Test
    public void treeRules()
    {
        Parser parser = new Parser();
        // The input covers a prolog, a doctype, a comment with '>' inside, a single-quoted
        // attribute, whitespace-only runs and empty-element tags.
        Vector contents = parser.tree( parser.readString( "<?xml version=\"1.0\"?>\n<!DOCTYPE wml>\n" +
            "<!-- a > b -->\n<card id='c'>\n  <p align=\"right\">one \t\n two  </p>\n \n<br/><go href=\"#a&amp;b\"/></card>" ) );

        // card, p, the text, /p, br, go and /card; the skipped parts and the whitespace-only runs
        // add nothing.
        assertEquals( 7, contents.size() );
        assertEquals( ">one two", contents.elementAt( 2 ) );

        String tags = "";

        for( int i = 0; i < contents.size(); i++ )
        {
            if( i != 2 )
            {
                Tag tag = (Tag) contents.elementAt( i );

                tags += tag.getName() + tag.getState() + " ";
            }
        }

        assertEquals( "card1 p1 p2 br3 go3 card2 ", tags );
        assertEquals( "c", ( (Tag) contents.elementAt( 0 ) ).getParm( "id" ) );
        assertEquals( "right", ( (Tag) contents.elementAt( 1 ) ).getParm( "align" ) );
        // The entity stays as written in the attribute value.
        assertEquals( "#a&amp;b", ( (Tag) contents.elementAt( 5 ) ).getParm( "href" ) );
    }
}
