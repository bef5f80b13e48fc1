/*
 * Launches the system video recorder and then files the recording. execute picks a target file in
 * the media directory from the optional tofile param, stores its path in the params under
 * videocapturefile, publishes the params through ApplicationContext.setExtraParams, and starts the
 * capture activity with request code 1009, pointing its output at a shared temporary file through
 * a FileProvider URI. handleResult, called with the activity's result, moves the temporary file to
 * the stored target and returns the target URI as JSON, also sending it to the datasource param
 * when one is given.
 */
package app.launch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.RootView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.ApplicationContext;
import app.util2.FileUtils;
import app.util2.Logger;
import app.wire.WireFragment;

public class VideoCaptureIntent extends LaunchIntent {

	@Override
	public String getName() {
		return "videocapture";
	}

	@Override
	public int getRequestCode() {
		return 1009;
	}
	
	@Override
	public void execute() {				
		try {
			// Expects the name of a data param to store the uri of the recording in
			Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);			
			String filename = "rw_VIDEO_CAPTURE.mp4";
			if (hasParam("tofile")) {
				filename = getParam("tofile");
			}			
			File videoFile = new File(FileUtils.getInstance().getMediaDirectory(), filename);
			File mediaDir = new File(FileUtils.getInstance().getMediaDirectory(), ".");
			// Canonical paths resolve ".." segments and links, so a tofile value such as
			// "../x.mp4" fails this check and execute returns without launching anything.
			if (!isWithinDirectory(mediaDir, videoFile)) {
				return;
			}
			getParams().put("videocapturefile", videoFile.getAbsolutePath());
			app.core.ApplicationContext.getInstance().setExtraParams(getParams());

			// The camera writes into ApplicationContext.tempVideoFile, not videoFile; the move to
			// videoFile happens in handleResult.
			Uri tempVideoUri = FileProvider.getUriForFile(AppMain.appContext,
					"com.brinetia.mobileclient.fileprovider",
					ApplicationContext.tempVideoFile);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempVideoUri);
			WireFragment.getCurrentFragment().startActivityForResult(captureIntent, 1009);
		} catch (ActivityNotFoundException anfe) {
			Logger.errorWithThrowable("VideoCaptureIntent", anfe, "Default activity not found for video capture.");
		}
	}

	private static boolean isWithinDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator keeps a sibling directory such as media2 from matching a
			// directory named media.
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public String handleResult(int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			// Store the temp file to the desired location from intent params
			Uri mediaUri = Uri.parse(getParam("videocapturefile"));
			File targetFile = new File(mediaUri.getPath());												
			File tempFile = ApplicationContext.tempVideoFile;
			// renameTo returns false when the move fails, for example across file systems; copying
			// and then deleting the temporary file covers that case.
			if (!tempFile.renameTo(targetFile)) {					
				FileUtils.copyFile(tempFile, targetFile);
				tempFile.delete();
			}
			
			// Expects a datasource to send as the result of the intent
			RootView container = ApplicationContext.getInstance().getContainer();
			List<Uri> capturedMedia = new ArrayList<Uri>();
			capturedMedia.add(mediaUri);
			try {
				if (capturedMedia.isEmpty())
					throw new Exception("Error - user captured no video.  This should not happen.");
							
				// Set the resulting data to be appropriately handled by the datasource
				String result = uriListToJson(capturedMedia);
				// The datasource param is optional; without it the JSON is only returned.
				String datasourceid = getParam("datasource");
				if (datasourceid != null) {
					sendResultToDatasource(container, datasourceid, result);
				}				
				return uriListToJson(capturedMedia);
			} catch (Exception ex) {
				Logger.errorFormatWithThrowable("VideoCaptureIntent", ex, "Error in image selection: %s.", new Object[] { ex.getMessage() });
			}
		} 
		return null;
	}
}
