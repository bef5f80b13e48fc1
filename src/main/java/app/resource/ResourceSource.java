package app.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for accessing SQL scripts and resource files.
 */

public interface ResourceSource {

	/*
	 * Return the last modified time of the resource.
	 */
	public Long getLastModified(String resourcePath);

	/*
	 * Returns a stream with which you can read the resource.
	 */
	public InputStream openStream(String resourcePath) throws IOException;

	/*
	 * Returns the root directory of this source.
	 */
	public File getRootDir();
	
	/*
	 * Returns the cache directory of this source.
	 */
	public File getCacheDir();
}
