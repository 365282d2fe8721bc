import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a WML deck into tokens, each a tag's source from '<' to '>' or the text between two
 * tags, and turns the tokens into the Tag objects and text Strings that waplet renders.
 */
public class Parser
{
    /**
     * Fetches the deck at s with the cookies held in cookiejar (name to value), and keeps in it
     * the cookies that the response sets.
     */
    public Vector readURL( String s, Hashtable cookiejar )
        throws Exception
    {
        URLConnection connection = new URL( s ).openConnection();
        String cookies = "";

        Enumeration e = cookiejar.keys();

        while( e.hasMoreElements() )
        {
            String name = (String) e.nextElement();

            cookies += ( cookies.equals( "" ) ? "" : "; " ) + name + "=" + cookiejar.get( name );
        }

        if( !cookies.equals( "" ) )
        {
            connection.setRequestProperty( "Cookie", cookies );
        }

        Reader reader = new InputStreamReader( connection.getInputStream(), "UTF-8" );

        // only the name=value part of a Set-Cookie header is kept
        String key;

        for( int i = 0; connection.getHeaderField( i ) != null; i++ )
        {
            key = connection.getHeaderFieldKey( i );

            if( ( key != null ) && key.equalsIgnoreCase( "Set-Cookie" ) )
            {
                String cookie = connection.getHeaderField( i );
                int end = cookie.indexOf( ';' ) < 0 ? cookie.length() : cookie.indexOf( ';' );
                int equals = cookie.indexOf( '=' );

                if( ( equals > 0 ) && ( equals < end ) )
                {
                    cookiejar.put( cookie.substring( 0, equals ).trim(), cookie.substring( equals + 1, end ).trim() );
                }
            }
        }

        StringBuffer buffer = new StringBuffer();
        char chars[] = new char[ 4096 ];
        int length;

        while( ( length = reader.read( chars ) ) >= 0 )
        {
            buffer.append( chars, 0, length );
        }

        reader.close();

        return readString( buffer.toString() );
    }


    /**
     * Splits s into tags and the text between them. A comment is one token, so a '>' inside it
     * does not end it.
     */
    public Vector readString( String s )
    {
        Vector tokens = new Vector();
        int i = 0;
        int j;

        while( i < s.length() )
        {
            if( s.charAt( i ) != '<' )
            {
                j = s.indexOf( '<', i );
            }
            else if( s.startsWith( "<!--", i ) )
            {
                j = s.indexOf( "-->", i ) + 3;
            }
            else
            {
                j = s.indexOf( '>', i ) + 1;
            }

            // an unclosed tag or comment runs to the end
            if( j <= i )
            {
                j = s.length();
            }

            tokens.addElement( s.substring( i, j ) );
            i = j;
        }

        return tokens;
    }


    /**
     * Turns tokens into Tags and text Strings in document order. Each text run has its whitespace
     * folded to single spaces and is trimmed, and gets the '>' that ended the tag before it as a
     * first character, which render drops. The prolog, doctype and comments are skipped.
     */
    public Vector tree( Vector tokens )
    {
        Vector contents = new Vector();

        Enumeration e = tokens.elements();

        while( e.hasMoreElements() )
        {
            String s = (String) e.nextElement();

            if( s.startsWith( "<?" ) || s.startsWith( "<!" ) )
            {
                continue;
            }

            if( s.startsWith( "<" ) )
            {
                contents.addElement( readTag( s ) );
                continue;
            }

            String text = s.trim().replaceAll( "\\s+", " " );

            if( !text.equals( "" ) )
            {
                contents.addElement( ">" + text );
            }
        }

        return contents;
    }


    Tag readTag( String s )
    {
        Tag tag = new Tag();
        int length = s.endsWith( ">" ) ? s.length() - 1 : s.length();
        int i = 1;
        int j;

        tag._state = 1;

        if( s.startsWith( "</" ) )
        {
            tag._state = 2;
            i = 2;
        }
        else if( s.endsWith( "/>" ) )
        {
            tag._state = 3;
            length -= 1;
        }

        // the name runs to the first whitespace
        j = i;

        while( j < length && !Character.isWhitespace( s.charAt( j ) ) )
        {
            j++;
        }

        tag._name = s.substring( i, j );

        // attributes: name="value" or name='value'
        while( ( i = s.indexOf( '=', j ) ) >= 0 && i < length )
        {
            String name = s.substring( j, i ).trim();

            j = i + 1;

            while( j < length && Character.isWhitespace( s.charAt( j ) ) )
            {
                j++;
            }

            if( j >= length || ( s.charAt( j ) != '"' && s.charAt( j ) != '\'' ) )
            {
                break;
            }

            i = s.indexOf( s.charAt( j ), j + 1 );

            if( i < 0 || i > length )
            {
                break;
            }

            tag.setParm( name, s.substring( j + 1, i ) );
            j = i + 1;
        }

        return tag;
    }
}
