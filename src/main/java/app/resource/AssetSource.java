/*
 * Serves resources from the Android app's assets through the shared FileUtils context. It reports
 * no modification time and no cache directory, and its root is the relative path 'Resources/'.
 */
package app.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.util2.FileUtils;

public class AssetSource extends BaseResourceSource {

	private String assetsDir = "Resources/";
	
	@Override
	public Long getLastModified(String resourcePath) 
	{
		return null;
	}

	@Override
	public InputStream openStream(String path) throws IOException 
	{
		String[] lst = FileUtils.context.getAssets().list("");
		// The path is relative to the assets root. A missing asset makes AssetManager.open throw
		// an IOException.
		InputStream is = FileUtils.context.getAssets().open(path);
		return is;
	}

	@Override
	public File getRootDir() 
	{
		return new File(assetsDir);
	}

	@Override
	public File getCacheDir() 
	{
		return null;
	}

	public String getAssetsDir() {
		return assetsDir;
	}
}
