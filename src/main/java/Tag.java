import java.util.Hashtable;

/**
 * One element tag of a deck as the Parser read it: its name as written, its state and its
 * attributes. Entities in attribute values are left as written.
 */
public class Tag
{
    String _name;

    // 1 for an opening tag, 2 for a closing tag, 3 for an empty-element tag such as <br/>
    int _state;

    Hashtable _parms = new Hashtable();


    public String getName()
    {
        return _name;
    }


    public String getParm( String name )
    {
        return (String) _parms.get( name );
    }


    public int getState()
    {
        return _state;
    }


    public void setParm( String name, String value )
    {
        _parms.put( name, value );
    }
}
