package storage;

import com.brinetia.mobileclient.appmain.AppMain;

import app.cache.StorageLocation;
import app.drawing.FileStore;
import util.StringUtils;

/**
 * Finds the stored file that a font name stands for: a file of that name among the repository
 * files the server sent. A name with no such file (a system font such as "serif") gives null.
 */
public final class CursorWrapper {

	private CursorWrapper() {
	}

	public static String getFilePath(String name) {
		if (StringUtils.isEmpty(name) || AppMain.controller == null) {
			return null;
		}
		if (!FileStore.fileExists(name, StorageLocation.REPOSITORY)) {
			return null;
		}
		return FileStore.getFullPath(AppMain.controller, name, StorageLocation.REPOSITORY);
	}
}
