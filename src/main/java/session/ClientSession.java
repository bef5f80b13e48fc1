package session;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.SignatureCapture;
import com.brinetia.mobileclient.ui.TransitionAnimations.Transition;
import com.brinetia.mobileclient.ui.view.RadioGroupManager;

import app.definition.SessionHandle;
import app.language.LanguageManager;
import app.result.ActivityRequest;
import flow.UserAction;
import util.ServiceRegistry;

/**
 * The session and controller of the running client (AppMain.controller). Session holds the
 * session's state and its server work; this class adds what the screens and the engines read
 * from the running client: the message calls, the run state of the app in progress and the
 * sign-in state of the screens.
 */
public class ClientSession extends Session {

	/** Count of new push messages last reported by the server. */
	public static int newNotificationCount;

	// start and sign-in
	public boolean initialized;
	public boolean syncResult;
	public boolean exiting;
	public boolean reconnecting;
	public boolean reloginFailed;
	public boolean returningToLogin;
	public boolean logoffRequested;
	public boolean logoffOnFinish;
	public boolean suppressEvents;
	public boolean suppressPrompts;
	public boolean inLogon;
	public boolean logonPending;
	public boolean loginPending;
	public boolean sessionActive;
	public boolean sessionStarted;
	public boolean forceReconnect;
	public boolean skipCredentialSave;
	public boolean electronicSignatureDone;
	public boolean commBusy;
	public boolean platformMetricsSupported;
	public int pingStatus;
	public int activeRequests;
	public int uiMode;
	public String userEmail = "";
	public String signatureLabel = "";
	public String signatureUserId = "";
	public String tokenA = "";
	public String tokenB = "";
	public String tokenC = "";
	public String tokenD = "";
	public String oktaUrl = "";
	public String oktaEmailId = "";
	public String oktaSessionUrl = "";
	public String pendingSamlUrl = "";
	public String pendingEmailId = "";
	public String samlRequestUrl = "";
	public String primaryLoginId = "";
	public String primaryLoginKey = "";
	public String secondaryLoginId = "";
	public String secondaryLoginKey = "";
	public String pendingAppKey = "";

	// the app that runs
	public UserAction currentAction;
	public Object pendingRequest;
	public boolean stopRequested;
	public boolean abortRequested;
	public boolean wakeRequested;
	public boolean waitForEvents = true;
	public boolean exitRequested;
	public boolean appChanged;
	public boolean busy;
	public boolean syncing;
	public boolean cancelled;
	public boolean hasError;
	public boolean hasErrors;
	public boolean errorOccurred;
	public boolean loadFailed;
	public boolean errorLogEnabled;
	public boolean pagedMode;
	public boolean imageCaptureSupported = true;
	public boolean fileSystemEnabled = true;
	public boolean uploadAttachments;
	public boolean capturePathEnabled;
	public boolean traceReady;
	public boolean destroyed;
	public boolean cancelAllRequests;
	public int runPhase;
	public char runMode;
	public char pendingMode;
	public char operationMode;
	public char currentItemType;
	public String appName = "";
	public String rootAppName = "";
	public String pendingAppId = "";
	public String currentApplication = "";
	public String appId = "";
	public String appKey = "";
	public String appFolder = "";
	public String appGroup = "";
	public String appVersion = "";
	public String applicationVersion = "";
	public String version = "";
	public String defaultVersion = "";
	public String currentVersion = "";
	public String format = "";
	public String unit = "";
	public String defaultValue = "";
	public String customerId = "";
	public String promo = "";
	public String promoLevel = "";
	public String env = "";
	public String environment = "";
	public String product = "";
	public String protocol = "";
	public String configVersion = "";
	public String subappId = "";
	public String currentWireId = "";
	public String nextTarget = "";
	public String nextGroup = "";
	public String pendingTarget = "";
	public String pendingKey = "";
	public String connectorKey = "";
	public String outputValue = "";
	public String returnValue = "";
	public String serialNumber = "";
	public String notificationId = "";
	public String transactionGUID = "";
	public String transactionGuid = "";
	public String queryType = "";
	public String runtimeData = "";
	public String scanData = "";
	public String deviceGroup = "";
	public String deviceName = "";
	public String serverSigDir = "";
	public String serverFileDropDir = "";
	public String sharedSettingsDir = "";
	public String sharedFileDir = "";
	public String soundFile = "";
	public SessionHandle resumed;
	public String deviceFile = "";
	public String signatureSize = "";
	/** ChatBotActivity's conversation per bot name, shown again on the next visit. */
	public final java.util.HashMap<String, com.brinetia.mobileclient.ui.chat.ChatConversation> chatConversations =
			new java.util.HashMap<String, com.brinetia.mobileclient.ui.chat.ChatConversation>();
	public Transition transition;
	public Transition pendingTransition;
	public Map<String, String> outputFields;

