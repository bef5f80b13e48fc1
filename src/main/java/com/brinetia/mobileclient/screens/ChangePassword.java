/*
 * Runs a screen where a user changes their password. When the screen is created it reads the user
 * id, the current password and two flags from the intent extras, then labels the fields and
 * buttons through LanguageManager. Pressing OK checks the old password and the two new entries on
 * the device. It then runs AppMain.controller.changePassword on a FormBridge background thread,
 * which posts a message to resultHandler so that onChangeFinished runs on the main thread. The
 * class also implements the client controller interface: most of those methods return fixed
 * defaults, and several of them wake the change thread by calling notify on it.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.ui.view.MessageDialog;
import com.brinetia.mobileclient.ui.view.RoundedBorderImageView;

import app.dialog.FormPanel;
import app.flow.CaptureImageItem.CaptureParams;
import app.flow.FormulaTarget;
import app.flow.LocationAccuracy;
import app.flow.WireInfo;
import app.language.LanguageManager;
import util.IntBox;
import util.StringBox;
import flow.UserAction;
import app.definition.FormBridge;
import app.cache.StorageLocation;
import session.ClientSession;
import session.Field2;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * Implements the controller interface so the activity can be set as the FormBridge's message
 * target in attemptPasswordChange.
 */
public class ChangePassword extends MCActivity implements app.client.ClientController {
	private EditText oldPasswordField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;
	
	// given values
	private String userId;
	/**
	 * Compared locally with what the user types as the old password; the server is never asked for
	 * this check.
	 */
	private String currentPassword;
	/**
	 * Passed unchanged to changePassword.
	 */
	private boolean handleTerm;
	/**
	 * When true, Cancel shows a confirmation dialog before closing the screen.
	 */
	private boolean passwordExpired = false;
	
	/**
	 * At most one change runs at a time: a live thread is waited on before a new one is created,
	 * and the controller callbacks below synchronize on this object to notify it.
	 */
	private FormBridge changeThread;
	/**
	 * Written by the background thread and read by onChangeFinished only after the thread's
	 * message reaches the handler.
	 */
	private boolean changeSucceeded = false;
	/**
	 * Filled by changePassword on failure; if it is empty, onChangeFinished resets the form
	 * without showing an alert.
	 */
	private StringBuilder errorMessage;
	
	/**
	 * A final int with a constant initializer is a constant variable, so it can serve as the case
	 * label in resultHandler.
	 */
	private final int passwordChangedMessage = 2;
	
	/**
	 * Called after every failed attempt, so the user retypes all three values.
	 */
	private void clearFields() {
		oldPasswordField.setText("");
		newPasswordField.setText("");
		confirmPasswordField.setText("");
	}
	
