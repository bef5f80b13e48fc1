/*
 * Density is read once at class load, so AppMain.appContext must already be set; dpToPx rounds, so
 * 3 dp at density 1.5 gives 5 px.
 */
package com.brinetia.mobileclient.ui;

import com.brinetia.mobileclient.appmain.AppMain;

public class DensityUtil {
	 static final float density = AppMain.appContext.getResources().getDisplayMetrics().density;

	  public static int dpToPx(int dp) {
	    return (int) (dp * density + 0.5f);
	 }
}
