/*
 * Reads resources from the directory named by WireFragment.mcDir and creates its SQL and cache
 * subdirectories when constructed. openStream resolves the requested path canonically and refuses
 * anything outside that directory. getLastModified checks the path as given, without that check.
 */
package app.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.core.ApplicationContext;
import app.wire.WireFragment;
import util.StringUtils;

public class FileCacheSource extends BaseResourceSource {

	private String root;

	/**
	 * root is read from mcDir only once, here. resolveUnderRoot and getRootDir read mcDir again on
	 * each call.
	 */
	public FileCacheSource() {
		root = WireFragment.mcDir;
		String path = root + "/SQL";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
		path = root + "/cache";
		file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
	}

	@Override
	public Long getLastModified(String resourcePath) {
		File file = new File(resourcePath);
		if (file.exists()) {
			return file.lastModified();
		}
		return null;
	}

	@Override
	public InputStream openStream(String path) throws FileNotFoundException {
		// An empty or null path gives null instead of throwing.
		if (StringUtils.isEmpty(path)) {
			return null;
		}
		File file = resolveUnderRoot(path);
		return new FileInputStream(file);
	}

	/**
	 * Canonical forms remove '..' parts and symlinks before the prefix test. The separator-ended
	 * prefix stops a sibling such as '/data/mc2' from passing for base '/data/mc'. An IOException
	 * during canonicalisation becomes FileNotFoundException, so callers see a missing file.
	 */
	private File resolveUnderRoot(String path) throws FileNotFoundException {
		try {
			String base = new File(WireFragment.mcDir).getCanonicalPath();
			File file = new File(path).getCanonicalFile();
			String target = file.getPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.equals(base) && !target.startsWith(prefix)) {
				throw new FileNotFoundException(path);
			}
			return file;
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new FileNotFoundException(path);
		}
	}

	@Override
	public File getRootDir() {
		return new File(WireFragment.mcDir);
	}

	@Override
	public File getCacheDir() {
		return ApplicationContext.getContext().getCacheDir();
	}
}
