/*
 * Turns a cold start into the first real screen, with all cross-thread work passing through
 * messageHandler. onCreate checks permissions and starts loadThread either at once or from the
 * permission callback. That worker fills the static ServiceRegistry and AppMain fields and builds
 * a fresh ClientSession when AppMain.initNeeded is set. It then posts msgContinue, which leads to
 * routeAfterSplash, or msgError, which shows a dialog that finishes the screen. The order inside
 * the worker matters: the logger must exist before resetIfNeeded, and the custom-app resource
 * handler before loadHostConfig.
 */
package com.brinetia.mobileclient.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerService;

import app.comm.SyncServiceClient;
import app.core2.BaseUrl;
import app.core2.CommConfigUriHandler;
import app.core2.DateFormatter;
import app.core2.DeviceInfo;
import app.core2.ActivityBridge;
import app.core2.InactivityTimer;
import app.core2.NumberSymbols;
import app.core2.RememberMe;
import app.core2.SyncDatabase;
import app.core2.ValueStoreImpl;
import app.definition.FormBridge;
import app.drawing.FileStore;
import app.drawing.PermissionUtil;
import app.language.LanguageManager;
import app.startup.CustomAppResourceHandler;

import session.ClientSession;

import util.IntBox;
import util.ServiceRegistry;
import util.StringUtils;

import java.io.File;
import java.util.Properties;

/**
 * Launch screen. It obtains permissions, then on a worker thread either builds the app-wide
 * services and session (when AppMain.initNeeded) or just waits 2 s. It then routes to passcode entry,
 * anonymous logon, or login.
 */
public class SplashScreen extends Activity {

	/**
	 * Message codes sent from worker threads to messageHandler; only msgContinue and msgError have
	 * a case there.
	 */
	final int msgContinue = 1;
	final int msgWait = 2;
	final int msgError = 3;
	/**
	 * Created in onCreate on the main thread, so handleMessage and posted runnables run there, as
	 * the dialogs and toasts need.
	 */
	Handler messageHandler;
	private FormBridge loadThread;
	private AlertDialog alertDialog;
	Context appContext;
	ClientSession clientSession;
	
