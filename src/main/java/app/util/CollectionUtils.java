/*
 * Static helpers for working with collections.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils
{

    private static final char hexDigits[] = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private static final char[] encodeBuffer = new char[64];

    /**
     * Builds a new ArrayList holding the non-null elements of the collection in iteration order;
     * the collection itself must not be null, since its size is read first.
     */
    public static <T> List<T> nonNullCopy(Collection<T> collection)
	{
    	ArrayList<T> result = new ArrayList<T>(collection.size());

        for (T obj : collection)
            if (obj != null)
                result.add(obj);

        return result;
    }

}
