package app.util2;

import android.content.Context;

import com.obsavio.android.container.RootView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.core.ApplicationContext;

/**
 * Where a wire's files live, and the file operations the wire engine shares.
 * <p>
 * The base directory (the "mcdir" a WireFragment is given) holds one folder per app token, into
 * which WireDownloader unzips that app's package; the cache folder "cache" under it holds copies
 * of downloaded URLs and of resource databases. The storage directory (the app's external files
 * directory, or its files directory without one) takes what a wire captures or saves.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/** The context set by the WireFragment; its assets are the fall-back for every lookup. */
	public static Context context;

	/** Path of the cache folder under the base directory. */
	public static String cacheDir;

	private static String baseDir;

	private static FileUtils instance;

	/** A directory of the wire's storage. */
	public static final class Location {
		private final File directory;

		Location(File directory) {
			this.directory = directory;
		}

		/** The directory, created when missing. */
		public File getDirectory() {
			if (!directory.exists()) {
				directory.mkdirs();
			}
			return directory;
		}

		public File getCacheDir() {
			return getDirectory();
		}

		public File getRootDirectory() {
			return getDirectory();
		}

		public Location getLocation() {
			return this;
		}
	}

	/** The wire's directories: the base, where packages are downloaded, and the cache folder. */
	public static final class Storage {
		public Location getBase() {
			return new Location(getBaseDirectory());
		}

		public Location getDownloadDir() {
			return new Location(getBaseDirectory());
		}

		public Location getCacheFolder() {
			return new Location(getCacheDirectoryFile());
		}

		public Location getPaths() {
			return getBase();
		}

		public Location getPathStore() {
			return getBase();
		}
	}

	private static final Storage storage = new Storage();

	public FileUtils() {
	}

	public static synchronized FileUtils getInstance() {
		if (instance == null) {
			instance = new FileUtils();
		}
		return instance;
	}

	public static void setContext(Context theContext) {
		context = theContext;
	}

	public static void setBaseDir(String dir) {
		baseDir = dir;
		cacheDir = dir == null ? null : new File(dir, "cache").getAbsolutePath();
	}

	public static Storage getServiceRegistry() {
		return storage;
	}

	public Storage getStorage() {
		return storage;
	}

	public Storage getConfig() {
		return storage;
	}

	private static Context appContext() {
		if (context != null) {
			return context;
		}
		return ApplicationContext.getContext();
	}

	private static File getBaseDirectory() {
		if (baseDir != null) {
			return new File(baseDir);
		}
		Context ctx = appContext();
		return ctx == null ? new File(".") : ctx.getFilesDir();
	}

	private static File getCacheDirectoryFile() {
		if (cacheDir == null) {
			cacheDir = new File(getBaseDirectory(), "cache").getAbsolutePath();
		}
		return new File(cacheDir);
	}

	/** The base directory's path, ending with a separator. */
	public String getRootPath() {
		return getBaseDirectory().getAbsolutePath() + File.separator;
	}

	public File getCacheDirectory() {
		File dir = getCacheDirectoryFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** The file a URL is cached in: the cache folder, named by the URL's SHA-1. */
	public File getCacheFile(String url) {
		return new File(getCacheDirectory(), hash(url));
	}

	public String getCachePath(String url) {
		return getCacheFile(url).getAbsolutePath();
	}

	/** Where captured and saved files go. */
	public static File getStorageDirectory() {
		Context ctx = appContext();
		File dir = null;
		if (ctx != null) {
			dir = ctx.getExternalFilesDir(null);
			if (dir == null) {
				dir = ctx.getFilesDir();
			}
		}
		if (dir == null) {
			dir = getBaseDirectory();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public File getMediaDirectory() {
		File dir = new File(getStorageDirectory(), "media");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static String getFilesPath() {
		Context ctx = appContext();
		return (ctx == null ? getBaseDirectory() : ctx.getFilesDir()).getAbsolutePath();
	}

	/** A path as a file: absolute paths stay, others are taken under the storage directory. */
	public File resolveFile(String path) {
		if (path == null) {
			return null;
		}
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		File file = new File(path);
		return file.isAbsolute() ? file : new File(getStorageDirectory(), path);
	}

	/** Like resolveFile, with the parent directories made so the file can be written. */
	public File getFile(String path) {
		File file = resolveFile(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return file;
	}

	/** A new, empty file of that name in the storage directory. */
	public File createFile(String fileName) throws IOException {
		File file = getFile(fileName);
		if (file.exists()) {
			file.delete();
		}
		file.createNewFile();
		return file;
	}

	/** Whether a data source names a file on the device rather than a web address. */
	public boolean isLocalFile(String source) {
		if (source == null) {
			return false;
		}
		String s = source.trim().toLowerCase(java.util.Locale.US);
		return !(s.startsWith("http://") || s.startsWith("https://"));
	}

	/** Opens a local file, looking it up as the current root view's AssetResolver does. */
	public InputStream openFile(String source) throws IOException {
		InputStream in = openFile(source, ApplicationContext.getInstance().getContainer());
		if (in == null) {
			throw new FileNotFoundException(source);
		}
		return in;
	}

	/** Like openStream: null when the file can't be found. */
	public InputStream openFile(String source, RootView container) {
		return openStream(source, container);
	}

	/**
	 * Opens a file of the wire: the file the AssetResolver finds for it, else the app asset of
	 * that name. Null when neither can be opened.
	 */
	public InputStream openStream(String name, RootView container) {
		if (name == null) {
			return null;
		}
		String resolved = new AssetResolver().resolve(name, container);
		if (resolved != null) {
			try {
				return new FileInputStream(resolved);
			} catch (FileNotFoundException e) {
				Logger.warn(TAG, "Could not open " + resolved + ": " + e.getMessage());
				return null;
			}
		}
		return openAsset(AssetResolver.stripScheme(name));
	}

	/** Opens a file by path, or failing that the app asset of that name. */
	public InputStream openStream(String path) throws IOException {
		File file = resolveFile(path);
		if (file != null && file.isFile()) {
			return new FileInputStream(file);
		}
		InputStream in = openAsset(path);
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		return in;
	}

	/** A "res://" resource of the wire, or null when it can't be opened. */
	public InputStream openResource(String name, RootView container) {
		return openStream(name, container);
	}

	/** When a wire file (or any absolute path) was last changed; null when there is no such file. */
	public Long getModifiedTime(String name, RootView container) {
		if (name == null) {
			return null;
		}
		String resolved = new AssetResolver().resolve(name, container);
		if (resolved == null) {
			return null;
		}
		return new File(resolved).lastModified();
	}

	private static InputStream openAsset(String name) {
		Context ctx = appContext();
		if (ctx == null || name == null) {
			return null;
		}
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		try {
			return ctx.getAssets().open(name);
		} catch (IOException e) {
			return null;
		}
	}

	/** A resource path as a flat file name: "res://db/app.db" gives "db_app.db". */
	public static String getResourceName(String name) {
		String s = AssetResolver.stripScheme(name);
		while (s.startsWith("/")) {
			s = s.substring(1);
		}
		return s.replace('/', '_').replace('\\', '_');
	}

	/** Copies one stream into the other and closes both; false when the copy failed. */
	public static boolean copyStream(InputStream in, OutputStream out) {
		if (in == null || out == null) {
			closeQuietly(in);
			closeQuietly(out);
			return false;
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.flush();
			return true;
		} catch (IOException e) {
			Logger.errorWithThrowable(TAG, e, "Error copying stream");
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static boolean copyFile(File from, File to) {
		try {
			File parent = to.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			FileInputStream in = new FileInputStream(from);
			try {
				return copyStream(in, new FileOutputStream(to));
			} catch (FileNotFoundException e) {
				closeQuietly(in);
				throw e;
			}
		} catch (FileNotFoundException e) {
			Logger.errorWithThrowable(TAG, e, "Error copying " + from + " to " + to);
			return false;
		}
	}

	/** Deletes a file, or a directory with everything in it. */
	public static boolean delete(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	public static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do with a stream that won't close
			}
		}
	}

	private static String hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(String.valueOf(text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			return Integer.toHexString(String.valueOf(text).hashCode());
		}
	}
}
