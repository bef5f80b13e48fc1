/*
 * Shows a settings screen for the session tracer and pushes every change straight into the shared
 * logger. In onCreate, bindPreferences runs first and fills the preference fields, because
 * setPreferenceTitles and loadPreferenceValues both use those fields. onResume registers this
 * screen as a listener on the default shared preferences, and onPause unregisters it. While it is
 * registered, each edit reaches onSharedPreferenceChanged, and applyTraceSettings rebuilds the
 * whole tracer configuration from the current widget states. When the intent carries the
 * notification flag, the screen hands off to a notification screen and closes.
 */
package com.brinetia.mobileclient.screens;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.language.LanguageManager;

import app.license.ResultCode;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

import session.ClientSession;

import java.util.ArrayList;

import app.drawing.FileStore;

import app.notifications.NotificationMessage;

import util.ServiceRegistry;
import util.StringUtils;

import app.cache.SessionTracer.TraceCategory;
import app.cache.SessionTracer.TraceFileOption;

public class TracePreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {

	private CheckBoxPreference suspendTracingPreference;
	private CheckBoxPreference appExecPreference;
	private CheckBoxPreference commPreference;
	private CheckBoxPreference filePreference;
	private CheckBoxPreference miscPreference;
	private CheckBoxPreference sqlPreference;
	
	private EditTextPreference howManyPreference;
	private ListPreference optionsPreference;
	private ListPreference fileOptionsPreference;

	//
	// Functions
	//

	private void  launchFromNotification(){

		// A missing extra counts as false, so an ordinary launch skips the whole block.
		boolean launchFromNotificationPanel = this.getIntent().getBooleanExtra("LAUNCH_FROM_NOTIFICATION", false);



		if(launchFromNotificationPanel){
			AppMain.setUnreadMessageCount(0); //clear unread message count

			// The message center is the fallback target; the intent is replaced below only when a
			// notification ID is present and the fetch returns OK.
			Intent intent = new Intent(TracePreferences.this, NotificationMessageCenterScreen.class);			

			String notifID = this.getIntent().getStringExtra("NOTIF_ID");

			if(!StringUtils.isEmpty(notifID)){

				NotificationMessage notifMsg = new NotificationMessage(notifID, "U");

				try {
					// The fetch is expected to fill notifMsg, which then travels as an extra to
					// the detail screen. If it throws or returns anything but OK, the center
					// intent is kept.
					ResultCode result = AppMain.controller.commClient.getNotification(notifMsg);

					if (result == ResultCode.OK){
						intent = new Intent(this,NotificationMessageDetailScreen.class);

						intent.putExtra("NOTIFICATION_MSG", notifMsg);						
					}
				} catch (Exception e) {
					ServiceRegistry.logger.logError(1, this.getClass().getName()  + ":" + "launchActivityCenter " , e);	
				} 
			}

			this.startActivity(intent);
			// This activity closes once the notification screen has started, so back navigation
			// skips it.
			finish();
		}
	}


	/**
	 * Each key must match a key in the tracepreferences XML and be of the type cast here.
	 * Otherwise the fields stay null or the cast fails.
	 */
	private void bindPreferences(){
		suspendTracingPreference = (CheckBoxPreference) this.findPreference("suspend_tracing_key");
		appExecPreference = (CheckBoxPreference) this.findPreference("trace_app_exec_key");
		commPreference =  (CheckBoxPreference) this.findPreference("trace_comm_oper_key");
		filePreference =  (CheckBoxPreference) this.findPreference("trace_file_oper_key");
		miscPreference =  (CheckBoxPreference) this.findPreference("trace_misc_oper_key");
		sqlPreference =  (CheckBoxPreference) this.findPreference("trace_sql_oper_key");
		howManyPreference =  (EditTextPreference) this.findPreference("trace_how_many_key");
		optionsPreference =  (ListPreference) this.findPreference("trace_options_key");
		fileOptionsPreference =  (ListPreference) this.findPreference("trace_file_options_key");
		
	}

	private void setPreferenceTitles(){
		suspendTracingPreference.setTitle(LanguageManager.getString(0,"SuspendTracing"));
		appExecPreference.setTitle(LanguageManager.getString(0,"AppExec"));
		commPreference.setTitle(LanguageManager.getString(0,"Communications"));
		filePreference.setTitle(LanguageManager.getString(0,"FileOperations"));
		miscPreference.setTitle(LanguageManager.getString(0,"MiscOperations"));
		sqlPreference.setTitle(LanguageManager.getString(0,"SqlOperations2"));		
		optionsPreference.setTitle(LanguageManager.getString(0,"OptionsText"));	
		fileOptionsPreference.setTitle(LanguageManager.getString(0,"TraceFileOption"));	
		howManyPreference.setTitle(LanguageManager.getString(0,"HowMany"));	
		
		// The order of these labels lines up with the list's entry values by index.
		// loadPreferenceValues selects by TraceFileOption ordinal, so the fourth label maps to
		// ordinal 3.
		String[] fileOptionsArray = {
				LanguageManager.getString(0,"OverwriteText"), 
				LanguageManager.getString(0,"AppendText"), 
				LanguageManager.getString(0,"NextNumber"), 
				LanguageManager.getString(0,"RenameOld")};	
		fileOptionsPreference.setEntries(fileOptionsArray);
		
		String[] traceOptionsArray = {
				LanguageManager.getString(0,"TraceWriteToFile"), 
				LanguageManager.getString(0,"KeepOnlyFinalEvents")};
		
		optionsPreference.setEntries(traceOptionsArray);
	}




	/**
	 * Register a callback to be invoked when a change happens to a preference.
	 */
	private void registerPreferenceListener(){		

		// PreferenceActivity saves keyed preferences to the default shared preferences, so
		// listening here catches every edit made on this screen.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		prefs.registerOnSharedPreferenceChangeListener(this);
	}



