/*
 * Dialog operations shared by a progress dialog and a spinner-layout dialog, so callers can show,
 * update and dismiss either one through a single type; each method matches one that Android's
 * Dialog or ProgressDialog already has.
 */
package com.brinetia.mobileclient.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;

public interface DialogContract {
    void setCancelable(boolean flag);
    void setIcon(Drawable icon);
    void setIndeterminate(boolean indeterminate);
    void setMessage(CharSequence message);
    void setProgress(int value);
    void setProgressStyle(int style);
    void setTitle(CharSequence title);
    void dismiss();
    void show();
    void setOwnerActivity(Activity activity);
    boolean isShowing();
}
