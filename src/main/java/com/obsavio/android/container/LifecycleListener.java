/*
 * Callback contract whose methods match the activity lifecycle steps, including saving state into
 * a Bundle.
 */
package com.obsavio.android.container;

import android.os.Bundle;

public interface LifecycleListener {
	public void onDestroy();
	public void onPause();
	public void onResume();
	public void onSaveInstanceState(Bundle outState);
	public void onStart();
	public void onStop();
}
