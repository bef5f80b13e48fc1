/*
 * Translucent, title-less dialog showing the discretespinner layout behind DialogContract.
 */
package com.brinetia.mobileclient.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;

import com.brinetia.mobileclient.R;

public class DiscreteSpinnerDialog extends Dialog implements DialogContract {

    public DiscreteSpinnerDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        setContentView(R.layout.discretespinner);

        // Without this flag, the keyboard will STILL be displayed
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * The progress-specific contract calls have empty bodies here; show, dismiss, title,
     * cancelable and owner activity come from Dialog itself.
     */
    @Override
    public void setProgressStyle(int style) {
    }

    @Override
    public void setProgress(int value) {
    }

    @Override
    public void setMessage(CharSequence message) {
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
    }

    @Override
    public void setIcon(Drawable icon) {
    }
}
