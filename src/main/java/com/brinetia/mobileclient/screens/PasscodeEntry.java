/*
 * Collects a four-digit passcode through a hidden one-pixel edit field that keeps the soft keypad
 * open, and shows one "*" per digit in four text views. The CHECKPIN extra chooses the mode. In
 * create mode the typed code is returned in the PASSCODE extra. In check mode the code is
 * validated through RememberMe, and the screen either opens the login screen or returns a verified
 * flag. Check mode stops the shared AppMain inactivity timer on entry and restarts it only after a
 * verified finish. Repeated failures and the login menu item both route by session state and the
 * LOCKEDOUT flag.
 */
package com.brinetia.mobileclient.screens;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

import app.core2.InactivityTimer;
import app.core2.RememberMe;

import app.language.LanguageManager;

public class PasscodeEntry extends AppCompatActivity {
	/**
	 * The same id is used when the item is added in onCreateOptionsMenu and when it is matched in
	 * onOptionsItemSelected.
	 */
	private static int loginMenuId = Menu.FIRST;

	/**
	 * The order of these ids is the order in which stars fill in, and the count of four matches
	 * the LengthFilter(4) and the enteredCount limit.
	 */
	private int passCodeViewIds[] = { R.id.passCode1, R.id.passCode2, R.id.passCode3, R.id.passCode4 };
	private TextView[] passCodeViews = new TextView[passCodeViewIds.length];

	/**
	 * Number of stars shown and the index of the next star to fill; clearEntry sets it to zero and
	 * a DEL key-up lowers it by one.
	 */
	private int enteredCount = 0;
	private EditText pinInput = null;

	/** true to check pin. False to get pin (create new pin). */
	private boolean checkPinMode = false;

	/**
	 * Set only in check mode, from the LOCKEDOUT extra; it decides between an inactivity login and
	 * an unverified finish.
	 */
	private boolean lockedOut = false;

