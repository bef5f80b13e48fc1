/*
 * Shows the configurable settings of one application as a preference screen and writes the user's
 * changes back as overrides. onCreate reads the app parameters and starts a background load that
 * groups control models by category. onPostExecute then turns each model into a matching DSI
 * preference keyed category_configId. A static shared-preference listener reaches the live
 * fragment through the static instance field, copies each changed value into its model and sets
 * preferencesDirty, and onPause or onResume then hand all models to savePreferences. The defaults
 * button asks for confirmation, deletes the overrides in the background and reloads the screen.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.appconfig.activity.AppConfigActivity;
import com.brinetia.mobileclient.ui.appconfig.category.ConfigPreferenceCategory;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIColorPickerPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIDropdownPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIFontSelectorPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSIPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSISliderPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSISwitchPreference;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSITextPreference;

import app.config.AppConfigDataSource;
import controls.ColorControl;
import controls.ControlModel;
import controls.DropdownControl;
import controls.FontControl;
import controls.SliderControl;
import controls.SwitchControl;
import controls.TextControl;
import app.definition.AppInfo;
import app.definition.SessionHandle;
import app.dialog.ProgressDialogHelper;
import format.ResponseFormatter;
import app.image.DirectoryBitmapSource;
import app.image.CacheBitmapResolver;
import app.image.WeakMemoryCache;
import app.language.LanguageManager;
import app.license.ResultCode;

import util.ServiceRegistry;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.cache.RepositoryFile;
import app.cache.StorageLocation;

public class AppConfigMainFragment extends PreferenceFragment {

	/**
	 * Set in onCreateView and cleared in onDestroy; the static change listener acts on whichever
	 * fragment this holds, so only the most recently created view receives preference updates.
	 */
	public static AppConfigMainFragment instance = null;

	private String appId;
	private String appVersion;
	private String promoLevel;
	private String environment;
	private String appName;
	private String fileName;
	private String configVersion;
	private String iconName;

	private TextView appNameText 				= null;
	private TextView appSelectedText 			= null;
	private ListView listView 					= null;
	private Button defaultsButton				= null;
	private ImageView appIcon 					= null;
	private ProgressBar loadingProgress 		= null;
	/**
	 * Created by the load task and reused by savePreferences and resetConfig, so both depend on a
	 * load having reached that assignment first.
	 */
	private AppConfigDataSource controlModelService = null;

	public static String tag;

	/**
	 * Defaults to true when the argument is absent; when true, the load first reads the
	 * application file from the device before fetching the controls.
	 */
	private boolean statLeEnabled = false;
	/**
	 * Set by the change listener and cleared by Cancel, by a completed load and by
	 * savePreferences; onPause and onResume save only while it is true.
	 */
	private boolean preferencesDirty = false;
	//-----------------------------------------------Lifecycle Methods ----------------------------------------------------------------------//

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Arguments must be read before the load starts, because the background task uses appId,
		// appVersion and the other fields.
		readArguments();

		loadPreferenceScreen();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 1 is the Cancel action that onOptionsItemSelected handles.
		menu.add(0, 1, 0, (LanguageManager.getMainString("Cancel"))).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		View view = inflater.inflate(R.layout.appconfig_main_fragment_layout,container,false);

		// Published before the listener is registered, because the static listener looks up
		// preferences through this field.
		instance = this;

		initViews(view);

		// The listener is unregistered by the Up and Cancel menu handlers and in onDestroy.
		registerPreferenceListener();

		setupDefaultsButton();

		// Reset to false for this screen; onOptionsItemSelected sets it back to true before
		// leaving.
		AppConfigActivity.finishOnHomePressed = false;

		return view;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// In dialog mode the Activity is finished directly; otherwise leaving goes through normal
		// back handling.
		boolean dialogModeEnabled = ((AppConfigActivity)getActivity()).isDialogMode();

		AppConfigActivity.finishOnHomePressed = true;

		//  If user presses the "Up" Key
		if(item.getItemId()==android.R.id.home){
			// Up does not clear preferencesDirty, so pending edits are still saved by onPause as
			// the screen closes.
			if(dialogModeEnabled){
				this.getActivity().finish();
			}else{
				getActivity().onBackPressed();
			}
			// Unregister the listeners
			PreferenceManager.getDefaultSharedPreferences(AppMain.appContext).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
			return true;
		}else if(item.getItemId() == 1){

			// Don't Save User Preferences
			preferencesDirty = false;

			// Because the flag was cleared first, onPause, which runs as the screen closes, does
			// not save the discarded edits. In dialog mode the caller receives RESULT_FIRST_USER
			// instead of a normal result.
			if(dialogModeEnabled){
				this.getActivity().setResult(Activity.RESULT_FIRST_USER);
				this.getActivity().finish();
			}else{
				getActivity().onBackPressed();
			}

			// Unregister the listeners
			PreferenceManager.getDefaultSharedPreferences(AppMain.appContext).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause(){
		// User is switching Apps / Home button / Exit the configuration
		if(preferencesDirty){
			// Save User Preferences
			savePreferences();
		}
		super.onPause();
	}

	@Override
	public void onResume(){
		// Also saves on resume, so edits flagged while the fragment was paused are written when it
		// returns.
		if(preferencesDirty){
			savePreferences();
		}
		super.onResume();
	}

	@Override
	public void onDestroy(){
		// Only the fragment that is still the published instance unregisters the listener and
		// clears the field, so a newer instance's state is left alone.
		if(instance == this){
			PreferenceManager.getDefaultSharedPreferences(AppMain.appContext).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
			instance = null;
		}
		super.onDestroy();
	}

	//-----------------------------------------------UI Creation Methods ----------------------------------------------------------------------//

	private void initViews(View view){

		//TextViews
		appNameText 			= (TextView)view.findViewById(R.id.appNameText);
		appSelectedText 		= (TextView)view.findViewById(R.id.appSelected);
		appSelectedText.setText(LanguageManager.getMainString("AppSelected"));

		listView  = (ListView)view.findViewById(android.R.id.list);
		// Transparent 4-pixel dividers leave gaps between rows without drawing a line.
		listView.setDividerHeight(4);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));

		// Shown in place of the list while no preferences are attached, for example before the
		// load finishes.
		listView.setEmptyView(view.findViewById(R.id.empty_config_items));

		//ImageView
		appIcon 				= (ImageView)view.findViewById(R.id.appIcon);

		//	ProgressBar for loading config items
		loadingProgress 		= (ProgressBar)view.findViewById(R.id.configItem_loading_progress);

		// Resolve the app icon through a weak memory cache backed by the repository directory
		CacheBitmapResolver gpr = new CacheBitmapResolver(new WeakMemoryCache<>());

		ResponseFormatter formatter = new ResponseFormatter();

		DirectoryBitmapSource directroyBitmapSource = new DirectoryBitmapSource(formatter.resolvePath(StorageLocation.REPOSITORY));
		gpr.addSource(directroyBitmapSource);

		// resolveConfigFile supplies a fallback name when iconName is empty; the resolver looks
		// the name up through the repository directory source.
		appIcon.setImageBitmap(gpr.getBitmap(resolveConfigFile(iconName)));

		appNameText.setText(appName);

		// Adding a footer makes the list's adapter a HeaderViewListAdapter, which the change
		// listener unwraps before refreshing.
		addDefaultsButton();

	}

	 private void addDefaultsButton() {
		defaultsButton = new Button(getActivity());
		defaultsButton.setText(LanguageManager.getMainString("ConfigItemDefaultSettings"));
		listView.addFooterView(defaultsButton);
	}

	//-------------------------------------------Helper Methods -----------------------------------------------------------------------------//

	private String resolveConfigFile(String configFileName) {

		// The user id is looked up even when configFileName is non-empty, so a current user must
		// exist whenever this is called.
		String userId =  RepositoryFile.unwrapName(AppMain.controller.getCurrentUser().getUserName());
		RepositoryFile repositoryFile = AppMain.controller.getRepositoryList().getFile(userId);

		String ret = configFileName;

		// Example: with iconName null, the result is the user's repository file full name if one
		// is listed, else "__default__"; a non-empty name is returned unchanged.
		if(StringUtils.isEmpty(configFileName)) {
			ret = "__default__";

			if(repositoryFile != null)
				ret = repositoryFile.getFullName();
		}

		return ret;
	}

	private void readArguments() {

		Bundle args = null;

		// Fragment arguments take precedence, and the hosting Activity's intent extras are used
		// only when none were set. If both are null, every field keeps its default.
		if(getArguments() != null){
			args = getArguments();
		}else{
			Intent intent = getActivity().getIntent();
			args = intent.getExtras();
		}

		if(args != null){
			appId = args.getString("APP_ID");
			appVersion = args.getString("APP_VERSION");
			promoLevel = args.getString("APP_PROMO_LEVEL");
			environment = args.getString("APP_ENVIRONMENT");
			statLeEnabled = args.getBoolean("APP_STATLE",true);
			fileName =  args.getString("APP_FILE_NAME");
			appName  = args.getString("APP_DESCRIPTION");
			configVersion   =  args.getString("APP_CONFIG_VERSION");
			iconName = args.getString("APP_ICON");
		}

	}

	private void showResetWarning(){
		final ConfirmationDialogFragment confirmDialog = new ConfirmationDialogFragment();
		confirmDialog.setConfirmListener(new OnClickListener() {

			@Override
		    public void onClick(View v)
			{
		        // Both buttons call this listener. Only the positive button resets, and either one
		        // dismisses the dialog.
		        switch (v.getId())
		        {
		            case R.id.conf_btn_positive:
		            	resetConfig();
		                break;
		        }
				confirmDialog.getDialog().dismiss();
		    }
		});

		// The target fragment lets the dialog's own fallback listener reach resetConfig when no
		// listener was supplied.
		confirmDialog.setTargetFragment(this, 0);
		confirmDialog.show(getFragmentManager(), "Warning");
	}

	//---------------------------Tasks ------------------------------------------------------------//

	private void loadPreferenceScreen() {

		// Runs off the UI thread. errorText carries a failure message from doInBackground to
		// onPostExecute.
		new AsyncTask<Void,Void,Map<String,List<ControlModel>>>(){

			String errorText = null;

			@Override
			protected Map<String,List<ControlModel>> doInBackground(Void... params) {

				Map<String,List<ControlModel>> map =null;
				try{

					String userId =   AppMain.controller.getLoggedUserSession().getUserName();
					String accessToken = AppMain.controller.getLoggedUserSession().getLoginName();

					if(statLeEnabled){
						// Load the config items from the device file

						AppInfo appinfo = new AppInfo(appId, promoLevel, environment, null);
						appinfo.setVersion(appVersion);
						appinfo.setConfigVersion(configVersion);
						appinfo.setLocal(true);

						// The handle is published on the controller while the file is read. On a
						// result other than OK, the task returns null with errorText set and skips
						// the control fetch.
						SessionHandle handle = new SessionHandle(appinfo);
						AppMain.controller.currentHandle = handle;

						StringBuffer errorMsg = new StringBuffer();

						if(ServiceRegistry.applicationLoader.obtainApplicationFile(AppMain.controller,fileName,handle.pending,true, errorMsg)   != ResultCode.OK){
							errorText = errorMsg.toString();
				
							ServiceRegistry.logger.logError(1,"Error in parsing configItems from device file for Application  " + appId,new Exception(errorText));
							return null;
						}

						// Cleared once the file has loaded, before the controls are fetched.
						AppMain.controller.currentHandle = null;

					}

					controlModelService = new AppConfigDataSource();
					// A null or non-numeric appVersion throws here. The map stays null and
					// the catch block sets errorText, so the error dialog is shown.
					map = controlModelService.getConfigControlsByCategory(AppMain.controller,appId,environment,Double.parseDouble(appVersion),accessToken,userId, promoLevel);

				}catch(Exception e){

					ServiceRegistry.logger.logError(1,"Error in retreving control models for app " + appId,e);
					errorText = e.toString();
				}

				return map;
			}

			@Override
			protected void onPostExecute(Map<String,List<ControlModel>> map){

				// A null or empty map builds nothing. The error dialog appears only when errorText
				// was set, so an empty result with no error leaves the current screen as it was.
				if((map!=null) && (map.size() > 0)){

					Activity thisActivity = AppConfigMainFragment.this.getActivity();
					// A fresh screen replaces any previous one, so a reload after resetConfig
					// drops the old preferences.
					PreferenceScreen root = AppConfigMainFragment.this.getPreferenceManager().createPreferenceScreen(thisActivity);
					root.removeAll();
					setPreferenceScreen(root);
					// The rebuilt screen matches the loaded models, so no edits are pending.
					preferencesDirty = false;
					for(String groupName : map.keySet()){

						ConfigPreferenceCategory category = new ConfigPreferenceCategory(thisActivity);
						category.setTitle(groupName);
						root.addPreference(category);
						List<ControlModel> controlsList = map.get(groupName);

						DSIPreference pref = null;

						// Each control class maps to one DSI preference type. The model is
						// attached and loaded before the title, summary and key are set.
						for(ControlModel model : controlsList){
							if(model instanceof FontControl){
								pref =   new DSIFontSelectorPreference(thisActivity);
							} else if(model instanceof ColorControl){
								pref =    new DSIColorPickerPreference(thisActivity);
							}else if(model instanceof SliderControl){
								pref =		new DSISliderPreference(thisActivity);
							}else if(model instanceof SwitchControl){
								pref =  	new DSISwitchPreference(thisActivity);
							}else if(model instanceof TextControl){
								pref = 		new DSITextPreference(thisActivity);
							}else if(model instanceof DropdownControl){
								pref = 		new DSIDropdownPreference(thisActivity);
							}
							pref.setModel(model);
							pref.loadFromModel();
							pref.setTitle(model.getLabel());
							pref.setSummary(model.getDescription());
							// The key joins category and config id; for example, category Display
							// and id 12 give Display_12. The change listener finds the preference
							// by this key.
							pref.setKey(model.getCategory()+"_"+model.getConfigId());

							category.addPreference(pref);
						}

					}
				
				}else if(!StringUtils.isEmpty(errorText)){

				
					// The message travels in the arguments Bundle and is read back in
					// onCreateDialog.
					ErrorDialogFragment errorDialog = new ErrorDialogFragment();
					Bundle args = new Bundle();
					args.putString("ErrorMessage", errorText);
					errorDialog.setArguments(args);

					errorDialog.show(getFragmentManager(), "ErrorDialog");


				}


			}
		}.execute();

	}

	/**
	 * Shows errorMessage in an alert with the program name as title and one OK button that
	 * dismisses it.
	 */
	public static  class  ErrorDialogFragment extends DialogFragment{

		String errorMessage;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Arguments are attached after construction, so read them here
			Bundle args = getArguments();

			if(args != null){
				errorMessage = args.getString("ErrorMessage");
			}

			AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(getContext());
			builder.setMessage(errorMessage);
			builder.setTitle(LanguageManager.getString(0, "ProgramName"));
			builder.setIconAttribute(android.R.attr.alertDialogIcon);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
			
					ErrorDialogFragment.this.getDialog().dismiss();
				}
			});

			return builder.create();
		}

	}

	/**
	 * Asks for confirmation before resetting to defaults, using a custom layout with a positive
	 * and a negative button.
	 */
	public static  class ConfirmationDialogFragment extends DialogFragment{

		OnClickListener clickListener = null;

		// Set the listener for both dialog buttons
		public void setConfirmListener(OnClickListener listener){
			clickListener = listener;
		}

		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Create Dialog without a title bar
	        Dialog dialog = super.onCreateDialog(savedInstanceState);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        return dialog;
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        setStyle(android.R.style.Holo_Light_ButtonBar_AlertDialog ,
	                android.R.style.Widget_Holo_Light );
	         // Common to use when a dialog asks a question
	        setCancelable(false);

	        // When no listener was set, a fallback calls resetConfig on the target fragment for
	        // the positive button, and either button dismisses the dialog. Since the dialog cannot
	        // be cancelled, these buttons are the only way to close it.
	        if(clickListener == null){
	            clickListener = new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    if(v.getId() == R.id.conf_btn_positive && ConfirmationDialogFragment.this.getTargetFragment() instanceof AppConfigMainFragment){
	                        ((AppConfigMainFragment)ConfirmationDialogFragment.this.getTargetFragment()).resetConfig();
	                    }
	                    ConfirmationDialogFragment.this.dismiss();
	                }
	            };
	        }

	        View dialogView = inflater.inflate(R.layout.appconfig_confirmation_dialog_layout,container,false);
	        dialogView.findViewById(R.id.conf_btn_negative).setOnClickListener(clickListener);
	        dialogView.findViewById(R.id.conf_btn_positive).setOnClickListener(clickListener);
	        return dialogView;
	    }
	}


	/**
	 * Logs at level 2 and registers the static listener on the default shared preferences.
	 */
	private void registerPreferenceListener(){
		ServiceRegistry.logger.logError(2,"Registering Listener for " + appId,null);
		PreferenceManager.getDefaultSharedPreferences(AppMain.appContext).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
	}


	/**
	 * Static, so registration and unregistration by any instance refer to the same object; it acts
	 * on the fragment held in instance.
	 */
	static SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			ServiceRegistry.logger.logError(2, "Preference Changed-::" + key, null);

			// The key is the category_configId key set in onPostExecute. A key with no matching
			// preference is logged, and the list is still refreshed.
			DSIPreference prefChanged = (DSIPreference) instance.findPreference(key);
			boolean isSwitch = prefChanged == null?false:(prefChanged instanceof DSISwitchPreference);

			if(prefChanged != null){
				if(isSwitch){
					// Switches store a boolean, and the model keeps both the on flag and the
					// matching value: checked gives getOnValue(), unchecked gives getOffValue().
					boolean newValue = sharedPreferences.getBoolean(key, false);
					((DSISwitchPreference)prefChanged).setChecked(newValue);

					SwitchControl model = (SwitchControl)prefChanged.getModel();
					model.setOn(newValue);

					model.setValue(newValue == true ? ((DSISwitchPreference)prefChanged).getOnValue() : ((DSISwitchPreference)prefChanged).getOffValue());
					prefChanged.setCurrentValue(newValue == true ? ((DSISwitchPreference)prefChanged).getOnValue() : ((DSISwitchPreference)prefChanged).getOffValue());
					prefChanged.getModel().setModified(true);
					instance.preferencesDirty = true;


				}else{
					// Other types store strings. An empty string is ignored and leaves the model
					// unmodified and the flag unchanged.
					String updatedValue = sharedPreferences.getString(key,"");
					if(!StringUtils.isEmpty(updatedValue)){

						if(prefChanged instanceof DSIDropdownPreference){

							// A dropdown shows the display text for the stored value, while its
							// model keeps the stored value itself.
							DropdownControl model = (DropdownControl)prefChanged.getModel();
							prefChanged.setCurrentValue(model.getDisplayValue(updatedValue));

						}else{
							prefChanged.setCurrentValue(updatedValue);
						}

						prefChanged.getModel().setModified(true);
						prefChanged.getModel().setValue(updatedValue);
						instance.preferencesDirty = true;
					}

				}

			}else {
			
				ServiceRegistry.logger.logError(1, " Preference Not Found :( :( :(---------------" + key, new Exception("Preference Not Found :"+key));

			}

			// The footer button wraps the real adapter in a HeaderViewListAdapter, so the inner
			// adapter is unwrapped and notified to redraw the changed rows.
			BaseAdapter adapter = (BaseAdapter)((HeaderViewListAdapter)instance.listView.getAdapter()).getWrappedAdapter();
			adapter.notifyDataSetChanged();

		}
	};

	/**
	 * Hands the model of every preference in every category, modified or not, to
	 * collectUserOverrides with the user, app and environment, on a background thread. Each model
	 * carries the modified flag set by the change listener.
	 */
	private void savePreferences(){

		// The flag is cleared on the UI thread before the overrides are handed over.
		preferencesDirty = false;

		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				ServiceRegistry.logger.logError(2,"Savinng Preferences For App ----------------",null);


				// Only ConfigPreferenceCategory children of the screen are walked, and each of
				// their children is cast to DSIPreference.
				PreferenceScreen screen = getPreferenceScreen();
				int count = screen.getPreferenceCount();

				List<ControlModel> dirtyControls = new ArrayList<ControlModel>(count);

				for(int i=0;i<count;i++){

					Preference configpref = screen.getPreference(i);

					if(configpref instanceof ConfigPreferenceCategory){
						ConfigPreferenceCategory category = (ConfigPreferenceCategory)configpref;
						for(int j=0;j<category.getPreferenceCount();j++){
							DSIPreference pref = (DSIPreference)category.getPreference(j);
							dirtyControls.add(pref.getModel());
						}
					}

				}

				// Relies on controlModelService having been created by the load task.
				controlModelService.collectUserOverrides(dirtyControls, AppMain.controller.getLoggedUserSession().getUserName(), appId, environment);

				return null;
			}
		}.execute();



	}

	// Button logic.

	private void setupDefaultsButton() {
		// Clicking the footer button only opens the confirmation; the reset itself runs from the
		// dialog.
		defaultsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showResetWarning();
			}
		});

	}

	/**
	 * Deletes the user's overrides for this app and environment in the background, then reloads,
	 * so the screen shows the values without those overrides.
	 */
	public void resetConfig(){

		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				controlModelService.deleteUserOverrides(appId,environment,AppMain.controller.getLoggedUserSession().getUserName());
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Force reload of the Preferences
				loadPreferenceScreen();
			}

		}.execute();

	}

}
