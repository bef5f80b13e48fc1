/*
 * OK handler for the wire error dialog: while the fragment's hasError is set, it detaches the
 * layout listener, drops the screen's result handler and reports the error message.
 */
package app.wire;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
	final WireErrorDialog dialog;
	
	OkClickListener(WireErrorDialog wireErrorDialog) {
		dialog = wireErrorDialog;
	}

	@Override
	public void onClick(DialogInterface i, int which) {
		if (dialog.fragment.hasError) { 				
			dialog.fragment.removeLayoutListener();
			dialog.fragment.resetEngine();
			dialog.fragment.reportError(dialog.error.getMessage());
		}
	}
}
