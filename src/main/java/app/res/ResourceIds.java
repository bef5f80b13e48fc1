/*
 * Exposes the generated browser view id as a constant.
 */
package app.res;

import com.brinetia.mobileclient.R;

public final class ResourceIds {
	public static final int resourceId = R.id.browser;
}
