/*
 * Starts the platform camera so that it writes a photo into the shared temporary image file, then
 * moves that file to a path chosen from the "tofile" or "toalbum" parameters once the result
 * arrives. The chosen path is stored in the parameter map under "imagecapturefile", and the map is
 * handed to ApplicationContext before the camera starts, so handleResult can read the path back.
 * On success the image is added to the system gallery when it lies outside the app storage
 * directory. Its URI is then returned as JSON and, if one is named, written into a datasource.
 */
package app.launch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.RootView;

import app.core.ApplicationContext;
import app.util2.FileUtils;
import app.util2.Logger;
import app.wire.WireFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ImageCaptureIntent extends LaunchIntent {

    /**
     * Returns the absolute path of a new camera file in the named album. It returns null when
     * ApplicationContext returns no file, and execute then falls back to the default file name.
     */
    private String resolveFile(String albumName) {
        File f = ApplicationContext.createCameraFile(albumName, 1);
        return (f != null) ? f.getAbsolutePath() : null;
    }

    @Override
    public String getName() {
        return "iamgecapture";
    }

    @Override
    public int getRequestCode() {
        return 1007;
    }

    @Override
    public void execute() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File fileToSave = null;
            // Order of choice: "tofile" wins and is a name relative to the storage directory, so
            // tofile="a.jpg" gives <storage>/a.jpg. "toalbum" comes next, and without either the
            // fixed default name in the storage directory is used.
            if (hasParam("tofile")) {
                fileToSave = new File(FileUtils.getInstance().getStorageDirectory(), getParam("tofile"));
            } else if (this.hasParam("toalbum")) {
                String albumPath = this.resolveFile(getParam("toalbum"));
                fileToSave = (albumPath != null) ? new File(albumPath)
                        : new File(FileUtils.getInstance().getStorageDirectory(), "rw_IMAGE_CAPTURE.jpg");
            } else {
                fileToSave = new File(FileUtils.getInstance().getStorageDirectory(), "rw_IMAGE_CAPTURE.jpg");
            }

            // The path must be in the map before setExtraParams, because handleResult reads it
            // back by this key after the camera returns.
            this.getParams().put("imagecapturefile", fileToSave.getAbsolutePath());
            ApplicationContext.getInstance().setExtraParams(getParams());
            // The camera writes into ApplicationContext.tempImageFile through a FileProvider
            // content URI, not into fileToSave. handleResult moves the file to the chosen path
            // afterwards.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(AppMain.appContext, "com.brinetia.mobileclient.fileprovider", ApplicationContext.tempImageFile));
            WireFragment.getCurrentFragment().startActivityForResult(intent, 1007);
        } catch (ActivityNotFoundException e) {
            Logger.errorWithThrowable("ImageCaptureIntent", e, "Default activity not found for image capture.");
        }
    }

    @Override
    public String handleResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // The stored value is a plain absolute path, so the parsed Uri has that same path,
                // and getPath recovers the file.
                Uri imageUri = Uri.parse(this.getParam("imagecapturefile"));
                File toFile = new File(imageUri.getPath());

                // renameTo can fail, for example across file systems. In that case the fallback
                // copies the temporary file and then deletes it.
                boolean renamed = ApplicationContext.tempImageFile.renameTo(toFile);
                if (!renamed) {
                    FileUtils.copyFile(ApplicationContext.tempImageFile, toFile);
                    ApplicationContext.tempImageFile.delete();
                }

                Logger.infoFormat("ImageCaptureIntent", "Captured image file: %s.", toFile);
                // make it available in the gallery
                if (!toFile.getAbsolutePath().startsWith(FileUtils.getInstance().getStorageDirectory().getAbsolutePath())) {
                    // copy to the general image storage as it's outside the local storage area
                    try {
                        // Only images outside the storage directory reach the gallery. insertImage
                        // adds a copy to the media store, and scanFile asks the media scanner to
                        // index the file at its own path.
                        MediaStore.Images.Media.insertImage(WireFragment.getCurrentActivity().getContentResolver(), toFile.getAbsolutePath(),
                                toFile.getName(), toFile.getName());
                        MediaScannerConnection.scanFile(WireFragment.getCurrentActivity(), new String[]{ toFile.getAbsolutePath() }, null, null);
                    } catch (FileNotFoundException fex) {
                        Logger.errorFormatWithThrowable("ImageCaptureIntent", fex, "Couldn't insert image %s into image gallery: %s.", toFile,
                                fex.getMessage());
                    }
                }
                RootView root = ApplicationContext.getInstance().getContainer();
                // The list always holds exactly one URI, so uriListToJson produces a single object
                // such as {"url":"/x/y.jpg"} rather than an array.
                List<Uri> images = new ArrayList<Uri>();
                images.add(imageUri);

                try {
                    if (images.isEmpty()) {
                        throw new Exception("Error - user selected no images.  This should not happen.");
                    }

                    // Convert the image URIs into JSON.
                    String jsonString = this.uriListToJson(images);

                    // Put them into the named datasource.
                    String datasourceName = getParam("datasource");
                    // Without a "datasource" parameter the JSON is only returned. A missing or
                    // non-JSON datasource throws; the error is logged below and the method returns
                    // null.
                    if (datasourceName != null) {
                        this.sendResultToDatasource(root, datasourceName, jsonString);
                    }

                    return this.uriListToJson(images);
                } catch (Exception ex) {
                    Logger.errorFormatWithThrowable("ImageCaptureIntent", ex, "Error in image selection: %s.", ex.getMessage());
                }

                break;
        }
        return null;
    }
}
