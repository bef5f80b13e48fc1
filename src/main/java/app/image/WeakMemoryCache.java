/*
 * Maps string keys to weak references, so a cached value stays reachable only while other code
 * still holds it. It also serves as an image source that reports itself as not local. Every put
 * prunes the entries whose referents have been collected.
 */
package app.image;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.drawing.Preconditions;
import app.image.ImageResolver.ImageSource;

import util.StringUtils;

/**
 * A simple cache that uses {@link
 * WeakReference}s to reference values.
 *
 * @param <T> the class of objects stored in the cache
 *
 **/
public class WeakMemoryCache<T> implements ImageSource<T>
{
	private final Map<String, WeakReference<T>> cache;

	/**
	 * @param map  the map in which to store the weak references
	 */
	public WeakMemoryCache(Map<String, WeakReference<T>> map)
	{
		Preconditions.checkNotNull(map);
		this.cache = map;
	}

	public WeakMemoryCache()
	{
		this(new HashMap<String, WeakReference<T>>());
	}

	@Override
	public boolean isLocal()
	{
		return false;
	}

	@Override
	public T load(String key)
	{
		if (StringUtils.isEmpty(key))
			return null;
		WeakReference<T> ref = cache.get(key);
		// A key whose value was already collected reads as null, the same as an absent key.
		return ref != null ? ref.get() : null;
	}
	
	public String getKey(T drawable)
	{
		if (drawable == null)
			return null;
		// Scans the entries linearly and compares by identity, not equals, so an equal but
		// distinct object finds no key.
		for (Map.Entry<String, WeakReference<T>> entry : cache.entrySet())
		{
			WeakReference<T> ref = entry.getValue();
			if (ref == null)
				return null;
			else if (ref.get() == drawable)
				return entry.getKey();
		}
		return null;
	}

	public void removeCleared()
	{
		Iterator<Map.Entry<String, WeakReference<T>>> iter = cache.entrySet().iterator();
		while (iter.hasNext())
		{
			WeakReference<T> ref = iter.next().getValue();
			// Removal goes through the iterator so that the map is not changed behind the loop.
			if (ref == null || ref.get() == null)
				iter.remove();
		}
	}
	
	public void put(String key, T drawable)
	{
		// An empty key or a null value is ignored, and nothing is stored.
		if (StringUtils.isEmpty(key) || drawable == null)
			return;
		cache.put(key, new WeakReference<T>(drawable));
		// Every put sweeps the whole map, so its cost grows with the number of entries.
		removeCleared();
	}
}
