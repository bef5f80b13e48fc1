/*
 * Signs a user in through an Okta page shown in a WebView, then logs on to the application server,
 * resolves which platform to use and opens the main screen. For a new user, onCreate loads the
 * Okta URL. For an inactivity login it calls logonWithEmail, which fetches a fresh Okta session
 * URL on a FormBridge worker and restarts this activity with that URL. When onPageFinished sees
 * the authorization code on the redirect, startLogon runs performLogon on a worker and posts
 * onLogonResult to the main thread. On success, startUserInit runs authenticateOkta on another
 * worker, and the posted checkPlatform picks a platform and calls proceedToApp. The worker threads
 * and the main-thread callbacks pass results through shared fields such as oktaCode, errorMessage,
 * logonResult, platformData and loginResult. askPrivacyAcceptance blocks a worker on syncLock
 * until the privacy dialog releases it.
 */
package com.brinetia.mobileclient.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.license.CommResult;
import app.license.ResultCode;
import app.license.StatusMessages;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.shared.location.GPSMonitorService;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerService;
import com.brinetia.mobileclient.ui.DebugLog;
import com.brinetia.mobileclient.ui.Platform;

import app.definition.FormBridge;
import app.dialog.ProgressDialogHelper;
import app.language.LanguageManager;
import app.core2.InactivityTimer;
import app.drawing.FileStore;
import app.notifications.NotificationMessageStore;
import app.cache.SecurityProfile;
import session.ClientSession;
import session.LogonResult;
import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;

import java.lang.ref.WeakReference;

public class MCOktaLogin extends MCActivity  {

    private Button closeButton;
    private WebView webView;
    /**
     * Comes from the EMAIL_ID extra and is the user identity passed to performLogon and
     * startSession.
     */
    private String emailId;
    /**
     * The authorize URL from the OKTA_URL extra; isRedirectUrl reads its redirect_uri query
     * parameter.
     */
    private String oktaUrl;
    /**
     * Stays null until onPageFinished pulls the code out of the redirect; showRetryDialog uses
     * null to choose between restarting through logonWithEmail and retrying startLogon.
     */
    private String oktaCode;

    /**
     * Written on the login worker by performLogon and read on the main thread by onLogonResult
     * after logonRunnable is posted.
     */
    private LogonResult logonResult;
    /**
     * The current FormBridge worker; startLogon and logonWithEmail wait for a live one to exit
     * before they replace it.
     */
    private FormBridge loginThread = null;

    /**
     * Created with the activity on the main thread, so runnables that workers post here run on the
     * main thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Set to 1 once the user taps OK on the retry dialog; from then on, startLogon and
     * logonWithEmail skip their connectivity check and go ahead even without a network.
     */
    private int offlineBypass = 0;

    /**
     * Null until authenticateOkta fills it through obtainPlatforms; checkPlatform reads its text.
     */
    private StringBox platformData = null;

    /**
     * Kept when the intent has no extras, so a bare launch behaves as a new-user login.
     */
    private MCLogin.LoginPurpose loginPurpose = MCLogin.LoginPurpose.logintypeUserNew;

    /**
     * Overwritten by obtainPlatforms; checkPlatform stops with a message when it maps to Rejected
     * or equals PlatformNotExist.
     */
    private ResultCode loginResult = ResultCode.ClientProcessError;

    /**
     * Recreated for each server call so that it collects only that attempt's failure text; a
     * LOGON_FAILED result shows it only when it is non-empty.
     */
    private StringBuilder errorMessage;

    /**
     * Holds the most recently shown dialog; each show method overwrites it.
     */
    private AlertDialog alertDialog;

    /**
     * Taken when the activity is constructed; after a successful logon it removes the stored
     * userName, password and isFirstLogin entries.
     */
    SharedPreferences prefs = FileStore.getPreferences();
    SharedPreferences.Editor prefsEditor = prefs.edit();

    /**
     * Posted by the startLogon worker once logonResult has been set.
     */
    final Runnable logonRunnable = new Runnable() {
        @Override
        public void run() {
            onLogonResult();
        }
    };

