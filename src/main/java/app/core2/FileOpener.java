/*
 * Launches an ACTION_VIEW intent for a file and reports success as a boolean, leaving a localized
 * message in appState.errorMessage when it fails. Files outside StorageLocation.OTHER are resolved
 * to a full path, must exist, and are exposed through the app's FileProvider with a MIME type
 * taken from their extension.
 */
package app.core2;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.cache.StorageLocation;
import app.drawing.FileStore;
import app.language.LanguageManager;
import app.result.ActivityRequest;

import com.brinetia.mobileclient.appmain.AppMain;

import util.ServiceRegistry;

import java.io.File;
import java.util.Locale;

public class FileOpener {
	
	public static final byte[] byteOrderMark = {(byte) 0xFF, (byte) 0xFE};
	
	public boolean openFile(String fileName, StorageLocation diskLocation) {
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String mimetype = "";
		
		boolean ret = true;
		// For OTHER, fileName is treated as a URI string and passed on without an existence check
		// or MIME type.
		if (diskLocation == StorageLocation.OTHER)
			intent.setData(Uri.parse(fileName));
		else {
			String fqfn = FileStore.getFullPath(ServiceRegistry.logger.getClientSession(), fileName, diskLocation);
			File file = new File(fqfn);
			ServiceRegistry.logger.logError(3, " Opening file -------" + fileName, null);
			if (file.exists()) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String ext = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
				ServiceRegistry.logger.logError(3, "The extension is ------" + ext,null);
				// An unrecognized extension leaves mimetype null, so the intent then carries only
				// the content URI.
				mimetype = mime.getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
				ServiceRegistry.logger.logError(3, "The type from MimeTypeMap is ------" + mimetype,null);

				// Share the file through the app's FileProvider with read access
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri contentUri = FileProvider.getUriForFile(AppMain.appContext, "com.brinetia.mobileclient.fileprovider", file);
				intent.setDataAndType(contentUri, mimetype);
			} else {
				AppMain.controller.appState.errorMessage = LanguageManager.getMainString("CannotFindFile");
				ret = false;
			}
		}
		
		if (ret) {
			
			try {
				// Any launch failure, for example no app handling the type, returns false with the
				// FileOpenError message.
				AppMain.currentActivity.startActivityForResult(intent, ActivityRequest.OpenFileLaunch.getCode());
			} catch (Exception e) {
				
				ret = false;
				AppMain.controller.appState.errorMessage = LanguageManager.getMainString("FileOpenError");
				e.printStackTrace();
			}
		}
		
		return ret;
	}
}
