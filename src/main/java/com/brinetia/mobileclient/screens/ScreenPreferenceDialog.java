/*
 * A dialog preference for one of three integer settings, chosen by its key: screen rows, screen
 * columns or text size. On bind it fills the picker's text field with the controller's current
 * value and sets the picker's minimum and maximum for that key. It focuses the field after a short
 * delay and shows the soft keyboard when the field gains focus. A positive click with an empty or
 * below-minimum value reopens the dialog. On a positive close the number is committed to shared
 * preferences under the key.
 */
package com.brinetia.mobileclient.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.NumberPicker;

import util.StringUtils;

public class ScreenPreferenceDialog extends DialogPreference {

    /**
     * Assigned from getKey on every bind; onDialogClosed writes the value under it.
     */
    private String                      key;

    private NumberPicker                numberPicker;

    private EditText                    inputField;

    private Context                     context;

    public ScreenPreferenceDialog(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onBindDialogView(final View view) {

        super.onBindDialogView(view);

        numberPicker = (NumberPicker) view.findViewById(R.id.month);
        // The text field is looked up inside the picker's own view, not the dialog root.
        inputField = (EditText) numberPicker.findViewById(R.id.timepicker_input);
        inputField.setFocusableInTouchMode(true);
        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {

                if(hasFocus) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        // Focus is requested after a 100 ms post; gaining focus triggers the listener above, which
        // shows the keyboard.
        inputField.postDelayed(new Runnable() {

            @Override
            public void run() {

                inputField.requestFocus();
            }
        }, 100);
        String val = null;
        key = getKey();
        // Ranges by key: rows 4–80, columns 10–580, text size 8–30. Any other key keeps 4–80 and
        // leaves the text null.
        int max = 80;
        int min = 4;
        if (key.equals("screen_rows_preference")) {
            min = 4;
            max = 80;
            val = Integer.toString(AppMain.controller.deviceHandler.getScreenRows());
        } else if (key.equals("screen_cols_preference")) {
            min = 10;
            max = 580;
            val = Integer.toString(AppMain.controller.deviceHandler.getScreenCols());
        } else if (key.equals("text_size_preference")) {
            min = 8;
            max = 30;
            val = Integer.toString(AppMain.controller.deviceHandler.getAppFontHeight());
        }
        numberPicker.setDEFAULT_MIN(min);
        numberPicker.setDEFAULT_MAX(max);
        inputField.setText(val);
        // Puts the cursor after the last digit, for example position 2 for "24".
        final int selectionPos = inputField.length();
        inputField.setSelection(selectionPos);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
            final String val = inputField.getText().toString();
            // Only the lower bound is checked here. For columns, "5" is below 10, so showDialog
            // reopens the dialog and the early return skips super.onClick, which means the value
            // is not accepted.
            if(StringUtils.isEmpty(val) || Integer.valueOf(val) < numberPicker.getDEFAULT_MIN()) {
                showDialog(null);
                return;
            }
        }
        super.onClick(dialog, which);
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {

        if (positiveResult) {
            final String val = inputField.getText().toString();
            // Empty text writes nothing, and it also returns before super.onDialogClosed.
            if(StringUtils.isEmpty(val)) {
                return;
            }
            final int time = Integer.parseInt(val);
            final SharedPreferences.Editor editor = getEditor();

            // commit writes synchronously to this preference's shared preferences, notifying any
            // listener registered on them.
            editor.putInt(key, time);
            editor.commit();
        }
        super.onDialogClosed(positiveResult);
    }

}
