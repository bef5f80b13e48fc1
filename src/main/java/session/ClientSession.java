package session;

import android.content.Intent;
import android.os.Looper;

import java.util.Map;
import java.util.Vector;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.ui.TransitionAnimations.Transition;
import com.brinetia.mobileclient.ui.view.RadioGroupManager;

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
	public boolean waitForEvents;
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
	public String deviceFile = "";
	public String signatureSize = "";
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
	public int initialCount;
	public boolean firstRun;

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
		logEvent(message, title);
	}

	public void showError(String message, String title) {
		logEvent(message, title);
	}

	public void showMessageBox(String message, String title) {
		logEvent(message, title);
	}

	/** Asks the user a yes/no question; with no screen to ask, the answer is no. */
	public boolean confirm(String message) {
		return ServiceRegistry.cryptoStore.setAccessAllowed(message, false);
	}

	public boolean confirm(String message, boolean answerWithoutScreen) {
		return ServiceRegistry.cryptoStore.setAccessAllowed(message, answerWithoutScreen);
	}

	public boolean confirmRetry(String message) {
		return confirm(message);
	}

	public boolean askContinue(String message) {
		return confirm(message);
	}

	public boolean isDebugMode() {
		return AppMain.appHelper != null && AppMain.appHelper.isDebugMode();
	}

	public boolean isSessionActive() {
		return isCurrentUserActive();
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
	 * Asks the signed-in user to sign again (the sign-in screen with the electronic signature
	 * purpose) and waits on this worker thread until that screen has closed. True when the user's
	 * credentials were accepted; false on the main thread, with no screen, or when cancelled.
	 */
	public boolean isAuthenticated() {
		final MCActivity screen = AppMain.currentActivity;
		if (screen == null || Looper.myLooper() == Looper.getMainLooper()) {
			return false;
		}
		electronicSignatureDone = false;
		Intent intent = new Intent(screen, MCLogin.class);
		intent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeElectronicSignature);
		screen.startActivityForResult(intent, ActivityRequest.ElectronicSignature.getCode());
		try {
			// the sign-in screen comes to the front, then closes again
			while (!(AppMain.currentActivity instanceof MCLogin) && !electronicSignatureDone) {
				Thread.sleep(100);
			}
			while (AppMain.currentActivity instanceof MCLogin && !AppMain.currentActivity.isFinishing()) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return electronicSignatureDone;
	}

	public boolean isAuthCancelled() {
		return isAuthenticated();
	}

	public boolean isCancelled() {
		return isAuthenticated();
	}

	public boolean isLoginPending() {
		return isAuthenticated();
	}
}
