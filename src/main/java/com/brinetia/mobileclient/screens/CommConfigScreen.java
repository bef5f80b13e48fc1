/*
 * Lets the user view and edit the device's communication settings (device name, host, two ports,
 * two timeouts, the HTTPS and communication-active flags, and an optional metrics opt-in) and
 * decides how the screen closes. onCreate fills the fields from a new AppRecord and can load
 * server profiles into a spinner. It then snapshots the shown values with collectConfig as the
 * baseline for unsaved-change checks. OK runs saveSettings, which validates the fields. It then
 * either writes them through saveConfig to the shared ClientSession device handler, or returns
 * them to the calling screen in a COMM_CONFIG extra with result code 9. The clear-cache dialogs
 * split the same way: logged-in users hand the work back to the caller, while for other users
 * local storage is reset here.
 */
package com.brinetia.mobileclient.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Locale;

import app.cache.AppRecord;
import app.core2.InactivityTimer;
import app.dialog.ProgressDialogHelper;
import app.drawing.FileStore;
import app.language.LanguageManager;
import util.ServiceRegistry;
import util.StringUtils;
import session.ClientSession;

/**
 * Lint is silenced because the OK confirmation handler writes isFirstLogin with a synchronous
 * commit rather than apply.
 */
@SuppressLint("ApplySharedPref")
public class CommConfigScreen extends MCActivity {

    private EditText deviceNameField;
    private EditText hostField;
    private EditText portField;
    private EditText httpPortField;
    private EditText timeOutField;
    private EditText shortTimeOutField;
    private CheckBox commActiveCheckBox;
    private CheckBox httpsCheckBox;
    private CheckBox logMetricsCheckBox;
    private Button okButton;
    private Button cancelButton;
    private TextView deviceNameLabel;
    private TextView hostLabel;
    private TextView portLabel;
    private TextView httpPortLabel;
    private TextView timeOutLabel;
    private TextView shortTimeOutLabel;
    private String callerName;
    /**
     * Compared with the metrics checkbox visibility in saveConfig to decide whether its preference
     * is written.
     */
    private final int hiddenState=View.GONE;
    private LinearLayout clearCacheLayout;
    private Spinner profileSpinner;
    private TextView profileNameLabel;
    private LinearLayout profileLayout;
    /**
     * Raw comma-separated profile entries, offset by one from the spinner positions because
     * spinner entry 0 is not a profile.
     */
    private String[] profiles;
    private TextView versionText;
    /**
     * Device name as shown when the screen opened; hasConfigChanged compares the trimmed current
     * name against it.
     */
    private String originalDeviceName;
    /**
     * Snapshot of the fields taken at the end of onCreate's filling; hasUnsavedChanges compares a
     * fresh collectConfig result against it.
     */
    private AppRecord initialConfig;
    private FloatingActionButton tracingButton;
    Context context;
    SharedPreferences spinnerPrefs;
    SharedPreferences.Editor spinnerEditor;

    /**
     * on create
     */
    @Override
    @SuppressWarnings("unused")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Kept so the tracing launcher can build its Intent from a field.
        context=this;
        boolean isProfilingSupported= AppMain.controller.settings.mobileClientProfilesEnabled;

        spinnerEditor = context.getSharedPreferences("SPINNER_ITEM", MODE_PRIVATE).edit();
        spinnerPrefs =context.getSharedPreferences("SPINNER_ITEM", MODE_PRIVATE);

