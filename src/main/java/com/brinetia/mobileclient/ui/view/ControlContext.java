/*
 * Declares what a form's controls need from their host: the root layout, shared listeners for
 * clicks, focus, text input, item selection, check changes, dialogs and keys, the typeface and
 * image resolvers, field values keyed by name, the form model and panel, and sinks for error and
 * help text. Controls fetch shared listeners through the getters instead of creating their own.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.brinetia.mobileclient.ui.DSIRelativeLayout;

import java.util.List;
import java.util.Map;
import java.util.Stack;

import app.dialog.FormPanel;
import app.flow.BaseControl;
import app.flow.Identifiable;
import app.form.FormModel;
import app.image.CacheBitmapResolver;
import app.image.ImageResolver;
import formula.Value;
import session.Field2;

public interface ControlContext{
	DSIRelativeLayout getRootLayout();
	View.OnClickListener getAddClickListener();
	ImageResolver<Typeface> getTypefaceProvider();
	CacheBitmapResolver getControlStyle();
	void setErrorMessage(String errorMessage);
	/**
	 * ControlClickListener passes the Field2 it finds on a clicked control's ChartItem tag here,
	 * and only when that lookup returned non-null.
	 */
	void addListener(Field2 userEvent);
	DSIEditText_TextInput.TextChangedListener getTextInputWatcher();
	DSIEditText_TextInput.KeyPressListener getTextInputFilter();
	View.OnFocusChangeListener getMemoFocusListener();
	View.OnFocusChangeListener getLabelFocusListener();
	View.OnFocusChangeListener getFieldFocusListener();
	View.OnFocusChangeListener getDateFocusListener();
	AdapterView.OnItemSelectedListener getItemSelectedListener();
	CompoundButton.OnCheckedChangeListener getCheckedChangeListener();
	View.OnClickListener getDeleteClickListener();
	DialogInterface.OnClickListener getDialogClickListener();
	DialogInterface.OnCancelListener getDialogCancelListener();
	View.OnClickListener getNextClickListener();
	View.OnClickListener getBackClickListener();
	View.OnClickListener getCancelClickListener();
	View.OnKeyListener getKeyListener();
	Map<String, Value> getFieldMap();
	FormModel getFormModel();
	boolean validateLayout(DSIRelativeLayout layout,
			List<BaseControl> controlList, Stack<Identifiable> parentPosList);
	FormPanel getControlSession();
	void setHelpText(String data);
}
