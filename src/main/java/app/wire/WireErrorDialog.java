/*
 * Runnable posted to the UI thread that shows a non-cancelable alert with a WireException's
 * message; its only button is handled by OkClickListener, which reads this object's fragment and
 * error.
 */
package app.wire;

import android.app.AlertDialog;

import app.nodes.WireException;

class WireErrorDialog implements Runnable {
	final WireFragment fragment;
	final WireException error;

	WireErrorDialog( final WireFragment frag, final WireException e) {
		fragment = frag;
		error = e;
	}

	@Override
	public void run() {
		final AlertDialog.Builder db = new AlertDialog.Builder(fragment.getActivity());
		db.setTitle("Wire Error");
		db.setMessage(error.getMessage());
		db.setCancelable(false);
		db.setIcon(android.R.drawable.ic_dialog_alert);
		db.setPositiveButton("OK", new OkClickListener(this) );
		db.show();
	}
}
