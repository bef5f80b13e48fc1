package app.image;

import java.util.ArrayList;

import app.drawing.Preconditions;

import util.ServiceRegistry;
import util.StringUtils;

/**
 * Resolves strings into images, looking first in a {@link WeakMemoryCache}
 * and then in the registered {@link ImageSource}s.
 **/
public class ImageResolver<T>
{

	/**
	 * load may receive null when an implementation serves as the fallback in resolveOrDefault.
	 */
	public static interface ImageSource<T>
	{
		/**
		 * @return {@code true} if images loaded from this source are kept in the memory cache
		 */
		public boolean isLocal();
		public T load(String src);
	}

	private final WeakMemoryCache<T> cache;
	private final ArrayList<ImageSource<T>> sources;

	public ImageResolver(WeakMemoryCache<T> cache)
	{
		Preconditions.checkNotNull(cache);
		this.cache = cache;
		sources = new ArrayList<ImageSource<T>>();
	}

	public final void addSource(ImageSource<T> source)
	{
		sources.add(source);
	}

	public ImageResolver(WeakMemoryCache<T> cache, ImageSource<T> source)
	{
		this(cache);
		this.addSource(source);
	}

	/**
	 * @param src  the key of the image to resolve
	 * @return     the image, or {@code null} if the key is empty, or if no {@link ImageSource} finds it
	 */
	public T resolve(String src)
	{
		if (StringUtils.isEmpty(src))
			return null;

		T img = cache.load(src);

		ServiceRegistry.logger.logError(2, String.format("Resolver : Image %s fetched from cache:: %s ", src, img != null), null);

		if (img != null)
			return img;

		if (sources == null)
			return img;

		// Sources are tried in the order they were added, and the first non-null result wins.
		for (ImageSource<T> source : sources)
		{
			img = source.load(src);
			if (img != null)
			{
				// Only local sources feed the cache; the weak references still let unused images
				// be collected.
				if (source.isLocal())
					cache.put(src, img);
				return img;
			}
		}

		return null;
	}

	public T resolveOrDefault(String src, ImageSource<T> source)
	{
		// A fallback is required even for an empty src, because this check runs before the empty
		// test.
		Preconditions.checkNotNull(source);

		if (StringUtils.isEmpty(src))
			return null;
		T img = resolve(src);
		// The fallback source is called with a null key.
		return img == null ? source.load(null) : img;
	}

	public String getKey(T drawable)
	{
		if (drawable == null)
			return null;
		return cache.getKey(drawable);
	}
}
