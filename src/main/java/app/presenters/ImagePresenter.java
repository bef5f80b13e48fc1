/*
 * Presents an image control, keeping the requested source and placement in a TextItem that is
 * tagged on the view, and the loaded bitmap state in an ImageItem registered in the control
 * session's styles. Setting ImageSource calls refreshImage, which swaps the bitmap: an empty
 * source shows the built-in error drawable, and a new source releases the old bitmap where allowed
 * and resolves the new one through the control style. updateImage then shows the result, sending
 * GIF files to the view as animated files and rotating other files according to their EXIF
 * orientation. ImagePlacement is kept as an alignment index in the ImageItem and as a name in the
 * TextItem.
 */
package app.presenters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSIImage;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

import app.chart.TextItem;
import app.controls.ImageControl;
import app.core2.ImageItem;
import flow.UserAction;
import app.drawing.FileStore;
import app.flow.Alignment;
import app.flow.BaseControl;
import app.flow.Identifiable;
import app.image.ImageSource;
import app.mime.MimeUtils;

import util.ServiceRegistry;
import app.util2.FileUtils;
import util.StringUtils;

/**
 * Image Presenter
 */
public class ImagePresenter extends Presenter {
    private ImageControl model;
    private DSIImage view;
    /**
     * Holds what callers asked for: text is the ImageSource value and url is the ImagePlacement
     * name.
     */
    private TextItem imageState;
    /**
     * Holds what is displayed: label is the requested source, description the source path handed
     * to showImage, thumbnail the bitmap and count the placement index.
     */
    private ImageItem imageData;

    public ImagePresenter(ImageControl model, DSIImage view, ControlContext context, Stack<Identifiable> referencedItems, int controlIndex) {
        super(context);
        this.model = model;
        this.view = view;
        this.imageState = new TextItem(model, controlIndex);
        this.view.setTag(this.imageState);
        imageData = new ImageItem();
        int placement = model.imagePlacement;
        // The placement index doubles as the index into the alignment name table, so the stored
        // index and the stored name always start out matching.
        imageData.count = placement;
        imageState.url = Alignment.alignments[placement];
        // Registering the ImageItem under the control id lets the control session reach this
        // image's bitmap state.
        context.getControlSession().controlStyles.put(model.id, imageData);
        // A click listener is attached only when the control declares a Click attribute.
        if (imageState.addAttributeFrom("Click", model, referencedItems)) {
            this.view.setOnClickListener(context.getDeleteClickListener());
        }
        this.view.setFocusable(true);
        setVisible(imageState.isVisible(context.getFormModel().isDesignMode()));
        setEnabled(imageState.isEnabled(context.getFormModel().isDesignMode()));
        // The result is discarded; passing true makes the method return true whatever the formulas
        // report.
        validateProperties(true);
    }


    private Resources getActivityResources() {
        // Relies on the control context being an Activity, since the error drawable is decoded
        // from its resources.
        return ((Activity)this.control).getResources();
    }


    private void updateImage() {
        // A non-empty description means a source file is known, so it is loaded from disk;
        // otherwise the thumbnail, for example the error drawable, is shown directly.
        if (!imageData.description.isEmpty()) {
            showImage(imageData.thumbnail, view, imageData.description);
        } else {
            view.setAnimated(false);
            view.setImageBitmap(imageData.thumbnail);
        }
        // Placement is reapplied on every update, so changing only ImagePlacement also goes
        // through here.
        view.setPlacement(imageData.count);
    }


    private void loadRotatedBitmap(String pathName, Bitmap bitmap) {
        try {
            if (new File(pathName).exists()) {
                ExifInterface exif = new ExifInterface(pathName);
                // Missing orientation tags default to 1, the standard EXIF value for an upright
                // image, which leaves the matrix unchanged.
                int orientation = exif.getAttributeInt("Orientation", 1);
                Matrix matrix = new Matrix();
                // EXIF orientations 3, 6 and 8 mean 180, 90 and 270 degree rotations; all other
                // values, including mirrored ones, keep the identity matrix.
                switch (orientation) {
                    case 3: {
                        matrix.postRotate(180.0f);
                        break;
                    }
                    case 6: {
                        matrix.postRotate(90.0f);
                        break;
                    }
                    case 8: {
                        matrix.postRotate(270.0f);
                        break;
                    }
                }
                // A new bitmap is created even with the identity matrix; the final true turns on
                // filtering when it is scaled or rotated.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                view.setAnimated(false);
                view.setImageBitmap(rotated);
            } else {
                // With no file at the path, the bitmap that was passed in is shown as it is.
                view.setAnimated(false);
                view.setImageBitmap(bitmap);
            }
        } catch (IOException e) {
            // If the EXIF data cannot be read, the bitmap is shown unrotated.
            e.printStackTrace();
            view.setAnimated(false);
            view.setImageBitmap(bitmap);
        }
    }


