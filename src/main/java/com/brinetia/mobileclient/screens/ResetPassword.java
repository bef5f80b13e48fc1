/*
 * Lets the user request a temporary password for a typed user ID, using the controller in
 * AppMain.controller. onCreate binds the views, wires the buttons, sets the localized labels and
 * adds an uppercase filter to the ID field. An OK click runs requestPassword. It checks the
 * network, the user ID and the host and port, shows progress, then starts a FormBridge worker that
 * calls sendTempPassword. The worker stores its outcome in the result and messages fields, then
 * posts message code 2. The handler turns that into onResetComplete on the main thread, which
 * reads those two fields only after that message arrives.
 */
package com.brinetia.mobileclient.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.drawing.FileStore;
import app.definition.FormBridge;
import app.language.LanguageManager;
import app.license.ResultCode;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import session.ClientSession;

import util.ServiceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class ResetPassword extends MCActivity  {

	private Button okButton, backButton;
	private EditText userIdField;
	private TextView userIdLabel;
	private FormBridge requestThread;
	private StringBuilder messages;
	private ResultCode result;
	private int retryCount = 0;
	private final int retryLimit = 2;
	/**
	 * Taken from AppMain.controller when the activity is constructed; requestPassword reads the
	 * host and port through it, while the worker and onResetComplete use AppMain.controller
	 * directly.
	 */
	ClientSession session = AppMain.controller;
	SharedPreferences prefs = FileStore.getPreferences();
	/**
	 * A single editor is created with the activity and reused by every onResetComplete call.
	 */
	SharedPreferences.Editor prefsEditor = prefs.edit();

	/**
	 * Only code 2, posted by the request worker, has an action; any other code just falls through
	 * to the default handling.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 2:
					onResetComplete();
					break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * The new filter is appended after the field's existing filters, so those keep applying.
	 * Returning null keeps the typed text as is; otherwise the whole range from start to end is
	 * replaced by its US-locale uppercase, so typing "ab1" becomes "AB1".
	 */
	private void addUppercaseFilter() {
		InputFilter upperCaseFilter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// check if the source has any lowercase characters
				for (int srcIndex = start; srcIndex < end; srcIndex++) {  
					// One lowercase character is enough to convert the entire typed range, not
					// just that character.
					if (Character.isLowerCase(source.charAt(srcIndex))) {
						// yes it does
						
						char[] uppercaseChars = new char[end - start];
						TextUtils.getChars(source, start, end, uppercaseChars, 0);
						String uppercaseString = new String(uppercaseChars).toUpperCase(Locale.US);
						
						// Spans on the typed text are copied onto the uppercase replacement so
						// they are kept.
						if (source instanceof Spanned) {
							SpannableString sp = new SpannableString(uppercaseString);
							TextUtils.copySpansFrom((Spanned)source, start, end, null, sp, 0);
							
							return sp;  
						} else { 
							return uppercaseString;
						}
					}
				}

				// does not have any lowercase characters
				return null;
			}
		};
		
		ArrayList<InputFilter> filters = new ArrayList<InputFilter>(Arrays.asList(userIdField.getFilters()));
		filters.add(upperCaseFilter);
		InputFilter[] processedFilters = filters.toArray(new InputFilter[filters.size()]);
		// apply the existing filters together with the new one
		userIdField.setFilters(processedFilters);
	}

	private void bindViews() {
		okButton = (Button) findViewById(R.id.buttonTCLoginOK);
		backButton = (Button) findViewById(R.id.buttonTCLoginBack);
		userIdField = (EditText) findViewById(R.id.editTextTCLoginUserId);
		userIdLabel = (TextView) findViewById(R.id.textViewTCLoginLableUserId);
		// The EMAIL_ID extra, when the launching intent has one, prefills the field. This happens
		// before addUppercaseFilter runs, so the prefilled text keeps its own case.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			 userIdField.setText(extras.getString("EMAIL_ID"));
		}

	}

	private void setLabels() {

		userIdLabel.setText(LanguageManager.getMainString("EnterUserID"));
		okButton.setText(LanguageManager.getMainString("OK"));

	}

	/**
	 * The checks run in order: network, then a non-empty user ID, then host and port. Each failure
	 * shows a message and returns before any progress is shown.
	 */
	private void requestPassword() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo == null || !activeNetInfo.isConnected()) {
			showMessage("No network connection available",
					LanguageManager.getMainString("ProgramName"));
			return;
		}

		if (userIdField.getText().toString().isEmpty()) {
			showMessage(LanguageManager.getMainString("UserIDRequired"),
					LanguageManager.getMainString("ProgramName"));
			return;
		}

		String serverName = session.deviceHandler
				.getHostIp();
		int portNumber = session.deviceHandler.getHostPort();

		if (serverName == null || serverName.isEmpty()
				|| serverName.equals("0.0.0.0") || portNumber == 0) {

			showMessage(LanguageManager.getMainString("InvalidIPorPort"),
					LanguageManager.getMainString("ProgramName"));
			return;

		}
		showProgress("Sending temporary password to your Email id");

		// If an earlier worker is still alive, the code waits for it to exit and pauses 10 ms
		// before replacing the reference; exceptions from the wait are ignored.
		if (requestThread != null) {
			if (requestThread.isAlive()) {
				try {
					requestThread.waitForExit();
					Thread.sleep(10);
				} catch (Exception exp) {

				}
			}
		}

		requestThread = new FormBridge(new Runnable() {
			public void run() {
				// Each request gets a new builder, which sendTempPassword fills with the text
				// shown when the result is not OK.
				messages = new StringBuilder();
				result = AppMain.controller.sendTempPassword(userIdField
						.getText().toString(), true, true, messages);
				final Message message = Message.obtain();
				message.what = 2;
				handler.sendMessage(message);
			}
		});

		// Target, session and wire-host registration are all set before start, so the worker runs
		// with them in place.
		requestThread.setTarget(ResetPassword.this);
		requestThread.setFormSession(AppMain.controller);
		AppMain.controller.setWireHost(requestThread);
		requestThread.start();

	}

	/**
	 * The stored user name, password and first-login flag are removed whether or not the reset
	 * succeeded. On ResultCode.OK the current user's product is cleared and the screen closes;
	 * otherwise the collected messages are shown, or an empty string if there are none.
	 */
	private void onResetComplete() {

		stopProgress();
		
		prefsEditor.remove("userName").apply();
		prefsEditor.remove("password").apply();
		prefsEditor.remove("isFirstLogin").apply();
		
		if (result == ResultCode.OK) {
			AppMain.controller.getCurrentUser().product = "";
			finish();
		} else {
			showMessage(messages != null ? messages.toString() : "",
					LanguageManager.getMainString("ProgramName"));
		}

	}

	private void setListeners() {

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any exception from requestPassword is logged here instead of propagating out of
				// the click handler.
				try {
					requestPassword();
				} catch (Exception exp) {
					ServiceRegistry.logger.logError(
							2, "OK Button Click :", exp);
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				finish();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, as Android requires window
		// features to be set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_okta_email_id);

		TextView screenTitle = (TextView) findViewById(R.id.login_title);
		screenTitle.setText(getApplicationContext().getString(R.string.reset_password));

		// bindViews must run first because the later steps use the view fields it assigns.
		bindViews();
		setListeners();
		setLabels();
		addUppercaseFilter();

	}

}
