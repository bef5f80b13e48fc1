/*
 * Runs a SAML single sign-on in an embedded WebView, then logs the user on to the host, picks a
 * platform and opens the app's main screen. For a new user, onCreate clears cookies and loads the
 * SAML URL from the intent. When a finished page's URL contains "saml=", the token's "jti" claim
 * is read and startLogin runs performLogon on a FormBridge worker, which posts the LogonResult
 * back through mainHandler. On success, startSessionSetup fetches platforms on another worker,
 * checkPlatform chooses one or asks for one, and proceedToApp restarts the inactivity timer and
 * launches the next screen. For an inactivity re-login, handleSamlUrl fetches identity-provider
 * settings and restarts this activity with a fresh SAML URL. Workers and the UI thread share
 * fields such as responseBuffer, logonResult and platformInfo, and askPrivacyAcceptance blocks its
 * caller on syncLock until the privacy dialog is answered.
 */
package com.brinetia.mobileclient.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;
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

import app.cache.SecurityProfile;
import app.core2.InactivityTimer;
import app.definition.FormBridge;
import app.dialog.ProgressDialogHelper;
import app.drawing.FileStore;
import app.language.LanguageManager;
import app.notifications.NotificationMessageStore;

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

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;

/**
 * Builds on MCActivity for progressHelper, createProgressHelper, showProgress and stopProgress,
 * and overrides its askPrivacyAcceptance.
 */
public class MCSAMLLogin extends MCActivity {

    private WebView webView;
    private Button closeButton;
    private LogonResult logonResult;
    /**
     * Current background worker. startLogin and handleSamlUrl wait for a live one to exit before
     * replacing it, and each new one is registered as the session's wire host.
     */
    private FormBridge workerThread = null;
    /**
     * Created during activity construction on the main thread, so runnables posted here from
     * workers run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Stays 0 until the user presses OK on the connection error dialog. Once it is 1, startLogin
     * and handleSamlUrl skip the connectivity check and go ahead even when still offline.
     */
    private int retried = 0;
    /**
     * Filled by obtainPlatforms on the worker thread and read by checkPlatform after the post to
     * the UI thread.
     */
    private StringBox platformInfo = null;
    private AlertDialog alertDlg;
    /**
     * Replaced by each worker before a host call. After a failed logon, its text is shown as the
     * failure message.
     */
    private StringBuilder responseBuffer;
    /**
     * jwtId comes from the token's "jti" claim; emailId and samlUrl come from the launching
     * intent's extras.
     */
    private String jwtId,emailId,samlUrl;
    /**
     * Stays logintypeUserNew when the intent carries no extras.
     */
    private MCLogin.LoginPurpose loginType = MCLogin.LoginPurpose.logintypeUserNew;
    /**
     * Preset to a process error so checkPlatform never reads a stale success from an earlier
     * fetch.
     */
    private ResultCode platformResult = ResultCode.ClientProcessError;
    /**
     * Written on the UI thread by the privacy dialog and read by the thread waiting in
     * askPrivacyAcceptance after it is notified.
     */
    private boolean privacyAccepted = false;
    private final Object syncLock = new Object();
    /**
     * The editor is used only on a successful logon, to drop stored credential entries.
     */
    SharedPreferences prefs = FileStore.getPreferences();
    SharedPreferences.Editor prefsEditor = prefs.edit();

    /**
     * Posted to mainHandler so onLogonResult, which touches dialogs, runs on the UI thread.
     */
    final Runnable logonResultHandler = new Runnable() {
        @Override
        public void run() {
            onLogonResult();
        }
    };
    /**
     * Posted to mainHandler after the platform fetch so checkPlatform runs on the UI thread.
     */
    final Runnable platformCheckHandler = new Runnable() {
        @Override
        public void run() {
            checkPlatform();
        }
    };

