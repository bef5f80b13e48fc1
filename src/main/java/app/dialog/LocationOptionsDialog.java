package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import app.core2.LocationFetcher;
import app.language.LanguageManager;

/**
 * Shown while a location capture step waits for a fix. Mode 1: the fix is being acquired. Mode 2:
 * neither GPS nor network location is on, and a button opens the location settings. With
 * cancelAllowed a Cancel button ends the capture through the LocationFetcher.
 */
public class LocationOptionsDialog extends AlertDialog {

	public static final int MODE_ACQUIRING = 1;
	public static final int MODE_PROVIDERS_DISABLED = 2;

	private LocationFetcher locationUtil;

	public LocationOptionsDialog(Context context) {
		super(context);
		setCancelable(false);
	}

	public void configure(int mode, boolean cancelAllowed) {
		if (mode == MODE_PROVIDERS_DISABLED) {
			setMessage(LanguageManager.getStringOrDefault(0, "LocationDisabled",
					"Location services are turned off."));
			setButton(BUTTON_POSITIVE, LanguageManager.getStringOrDefault(0, "Settings", "Settings"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(intent);
						}
					});
		} else {
			setMessage(LanguageManager.getStringOrDefault(0, "AcquiringLocation",
					"Getting your location..."));
		}
		if (cancelAllowed) {
			setButton(BUTTON_NEGATIVE, LanguageManager.getStringOrDefault(0, "Cancel", "Cancel"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (locationUtil != null) {
								locationUtil.cancel();
							}
						}
					});
		}
	}

	public void setLocationUtil(LocationFetcher locationUtil) {
		this.locationUtil = locationUtil;
	}
}
