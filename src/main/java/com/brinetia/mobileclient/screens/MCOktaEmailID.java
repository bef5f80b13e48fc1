/*
 * Asks for a user ID, uppercases what is typed, and on OK or Enter runs attemptLogin. attemptLogin
 * checks, in order, for a non-empty ID, a network connection (unless networkBypassed is set), a
 * session, and a host IP and port. It then shows progress and starts a FormBridge that calls
 * fetchOktaSettings with the ID. The result is posted back through uiHandler to onLoginResult. On
 * ResultCode.OK, the ID and organization URL are stored on the controller and MCOktaLogin is
 * opened; any other result only stops the progress. The Back button returns to MCLogin.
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

import app.dialog.ProgressDialogHelper;
import app.definition.FormBridge;
import app.language.LanguageManager;
import app.license.ResultCode;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import session.ClientSession;
import util.ServiceRegistry;

import app.drawing.Logger;

public class MCOktaEmailID extends MCActivity {

	private EditText userIdField;
	private Button backButton;
	private Button okButton;
	private TextView userIdLabel;
	private AlertDialog alertDialog;
	/**
	 * Only the retry dialog sets this field, and nothing here resets it to 0. After one
	 * confirmation, every later attempt skips the connection check for the life of this activity.
	 */
	private int networkBypassed = 0; // set once the retry dialog has been
										// confirmed, skips the connection check
	private FormBridge loginThread = null;
	/**
	 * Created while the activity is constructed on the main thread, so posted Runnables run on the
	 * main thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The dialog cannot be cancelled, and its only button sets the bypass and calls attemptLogin
	 * again, which then passes the connection check.
	 */
	private void showRetryDialog(String Title, String Message) {
		AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(MCOktaEmailID.this);
		builder.setCancelable(false).setTitle(Title).setMessage(Message).setCancelable(false)
				.setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						networkBypassed = 1; // set the flag if OK is pressed
						attemptLogin();
						return;
					}
				});
		alertDialog = builder.create();
		alertDialog.setIcon(R.drawable.dsilogo);
		alertDialog.show();
	}

	private void installUppercaseFilter() {

		// Returns null to keep the input unchanged when it has no lowercase characters. Otherwise
		// it uppercases the whole start..end range with Locale.US, so typing "aB" yields "AB", and
		// it carries over any spans so styled input keeps them.
		InputFilter uppercaseFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
					int dend) {
				// This filter will uppercase all lowercase chars in the given
				// string
				for (int i = start; i < end; ++i) {
					if (Character.isLowerCase(source.charAt(i))) {
						char[] chars = new char[end - start];
						TextUtils.getChars(source, start, end, chars, 0);
						String upperCase = new String(chars).toUpperCase(Locale.US);
						if (source instanceof Spanned) {
							SpannableString sp = new SpannableString(upperCase);
							TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
							return sp;
						} else {
							return upperCase;
						}
					}
				}

				return null; // keep original
			}
		};

		// The new filter is appended to the filters already on the field, so those keep applying.
		List<InputFilter> filters = new ArrayList<InputFilter>(Arrays.asList(userIdField.getFilters()));
		filters.add(uppercaseFilter);
		InputFilter[] newFilters = new InputFilter[filters.size()];
		filters.toArray(newFilters);
		userIdField.setFilters(newFilters);
	}

	private void findViews() {
		okButton = (Button) findViewById(R.id.buttonTCLoginOK);
		backButton = (Button) findViewById(R.id.buttonTCLoginBack);
		userIdField = (EditText) findViewById(R.id.editTextTCLoginUserId);
		userIdLabel = (TextView) findViewById(R.id.textViewTCLoginLableUserId);
	}

	private void showMessageDialog(String title, String message) {
		AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(MCOktaEmailID.this);
		// The OK button does nothing beyond the dialog's default dismissal.
		builder.setCancelable(false).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		alertDialog = builder.create();
		alertDialog.setIcon(R.drawable.dsilogo);
		alertDialog.show();
	}

	/**
	 * Runs on the main thread through uiHandler, because it updates the views and starts an
	 * activity.
	 */
	private void onLoginResult(ResultCode retVal, StringBuilder organization, StringBuilder welcomeMessage) {

		stopProgress();

		if (retVal == ResultCode.OK) {

			// The ID is read from the field again, trimmed, at the time the result arrives.
			String EmailId = userIdField.getText().toString().trim();
			AppMain.controller.oktaUrl = organization.toString();
			AppMain.controller.oktaEmailId = EmailId;
			Intent intent = new Intent(getBaseContext(), MCOktaLogin.class);
			intent.putExtra("EMAIL_ID", EmailId);
			intent.putExtra("OKTA_URL", organization.toString());
			intent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
			startActivity(intent);
			// This screen is finished so that it is not left in the back stack behind the Okta
			// login.
			finish();
		}

	}

	private void updateLabels() {

		userIdLabel.setText(LanguageManager.getMainString("EnterUserID"));
		okButton.setText(LanguageManager.getMainString("OK"));

	}

	private void setButtonListeners() {
		okButton.setOnClickListener(new View.OnClickListener() {

			/**
			 * Starts the login. Without a connection, a dialog is shown first;
			 * confirming it sets networkBypassed = 1, which skips the
			 * connection check and continues with the login.
			 */
			@Override
			public void onClick(View view) {
				try {
					// An exception from the login attempt is logged instead of propagating out of
					// the click handler.
					attemptLogin();
				} catch (Exception e) {
					Logger.log(2, "OK Button Click :", e);
				}

			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), MCLogin.class);
				// If MCLogin is already in the back stack, the activities above it are cleared
				// instead of a new MCLogin being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

		});
	}

	public void attemptLogin() {
		ConnectivityManager conmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conmgr.getActiveNetworkInfo();
		// The device counts as connected only when there is an active network and it reports that
		// it is connected.
		boolean connected = ((info != null) && info.isConnected()) ? true : false;

		// CASE 1 *** User Name on screen can't be empty
		if (userIdField.getText().toString().trim().length() <= 0) {
			// An ID that is empty or only whitespace is rejected before any network check.
			showMessage(LanguageManager.getMainString("UserIDRequired"), LanguageManager.getMainString("ProgramName"));
			return;
		}

		// CASE 2 *** Network Connection is no available
		if ((connected == false) && (networkBypassed == 0)) {
			showRetryDialog(LanguageManager.getMainString("ProgramName"),
					LanguageManager.getMainString("InternetConnectionIsRequired"));
			return;
		}

		// CASE 3 *** No Session
		final ClientSession session = AppMain.controller;
		try {
			if (session == null) {
				// The message dialog is shown and the screen is finished right away.
				showMessageDialog(LanguageManager.getMainString("ProgramName"), "Session object creation failed");
				finish();
				return;
			}

			// CASE 4 *** Server IP and Port must be set
			String objectName = session.deviceHandler.getHostIp();
			int port = session.deviceHandler.getHostPort();

			if ((objectName == null) || (objectName.length() == 0) || (objectName.equals("0.0.0.0")) || (port == 0)) {
				showMessageDialog(LanguageManager.getMainString("ProgramName"),
						LanguageManager.getMainString("InvalidIPorPort"));
				return;
			}

			// CASE 5 *** Login procedure need to be run in a secondary thread
			createProgressHelper();
			showProgress(LanguageManager.getMainString("LoggingOn"));

			// This waits for any previous login thread. If waiting throws, it sleeps 10 ms once
			// and continues; an interrupt during that sleep reaches the outer catch, which logs it
			// and stops progress.
			if (loginThread != null && loginThread.isAlive())
				try {
					loginThread.waitForExit();
				} catch (Exception ex) {
					Thread.sleep(10);
				}

			loginThread = new FormBridge(new Runnable() {
				@Override
				public void run() {
					// The trimmed text of the ID field is what is passed to fetchOktaSettings.
					String server = userIdField.getText().toString().trim();
					StringBuilder welcomeMessage = new StringBuilder();
					StringBuilder organization = new StringBuilder();

					final ResultCode retVal = session.fetchOktaSettings(server, true, true, organization,
							welcomeMessage);

					// The result is handed back to the main thread instead of handling it on the
					// login thread.
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							onLoginResult(retVal, organization, welcomeMessage);
						}
					});

				}
			});

			// The target, the session and the session's wire host are all set before start(), so
			// they are in place when run begins.
			loginThread.setTarget(this);
			loginThread.setFormSession(session);
			session.setWireHost(loginThread);
			loginThread.start();
		} catch (Exception e) {
			// Any failure while setting up the login logs the error and removes the progress
			// display.
			ServiceRegistry.logger.logError(2, "attemptLogin :", e);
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
		// This must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_okta_email_id);

		TextView title = (TextView) findViewById(R.id.login_title);
		title.setText(LanguageManager.getMainString("ProgramName"));

		// findViews must run before the listener, label and filter setup, because those use the
		// view fields it assigns.
		findViews();

		setButtonListeners();

		updateLabels();

		installUppercaseFilter();

		userIdField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				/* Enter key pressed */

				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					// Enter is consumed here so it triggers the login instead of reaching the
					// field.
					okButton.clearFocus();
					attemptLogin();
					return true;
				}

				return false;
			}
		});
	}
}