	/**
	 * The dialog cannot be dismissed with Back, and its OK does nothing beyond closing it; show()
	 * does not block, so callers carry on at once.
	 */
	private void showAlert(String title, String message) {
	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder
    		.setTitle(title)
    		.setMessage(message)
    		.setCancelable(false)
		    .setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        }
		    });
    	
    	AlertDialog submitResultAlert = builder.create();
    	submitResultAlert.setIcon(R.drawable.dsilogo);
    	submitResultAlert.show();
	}
	
     @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
	
	/**
	 * Keeps each field at half the current screen width after rotation.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	try {
    		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    		int screenWidth  = wm.getDefaultDisplay().getWidth();
        	
        	oldPasswordField.setWidth(screenWidth / 2);
        	newPasswordField.setWidth(screenWidth / 2);
        	confirmPasswordField.setWidth(screenWidth / 2);
    	} catch (Exception ex) {
    		
    	}
    }
    
    @SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        try {
	        setContentView(R.layout.changepw);

	        TextView title = (TextView)findViewById(R.id.login_title);
	        title.setText(getApplicationContext().getString(R.string.change_password));

	        // Without a controller the screen shows the error and returns before reading the
	        // extras; its OK button closes the activity.
	        if (AppMain.controller == null) {
	        	new AlertDialog.Builder(this)
	        		.setTitle(LanguageManager.getMainString("ProgramName"))
	        		.setMessage("session object is null")
	        		.setCancelable(false)
	        		.setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				finish();
	        				applyTranslucentTransition();
	        			}
	        		})
	        		.show();
	        	return;
	        }
	        
	        // If the extras are missing, the resulting exception is caught by the outer catch and
	        // the rest of the screen stays unset; getBoolean yields false for an absent key.
	        Bundle extras = getIntent().getExtras(); 
	        userId = extras.getString("USER_ID");
	        currentPassword = extras.getString("USER_PW");
	        handleTerm = extras.getBoolean("HANDLE_TERM");
	        passwordExpired = extras.getBoolean("PASSWORD_EXPIRED");
	        
	        // display prompts
	        TextView prompt = (TextView)findViewById(R.id.TextOldPW);
	        prompt.setText(LanguageManager.getMainString("EnterOldPassword"));
	        oldPasswordField = (EditText)findViewById(R.id.EditOldPW);
	        oldPasswordField.setText("");
	        
	        prompt = (TextView)findViewById(R.id.TextNewPW1);
	        prompt.setText(LanguageManager.getMainString("EnterNewPassword"));
	        newPasswordField = (EditText)findViewById(R.id.EditNewPW1);
	        newPasswordField.setText("");
	        
	        prompt = (TextView)findViewById(R.id.TextNewPW2);
	        prompt.setText(LanguageManager.getMainString("ReenterPassword"));
	        confirmPasswordField = (EditText)findViewById(R.id.EditNewPW2);
	        confirmPasswordField.setText("");

	        // display buttons
	        Button btn = (Button)findViewById(R.id.BtnOK);
	        btn.setText(LanguageManager.getMainString("OK"));
	        btn.setOnClickListener(new View.OnClickListener() {
			     public void onClick(View view) {
			    	 attemptPasswordChange();
			     }
			});
	        
	        btn = (Button)findViewById(R.id.BtnCancel);
	        btn.setText(LanguageManager.getMainString("Cancel"));
	        btn.setOnClickListener(new View.OnClickListener() {
			     public void onClick(View view) {
			    	 // With an expired password the screen closes only through the confirmation
			    	 // dialog.
			    	 if (passwordExpired)
			    		 showCancelConfirmation();		// password is expired, tell the user before canceling
			    	 else {		    		 
			    		 setResult(Activity.RESULT_CANCELED);
			    		 finish();
			    		 applyTranslucentTransition();
			    	 }
			     }
			});
        } catch (Exception ex) {
        	
        }
    }
    
    /**
     * Validates the entered passwords and starts the password change on a background thread
     */
    private void attemptPasswordChange() {
    	// Both buttons are disabled first so a second tap cannot start another change; each local
    	// validation failure enables them again.
    	changeSucceeded = false;
    	
    	Button btnOK = (Button) findViewById(R.id.BtnOK);
    	btnOK.setEnabled(false);
    	Button btnCancel = (Button) findViewById(R.id.BtnCancel);
    	btnCancel.setEnabled(false);
    	
        String oldPassword = oldPasswordField.getText().toString();
        
        // check for the correct current password
        if (!currentPassword.equals(oldPassword)) {
        	// display a message
        	showAlert(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainString("OldPasswordInvalid"));
        	clearFields();
        	oldPasswordField.requestFocus();
        	btnOK.setEnabled(true);
        	btnCancel.setEnabled(true);
        	return;
        }
        
        // check that the two new passwords are equal
        if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
        	// display a message
        	showAlert(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainString("NewPasswordsDoNotMatch"));
        	clearFields();
        	oldPasswordField.requestFocus();
        	btnOK.setEnabled(true);
        	btnCancel.setEnabled(true);
        	return;
        }
        
    	// Waits for a previous change thread to exit before a new one replaces the reference; any
    	// exception during the wait is ignored.
    	if (changeThread != null && changeThread.isAlive())
		     try {
		    	 changeThread.waitForExit(); 
		    	 Thread.sleep(10);
		     } catch (Exception ex) {}
        
        changeThread = new FormBridge(new Runnable() {
			public void run() {
				changeSucceeded = false;
				// A fresh builder on each run, so no text from an earlier attempt is shown.
				errorMessage = new StringBuilder();
				
				// The field values are read again when the thread runs, not when the button was
				// pressed.
				changeSucceeded = AppMain.controller.changePassword(userId, oldPasswordField.getText().toString(), newPasswordField.getText().toString(), handleTerm, errorMessage);
				
	        	// The result goes back through resultHandler because dialogs and finish() must run
	        	// on the main thread.
	        	Message msg = Message.obtain();
	        	msg.what = passwordChangedMessage;
				resultHandler.sendMessage(msg);
			}
		});
        // The target, the form session and the controller's wire host are all set before start(),
        // so they are in place when the runnable begins.
        changeThread.setTarget(this); // set this as the target for messages
        changeThread.setFormSession(AppMain.controller); // set this as the form session
        AppMain.controller.setWireHost(changeThread);
        changeThread.start();
    }
    
    /**
     * Sets the result for the onActivityResult()
     */
    private void onChangeFinished() { 
    	// Success returns result code 1 to the calling activity; failure clears the form and
    	// enables both buttons again.
    	if (changeSucceeded) {    		
        	setResult(1);
        	finish();
        	applyTranslucentTransition();
    	} else {
    		if (errorMessage.length() > 0) {
            	showAlert(LanguageManager.getString(0, "ProgramName"), errorMessage.toString());
    		}
        	
        	clearFields();
        	oldPasswordField.requestFocus();
        	Button btnOK = (Button) findViewById(R.id.BtnOK);
        	btnOK.setEnabled(true);
        	Button btnCancel = (Button) findViewById(R.id.BtnCancel);
        	btnCancel.setEnabled(true);
    	}
    }
    
    /**
     * Created during field initialization on the main thread, so handleMessage runs there;
     * messages with any other what value only reach super.
     */
    private Handler resultHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case passwordChangedMessage:
    			onChangeFinished();
    		}
    		
    		super.handleMessage(msg);
    	}
    };

	/**
	 * Its only button is OK, so once shown this path always ends with RESULT_CANCELED.
	 */
	private void showCancelConfirmation() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder
    		   .setCancelable(false)
    		   .setTitle(LanguageManager.getMainString("ProgramName"))
    		   .setMessage("User canceled password change.")
    		   .setCancelable(false)
    		   .setPositiveButton(LanguageManager.getMainString("OK"), new DialogInterface.OnClickListener() {
    		        public void onClick(DialogInterface dialog, int id) {
    		    		setResult(Activity.RESULT_CANCELED);
    		    		finish();
    		    		applyTranslucentTransition();
    		        }
    		    });
    	
    	AlertDialog alert = builder.create();
    	alert.setIcon(R.drawable.dsilogo);
    	alert.show();
	}
    
    /**
     * Any exception from the transition call is ignored.
     */
    private void applyTranslucentTransition() {
		try {
			overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
		} catch (Exception e) {
			
		}
    }
	@Override
	public void queueWireEvent(String optionName, boolean status, boolean notify) {
		
	}
	@Override
	public boolean refreshControl(String name, boolean val) {
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press resets the app-wide inactivity timer when one exists.
		if (AppMain.inactivityTimer != null)
			AppMain.inactivityTimer.touch();
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed and ignored while Cancel is disabled, which is while a change is in
			// progress.
			if (!findViewById(R.id.BtnCancel).isEnabled())
				return true;
			// Unlike Cancel, Back never shows the expiry confirmation and sets no result.
			finish();
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		requestFinishIfNeeded();
	}
	
	/**
	 * Touches the inactivity timer for any touch or key interaction, then lets the base class
	 * handle it.
	 */
	public void onUserInteraction() {
		if (AppMain.inactivityTimer != null)
			AppMain.inactivityTimer.touch();
		
		super.onUserInteraction();
	}
	/**
	 * Like most controller callbacks here, this returns a fixed value and does nothing else.
	 */
	@Override
	public boolean assignValues(ArrayList<FormulaTarget> batch,
			ClientSession session, UserAction defn, StringBox outBox) {
		return false;
	}
	@Override
	public boolean isReady() {
		return false;
	}
	@Override
	public String getPropertyValue(String input, boolean robust) {
		return "";
	}
	@Override
	public double getPropertyNumber(String key, String property) {
		return 0.0;
	}
	@Override
	public boolean loadSettings(String frameId, Map<String, String> args) {
		return false;
	}
	@Override
	public int showMessageDialog(MessageDialog item) {
		return -1;
	}
	@Override
	public void appendScreenLine(int row, int column, String text, char color) {
		
	}
	@Override
	public Date parseDate(String text, String delim) {
		return null;
	}
	@Override
	public void setSize(int col, int row) {
		
	}
	@Override
	public Vector<String> splitTokens(String input) {
		return null;
	}
	@Override
	public void clearScreenText() {
		
	}
	@Override
	public RoundedBorderImageView getSignatureView() {
		return null;
	}
	@Override
	public boolean isRunning() {
		return false;
	}
	@Override
	public int getCount() {
		return 0;
	}
	@Override
	public boolean openFile(String itemId, StorageLocation loc) {
		return false;
	}
	/**
	 * notify must be called while holding changeThread's monitor, otherwise it throws
	 * IllegalMonitorStateException; it wakes one thread waiting on that object.
	 */
	@Override
	public void dispose() {
		if (changeThread != null)
			synchronized (changeThread) {
				changeThread.notify();
			}
	}
	@Override
	public void end() {
		
	}
	@Override
	public int captureImage(CaptureParams params) {
		return 0;
	}
	@Override
	public void setMode(int mode) {
		
	}
	@Override
	public void flush() {
		if (changeThread != null)
			synchronized (changeThread) {
				changeThread.notify();
			}
	}
	@Override
	public boolean playAnimations(ArrayList<FormulaTarget> tasks,
			ClientSession session, long trackingId) {
		return false;
	}
	@Override
	public void start() {
		
	}
	@Override
	public void setLevel(int level) {
		if (changeThread != null)
			synchronized (changeThread) {
				changeThread.notify();
			}
	}
	@Override
	public int fetchLocation(int mode, LocationAccuracy accuracy, boolean instant) {
		// Returns the fixed value 2 without requesting a location.
		return 2;
	}
	@Override
	public void exitApplication() {
		if (changeThread != null)
			synchronized (changeThread) {
				changeThread.notify();
			}
	}
	@Override
	public boolean setPropertyAsDate(String key, String property, Date value) {
		return false;
	}
	@Override
	public void showStatus(int messageId, String message) {
		
	}
	@Override
	public int printLabel(Map<String, String> params, String recordData,
			int flags, IntBox outBox) {
		return 0;
	}
	@Override
	public boolean displayForm(Object other) {
		// Wakes a thread waiting on the change thread and reports success without showing
		// anything.
		if (changeThread != null)
			synchronized (changeThread) {
				changeThread.notify();
			}
		
		return true;
	}
	@Override
	public void focusControl(String name) {
		
	}
	@Override
	public FormPanel getCurrentPanel() {
		return null;
	}
	@Override
	public int showHelpPage(String name) {
		return -1;
	}
	@Override
	public void notifyChanged() {
		
	}
	@Override
	public String getPropertyString(String key, String property) {
		return null;
	}
	public boolean checkSetting(String settingName, boolean checkIsOn) {
		return false;
	}
	@Override
	public void close() {
		
	}
	@Override
	public void selectText(int min, int max, int current) {
		
	}
	@Override
	public void setBusy(boolean enable) {
		
	}
	@Override
	public boolean setPropertyAsNumber(String key, String property, double value) {
		return false;
	}
	@Override
	public void refresh() {
		if (changeThread != null)
			synchronized (changeThread) {
				changeThread.notify();
			}
	}
	@Override
	public void addListener(Field2 listener) {
		
	}
	@Override
	public boolean launchWire(WireInfo info) {
		return false;
	}
	@Override
	public boolean setPropertyAsString(String key, String property, String value) {
		return false;
	}
}
