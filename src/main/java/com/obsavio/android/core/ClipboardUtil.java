/*
 * Both methods reach the clipboard through the activity that WireFragment.getCurrentActivity
 * returns, so a current activity must exist when either is called.
 */
package com.obsavio.android.core;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import app.wire.WireFragment;

/*
 * Reads and writes plain text on the system clipboard.
 */
class ClipboardUtil {

    private static ClipboardManager getClipboardManager() {
        return (ClipboardManager) WireFragment.getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static String getClipboardText() {

        ClipboardManager cbManager = getClipboardManager();

        String clipText = "";

        // Only the first item of the primary clip is read; with no clip, or a clip with no items,
        // the result stays the empty string.
        if ((cbManager.getPrimaryClip() != null) && (cbManager.getPrimaryClip().getItemCount() > 0)) {
            ClipData.Item item = cbManager.getPrimaryClip().getItemAt(0);
            ClipData.Item clipboardItem = item;
            // coerceToText gives a text form even for items that hold a URI or intent instead of
            // plain text.
            clipText = clipboardItem.coerceToText(WireFragment.getCurrentActivity().getApplicationContext()).toString();
        }

        return clipText;
    }

    public static void setClipboardText(String text) {

        ClipboardManager cbManager = getClipboardManager();
        // The same text serves as the clip's label and as its single item, tagged with the
        // plain-text MIME type.
        ClipData cpData = new ClipData(text, new String[]{ ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item(text));
        cbManager.setPrimaryClip(cpData);
    }
}