          // Everything below runs inside one catch-all that only prints the stack trace, so a
          // failure partway leaves the later fields unbound, unlabelled or unfilled while the
          // screen still opens.
          try {
              requestWindowFeature(Window.FEATURE_NO_TITLE);
              setTheme(android.R.style.Theme_Material_Light);
              setContentView(R.layout.commconfig);

              // Determine which screen called this one ("TCLogin" is handled specially on save)

              callerName   = getIntent().getExtras().getString("startActivity");

              // connect the fields to their UI elements
              bindViews();

              // create the event listeners for all the buttons and other controls
              bindClickListeners();

              // Labels come after bindViews because every label and button set here is one of the
              // fields it assigns.
              setLabels();

              // get the data to put in each text edit and label fields
              AppRecord record=new AppRecord();
              // The device name is capped at 10 characters and upper-cased while typed; both
              // filters are installed before the text is set.
              InputFilter[] fa = new InputFilter[2];
              fa[0] = new InputFilter.LengthFilter( 10 );
              fa[1] = upperCaseFilter;
              deviceNameField.setFilters(fa);
              setTextOrDefault(deviceNameField, record.getName(), "");
              // Read back from the field rather than from the record, so the baseline is exactly
              // what the field holds, including an empty name when the record had none.
              originalDeviceName = deviceNameField.getText().toString();
              // Each field maps to one AppRecord property, the same mapping collectConfig uses in
              // reverse: identifier is the host, major and minor version are the two ports, build
              // is the short timeout and revision is the long timeout. Null or empty values fall
              // back to the defaults shown, so a missing host appears as 0.0.0.0.
              setTextOrDefault(hostField      , record.getIdentifier(), "0.0.0.0");
              setTextOrDefault(portField      , String.valueOf(record.getMajorVersion()), "0");
              setTextOrDefault(httpPortField  , String.valueOf(record.getMinorVersion()), "0");
              setTextOrDefault(shortTimeOutField,String.valueOf(record.getBuild()), "5");
              setTextOrDefault(timeOutField   , String.valueOf(record.getRevision()), "30");
              commActiveCheckBox  .setChecked( record.isShared()    );
              // The metrics option appears only when the system logs platform metrics and the
              // platform supports them; the box is checked unless the user opted out, so the
              // stored flag is the inverse of the box.
              if (AppMain.controller.settings.platformMetricsLogSystem && AppMain.controller.platformMetricsSupported) {
                  logMetricsCheckBox  .setVisibility(View.VISIBLE);
                  logMetricsCheckBox  .setChecked(!AppMain.controller.settings.userOptOutPlatformMetrics);
              } else {
                  logMetricsCheckBox.setVisibility(View.GONE);
              }

              // When profiles are off, both the label and the spinner row are hidden, and host and
              // port can only be typed.
              if (isProfilingSupported) {populateProfiles();} else {
                  profileNameLabel.setVisibility(View.GONE);
                  profileLayout.setVisibility(View.GONE);
              }
              httpsCheckBox       .setChecked( record.isEnabled() );
              // Taken after every field and checkbox has its starting value; taking it earlier
              // would make hasUnsavedChanges report the remaining fill steps as edits.
              initialConfig = collectConfig();

              // add digits-only filter to fields
              portField     .setKeyListener( DigitsKeyListener.getInstance() );
              // Digit-only key listeners restrict typed input to digits, which saveSettings relies
              // on when it parses the timeouts; the HTTP port field gets no such listener.
              timeOutField  .setKeyListener( DigitsKeyListener.getInstance() );
              shortTimeOutField.setKeyListener( DigitsKeyListener.getInstance() );

              // set the version number on the screen

              String vText = ServiceRegistry.logger.getSuffix();
              // The same text is set as the content description so accessibility services read the
              // version aloud.
              versionText.setText(vText);
              versionText.setContentDescription(vText);
          }catch (Exception ex){ex.printStackTrace();}
    }

       /**
       * Handle user pressing back button
       */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
  	{
  		// Back closes the screen without calling setResult, so the caller sees the result last
  		// set, or RESULT_CANCELED if none was set; other keys return false and are left unhandled
  		// here.
  		if (keyCode == KeyEvent.KEYCODE_BACK)
  		{
  			finish();
  			return true;
  		}
  		return false;
  	}

    @Override
    public void onResume()
  	{
  		super.onResume();

  	 	requestFinishIfNeeded();
  	}

    /**
     * When the user interacts with this screen restart the thread sleep cycle.
     */
    @Override
    public void onUserInteraction() {

        // Each touch restarts the inactivity countdown; when no timer exists, the interaction is
        // not passed on to the superclass either.
        InactivityTimer timer = AppMain.inactivityTimer;
        if (timer != null) {
            timer.touch();
            super.onUserInteraction();
        }

    }

    /**
     * Upper-cases typed or pasted text. Returning null tells Android to accept the input
     * unchanged, so text without lower-case letters costs only the scan; input "ab1" comes back as
     * "AB1".
     */
    InputFilter upperCaseFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                // At the first lower-case character the whole inserted range is converted at once,
                // not just that character, and the method returns without scanning further.
                if (Character.isLowerCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    // Locale.US keeps the conversion independent of the device language, so
                    // letters such as i upper-case the same on every device.
                    String s = new String(v).toUpperCase(Locale.US);


                    // Styled input keeps its spans, copied from the source range onto the
                    // upper-cased text starting at offset 0.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end,
                                null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }
            return null;

        }
    };


    /**
     * Detects only the changes that need confirmation before saving: device name, host or main
     * port. HTTP port, timeouts and checkboxes are not considered, and host and port are compared
     * with the values stored in the device handler, not with the screen's starting values.
     */
    private boolean hasConfigChanged()
    {
    	// has anything changed?
    	String new_name = deviceNameField  .getText().toString().trim();
    	int    new_port = -1;
    	boolean ret = false;

        if (!originalDeviceName.equals( new_name ) )
            ret=true;

    	// The host text is compared untrimmed, so a trailing space counts as a change here even
    	// though saveSettings trims the host for validation.
    	if (!AppMain.controller.deviceHandler.getHostIp().equals( hostField      .getText().toString() ))
    	    ret=true;

    	int old_port = AppMain.controller.deviceHandler.getHostPort();

    	// An unparsable port falls back to the stored port and so counts as unchanged; with stored
    	// port 4000, typing 4001 marks a change, while an out-of-range number does not.
    	try {new_port = Integer.parseInt(portField.getText().toString());
    	}catch (Exception e){new_port=AppMain.controller.deviceHandler.getHostPort();}

    	if ( old_port != new_port )
    	    ret=true;

    	return ret;
    }


    /**
     * Places text into a text field, falling back to the default (or a zero length string) when empty.
     */
    private void setTextOrDefault(EditText field, String text, String default_text)
    {
      try {
        // A null default becomes the empty string so the field never receives null; with text null
        // and default "5", the field shows 5.
        if (default_text == null || default_text.length() <= 0) default_text = "";
        if (text         == null || text        .length() <= 0) text         = default_text;

        field.setText(text);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Bind all of the UI views and fields to their respective variables
     */
    private void bindViews()
  	{
    	// Each cast must match the view type in the commconfig layout; a mismatch throws and is
    	// swallowed by onCreate's catch.
    	deviceNameField   = (EditText  )findViewById( R.id.editTextCommConfigDeviceName       );
    	hostField         = (EditText  )findViewById( R.id.editTextCommConfigHostTCPIP        );
    	portField         = (EditText  )findViewById( R.id.editTextCommConfigPort             );
    	httpPortField     = (EditText  )findViewById( R.id.editTextCommConfigHttpPort         );
    	commActiveCheckBox= (CheckBox  )findViewById( R.id.checkBoxCommConfigCommActive       );
        logMetricsCheckBox= (CheckBox  )findViewById( R.id.checkBoxLogPlatformMetrics         );
    	timeOutField      = (EditText  )findViewById( R.id.editTextCommConfigCommTimeOut      );
    	shortTimeOutField = (EditText  )findViewById( R.id.editTextCommConfigCommTimeOutShort );
    	okButton          = (Button    )findViewById( R.id.buttonCommConfigOK                 );
    	cancelButton      = (Button    )findViewById( R.id.buttonCommConfigCancel             );
        httpsCheckBox     = (CheckBox  )findViewById( R.id.checkBoxCommConfigHttpsActive     );
    	deviceNameLabel   = (TextView  )findViewById( R.id.textViewCommConfigLableDeviceName  );
    	hostLabel         = (TextView  )findViewById( R.id.textViewCommConfigLableHostTCPIP   );
    	portLabel         = (TextView  )findViewById( R.id.textViewCommConfigLablePort        );
    	httpPortLabel     = (TextView  )findViewById( R.id.textViewCommConfigLableHttpPort    );
    	timeOutLabel      = (TextView  )findViewById( R.id.textViewCommConfigLableCommTimeOut );
    	shortTimeOutLabel = (TextView  )findViewById( R.id.textViewCommConfigLableCommTimeOutShort);

    	clearCacheLayout = (LinearLayout)findViewById(R.id.clear_cache_button);
        profileSpinner= (Spinner)findViewById(R.id.spinner);
        profileNameLabel  =(TextView)findViewById( R.id.textViewCommConfigLableProfileName);
        profileLayout=(LinearLayout)findViewById(R.id.spinnerProfile);

        // The clear-cache row is shown only when the device handler's last instance is non-empty;
        // the clear dialogs hide it again after resetting storage.
        if (StringUtils.isEmpty(AppMain.controller.deviceHandler.getLastInstance())) {
            clearCacheLayout.setVisibility(View.GONE);
        } else {
            clearCacheLayout.setVisibility(View.VISIBLE);
        }
        versionText=(TextView)findViewById( R.id.mcversionText);
        tracingButton=(FloatingActionButton)findViewById(R.id.buttonLaunchTracing);
        // The tracing launcher is shown only when a user is logged in; otherwise it keeps the
        // visibility set in the layout.
        if(AppMain.controller.hasCurrentUser()){
            tracingButton.show();
        }
    }

    private void setLabels()
  	{
        // Each text is looked up by key in the language manager's main string table, so the labels
        // follow the current language.
        deviceNameLabel  .setText( LanguageManager.getMainString( "DeviceID"             ) );
        hostLabel        .setText( LanguageManager.getMainString("HostTCPIPAddress"  ) );
        portLabel        .setText( LanguageManager.getMainString("Port"              ) );
        httpPortLabel    .setText( LanguageManager.getMainString("PortHttp"          ) );
        httpsCheckBox    .setText( LanguageManager.getMainString("HttpsActive"       ) );
        timeOutLabel     .setText( LanguageManager.getMainString("CommTimeOut"       ) );
        shortTimeOutLabel.setText( LanguageManager.getMainString("CommShortTimeOut") );
        commActiveCheckBox.setText(LanguageManager.getMainString( "CommActive"        ) );
        logMetricsCheckBox.setText(LanguageManager.getMainString("CommLogPlatformMetrics"));
        okButton   .setText( LanguageManager.getMainString("OK"    ) );
        cancelButton.setText(LanguageManager.getMainString("Cancel") );
    }

    /**
     * Bind the event handlers
     */
    private void bindClickListeners()
  	{
        // Both buttons share one listener, which tells them apart by object identity.
        okButton.setOnClickListener( buttonListener );
        cancelButton.setOnClickListener( buttonListener );
  	}

    View.OnClickListener buttonListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {



            if( v == okButton)
            {
                saveSettings();
            }
            else if( v == cancelButton )
            {
                // Cancel reports RESULT_CANCELED before closing and leaves all stored settings
                // untouched.
                setResult( RESULT_CANCELED);
                finish();
                // The transition override comes right after finish, where Android applies it to
                // the closing animation.
                closeWithTransition();
            }

        }
    };

    private void populateProfiles(){



        // Spinner position i shows profileNames[i], while the field values come from
        // profiles[i-1], so the two arrays from the session handler must stay aligned with that
        // one-entry offset.
        String[] profileNames= AppMain.controller.sessionHandler.getServerNames();
        ArrayAdapter<String> aa = new ArrayAdapter<String>(CommConfigScreen.this, android.R.layout.simple_spinner_dropdown_item, profileNames);

        profileSpinner.setAdapter(aa);
         profiles= AppMain.controller.sessionHandler.getProfiles();
         profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            // the first entry is not a profile
            if(profiles!=null &&i!=0)

            {
                // Each profile needs at least six comma-separated parts; part 0 is not read, and
                // parts 1 to 5 are host, port, HTTP port, short timeout and long timeout. For
                // "A,Host1,4000,80,5,30" the fields become host1, 4000, 80, 5 and 30. Fewer parts
                // throw an index error inside the listener.
                String[] extensions = profiles[i-1].split(",");


                // Only the host is lower-cased; the device name and the checkboxes are left as
                // they are.
                String host=extensions[1].toLowerCase();
                String port=extensions[2];
                String httpPort=extensions[3];
                String shortTimeout =extensions[4];
                String  longTimeout=extensions[5];
                hostField.setText(host);
                portField.setText(port);
                httpPortField.setText(httpPort);
                shortTimeOutField.setText(shortTimeout);
                timeOutField.setText(longTimeout);


            }
            }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    });


    }
    /**
     * method to override transition when activity is closing
     */
    private void closeWithTransition(){
        overridePendingTransition(R.layout.translucent_enter,R.layout.translucent_exit);
    }

    private void showMessage(String msg)
  	{
  		// Used for validation errors: the dialog cannot be dismissed with back or an outside tap,
  		// only with OK, and the screen stays open for correction.
  		AlertDialog.Builder alert = ProgressDialogHelper.createAlertBuilder( this );

        alert.setTitle(LanguageManager.getMainString( "ProgramName" ));
        alert.setMessage(msg);
        alert.setPositiveButton(LanguageManager.getMainString("OK"         ), null);

        alert.setIcon(R.drawable.dsilogo);
        alert.setCancelable(false).show();
  	}

    private void saveConfig()
    {
        // Writes every field to the shared session's device handler as text, leaving the parsing
        // to the handler.
        ClientSession session = AppMain.controller;

        session.deviceHandler.setDeviceName( deviceNameField.getText().toString() );
        session.deviceHandler.setHostIp( hostField      .getText().toString() );
        session.deviceHandler.setHostPort( portField.getText().toString() );
        session.deviceHandler.setHostHttpPort( httpPortField.getText().toString() );
        session.deviceHandler.setCommTimeOut( timeOutField.getText().toString() );
        session.deviceHandler.setCommTimeOutShort( shortTimeOutField.getText().toString() );
        session.deviceHandler.setHttpsComm( httpsCheckBox.isChecked() );
        // The communication-active box sets the TCP/IP communication type, which saveSettings
        // reads back through isTcpIp.
        session.deviceHandler.setTcpIpCommType( commActiveCheckBox.isChecked() );
        // hiddenState is View.GONE. The metrics preference is written only when
        // its checkbox was shown, so a hidden, unchecked box never turns the stored setting off.
        if(logMetricsCheckBox.getVisibility()!=hiddenState) {

            session.settings.userOptOutPlatformMetrics = !logMetricsCheckBox.isChecked();
        }

        // The sync client is updated from the handler's connection settings, which now include the
        // values written above. Storage directories are then ensured, and the handler persists its
        // state.
        ServiceRegistry.syncServiceClient.applyConnectionSettings(session.deviceHandler.getConnectionSettings());
        FileStore.ensureDirectories();
        session.deviceHandler.save();
    }

    /**
     * Snapshots the screen into an AppRecord using the same property mapping onCreate uses to fill
     * it, so an untouched screen equals initialConfig; the metrics box and the profile choice are
     * not included.
     */
    private AppRecord collectConfig(){
        AppRecord screen = new AppRecord();

        screen.setName(deviceNameField.getText().toString());
        screen.setMajorVersion(      portField      .getText().toString());
        screen.setMinorVersion(  httpPortField  .getText().toString());
        screen.setIdentifier(      hostField      .getText().toString());
        screen.setRevision(   timeOutField   .getText().toString());
        screen.setBuild(shortTimeOutField.getText().toString());
        screen.setShared( commActiveCheckBox.isChecked());
        screen.setEnabled(httpsCheckBox.isChecked());

        return screen;
    }
    /**
     * The baseline is what the screen showed once onCreate filled the fields, so any edit on screen
     * makes this true.
     */
    private boolean hasUnsavedChanges() {
        // Relies on AppRecord.equals comparing the properties; edits that are later typed back to
        // their starting values count as no change.
        AppRecord newState = collectConfig();
        AppRecord initialState = initialConfig;
        return !(initialState.equals(newState));
    }

    @SuppressLint("ApplySharedPref")
    public void clearCacheClicked(View v){
    // With edits pending, the user must choose to save them, discard them or cancel before storage
    // is cleared.
    if(hasUnsavedChanges()){
        showSaveAndClearDialog();
    }else {
        showClearLocalFilesDialog();
    }
    }


    /**
     * For logged-in users, return the current settings to the caller so it can clear the local files;
     * otherwise clear them here.
     */
    private void showClearLocalFilesDialog() {
        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder( this );
        builder.setCancelable(false);

        builder.setTitle(LanguageManager.getMainString("ProgramName"));
        // The message depends only on whether a user is logged in; the Yes action splits the same
        // way.
        if (AppMain.controller.hasCurrentUser()) {

            builder.setMessage(LanguageManager.getMainString("CommClearLocalFiles"));
        } else {
            builder.setMessage(LanguageManager.getMainString("CommClearLocalFilesBeforeLogin"));
        }

        builder.setPositiveButton(LanguageManager.getMainString("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    dialog.cancel();
                    if (AppMain.controller.hasCurrentUser()) {
                        Intent intent = new Intent();
                        // The caller receives result code 9 with the current screen values,
                        // including any unsaved edits, in the COMM_CONFIG extra.
                        intent.putExtra("COMM_CONFIG", collectConfig());
                        setResult(resultCode, intent);
                    } else {
                        // Not logged in: storage is reset here and the row hidden, but the
                        // screen's values are not saved.
                        FileStore.resetStorage(true);
                        clearCacheLayout.setVisibility(View.GONE);
                    }
                    finish();
                    closeWithTransition();
                    // The sync client is refreshed from the handler's stored settings, not from
                    // the screen, since nothing was saved in this dialog.
                    ServiceRegistry.syncServiceClient.applyConnectionSettings(AppMain.controller.deviceHandler.getConnectionSettings());
                } catch (Exception e) {
                    // On failure the screen stays open, a short toast appears and the error is
                    // logged.
                    Toast toast = Toast.makeText(CommConfigScreen.this,
                            "Error is clearing files",
                            Toast.LENGTH_SHORT);
                    toast.show();
                    ServiceRegistry.logger.logError( 1, "Error in Clearing Local Files",e);
                }
                dialog.cancel();
            }
        }).setNegativeButton(LanguageManager.getMainString("No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Custom result code telling the caller to act on the COMM_CONFIG extra; it differs from
     * RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    private final int resultCode= 9;
    /**
     * Three-way choice when clearing storage with pending edits: Yes keeps the edits, No discards
     * them, and Cancel keeps the screen open.
     */
    private void showSaveAndClearDialog() {
        AlertDialog.Builder builder=ProgressDialogHelper.createAlertBuilder( this );
        builder.setCancelable(false);

        builder.setTitle(LanguageManager.getMainString("ProgramName"));
        if (AppMain.controller.hasCurrentUser()) {
            builder.setMessage(LanguageManager.getMainString("CommConfirmSaveAndClearLocalFilesLoggedIn"));
        } else {
            builder.setMessage(LanguageManager.getMainString("CommConfirmSaveAndClearLocalFilesNotLoggedIn"));
        }
        builder.setPositiveButton(LanguageManager.getMainString("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Logged in: the edited values go back to the caller with code 9. Not logged in:
                // storage is reset and the edits are then saved here with saveConfig.
                if(AppMain.controller.hasCurrentUser()) {
                    Intent intent=new Intent();
                    intent.putExtra("COMM_CONFIG",collectConfig());
                    setResult(resultCode,intent);

                }else{
                    FileStore.resetStorage(true);
                    saveConfig();
                    clearCacheLayout.setVisibility(View.GONE);
                }
                finish();
                closeWithTransition();
                ServiceRegistry.syncServiceClient.applyConnectionSettings(AppMain.controller.deviceHandler.getConnectionSettings());
            }
        }).setNegativeButton(LanguageManager.getMainString("No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Discarding: a logged-in caller gets a new AppRecord instead of the screen
                // values; otherwise storage is reset without saving.
                if(AppMain.controller.hasCurrentUser()) {
                    Intent intent=new Intent();
                    AppRecord appRecord=new AppRecord();
                    intent.putExtra("COMM_CONFIG",appRecord);
                    setResult(resultCode,intent);
                }else{
                    FileStore.resetStorage(true);
                    clearCacheLayout.setVisibility(View.GONE);
                }
                finish();
                closeWithTransition();
                ServiceRegistry.syncServiceClient.applyConnectionSettings(AppMain.controller.deviceHandler.getConnectionSettings());
            }
        }).setNeutralButton(LanguageManager.getMainString("Cancel"), new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog; the screen and its edits stay.
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Validates the fields in a fixed order and stops at the first failure, showing a message and
     * focusing the field at fault. Then it either asks for confirmation and hands off, or saves
     * directly.
     */
    public void saveSettings()
  	{
  		boolean changed;
  		String address = "";
  		String port    = "";
  		String timeOut = "";
  		String shortTimeOut = "";
  		boolean commActive = false;
  		ClientSession session = AppMain.controller;

      // Without a session there is nothing to save into, so OK does nothing.
      if( session == null )
  			return;

  		if( deviceNameField.getText().toString().trim().length() == 0 )
  		{
  			showMessage( LanguageManager.getMainString("DeviceIDRequired" ) );
  			deviceNameField.requestFocus();
  			return;
  		}

  		address = hostField.getText().toString().trim();
  		if( address.length() == 0 )
  		{
  			showMessage(LanguageManager.getMainString("TCPIPAddressRequired") );
  			hostField.requestFocus();
  			return;
  		}

  		port = portField.getText().toString().trim();
  		if( port.length() == 0 )
  		{
  			showMessage( LanguageManager.getMainString("TCPIPPortRequired") );
  			portField.requestFocus();
  			return;
  		}

  		timeOut = timeOutField.getText().toString().trim();
  		if( timeOut.length() == 0 )
  		{
  			showMessage(LanguageManager.getMainString("CommTimeoutRequired") );
  			timeOutField.requestFocus();
  			return;
  		}
  		// Timeouts must be positive. Both timeout fields are limited to digits.
  		if(Integer.parseInt(timeOut)<=0)
  		{
  			showMessage(LanguageManager.getMainString("CommTimeoutNotNumeric") );
  			timeOutField.requestFocus();
  			return;
  		}

  		shortTimeOut = shortTimeOutField.getText().toString().trim();
  		if( shortTimeOut.length() == 0 )
  		{
  			showMessage( LanguageManager.getMainString("CommShortTimeoutRequired") );
  			shortTimeOutField.requestFocus();
  			return;
  		}
  		// Zero is rejected with the same message as an empty field.
  		if(Integer.parseInt(shortTimeOut)<=0)
  		{
  			showMessage( LanguageManager.getMainString("CommShortTimeoutRequired") );
  			shortTimeOutField.requestFocus();
  			return;
  		}
  		// The short timeout may equal the long one but not exceed it: 30 against 30 passes, while
  		// 40 against 30 is rejected.
  		if(Integer.parseInt(shortTimeOut)>Integer.parseInt(timeOut))
  		{
  			showMessage(LanguageManager.getMainString("CommShortTimeoutBiggerThanLong") );
  			shortTimeOutField.requestFocus();
  			return;
  		}

  		commActive = commActiveCheckBox.isChecked();

  		if(((address.equals("0.0.0.0"))||(port.equals("4003")))&&(commActive)){

            showMessage(LanguageManager.getMainString("InvalidAddrPort"));

              commActiveCheckBox.setChecked(false);

              if (address.equals("0.0.0.0")) {
                  hostField.requestFocus();
              } else {
                  portField.requestFocus();
              }
              return;
  		}
          // Computed before anything is saved, against the values the device handler still holds.
          changed = hasConfigChanged();
          if (!AppMain.controller.deviceHandler.getHostIp().equals("0.0.0.0")) {

              if ( changed )
              {
                  final AlertDialog.Builder  alert = ProgressDialogHelper.createAlertBuilder( this );


                  alert.setCancelable(false).setTitle(LanguageManager.getMainString("ProgramName"));

                  // Only the message differs by login state; the Yes handler below splits on the
                  // caller instead.
                  if (!session.hasCurrentUser()) {
                      alert.setMessage(LanguageManager.getMainString("CommSettingChangedBeforeLogin"));
                  } else {
                      alert.setMessage(LanguageManager.getMainString("CommSettingChanged"));
                  }
                  alert.setCancelable(false).setPositiveButton(LanguageManager.getMainString("Yes"), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          try {
                              Intent intent = new Intent();
                              intent.putExtra("COMM_CONFIG", collectConfig());
                              // Coming from TCLogin, storage is reset and the edits are saved here
                              // with RESULT_OK. From any other caller nothing is saved, and code 9
                              // hands COMM_CONFIG back for the caller to apply.
                              if (callerName.equals("TCLogin")) {

                                  FileStore.resetStorage(true);
                                  saveConfig();
                                  setResult(Activity.RESULT_OK, intent);
                              }else{

                                  setResult(resultCode,intent);
                              }

                              // Refreshed from the handler, which holds the new values only in the
                              // TCLogin path.
                              ServiceRegistry.syncServiceClient.applyConnectionSettings( AppMain.controller.deviceHandler.getConnectionSettings() );
                              finish();
                              closeWithTransition();
                          } catch (Exception e) {

                              // If anything in the block throws, the screen still closes with
                              // whatever result was already set.
                              finish();
                              closeWithTransition();
                          }
                          // Runs whether or not the block above threw, so answering Yes clears
                          // isFirstLogin; commit writes synchronously before the dialog is
                          // dismissed.
                          SharedPreferences preferences = FileStore.getPreferences();
                          SharedPreferences.Editor editor = preferences.edit();
                          editor.putBoolean("isFirstLogin", false);
                          editor.commit();
                          dialog.cancel();
                      }
                  }).setNegativeButton(LanguageManager.getMainString("No"), new DialogInterface.OnClickListener() {
                      // No dismisses the confirmation and leaves the screen open with the edits.
                      public void onClick(DialogInterface dialog, int id) {

                          dialog.cancel();
                      }
                  });

                  AlertDialog alertDialog = alert.create();
                  alertDialog.show();
              }
              else
              {
                  // Nothing that needs confirmation changed: the caller gets the device name with
                  // RESULT_OK, and the settings are saved here.
                  Intent intent=new Intent();
                  intent.putExtra("DEVICE_NAME", deviceNameField.getText().toString()  );

                  // communication has just been switched on
                  if( commActive == true && !AppMain.controller.deviceHandler.isTcpIp() )
                  {
                      intent.putExtra("SYNC", true);
                  }
                  // The result is set before finish so that it reaches the caller.
                  setResult( Activity.RESULT_OK,intent );
                  saveConfig();
                  finish();
                  closeWithTransition();
              }



          }else {

              // First configuration: the same steps as the unchanged path, but without the SYNC
              // check.
              Intent intent=new Intent();
              intent.putExtra("DEVICE_NAME", deviceNameField.getText().toString()  );

              setResult( Activity.RESULT_OK, intent );
              saveConfig();
              finish();
              closeWithTransition();

          }


  	}
    /**
     * Opens the trace preferences screen on top of this one, which stays open beneath it.
     */
    public void launchTracingOtionScreen(View v){
        Intent tracingOption = new Intent(context, TracePreferences.class);
        startActivity(tracingOption);

    }
}
