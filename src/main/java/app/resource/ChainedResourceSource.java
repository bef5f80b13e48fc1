package app.resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.core.ApplicationContext;
import app.util2.FileUtils;

/**
 * Gets SQL scripts or resources from two resource sources; a
 * primary source, and a fall-back source that is used only if a requested resource
 * cannot be found in the primary source.
 */
public class ChainedResourceSource implements ResourceSource {

	private ResourceSource primary;
	private ResourceSource fallback;

	/**
	 * The fallback is always a fresh AssetSource.
	 */
	public ChainedResourceSource(FileCacheSource primary) {
		this.primary = primary;
		this.fallback = new AssetSource();
	}

	/**
	 * Checks four places in turn, and null and 0 both mean not found. The last two locations are
	 * used only for timestamps; openStream never reads them.
	 */
	@Override
	public Long getLastModified(String resourcePath) {
		//primary
		Long lastModified = primary.getLastModified(resourcePath);
		//fall-back
		if(lastModified==null || lastModified == 0)
			lastModified = fallback.getLastModified(resourcePath);
		//look under the app token directory
		if(lastModified==null || lastModified == 0){
			// Resolves to <path store directory>/<app token>/<resourcePath>.
			String rootPath = FileUtils.getServiceRegistry().getPathStore().getLocation().getDirectory().getAbsolutePath();
			String path = rootPath + File.separator + ApplicationContext.getInstance().getContainer().getAppToken()
					+ File.separator + resourcePath;
			File pFile = new File(path);
			if(pFile.exists()) {
				lastModified = pFile.lastModified();
			}
		}
		//root path
		if(lastModified==null || lastModified == 0){
			String rootPath = FileUtils.getServiceRegistry().getPathStore().getLocation().getDirectory().getAbsolutePath();
			String path = rootPath + File.separator + resourcePath;
			File pFile = new File(path);
			if(pFile.exists()) {
				lastModified = pFile.lastModified();
			}
		}
		return lastModified;
	}

	@Override
	public InputStream openStream(String resourcePath) throws IOException {
		// Only FileNotFoundException triggers the fallback. Other IOExceptions propagate, and a
		// null from the primary is returned unchanged.
		InputStream is = null;
		//primary
		try {
			is = primary.openStream(resourcePath);
		} catch (FileNotFoundException ex) {
			//fall-back
			is = fallback.openStream(resourcePath);
		}
		return is;
	}

	@Override
	public File getRootDir() {
		return primary.getRootDir();
	}

	@Override
	public File getCacheDir() {
		return primary.getCacheDir();
	}

	public ResourceSource getFallback() {
		return fallback;
	}

	public ResourceSource getPrimary() {
		return primary;
	}
}