	/**
	 * Static and written only by loadHostConfig, so a launch that skips initialization keeps the
	 * value from an earlier run, or false if nothing set it.
	 */
	private static boolean anonymousSupported;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsplash);
		appContext = this;
		this.setTitle("");
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				// Clears the session's sync result and any pending finish request before choosing
				// the next screen.
				case msgContinue:
					AppMain.controller.syncResult = false;
					AppMain.finishRequested = false;
					routeAfterSplash();
					break;
				case msgError:
					showErrorDialog((String)msg.obj);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		this.loadThread = new FormBridge(new Runnable() {
			public void run() {
				// Read from the existing controller first; reassigned below once a new
				// ClientSession replaces it.
				clientSession = AppMain.controller;
				// initNeeded is cleared once routing has been
				// posted, and set again by the error dialog and by system teardown of the
				// signature screen.
				if (AppMain.initNeeded) {
					// The exporter must exist before fileOpener, which is taken from its handler.
					ServiceRegistry.applicationLoader = new ActivityBridge();
					ServiceRegistry.exporter = new ValueStoreImpl();
					ServiceRegistry.fileOpener = ServiceRegistry.exporter.getHandler();
					
					AppMain.baseUrl = new BaseUrl();
				
					File path = getFilesDir();
					// Base URL and data folder are left alone when the files directory is
					// unavailable or its path is empty.
					if (path != null) {
						String urlString = path.getAbsolutePath();
						if (!StringUtils.isEmpty(urlString)) {
							AppMain.baseUrl.setUrl(urlString);
							ServiceRegistry.exporter.setDataFolder(urlString);
						}
					}
					ServiceRegistry.baseUrl = AppMain.baseUrl;
					ServiceRegistry.separators = new NumberSymbols();
					// One DeviceInfo serves as both the registry logger and AppMain.deviceInfo;
					// resetIfNeeded reads it through ServiceRegistry.logger, so it has to be set
					// here first.
					ServiceRegistry.logger = AppMain.deviceInfo = new DeviceInfo();
					ServiceRegistry.syncServiceClient = new SyncServiceClient();
					ServiceRegistry.dateFormatter = new DateFormatter();
					ServiceRegistry.localDbManager = new SyncDatabase();
					// Must run before the new ClientSession is created. It may call startSession,
					// which sets the customAppResourceHandler that loadHostConfig reads.
					resetIfNeeded();
					AppMain.controller = new ClientSession();
					// latitude holds the display height minus 75 and longitude the display width,
					// e.g. 1845 and 1080 on a 1080 by 1920 display.
					AppMain.controller.latitude = getWindowManager().getDefaultDisplay().getHeight()-75;
					AppMain.controller.longitude = getWindowManager().getDefaultDisplay().getWidth();
					// The sync client gets a host address only when the device handler already has
					// a non-empty one.
					if (!StringUtils.isEmpty(AppMain.controller.deviceHandler.getHostIp())) {
						ServiceRegistry.syncServiceClient.setHostAddress(AppMain.controller.deviceHandler.getHostIp());
					}
					AppMain.controller.initialized = true;
					AppMain.controller.grid.pushScreen(AppMain.controller.deviceHandler.getScreenRows(),
							AppMain.controller.deviceHandler.getScreenCols());
					AppMain.controller.deviceHandler.setHttpsComm(false);
					AppMain.controller.deviceHandler.setLocalFilePath(FileStore.LOCAL_DIR);
					AppMain.controller.deviceHandler.setRepositoryPath(FileStore.REPOSITORY_DIR);
					AppMain.controller.deviceHandler.setLocalDbPath(FileStore.DATABASE_DIR);
					clientSession = AppMain.controller;
					// Read before deviceHandler.load() runs below.
					ServiceRegistry.syncServiceClient.setTimeout(clientSession.deviceHandler.getCommTimeOut());

					FileStore.ensureDirectories();
					
					
					// If a required host key is missing, the error dialog is shown and initNeeded stays
					// true, so a later launch repeats initialization.
					if (ServiceRegistry.logger.isCustomApp()) {
						// loadHostConfig fails when host address, port or instance id is missing;
						// the worker then returns without posting msgContinue.
						if (!SplashScreen.this.loadHostConfig()) {
							postErrorMessage(LanguageManager.getMainString("CustomAppUnsupportedConfig"));
							return;
						}
					}
					AppMain.controller.deviceHandler.load();
					clientSession.setFlagsDefault();
					IntBox resultPointer = new IntBox();
					// queueCount changes only when the count call returns true; the count itself
					// comes back in the IntBox.
					if (AppMain.controller.countTransRecords(0, '0', resultPointer))
						AppMain.controller.queueCount = resultPointer.count;
						
					clientSession.deviceHandler.load();
					RememberMe.checkExpiry();
					// When present, LAUNCH_DATA is handed as a string to
					// CommConfigUriHandler.handleUri; a false result only shows a toast and
					// startup continues.
					if (SplashScreen.this.getIntent().getExtras() != null && 
							SplashScreen.this.getIntent().getExtras().get("LAUNCH_DATA") != null) {
						
						String launchData = (String)SplashScreen.this.getIntent().getExtras().get("LAUNCH_DATA");
						CommConfigUriHandler commUriHandler = new CommConfigUriHandler();
						if (!commUriHandler.handleUri(launchData)) {
							// A toast needs a looper, so it is shown on the main thread.
							messageHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), 
											LanguageManager.getString(0, "InvalidCommSettings"), 
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}	
					
					Message contMessage = Message.obtain();
					contMessage.what = msgContinue;
					messageHandler.sendMessage(contMessage);

					AppMain.initNeeded = false;
				} else {
					try {
						// With services already built, the splash is just held for 2000 ms; an
						// interrupt is printed and routing still goes ahead.
						Thread.sleep(2000);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message contMessage = Message.obtain();
					contMessage.what = msgContinue;
					messageHandler.sendMessage(contMessage);
				}
			}			
		});
		
		// Used only for the check below; requestPermissions asks for
		// PermissionUtil.getRequestedPermissions() instead.
		String[] requiredPermissions = {
				Manifest.permission.INTERNET,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.WAKE_LOCK,
				Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.GET_TASKS,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.VIBRATE,
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO
		};
		
		// Without fine location the disclosure dialog comes first and its OK button makes the
		// request; the worker starts when the request result arrives, or at once when everything
		// is already granted.
		if (!PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			showPermissionDisclosure();
		} else if (!PermissionUtil.hasPermissions(this, requiredPermissions)) {
			requestPermissions();
		} else {
			this.loadThread.start();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    Log.d("SplashScreen", "onRequestPermissionsResult: callback invoked");
		// Starts loading whatever the user chose; the grant results are not examined.
		loadThread.start();
	}
	
	/**
	 * Copies host settings from the custom app's properties into the device handler. Returns
	 * false, setting nothing, when host.address, host.port or host.instance.id is empty. Other
	 * keys may be absent: connection.shorttimeout falls back to "5", user.anonymous.supported to
	 * false, and a missing https.enabled parses as false.
	 */
	private boolean loadHostConfig() {
		Properties appConfig = AppMain.customAppResourceHandler.getCommunicationSettings(); 
		if (StringUtils.isEmpty(appConfig.getProperty("host.address")) || StringUtils.isEmpty(appConfig.getProperty("host.port")) || StringUtils.isEmpty(appConfig.getProperty("host.instance.id"))) {
            return false;
        }
		AppMain.controller.deviceHandler.setHostIp(appConfig.getProperty("host.address"));
		AppMain.controller.deviceHandler.setHostPort(appConfig.getProperty("host.port"));

		AppMain.controller.deviceHandler.setHostHttpPort(appConfig.getProperty("http.port"));
		AppMain.controller.deviceHandler.setHttpsComm(Boolean.parseBoolean(appConfig.getProperty("https.enabled")));

		AppMain.controller.deviceHandler.setCommTimeOut(appConfig.getProperty("connection.timeout"));
		AppMain.controller.deviceHandler.setCommTimeOutShort(appConfig.getProperty("connection.shorttimeout", "5"));

		AppMain.controller.deviceHandler.setPlatformId(appConfig.getProperty("host.instance.id"));
		
		anonymousSupported = Boolean.parseBoolean(appConfig.getProperty("user.anonymous.supported", "false"));
		return true;
	}
	
	private void requestPermissions() {
		String[] requiredPermissions = PermissionUtil.getRequestedPermissions();
		PermissionUtil.requestPermissions(this, requiredPermissions);
	}
	
	/**
	 * Lets worker threads report an error: the text rides in msg.obj and is shown by
	 * showErrorDialog on the main thread.
	 */
	private void postErrorMessage(String errText) {
		Message errMsg = Message.obtain();
		errMsg.what = msgError;
		errMsg.obj = errText;
		messageHandler.sendMessage(errMsg);
	}

    /**
     * Show dialog with information about permission disclosure.
     */
    private void showPermissionDisclosure() {
        // Not cancelable, so OK is the only way out and it always leads to the permission request.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setTitle(R.string.alert).setMessage(
			R.string.permission_disclosure).setCancelable(false).setPositiveButton(
			R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					requestPermissions();
				}
			}
        );
        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.dsilogo);
        alert.show();
	}

	private void showErrorDialog(String errText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false).setTitle(LanguageManager.getMainString("ProgramName")).setMessage(
				errText).setCancelable(false).setPositiveButton(
				LanguageManager.getMainString("OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Marks initialization as needed so the next launch rebuilds all services,
						// then closes the splash.
						AppMain.initNeeded = true;
						SplashScreen.this.finish();
					}
				}
		);
		alertDialog = builder.create();
		alertDialog.setIcon(R.drawable.dsilogo);
		alertDialog.show();
	}
	
	/**
	 * Finishing right after startActivity keeps the splash out of the back stack.
	 */
	private void openLogin() {
    	Intent navIntent = new Intent(appContext, MCLogin.class);
    	navIntent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
    	startActivity(navIntent);
		finish();
    }

	private void startSession() {
		AppMain.customAppResourceHandler = new CustomAppResourceHandler(getString(R.string.app_name));
		AppMain.customAppResourceHandler.initialize();			
	}
	
	/**
	 * Creates the inactivity timer before the client screen starts; called from the logon worker
	 * thread.
	 */
	private void startClientApp() {
		AppMain.inactivityTimer = new InactivityTimer();
        Intent navIntent = new Intent(this, ClientAppScreenImpl.class);
        startActivity(navIntent);
        finish();
	}
  
	/**
	 * Starts the metrics service with the configured frequency only when a host address is set and
	 * the service is not already running.
	 */
	private void sendMetrics() {
		String serverUrl = AppMain.controller.deviceHandler.getHostIp();
		if (!StringUtils.isEmpty(serverUrl)) {
			if (!MetricsLoggerService.isRunning()) {
				MetricsLoggerService.initMetricsLoggerService(AppMain.controller.settings.sendMetricsFrequency);
			} 
		}
	}
	
	/**
	 * Checks in a fixed order: a stored passcode wins, then anonymous logon when the host config
	 * allows it, otherwise the login screen.
	 */
	protected void routeAfterSplash() {
		if (RememberMe.hasPasscode()) {
			Intent navIntent = new Intent(this, PasscodeEntry.class);
			navIntent.putExtra("CHECKPIN", true);
			navIntent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
			startActivity(navIntent);
			finish();
		} else if (anonymousSupported) {
            // Logon runs on its own thread; failure posts msgError, whose dialog sets initNeeded
            // and closes the splash.
            FormBridge syncThread = new FormBridge() {
                public void run() {
                    sendMetrics();
                    boolean isLoggedIn = AppMain.customAppResourceHandler.attemptLogon();
                    if (isLoggedIn)
                    {
                        AppMain.customAppResourceHandler.selectActiveDevice();
                        startClientApp();
                    }
                    else
                    {
                        postErrorMessage(LanguageManager.getMainString("CustomAppWorkfilesMissing"));
                    }
                }
            };
            syncThread.start();
		} else {
			openLogin();
		}
	}
	
	/**
	 * For custom apps only, clears AppMain.currentActivity and creates and initializes a
	 * CustomAppResourceHandler named after the app.
	 */
	protected void resetIfNeeded() {
		if (ServiceRegistry.logger.isCustomApp()) {
    		AppMain.currentActivity = null;
    		startSession();
    	}
	}
}
