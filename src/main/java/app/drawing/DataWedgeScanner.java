/*
 * Drives the scanner only through broadcast intents to DataWedge, behind the BarcodeScanner
 * interface. Construction asks DataWedge for its profile list. The shared profileListReceiver
 * takes the reply, unregisters itself, and copies the bundled dwprofile_DSI.db asset into the
 * autoimport folder when no "DSI" profile is listed. startScanning and startListening make DSI the
 * default profile and register the caller's resultReceiver for scan intents, whose data
 * readBarcode extracts. stopListening unregisters it, stops the soft trigger and resets to
 * Profile0.
 */
package app.drawing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import util.ServiceRegistry;

public class DataWedgeScanner implements BarcodeScanner {
	private Activity activity;
	private BroadcastReceiver resultReceiver;
	/**
	 * True from a successful registration of resultReceiver in startScanning or startListening
	 * until stopListening unregisters it; startListening skips registering while it is true, and
	 * stopListening does nothing while it is false.
	 */
	private boolean listening = false;

	/**
	 * Sends the profile-list query right away, so the activity must already be able to register
	 * receivers and send broadcasts.
	 */
	public DataWedgeScanner(Activity activity_, BroadcastReceiver resultReceiver_) {
		activity = activity_;
		resultReceiver = resultReceiver_;
		initialize();
	}

	private void initialize() {
		loadExistingProfiles();
	}