    /**
     * Non-cancelable connection error. OK sets retried to 1 and repeats the step that failed:
     * handleSamlUrl for an inactivity login, startLogin otherwise. Because retried is now 1, the
     * repeat skips the connectivity check.
     */
    private void showErrorDialog(String title, String message) {

        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(MCSAMLLogin.this);
        builder.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        retried = 1;
                        if (loginType == MCLogin.LoginPurpose.logintypeInactivity) {
                            handleSamlUrl(AppMain.controller.userEmail);
                        } else {
                            startLogin();
                        }
                    }
                });
        alertDlg = builder.create();
        alertDlg.setIcon(R.drawable.dsilogo);
        alertDlg.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_okta_login);

        TextView title = findViewById(R.id.login_title);
        title.setText(LanguageManager.getMainString("ProgramName"));

        closeButton = findViewById(R.id.close);
        webView = findViewById(R.id.webView);

        // JavaScript is turned on so the identity provider's sign-in pages can run in the WebView.
        webView.getSettings().setJavaScriptEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loginType = (MCLogin.LoginPurpose) extras.getSerializable("loginPurpose");
            emailId = extras.getString("EMAIL_ID");
            samlUrl = extras.getString("SAML_URL");
        }

        // An inactivity re-login hides the close button and asks the host for a new SAML request
        // URL instead of loading one from the intent.
        if (loginType == MCLogin.LoginPurpose.logintypeInactivity) {
            closeButton.setVisibility(View.INVISIBLE);
            handleSamlUrl(AppMain.controller.userEmail);
        } else if (loginType == MCLogin.LoginPurpose.logintypeUserNew) {
            // A new login clears all cookies first, so no earlier sign-in cookies are sent with
            // the SAML request.
            CookieManager.getInstance().removeAllCookie();
            webView.loadUrl(samlUrl);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // For a URL ending in "?saml=h.p.s", the text after the first "=" in the whole
                // URL, here "h.p.s", is taken as the token.
                if (view.getUrl().contains("saml=")) {
                    String jwt = view.getUrl().substring(view.getUrl().indexOf("=") + 1);
                    // If decoding or parsing fails, jwtId keeps its earlier value (null on first
                    // use) and the logon still starts.
                    try {
                        String payload = decodeJwtPayload(jwt);
                        JSONObject jsonObject = new JSONObject(String.valueOf(payload));
                        jwtId = jsonObject.getString("jti");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Hides the page and detaches this client so later page loads cannot trigger a
                    // second logon, then starts the host logon.
                    webView.setVisibility(View.INVISIBLE);
                    view.setWebViewClient(null);
                    startLogin();
                } else if (view.getTitle().contains("Extra Verification")) {
                    /* Look for Saml2 Request URL */
                    handleSamlUrl(AppMain.controller.userEmail);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            // Loads every navigation inside this WebView instead of handing it to an outside
            // browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // Close abandons SSO, clears cookies and goes back to MCLogin.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToLogin();
            }
        });
    }
    /**
     * Splits the token on dots, logs the decoded first segment, and returns the second segment
     * decoded as UTF-8 text. A token with no dot throws ArrayIndexOutOfBoundsException, which the
     * caller in onPageFinished catches.
     */
    public static String decodeJwtPayload(String jwt) {
        String[] parts = jwt.split("\\.");
        Log.d("JWT_DECODED", "Header: " + base64UrlDecode(parts[0]));
        return base64UrlDecode(parts[1]);
    }

    private static String base64UrlDecode(String input) {
        // URL_SAFE makes the decoder read '-' and '_' in place of '+' and '/'.
        byte[] bytes = Base64.decode(input, Base64.URL_SAFE);
        return new String(bytes, StandardCharsets.UTF_8);
    }
    /**
     * Runs on the worker. It clears logonPending, then logs on with the email, a null password and
     * the JWT id, and the host's message text goes into responseBuffer.
     */
    private LogonResult performLogon() {
        ClientSession session = AppMain.controller;
        session.logonPending = false;
        return session.performLogon(emailId, null, jwtId, responseBuffer);
    }

    /**
     * Order matters here. It resets the badge count in the background, starts the session only if
     * none is established yet, sets RESULT_OK, and then replaces the inactivity timer. The old
     * timer is stopped and its thread spun on until it ends, so a single timer thread runs. The
     * new one takes its idle and logoff timeouts from the session settings.
     */
    private void proceedToApp() {
                ClientSession session = AppMain.controller;
                resetState();
                if (session.sessionEstablished == false) {
                    session.startSession(emailId, null, responseBuffer);
                }
                setResult(RESULT_OK);

                if (AppMain.inactivityTimer != null) {
                    AppMain.inactivityTimer.stopTimer();
                }
                while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
                }

                AppMain.inactivityTimer = new InactivityTimer();
                AppMain.inactivityTimer.setIdleTimeout(AppMain.controller.settings.deviceInactivityTimeoutSeconds);
                AppMain.inactivityTimer.setLogoffTimeout(AppMain.controller.settings.sessionInactivityTimeoutSeconds);
                AppMain.inactivityTimer.start();
                // Custom apps first select their active device in LoadAppTask. Other apps go
                // straight to AppMainScreen with the translucent transition.
                if (ServiceRegistry.logger.isCustomApp()) {
                    new LoadAppTask(this).execute();
                } else {
                    startActivity(new Intent(this, AppMainScreen.class));
                    finish();
                    overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
                }

    }
    /**
     * With a controller present, platforms are fetched on a FormBridge worker that ends in
     * checkPlatform. With no controller, it goes straight to proceedToApp.
     */
    private void startSessionSetup() {
        if (AppMain.controller != null) {
            workerThread = new FormBridge(new Runnable() {
                @Override
                public void run() {
                    fetchSessionInfo();
                }
            });
            workerThread.setTarget(this);
            workerThread.setFormSession(AppMain.controller);
            AppMain.controller.setWireHost(workerThread);
            workerThread.start();
        } else {
            proceedToApp();
        }
    }
    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MCLogin forward and closes the activities above
     * it. Cookies are cleared first, so the next SSO starts fresh.
     */
    private void returnToLogin(){
        CookieManager.getInstance().removeAllCookie();
        Intent logOut = new Intent(getBaseContext(), MCLogin.class);
        logOut.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(logOut);
        finish();
    }

    /**
     * Informational only: OK just dismisses. Callers that also call finish close this screen while
     * the dialog is shown.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(this);
        builder.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDlg = builder.create();
        alertDlg.setIcon(R.drawable.dsilogo);
        alertDlg.show();
    }

    /**
     * OK returns to MCLogin the same way returnToLogin does, but leaves the WebView cookies in
     * place.
     */
    private void showLogonFailedDialog(String title, String message) {
        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(this);
        builder.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent logOut = new Intent(getBaseContext(), MCLogin.class);
                        logOut.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(logOut);
                        finish();
                    }
                });
        alertDlg = builder.create();
        alertDlg.setIcon(R.drawable.dsilogo);
        alertDlg.show();
    }

    /**
     * Runs on the UI thread. On OK it reads "Saml2RequestUrl", stores it on the controller and
     * restarts this activity as a new-user login with that URL. Unparseable output returns to
     * MCLogin. Any other result code only stops the progress display.
     */
    private void handleSamlResponse(ResultCode resultCode, StringBuilder output, StringBuilder error) {
        this.stopProgress();
        if (resultCode == ResultCode.OK) {
            JSONObject obj;
            String saml2RequestUrl = null;
            try {
                obj = new JSONObject(String.valueOf(output));
                saml2RequestUrl = obj.getString("Saml2RequestUrl");
            } catch (JSONException e) {
                e.printStackTrace();
                returnToLogin();
                return;
            }
            AppMain.controller.samlRequestUrl = saml2RequestUrl;

            Intent intent = new Intent(getBaseContext(), MCSAMLLogin.class);
            intent.putExtra("EMAIL_ID",AppMain.controller.userEmail);
            intent.putExtra("SAML_URL", saml2RequestUrl);
            intent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Resets the static badge count and refreshes user notifications off the UI thread.
     */
    private static class PrepareTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ClientSession.badgeCount = 0;

            NotificationMessageStore msgStore = new NotificationMessageStore();
            msgStore.checkUserNotifications();

            return null;
        }
    }

    /**
     * Holds the activity weakly so a pending task does not keep a destroyed screen in memory.
     */
    private static class LoadAppTask extends AsyncTask {

        WeakReference<MCSAMLLogin> activity;
        public LoadAppTask(MCSAMLLogin aThis){
            activity = new WeakReference<>(aThis);

        }
        protected Object doInBackground(Object[] params) {
            // Selecting the active device runs in the background; the screen switch waits for
            // onPostExecute on the UI thread.
            AppMain.customAppResourceHandler.selectActiveDevice();
            return null;
        }

        protected void onPostExecute(Object param) {
            MCSAMLLogin act = activity.get();
            // Skipped when the activity has been collected, so nothing is started from a dead
            // screen.
            if (act != null) {
                act.stopProgress();
                act.startActivity(new Intent(act, ClientAppScreenImpl.class));
                act.finish();
                act.overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
            }
        }

        protected void onPreExecute() {
            MCSAMLLogin act = activity.get();
            act.showProgress("Loading Application");
        }
    }
    /**
     * Same connectivity rule as handleSamlUrl: offline on the first try shows the retry dialog. An
     * inactivity login never calls the host here. It closes the screen, restarts the inactivity
     * timer and returns. A new login first checks the stored host settings.
     */
    private void startLogin() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if (!isConnected && retried == 0) {
                    showErrorDialog(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainString("InternetConnectionIsRequired"));
                } else {
                    ClientSession session = AppMain.controller;
                    /* Interrupted from timeout - so just put back up log on dialog */
                    if (loginType == MCLogin.LoginPurpose.logintypeInactivity) {

                        if (progressHelper != null) {
                            ProgressDialogHelper.forceDismiss();
                        }

                        finish();
                        if (AppMain.inactivityTimer != null) {
                            AppMain.inactivityTimer.stopTimer();
                        }
                        while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
                        }
                        AppMain.inactivityTimer = new InactivityTimer();
                        AppMain.inactivityTimer.setIdleTimeout(AppMain.controller.settings.deviceInactivityTimeoutSeconds);
                        AppMain.inactivityTimer.setLogoffTimeout(AppMain.controller.settings.sessionInactivityTimeoutSeconds);
                        AppMain.inactivityTimer.start();
                        return;
                    } else if (loginType == MCLogin.LoginPurpose.logintypeUserNew) {
                        try {

                            if (session != null) {
                                String host = session.deviceHandler.getHostIp();
                                int port = session.deviceHandler.getHostPort();
                                if (host == null || host.length() == 0
                                        || host.equals("0.0.0.0") || port == 0) {
                                    showMessageDialog(LanguageManager.getMainString("ProgramName"),
                                            LanguageManager.getMainString("InvalidIPorPort"));
                                } else {
                                    createProgressHelper();
                                    showProgress(LanguageManager.getMainString("LoggingOn"));
                                    // Waits for any earlier worker to end before replacing it. If
                                    // the wait throws, it sleeps 10 ms and goes on anyway.
                                    if (workerThread != null && workerThread.isAlive()) {
                                        try {
                                            workerThread.waitForExit();
                                        } catch (Exception ignore) {
                                            Thread.sleep(10);
                                        }
                                    }
                                    workerThread = new FormBridge(new Runnable() {
                                        @Override
                                        public void run() {
                                            responseBuffer = new StringBuilder();
                                            ClientSession session = AppMain.controller;
                                            // Saves and restores inLogon around the logon, so a
                                            // flag that was already set stays set afterwards.
                                            boolean priorInLogon = session.inLogon;
                                            session.inLogon = true;
                                            logonResult = performLogon();
                                            AppMain.controller.inLogon = priorInLogon;
                                            // The result is posted before the debug logging, so
                                            // the UI can react without waiting for it.
                                            mainHandler.post(logonResultHandler);
                                            if (AppMain.controller.getCurrentUser() != null) {
                                                DebugLog.logMessage("userId", AppMain.controller.getCurrentUser().getUserName());
                                            }
                                            DebugLog.logMessage("hostIP", AppMain.controller.deviceHandler.getHostIp());
                                            DebugLog.logMessage("hostPort", Integer.toString(AppMain.controller.deviceHandler.getHostPort()));
                                            DebugLog.logMessage("commTimeout", Integer.toString(AppMain.controller.deviceHandler.getCommTimeOut()));
                                            DebugLog.logMessage("hostHttpPort", Integer.toString(AppMain.controller.deviceHandler.getHostHttpPort()));

                                        }
                                    });
                                    workerThread.setTarget(this);
                                    workerThread.setFormSession(session);
                                    session.setWireHost(workerThread);
                                    workerThread.start();

                                }
                            } else {
                                showMessageDialog(LanguageManager.getMainString("ProgramName"),
                                        "Session object creation failed");
                                finish();
                            }
                        } catch (Exception e) {
                            Log.d("SAMLERROR Handle threaded login", String.valueOf(e));
                        }
                    }
                }
    }
    /**
     * Copies the platform's getExtraTwo value into the host IP and getExtraOne into the device
     * name, then persists the device settings.
     */
    private void applyPlatform(Platform platform) {
        AppMain.controller.deviceHandler.setHostIp(platform.getExtraTwo());
        AppMain.controller.deviceHandler.setDeviceName(platform.getExtraOne());
        AppMain.controller.deviceHandler.save();
    }

    private void resetState() {
        // use an async task to reset the badge count for logon
        PrepareTask task = new PrepareTask();
        // Only starts PrepareTask; callers do not wait for the badge reset to finish.
        task.execute((Void) null, (Void) null, null);
    }

    /**
     * Runs on the UI thread after the logon worker posts. Success removes the stored userName,
     * password and isFirstLogin entries, sends metrics when sendMetricsFrequency is above zero,
     * and moves on to platform setup. Failure shows a dialog only when the host returned text;
     * with an empty buffer, or any other result, the progress just stops and the user stays on
     * this screen.
     */
    private void onLogonResult() {
        this.stopProgress();

        switch (logonResult) {
            case LOGON_SUCCEEDED:

                prefsEditor.remove("userName").apply();
                prefsEditor.remove("password").apply();
                prefsEditor.remove("isFirstLogin").apply();
                //Send Metrics Data
                if (AppMain.controller.settings.sendMetricsFrequency > 0) {
                    new MetricsLoggerService().sendData();
                }
                startSessionSetup();
                break;
            case LOGON_FAILED:
                if (responseBuffer.length() > 0) {
                    showLogonFailedDialog(LanguageManager.getMainString("ProgramName"), responseBuffer.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the worker. With no current user it asks for platforms with an empty user name. The
     * post to platformCheckHandler happens even when there is no session.
     */
    private void fetchSessionInfo() {
        ClientSession session = AppMain.controller;
        if (session != null) {
            String username = "";
            if(session.getCurrentUser()!=null){
                username = session.getCurrentUser().getUserName();
            }
            platformInfo = new StringBox();
            responseBuffer = new StringBuilder();
            platformResult = ResultCode.ClientProcessError;
            platformResult = session.obtainPlatforms(username, "Android", platformInfo, responseBuffer);
        }
        mainHandler.post(platformCheckHandler);
    }

    /**
     * A rejected fetch or PlatformNotExist shows a message and stops here. Empty platform text
     * goes straight on. Otherwise the text parses into a root platform with children, and any
     * saved platform id is matched against the root and then its direct children only. Example:
     * saved "Tablet" with a root "Android" that has children "Phone" and "Tablet" applies
     * "Tablet". Saved "Old" matches nothing, so the saved id becomes "Android" and the root is
     * applied.
     */
    private void checkPlatform() {
        if (StatusMessages.toResultCode(platformResult) == CommResult.Rejected || platformResult == ResultCode.PlatformNotExist) {
            showMessageDialog(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainStringOrDefault("NoPlatformData", "NoPlatformData"));
        } else {
            String platformText = platformInfo.text;
            if (StringUtils.isEmpty(platformText)) {
                proceedToApp();
            } else {
                Platform lowest = null;
                Platform highest = Platform.parse(platformText);
                if (!StringUtils.isEmpty(AppMain.controller.deviceHandler.getPlatformId())) {
                    // If we have a platform saved but it no longer exists in the list just save the top level one
                    if (!AppMain.controller.deviceHandler.getPlatformId().equalsIgnoreCase(highest.getName())) {
                        Platform[] platforms = highest.getChildren();
                        for (int i = 0; i < platforms.length; i++) {
                            if (AppMain.controller.deviceHandler.getPlatformId().equalsIgnoreCase(platforms[i].getName())) {
                                lowest = platforms[i];
                                break;
                            }
                        }
                    } else {
                        lowest = highest;
                    }
                    if (lowest == null) {
                        AppMain.controller.deviceHandler.setPlatformId(highest.getName());
                    } else {
                        highest = lowest;
                    }
                    applyPlatform(highest);
                    proceedToApp();
                } else {
                    /* If the top level parent has no children - use it */
                    if (!highest.hasChildren()) {
                        if (highest.getName().length() > 0) {
                            AppMain.controller.deviceHandler.setPlatformId(highest.getName());
                            AppMain.controller.commClient.setPlatformName(highest.getName());
                            applyPlatform(highest);
                        }
                        proceedToApp();
                    } else {
                        Intent intent = new Intent(this, PlatformConfig.class);
                        intent.putExtra("PLATFORMS", platformText);
                        startActivityForResult(intent, 3);
                    }
                }
            }
        }
    }

    /**
     * Wakes the thread blocked in askPrivacyAcceptance. notifyAll needs the monitor, hence the
     * synchronized block.
     */
    private void notifySyncLock() {
        synchronized (syncLock) {
            try {
                syncLock.notifyAll();
            } catch (Exception e) {
                Log.e("MCSAMLLogin", "Error in releasing Sync Object", e);
            }
        }
    }
    /**
     * Message code 5, sent by askPrivacyAcceptance, shows the privacy dialog with msg.obj as its
     * text.
     */
    final private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 5) {
                showPrivacyDialog(msg.obj.toString());
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Decline leaves privacyAccepted false. Accept sets it to true before notifying, so the woken
     * thread reads the answer. Either button releases the waiting thread.
     */
    private void showPrivacyDialog(String privacyTerms) {
        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(this);
        builder.setCancelable(false)
                .setTitle(LanguageManager.getMainString("PrivacyTermsText"))
                .setMessage(privacyTerms)
                .setCancelable(false)
                .setNegativeButton(LanguageManager.getMainString("DeclineText"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        notifySyncLock();
                    }
                })
                .setPositiveButton(LanguageManager.getMainString("AcceptText"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        privacyAccepted = true;
                        notifySyncLock();
                    }
                });
        alertDlg = builder.create();
        alertDlg.show();
    }

    /**
     * Asks the host on a worker for the identity-provider settings of
     * AppMain.controller.userEmail, trimmed, using the same connectivity and host checks as
     * startLogin. The answer is posted through messageHandler to handleSamlResponse on the UI
     * thread.
     */
    public void handleSamlUrl(String username) {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected && retried == 0) {
            showErrorDialog(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainString("InternetConnectionIsRequired"));
        } else {
            ClientSession session = AppMain.controller;
            try {

                if (session != null) {
                    String host = session.deviceHandler.getHostIp();
                    int port = session.deviceHandler.getHostPort();
                    if (host == null || host.length() == 0
                            || host.equals("0.0.0.0") || port == 0) {
                        showMessageDialog(LanguageManager.getMainString("ProgramName"),
                                LanguageManager.getMainString("InvalidIPorPort"));
                    } else {
                        createProgressHelper();
                        showProgress(LanguageManager.getMainString("LoggingOn"));
                        if (workerThread != null && workerThread.isAlive()) {
                            try {
                                workerThread.waitForExit();
                            } catch (Exception ignore) {
                                Thread.sleep(10);
                            }
                        }
                        workerThread = new FormBridge(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder response = new StringBuilder();
                                StringBuilder error = new StringBuilder();;
                                ResultCode resultCode = session.fetchSamlIdpSettings(AppMain.controller.userEmail.trim(), true, true, response, error);
                                messageHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleSamlResponse(resultCode, response, error);
                                    }
                                });
                            }
                        });
                        workerThread.setTarget(this);
                        workerThread.setFormSession(session);
                        session.setWireHost(workerThread);
                        workerThread.start();
                    }
                } else {
                    showMessageDialog(LanguageManager.getMainString("ProgramName"),
                            "Session object creation failed");
                    finish();
                }
            } catch (Exception e) {
                Log.d("SAMLERROR handle saml url", String.valueOf(e));
            }
        }
    }

    /**
     * Code 55: a cancelled result starts GPS monitoring with the polling and reporting frequencies
     * from the security profile. Code 3: the platform chosen in PlatformConfig is stored and logon
     * continues.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 55:
                if (resultCode == RESULT_CANCELED) {
                    SecurityProfile s = AppMain.controller.settings;
                    GPSMonitorService.start(this, s.locationPollingFrequency, s.locationReportingFrequency);
                }
                break;
            case 3:
                String platform = "";
                try {
                    // With null data this throws, the catch leaves the value empty, and the
                    // default below applies.
                    platform = data.getStringExtra("SELECTED");
                } catch (Exception e) {
                }
                // An empty choice falls back to "Android" as the platform id and name.
                if (StringUtils.isEmpty(platform)) {
                    platform = "Android";
                }
                AppMain.controller.deviceHandler.setPlatformId(platform);
                AppMain.controller.deviceHandler.save();
                AppMain.controller.commClient.setPlatformName(platform);
                proceedToApp();
                break;

            }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Only when the is_xlarge_tablet string is "Yes": landscape gets the landscape background, any
     * other orientation gets the portrait one.
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getString(R.string.is_xlarge_tablet).equals("Yes")) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayout01);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layout.setBackgroundResource(R.drawable.loginnologo_land);
            } else {
                layout.setBackgroundResource(R.drawable.loginnologo);
            }
        }
    }

    /**
     * Releases the shared wake lock if it is held. isFinishing is read before super.onDestroy.
     * When the activity is destroyed without finishing, the inactivity timer is stopped and its
     * thread spun on until it ends.
     */
    @Override
    protected void onDestroy() {
        PowerManager.WakeLock wl = AppMain.wakeLock;
        if (wl != null && wl.isHeld()) {
            AppMain.wakeLock.release();
        }
        boolean finishing = isFinishing();
        super.onDestroy();
        if (!finishing) {
            if (AppMain.inactivityTimer != null) {
                AppMain.inactivityTimer.stopTimer();
            }
            while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
            }
            finish();
        }
    }

    /**
     * Back sends the whole task to the background instead of closing this screen, and Menu is
     * consumed. Other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return false;
    }

    /**
     * Force-dismisses any progress dialog so it does not stay open while the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (progressHelper != null) {
            ProgressDialogHelper.forceDismiss();
        }
    }

    /**
     * Blocks the calling thread until the user answers the privacy dialog, then returns the
     * answer. It must run off the UI thread, because the dialog is shown by a message to the
     * main-thread messageHandler. An exception during the wait is ignored, and the current flag
     * (false unless accepted) is returned.
     */
    @Override
    public boolean askPrivacyAcceptance(String privacyTerms) {
        privacyAccepted = false;
        Message msg = Message.obtain();
        msg.what = 5;
        msg.obj = privacyTerms;
        messageHandler.sendMessage(msg);
        synchronized (syncLock) {
            try {
                syncLock.wait();
            } catch (Exception e) {
            }
        }
        return privacyAccepted;
    }

}