	// the folders of the app
	public String basePath = "";
	public String baseDir = "";
	public String rootPath = "";
	public String appDir = "";
	public String workingDir = "";
	public String dataFolder = "";

	// the server calls of the app
	public String serviceName = "";
	public String serverUrl = "";
	public String sessionKey = "";
	public String dbConnection = "";
	public String userId = "";
	public String deviceId = "";
	public String tenantId = "";
	public String host = "";
	public String user = "";
	public String password = "";
	public String device = "";

	// screen input
	public String inputText = "";
	public String inputValue = "";
	public String initialValue = "";
	public boolean inputAccepted;
	public char lastKey;
	public int keyPressed;
	public boolean functionKeyPressed;
	public int cursorRow;
	public int cursorCol;
	public int minLength;
	public int maxLength;
	public boolean matchCase;
	public boolean maskInput;
	public int inputFlags;
	public int selectedRow;
	public int selectedIndex;
	public int startIndex;
	public int recordLines;
	public int stepSize;
	public boolean escapeEnabled;
	public Vector<String> menuItems;
	public int menuType;
	public int topRow;
	public int menuMode;
	public int screenWidth;
	public int screenHeight;

	// signatures
	public boolean signatureSaved;
	public boolean signatureError;
	public int precision;

	private final RadioGroupManager radioGroupManager = new RadioGroupManager();

	public ClientSession() {
		super();
	}

	/** Adds a line to the error log that flushErrorLog writes and shows. */
	public void addError(String message) {
		onMessage(message);
	}

	public void reportError(String message) {
		onMessage(message);
	}

	public void logError(String message) {
		onMessage(message);
	}

	public void error(String message) {
		onMessage(message);
	}

	public void addMessage(String message) {
		onMessage(message);
	}

	public void writeLog(String message) {
		onMessage(message);
	}

	public void a(String message) {
		onMessage(message);
	}

	/** Shows a message to the user, through the running form or else the current screen. */
	public void showMessage(String message) {
		logMessage(message);
	}

	public void showError(String message) {
		logMessage(message);
	}

	public void displayError(String message) {
		logMessage(message);
	}

	public void displayText(String message) {
		logMessage(message);
	}

	public void showStatus(String message) {
		logMessage(message);
	}

	/** Shows a message with a title. */
	public void showMessage(String message, String title) {
		showDialog(message, title);
	}

	public void showError(String message, String title) {
		showDialog(message, title);
	}

	public void showMessageBox(String message, String title) {
		showDialog(message, title);
	}

	/** Asks the user a yes/no question; with no screen to ask, the answer is no. */
	public boolean confirm(String message) {
		return ServiceRegistry.applicationLoader.askYesNo(message, false);
	}

	public boolean confirm(String message, boolean answerWithoutScreen) {
		return ServiceRegistry.applicationLoader.askYesNo(message, answerWithoutScreen);
	}

	public boolean confirmRetry(String message) {
		return confirm(message);
	}

	public boolean askContinue(String message) {
		return confirm(message);
	}

	public boolean isDebugMode() {
		return AppMain.deviceInfo != null && AppMain.deviceInfo.isDebugMode();
	}

	/** True while a user is signed in to this session. */
	public boolean isSessionActive() {
		return hasCurrentUser();
	}

	public boolean isLoggedIn() {
		return hasCurrentUser();
	}

	public RadioGroupManager getRadioGroupManager() {
		return radioGroupManager;
	}

	/** Clears the state that one run of an app leaves behind. */
	public void clearRunState() {
		stopRequested = false;
		abortRequested = false;
		wakeRequested = false;
		pendingRequest = null;
		runPhase = 0;
	}

	public void resetSyncState() {
		syncResult = false;
		syncing = false;
	}

	public void setRunning(boolean running) {
		stopRequested = !running;
	}

	public int getEntryCount() {
		return recordSets.size();
	}

	/** Logs on as the given user once the identity provider has accepted the user. */
	public LogonResult startSession(String userName, String password, StringBuilder errorMessage) {
		return performLogon(userName, password, null, errorMessage);
	}

