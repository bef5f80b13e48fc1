/*
 * Drives the login screen, from entering credentials through to opening the main screen. The OK
 * button or the Enter key runs attemptLogin, which branches on LoginPurpose. A new-user logon runs
 * logonSession on a FormBridge worker and posts the result to the main-thread handler, which gives
 * onLogonResult. On success the flow moves through saveLoginAndProceed, an optional two-step
 * passcode entry and a platform fetch in initSessionAndLogon. It then reaches resolvePlatform and
 * proceedToApp, which restarts the inactivity timer and opens the next screen. The worker threads
 * and the main thread share logonResult, messageBuilder, platformInfo and platformStatus, and a
 * worker can block on syncLock until a dialog or a child screen answers.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import app.cache.AppRecord;
import app.cache.SecurityProfile;
import app.notifications.NotificationMessageStore;
import app.core2.InactivityTimer;
import app.core2.RememberMe;
import app.definition.FormBridge;
import app.dialog.ProgressDialogHelper;
import app.drawing.FileStore;
import app.drawing.ScanFlags;
import androidx.core.content.ContextCompat;
import app.language.LanguageManager;
import app.license.CommResult;
import app.license.ResultCode;
import app.license.StatusMessages;
import app.prefs.PreferenceHelper;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.shared.location.GPSMonitorService;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerService;
import com.brinetia.mobileclient.ui.DebugLog;
import com.brinetia.mobileclient.ui.Platform;

import session.ClientSession;
import session.LogonResult;
import session.ServerConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;

import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;

public class MCLogin extends MCActivity implements View.OnClickListener

{
	/**
	 * Editor created when the activity is constructed. It is reused by onLogonResult to store the
	 * entered user name, password and the isFirstLogin flag, which wasFirstLogin and the biometric
	 * success callback read back later.
	 */
	SharedPreferences prefs=FileStore.getPreferences();
	SharedPreferences.Editor prefsEditor = prefs.edit();
	private boolean passwordChanged = false ;
	/**
	 * Only wasFirstLogin writes this field; it refreshes it from preferences on every call.
	 */
	private static boolean firstLoginDone;

	private TextView sessionLockText;
    private TextView userIdLabel;
    private EditText userIdField;
	private TextView passwordLabel;
	private EditText passwordField;
	private CheckBox rememberMeCheckBox;
	private Button okButton;
    private Button oktaButton;
    private Button samlButton;
    private Button cancelButton;
	/**
	 * Created on the thread that constructs the activity, which is the main thread. Runnables
	 * posted here by worker threads therefore run where views may be touched.
	 */
	private final Handler handler=new Handler();

    private TextView forgotPasswordText;

    /**
     * Collects message text from performLogon and obtainPlatforms. A worker replaces it with a new
     * builder before each logon and each platform fetch, so old messages never carry over into a
     * later dialog.
     */
    private StringBuilder messageBuilder;
	/**
	 * Holds the first passcode entry between request 10 and the confirming request 11 in
	 * onActivityResult.
	 */
	private String passcode = null;

    /**
     * A single slot reused for the logon, session-init and session-loader workers. Each new worker
     * replaces the previous one and is registered as the session's wire host before it starts.
     */
    private FormBridge loginThread = null;
    private LogonResult logonResult;
    private AlertDialog dialog;
    private BiometricPrompt biometricPrompt;

    /**
     * Lets worker threads ask for UI on the main looper. Code 3 shows the expired-password dialog,
     * code 4 opens first passcode entry, and code 5 shows the privacy terms carried in msg.obj.
     * Any other code is ignored apart from the call to super.
     */
    private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 3:
				final AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(MCLogin.this);
				builder .setCancelable(false)
						.setTitle(LanguageManager.getMainString("ProgramName"))
						.setMessage(LanguageManager.getMainString("PasswordExpired"))
						.setCancelable(false)
						.setPositiveButton(LanguageManager.getMainString("OK"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {	
										// Request code 0 sends the result to onActivityResult case
										// 0, which records whether the password changed and wakes
										// the thread waiting in changeExpiredPassword.
										openChangePassword(0);
									}
								});
				dialog = builder.create();
				dialog.setIcon(R.drawable.dsilogo);
				dialog.show();
				break;

			case 4:
				 startPasscodeEntry(10);
				break;

			case 5:
				// msg.obj must not be null here; askPrivacyAcceptance always sets it to the terms
				// string.
				String privacyTerms = msg.obj.toString();
				showPrivacyTerms(privacyTerms);
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Written on the main thread by the Accept button and read by the waiting thread after it
	 * wakes. askPrivacyAcceptance resets it to false first, so a Decline leaves false.
	 */
	private boolean privacyAccepted = false;
	/**
	 * Monitor shared by the blocking calls changeExpiredPassword and askPrivacyAcceptance, and by
	 * the code that wakes them: onActivityResult case 0 and releaseSyncLock.
	 */
	private final Object syncLock = new Object();
	/**
	 * Static, so it holds no reference to the activity. It resets the badge count and checks user
	 * notifications off the main thread, and it returns nothing to the screen.
	 */
	private static class InitTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			ClientSession.badgeCount = 0;
			NotificationMessageStore messageStore = new NotificationMessageStore();
			messageStore.checkUserNotifications();
			return null;
		}
	}
	/**
	 * Runs the application load in the background and then opens the
	 * client application screen.
	 */
	private static class LoadAppTask extends AsyncTask<Object, Void, Object> {
		/**
		 * A weak reference, so a pending load does not keep a finished activity alive.
		 * onPostExecute skips all UI work when the activity has already been collected.
		 */
		WeakReference<MCLogin> activityRef;
		public LoadAppTask(MCLogin thisActivity) {
			activityRef = new WeakReference<MCLogin>(thisActivity);;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// Runs on the AsyncTask background thread; no UI is touched until onPostExecute.
			AppMain.customAppResourceHandler.selectActiveDevice();
			return (Object)null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			final MCLogin thisActivity = activityRef.get();
			if(thisActivity != null) {
				thisActivity.stopProgress();
				thisActivity.startActivity(new Intent(thisActivity, ClientAppScreenImpl.class));
				thisActivity.finish();
				// Applies the same translucent enter and exit transition used by the other screen
				// changes in this class.
				thisActivity.overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the progress dialog is visible
			// during the device selection.
			final MCLogin thisActivity = activityRef.get();
			thisActivity.showProgress("Loading Application");
		}
	}

	private void initSession() {
		// Fire and forget: the task's result is never read.
		new InitTask().execute(null, null, null);
	}

	/**
	 * Posted by the logon worker once logonResult is assigned, so onLogonResult runs on the main
	 * thread and sees that value.
	 */
	final Runnable logonResultRunnable = new Runnable() {

		@Override
		public void run() {
			onLogonResult();
		}
	};

	private void onLogonResult() {

		// The progress dialog is dismissed first for every result. Logon results other than the
		// two cases below do nothing further.
		stopProgress();

		// process login response
		switch (logonResult) {
		case LOGON_SUCCEEDED:

			// Stores the entered user name and password under the keys the biometric callback
			// reads back. It also sets isFirstLogin to true, which turns on the biometric prompt
			// in later sessions. commit writes synchronously.
			prefsEditor.putString("userName", userIdField.getText().toString());
			prefsEditor.putString("password", passwordField.getText().toString());
			prefsEditor.putBoolean("isFirstLogin", true);
			prefsEditor.commit();
			// Metrics are sent right away only when a positive send frequency is configured.
			if (AppMain.controller.settings.sendMetricsFrequency > 0 ) {
				MetricsLoggerService loggerService = new MetricsLoggerService();
				loggerService.sendData();
			}
			saveLoginAndProceed();
			break;
		case LOGON_FAILED:
			// On failure the password is cleared and focused for a retry. A dialog appears only
			// when the server put text into messageBuilder; an empty builder fails silently.
			passwordField.setText("");
			passwordField.requestFocus();
			if (messageBuilder.length() > 0) {

				showErrorDialog(LanguageManager.getMainString("ProgramName"),
						messageBuilder.toString());
			}
			break;
		}

	}

	/**
	 * Stores or clears the remembered user and then continues with the session
	 * initialization. When a passcode is required, the passcode entry comes first.
	 */
	private void saveLoginAndProceed() {
		// ServerConnection takes the user name and password as its two arguments.
		// RememberMe.loadUser later returns them through getName and getUrl, which
		// applyLoginPurpose uses as user and password.
		if (rememberMeCheckBox.isChecked()) {
			RememberMe.saveUser(new ServerConnection(userIdField.getText().toString(),
					passwordField.getText().toString()));
			// A passcode is needed only in a non-custom app that requires one and has none stored.
			// The early return defers session init until onActivityResult case 11 confirms the
			// passcode.
			if (!ServiceRegistry.logger.isCustomApp()
					&& AppMain.controller.settings.requirePasscode
					&& !RememberMe.hasPasscode()) {
				postPasscodeEntry();
				return;
			}
		} else {
			// Unchecking Remember Me drops both the saved user and the passcode, so neither
			// outlives a login that did not ask to be remembered.
			RememberMe.forgetUser();
			RememberMe.clearPasscode();
		}
		startSessionInit();
	}

	final Runnable sessionCheckRunnable = new Runnable() {
		@Override
		public void run() {
			startSessionInit();
		}
	};

	final Runnable platformCheckRunnable = new Runnable() {

		@Override
		public void run() {
			resolvePlatform();
		}
	};

	/**
	 * Stays ClientProcessError until initSessionAndLogon stores the result of obtainPlatforms.
	 */
	private ResultCode platformStatus = ResultCode.ClientProcessError;
	private StringBox platformInfo = null;
	/**
	 * Decides which platform to use from the text returned by obtainPlatforms. For example, with a
	 * stored platform id "B" and parsed platform "A" whose children are "B" and "C", child B is
	 * chosen and its host and port are applied. With stored id "X", no child matches, the stored
	 * id becomes "A" and A is applied. With no stored id, a platform without children is applied
	 * directly, while a platform with children opens the picker.
	 */
	private void resolvePlatform() {
		// A rejected or nonexistent platform stops the flow here with an error dialog;
		// proceedToApp is not called.
		if (StatusMessages.toResultCode(platformStatus) == CommResult.Rejected
				|| platformStatus == ResultCode.PlatformNotExist) {
			showErrorDialog(LanguageManager.getMainString("ProgramName"),
					LanguageManager.getMainStringOrDefault("NoPlatformData", "NoPlatformData"));
		} else {
			String text = platformInfo.text;
			// Empty platform text means there is nothing to choose, so the app opens with the
			// current device settings.
			if (StringUtils.isEmpty(text)) {
				proceedToApp();
			} else {
				Platform platform = Platform.parse(text);

				if (!StringUtils.isEmpty(AppMain.controller.deviceHandler
						.getPlatformId())) {
					Platform selectedPlatform = null;
					// The stored id is compared case-insensitively, first with the parent name and
					// then with each child name; the first matching child wins.
					if (!AppMain.controller.deviceHandler.getPlatformId()
							.equalsIgnoreCase(platform.getName())) {
						for (Platform childPlatform : platform.getChildren()) {
							if (AppMain.controller.deviceHandler
									.getPlatformId().equalsIgnoreCase(
											childPlatform.getName())) {
								selectedPlatform = childPlatform;
								break;
							}
						}
					} else {
						selectedPlatform = platform;
					}
					if (selectedPlatform != null) {
						platform = selectedPlatform;
					} else {
						AppMain.controller.deviceHandler
								.setPlatformId(platform.getName());
					}
					applyPlatform(platform);
					proceedToApp();
				} else if (!platform.hasChildren()) {
					// A platform with an empty name is not stored or applied, but the app still
					// proceeds.
					if (platform.getName().length() > 0) {
						AppMain.controller.deviceHandler
								.setPlatformId(platform.getName());
						AppMain.controller.commClient
								.setPlatformName(platform.getName());
						applyPlatform(platform);
					}
					proceedToApp();
				} else {

					// Several platforms are available and none is stored, so the user picks one.
					// The choice comes back as request 3 in onActivityResult.
					Intent intent = new Intent(this, PlatformConfig.class);
					intent.putExtra("PLATFORMS", text);
					startActivityForResult(intent, 3);
				}

			}
		}
	}

	/**
	 * Posted through postPasscodeEntry, so the passcode screen starts from the main looper after
	 * onLogonResult has returned.
	 */
	final Runnable passcodeRunnable = new Runnable() {

		@Override
		public void run() {
			startPasscodeEntry(10);
		}
	};

	/**
	 * Used by proceedToApp when the session type is "NW". The worker runs checkNetwork for the
	 * current user before opening the next screen. A non-OK result adds refresh_req=false to the
	 * main-screen intent.
	 */
	private void startSessionLoader() {
		loginThread = new FormBridge(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> userGroupsList = new ArrayList<String>();
				ClientSession session = AppMain.controller;
				ResultCode r = session.checkNetwork(
						session.getCurrentUser().getUserName(), userGroupsList);
				if (ServiceRegistry.logger.isCustomApp()) {
					new LoadAppTask(MCLogin.this).execute();
				} else {
					Intent intent = new Intent(MCLogin.this, AppMainScreen.class);
					if (r != ResultCode.OK) {
						intent.putExtra("refresh_req", false);
					}
					startActivity(intent);
					finish();
					overridePendingTransition(R.layout.translucent_enter,
							R.layout.translucent_exit);
				}
			}
		});
		// In each FormBridge use in this class, the target, form session and wire host are set in
		// this order before start().
		loginThread.setTarget(this);
		loginThread.setFormSession(AppMain.controller);
		AppMain.controller.setWireHost(loginThread);
		loginThread.start();
	}

	/**
	 * Starts a thread that runs initSessionAndLogon(), or proceeds directly
	 * when there is no session.
	 */
	private void startSessionInit() {
		// With no session there is nothing to initialise, so the flow goes straight to
		// proceedToApp.
		if(AppMain.controller != null) {
			loginThread = new FormBridge(new Runnable() {
				@Override
				public void run() {
					initSessionAndLogon();
				}

			});
			loginThread.setTarget(this);
			loginThread.setFormSession(AppMain.controller);
			AppMain.controller.setWireHost(loginThread);
			loginThread.start();
		}
		else {
			proceedToApp();
		}
	}

	/**
	 * This function fetches the platform info for the current user and then posts the platform check.
	 */
	private void initSessionAndLogon() {
		// Runs on a FormBridge worker. It uses fresh platformInfo and messageBuilder objects and
		// then fills them through obtainPlatforms. The platform check is posted even when the
		// session is null.
		ClientSession session = AppMain.controller ;
		if(session != null) {
			// Stays empty when no user is logged in, so obtainPlatforms is asked with an empty
			// user id.
			String userId = "";
			if (session.getCurrentUser() != null) {
				userId = session.getCurrentUser().getUserName();
			}
			
			platformInfo = new StringBox();
			messageBuilder = new StringBuilder();
			platformStatus = ResultCode.ClientProcessError;
			platformStatus = session.obtainPlatforms(userId
					, "Android", platformInfo, messageBuilder);
		}
		handler.post(platformCheckRunnable);
	}

	/**
	 * This function opens passcode entry screen.
	 * According to given request code, screen is opened in Entry or ReEntry mode.
	 * @param requestCode result request code.
	 */
	private void startPasscodeEntry(int requestCode){
		Intent intent = new Intent(this, PasscodeEntry.class);
		intent.putExtra("launchAsReEnter", requestCode != 10);
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
	}

	/**
	 * Okta and SAML open their own email screens with FLAG_ACTIVITY_CLEAR_TOP. Forgot Password
	 * passes the user-id field text as EMAIL_ID. OK calls attemptLogin and logs any exception
	 * instead of crashing. Cancel is routed to onClick(View).
	 */
	private void setupButtonListeners(){
		oktaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(getBaseContext(),MCOktaEmailID.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});
		forgotPasswordText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(getBaseContext(),ResetPassword.class);
				intent.putExtra("EMAIL_ID", userIdField.getText().toString());
				startActivity(intent);

			}
		});
		samlButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(getBaseContext(),MCSAMLEmailID.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					attemptLogin();
				} catch (Exception e) {
					ServiceRegistry.logger.logError(2, "OK Button Click :", e);
				}
			}
		});
		cancelButton.setOnClickListener(this);

	}

	/**
	 * Must run after findViews and setupLabels, since it reads and changes those widgets. The
	 * loginPurpose field keeps its default logintypeUserNew when the intent has no extras.
	 */
	private void applyLoginPurpose(){

		final View errLL = findViewById(R.id.llErrorFocus);
		final View errRL = findViewById(R.id.rlErrorFocus);
		final View errSL = findViewById(R.id.scroolErrorFocus);

		final Bundle extras=getIntent().getExtras();

		// On voice-capable devices the logo view is removed from the layout.
		if (AppMain.deviceInfo.isVoiceCapable())
		{
			View logo = findViewById(R.id.ImageView02);
			if(logo != null) {
				logo.setVisibility(View.GONE);
			}
		}

		View commIcon = findViewById(R.id.communications);
		if(commIcon != null) {
			commIcon.setFocusable(false);
			//show/hide Comm Icon according to settings
			if (!PreferenceHelper.isCommVisible(PreferenceManager.getDefaultSharedPreferences(this))) {
				commIcon.setVisibility(View.GONE);
			}
		}

		// The checkbox is shown only when Remember Me is allowed. A required passcode forces it
		// checked and disabled, so saveLoginAndProceed always stores the user and moves on to
		// passcode entry.
		if(AppMain.controller.settings.allowRememberMe) {
			if(rememberMeCheckBox != null) {
				rememberMeCheckBox.setVisibility(View.VISIBLE);
				//set checked true and checkbox disabled if passcode is required..
				if(AppMain.controller.settings.requirePasscode) {
					rememberMeCheckBox.setChecked(true);
					rememberMeCheckBox.setEnabled(false);
				}
				else if(RememberMe.loadRememberMeChecked()) {
					rememberMeCheckBox.setChecked(true);
				}
			}
		}
		// On devices with this scan flag both fields are prefilled with DEMO; findViews fills the
		// password.
		if(ScanFlags.honeywellSupported) {
			userIdField.setText("DEMO");
		}
		if(extras!=null)
		{
			// If the extras lack this key the field becomes null, and null matches none of the
			// branches below.
			loginPurpose=(LoginPurpose) extras.getSerializable("loginPurpose");
			// Unlocking after inactivity requires the same user. Without a current user the screen
			// closes. Otherwise the user id is locked and every other route (Cancel, Okta, SAML,
			// Forgot Password, comm icon) is disabled or hidden.
			if(loginPurpose==LoginPurpose.logintypeInactivity)
			{
				//set user id with current user id
				if (!AppMain.controller.hasCurrentUser()) {
					finish();
					return;
				}
				userIdField.setText(AppMain.controller.getCurrentUser().getLoginName());
				userIdField.setEnabled(false);
				userIdField.setFocusable(false);

				//Disable and hide unwanted function for inactivity timeout
				if(rememberMeCheckBox != null)
					rememberMeCheckBox.setVisibility(View.GONE);
				cancelButton.setEnabled(false);
                oktaButton.setEnabled(false);
                samlButton.setEnabled(false);
                forgotPasswordText.setVisibility(View.GONE);
				sessionLockText.setText(LanguageManager.getMainString("SessionLocked"));
				if(commIcon != null) {
					commIcon.setVisibility(View.GONE);
				}
			}
			else if (loginPurpose==LoginPurpose.logintypeUserNew) {
				// A remembered user is logged in automatically, using the name and the stored
				// second value as the password, as saved by saveLoginAndProceed.
				ServerConnection conn = RememberMe.loadUser();
				if (conn != null) {
					userIdField.setText(conn.getName());
					passwordField.setText(conn.getUrl());
					attemptLogin();
				}
			}
			else if(loginPurpose == LoginPurpose.logintypeElectronicSignature)
			{
				// The electronic-signature variant only relabels and hides controls; attemptLogin
				// does the verification for this purpose.
				sessionLockText.setText(LanguageManager.getMainString("SystemFunctionsToolboxItems.Items.ElectronicSignature"));
				userIdLabel.setText(AppMain.controller.signatureLabel);
				if(rememberMeCheckBox != null)
					rememberMeCheckBox.setVisibility(View.GONE);

				if(commIcon != null) {
					commIcon.setVisibility(View.GONE);
				}
			}
		}

		// The three error-focus containers are made non-focusable so none of them takes focus from
		// the input fields. setFocusedByDefault exists only from API 26 (O), hence the version
		// check.
		if (errLL != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				errLL.setFocusedByDefault(false);
			}
			errLL.setFocusable(false);
		}
		if (errRL != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				errRL.setFocusedByDefault(false);
			}
			errRL.setFocusable(false);
		}
		if (errSL != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				errSL.setFocusedByDefault(false);
			}
			errSL.setFocusable(false);
		}


	}

	/**
	 * Asks whether weak biometrics or the device credential can be used, and shows the prompt only
	 * on BIOMETRIC_SUCCESS. Other status codes, such as nothing enrolled, fall through and show
	 * nothing. biometricPrompt must already exist; onResume builds it just before calling this.
	 */
	private void setupBiometric() {
		//Check if biometric features are available
		BiometricManager biometricManager = BiometricManager.from(this);
		switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK |
				BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
			case BiometricManager.BIOMETRIC_SUCCESS:
				Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
				BiometricPrompt.PromptInfo promptInfo = buildPromptInfo();
				biometricPrompt.authenticate(promptInfo);
				break;
			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				Log.e("MY_APP_TAG", "No biometric features available on this device.");
				break;

			case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
				Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Done only once, until APP_REDOWNLOAD has been stored
		SharedPreferences.Editor downloadEditor = getSharedPreferences("APP_NEEDS_DOWNLOAD", 0).edit();
		if (!getSharedPreferences("APP_NEEDS_DOWNLOAD", 0).getBoolean("APP_REDOWNLOAD", false)) {
			// The storage reset happens before the flag is committed, so a process ending between
			// the two steps repeats the reset on the next start.
			FileStore.resetStorage(true);
			downloadEditor.putBoolean("APP_REDOWNLOAD", true);
			downloadEditor.commit();
		}

		//Open Splash Screen Activity if Application Controller instance is not set
		if (AppMain.controller == null) {
			Log.wtf("MCLogin", "Session is Null. Finishing Activity--");
			openSplashScreen();
		} else {
			// exitApp sets this back to true, which marks that initialisation is needed again.
			AppMain.initNeeded = false; // set the flag

			// A pending finish request closes the screen before any view is inflated.
			if (AppMain.finishRequested == true) {
				finish();
			} else {
				// Android requires window features to be requested before setContentView.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.login);

				final TextView tv = (TextView) findViewById(R.id.login_title);
				tv.setText(LanguageManager.getMainString("ProgramName"));
				findViews();
				setupButtonListeners();
				setupLabels();
				addUppercaseFilter();
				// The biometric prompt object is built only when a successful login was stored and
				// no remembered user exists, the same condition onResume uses to show it.
				if(wasFirstLogin() && RememberMe.loadUser() == null) {
					initBiometricPrompt();
				}
				applyLoginPurpose();
				startGpsMonitor();
				startMetricsLogger();
			}
		}

		// Handle Key press Event on Password Field
		if (passwordField != null) {
			// passwordField stays null when the layout was not inflated (splash or finish path),
			// which is why the listener is guarded.
			passwordField.setOnKeyListener( new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// If the event is a key-down event on the "enter" button
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){				
						okButton.clearFocus();
						// Enter runs the same login as the OK button. Returning true consumes the
						// key-down so the field does not handle it as well.
						attemptLogin();
						return true;
					}
					return false;
				}
			}); 
		}
	}

	/**
	 * Initialize all views to variables.
	 */
	private void findViews() {
		//Initialize function variables
		sessionLockText = (TextView) findViewById(R.id.textViewTCLoginSessionLock);
		userIdLabel = (TextView) findViewById(R.id.textViewTCLoginLableUserId);
		userIdField = (EditText) findViewById(R.id.editTextTCLoginUserId);
		passwordLabel = (TextView) findViewById(R.id.textViewTCLoginLablePassword);
		passwordField = (EditText) findViewById(R.id.editTextTCLoginPassword);
		rememberMeCheckBox = (CheckBox) findViewById(R.id.checkBoxRememberMe);

		if(ScanFlags.honeywellSupported) {
			passwordField.setText("DEMO");
		}

		okButton = (Button) findViewById(R.id.buttonTCLoginOK);
        oktaButton = (Button) findViewById(R.id.buttonTCLoginOKTA);
        samlButton = (Button) findViewById(R.id.buttonTCLoginSAML);
        cancelButton = (Button) findViewById(R.id.buttonTCLoginCancel);
        forgotPasswordText = (TextView) findViewById(R.id.forgotPasswd);

	}

    /**
     * This method builds the HTML link for the ForgotPassword text.
     */
    private String forgotPasswordLink(){
        final StringBuilder str = new StringBuilder();
        try {
            str.append("<a href='");
            str.append(AppMain.controller.settings.serverAddressForCredentialRetrieval);
            str.append("'>");
            str.append(LanguageManager.getMainString("ForgotPassword"));
            str.append("</a>");
        }catch (Exception e){
            // The positional format puts argument 2 first: the message reads "Error in method
            // forgotPasswordLink of class com.brinetia.mobileclient.screens.MCLogin".
            Log.w("MCLogin",String.format("Error in method %2$s of class %1$s ",
                    getClass().getName(),
                    "forgotPasswordLink"), e);
        }
        return str.toString();
    }

	/**
	 * This is a handler which is used to process results from child Activities.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request codes used here: 0 and 2 are ChangePassword, 3 is the platform picker, 7 is comm
		// config, 10 and 11 are passcode entry and re-entry, and 55 starts GPS. Unknown codes are
		// ignored.
		switch (requestCode) {
		case 0:
			// Result 1 means the password was changed. The progress dialog is shown again because
			// the logon worker resumes after notifyAll and is still running.
			if (resultCode == 1) {
				passwordChanged = true;
			} else {
				passwordChanged = false;
			}
			createProgressHelper();
			showProgress(LanguageManager.getMainString("LoggingOn"));

			synchronized (syncLock) {
				try {
					syncLock.notifyAll();
				} catch (Exception ignore) {
					//Nothing specific to handle here.
				}
			}			
			break;
		case 2:
			// The ChangePassword screen opened by proceedToApp; result 1 runs proceedToApp again,
			// which re-checks expiry.
			if (resultCode == 1)
				proceedToApp();
			break;

		case 3:
			String platform = "";
			try {
				// The picker may return a null intent, for example when cancelled. The call then
				// throws, the exception is caught and platform stays empty, so "Android" is used
				// below.
				platform = intent.getStringExtra("SELECTED");
			} catch (Exception e) {
				//If there is exception, platform value will remain empty.
			}
			if (StringUtils.isEmpty(platform)) {
				platform = "Android";
			}
			AppMain.controller.deviceHandler.setPlatformId(platform);
			AppMain.controller.deviceHandler.save();
			AppMain.controller.commClient.setPlatformName(platform);
			proceedToApp();
			break;
		case 7:
			// Only an accepted comm config updates the device name, and only when the returned
			// record is present.
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = intent.getExtras();
				AppRecord appRec = (AppRecord) bundle
						.getSerializable("COMM_CONFIG");
				if (appRec != null) {
					AppMain.controller.deviceHandler
							.setDeviceName(appRec.getName());
				}
			}
			break;
			case 10:
				// Result 1 keeps the first passcode and asks for confirmation with 11; any other
				// result restarts first entry with 10.
				if(resultCode == 1){
					passcode = intent.getStringExtra("PASSCODE");
					startPasscodeEntry(11);
				}else {
					startPasscodeEntry(10);
				}
				break;
			case 11:
				if(resultCode == 1){
					String pass = intent.getStringExtra("PASSCODE");
					// A mismatch clears the stored first entry and starts over at request 10. A
					// match stores the passcode. The app then opens directly if a platform id is
					// already stored; otherwise the platform fetch runs first.
					if(!passcode.equals(pass)){
						passcode = null;
						Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show();
						startPasscodeEntry(10);
					}else {
						RememberMe.updatePasscode(passcode);
						ClientSession session = AppMain.controller;
						String platformName = "";
						if (session != null) {
							platformName = session.deviceHandler.getPlatformId();
						}
						if (platformName.length() == 0) {
							startSessionInit();
						} else {
							proceedToApp();
						}
					}
				}
				break;
			case 55:
				// Result 0 equals Activity.RESULT_CANCELED; only that result starts GPS monitoring
				// with the profile's polling and reporting frequencies.
				if(resultCode == 0) {
					SecurityProfile securityProfile = AppMain.controller.settings;
					GPSMonitorService.start(this,securityProfile.locationPollingFrequency,securityProfile.locationReportingFrequency);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * This is a click listener for buttons
	 */
	@Override
	public void onClick(final View view) {
		Button button;
		if (view instanceof Button) {
			button = (Button) view;

			if (button.equals(cancelButton)) {
				MetricsLoggerService.stopMetricsLoggerService();
				exitApp();
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getString(R.string.is_xlarge_tablet).equals("Yes")) {

			// Checks the orientation of the screen for landscape and portrait
			RelativeLayout loginRL = (RelativeLayout) findViewById(R.id.RelativeLayout01);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				loginRL.setBackgroundResource(R.drawable.loginnologo_land);
			} else {
				loginRL.setBackgroundResource(R.drawable.loginnologo);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld()) {
			AppMain.wakeLock.release();
		}
		this.isFinishing();
		super.onDestroy();
		if (this.isFinishing() == false) {
			if (AppMain.inactivityTimer != null) {
				AppMain.inactivityTimer.stopTimer();
			}
			while (AppMain.inactivityTimer != null
					&& AppMain.inactivityTimer.isAlive()) {
			}
			 finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			 //don't show softkey menu so return true
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (progressHelper != null) {
			ProgressDialogHelper.forceDismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(wasFirstLogin() && RememberMe.loadUser() == null) {
			initBiometricPrompt();
			setupBiometric();
		}
		if (AppMain.finishRequested == true) {
			finish();
		}

		final Bundle extras = getIntent().getExtras();

		// To handle the Inactivity Session ending
		if (extras != null) {
			loginPurpose = (LoginPurpose) extras.getSerializable("loginPurpose");
			if (loginPurpose == LoginPurpose.logintypeInactivity
					&& !AppMain.controller.hasCurrentUser())
				finish();
		}

		requestFinishIfNeeded();
		if(ClientSession.serverSession != null) {
			promptCommSettingsChange();
		}
	}

	@Override
	public void onUserInteraction() {
		if (AppMain.inactivityTimer != null) {
			AppMain.inactivityTimer.touch();
			super.onUserInteraction();
		}
	}

	/**
	 * This function finishes this activity in case of request and if purpose is not
	 * starting new login.
	 */
	@Override
	public void requestFinishIfNeeded() {
		if (loginPurpose != LoginPurpose.logintypeUserNew) {
			super.requestFinishIfNeeded();
		}
	}

	/** Starts over from the splash screen, which builds the missing session again. */
	private void openSplashScreen() {
		startActivity(new Intent(this, SplashScreen.class));
		finish();
	}

	/**
	 * This function prompts CommSetting page for change of Server settings on login screen.
	 */
	private void promptCommSettingsChange(){
		promptCommSettings(ClientSession.serverSession);
	}

	/**
	 * This function prompts user for switching over to new Server instance.
	 * @param commSettings server record to switch over
	 */
	public void promptCommSettings(final AppRecord commSettings) {
		final AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(MCLogin.this);
		builder.setCancelable(false)
				.setTitle(LanguageManager.getMainString("ProgramName"));
		builder.setMessage(LanguageManager
				.getMainString("CommSettingChangedBeforeLogin")) ;
		builder.setCancelable(false)
				.setPositiveButton(LanguageManager.getMainString("Yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {
								FileStore.resetStorage(true);
								ClientSession.serverSession = null;
								dialog.cancel();
								//Save comm settings to Device record for further logins..
								commSettings.setShared(true);
								commSettings.saveTo(AppMain.controller.deviceHandler);
								AppMain.controller.deviceHandler.save();
							}
						});
		builder.setNegativeButton(LanguageManager.getMainString("No"),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int id) {
						dialog.cancel();
						ClientSession.serverSession = null;
					}
				});
		builder.create().show();
	}

	/*
	 * Shows the password expired dialog and waits until the result comes back.
	 */
	@Override
	public boolean changeExpiredPassword() {
		passwordChanged = false;
		Message msg = Message.obtain();
		msg.what = 3;
		messageHandler.sendMessage(msg);
		synchronized (syncLock) {
			try {
				syncLock.wait();
			} catch (Exception ignore) {
				//Nothing specific to handle here.
			}
		}
		return passwordChanged;
	}




	@Override
	public boolean askPrivacyAcceptance(final String privacyTerms) {
		privacyAccepted = false;
		Message msg = Message.obtain();
		msg.what = 5;
		msg.obj = privacyTerms;
		messageHandler.sendMessage(msg);
		synchronized (syncLock) {
			try {
				syncLock.wait();
			} catch (Exception ignore) {
				//Nothing specific to handle here.
			}
		}
		return privacyAccepted;
	}

	/**
	 * This function opens page to show Privacy Terms. It lets user either Accept or Decline terms.
	 * @param name terms text to be shown
	 */
	private void showPrivacyTerms(final String name) {
		final String termsText = name;
		final AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(MCLogin.this);
		builder.setCancelable(false)
				.setTitle(LanguageManager.getMainString("PrivacyTermsText"));
		builder.setMessage(termsText) ;
		builder.setCancelable(false)
				.setNegativeButton(LanguageManager.getMainString("DeclineText"),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						releaseSyncLock();
					} })
				.setPositiveButton(LanguageManager.getMainString("AcceptText"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								privacyAccepted = true;
								releaseSyncLock();
							}
						});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Wakes up the thread waiting for the dialog answer.
	 */
	private void releaseSyncLock() {
		synchronized (syncLock) {
			try {
				syncLock.notifyAll();
			} catch (Exception e) {
				Log.e("MCLogin", "Error in releasing Sync Object", e);
			}
		}
	}

	/**
	 * This function starts GPS Monitor for location update support.
	 */
	private void startGpsMonitor() {
		if(!StringUtils.isEmpty(AppMain.controller.deviceHandler.getHostIp())) {
			//Start GPS Monitor to monitor and report location updates from user.
			if (!GPSMonitorService.isRunning()) {
				SecurityProfile securityProfile = AppMain.controller.settings;
				GPSMonitorService.start(this, securityProfile.locationPollingFrequency,
						securityProfile.locationReportingFrequency);
			}
		}
	}

	/**
	 * This function starts the metrics logger.
	 */
	private void startMetricsLogger() {
		// Only start the Metrics Logging if it is not running and sync url is set
		if(!StringUtils.isEmpty(AppMain.controller.deviceHandler.getHostIp())) {
			if (!MetricsLoggerService.isRunning() ) {
				// The configured send frequency is handed to the logger when it is initialised.
				MetricsLoggerService.initMetricsLoggerService(AppMain.controller.settings.sendMetricsFrequency);
			}
		}

	}

	/**
	 * This function stops GPS Monitor for location update support when exiting from app
	 */
	private void stopGpsMonitor() {
		if(GPSMonitorService.isRunning()) {
			GPSMonitorService.stopMonitoring();
		}
	}

	/**
	 * This function shows dialog window when there is network failure at login and user can try again.
	 * @param progName program name of Dialog
	 * @param msg message to be displayed inside window
	 */
	private void showRetryDialog(String progName, String msg){
		final AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(MCLogin.this);
		builder .setCancelable(false)
				.setTitle(progName)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(LanguageManager.getMainString("OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, int id) {
								offlineRetries = 1;
								attemptLogin();

							}
						});
		dialog = builder.create();
		dialog.setIcon(R.drawable.dsilogo);
		dialog.show();
	}

	/**
	 * Purpose for which the login screen was opened.
	 */
	public static enum LoginPurpose { logintypeUserNew, logintypeElectronicSignature, logintypeInactivity};
	private LoginPurpose loginPurpose = LoginPurpose.logintypeUserNew;


	/**
	 * This method shows a dialog with Messege
	 *
	 * @param programName
	 * @param loginMessage
	 * */
	private void showErrorDialog(String programName, String loginMessage) {
		final AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(MCLogin.this);
				builder.setCancelable(false)
				.setTitle(programName)
				.setMessage(loginMessage)
				.setCancelable(false)
				.setPositiveButton(LanguageManager.getMainString("OK"),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, int id) {
								//Nothing to do here.
							}
						});
		dialog = builder.create();
		dialog.setIcon(R.drawable.dsilogo);
		dialog.show();
	}

	private int offlineRetries = 0;

	/**
	 * This function attempts user login.
	 * First validate Internet connection and then operates login request
	 * depending on loginPurpose: new login, electronic signature or inactivity lock.
	 */
	private void attemptLogin() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		boolean networkConnectionVailable = false;
		//Check Device Network connectivity
		if (networkInfo != null && networkInfo.isConnected()) {
			networkConnectionVailable = true;
		}


		if (userIdField.getText().toString().length() > 0) {
			if(networkConnectionVailable || offlineRetries != 0) {

				ClientSession session = AppMain.controller;

				if(loginPurpose == LoginPurpose.logintypeInactivity){
					//compare text of the passwordField text with last password logged in
					//If matches then destroy PassWord Screen and continue
					if(passwordField.getText().toString().equals(AppMain.controller.getCurrentUser().product)){
						//password matched
						if(progressHelper != null)
							ProgressDialogHelper.forceDismiss();
						finish();
						if (AppMain.inactivityTimer != null) {
							AppMain.inactivityTimer.stopTimer();
						}
						while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
						}
						// The new timer is configured with the device idle timeout and the session
						// logoff timeout from the security settings before it starts.
						AppMain.inactivityTimer = new InactivityTimer();
						AppMain.inactivityTimer.setIdleTimeout(AppMain.controller.settings.deviceInactivityTimeoutSeconds);
						AppMain.inactivityTimer.setLogoffTimeout(AppMain.controller.settings.sessionInactivityTimeoutSeconds);
						AppMain.inactivityTimer.start();
					}else
					{

						showMessage(LanguageManager.getMainString("LoginInvalid"),LanguageManager.getMainString("ProgramName"));
					}
				} else if(loginPurpose == LoginPurpose.logintypeElectronicSignature) {
					// verify user id and password in the background
					showProgress(LanguageManager.getMainString("LoggingOn"));
						Thread verifyCredintialThread = new Thread(new Runnable() {

							@Override
							public void run() {
								if(AppMain.controller.verifyCredentials(userIdField.getText().toString(), passwordField.getText().toString())){
									ClientSession session = AppMain.controller;
									session.electronicSignatureDone = true;
									session.signatureUserId = userIdField.getText().toString();
									Intent intent = getIntent();
									setResult(RESULT_OK, intent);
									if(progressHelper != null)
										ProgressDialogHelper.forceDismiss();
									finish();
								}
								else {
									MCLogin.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											stopProgress();
											showMessage(LanguageManager.getMainString("LoginInvalid"),LanguageManager.getMainString("ProgramName"));
										}
									});
								}
							}
						});
						verifyCredintialThread.start();
				} else if (loginPurpose == LoginPurpose.logintypeUserNew) {

					try {
						// Without a session no logon is possible, so the error is shown and the
						// screen closes.
						if(session == null){
							showErrorDialog(LanguageManager
									.getMainString("ProgramName"),
									"Session object creation failed");
							finish();
							return;
						}
						String host = session.deviceHandler.getHostIp();
						int port = session.deviceHandler.getHostPort();
						if (host == null
								|| host.length() == 0
                                || host.equals("0.0.0.0")
								|| port == 0) {
							showErrorDialog(
								LanguageManager
									.getMainString("ProgramName"),
								LanguageManager
									.getMainString("InvalidIPorPort"));
								return;
							}
	
						createProgressHelper();
						showProgress(LanguageManager
								.getMainString("LoggingOn"));
	
						// Waits for any previous logon worker to end before replacing it. If
						// waitForExit throws, the code sleeps 10 ms once and continues.
						if (loginThread != null && loginThread.isAlive()) {
							try {
								loginThread.waitForExit();
							} catch (Exception e) {
								Thread.sleep(10);
							}
						}
	
						loginThread = new FormBridge(new Runnable() {
							@Override
							public void run() {
								
								messageBuilder = new StringBuilder();
	
								ClientSession session = AppMain.controller;
								// suppressErrors is forced on during the logon and then set back
								// to its earlier value. The four token fields are emptied first,
								// so the logon starts without values from an earlier session.
								boolean previousSuppressEvents = session.suppressErrors;
								session.suppressErrors = true;
								session.tokenA = "";
								session.tokenB = "";
								session.tokenC = "";
								session.tokenD = "";

								logonResult = logonSession();
								AppMain.controller.suppressErrors = previousSuppressEvents;
								// The result is posted before the debug values are logged, so
								// onLogonResult may run while this worker is still logging.
								handler.post(logonResultRunnable);
								
								if(AppMain.controller.getCurrentUser() != null) {
									DebugLog.logMessage("userId", AppMain.controller.getCurrentUser().getUserName());
								}
								DebugLog.logMessage("hostIP", AppMain.controller.deviceHandler.getHostIp());
								DebugLog.logMessage("hostPort", Integer.toString(AppMain.controller.deviceHandler.getHostPort()));
								DebugLog.logMessage("commTimeout", Integer.toString(AppMain.controller.deviceHandler.getCommTimeOut()));
								DebugLog.logMessage("hostHttpPort", Integer.toString(AppMain.controller.deviceHandler.getHostHttpPort()));
							}
	
						});
						loginThread.setTarget(this);
						loginThread.setFormSession(session);
						session.setWireHost(loginThread);
						loginThread.start();
					}catch (Exception e){
						//Nothing to handle here.
					}
				}

			} else {
				//show error dialog for no internet connection
				showRetryDialog(
						LanguageManager.getMainString("ProgramName"),
						LanguageManager.getMainString("InternetConnectionIsRequired"));
			}					
		} else {
			showMessage(LanguageManager.getMainString("UserIDRequired"), LanguageManager.getMainString("ProgramName"));
		}
	}

	/**
	 * This function logs on to the server with the given user id and password.
	 * @return result of the logon
	 */
	private LogonResult logonSession() {
		ClientSession session = AppMain.controller;
		session.loginPending = false;
		return session.performLogon(
				userIdField.getText().toString(),
				passwordField.getText().toString(),
				null, messageBuilder);
	}

	/*
	 * Appends an input filter that converts lower case input of the user id to upper case.
	 */
	private void addUppercaseFilter() {
		final InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int sStart,
					int sEnd, Spanned dest, int dStart, int dEnd) {
				for (int i = sStart; i < sEnd; i++) {
					if (Character.isLowerCase(source.charAt(i))) {
						final char[] v = new char[sEnd - sStart];
						TextUtils.getChars(source, sStart, sEnd, v, 0);
						String upper = new String(v).toUpperCase(Locale.US);

						if (source instanceof Spanned) {
							SpannableString spannable = new SpannableString(upper);
							TextUtils.copySpansFrom((Spanned) source, sStart, sEnd, null,
									spannable, 0);
							return spannable;
						} else {
							return upper;
						}
					}
				}
				return null;
			}
		};

		ArrayList<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(userIdField.getFilters()));
		inputFilters.add(filter);
		InputFilter[] newInputFilters = inputFilters.toArray(new InputFilter[inputFilters.size()]);
		userIdField.setFilters(newInputFilters);
	}


	/**
	 * This method saves the credentials, restarts the inactivity timer and
	 * opens the main screen, or the change password screen if the password has expired.
	 */
	private void proceedToApp() {		
		ClientSession session = AppMain.controller;
		initSession();
		if(!session.skipCredentialSave)
			session.tryLogin(userIdField.getText().toString(), passwordField
					.getText().toString(), messageBuilder);

		// Check if old password has expired.
		if (session.getCurrentUser().isExpired()) {
			openChangePassword(2);
		} else {
			setResult(Activity.RESULT_OK);
			if (AppMain.inactivityTimer != null) {
				AppMain.inactivityTimer.stopTimer();
			}
			// Spins until the previous timer thread has ended, so only one inactivity timer runs
			// at a time.
			while (AppMain.inactivityTimer != null
					&& AppMain.inactivityTimer.isAlive()) {
			}
			AppMain.inactivityTimer = new InactivityTimer();
			AppMain.inactivityTimer.setIdleTimeout(AppMain.controller.settings.deviceInactivityTimeoutSeconds); 
			AppMain.inactivityTimer.setLogoffTimeout(AppMain.controller.settings.sessionInactivityTimeoutSeconds);
			AppMain.inactivityTimer.start();
			
			// A session type of "NW", ignoring surrounding spaces, goes through
			// startSessionLoader. Otherwise a custom app loads through LoadAppTask, and a standard
			// app opens AppMainScreen directly.
			if (AppMain.controller.getCurrentUser().getSessionType().trim().equals("NW")){
				startSessionLoader();
			} else {

				if (ServiceRegistry.logger.isCustomApp()) {
					new LoadAppTask(MCLogin.this).execute();
				}
				else {
					startActivity(new Intent(MCLogin.this, AppMainScreen.class));
					finish();
					overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
				}
			}
		}

	}

	/**
	 * This method returns the stored "isFirstLogin" flag, which is set after a
	 * successful login.
	 * 
	 * @return true if a successful login has been stored
	 */
	public static boolean wasFirstLogin() {
		SharedPreferences preferences = FileStore.getPreferences();
		firstLoginDone = preferences.getBoolean("isFirstLogin", false);
		return firstLoginDone;
	}

	/**
	 * This function posts the passcode prompt.
	 */
	private void postPasscodeEntry() {
		// Posting defers the passcode screen until the current main-thread work, here
		// onLogonResult, has returned.
		handler.post(passcodeRunnable);
	}


	/**
	 * This function opens the ChangePassword screen for the current user with
	 * the given request code.
	 */
	public void openChangePassword(final int requestCode) {
		final Intent intent = new Intent(this, ChangePassword.class);
		intent.putExtra("USER_ID", AppMain.controller.getCurrentUser()
				.getUserName());
		intent.putExtra("DEVICE_NAME", AppMain.controller.deviceHandler.getDeviceName());
		intent.putExtra("USER_PW", AppMain.controller.getCurrentUser().product);
		intent.putExtra("HANDLE_TERM", false);
		intent.putExtra("PASSWORD_EXPIRED", true);
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.layout.translucent_enter,
				R.layout.translucent_exit);
	}

	public void commIconClicked(final View view) {
		openCommConfig();
	}

	/**
	 * This function opens Communication setting Screen.
	 */
	private void openCommConfig() {
		final Intent intent = new Intent(this, CommConfigScreen.class);
		// Only set this Extra if controller is not null
		if(AppMain.controller!=null) {
			intent.putExtra("startActivity", "TCLogin");
		}
		startActivityForResult(intent, 7);
		overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
	}

	/**
	 * This function applies the server details of the platform to the device record and saves it
	 * @param info platform object containing details of server
	 */
	private void applyPlatform(Platform info) {
		AppMain.controller.deviceHandler.setHostIp(info.getExtraTwo());
		AppMain.controller.deviceHandler.setHostPort(info.getExtraOne());
		AppMain.controller.deviceHandler.save();
	}
	
	/**
	 * This function sets up the localized labels in widgets
	 */
	private void setupLabels(){

			userIdLabel.setText(LanguageManager.getMainString("EnterUserID"));
			passwordLabel.setText(LanguageManager
					.getMainString("EnterPassword"));
			passwordField.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			okButton.setText(LanguageManager.getMainString("OK"));
			cancelButton.setText(LanguageManager.getMainString("Exit"));
			rememberMeCheckBox.setText(LanguageManager
					.getMainString("RememberMe"));
        StringUtils.isEmpty(forgotPasswordLink());
	}

	/**
	 * Callbacks run on the main executor. A successful authentication fills the fields from the
	 * userName and password preference keys written by onLogonResult and runs the normal
	 * attemptLogin. Errors and failures only call super.
	 */
	private void initBiometricPrompt() {
		Executor executor = ContextCompat.getMainExecutor(this);
		biometricPrompt = new BiometricPrompt(this,
				executor, new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
			}

			@Override
			public void onAuthenticationFailed() {
				super.onAuthenticationFailed();
			}

			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				SharedPreferences preferences = FileStore.getPreferences();
				String name = preferences.getString("userName", null);
				String pass = preferences.getString("password", null);
				userIdField.setText(name);
				passwordField.setText(pass);
				attemptLogin();
				super.onAuthenticationSucceeded(result);
			}
		});
	}

	/**
	 * No explicit confirmation is required after a passive biometric match; the negative button
	 * reads Cancel.
	 */
	private BiometricPrompt.PromptInfo buildPromptInfo() {
		return new BiometricPrompt.PromptInfo.Builder()
				.setTitle("Unlock Mobile Client")
				.setDescription("Please use biometric or enter User ID and Password to unlock")
				.setConfirmationRequired(false)
				.setNegativeButtonText("Cancel")
				.build();
	}

	/**
	 * This function exits the application when the user cancels the login.
	 */
	private void exitApp() {
		final Intent intent = getIntent();
		setResult(Activity.RESULT_OK, intent);
		try {
			AppMain.controller.commClient.release();
		}catch (Exception e){
			//No need to handle the exception.
		}
		
		AppMain.initNeeded = true;
		
		stopGpsMonitor();
		finish();
	}


}
