/*
 * Shows a login form and runs the logon off the UI thread. The constructor inflates the layout,
 * binds and localizes the views, registers itself for both buttons and creates a Handler on the
 * constructing thread's looper. OK starts a worker thread that calls performLogon and posts
 * handleLogonResult back through that Handler. On success the dialog saves or forgets credentials,
 * starts the inactivity timer and dismisses. On failure it shows an error and stays open, and any
 * other result reports false. Exit dismisses and reports false.
 */
package app.startup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;

import session.ClientSession;
import session.LogonResult;
import session.ServerConnection;

import app.core2.RememberMe;
import app.core2.InactivityTimer;

import app.language.LanguageManager;

import util.ServiceRegistry;

/**
 * LoginDialog class creates a dialog box for the login functionality.
 * This implements <code>OnClickListener</code> interface to handle the button events.
 */
public class LoginDialog extends Dialog implements View.OnClickListener {

	// EditText where the User enters the userid and password.
	private EditText userIdEdit = null;
	private EditText passwordEdit = null;
	private TextView forgotPasswordView = null;
	private CheckBox rememberMeCheckBox = null;

	Button okButton = null;
	Button exitButton = null;
	/**
	 * Created in the constructor, so it posts to that thread's looper; the background logon result
	 * comes back through it.
	 */
	private Handler handler = null;
	/**
	 * Filled by performLogon with the text shown when the logon fails.
	 */
	StringBuilder logonMessage = null;
	/**
	 * Written on the worker thread and read in handleLogonResult after the post.
	 */
	private LogonResult logonResult;

	final Runnable logonResultHandler = new Runnable() {

		@Override
		public void run() {
			handleLogonResult();
		}
	};

	/**
	 * Constructor of <code>LoginDialog</code> class.
	 * 
	 * @param context the Context
	 */
	public LoginDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_dialog);
		bindViews();
		populateTexts();
		registerListeners();
		handler = new Handler();
	}
	
	private void bindViews() {
		// Get all the fields of the login dialog.		
		userIdEdit = (EditText) findViewById(R.id.username_edit_text_login_dialog);
		passwordEdit = (EditText) findViewById(R.id.password_edit_text_login_dialog);
		rememberMeCheckBox = (CheckBox) findViewById(R.id.checkbox_remember_me);
		okButton = (Button) findViewById(R.id.ok_button_login_dialog);
		exitButton = (Button) findViewById(R.id.exit_button_login_dialog);
		forgotPasswordView = (TextView)findViewById(R.id.text_view_forgot_password);
		// Makes links in the forgot-password HTML text clickable.
		forgotPasswordView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	private void populateTexts() {
		userIdEdit.setHint(LanguageManager.getMainString("EnterUserID"));
		passwordEdit.setHint(LanguageManager.getMainString("EnterPassword"));
		passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		okButton.setText(LanguageManager.getMainString("OK"));		
		exitButton.setText(LanguageManager.getMainString("Exit"));
		// When a passcode is required the box is forced on and disabled, so saveCredentials always
		// stores the user.
		if (AppMain.controller.settings.allowRememberMe) {
			rememberMeCheckBox.setVisibility(View.VISIBLE);
			rememberMeCheckBox.setText(LanguageManager.getMainString("RememberMe"));
			if (AppMain.controller.settings.requirePasscode) {
				rememberMeCheckBox.setChecked(true);
				rememberMeCheckBox.setEnabled(false);
			}
		}
		if (AppMain.controller.settings.recoverCredentialsByEmail) {
			forgotPasswordView.setVisibility(View.VISIBLE);
			forgotPasswordView.setText(Html.fromHtml(ServiceRegistry.logger.getForgotPasswordLink()));
		}
	}

	/**
	 * Stops the progress display first in every case; LOGON_FAILED keeps the dialog open for
	 * another try.
	 */
	private void handleLogonResult() {
		ServiceRegistry.applicationLoader.stopProgress();
		switch (logonResult) {
		case LOGON_SUCCEEDED:
			saveCredentials();
			startInactivityTimer();
			dismiss();
			// Reports the outcome to the waiting screen.
			ClientAppScreenImpl.postResult(true);
			break;
		case LOGON_FAILED:
			showErrorDialog(logonMessage.toString());
			break;
		default:
			ClientAppScreenImpl.postResult(false);
			break;
		}
	}

	/**
	 * Stores the typed user id and password when the box is checked; otherwise clears any stored
	 * user.
	 */
	private void saveCredentials() {

		if (rememberMeCheckBox.isChecked()) {
			RememberMe.saveUser(new ServerConnection(userIdEdit.getText().toString(), passwordEdit.getText().toString()));
		} else
			RememberMe.forgetUser();

	}

	private void registerListeners() {
		// Register the events.		
		okButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}

	/**
	 * Reuses an existing timer and sets both timeouts, in seconds from settings, before start().
	 */
	private void startInactivityTimer() {
		if (AppMain.inactivityTimer == null) {
			AppMain.inactivityTimer = new InactivityTimer();
		}
		AppMain.inactivityTimer.setIdleTimeout(AppMain.controller.settings.deviceInactivityTimeoutSeconds);
		AppMain.inactivityTimer.setLogoffTimeout(AppMain.controller.settings.sessionInactivityTimeoutSeconds);
		AppMain.inactivityTimer.start();
	}

	/**
	 * Non-cancelable alert titled with the program name; its OK button only closes it.
	 */
	public void showErrorDialog(String error) {		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
		alertBuilder
                .setCancelable(false)
                .setTitle(LanguageManager.getMainString("ProgramName"))
                .setMessage(error)
                .setCancelable(false)
                .setPositiveButton(LanguageManager.getMainString("OK"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {

                            }
                        });
		
		AlertDialog alert = alertBuilder.create();
		alert.setIcon(R.drawable.dsilogo);
		alert.show();
	}

	public void onClick(View v) {

		int currentViewId = v.getId();

		if (currentViewId == R.id.ok_button_login_dialog) {

			Editable editable = userIdEdit.getText();
			String username = editable.toString();
			// An empty user id shows an error and starts no logon thread; an empty password is
			// allowed.
			if (username.length() <= 0) {
				showErrorDialog(LanguageManager.getMainString("UserIDRequired"));
				return;
			}

			try {

				(new Thread() {

					@Override
					public void run() {
						ServiceRegistry.applicationLoader.updateProgressMessage(LanguageManager.getMainString("LoginStatusLoggingIn"));
						logonMessage = new StringBuilder();
						ClientSession sesson = AppMain.controller;
						// The previous busy flag is restored after the call, so a session that was
						// already busy stays busy.
						boolean state = sesson.busy;
						sesson.busy = true;
						sesson.reconnecting = false;
						logonResult = sesson.performLogon(userIdEdit.getText()
								.toString(), passwordEdit.getText().toString(),
								null, logonMessage);
						AppMain.controller.busy = state;
						// UI work must run on the handler's thread, not on this worker.
						handler.post(new Runnable() {

							@Override
							public void run() {
								handleLogonResult();
							}
						});
					}
				}).start();
			} catch (Exception e) {
				ServiceRegistry.logger.logError(1,
						"Exception in LoginDialog ", e);
			}

		} else if (currentViewId == R.id.exit_button_login_dialog) {
			// Exit reports false to the screen without logging on.
			dismiss();
			ClientAppScreenImpl.postResult(false);
		}
	}
}
