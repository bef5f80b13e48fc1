package app.image;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

/**
 * The fallback image: whatever key it is asked for, it gives the bitmap of one drawable resource
 * (such as the red cross shown for an image that can't be found).
 */
public class ImageSource<T> implements ImageResolver.ImageSource<T> {

	private final int resourceId;
	private final Resources resources;

	public ImageSource(int resourceId, Resources resources) {
		this.resourceId = resourceId;
		this.resources = resources;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T load(String src) {
		return (T) BitmapFactory.decodeResource(resources, resourceId);
	}
}
