/*
 * Renders a container's view into a bitmap through its drawing cache and writes it to a file, to a
 * photo album, or both. tofile picks PNG or JPEG from the file name's suffix. toalbum writes a
 * JPEG to a camera file, then registers that file with the media store and the media scanner. The
 * finally block turns the drawing cache off and completes the action however the capture ends.
 */
package app.action;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.view.View;

import app.core.ApplicationContext;
import app.util2.FileUtils;
import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.WireContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class CaptureTag extends Action {

    /**
     * CaptureTag is used to capture the current container to a location
     * The source is the container, the target is a file
     */
    public CaptureTag(ActionManager actionManager, Action parent, Map<String, String> properties) {
        super(actionManager, parent, properties);
    }

    @Override
    public void execute(WireContainer container) {
        // At least one destination is required; when both are given, the same bitmap is written to
        // each.
        if (!properties.hasAttribute("tofile") && !properties.hasAttribute("toalbum")) {
            Logger.warn("Capture", "The 'tofile' or 'toalbum' attribute is required but was not specified.");
            complete(container);
            return;
        }

        String filename = properties.getAttribute("tofile", container);
        String albumname=properties.getAttribute("toalbum", container);
        String targetPath = getProperties().getAttribute("target", container);
        // Without a target attribute the container itself is captured; View is enough because only
        // drawing-cache calls are made on it.
        View target = container;

        if (getProperties().hasAttribute("target")) {
            target = container.findContainerByPath(targetPath);

            if (target == null) {
                Logger.warn("Capture", "Target container '" + targetPath + "' not found.");
                complete(container);
                return;
            }
        }

        // Catches a null container when no target attribute was given.
        if (target == null) {
            Logger.warn("Capture", "Target container '" + targetPath + "' not found.");
            complete(container);
            return;
        }

        // do the screenshot
        target.setDrawingCacheEnabled(true); //allow the drawing cache to be created
        Bitmap picture = target.getDrawingCache(); // fetch the drawing cache

        // This is how we write a bitmap to file
        try {
            if (filename != null) {
                FileUtils fileUtils = new FileUtils();
                File file = fileUtils.createFile(filename);


                // The suffix test ignores case, so "shot.png" and "SHOT.PNG" both give PNG, while
                // "shot.jpg" or a name with no suffix gives JPEG. PNG is lossless and ignores the
                // quality of 90.
                if (filename.toUpperCase().endsWith(".PNG")) {
                    FileOutputStream outputStream = new FileOutputStream(file);

                    try {
                        if (!picture.compress(Bitmap.CompressFormat.PNG, 90, outputStream)) {
                            Logger.warn("Capture", "Could not write image file: " + FileUtils.getStorageDirectory().getPath() + "/" + filename);
                            // Returning here still runs the outer finally, so the cache is
                            // disabled and the action completed, but the album write below is
                            // skipped.
                            return;
                        }
                    } finally {
                        outputStream.close();
                    }
                } else {
                    FileOutputStream outputStream = new FileOutputStream(file);

                    try {
                        if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                            Logger.warn("Capture", "Could not write image file: " + FileUtils.getStorageDirectory().getPath() + "/" + filename);
                            return;
                        }
                    } finally {
                        outputStream.close();
                    }
                }

                Logger.info("Capture", "Successfully wrote image file: " + FileUtils.getStorageDirectory().getPath() + "/" + filename);
            }

            // Runs after the file write, so a failed file compress that returned early also skips
            // the album.
            if (albumname != null) {
                File file = ApplicationContext.createCameraFile(albumname, 1);

                Logger.warn("Capture", "Trying to capture to album: "+(file!=null ? file.getAbsolutePath() : null));

                OutputStream outputStream = new FileOutputStream(file);

		        Logger.warn("Capture", ApplicationContext.getContext() + " -- " + file);
                // The stream is closed before insertImage reads the file, so the media store gets
                // the whole JPEG; after a failed compress nothing is registered.
                if (!picture.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                    Logger.warn("Capture", "Could not write image file: " + FileUtils.getStorageDirectory().getPath() + "/" + file.getAbsolutePath());
		            outputStream.close();
                } else {
                    outputStream.close();
                    MediaStore.Images.Media.insertImage(
                            ApplicationContext.getContext().getContentResolver(),
                            file.getAbsolutePath(),
                            file.getName(),
                            file.getName());
                    // Asks the media scanner to index the new path so it shows up in media
                    // queries.
                    MediaScannerConnection.scanFile(
                            WireFragment.getCurrentActivity(),
                            new String[] { file.getAbsolutePath() },
                            null,
                            null);
                }
            }

        } catch (IOException e) {
            // Only IOException is caught; it is logged and the action still completes through
            // finally.
            Logger.warnFormat("Capture", "Error capturing image: " + e.getMessage(), e);
        } finally {
            target.setDrawingCacheEnabled(false); //clean up
            complete(container);
        }
    }
}