	/**
	 * Copies the asset in 1 KB chunks only when the target file is absent, so an existing file is
	 * never overwritten; every error is logged at level 1 and swallowed.
	 */
	private static void copyDsiProfile() {
		AssetManager assetManager = AppMain.appContext.getAssets();
		File outFile = new File(profilePath());
		try {
			if (!outFile.exists()) {
				if (!outFile.getParentFile().exists())
					outFile.getParentFile().mkdirs();
				InputStream in = assetManager.open("dwprofile_DSI.db");
				try {
					FileOutputStream out = new FileOutputStream(outFile);
					try {
						byte[] buffer = new byte[1024];
						int read;
						while ((read = in.read(buffer)) > 0) {
							out.write(buffer, 0, read);
						}
						out.flush();
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
				ServiceRegistry.logger.logError(3,
						"DATAWEDGE: Copied DSIProfile To DataWedge AutoLoad Folder Successfully", null);
			}
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1, "DATAWEDGE: Exception in copy DSIProfile To DataWedge AutoLoad Folder ",
					ex);
		} finally {
			// Runs whether the copy happened, was skipped or failed; ownerOnly false grants
			// execute, read and write to all users rather than only the owner.
			outFile.setExecutable(true, false);
			outFile.setReadable(true, false);
			outFile.setWritable(true, false);
		}
	}

	/**
	 * Sends DISABLE_PLUGIN to the scanner input plugin; reached only through setEnabled(false)
	 * after its delay, and a send failure is only logged.
	 */
	private void disableScanner() {

		ServiceRegistry.logger.logError(3, "DATAWEDGE: Disabling scanner for DSI profile", null);
		String ACTION_DATAWEDGE_FROM_6_2 = "com.symbol.datawedge" + ".api.ACTION_SCANNERINPUTPLUGIN";
		String EXTRA_PARAM = "com.symbol.datawedge" + ".api.EXTRA_PARAMETER";

		try {
			Intent scannerPlugin = new Intent();
			scannerPlugin.setAction(ACTION_DATAWEDGE_FROM_6_2);
			scannerPlugin.putExtra(EXTRA_PARAM, "DISABLE_PLUGIN");
			activity.sendBroadcast(scannerPlugin);
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(3, "DATAWEDGE: Exception in disabling scanner for DSI profile", ex);
		}
	}

	/**
	 * Case-sensitive exact match on "DSI"; a null list or one without it returns false, which
	 * makes the caller attempt the copy.
	 */
	private static boolean hasDsiProfile(String[] existingProfiles) {
		boolean dsiProfilePresent = false;
		if (existingProfiles != null) {
			for (String profile : existingProfiles) {
				if ("DSI".equals(profile)) {
					dsiProfilePresent = true;
					break;
				}
			}
		}
		return dsiProfilePresent;
	}

	private void enableScanner() {

		ServiceRegistry.logger.logError(3, "DATAWEDGE: Enabling scanner for DSI profile", null);
		String ACTION_DATAWEDGE_FROM_6_2 = "com.symbol.datawedge" + ".api.ACTION_SCANNERINPUTPLUGIN";
		String EXTRA_PARAM = "com.symbol.datawedge" + ".api.EXTRA_PARAMETER";

		try {
			Intent scannerPlugin = new Intent();
			scannerPlugin.setAction(ACTION_DATAWEDGE_FROM_6_2);
			scannerPlugin.putExtra(EXTRA_PARAM, "ENABLE_PLUGIN");
			activity.sendBroadcast(scannerPlugin);
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(3, "DATAWEDGE: Exception in enabling scanner for DSI profile", ex);
		}
	}

	private static String profilePath() {

		StringBuffer pathSb = new StringBuffer("/enterprise/device/settings/datawedge/autoimport/");
		String profileName = "dwprofile_DSI.db";

		pathSb.append(profileName);
		return pathSb.toString();
	}

	/**
	 * Static, so one receiver instance serves every DataWedgeScanner; it handles one reply per
	 * registration made in loadExistingProfiles.
	 */
	private static BroadcastReceiver profileListReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			ServiceRegistry.logger.logError(3, "DATAWEDGE: Got response for Exisiting Profiles", null);
			// Unregistering before inspecting the intent ends the registration even for a reply
			// without the result extra, in which case nothing is copied.
			context.unregisterReceiver(this);
			final String GET_PROFILES_LIST_RESULT = "com.symbol.datawedge" + ".api.RESULT_GET_PROFILES_LIST";

			if (intent != null && intent.hasExtra(GET_PROFILES_LIST_RESULT)) {
				String[] profiles = intent.getStringArrayExtra(GET_PROFILES_LIST_RESULT);
				if (hasDsiProfile(profiles)) {
					ServiceRegistry.logger.logError(3,
							"DATAWEDGE: DSI profile already exists for DataWedge", null);
				} else {
					copyDsiProfile();
					ServiceRegistry.logger.logError(3,
							"DATAWEDGE: Copied DSI profile to DataWedge", null);
				}
			}
		}
	};

	/**
	 * The receiver is registered for RESULT_ACTION with the DEFAULT category before the request
	 * goes out, so the reply cannot arrive while nothing is listening.
	 */
	private void loadExistingProfiles() {

		ServiceRegistry.logger.logError(3, "DATAWEDGE: Loading Exisiting Profiles", null);
		Intent i = new Intent();
		final String GET_PROFILES_LIST_PARAM = "com.symbol.datawedge" + ".api.GET_PROFILES_LIST";
		final String VOLATILE_PROFILE_API = "com.symbol.datawedge" + ".api.ACTION";
		i.setAction(VOLATILE_PROFILE_API);
		i.putExtra(GET_PROFILES_LIST_PARAM, "");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.symbol.datawedge.api.RESULT_ACTION");
		filter.addCategory("android.intent.category.DEFAULT");
		activity.registerReceiver(profileListReceiver, filter);
		activity.sendBroadcast(i);
	}

	/**
	 * Makes Profile0 the default again; a send failure is logged without the exception, and the
	 * result is false in every case.
	 */
	private boolean resetToDefaultProfile() {
		ServiceRegistry.logger.logError(2, "DATAWEDGE: Datawedge Resetting to Default Profile", null);
		String ACTION_DATAWEDGE_FROM_6_2 = "com.symbol.datawedge" + ".api.ACTION_RESETDEFAULTPROFILE";
		String EXTRA_PARAM = "com.symbol.datawedge" + ".api.EXTRA_PROFILENAME";
		try {
			Intent scannerPlugin = new Intent();
			scannerPlugin.setAction(ACTION_DATAWEDGE_FROM_6_2);
			scannerPlugin.putExtra(EXTRA_PARAM, "Profile0");
			activity.sendBroadcast(scannerPlugin);

		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1, "DATAWEDGE: Exception in resetting profile to Profile0 ", null);
		}
		return false;

	}

	/**
	 * Sends through AppMain.appContext rather than the activity; it always returns false and the
	 * callers here ignore the result.
	 */
	private boolean switchToDsiProfile() {
		ServiceRegistry.logger.logError(2, "DATAWEDGE: Datawedge switching to DSI Profile", null);
		String ACTION_DATAWEDGE_FROM_6_2 = "com.symbol.datawedge" + ".api.ACTION_SETDEFAULTPROFILE";
		String EXTRA_PARAM = "com.symbol.datawedge" + ".api.EXTRA_PROFILENAME";
		try {
			Intent scannerPlugin = new Intent();
			scannerPlugin.setAction(ACTION_DATAWEDGE_FROM_6_2);
			scannerPlugin.putExtra(EXTRA_PARAM, "DSI");
			AppMain.appContext.sendBroadcast(scannerPlugin);
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(3, "DATAWEDGE: Exception in switching profile to DSI ", ex);
		}
		return false;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void start() {
	}

	@Override
	public void resume() {
		// switch to the DSI profile and start scanning
		startScanning();
	}

	@Override
	public void clear() {
	}

	@Override
	public void stop() {
		//Stops listening and resets to the default profile
		stopListening();
	}

	@Override
	public void release() {
	}

	/**
	 * Only intents with the action that startScanning and startListening register for yield data,
	 * read from the data_string extra; any other action gives null.
	 */
	@Override
	public String readBarcode(Intent scanIntent) {
		String barCodeData = null;
		String action = scanIntent.getAction();

		if (action.equals("com.datawedge.action.RECEIVE")) {
			final String EXTRA_DW_DATA = "com.symbol.datawedge" + ".data_string";
			barCodeData = scanIntent.getStringExtra(EXTRA_DW_DATA);
		}
		return barCodeData;
	}

	/**
	 * Registers the listener, which switches to DSI, at once, then sends the plugin enable or
	 * disable a second later. new Handler() binds to the calling thread's Looper and throws on a
	 * thread without one, which the catch logs at level 1.
	 */
	@Override
	public void setEnabled(final boolean enable) {
		try {
			startListening();
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (enable) {
						enableScanner();
					} else {
						disableScanner();
					}
				}
			}, 1000);
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1, "Exception resuming  Datawedge Scanner ", ex);
		}

	}

	/**
	 * Looks the package up by name; a NameNotFoundException means not installed and is logged, any
	 * other outcome counts as installed.
	 */
	public boolean isDataWedgeInstalled() {
		PackageManager pm = activity.getPackageManager();
		try {
			// Check if DataWedge is installed
			pm.getPackageInfo("com.symbol.datawedge", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			ServiceRegistry.logger.logError(3, "DATAWEDGE: DataWedge package not found  ", null);
			return false;
		}
		return true;
	}

	/**
	 * Returns silently without DataWedge. Unlike startListening it ignores listening and registers
	 * resultReceiver on every call, after sending the DSI switch and the START_SCANNING trigger in
	 * that order.
	 */
	public void startScanning() {

		if (!isDataWedgeInstalled()) {
			return;
		}
		ServiceRegistry.logger.logError(2, "DATAWEDGE: Datawedge Starting scanning", null);
		switchToDsiProfile();
		String ACTION_DATAWEDGE_FROM_6_2 = "com.symbol.datawedge" + ".api.ACTION_SOFTSCANTRIGGER";
		String EXTRA_PARAM = "com.symbol.datawedge" + ".api.EXTRA_PARAMETER";
		Intent i = new Intent();
		i.setAction(ACTION_DATAWEDGE_FROM_6_2);
		i.putExtra(EXTRA_PARAM, "START_SCANNING");
		try {
			activity.sendBroadcast(i);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.datawedge.action.RECEIVE");
			activity.registerReceiver(resultReceiver, filter);

			listening = true;
		} catch (Exception ex) {
			ServiceRegistry.logger.logError(1, "DATAWEDGE: Exception in starting DataWedge ", ex);
		}
	}

	/**
	 * Returns false without DataWedge; otherwise returns the flag, which stays false if the
	 * profile switch or the registration threw.
	 */
	public boolean startListening() {
		if (!isDataWedgeInstalled()) {
			return false;
		}
		if (!listening) {
			ServiceRegistry.logger.logError(2, "DATAWEDGE: Datawedge Starting listener", null);
			try {
				switchToDsiProfile();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.datawedge.action.RECEIVE");
				activity.registerReceiver(resultReceiver, filter);
				listening = true;
			} catch (Exception ex) {
				ServiceRegistry.logger.logError(1, "DATAWEDGE: Exception in starting DataWedge ", ex);
			}
		}
		return listening;
	}

	/**
	 * The installation check here goes through ServiceRegistry.logger. Unregistering comes first:
	 * if it throws, the STOP_SCANNING trigger, the flag reset and the Profile0 reset are all
	 * skipped and listening stays true.
	 */
	public void stopListening() {
		ServiceRegistry.logger.logError(2, "DATAWEDGE: Datawedge stopping listener", null);
		if (ServiceRegistry.logger.isDataWedgeInstalled()) {
			if (listening) {
				try {
					activity.unregisterReceiver(resultReceiver);
					String ACTION_DATAWEDGE_FROM_6_2 = "com.symbol.datawedge" + ".api.ACTION_SOFTSCANTRIGGER";
					String EXTRA_PARAM = "com.symbol.datawedge" + ".api.EXTRA_PARAMETER";
					Intent i = new Intent();
					i.setAction(ACTION_DATAWEDGE_FROM_6_2);
					i.putExtra(EXTRA_PARAM, "STOP_SCANNING");
					activity.sendBroadcast(i);
					listening = false;
					resetToDefaultProfile();
				} catch (Exception ex) {
					ServiceRegistry.logger.logError(1, "DATAWEDGE: Exception in stopping DataWedge ", ex);
				}
			}
		}
	}
}