	/**
	 * Raised after every wrong code and not reset anywhere in this activity.
	 */
	private int failedAttempts = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pincode);

		setupViews();

		// figure out if we are a pin check or pin entry
		Bundle inBundle = getIntent().getExtras();
		if (inBundle != null)
			if (inBundle.getBoolean("CHECKPIN")) {
				checkPinMode = true;
				if (inBundle.getBoolean("LOCKEDOUT")) {
					lockedOut = true;
				}
				// The inactivity timer stays off while the user is locked at this screen;
				// finishWithVerified(true) creates a new one.
				stopKeepAlive();
			}

		// setup our invisible edit control so we can use the soft keypad
		pinInput = new AppCompatEditText(PasscodeEntry.this) {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				// swallow BACK so the keypad stays up
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					return true;
				}
				return super.onKeyPreIme(keyCode, event);
			}
		};

		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(4);
		pinInput.setFilters(fArray);
		pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// make the control almost invisible
		RelativeLayout pincodeLayout = (RelativeLayout) this.findViewById(R.id.pinCode);
		// The 1x1 layout keeps the field in the view tree so it can hold focus and receive keypad
		// input while being practically invisible.
		pincodeLayout.addView(pinInput, new RelativeLayout.LayoutParams(1, 1));
		// and give it focus!
		pinInput.requestFocus();

		// we need to capture ENTER
		pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// ENTER and DONE are consumed so the keypad does not close; completion is detected
				// from the text length in afterTextChanged instead.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					return true;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					return true;
				}
				return false;
			}
		});

		// this listener sees the keypad digit entries
		// and stops any further processing once 4 entries have been made
		pinInput.addTextChangedListener(new TextWatcher() {
			// Set by onTextChanged, which runs before afterTextChanged for the same edit, and read
			// there to skip edits that are not new digits.
			boolean ignoreChange = false;

			@Override
			public void afterTextChanged(Editable s) {
				// Guarding on four keeps the star index inside passCodeViews even if more change
				// events arrive.
				if (enteredCount < 4) {
					if (ignoreChange == false) {
						passCodeViews[enteredCount].setText("*");
						enteredCount++;

						// Completion uses the field's length, which the LengthFilter caps at four,
						// rather than enteredCount.
						if (s.length() == 4) {
							if (checkPinMode) {
								verifyPasscode(pinInput.getText().toString());
							} else {
								Intent data = new Intent();
								data.putExtra("PASSCODE", pinInput.getText().toString());
								// Both modes finish with RESULT_FIRST_USER, so the caller tells
								// them apart by the PASSCODE or verified extra.
								setResult(RESULT_FIRST_USER, data);
								PasscodeEntry.this.finish();
							}
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// A change counts as a digit only when the text now reaches past the edit start. For
			// example, typing a third digit after "12" gives start 2 and length 3, so it counts.
			// Deleting from "12" gives start 1 and length 1, so it is ignored, the cursor is moved
			// to the end, and onKeyUp handles the star removal.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// We have to ignore text change events that occur when the cursor comes back into view
				// we have to setSelection positioning the cursor back into view
				if (s.length() > start)
					ignoreChange = false;
				else {
					ignoreChange = true;
					pinInput.setSelection(s.length());
				}
			}
		});

	}

	/**
	 * setText(null) fires the watcher with start 0 and length 0, which onTextChanged treats as
	 * ignored, so no star is added while clearing.
	 */
	private void clearEntry() {
		enteredCount = 0;
		pinInput.setText(null);
		for (TextView passCodeView : passCodeViews) {
			passCodeView.setText(null);
		}
	}

	/**
	 * The result carries only the verified flag; the timer is restarted only on success, so a
	 * failed check leaves it stopped.
	 */
	private void finishWithVerified(boolean verified) {
		Intent data = new Intent();
		data.putExtra("verified", verified);
		setResult(RESULT_FIRST_USER, data);
		PasscodeEntry.this.finish();
		overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);

		if (verified) {
			startKeepAlive();
		}
	}

	/**
	 * The heading text is chosen by the launchAsReEnter extra and is set only when extras exist.
	 */
	private void setupViews() {
		for (int i = 0; i < passCodeViewIds.length; i++) {
			passCodeViews[i] = (TextView) findViewById(passCodeViewIds[i]);
			passCodeViews[i].setEnabled(true);
			passCodeViews[i].setBackgroundColor(Color.WHITE);
			passCodeViews[i].setTextColor(Color.BLACK);
		}

		Bundle inBundle = getIntent().getExtras();
		if (inBundle != null) {
			boolean launchAsReEnter = inBundle.getBoolean("launchAsReEnter", false);
			TextView tv = (TextView) findViewById(R.id.enterPassCode);
			String str = LanguageManager.getMainString(launchAsReEnter ? "ReEnterPasscode" : "EnterPasscode");
			tv.setText(str);
		}
	}

	/**
	 * The login purpose travels in the loginPurpose extra, and this screen finishes so it is not
	 * left on the back stack.
	 */
	private void goToLogin(MCLogin.LoginPurpose loginPurpose) {
		Intent in = new Intent(this, MCLogin.class);
		in.putExtra("loginPurpose", loginPurpose);
		startActivity(in);
		finish();
		overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
	}

	/**
	 * A timer is created only when none exists, so repeated calls never start a second one; its
	 * timeouts come from the controller's settings.
	 */
	private void startKeepAlive() {
		if (AppMain.inactivityTimer == null) {
			AppMain.inactivityTimer = new InactivityTimer();
			AppMain.inactivityTimer.setIdleTimeout(AppMain.controller.settings.deviceInactivityTimeoutSeconds);
			AppMain.inactivityTimer.setLogoffTimeout(AppMain.controller.settings.sessionInactivityTimeoutSeconds);
			AppMain.inactivityTimer.start();
		}
	}

	/**
	 * Clearing the static reference lets a later startKeepAlive create a fresh timer.
	 */
	private void stopKeepAlive() {
		if (AppMain.inactivityTimer != null) {
			AppMain.inactivityTimer.stopTimer();
			AppMain.inactivityTimer = null;
		}
	}

	/**
	 * A correct code with a loginPurpose extra opens login for a new user; otherwise the screen
	 * returns verified. The failedAttempts check runs before the increment, so it triggers on the
	 * fourth wrong entry (counts 0, 1 and 2 precede it). That branch routes to login, or finishes
	 * unverified, and the error and reset steps below still run afterward.
	 */
	private void verifyPasscode(String enteredPasscode) {
		boolean validated = RememberMe.isValidPasscode(enteredPasscode);
		if (validated) {
			Bundle inBundle = getIntent().getExtras();
			if (inBundle != null && inBundle.containsKey("loginPurpose")) {
				goToLogin(MCLogin.LoginPurpose.logintypeUserNew);
			} else {
				finishWithVerified(true);
			}

		} else {
			// leave this screen after three failed attempts
			if (failedAttempts == 3) {
				// if we were told we were locked out, go back to the inactivity login;
				// if the session is no longer active, forget the user
				// and throw the user back to the login window
				if (AppMain.controller.isSessionActive()) {
					if (lockedOut) {
						goToLogin(MCLogin.LoginPurpose.logintypeInactivity);

					} else {
						finishWithVerified(false);
					}
				} else {
					RememberMe.forgetUser();
					goToLogin(MCLogin.LoginPurpose.logintypeUserNew);
				}
			}

			// in case we are returning we need to reset the screen
			findViewById(R.id.errMsgLayout).setVisibility(View.VISIBLE);
			// The error text is looked up through LanguageManager under the "TryAgain" key.
			TextView errMsgView = (TextView) findViewById(R.id.errMsg);
			String tryAgainText = LanguageManager.getMainString("TryAgain");
			errMsgView.setText(tryAgainText);
			// Clearing resets enteredCount and the stars so a fresh four digits can be typed.
			clearEntry();
			failedAttempts++;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// only add menu options in checkpin mode
		if (checkPinMode) {
			// Returning false outside check mode keeps the options menu from being shown.
			MenuItem loginItem = menu.add(Menu.NONE, loginMenuId, Menu.NONE, LanguageManager.getMainString("LoginMenu"));
			loginItem.setTitle(LanguageManager.getMainString("LoginMenu"));
			return true;
		} else
			return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Each DEL key-up clears the most recent star; the enteredCount > 0 guard keeps the index
		// at zero or above.
		if ((keyCode == KeyEvent.KEYCODE_DEL) && (enteredCount > 0)) {
			enteredCount--;
			try {
				passCodeViews[enteredCount].setText(null);
			} catch (Exception e) {
				System.out.println("Exception occured ----" + e);
			}
		} else if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
			// An ENTER key-up asks the input method to show the keypad for the hidden field again.
			InputMethodManager mgr = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Routes exactly like the failure branch of verifyPasscode: with an active session it
		// either goes to inactivity login or finishes unverified; otherwise it forgets the user
		// and starts a new-user login.
		if (item.getItemId() == loginMenuId) {
			if (AppMain.controller.isSessionActive()) {
				if (lockedOut) {
					goToLogin(MCLogin.LoginPurpose.logintypeInactivity);

				} else {
					finishWithVerified(false);
				}
			} else {
				RememberMe.forgetUser();
				goToLogin(MCLogin.LoginPurpose.logintypeUserNew);
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
