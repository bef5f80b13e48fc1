package app.googlemap;

/**
 * Thrown by MapUtil when it is asked to work on a map that has not been supplied yet.
 */
public class MapNotReadyException extends Exception
{
    public MapNotReadyException()
    {
        super("The map is not ready yet.");
    }
}
