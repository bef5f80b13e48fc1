package com.brinetia.mobileclient.ui.appconfig.fragment;

/**
 * Told the new colour whenever the user picks one in the colour picker or types it in a field.
 */
public interface OnColorChangedListener {

	void onColorChanged(int color);
}
