package app.core2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import app.drawing.BarcodeScanner;
import app.language.LanguageManager;
import app.result.ActivityRequest;

/**
 * The camera barcode reader (ZXing): enabling it opens the ZXing scan screen for the running
 * app's screen, and the scanned text comes back in that screen's activity result.
 */
public class FormObject implements BarcodeScanner {

	private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

	private final Activity screen;

	public FormObject(Activity screen) {
		this.screen = screen;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void release() {
	}

	@Override
	public void clear() {
	}

	@Override
	public void resume() {
	}

	@Override
	public String readBarcode(Intent intent) {
		return intent == null ? null : intent.getStringExtra("SCAN_RESULT");
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (!enabled || screen == null) {
			return;
		}
		Intent intent = new Intent(SCAN_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			screen.startActivityForResult(intent, ActivityRequest.BarCodeCameraScanner.getCode());
		} catch (ActivityNotFoundException e) {
			Toast.makeText(screen, LanguageManager.getMainString("ZXingNotInstall"), Toast.LENGTH_SHORT).show();
		}
	}
}
