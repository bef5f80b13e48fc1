/*
 * Looks up bitmaps through the inherited cache-then-sources chain and fills an ImageItem's
 * description, label and thumbnail from the outcome. When nothing is found, a fallback source can
 * supply the thumbnail instead.
 */
package app.image;

import android.graphics.Bitmap;

import app.core2.ImageItem;
import app.drawing.Preconditions;

public class CacheBitmapResolver extends ImageResolver<Bitmap>
{
	public CacheBitmapResolver(WeakMemoryCache<Bitmap> cache)
	{
		super(cache);
	}

	public Bitmap getBitmap(String src)
	{
		return resolve(src);
	}

	public Bitmap resolve(String src, ImageSource<Bitmap> nullSource, ImageItem item)
	{
		Preconditions.checkNotNull(item);

		// An empty key clears all three item fields and returns null without any lookup.
		if ("".equals(src))
		{
			item.description = "";
			item.label = "";
			item.thumbnail = null;
			return null;
		}

		Bitmap b = resolve(src);
		if (b != null)
		{
			item.description = src;
			item.label = src;
			item.thumbnail = b;
			return b;
		}
		else if (nullSource != null)
		{
			item.description = "";
			item.label = src;
			// The fallback is called with a null key, so what it returns cannot depend on src; the
			// item keeps src as its label but gets an empty description.
			item.thumbnail = nullSource.load(null);
			return item.thumbnail;
		}
		else
			return null;
	}

}
