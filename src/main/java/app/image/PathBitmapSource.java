/*
 * Base for sources that keep a fixed path string. Each reports isLocal true, so the resolver
 * caches whatever they load.
 */
package app.image;

import app.image.ImageResolver.ImageSource;

public abstract class PathBitmapSource<T> implements ImageSource<T>
{
	protected final String path;

	public PathBitmapSource(String path)
	{
		this.path = path;
	}

	@Override
	public boolean isLocal()
	{
		return true;
	}
}
