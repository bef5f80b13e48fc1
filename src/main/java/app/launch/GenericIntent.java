/*
 * Opens the URI given in the "action" parameter with an ACTION_VIEW intent from the current
 * fragment, and the platform picks the app that handles it. The lifecycle callbacks do nothing.
 */
package app.launch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.wire.WireFragment;

import com.obsavio.android.container.LifecycleListener;

public class GenericIntent extends LaunchIntent implements LifecycleListener {
	@Override
	public void onResume() {

	}

	@Override
	public void execute() {

		String uri = getParam("action");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		WireFragment.getCurrentFragment().startActivity(i);
	}

	@Override
	public String getName() {
		return "generic";
	}

	@Override
	public int getRequestCode() {
		return 1;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public String handleResult(int resultCode, Intent data) {
		// Only RESULT_OK gives a non-null value, an empty string. onActivityResult therefore adds
		// an empty "_launchresults" entry only on success.
		switch (resultCode) {
			case Activity.RESULT_OK:
				return "";
		}
		return null;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

}