	private void saveLastActivity(){
		SharedPreferences prefs = FileStore.getPreferences(); 

		SharedPreferences.Editor editor = prefs.edit();

		// The class name is stored so the current screen can be identified from the FileStore
		// preferences.
		editor.putString("lastActivity", this.getClass().getName());

		// commit writes synchronously before onPause returns.
		editor.commit(); 
	}





	/**
	 * This runs from onCreate, before onResume registers the listener, so values written here do
	 * not call applyTraceSettings.
	 */
	private void loadPreferenceValues(){
		ClientSession controller = AppMain.controller;

		
		// The checkbox means "suspended", so it is the inverse of the logger's enabled flag.
		suspendTracingPreference.setChecked(!controller.logger.isEnabled());
		appExecPreference.setChecked(controller.logger.isCategoryEnabled(TraceCategory.Application));
		commPreference.setChecked(controller.logger.isCategoryEnabled(TraceCategory.Comm));
		filePreference.setChecked(controller.logger.isCategoryEnabled(TraceCategory.File));
		miscPreference.setChecked(controller.logger.isCategoryEnabled(TraceCategory.Operations));
		sqlPreference.setChecked(controller.logger.isCategoryEnabled(TraceCategory.SQL));



		int numbLines = controller.logger.getLineLimit();
		// A line limit of 0 selects the first list entry and disables the count field. Any other
		// limit enables the field and shows the number, for example 500 shows as "500", and leaves
		// the list selection as stored.
		if (numbLines == 0){
			optionsPreference.setValueIndex(0);
			this.howManyPreference.setEnabled(false);
		}else{
			this.howManyPreference.setEnabled(true);
			this.howManyPreference.setText(String.valueOf(numbLines));
		}
		optionsPreference.setSummary(optionsPreference.getEntry());
		
		// The list's value index is taken from the enum ordinal. The read-back in
		// applyTraceSettings parses the value as an int and indexes TraceFileOption.values() with
		// it, so the round trip holds when each entry value is its own index in decimal.
		fileOptionsPreference.setValueIndex(controller.logger.getFileOption().ordinal());
		
		fileOptionsPreference.setSummary(fileOptionsPreference.getEntry());
		
		
	}


	/**
	 * Unregister a callback that was invoked when a change happens to a preference.
	 */
	private void unregisterPreferenceListener(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}


	/**
	 * The settings are rebuilt from every widget whatever key changed, so the logger always
	 * receives a complete configuration.
	 */
	private void applyTraceSettings(){
		ArrayList<TraceCategory> categories = new ArrayList<TraceCategory>();
		
		if (appExecPreference.isChecked()){
			categories.add(TraceCategory.Application);
		}
		if (commPreference.isChecked()){
			categories.add(TraceCategory.Comm);
		}
		if (filePreference.isChecked()){
			categories.add(TraceCategory.File);
		}
		if (miscPreference.isChecked()){
			categories.add(TraceCategory.Operations);
		}
		if (sqlPreference.isChecked()){
			categories.add(TraceCategory.SQL);
		}
		// howManyLines stays 0 in "FILE" mode, and 0 is the same limit that loadPreferenceValues
		// reads as "select the first entry, disable the count".
		boolean disableTracing = suspendTracingPreference.isChecked();
		int howManyLines = 0;
		
		// The null check comes first because getValue is null until a value has been chosen or
		// stored.
		if(optionsPreference.getValue()!=null && optionsPreference.getValue().equalsIgnoreCase("FILE"))
			this.howManyPreference.setEnabled(false);

		else{
			this.howManyPreference.setEnabled(true);
			
			// Null, empty or non-numeric text keeps the limit at 0.
			if (howManyPreference.getText() != null) {
				try {
					// For example, text "200" gives a limit of 200, while "abc" or "" falls to the
					// catch and leaves 0.
					howManyLines = Integer.parseInt(howManyPreference.getText());
				} catch (NumberFormatException e) {
					howManyLines = 0;
				}
			}
		}
		// The summaries are refreshed so the chosen entry labels show under their titles after
		// each change.
		optionsPreference.setSummary(optionsPreference.getEntry());
		fileOptionsPreference.setSummary(fileOptionsPreference.getEntry());
		
		TraceCategory[] cat = new TraceCategory[categories.size()]; 
		categories.toArray(cat);

		// Tracing is enabled when the suspend box is unchecked. The file option is found by
		// parsing the list value as an index into the enum's declaration order.
		AppMain.controller.logger.configure(!disableTracing, cat, howManyLines, TraceFileOption.values()[Integer.parseInt(fileOptionsPreference.getValue())]);
	}
	
	//
	// Life Cycle
	//


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.tracepreferences);
		
		bindPreferences();
		
		setPreferenceTitles();
		loadPreferenceValues();
	}	


	//
	//  onNewIntent
	//


	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);

		// The activity's intent is replaced so launchFromNotification in the following onResume
		// reads the newest extras.
		setIntent(intent);
	}

	//
	//  onPause
	//


	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		// The listener is unregistered here to pair with the registration in onResume, so it is
		// active only while the screen is in front.
		unregisterPreferenceListener();

		saveLastActivity();
	}


	//
	//  onResume
	//

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {

		super.onResume();

		// The screen closes when either static session field is set. The rest of onResume still
		// runs in this call.
		if (ClientSession.commHost!=null || ClientSession.serverSession!=null) {
			this.finish();
		}

		launchFromNotification();

		registerPreferenceListener(); 
	}



	//
	// onSharedPreferenceChanged
	//



	/*
	 * (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The changed key is ignored; applyTraceSettings reads all widgets.
		applyTraceSettings();		
	}		
}
