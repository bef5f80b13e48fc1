package app.ads;

import android.content.Context;

import com.obsavio.android.container.WireContainer;

/**
 * Stand-in for the ad network's banner: the "ad" element of a wire takes its place in the layout
 * and shows nothing.
 */
public class AdContainer extends WireContainer {

	public AdContainer(Context context) {
		super(context);
	}
}
