/*
 * Collects a user ID, checks connectivity and the configured server, then asks the shared session
 * for SAML identity-provider settings on a background FormBridge thread. When that request
 * succeeds, it opens MCSAMLLogin with the returned request URL. onCreate binds the views, wires
 * the listeners, sets the localized labels and installs an uppercase input filter. The OK button
 * and the Enter key both call attemptLogin, whose worker posts its result through the handler to
 * onLoginResult on the main thread. State is shared through AppMain.controller and the
 * skipInternetCheck flag.
 */
package com.brinetia.mobileclient.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.definition.FormBridge;
import app.dialog.ProgressDialogHelper;
import app.language.LanguageManager;
import app.license.ResultCode;
import session.ClientSession;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import util.ServiceRegistry;

public class MCSAMLEmailID extends MCActivity {

    private Button okButton, backButton;
    private EditText userIdField;
    private TextView userIdLabel;
    private AlertDialog alertDialog;
    /**
     * Starts at 0 and becomes 1 once the user acknowledges the retry dialog; nothing here resets
     * it, so every later attempt in this activity skips the connectivity check.
     */
    private int skipInternetCheck = 0;
    /**
     * Holds the most recent worker so attemptLogin can wait for one still running before replacing
     * it.
     */
    private FormBridge loginThread = null;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; the worker
     * uses it to deliver results back to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Non-cancelable dialog whose OK sets skipInternetCheck and immediately retries, letting the
     * login go ahead even though no connection was detected.
     */
    private void showRetryDialog(String title, String message) {
        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(this);

        builder.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        skipInternetCheck = 1;
                        attemptLogin();
                    }
                });

        alertDialog = builder.create();
        alertDialog.setIcon(R.drawable.dsilogo);
        alertDialog.show();
    }

    private void addUppercaseFilter() {
        InputFilter uppercaseFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Scans only the newly inserted range; unless a lowercase character is found, the
                // method falls through to return null, which keeps the input unchanged.
                for (int i = start; i < end; i++) {
                    if (Character.isLowerCase(source.charAt(i))) {
                        // Copies the whole inserted range rather than just the lowercase
                        // character, so pasting "ab1" is replaced by "AB1" in one step.
                        char[] v = new char[end - start];
                        TextUtils.getChars(source, start, end, v, 0);
                        String out = new String(v).toUpperCase(Locale.US);
                        // Spans on the source text are copied onto the replacement so they are not
                        // lost when the text is swapped.
                        if (source instanceof Spanned) {
                            SpannableString sp = new SpannableString(out);
                            TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                            return sp;
                        } else {
                            return out;
                        }
                    }
                }
                return null;
            }
        };

        // Appends to the filters already on the field instead of replacing them, so any filter set
        // in the layout keeps applying.
        List<InputFilter> list = new ArrayList<>(Arrays.asList(userIdField.getFilters()));
        list.add(uppercaseFilter);
        InputFilter[] filters = list.toArray(new InputFilter[list.size()]);
        userIdField.setFilters(filters);
    }

    private void bindViews() {
        okButton = (Button) findViewById(R.id.buttonTCLoginOK);
        backButton = (Button) findViewById(R.id.buttonTCLoginBack);
        userIdField = (EditText) findViewById(R.id.editTextTCLoginUserId);
        userIdLabel = (TextView) findViewById(R.id.textViewTCLoginLableUserId);
    }

    /**
     * Same dialog shape as showRetryDialog, but OK only dismisses it without retrying.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(this);

        builder.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });

        alertDialog = builder.create();
        alertDialog.setIcon(R.drawable.dsilogo);
        alertDialog.show();
    }

    /**
     * Always runs on the main thread via the handler; a non-OK result only stops the progress
     * indicator and shows nothing.
     */
    private void onLoginResult(ResultCode resultCode, StringBuilder responseString, StringBuilder challenge) {
        stopProgress();

        if (resultCode == ResultCode.OK) {
            String oktaUrl = null;
            try {
                // If parsing or the key lookup fails, the exception is printed and oktaUrl stays
                // null, and that null is still stored and passed on below.
                JSONObject responseStructure = new JSONObject(String.valueOf(responseString));
                oktaUrl = responseStructure.getString("Saml2RequestUrl");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Trimmed the same way as the value sent by the worker, so the stored ID matches the
            // request.
            String emailId = userIdField.getText().toString().trim();

            ClientSession currentSession = AppMain.controller;

            // Kept in the session as well as in the intent extras, so MCSAMLLogin can read either.
            currentSession.pendingSamlUrl = oktaUrl;
            currentSession.pendingEmailId = emailId;

            Intent intent = new Intent(getBaseContext(), MCSAMLLogin.class);
            intent.putExtra("EMAIL_ID", emailId);
            intent.putExtra("SAML_URL", oktaUrl);
            intent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
            startActivity(intent);
            // Finishing removes this screen, so Back from the SAML login does not return here.
            finish();
        }
    }

    private void setLocalizedLabels() {
        userIdLabel.setText(LanguageManager.getMainString("EnterUserID"));
        okButton.setText(LanguageManager.getMainString("OK"));
    }

    private void setClickListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    attemptLogin();
                } catch (Exception e) {
                    ServiceRegistry.logger.logError(2, "OK Button Click :", e);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent login_i = new Intent(getBaseContext(), MCLogin.class);
                // If MCLogin is already in the task, the activities above it are cleared instead
                // of a second copy being stacked.
                login_i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(login_i);
                finish();
            }
        });
    }

    /**
     * Checks run in a fixed order: non-empty ID, connectivity (unless skipped), a session, then
     * host and port; only after all pass is progress shown and a worker started.
     */
    public void attemptLogin() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        boolean internetAvailable = activeNetwork != null && activeNetwork.isConnected();

        // A field that is empty once trimmed is rejected here, matching the value actually sent.
        if (userIdField.getText().toString().trim().length() <= 0) {
            showMessage(LanguageManager.getMainString("UserIDRequired"), LanguageManager.getMainString("ProgramName"));
            return;
        }

        // Offline with the check not yet skipped: the retry dialog is shown and this attempt ends;
        // its OK re-enters this method.
        if (!internetAvailable && skipInternetCheck == 0) {
            showRetryDialog(LanguageManager.getMainString("ProgramName"),
                    LanguageManager.getMainString("InternetConnectionIsRequired"));
            return;
        }

        final ClientSession clientSession = AppMain.controller;

        try {
            // Without a session there is nothing to send through, so the screen shows the error
            // and closes itself.
            if (clientSession == null) {
                showMessageDialog(LanguageManager.getMainString("ProgramName"), "Session object creation failed");
                finish();
                return;
            }

            String serverName = clientSession.deviceHandler.getHostIp();
            int serverPort = clientSession.deviceHandler.getHostPort();

            if (serverName == null || serverName.length() == 0 || serverName.equals("0.0.0.0") || serverPort == 0) {
                showMessageDialog(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainString("InvalidIPorPort"));
                return;
            }

            // Progress is shown before the worker starts, and onLoginResult or the catch below is
            // what stops it.
            createProgressHelper();
            showProgress(LanguageManager.getMainString("LoggingOn"));

            Thread loginThread = this.loginThread;

            // Waits for an earlier worker still alive; if waiting throws, the code sleeps 10 ms
            // and continues anyway.
            if (loginThread != null && loginThread.isAlive()) {
                try {
                    this.loginThread.waitForExit();
                } catch (Exception e) {
                    Thread.sleep(10L);
                }
            }

            this.loginThread = new FormBridge(new Runnable() {
                public void run() {
                    final StringBuilder challengeBuffer = new StringBuilder();
                    final StringBuilder responseBuffer = new StringBuilder();
                    // Runs on the worker thread; the two buffers are filled by the call, and
                    // responseBuffer is later parsed as JSON.
                    final ResultCode resultCode = clientSession.fetchSamlIdpSettings(
                            userIdField.getText().toString().trim(), true, true, responseBuffer, challengeBuffer);

                    // Results are handed back through the handler because onLoginResult touches
                    // views and starts an activity.
                    handler.post(new Runnable() {
                        public void run() {
                            onLoginResult(resultCode, responseBuffer, challengeBuffer);
                        }
                    });
                }
            });

            // Links the bridge to this activity and the session, and registers it with the
            // session, before it is started.
            this.loginThread.setTarget(this);
            this.loginThread.setFormSession(clientSession);
            clientSession.setWireHost(this.loginThread);
            this.loginThread.start();

        } catch (Exception exception) {
            ServiceRegistry.logger.logError(2, "attemptLogin :", exception);
            stopProgress();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting the window feature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_okta_email_id);

        ((TextView) findViewById(R.id.login_title)).setText(LanguageManager.getMainString("ProgramName"));

        bindViews();
        setClickListeners();
        setLocalizedLabels();
        addUppercaseFilter();

        userIdField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers a login and is consumed; other keys pass
                // through to the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    okButton.clearFocus();
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
    }
}
