/*
 * ProgressDialog that satisfies DialogContract through its inherited methods, built on a context
 * wrapped with the light Material dialog theme.
 */
package com.brinetia.mobileclient.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

public class ThemedProgressDialog extends ProgressDialog implements DialogContract {

    public ThemedProgressDialog(Context context) {
        super(new ContextThemeWrapper(context, android.R.style.Theme_Material_Light_Dialog));
    }

}
