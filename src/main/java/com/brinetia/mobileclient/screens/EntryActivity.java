/*
 * Routes each app launch to the right first screen. onCreate first reads the launch URI. A query
 * naming a script or app id becomes the session's comm host, and any other query is kept as a
 * comm-config string. If the app still needs initialising, an EntryHandler message sends the user
 * to SplashScreen with that pending query. Otherwise the config is applied here, and the user goes
 * on to the stored last activity (through a PIN check when a passcode exists) or to the login
 * screen when nobody is logged in. The PIN screen is started with request code 9, which
 * onActivityResult checks for.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.Toast;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.screens.MCLogin.LoginPurpose;

import app.core2.CommConfigUriHandler;
import app.core2.RememberMe;
import flow.UserAction;
import app.definition.AppInfo;
import app.drawing.FileStore;
import app.language.LanguageManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import session.ClientSession;

import util.StringUtils;

public class EntryActivity extends Activity {

	Object lock = new Object();
	
	/**
	 * Launch-query keys; parseLaunchUri compares them ignoring case, so "ScriptID=5" matches the
	 * first one.
	 */
	private final String scriptIdKey = "scriptId";
	private final String appIdKey = "appId";
	private final String promotionKey = "promotion";
	private final String dataKey = "data";
	private final String environmentKey = "environment";
	private final String parameterDataKey = "parameterdata";
	
	/**
	 * Raw launch query, kept only when it carries no script id; onCreate then applies it as comm
	 * settings or hands it to the splash screen.
	 */
	private String query = null;

	/**
	 * Request code 9 must match the check in onActivityResult, which runs this method again when
	 * the PIN screen returns no data.
	 */
	private void launchPasscodeCheck() {
		Intent intent = new Intent(this, PasscodeEntry.class);
		intent.putExtra("CHECKPIN", true);
		startActivityForResult(intent, 9);
		this.overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
	}
	
	/**
	 * Holds the activity weakly so a queued message does not keep it alive. Message 1 opens
	 * SplashScreen, passing pendingData as LAUNCH_DATA when it is set, and closes this screen;
	 * message 2 shows the invalid comm settings toast.
	 */
	static class EntryHandler extends Handler {
		
		WeakReference<EntryActivity> activityRef;
		String pendingData = null;
		
		public EntryHandler(EntryActivity que) {
			activityRef = new WeakReference<EntryActivity>(que);
			pendingData = null;
		}
		public void setPendingData(String data) {
			pendingData = data;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(activityRef.get(), SplashScreen.class);
				if (pendingData!=null) intent.putExtra("LAUNCH_DATA", pendingData);
				activityRef.get().startActivity(intent);
				activityRef.get().finish();
				break;
			case 2:
				String messageString = LanguageManager.getString(0, "InvalidCommSettings");
				Toast toast = Toast.makeText(activityRef.get(), messageString, Toast.LENGTH_LONG);
				toast.show();
				break;
				
			}
			
		}
	}
	
	
	/**
	 * Builds an AppInfo from ';'-separated key=value pairs. For example,
	 * "appId=42;environment=test" gives script id "42" and environment "test". Pairs that are
	 * empty, lack '=' or use other keys are skipped, and fields never seen stay empty strings.
	 */
	private AppInfo parseLaunchUri(Uri launchUri) {
		AppInfo appInfo = null;
		String query = launchUri.getQuery();
		String[] pairs = (query == null) ? new String[0] : query.split(";");
		String scriptId = "", promotion = "", environment = "", base64Data = "";
		String decodedData = "", decodedParamData = "";
		Map<String, String> paramData = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i++) {
			String thisPair = pairs[i];
			if (StringUtils.isEmpty(thisPair)) continue;

			int pos = thisPair.indexOf("=");
			if (pos == -1) continue;

			String key = thisPair.substring(0, pos);
			// Only the first '=' splits the pair, so Base64 padding survives: "data=YWI=" gives
			// the value "YWI=".
			String value = thisPair.substring(pos + 1);
			if (key.equalsIgnoreCase(scriptIdKey) || key.equalsIgnoreCase(appIdKey)) {
				// scriptId and appId fill the same field, so whichever comes later in the query
				// wins.
				scriptId = value;
			}
			else if (key.equalsIgnoreCase(promotionKey)) {
				promotion = value;
			}
			else if (key.equalsIgnoreCase(dataKey)) {
				
				try {
					byte[] rawData = Base64.decode(value, Base64.DEFAULT);
					decodedData = new String(rawData, "UTF-8");
				}
				catch (Exception ex) {
					// Undecodable Base64 leaves the data as null, and that null is what reaches
					// AppInfo.
					decodedData = null;
				}
			}
			else if (key.equalsIgnoreCase(environmentKey)) {
				environment = value;
			}
			else if (key.equalsIgnoreCase(parameterDataKey)) {
				
				try {
					byte[] rawData = Base64.decode(value, Base64.DEFAULT);
					decodedParamData = new String(rawData, "UTF-8");
					// The decoded text is itself a ';'-separated list of name=value pairs. An
					// entry without '=' makes substring throw, which ends the loop in the catch
					// below while keeping the pairs already stored.
					for(String paramPair : UserAction.splitQuoted(decodedParamData, ';')) {
						String parameter   = paramPair.substring(0, paramPair.indexOf("="));;
						String parameterValue = paramPair.substring(paramPair.indexOf("=")+1);
						paramData.put(parameter, parameterValue);
					}
				}
				catch (Exception ex) {
					decodedParamData = null;
				}
			}
		
		}
	   
		appInfo = new AppInfo(scriptId, promotion, environment, decodedData);
		if(!paramData.isEmpty()){
			appInfo.setParameters(paramData);
		}
		return  appInfo;
	}
	
	/**
	 * Returns null when the stored name is not a loadable class, which makes onCreate finish
	 * without opening anything.
	 */
	private Class<?> lastActivityClass() {
		Class<?> loadedClass = null;
	
		final SharedPreferences qprefs =  FileStore.getPreferences();	
		/* The default activity is AppMainScreen */
		try {
			loadedClass = Class.forName( qprefs.getString("lastActivity", AppMainScreen.class.getName()));
		}
		catch (ClassNotFoundException ex) { }
		
		return loadedClass;
	}
	
	private void openLogin(LoginPurpose purpose) {
		
		Intent intent = new Intent(EntryActivity.this, MCLogin.class);
		intent.putExtra("loginPurpose",  purpose);
		startActivity(intent);
		finish();
		this.overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
	}

	
	private void continueToApp() {
		// A user counts as logged in only when both the controller and its current user exist.
		boolean loggedIn = (AppMain.controller != null && AppMain.controller.getCurrentUser() != null);
		
		if(loggedIn){
			
			/* The destination is the last activity stored in the preferences */
			Class<?> loadedClass = this.lastActivityClass();	
			
			Intent intent = new Intent(this.getApplicationContext(), loadedClass);
			// CLEAR_TOP with SINGLE_TOP brings back a running instance of the target instead of
			// stacking a new one. The notification extras are forwarded so that target sees how
			// the app was opened.
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("LAUNCH_FROM_NOTIFICATION", getIntent().getBooleanExtra("LAUNCH_FROM_NOTIFICATION",false) );
			intent.putExtra("NOTIF_ID",getIntent().getStringExtra("NOTIF_ID"));
			startActivity(intent);
			finish();
			this.overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
		}
		else {
			openLogin(LoginPurpose.logintypeUserNew);
		}
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 9) {
			/* if result is null, then the Back button was pressed; otherwise "verified" tells whether the PIN was accepted */
			if (data != null) {
				boolean verified = data.getBooleanExtra("verified", false);
				
				if (verified) {
					continueToApp();
				}
				else { /* Button pressed was login-alternate, so go to the login screen */
					openLogin(LoginPurpose.logintypeInactivity);
				}
			}
			else {
				/* Back was pressed, so ask for the PIN again */
				launchPasscodeCheck();
			}
		}		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        
        /* Parse launch parameters from the incoming URI */
        final Intent intent = getIntent();
        final Uri data = intent.getData();
        
        if (data != null) {
        	System.out.println("Going to parse  URI " +data) ;
            AppInfo launchinfo = parseLaunchUri(data);
            // An empty script id means the URI was not an app launch link, so its query is kept
            // for the comm-config path.
            if (!StringUtils.isEmpty(launchinfo.getScriptId())) {
                ClientSession.commHost = launchinfo;//assign the deserialized dto here
            } else {
                query = data.getQuery();
            }
        }
        
        if (AppMain.initNeeded) {
        	Message msg = Message.obtain();
			msg.what = 1;
			// The handler is created on the main thread, so the splash screen opens only after
			// onCreate returns.
			EntryHandler handler = new EntryHandler(this);
			if (query!=null) handler.setPendingData(query);
			handler.sendMessage(msg);
        }
        else {
        	if(query!=null) {
    			/* There should be a Comm Config */
    			final CommConfigUriHandler configHandler = new CommConfigUriHandler();
    			boolean success = configHandler.handleUri(query);
    			if (!success)
    				Toast.makeText(getApplicationContext(), LanguageManager.getString(0, "InvalidCommSettings"), Toast.LENGTH_LONG).show();
    		}
        		
        	// The stored last activity decides whether to go on at all and whether to ask for the
        	// PIN. The PIN check runs only when a server connection exists, a passcode is set and
        	// the last activity is not PasscodeEntry itself.
        	Class<?> loadedClass = this.lastActivityClass();		
			
    		if (loadedClass == null) {
    			/* Don't proceed */
    			finish();
    			return;
    		}

    		/* Ask for the PIN if one is set, unless the last activity already is the PIN entry */
    		if (AppMain.controller.serverConnection != null && RememberMe.hasPasscode() && loadedClass.equals(PasscodeEntry.class) == false)
    			launchPasscodeCheck();
    		else
    			continueToApp();
        	
        }
     
    	
    }
	
}