	/** Redraws the running form after the queue changed. */
	public void updateProgress() {
		repaint();
	}

	public void updateQueueIndicator(int count) {
		queueCount = count;
		repaint();
	}

	public String getSessionId() {
		return sessionText;
	}

	/**
	 * Opens screenClass over the screen in front and waits on this worker thread until it has
	 * closed again. False on the main thread, with no screen in front, or when the screen did not
	 * come up within ten seconds.
	 */
	private boolean showScreenAndWait(Class<? extends MCActivity> screenClass, Intent intent, int requestCode) {
		MCActivity screen = AppMain.currentActivity;
		if (screen == null || Looper.myLooper() == Looper.getMainLooper()) {
			return false;
		}
		intent.setClass(screen, screenClass);
		screen.startActivityForResult(intent, requestCode);
		try {
			long giveUp = System.currentTimeMillis() + 10000;
			while (!screenClass.isInstance(AppMain.currentActivity)) {
				if (System.currentTimeMillis() > giveUp) {
					return false;
				}
				Thread.sleep(100);
			}
			while (screenClass.isInstance(AppMain.currentActivity) && !AppMain.currentActivity.isFinishing()) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}

	/**
	 * Asks the signed-in user to sign again (the sign-in screen with the electronic signature
	 * purpose) and waits until that screen has closed. True when the user's credentials were
	 * accepted.
	 */
	public boolean requestElectronicSignature() {
		electronicSignatureDone = false;
		Intent intent = new Intent();
		intent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeElectronicSignature);
		showScreenAndWait(MCLogin.class, intent, ActivityRequest.ElectronicSignature.getCode());
		return electronicSignatureDone;
	}

	/**
	 * Lets the user draw a signature (SignatureCapture, which stores the strokes and the size of
	 * the area in this session) and waits until that screen has closed.
	 */
	public void prepareSignatureData() {
		signatureSaved = false;
		Intent intent = new Intent();
		intent.putExtra("ID", "");
		showScreenAndWait(SignatureCapture.class, intent, ActivityRequest.SignatureCaptureFromApplication.getCode());
	}

	/**
	 * Asks the user for a line of text (inputValue). inputAccepted tells whether it was given with
	 * OK. Shown over the screen in front; this worker thread waits for the answer.
	 */
	public void askInput() {
		inputAccepted = false;
		final MCActivity screen = AppMain.currentActivity;
		if (screen == null || Looper.myLooper() == Looper.getMainLooper()) {
			return;
		}
		final CountDownLatch answered = new CountDownLatch(1);
		screen.runOnUiThread(new Runnable() {
			public void run() {
				final EditText input = new EditText(screen);
				input.setText(inputValue);
				new AlertDialog.Builder(screen)
						.setTitle(LanguageManager.getMainString("ProgramName"))
						.setView(input)
						.setCancelable(false)
						.setPositiveButton(LanguageManager.getMainString("OK"), (d, w) -> {
							inputValue = input.getText().toString();
							inputAccepted = true;
							answered.countDown();
						})
						.setNegativeButton(LanguageManager.getMainString("Cancel"), (d, w) -> answered.countDown())
						.show();
			}
		});
		try {
			answered.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Shows the screen as it is before the step waits. */
	public void startDelay() {
		repaint();
	}

	/** Writes out the error lines that the last steps logged before the app waits for events. */
	public void processPending() {
		if (logPending) {
			flushErrorLog();
		}
	}

	/** Keeps the exit code of the flow steps that just ended, and wakes the executor that waits for events. */
	public void exitWith(int code) {
		resultCode = code;
		synchronized (requestQueues) {
			requestQueues.notifyAll();
		}
	}

	/**
	 * Hands a wire subroutine's exit code back when no exit event of its own is defined: the wire gives
	 * way, so its sub-app ends (as ExitSubscript leaves one) and the call-wire step goes on at its next item.
	 */
	public void exitSubroutine(int code) {
		appState.redrawNeeded = true;
		exitWith(code);
	}

	public boolean isAuthCancelled() {
		return !electronicSignatureDone;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isLoginPending() {
		return loginPending;
	}

	/** True while the running form waits for input, so its scroll views leave the touches alone. */
	public boolean isInputBlocked() {
		return inputPending;
	}

	/** True when no form panel of a running app takes the touches. */
	public boolean isDefaultTouchHandling() {
		return getCurrentPanel() == null;
	}
}
