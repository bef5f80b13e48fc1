/*
 * Shows an alert built from a message, an optional title, an optional icon and a list of buttons.
 * All buttons are routed to the click and cancel listeners supplied by the ControlContext. The
 * icon is resolved from a URL through the context's control style and scaled to a size chosen by
 * screen density bucket. The dialog starts non-cancelable, and any button flagged cancelable makes
 * the whole dialog cancelable with the context's cancel listener.
 */
package com.brinetia.mobileclient.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

import java.util.List;

import app.core2.ImageItem;
import app.image.ImageSource;
import util.StringUtils;

public class MessageDialog {

	private String iconUrl;
	private String message;
	private String title;
	private List<DialogButton> buttons;

	public MessageDialog(String iconUrl, String message, String title, List<DialogButton> buttons) {
		super();
		this.iconUrl = iconUrl;
		this.message = message;
		this.title = title;
		this.buttons = buttons;
	}

	/**
	 * Returns null when there is no icon URL, so setIcon gets no icon. The context is cast to
	 * Activity for resources, so it must be an Activity; the red-x drawable is the default handed
	 * to resolve.
	 */
	private Drawable loadIcon(ControlContext context) {
		if (StringUtils.isEmpty(iconUrl)) {
			return null;
		}

		ImageSource defaultSource = new ImageSource(R.drawable.redx, ((Activity)context).getResources());
		ImageItem options = new ImageItem();

		Bitmap bitmap = context.getControlStyle().resolve(iconUrl, defaultSource, options);

		Resources resources = ((Activity)context).getResources();
		float scale = resources.getDisplayMetrics().density;
		int icon_width;
		int icon_height;
		// A density of 2.625, for example, falls into the 2.0 bucket and uses the xhigh size from
		// resources.
		if (scale >= 4.0) {
			//xxxhigh
			icon_width = resources.getInteger(R.integer.xxxhigh_icon_width);
			icon_height = resources.getInteger(R.integer.xxxhigh_icon_height);
		} else if (scale >= 3.0) {
			//xxhigh
			icon_width = resources.getInteger(R.integer.xxhigh_icon_width);
			icon_height = resources.getInteger(R.integer.xxhigh_icon_height);
		} else if (scale >= 2.0) {
			//xhigh
			icon_width = resources.getInteger(R.integer.xhigh_icon_width);
			icon_height = resources.getInteger(R.integer.xhigh_icon_height);
		} else {
			//high
			icon_width = resources.getInteger(R.integer.high_icon_width);
			icon_height = resources.getInteger(R.integer.high_icon_height);
		}

		// Scaled without filtering to the exact bucket size, regardless of the bitmap's aspect
		// ratio.
		return new BitmapDrawable(resources, Bitmap.createScaledBitmap(bitmap, icon_width, icon_height, false));
	}
	
	public void show(ControlContext context) {
		int dialog_style = android.R.style.Theme_Holo_Light_Dialog;

		// The theme wrapper is built from the current activity, not from the passed context.
		ContextThemeWrapper cw = new ContextThemeWrapper(AppMain.currentActivity, dialog_style);
		AlertDialog alertDialog = new AlertDialog.Builder(cw).create();
		
		alertDialog.setCancelable(false);
		Drawable icon = loadIcon(context);
		alertDialog.setIcon(icon);
		
		alertDialog.setMessage(message);
		
		// A space title keeps AlertDialog's title area, where the icon sits, when only an icon is
		// given; this also overwrites the title field for later calls.
		if (StringUtils.isEmpty(title) && !StringUtils.isEmpty(iconUrl)) {
			title = " ";
		}
		alertDialog.setTitle(title);
		
		DialogInterface.OnClickListener dialogClickListener = context.getDialogClickListener();
		DialogInterface.OnCancelListener dialogCancelListener = context.getDialogCancelListener();
		
		for (int i = 0; i < buttons.size(); i++) {
			DialogButton b = buttons.get(i);

			String label;
			if (StringUtils.isEmpty(b.label)) {
				// AlertDialog hides buttons whose text is empty, so a blank label becomes a space
				// to keep the button visible.
				label = " ";
			} else {
				label = b.label;
			}

			if (b.isCancelable) {
				alertDialog.setCancelable(true);
				alertDialog.setOnCancelListener(dialogCancelListener);
			}

			// Buttons map by order: the first goes to negative, the second to neutral, and the
			// rest to positive. Because setButton replaces a slot, a fourth button takes the
			// third's place. All buttons share one click listener, which tells them apart by its
			// which argument.
			if (i == 0) {
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, label, dialogClickListener);
			} else if (i == 1) {
				alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, label, dialogClickListener);
			} else {
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, label, dialogClickListener);
			}
		}
		
		alertDialog.show();
	}
	
	public static class DialogButton {
		private final String label;
		private final boolean isDefault;
		private final boolean isCancelable;
		
		public DialogButton(String label, boolean isDefault, boolean isCancelable) {
			this.label = label;
			this.isDefault = isDefault;
			this.isCancelable = isCancelable;
		}
	}
}
