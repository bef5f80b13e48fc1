/*
 * Static helpers for Android runtime permissions: reading the permissions the app's own package
 * requests, checking grants through ContextCompat and requesting them through ActivityCompat.
 */
package app.drawing;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;

import util.StringUtils;

public class PermissionUtil {

	/**
	 * A failed lookup of the app's own package, or a package requesting nothing, yields an empty
	 * array rather than null.
	 */
	public static String[] getRequestedPermissions() {
		PackageManager pm = AppMain.appContext.getPackageManager();
		PackageInfo packageInfo = null;

		// GET_PERMISSIONS is the flag declared for retrieving the permissions
		try {
			packageInfo = pm.getPackageInfo(AppMain.appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String[] s = packageInfo != null ? packageInfo.requestedPermissions: null;
		return s == null? new String[0] : s;
	}

	/**
	 * A null activity or null array counts as granted; otherwise the loop stops at the first
	 * denied permission, and an empty list gives true.
	 */
	public static boolean hasPermissions(Activity act, String... permissions) {

		if(act == null || permissions == null){
			return true;
		}
		boolean allgranted = true;
		for (String permission : permissions) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(act, permission) != PackageManager.PERMISSION_GRANTED) {
				allgranted = false;
				break;
			}
		}
		return allgranted;
	}

	public static boolean hasPermission(Activity act, String permission) {
		return androidx.core.content.ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Uses the fixed request code 124, which the activity's permission-result callback receives.
	 */
	public static void requestPermissions(Activity act, String[] permissions) {
		androidx.core.app.ActivityCompat.requestPermissions(act, permissions, 124);
	}

	/**
	 * Codes 1, 2 and 3 map to camera, fine location and external-storage write, and the same
	 * number is used as the request code; any other code requests nothing but is still logged, as
	 * null.
	 */
	public static void requestSinglePermission(Activity act, int permissionType) {
		String requestPermission = null;
		switch (permissionType) {
			case 1:
				requestPermission = Manifest.permission.CAMERA;
				break;
			case 2:
				requestPermission = Manifest.permission.ACCESS_FINE_LOCATION;
				break;
			case 3:
				requestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				break;
		}

		if(!StringUtils.isEmpty(requestPermission))
		{
			androidx.core.app.ActivityCompat.requestPermissions(act, new String[]{requestPermission}, permissionType);
		}
		Log.d("PermissionManager", "requestSinglePermission: " + requestPermission);
	}
}