    /**
     * Posted by authenticateOkta after the platform request, so checkPlatform can start activities
     * and show dialogs on the main thread.
     */
    final Runnable platformRunnable = new Runnable() {
        public void run() {
            checkPlatform();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_okta_login);
        TextView loginTitle = (TextView) findViewById(R.id.login_title);
        loginTitle.setText(LanguageManager.getMainString("ProgramName"));

        closeButton=(Button)findViewById(R.id.close);
        webView = (WebView)findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);

        // Without extras, oktaUrl stays null, and isRedirectUrl then accepts any URL.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            loginPurpose = (MCLogin.LoginPurpose) extras.getSerializable("loginPurpose");
            emailId = extras.getString("EMAIL_ID");
            oktaUrl = extras.getString("OKTA_URL");
        }

        // An inactivity login hides the close button and loads no page here; it fetches a fresh
        // session URL for the stored email instead. A purpose other than these two neither loads
        // nor fetches anything.
        if (loginPurpose == MCLogin.LoginPurpose.logintypeInactivity) {
            closeButton.setVisibility(View.INVISIBLE);
            logonWithEmail(AppMain.controller.userEmail);

        } else if (loginPurpose == MCLogin.LoginPurpose.logintypeUserNew) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            webView.loadUrl(oktaUrl + "&login_hint=" + Uri.encode(emailId));
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The code is the text between the first "=" and the first "&" in the full URL;
                // for ".../cb?code=abc123&state=s1" that gives "abc123". This works only when code
                // is the first parameter and another parameter follows it.
                if (view.getUrl().contains("code=") && isRedirectUrl(view.getUrl())) {
                    oktaCode = view.getUrl().substring(view.getUrl().indexOf("=") + 1,
                            view.getUrl().indexOf("&"));
                    webView.setVisibility(View.INVISIBLE);
                    // Detaching the client stops later page events from starting the logon a
                    // second time.
                    view.setWebViewClient(null);
                    startLogon();
                } else if (view.getUrl().contains("redirect?stateToken=")) {
                    logonWithEmail(AppMain.controller.userEmail);
                }
            }
        });

        // the close button returns to the login screen
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToLogin();
            }
        });

    }

    private boolean isRedirectUrl(String url) {
        String redirectUri = oktaUrl == null ? null : Uri.parse(oktaUrl).getQueryParameter("redirect_uri");
        if (StringUtils.isEmpty(redirectUri)) {
            return true;
        }
        Uri expected = Uri.parse(redirectUri);
        Uri actual = Uri.parse(url);
        return expected.getScheme() != null && expected.getScheme().equalsIgnoreCase(actual.getScheme())
                && expected.getHost() != null && expected.getHost().equalsIgnoreCase(actual.getHost())
                && expected.getPort() == actual.getPort()
                && StringUtils.isEmpty(expected.getPath()) == StringUtils.isEmpty(actual.getPath())
                && (StringUtils.isEmpty(expected.getPath()) || expected.getPath().equals(actual.getPath()));
    }

    /**
     * Not cancelable, so OK is the only way out. OK sets the bypass flag and retries the step that
     * failed: the email fetch if no code has been captured yet, otherwise the server logon.
     */
    private void showRetryDialog(String title, String message) {

        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(
                MCOktaLogin.this);


        builder.setCancelable(false).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton( LanguageManager.getMainString("OK"),new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                offlineBypass = 1;
                if (oktaCode == null)
                    logonWithEmail(AppMain.controller.userEmail);
                else
                    startLogon();

            }

        });
        alertDialog = builder.create();
        alertDialog.setIcon(R.drawable.dsilogo);
        alertDialog.show();

    }

    /**
     * Runs on the login worker. The caller creates errorMessage just before this call, so the
     * server's failure text fills a fresh buffer.
     */
    private LogonResult performLogon()
    {
        // log on to the application server
        ClientSession controller = AppMain.controller;
        controller.forceReconnect = false;
        return controller.performLogon(emailId, null, oktaCode, errorMessage);
    }

    /**
     * Order matters here. Prefetch starts first, then a session is started only if none exists,
     * then the old inactivity timer is stopped. The code waits for that thread to exit before a
     * new one replaces AppMain.inactivityTimer, so two timers never run at once.
     */
    private void proceedToApp()
    {
        final ClientSession controller = AppMain.controller;
        // The prefetch task runs in parallel with the rest of this method and is not awaited.
        runPrefetch();
        // Start a session if we don't already have one
        if (!controller.sessionEstablished)
        {
            controller.startSession(emailId, null, errorMessage);
        }

        // Callers that started this activity for a result see RESULT_OK before it finishes.
        setResult(RESULT_OK);

        // start the timeout timer
        if (AppMain.inactivityTimer != null)
        {
            AppMain.inactivityTimer.stopTimer();
        }

        while (AppMain.inactivityTimer != null &&
                AppMain.inactivityTimer.isAlive());

        // Start a new thread to handle timeout
        AppMain.inactivityTimer = new InactivityTimer();
        // Both timeouts come from controller.settings, in seconds: the idle timeout from the
        // device value and the logoff timeout from the session value.
        AppMain.inactivityTimer.setIdleTimeout(AppMain.controller.settings.deviceInactivityTimeoutSeconds);
        AppMain.inactivityTimer.setLogoffTimeout(AppMain.controller.settings.sessionInactivityTimeoutSeconds);
        AppMain.inactivityTimer.start();

        // For a custom app (logger.isCustomApp() reads CUSTOM_APP), launch goes through LaunchAppTask,
        // which stops the notification service off the main thread and opens ClientAppScreenImpl.
        // Otherwise AppMainScreen opens directly.
        if (ServiceRegistry.logger.isCustomApp())
            new LaunchAppTask(MCOktaLogin.this).execute();
        else
        {
            startActivity(new Intent(MCOktaLogin.this, AppMainScreen.class));
            MCOktaLogin.this.finish();

            overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
        }
    }

    /**
     * Runs after a successful logon. With a controller, it fetches platform data on a new
     * FormBridge worker wired to the session; without one, it skips platform selection and goes
     * straight into the app.
     */
    private void startUserInit() {
        if (AppMain.controller != null) {
            loginThread = new FormBridge(new Runnable() {
                public void run() {
                    authenticateOkta();
                }
            });


            loginThread.setTarget(this);
            loginThread.setFormSession(AppMain.controller);
            AppMain.controller.setWireHost(loginThread);
            loginThread.start();
        } else {
            proceedToApp();
        }
    }

    /**
     * Clearing cookies makes the next Okta page start a fresh sign-in. FLAG_ACTIVITY_CLEAR_TOP
     * brings an existing MCLogin back and removes the activities above it.
     */
    private void returnToLogin() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        Intent intent = new Intent(MCOktaLogin.this.getBaseContext(), MCLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        MCOktaLogin.this.finish();
    }

    /**
     * The OK button only closes the dialog, so the activity stays where it is.
     */
    private void showMessageDialog(String title, String message)
    {
        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(this);

        builder.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton( LanguageManager.getMainString("OK"),new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }

                });

        alertDialog = builder.create();
        alertDialog.setIcon(R.drawable.dsilogo);
        alertDialog.show();
    }

    /**
     * Used for a failed logon. OK returns to MCLogin the same way returnToLogin does, but leaves
     * the cookies alone.
     */
    private void showFatalDialog(String title, String message)
    {
        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(this);

        builder.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MCOktaLogin.this.getBaseContext(), MCLogin.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        MCOktaLogin.this.finish();
                    }

                });

        alertDialog = builder.create();
        alertDialog.setIcon(R.drawable.dsilogo);
        alertDialog.show();
    }

    /**
     * Runs on the main thread with the logonWithEmail worker's result. On OK it stores the session
     * URL and relaunches this activity as a new-user login with that URL, so the new instance
     * loads the Okta page. Any other code only stops the progress display.
     */
    private void handleLoginResult(ResultCode rc, StringBuilder oktaSession, StringBuilder reason) {
        stopProgress();
        if (rc == ResultCode.OK) {
            AppMain.controller.oktaSessionUrl = oktaSession.toString();
            Intent intent = new Intent(MCOktaLogin.this.getBaseContext(), MCOktaLogin.class);
            intent.putExtra("EMAIL_ID", AppMain.controller.userEmail);
            intent.putExtra("OKTA_URL", oktaSession.toString());
            intent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Called once the code is captured, or again from the retry dialog. An inactivity login makes
     * no server call: it dismisses progress, finishes this screen and starts a new inactivity
     * timer the same way proceedToApp does. A new-user login checks the session and server address
     * before it logs on off the main thread.
     */
    private void startLogon()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        if (!isConnected && offlineBypass==0) {
            showRetryDialog(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainString("InternetConnectionIsRequired"));
        }
        else {

            final ClientSession session = AppMain.controller;

            if (loginPurpose == MCLogin.LoginPurpose.logintypeInactivity) {
                if (progressHelper != null)
                    ProgressDialogHelper.forceDismiss();

                finish();

                // restart the timeout timer
                if (AppMain.inactivityTimer != null) {
                    AppMain.inactivityTimer.stopTimer();
                }

                while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive());
                // Start a new thread to handle timeout
                AppMain.inactivityTimer = new InactivityTimer();
                AppMain.inactivityTimer.setIdleTimeout(AppMain.controller.settings.deviceInactivityTimeoutSeconds);
                AppMain.inactivityTimer.setLogoffTimeout(AppMain.controller.settings.sessionInactivityTimeoutSeconds);
                AppMain.inactivityTimer.start();
            } else if (loginPurpose == MCLogin.LoginPurpose.logintypeUserNew) {
                try {

                    if (session == null) {
                        showMessageDialog(
                                LanguageManager.getMainString("ProgramName"),
                                "Session object creation failed");
                        finish();
                        return;
                    }

                    // Verify the pre-requisites for outbound communication
                    String hostIP = session.deviceHandler.getHostIp();
                    int serverPort = session.deviceHandler.getHostPort();
                    if (hostIP == null || hostIP.length() == 0 || hostIP.equals("0.0.0.0") || serverPort == 0) {
                        showMessageDialog(
                                LanguageManager.getMainString("ProgramName"),
                                LanguageManager.getMainString("InvalidIPorPort"));
                        return;
                    }

                    createProgressHelper();
                    showProgress(LanguageManager.getMainString("LoggingOn"));

                    if (loginThread != null && loginThread.isAlive()) {
                        try {
                            // If waiting throws, the code sleeps 10 ms once and then starts the
                            // new worker anyway.
                            loginThread.waitForExit();
                        } catch (Exception e) {
                            Thread.sleep(10);
                        }
                    }

                    loginThread = new FormBridge(new Runnable() {
                        public void run() {
                            errorMessage = new StringBuilder();

                            // log on to the application server
                            boolean prompt = AppMain.controller.suppressErrors;
                            AppMain.controller.suppressErrors = true;
                            logonResult = performLogon();
                            AppMain.controller.suppressErrors = prompt;
                            // The post comes before the debug logging, so onLogonResult may run on
                            // the main thread while this worker is still writing log entries.
                            mainHandler.post(logonRunnable);

                            if (AppMain.controller.getCurrentUser() != null) {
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

                } catch (final Exception ex) {
                }
            }
        }
    }

    /**
     * Stores getExtraTwo as the host address and getExtraOne as the port, then saves the device
     * settings, which also persists any platform id set just before.
     */
    private void applyPlatform(Platform inPlatform)
    {
        AppMain.controller.deviceHandler.setHostIp(inPlatform.getExtraTwo());
        AppMain.controller.deviceHandler.setHostPort(inPlatform.getExtraOne());
        AppMain.controller.deviceHandler.save();
    }

    private void runPrefetch()
    {
        // Start the pre-fetch worker thread
        PrefetchTask prefetchWorker = new PrefetchTask();
        prefetchWorker.execute(new Void[] {null, null, null});
    }

    /**
     * Runs on the main thread after the logon worker. Success clears the stored credentials, sends
     * metrics when sendMetricsFrequency is positive, and continues to platform lookup. A failure
     * with an empty message, or any other result, leaves the hidden WebView screen as it is.
     */
    private void onLogonResult()
    {
        stopProgress();

        switch (logonResult)
        {
            case LOGON_SUCCEEDED:
                prefsEditor.
                        remove("userName").apply();

                prefsEditor.
                        remove("password").apply();

                prefsEditor.
                        remove("isFirstLogin").apply();

                if (AppMain.controller.settings.sendMetricsFrequency > 0)
                {
                    MetricsLoggerService metricsLogger = new MetricsLoggerService();
                    metricsLogger.sendData();
                }

                startUserInit();
                break;

            case LOGON_FAILED:
                if (errorMessage.length() > 0)
                {
                    showFatalDialog(
                            LanguageManager.getMainString("ProgramName"),
                            errorMessage.toString());
                }
                break;
            default:
                break;
        }

    }

    private  void checkPlatform() {
        // A rejected result or a missing platform ends here with a message, and the app is not
        // entered.
        if ((StatusMessages.toResultCode(loginResult) == CommResult.Rejected) || (loginResult == ResultCode.PlatformNotExist)) {
            showMessageDialog(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainStringOrDefault("NoPlatformData", "NoPlatformData"));
            return;
        }
        // This local shadows the platformData field and holds its text.
        String platformData = this.platformData.text;
        // If there is no platform data to be processed, enter directly into the application
        if (StringUtils.isEmpty( platformData)) {
            proceedToApp();
            return;
        }
        Platform plat = Platform.parse(platformData);
        // if we have a platform stored
        if (!StringUtils.isEmpty(AppMain.controller.deviceHandler.getPlatformId())) {
            Platform match = plat;
            // get the stored platform
            if (!AppMain.controller.deviceHandler.getPlatformId().equalsIgnoreCase(plat.getName())) {
                // search for a child matching the stored platform
                Platform[] children = plat.getChildren();
                match = null;
                for (int indx = 0; indx < children.length; indx++) {
                    if (AppMain.controller.deviceHandler.getPlatformId().equalsIgnoreCase(children[indx].getName())) {
                        match = children[indx];
                        break;
                    }
                }
            }
            // if no match has been found
            if (match == null) {
                // change the platform to the new platform data
                AppMain.controller.deviceHandler.setPlatformId(plat.getName());
            } else {
                plat = match;
            }
            // configure the application for the found platform data
            applyPlatform(plat);
            proceedToApp();
            return;
        }
        // if there is no platform selected, and there is a single platform
        if (!plat.hasChildren()) {
            // if there is a single platform
            String selected = plat.getName();
            // A single platform with an empty name is not stored or applied, but the app is still
            // entered.
            if (selected.length() > 0) {
                // store the platform information
                AppMain.controller.deviceHandler.setPlatformId(selected);
                AppMain.controller.commClient.setPlatformName(selected);
                applyPlatform(plat);
            }
            // proceed into the application
            proceedToApp();
            return;
        }
        // if there are multiple children, launch the platform selection dialog
        Intent intent = new Intent(this, PlatformConfig.class);
        intent.putExtra("PLATFORMS", platformData);
        // Request code 3 brings the user's choice back through onActivityResult, which stores it
        // and enters the app.
        startActivityForResult(intent, 3);
    }

    /**
     * Set by the dialog's Accept button on the main thread and read by the waiting thread once
     * syncLock is released.
     */
    private boolean privacyAccepted = false;
    private final Object syncLock = new Object();

    /**
     * Wakes every thread that is waiting on syncLock in askPrivacyAcceptance.
     */
    private void releaseSyncLock() {
        synchronized (syncLock) {
            try {
                syncLock.notifyAll();
            } catch (Exception e) {
                Log.e("MCOktaLogin", "Error in releasing Sync Object", e);
            }
        }
    }

    /**
     * Runs on the worker that startUserInit creates. With no current user, the user id sent is "".
     * platformRunnable is posted even when there is no session, and the fields then keep their
     * earlier values.
     */
    private void authenticateOkta() {

        ClientSession session = AppMain.controller;

        if (session != null) {
            // get the platform data from the server
            String userId = "";
            if(session.getCurrentUser() != null) {
                userId = session.getCurrentUser().getUserName();
            }
            platformData = new StringBox();
            errorMessage = new StringBuilder();
            loginResult = ResultCode.ClientProcessError;
            loginResult = session.obtainPlatforms(userId,                        // userId
                    "Android",           // platformName
                    platformData,        // platformData
                    errorMessage);       // errorMessage
        }

        mainHandler.post(platformRunnable);
    }

    /**
     * Both buttons release the waiting thread. Accept sets the flag before the release, so the
     * waiter reads true; Decline leaves it false.
     */
    private void showPrivacyDialog(String message) {

        final AlertDialog.Builder alertBuilder =
                ProgressDialogHelper.createAlertBuilder(MCOktaLogin.this);
        alertBuilder.setCancelable(false).setTitle(LanguageManager.getMainString("PrivacyTermsText")).setMessage(message).setCancelable(false).setNegativeButton(LanguageManager.getMainString("DeclineText"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                releaseSyncLock();
            }
        }).setPositiveButton(LanguageManager.getMainString("AcceptText"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                privacyAccepted = true;
                releaseSyncLock();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs the same connectivity, session and address checks as startLogon. The worker fetches
     * Okta settings for the controller's stored email, trimmed, and posts the result to
     * handleLoginResult on the main thread.
     */
    public void logonWithEmail(String email) {


        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
        if (!isConnected && offlineBypass==0) {
            showRetryDialog(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainString("InternetConnectionIsRequired"));
        }
        else {



            final ClientSession session = AppMain.controller;

            try {

                if (session == null) {
                    showMessageDialog(
                            LanguageManager.getMainString("ProgramName"),
                            "Session object creation failed");
                    finish();
                    return;
                }

                // Verify the pre-requisites for outbound communication
                String hostIP = session.deviceHandler.getHostIp();
                int serverPort = session.deviceHandler.getHostPort();
                if (hostIP == null || hostIP.length() == 0 || hostIP.equals("0.0.0.0") || serverPort == 0) {
                    showMessageDialog(
                            LanguageManager.getMainString("ProgramName"),
                            LanguageManager.getMainString("InvalidIPorPort"));
                    return;
                }

                createProgressHelper();
                showProgress(LanguageManager.getMainString("LoggingOn"));

                if (loginThread != null && loginThread.isAlive()) {
                    try {
                        loginThread.waitForExit();
                    } catch (Exception e) {
                        Thread.sleep(10);
                    }
                }

                loginThread = new FormBridge(new Runnable() {
                    public void run() {

                        StringBuilder errMessage = new StringBuilder();
                        StringBuilder oktaUrl = new StringBuilder();
                        ResultCode rc = session.fetchOktaSettings(AppMain.controller.userEmail.trim(), true, true, oktaUrl, errMessage);

                        messageHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleLoginResult(rc, oktaUrl, errMessage);
                            }
                        });
                    }
                });

                loginThread.setTarget(this);
                loginThread.setFormSession(session);
                session.setWireHost(loginThread);
                loginThread.start();

            } catch (final Exception ex) {
            }
        }
    }


    /**
     * Bound to the main thread when the activity is built. It carries both posted runnables and
     * message code 5, which shows the privacy dialog with the message object's text; other codes
     * are ignored.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    showPrivacyDialog(msg.obj.toString());
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 3: {
                String selected = "";
                try {
                    // A cancelled selection can deliver a null intent, which throws here; the
                    // catch leaves selected empty, and it then falls back to "Android".
                    selected = intent.getStringExtra("SELECTED");
                }
                catch(Exception ex) { }
                // select the Android platform if nothing is selected
                if (StringUtils.isEmpty(selected)) {
                    selected = "Android";
                }
                // store the selected platform
                AppMain.controller.deviceHandler.setPlatformId(selected);
                AppMain.controller.deviceHandler.save();
                AppMain.controller.commClient.setPlatformName(selected);
                // proceed into the application
                proceedToApp();
                return;
            }
            case 55: {
                // Only a cancelled result for code 55 starts the GPS monitor, using the polling
                // and reporting frequencies from the session settings.
                if (resultCode == RESULT_CANCELED) {
                    SecurityProfile prof = AppMain.controller.settings;
                    GPSMonitorService.start(MCOktaLogin.this, prof.locationPollingFrequency, prof.locationReportingFrequency);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Finishes explicitly after the default back handling.
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        RelativeLayout loginBackground;

        // Only layouts whose is_xlarge_tablet string is "Yes" swap the background by orientation;
        // other devices keep it as it is.
        if (getString(R.string.is_xlarge_tablet).equals("Yes")) {
            loginBackground = (RelativeLayout) findViewById(R.id.RelativeLayout01);

            switch (configuration.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    loginBackground.setBackgroundResource(R.drawable.loginnologo_land);
                    break;
                default:
                    loginBackground.setBackgroundResource(R.drawable.loginnologo);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Release the wake-lock
        if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld())
            AppMain.wakeLock.release();

        super.onDestroy();

        // If we are being recreated rather than closed
        if (!isFinishing())
        {
            // stop the inactivity thread
            if (AppMain.inactivityTimer != null)
            {
                AppMain.inactivityTimer.stopTimer();
            }

            // Wait for the background thread to exit
            while (AppMain.inactivityTimer != null &&
                    AppMain.inactivityTimer.isAlive());

            // A recreated instance is finished, so no second copy of this screen continues.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back moves the whole task to the background instead of closing this screen; Menu is
        // consumed with no effect; every other key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;

        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The progress dialog is dismissed so it is not left over while the activity is paused.
        if (progressHelper != null)
            ProgressDialogHelper.forceDismiss();

    }

    /**
     * Blocks the calling thread until the Accept or Decline button calls releaseSyncLock. The
     * dialog is shown through messageHandler on the main looper, so this must not be called on
     * the main thread or it never returns. The flag is cleared first, so Decline yields false.
     */
    @Override
    public boolean askPrivacyAcceptance(String privacyTerms) {
        privacyAccepted = false;
        Message msg = Message.obtain();
        msg.what = 5;
        msg.obj = privacyTerms;
        messageHandler.sendMessage(msg);
        // Block until the user accepts or declines the privacy terms
        synchronized (syncLock) {
            try {
                syncLock.wait();
            } catch (Exception e) {
            }
        }
        return privacyAccepted;
    }

    /**
     * Off the main thread, resets the session badge count and checks user notifications. The
     * three null parameters passed in are not read.
     */
    private static class PrefetchTask extends
            AsyncTask<Void, Void, Void>
    {
        // Runs on the background thread
        protected Void doInBackground(Void... params)
        {
            // Resets the shared badge count to 0 before checking for user notifications.
            ClientSession.badgeCount = 0;

            NotificationMessageStore messageStore = new NotificationMessageStore();
            messageStore.checkUserNotifications();

            return null;
        }
    }

    /**
     * Holds the activity through a weak reference, so a pending task does not keep a finished
     * activity alive.
     */
    private static class LaunchAppTask extends AsyncTask
    {
        WeakReference<MCOktaLogin> activityRef;

        public LaunchAppTask(MCOktaLogin activity)
        {
            activityRef = new WeakReference<MCOktaLogin>(activity);
        }
        @Override
        protected Object doInBackground(Object[] args)
        {

            // Selects the active device off the main thread before the app screen opens.
            AppMain.customAppResourceHandler.selectActiveDevice();
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            MCOktaLogin activity = activityRef.get();

            // If the activity is already gone, the result is dropped and no screen opens.
            if (activity != null)
            {
                activity.stopProgress();

                activity.startActivity(new Intent(activity, ClientAppScreenImpl.class));
                activity.finish();

                activity.overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
            }

        }

        @Override
        protected void onPreExecute()
        {
            MCOktaLogin activity = activityRef.get();
            // Runs on the main thread before the background work begins, so the progress display
            // covers the device selection.
            activity.showProgress("Loading Application");
        }
    }

}
