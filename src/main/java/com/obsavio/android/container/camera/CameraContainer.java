package com.obsavio.android.container.camera;

import android.content.Context;

import com.obsavio.android.container.WireContainer;

/**
 * Stand-in for the camera preview container: a plain container; no device preview is shown.
 */
public class CameraContainer extends WireContainer {

	public CameraContainer(Context context) {
		super(context);
	}
}
