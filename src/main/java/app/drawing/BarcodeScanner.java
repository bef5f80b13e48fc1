package app.drawing;

import android.content.Intent;

/**
 * A device barcode reader as ScannerManager drives it through the screen's lifecycle; readBarcode
 * takes the scan result out of the Intent that the reader delivered, or returns null.
 */
public interface BarcodeScanner {

	void refresh();

	void start();

	void stop();

	void release();

	void clear();

	void resume();

	String readBarcode(Intent intent);

	void setEnabled(boolean enabled);
}