    private boolean validateProperties(boolean designMode) {
        boolean result = true;
        // Using &= rather than && means every formula is applied even after an earlier one fails.
        result &= applyStringFormula("ImageSource");
        result &= applyStringFormula("ImagePlacement");
        result &= applyNumberFormula("Alpha");
        return designMode || result;
    }


    private void showImage(Bitmap thumbnail, DSIImage image, String imageSource) {
        String root = FileStore.getRootPath(AppMain.controller);
        // The image source is resolved relative to the file store root, so it is treated as a
        // relative path.
        String fullPath = FileStore.joinPath(root, imageSource);
        // GIFs bypass EXIF rotation so the view can play them from the file; the type comparison
        // ignores case.
        if (MimeUtils.getType(fullPath).equalsIgnoreCase("gif")) {
            image.setImageFile(thumbnail, fullPath);
        } else {
            this.loadRotatedBitmap(fullPath, thumbnail);
        }
    }


    private void refreshImage() {
        // With no source, the red-X drawable is shown and description is cleared, so updateImage
        // displays it directly instead of reading a file.
        if (StringUtils.isEmpty(imageData.label)) {
            try {
                imageData.thumbnail = BitmapFactory.decodeResource(this.getActivityResources(), R.drawable.redx);
                imageData.description = "";
            } catch (Exception ex) {
                imageData.thumbnail = null;
            }
        } else if (!imageData.label.equals(imageData.description)) {
            // Bitmaps whose source lies in the cache directory, or that the control style maps to
            // a key, are left alone because other holders may still be using them.
            if (imageData.thumbnail != null && !imageData.description.contains(FileUtils.getInstance().getCacheDirectory().getPath())) {
                // Release the old bitmap only when it is not held elsewhere
                if (this.control.getControlStyle().getKey(imageData.thumbnail) == null) {
                    imageData.thumbnail.recycle();
                    imageData.thumbnail = null;
                }
                System.gc();
            }
            // The red-X image source is passed as the fallback used in resolving the unquoted
            // label.
            imageData.thumbnail = this.control.getControlStyle().resolve(UserAction.unquote(imageData.label), new ImageSource(R.drawable.redx, this.getActivityResources()), imageData);
        }
        updateImage();
    }


    @Override
    public Double getPropertyAsNumber(String name) {
        if (!this.isValidPropertyName(name)) {
            return 0.0;
        }
        if (name.equals("LockAspectRatio")) {
            // LockAspectRatio is reported from model.aspectRatioLocked as 1.0 or 0.0.
            return this.model.aspectRatioLocked ? 1.0 : 0.0;
        }
        return super.getPropertyAsNumber(name);
    }


    @Override
    public String getPropertyAsString(String name) {
        if (!this.isValidPropertyName(name)) {
            return null;
        }
        if (name.equals("ImageSource")) {
            return this.imageState.text;
        }
        if (name.equals("ImagePlacement")) {
            return this.imageState.url;
        }
        return super.getPropertyAsString(name);
    }


    @Override
    public View getView() {
        return this.view;
    }


    @Override
    protected BaseControl getControl() {
        return this.model;
    }


    @Override
    public boolean setPropertyAsString(String name, String value) {
        if (!this.isValidPropertyName(name)) {
            return false;
        }
        if (name.equals("ImageSource")) {
            // The label must be set before refreshImage, which compares it with the loaded
            // description; the text is stored afterwards, and getPropertyAsString returns it.
            this.imageData.label = value;
            this.refreshImage();
            this.imageState.text = value;
            return true;
        }
        if (name.equals("ImagePlacement")) {
            // The name is turned into an alignment index for the view, and the name as given is
            // kept for getPropertyAsString.
            this.imageData.count = Alignment.indexOfAlignment(value, true);
            this.updateImage();
            this.imageState.url = value;
            return true;
        }
        return super.setPropertyAsString(name, value);
    }
}
