package app.util2;

import com.obsavio.android.container.RootView;

import java.io.File;

/**
 * Finds the file on the device that a wire names: an absolute path as it is, else the name in the
 * root view's app folder (the base directory's folder for its app token), else the name in the
 * base directory. Null when none of these exists, so that callers fall back to the app's assets.
 */
public class AssetResolver {

	public String resolve(String name, RootView root) {
		if (name == null) {
			return null;
		}
		String path = stripScheme(name.trim());
		if (path.length() == 0) {
			return null;
		}
		File file = new File(path);
		if (file.isAbsolute() && file.isFile()) {
			return file.getAbsolutePath();
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		File base = FileUtils.getInstance().getStorage().getBase().getDirectory();
		String token = root == null ? null : root.getAppToken();
		if (token != null && token.length() > 0) {
			File inApp = new File(new File(base, token), path);
			if (inApp.isFile()) {
				return inApp.getAbsolutePath();
			}
		}
		File inBase = new File(base, path);
		if (inBase.isFile()) {
			return inBase.getAbsolutePath();
		}
		return null;
	}

	public String resolvePath(String name, RootView root) {
		return resolve(name, root);
	}

	/** Drops a "res://", "res:/" or "file://" prefix. */
	static String stripScheme(String name) {
		if (name == null) {
			return "";
		}
		if (name.startsWith("res://")) {
			return name.substring("res://".length());
		}
		if (name.startsWith("res:/")) {
			return name.substring("res:/".length());
		}
		if (name.startsWith("file://")) {
			return name.substring("file://".length());
		}
		return name;
	}
}
