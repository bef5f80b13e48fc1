/*
 * Opens the system document picker for images, optionally allowing several to be chosen, and turns
 * the chosen content URIs into JSON. handleResult returns that JSON, which
 * LaunchIntent.onActivityResult stores under "_launchresults". It also writes the JSON into the
 * datasource named by the "datasource" parameter when one is given.
 */
package app.launch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.obsavio.android.container.RootView;

import app.core.ApplicationContext;
import app.util2.Logger;
import app.wire.WireFragment;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerIntent extends LaunchIntent {

    @Override
    public String getName() {
        return "imagepicker";
    }

    @Override
    public int getRequestCode() {
        return 1011;
    }

    @Override
    public void execute() {
        // Get parameters.
        boolean multipleFilesAllowed = false;
        if (hasParam("allowmultiple")) {
            // getBoolean accepts only "yes" or "true", in any case. Any other value keeps single
            // selection.
            multipleFilesAllowed = this.getBoolean("allowmultiple");
        }

        // Create an implicit intent and launch the picker.
        Intent i = new Intent();
        i.setType("image/*");
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the choice to documents that can be
        // opened as streams.
        i.setAction(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        // for restoring params on activity reload
        ApplicationContext.getInstance().setExtraParams(getParams());

        if (multipleFilesAllowed) {
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Both branches use the same request code. Only the chooser title and the
            // multiple-selection extra differ.
            WireFragment.getCurrentFragment().startActivityForResult(Intent.createChooser(i, "Select images"), 1011);
        } else {
            WireFragment.getCurrentFragment().startActivityForResult(Intent.createChooser(i, "Select image"), 1011);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public String handleResult(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Data may be a single item or a list of items.
                List<Uri> images = new ArrayList<Uri>();
                Uri singleUri = data.getData();
                ClipData clipData = data.getClipData();
                // When ClipData is present, only its items are used and getData is ignored.
                // Otherwise the single getData URI is added even if it is null, so the list is
                // never empty here.
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); ++i) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        images.add(uri);
                    }
                } else {
                    images.add(singleUri);
                }

                // Create the response message.
                RootView root = ApplicationContext.getInstance().getContainer();
                try {
                    if (images.isEmpty()) {
                        throw new Exception("Error - user selected no images.  This should not happen.");
                    }

                    // Convert the selected images into JSON.
                    String jsonString = this.uriListToJson(images);

                    // Put them into the named datasource.
                    String datasourceName = getParam("datasource");
                    if (datasourceName != null) {
                        this.sendResultToDatasource(root, datasourceName, jsonString);
                    }

                    // One image gives a JSON object and several give an array of objects, each
                    // with a "url" key.
                    return jsonString;
                } catch (Exception ex) {
                    // After an error the switch breaks and null is returned, so no
                    // "_launchresults" entry is added.
                    Logger.errorFormatWithThrowable("ImagePickerIntent", ex, "Error in image selection: %s.", ex.getMessage());
                }

                break;
        }
        return null;
    }
}
