package format;

import com.brinetia.mobileclient.appmain.AppMain;

import app.cache.StorageLocation;
import app.comm.AppRecordWriter;
import app.drawing.FileStore;

/**
 * Resolves the directories where replies and downloaded files are stored.
 */
public class ResponseFormatter implements AppRecordWriter {
    public String getPath(StorageLocation location) {
        return FileStore.getDirectory(AppMain.controller, location);
    }

    public String resolvePath(StorageLocation location) {
        return getPath(location);
    }
}
