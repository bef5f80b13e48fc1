/*
 * Starts an external barcode-scanning activity through the ZXing SCAN intent action and returns
 * the scanned text from the result. The activity is started only when an installed app handles
 * that action. Otherwise an error with a localized message is logged and nothing is started.
 */
package app.launch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import app.language.LanguageManager;
import app.result.ActivityRequest;
import app.util2.Logger;
import app.wire.WireFragment;

public class ScannerIntent extends LaunchIntent {
	/**
	 * The code is taken from the ActivityRequest entry, so getRequestCode and
	 * startActivityForResult always use the same value.
	 */
	private static final int scanRequestCode = ActivityRequest.BarCodeCameraScanner.getCode();

	private boolean hasActivityFor(Intent intent) {
		PackageManager packageManager = WireFragment.getCurrentActivity().getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which matches
		// the category added in execute.
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (null != resolveInfos && resolveInfos.size() > 0) {
			return true;
		} else {
			int lint = resolveInfos.size();
			return false;
		}
	}

	@Override
	public String getName() {
		return "scanner";
	}

	@Override
	public int getRequestCode() {
		return scanRequestCode;
	}

	@Override
	protected void execute() {
		Intent i = new Intent("com.google.zxing.client.android.SCAN");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (hasActivityFor(i)) {
			WireFragment.getCurrentFragment().startActivityForResult(i, scanRequestCode);
		} else {
			Exception ex = new Exception(LanguageManager.getMainString("ZXingNotInstall"));
			Logger.errorWithThrowable("ScannerIntent", ex, LanguageManager.getMainString("ZXingNotInstall"));
		}
	}

	@SuppressLint("NewApi")
	@Override
	public String handleResult(int resultCode, Intent data) {
		Logger.info("ScannerIntent", "Came back from Scanner: %s.");
		switch (resultCode) {
			case Activity.RESULT_OK:
				// SCAN_RESULT carries the decoded text. Every other result code yields null.
				return data.getStringExtra("SCAN_RESULT");
			default:
				return null;
		}
	}
}
