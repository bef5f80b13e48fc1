/*
 * Translates string IDs into text for the current language, keeping all of its state in static
 * fields so the lookups can be called statically once an instance exists. Constructing a
 * LanguageManager, or calling setLanguage, opens a PropertyCache for the main language file and
 * one for the user language file. The constructor also fills a built-in table of default strings
 * and a table of alias keys. A lookup picks a cache by an integer type (0 main, 2 user), reads the
 * key there, then tries its alias key, then the defaults, and turns escaped line breaks into real
 * ones. The language code is shared, persisted under the LANG preference, and can be overwritten
 * while a file is opened.
 */
package app.language;

import android.content.SharedPreferences;
import android.util.Log;

import session.ClientSession;

import java.util.HashMap;

import app.drawing.FileStore;

import util.StringBox;
import util.StringUtils;

import app.cache.PropertyCache;

import app.license.RequestCode;

/**
 * User access to translating strings to the current language
 */
public class LanguageManager
{
  /**
   * Names the two language files; each constant carries the file-name prefix to which the language
   * code is appended, plus the two request codes handed to PropertyCache, one for the file's
   * date-time and one for the file itself.
   */
  public enum LangFileType
  {
    /**
     * Opened into mainFile, which the lookups select with type 0.
     */
    Main("LangMain_", RequestCode.GetLangMainFileDateTime, RequestCode.GetLangMainFile),
    /**
     * Opened into userFile, which the lookups select with type 2; no type value selects any other
     * file.
     */
    User("LangUser_", RequestCode.GetLangUserFileDateTime, RequestCode.GetLangUserFile);

    /**
     * The fields are private, but openLangFile in the enclosing class reads them directly, which
     * Java allows for a nested type.
     */
    private LangFileType(String filePrefix, RequestCode dateGetter,
            RequestCode fileGetter)
    {
      this.filePrefix = filePrefix;
      this.dateGetter = dateGetter;
      this.fileGetter = fileGetter;
    }

    /**
     * The language code is appended to this prefix, so Main with FR gives the file name
     * LangMain_FR.
     */
    private String filePrefix;
    /**
     * Both request codes are only passed through to PropertyCache; this class never reads them
     * itself.
     */
    private RequestCode dateGetter;
    private RequestCode fileGetter;
  }

  /**
   * Assigned in this class only by the constructor and setLanguage; containsString, resetLanguage,
   * setLanguage and every type-0 lookup dereference it, so an instance must have been created
   * before they are called.
   */
  public static PropertyCache    mainFile;
  /**
   * Same lifecycle as mainFile, used for type 2 lookups; it is opened after mainFile and so takes
   * any language that opening the main file reported.
   */
  public static PropertyCache    userFile;

  /**
   * Current language code; starts as EN, is read from the LANG preference by the constructor, set
   * by setLanguage and resetLanguage, and may be overwritten by openLangFile with the language an
   * existing cache file reports.
   */
  private static String          language      = "EN";
  /**
   * Maps a key to one alias key that is tried in the language file when the key itself is missing;
   * filled by loadDefaultStrings.
   */
  private static HashMap<String, String> fallbackKeys = new HashMap<String, String>();
  /**
   * Built-in English text by key, the last source a lookup consults when neither the key nor its
   * alias is found in the language file.
   */
  private static HashMap<String, String> strings      = new HashMap<String, String>();

  /** The language files and default strings are kept in static fields shared by all instances;
   * each new instance reloads them.
   */
  public LanguageManager(ClientSession session)
  {
    // Set language type
    language = FileStore.getPreferences().getString("LANG", "EN");

    // Now set the file names
    mainFile = openLangFile(LangFileType.Main, session);
    // The order matters: if a main cache file exists, openLangFile has already replaced language
    // with the value that file reports, and the user file name is then built from that value.
    userFile = openLangFile(LangFileType.User, session);

    // Refilling the static tables on each construction has no further effect, since each put
    // stores the same value under the same key again.
    loadDefaultStrings();
  }

  /**
   * Fills the static default-string and alias tables. HashMap.put replaces any earlier value, so
   * where a key appears twice the later entry is the one the lookups see;
   * NoDeviceConnectionsAvailable ends as the concurrent-licenses text and NoPermissionToChange as
   * the password-permission text.
   */
  private void loadDefaultStrings()
  {
    // Keys are the string IDs callers pass to the lookups and are matched exactly, including case,
    // spaces and symbols.
    strings.put("ProgramName", "Mobile Client");
    strings.put("Mobile Client Logon", "Mobile Client Logon");
    strings.put("EnterUserID", "Enter User ID:");
    strings.put("EnterPassword", "Enter Password:");
    strings.put("OK", "OK");
    strings.put("Yes", "Yes");
    strings.put("No", "No");
    strings.put("InternetConnectionIsRequired", "You are currently in offline mode. App and data updates will not be available at this time");
    strings.put("Exit", "Exit");
    strings.put("LicensedDeviceRequiredForMode", "Licensed device required for mode.");
    strings.put("DeviceLicensesUsed", "All device licenses have been used.");
    strings.put("DuplicateDeviceID", "Duplicate device ID.");
    strings.put("DuplicateLicensedUser", "Duplicate licensed user.");
    strings.put("UserIDInvalid", "User ID is invalid.");
    strings.put("LicensedUserRequired", "Licensed user required for mode.");
    strings.put("UnlicensedUserNotAllowedOnUnlicensedDevice", "Unlicensed user not allowed access to an unlicensed device.");
    strings.put("UnlicensedUserUnlicensedDeviceNotInFile", "Unlicensed user cannot access an unlicensed device");
    strings.put("UserDisabled", "User is disabled.");
    strings.put("DeviceDisabled", "Device is disabled.");
    strings.put("UserAccountLocked", "User account is locked.");
    strings.put("PasswordExpired", "User password has expired.");
    strings.put("InvalidUserID", "Invalid user ID.");
    strings.put("InvalidPassword", "Password is invalid.");
    strings.put("ErrorAccessingDataSource", "Error accessing data source.");
    strings.put("LDAPServerConnectionFailed", "LDAP server connection failed.");
    strings.put("LDAPDataError", "LDAP data error.");
    strings.put("UserNotAuthorized", "User is not authorized.");
    strings.put("LDAPNotUsingSSL", "LDAP connection is not secured using SSL.");
    strings.put("UserIDInUse", "User ID is already in use.");  
    strings.put("TerminateSession", "Terminate Session");        
    strings.put("TerminateSessionYesNo", "Do you want to terminate the existing session?");   
    strings.put("MenuConfig_ChgPwd", "Change Password"); 
    strings.put("EnterOldPassword", "Enter old password:");
    strings.put("EnterNewPassword", "Enter new password:");
    strings.put("ReenterPassword", "Re-enter new password:");
    strings.put("CommConfiguration", "Communications Configuration");              
    strings.put("DeviceID", "Device name:");
    strings.put("DeviceModel", "Device Model:");
    strings.put("DeviceOS", "Device OS:");
    strings.put("HostTCPIPAddress", "Host Address:");
    strings.put("Port", "Port:");
    strings.put("PortHttp", "Http Port:");
    strings.put("HostHTTPAddress" , "Http Host Address:");
    strings.put("HttpsActive" , "Https Active:");
    strings.put("CommTimeOut", "Comm time out:");
    strings.put("CommShortTimeOut", "Response time-out:");
    strings.put("CommTimeoutNotNumeric", "Communication timeout must be a whole number that is 1 or greater.");
    strings.put("CommShortTimeoutBiggerThanLong", "Response timeout must be less than or equal to the Communication timeout.");
    strings.put("CommShortTimeoutRequired", "Response timeout must be a whole number that is 1 or greater.");
    strings.put("CommTimeoutRequired", "Communication timeout must be a whole number that is 1 or greater.");
    strings.put("CommActive", "Communications Active:");
    strings.put("CommLogPlatformMetrics", "Log platform metrics");
    strings.put("Cancel", "Cancel");
    strings.put("Error", "Error");
    strings.put("MCWeb_Select", "Select");
    strings.put("Select", "Select");
    strings.put("Colors", "Colors:");
    strings.put("WirelessOff", "Wireless communications turned off or the battery is low. Mobile Client communications will be disabled.  Do you want to continue?");
    strings.put("Apps", "Applications:");
    strings.put("SwitchApplication", "Switch Application");
    strings.put("InvalidAddrPort", "You must enter a valid IP Address and Port to enable communications.");
    strings.put("ErrorBuildingAppList", "Error building application list.");
    strings.put("Close", "Close");
    strings.put("ClearField", "Clear Field");
    strings.put("ChangeOption", "Change Option");
    strings.put("ShowSymbols", "Show Symbols");
    strings.put("ClearCache", "Clear All Cache");
    strings.put("DisableComm", "Disable Communications");
    strings.put("CommEnabled", "Communications enabled");
    strings.put("ShowKeyboard", "Show Keyboard");
    strings.put("HideKeyboard", "Hide Keyboard");
    strings.put("RetrievingData", "Retrieving Data");
    strings.put("FieldFull", "Field full");
    strings.put("ReplicatingDatabase", "Replicating Database");
    strings.put("ReplicationComplete", "Replication Complete");
    strings.put("RetrievingApps", "Retrieving Applications");
    strings.put("SyncingApps", "Synchronizing Applications");
    strings.put("LoadingApps", "Loading Application List");
    strings.put("TapScreenToBegin", "Tap screen to begin...");
    strings.put("TracingNotInit", "Session tracing could not be initialized.");
    strings.put("TraceFiles", "Trace Files");
    strings.put("ErrorLogs", "Error Logs");
    strings.put("ShowFkeys", "Show Function Keys");
    strings.put("HideFkeys", "Hide Function Keys");
    strings.put("EMail", "EMail");
    strings.put("Send", "Send");
    strings.put("Recipient", "Recipient");
    strings.put("Sender", "Sender");
    strings.put("Subject", "Subject");
    strings.put("Message", "Message");
    strings.put("MessageSent", "Message sent");
    strings.put("EmailTraceFile", "Email Trace File");
    strings.put("TraceMaxLines", "Maximum lines:");
    strings.put("TraceMaxLinesExceeded", "Maximum number of lines exceeded.");
    strings.put("SkipToBottom", "Skip to Bottom");
    strings.put("NoSystemInfo", "System Info is unavailable.");
    strings.put("AvailableFlash", "Available flash memory:");
    strings.put("AvailableRAM", "Available RAM:");
    // AppType_App also has an alias, so this default is reached only after the file misses under
    // both AppType_App and ScriptType_Script.
    strings.put("AppType_App", "ScriptType_Script");
    // Replaced further down by the password-permission text, which is the value that stays in the
    // map.
    strings.put("NoPermissionToChange", "NoPermissionToChange");
    strings.put("ClientServerNotSupportedMode", "Client Server not supported in this mode.");
    strings.put("NoDeviceConnectionsAvailable", "No device connections available.");
    // The key is the English sentence itself, so getStringOrDefault treats this default as missing
    // because the value equals its key and returns the caller's default instead.
    strings.put("Web user is not allowed to connect.", "Web user is not allowed to connect.");
    // Same key as two lines above; this later value replaces that one in the map.
    strings.put("NoDeviceConnectionsAvailable", "No concurrent device licenses are available.");
    strings.put("No concurrent web user connections available.", "No concurrent web user connections available.");
    strings.put("CustUserMismatch", "Customer ID and user do not match.");
    // Numbered braces such as {0} mark positional slots; the lookups return the text with them
    // unfilled, so the caller has to supply the arguments.
    strings.put("ValidErr_FormatWithID", "{0}{1}{2} \'{3}\':  {4}");
    strings.put("ValidErr_FormatWithoutID", "{0}{1}{2}:  {3}");
    strings.put("ValidErr_FormulaFormatWithID", "{0}{1}{2} \'{3}\':  {4}");
    strings.put("ValidErr_FormulaFormatWithoutID", "{0}{1}{2}:  {3}");
    strings.put("MinimumDate", "Minimum Date");
    strings.put("MaximumDate", "Maximum Date");
    strings.put("ValidErr_MaxDateLTMinDate", "Maximum date is earlier than the minimum date.");
    strings.put("FormulaForNumberedItem", "{0} for item {1}");
    strings.put("FormulaColumnHeaderSpec", "column {0} header");
    strings.put("FormulaColumnValueSpec", "column {0} value");
    strings.put("LocalDB_DlgTitle", "Local DB");
    strings.put("PlatformConfigMenu", "Set device platform");
    strings.put("ManageCommOptions", "Manage communications");
    strings.put("InvalidIPorPort", "Invalid host IP/port--please reset");
    strings.put("Acknowledgement", "Acknowledgement");
    strings.put("MCWarning", "Warning: This Application is protected by copyright law and international treaties. Unauthorized reproduction or distribution of this application, or any portion of it may result in severe civil and criminal penalties, and will be prosecuted to the maximum extent possible under the law");
    strings.put("UsesAOSP", "This application uses third party software developed by Android Open Source Project(AOSP)");
    strings.put("AospApache", "Portions of the Android Open Source Project used in this application, are licensed under the Apache License, Version 2.0: ");
    strings.put("ApacheSoftwareFoundation", "This application uses third party software developed by Apache Software Foundation  ");
    strings.put("ZXingNotInstall", "ZXing not installed, please install app from Google Play");
    strings.put("Payment_Info_Error", "Unable to Determine the Payment Credentials: Please Check Payment Profile");
    strings.put("Payment_OrgUnit_File_Error", "OrgUnit File Does Not Exist");
    strings.put("Payment_Token_Error", "Failed To Retrieve Paypal Token");
    strings.put("Payment_Data_Recv_Error", "Paypal\'s Site is experiencing Issues: Failed to Retrieve Data");
    strings.put("Payment_TransactionID_Error", "Failed to Retrieve Transaction ID");
    strings.put("Payment_Unkown_Error", "Paypal\'s site received an Unknown Error");
    strings.put("Payment_Paypal_Error_Message_Recv", "Paypal Error Message: {0}");
    strings.put("FileOpenError", "Error Opening File");
    strings.put("CannotFindFile", "Cannot Find File");
    strings.put("PerformFullRep", "Performing Full Replication");
    strings.put("PerformPartRep", "Performing Partial Replication");
    strings.put("CompleteFullRep", "Full Replication Complete");
    strings.put("CompletePartRep", "Partial Replication Complete");
    strings.put("ChoosePrinterDailog", "Select Printer");
    strings.put("ShowConfigItemsDialogTitle", "Config Items Default title");
    // The \n here is a real newline character in the Java literal, not a backslash followed by n,
    // so the conversion in lookupString finds nothing to change in it.
    strings.put("AnotherAppInProgressMsg", "{0} is still running .Proceeding with this action may result in loss of data \n Do you still want to proceed?");
    strings.put("AppNameNotFound", "Application Not found ");
    strings.put("RememberMe", "Remember Me");
    strings.put("PasscodeScreen", "Passcode Screen");
    strings.put("EnterPasscode", "Enter Passcode");
    strings.put("TryAgain", "Wrong Passcode Try Again");
    strings.put("LoginMenu", "Log In");
    strings.put("ReEnterPasscode", "Re-enter Passcode");
    strings.put("PasscodeNotMatch", "Passcode Do not Match");
    strings.put("SetPasscodeOn", "Set Passcode On");
    strings.put("SetPasscodeOff", "Set Passcode Off");
    strings.put("ResetPasscode", "Reset Passcode");
    strings.put("NewPasswordsDoNotMatch", "New password entries do not match");
    strings.put("CommSettingChangedBeforeLogin", "All data files will be removed on communication setting changes. Are you sure you want to continue?");
    strings.put("TranCollector", "Mobile Client");
    strings.put("Background tasks running", "Background tasks running");
    strings.put("PromoLevel", "Promotion Level:");
    strings.put("Environment", "Environment:");
    strings.put("LogFiles", "Log Files");
    strings.put("CopyErrorFilesToSDCard", "Copy Error files to SD card");
    strings.put("CopyTraceFilesToSDCard", "Copy Trace files to SD card");
    strings.put("CopyingToSD", "Copying files to SD card");
    strings.put("CannotWriteToSDCard", "Cannot write to SD card");
    strings.put("CopyingErrorLogFilesStatusMess", "{0} Error log files in Memory and {1} Error log files written to SD card ");
    strings.put("CopyingTraceLogFilesStatusMess", "{0} Trace files in Memory and {1} Trace files written to SD card ");
    strings.put("UserIsNotPresent", "This user is not part of MEP Please contact your administator and configure the user : {0}");
    strings.put("OktaSettingsNotProper", "Please ask your administrator to configure OKTA");
    strings.put("SamlIdpSecuritySettingsNotProper", "Please ask your administrator to configure SAML");
    strings.put("FileMgr", "File Manager");
    strings.put("ScreenSettings", "Screen Settings");
    strings.put("BarcodeSymbologySettings", "Barcode Symbology Settings");
    strings.put("DisplayGridSettings", "Screen");
    strings.put("DisplayGridRows", "Rows");
    strings.put("DisplayGridCols", "Columns");
    strings.put("DisplayGridFontSize", "Font Size");
    strings.put("DisplayGridFont", "Font");
    strings.put("ScreenFontSample", "Sample font");
    strings.put("AppMenuSettings", "App Menu");    
    strings.put("AppMenuStyle", "Style");
    strings.put("AppMenuDefaultIcon", "Default");
    strings.put("AppMenuIconList", "Icon List");
    strings.put("AppMenuSmallIcon", "Small Icon");
    strings.put("AppMenuLargeIcon", "Larger Icon");
    strings.put("AppMenuTextSize", "Text Size");
    strings.put("AppMenuDefaultText", "Default");
    strings.put("AppMenuLargeText" , "Large");
    strings.put("AppMenuMediumText", "Medium");
    strings.put("AppMenuSmallText", "Small");
    strings.put("InvalidCommSettings", "Invalid Communication Settings ");
    strings.put("LoginInvalid", "The User ID or Password is invalid.");
    strings.put("AzureUserPasswordExpired", "Azure user password expired.\nPlease navigate to Azure Web Portal to change.");
    // Keys may contain characters such as +; they are plain map keys, not patterns.
    strings.put("LoadingApp+Validation", "The requested application file has failed validation and has been deleted. Ensure connectivity with the MEP server and try again. The application may need to be re-published.");
    strings.put("ForgotPassword", "Forgot your user ID or password");
    strings.put("LoggingOn", "Logging on");
    strings.put("Replicate", "Replicate");
    strings.put("MC_No_Workfiles_Comm_Disabled", "Required data not found.  Communication could not be established with the server.");
    strings.put("MC_No_Workfiles_Comm_Enabled", "Required work files not found.  Communication could not be established with the server.");
    strings.put("CommUnknownStatus", "A general error has occurred.");
    strings.put("LDAPPolicyProblem", "The password does not meet the password policy requirements. Check the minimum password length, password complexity, and password history requirements.");
    // Repeats an earlier entry with identical text, so the stored value is unchanged.
    strings.put("LDAPDataError", "LDAP data error.");
    strings.put("PasswordTooShort", "Password is too short.");
    strings.put("PasswordRecentlyUsed", "Password recently used.");
    strings.put("PasswordNotComplex", "Password must be complex.");
    strings.put("PasswordContainsSpaces", "Password contains spaces.");
    strings.put("ErrorAccessingDataSource", "Error accessing data source."); 
    strings.put("OldPasswordInvalid", "Old password is invalid.");       
    strings.put("NoPermissionToChange", "User does not have permission to change the password.");  
    strings.put("SSLRequiredToChange", "In LDAP security mode, SSL connection required to change the password.");
    strings.put("GeneralErrorWhileScannigBarcode", "A general error occured while scanning barcode.");
    strings.put("CustomAppUnsupportedConfig", "Unsupported Configuration");
    strings.put("CustomAppWorkfilesMissing", "Required work files not found.\nUnable to continue.");
    strings.put("CustomAppConfigFileMissing", "Could not load configuration file.\nUnable to continue.");
    strings.put("LoginStatusLoggingIn", "Logging On");
    strings.put("LoginStatusPleaseWait", "Please Wait");
    strings.put("AuthenticationCanceledError", "Authentication Canceled");
    //New Notification Strings - Start
    strings.put("ActivityCenter", "Activity Center");
    strings.put("SortMsg", "Sort");
    strings.put("SortByPriority", "Sort by priority");
    strings.put("SortByDate", "Sort by date");
    strings.put("Filter", "Filter");
    strings.put("UnreadFilter", "Unread");
    strings.put("AllFilter", "All");
    strings.put("LaunchApp", "Launch Application");
    strings.put("MessageDelete", "Delete");
    strings.put("UnableToRetrieveMsg", "Unable to retrieve messages");
    strings.put("NotificationSubjectLengthExceeded", "Notification subject can not have more than {0} characters.");
    strings.put("NotificationMessageLengthExceeded", "Notification message can not have more than {0} characters.");
    strings.put("NotificationParametersLengthExceeded", "Notification parameters can not have more than {0} characters.");
    strings.put("LocationUnavailable", "Location Unavailable");
    strings.put("ImageSizeSmall", "Small");
    strings.put("ImageSizeMedium", "Medium");
    strings.put("ImageSizeLarge", "Large");
    strings.put("ImageSizeMax", "Device Maximum");
    strings.put("ImageSizeSelectText", "Select Image Size");
    //New Notification Strings - End
    strings.put("AnalyticsError", "Analytics Error");
    strings.put("AnalyticsNotAuth", "{0} is not an authorized user of Analytics");
    strings.put("AnalyticsInvalidURL", "Invalid URL, make sure user {0} has access to workbook {1} and dashboard {2}");
    //Analytics  Formula Strings - Start
    strings.put("FormulaTrackingReference" , "Tracking Reference");
    strings.put("FormulaEventID" , "Event ID");
    strings.put("FormulaData1" , "Data1");
    strings.put("FormulaEventType" , "Event Type");
    strings.put("FormulaData2" , "Data2");
    // Same key and text as the line above, so this put changes nothing.
    strings.put("FormulaData2" , "Data2");
    strings.put("FormulaDuration" , "Duration");
    strings.put("FormulaActivityGUID" , "Activity GUID");
    strings.put("FormulaActivityGUIDSrc" , "Activity GUID Source");
    strings.put("FormulaStartActData1" , "Data1");
    strings.put("FormulaStartActData2" , "Data2");
    strings.put("FormulaStopActData1" , "Data1");
    strings.put("FormulaStopActData2" , "Data2");
    //Analytics Formula Strings - End
    strings.put("ConfigTitle", "App Configurations");  
    strings.put("ConfigItemDefaultSettings", "Default Settings"); 
    strings.put("AppSelected", "APP SELECTED");
    strings.put("SystemFunctionsToolboxItems.Items.ElectronicSignature", "Electronic Signature");
    strings.put("Legal", "Legal");    
    strings.put("CopyrightYear", "Copyright \u00a9");
    strings.put("ChartErrorDuplicateData" , "Invalid data set - duplicate data");
    strings.put("ChartErrorMissingData" , "Invalid data set - missing data");
    strings.put("ChartErrorPieNoNegsAllowed" , "Invalid chart data: No negative values for pie chart"); 
    strings.put("ValidErr_BusinessRuleVariableNotFound" , "Business Rule Result Variable {0} is not defined in this application");
    strings.put("ValidErr_BusinessRuleResultNotVariable" , "Business Rule Result Target {0} is not a Variable");

    // Alias keys tried when a key is not found in the language file
    fallbackKeys.put("AddingAppParam", "AddingScriptParam");
    // Most aliases map an App-named key to its Script-named form, so a key such as BadFmtAppParam
    // is also looked up as BadFmtScriptParam in the language file.
    fallbackKeys.put("BadFmtAppParam", "BadFmtScriptParam");
    fallbackKeys.put("ExcptOnLoadApp", "ExcptOnLoadScript");
    fallbackKeys.put("ExcptOnLoadAppItem", "ExcptOnLoadScriptItem");
    fallbackKeys.put("ExcptOnAppValidate", "ExcptOnScriptValidate");
    fallbackKeys.put("FormulaAppDescOverride", "FormulaScriptDescOverride");
    fallbackKeys.put("LoadingApp+Param", "LoadingScript+Param");
    fallbackKeys.put("NewerAppRunning", "NewerScriptRunning");
    // The alias equals its key, so the alias step reads the same key from the file again and then
    // takes the default under that same key.
    fallbackKeys.put("NextScriptNotFound", "NextScriptNotFound");
    fallbackKeys.put("NoPermissionToRunApp", "NoPermissionToRunScript");
    fallbackKeys.put("NotAppControl", "NotScriptControl");
    fallbackKeys.put("ParsingAppLine", "ParsingScriptLine");
    fallbackKeys.put("ParsingAppParam", "ParsingScriptParam");
    fallbackKeys.put("PreProcessingApp", "PreProcessingScript");
    fallbackKeys.put("RunningApp", "RunningScript");
    // AppNameNotFound has a default as well, so the order for it is the file under
    // AppNameNotFound, the file under ScriptNameNotFound, the default under ScriptNameNotFound
    // (there is none), and finally the default under AppNameNotFound.
    fallbackKeys.put("AppNameNotFound", "ScriptNameNotFound");
    fallbackKeys.put("AppNotFound", "ScriptNotFound");
    fallbackKeys.put("AppObjNotBuilt", "ScriptObjNotBuilt");
    fallbackKeys.put("AppType_Form", "ScriptType_Form");
    fallbackKeys.put("AppType_App", "ScriptType_Script");
    fallbackKeys.put("SubappSansParent", "SubscriptSansParent");
    fallbackKeys.put("SynchronizeApps", "SynchronizeScripts");
    fallbackKeys.put("SyncingApps", "SyncingScripts");
    fallbackKeys.put("MC_No_Workfiles_Comm_Disabled", "TC_No_Workfiles_Comm_Disabled");
    fallbackKeys.put("MC_No_Workfiles_Comm_Enabled", "TC_No_Workfiles_Comm_Enabled");
    fallbackKeys.put("MCAbout", "TCAbout");
    fallbackKeys.put("TerminateApp", "TerminateScript");
    fallbackKeys.put("UN_SyncAppAndFiles", "UN_SyncScriptAndFiles");
    fallbackKeys.put("UN_SyncAppsAndFiles", "UN_SyncScriptsAndFiles");
    fallbackKeys.put("ValidatingApp", "ValidatingScript");
    fallbackKeys.put("ValidErr_FKeyHasNoAppItem", "ValidErr_FKeyHasNoScriptItem");
    // Default strings continue after the alias entries; the interleaving has no effect because the
    // two tables are separate maps.
    strings.put("The selected file does not match the file filter.", "The selected file does not match the file filter.");
    strings.put("Alert","Alert");
    strings.put("SuspendTracing","Suspend Tracing");
    
    strings.put("AppExec","Application Execution");
    strings.put("Communications","Communications");
    strings.put("FileOperations","File Operations");
    strings.put("MiscOperations","Misc Operations");
    strings.put("SqlOperations2","SQL Operations");

    strings.put("OptionsText","Trace Options");
    strings.put("HowMany","How many :");
    strings.put("TraceFileOption", "Trace file option :");
    strings.put("TraceWriteToFile","Write to file");
    strings.put("KeepOnlyFinalEvents","Write to buffer");
    strings.put("OverwriteText", "Overwrite");
    strings.put("AppendText", "Append");
    strings.put("NextNumber", "Next number");
    strings.put("RenameOld", "Rename old");   

    strings.put("UserIDRequired", "User ID required.");
    strings.put("Unsupported_CustomAPI", "This platform does not support running custom procedures.");
    strings.put("Unsupported_ExportToCSV", "This platform does not support export to csv.");
    strings.put("Unsupported_ShellCmd", "This platform does not support running shell commands.");
    strings.put("AcceptText", "Accept");
    strings.put("DeclineText", "Decline");
    strings.put("PrivacyTermsText", "Privacy Terms");
    strings.put("ChatBotAgentNameEmpty" , "Agent Name empty or null for ChatBot {0} ");
    strings.put("ChatBotAgentAliasEmpty" , "Agent Alias Name empty or null for ChatBot {0} ");
    strings.put("CommClearLocalFiles", "Are you sure you want to clear all the files associated with the current server? You will be logged off, and all unsent transactions and files will be deleted.");
    strings.put("CommClearLocalFilesBeforeLogin", "Are you sure you want to clear all the files associated with the current server? All unsent transactions and files will be deleted");
    
    strings.put("CommConfirmSaveAndClearLocalFilesLoggedIn", "You will be logged off and all unsent transactions and files will be deleted. Do you want to save the current communication settings before clearing the files?");
    strings.put("CommConfirmSaveAndClearLocalFilesNotLoggedIn", "All unsent transactions and files will be deleted. Do you want to save the current communication settings before clearning the files?");
  
    strings.put("FormulaHelpUrl", "Help URL");
    strings.put("ValidErr_HelpUrlInvalid", "Help url specified is invalid.");

  }

  /**
   * Removes the stored language, falls back to English and deletes the language files
   */
  public static void resetLanguage()
  {
    // Removing the key means the next constructor falls back to the EN default when it reads the
    // preference; commit writes the change synchronously.
    SharedPreferences.Editor editor = FileStore.getPreferences().edit();
    editor.remove("LANG");
    editor.commit();
    language = "EN";

    // Only deleteFile is called on the two caches; they are not reopened, so mainFile and userFile
    // keep the objects and names they had until a constructor runs again, and setLanguage with EN
    // does nothing because language already equals EN.
    mainFile.deleteFile();
    userFile.deleteFile();
  }

  /**
   * Reports whether the main (type 0) or user (type 2) language file has the key; any other type,
   * including 1, gives false without touching either file. Only the file is checked, not the alias
   * or default tables, so a key that lookups can still resolve from the defaults may give false
   * here.
   */
  public static boolean containsString(int type, String stringName)
  {
    switch (type)
    {
    case 0:
      return mainFile.hasKey(stringName);
    case 2:
      return userFile.hasKey(stringName);
    default:
      return false;
    }
  }

  /**
   * Builds the PropertyCache for one language file. When a cache file for the prefix already
   * exists, PropertyCache.create fills a holder that starts as EN, and that value becomes both the
   * shared language and the file-name suffix; otherwise the cache is named from the prefix plus
   * the current language. Because the shared language can change here, callers open the main file
   * before the user file.
   */
  private static PropertyCache openLangFile(LangFileType fileType, ClientSession session)
  {
    PropertyCache language_langUser;
    if (PropertyCache.cacheFileFor(fileType.filePrefix, session).exists())
    {
      // The cache reports the language of the existing file
      StringBox fileNameHolder = new StringBox("EN");
      language_langUser = PropertyCache.create(fileType.filePrefix, fileType.dateGetter, fileType.fileGetter, session, fileNameHolder);
      // Overwrites the language read from the preference or passed to setLanguage; if create
      // leaves the holder untouched, this is EN.
      language = fileNameHolder.text;
      // Renames the cache to match, so LangUser_ with DE gives LangUser_DE.
      language_langUser.setFileName(fileType.filePrefix + language);
    }
    else
    {
      // No cache file yet, so the name comes from the current language, for example LangMain_EN
      // when no LANG preference is stored.
      language_langUser = new PropertyCache(fileType.filePrefix + language, fileType.dateGetter, fileType.fileGetter, session);
    }
    return language_langUser;
  }

  /**
   * Reads only the built-in table, so it returns null for any key without a default and ignores
   * both language files and the alias keys.
   */
  public static String getFallbackString(String key)
  { // Skip the searches & take fallback strings only
    return strings.get(key);
  }

  /**
   * Looks up with aliasing on; type 0 reads the main file, 2 the user file, and any other value
   * yields the invalid-type message rather than null.
   */
  public static String getString(int type, String work)
  {
    return getStringOfType(type, work, true);
  }

  /**
   * Maps the type to a cache; an unmatched type leaves properties null, which lookupString turns
   * into an error message.
   */
  private static String getStringOfType(int type, String work, boolean aliasIt)
  {
    PropertyCache properties = null;
    switch (type)
    {
      case 0:
        properties = mainFile;
        break;
      case 2:
        properties = userFile;
        break;
    }

    return lookupString(properties, work, aliasIt);
  }

  /**
   * Equivalent to getString with type 0.
   */
  public static String getMainString(String work)
  {
    // Calls lookupString directly with mainFile, skipping the switch in getStringOfType.
    return lookupString(mainFile, work, true);
  }

  /**
   * Looks up a string in the language file; if it is missing, looks up its alias key,
   * or else takes the built-in default string.
   * 
   * @param properties - storage of language strings
   * @param work - stringID to lookup / fetch
   * @param aliasIt - TRUE to try the alias of a missing key; FALSE on the alias lookup
   *                  itself, so that it does not recurse again
   * @return - the string found, or null if nothing found
   */
  private static String lookupString(PropertyCache properties, final String work, final boolean aliasIt)
  {
    String result;
    // An unknown type arrives here as null; the error text put in its place is non-null, so no
    // alias or default lookup follows and that message is returned.
    if (properties == null)
    {
      result = "getLanguageString - Invalid language type.";
    }
    else
    {
      // Null when the file lacks the key, which sends the lookup on to the alias and default
      // tables.
      result = properties.getValue(work);
    }
    if (result == null)
    {
      // aliasIt is false on the nested call, so an alias of an alias is never followed and the
      // recursion stops after one level.
      if (aliasIt && fallbackKeys.containsKey(work))
      {
        // Logs at debug level each key missing from the file that has an alias.
        Log.d("Language", "getLanguageString: 3 " + work);
        // If the alias key also misses, the inner call looks up the built-in default under the
        // alias key. When that finds nothing, the default under the original key is taken.
        result = lookupString(properties, fallbackKeys.get(work), false);
        if (result == null)
        {
          // For example, SyncingApps missing from the file leads to SyncingScripts in the file,
          // then to the default under SyncingScripts, which has none, and finally to Synchronizing
          // Applications here.
          result = getFallbackString(work);
        }
      }
      else
      {
        // Reached for a missing key without an alias and on the nested alias call, so the nested
        // call returns the alias key's default or null.
        Log.d("Language", "getLanguageString: 4 " + work);
        result = getFallbackString(work);
      }
    }
    // Each two-character backslash-n sequence, as a language file may store it, becomes the
    // platform line separator, so a value written as Line1, backslash, n, Line2 comes back as two
    // lines; real newlines already in the text are left as they are.
    if (!StringUtils.isEmpty(result))
    {
      return result.replace("\\n", System.getProperty("line.separator"));
    }
    // Null when neither the file, the alias nor the defaults supplied the key; getStringOrDefault
    // tests for that case.
    return result;
  }

  /**
   * Returns defaultString when the lookup gives null, text starting with Key not found:, or text
   * equal to the key itself. Since OK is stored with the text OK, getStringOrDefault(0, "OK",
   * "Okay") returns Okay unless the file gives OK a different text. The invalid-type message
   * passes all three tests, so an unknown type returns that message rather than the default.
   */
  public static String getStringOrDefault(int type, String key, String defaultString)
  {
    String value = getString(type, key);
    if (value == null
        || (value.startsWith("Key not found:") || value.equals(key)))
    {
      value = defaultString;
    }
    return value;
  }

  public static String getMainStringOrDefault(String key, String defaultString)
  {
    // Shorthand for the main file, type 0, with the same fallback rules.
    return getStringOrDefault(0, key, defaultString);
  }

  /** 
   * Allows user to reset the language during runtime
   * @param rbfLang - the new language code
   * @param session - session used to open the language files
   */
  public static void setLanguage(String rbfLang, ClientSession session)
  {
    // The comparison ignores case, so switching from EN to en does nothing and keeps the loaded
    // caches and their values.
    if (!language.equalsIgnoreCase(rbfLang))
    {
      // The old caches are emptied before the new ones replace them, so any code still holding the
      // old objects sees no values.
      mainFile.clearValues();
      userFile.clearValues();

      // Set language
      language = rbfLang;

      // Store language in the preferences file
      SharedPreferences.Editor editor = FileStore.getPreferences().edit();
      // Persisted so the next constructor starts from this language.
      editor.putString("LANG", language);
      editor.commit();

      // Now set the file names
      mainFile = openLangFile(LangFileType.Main, session);
      // As in the constructor, the main file is opened first; if a cache file exists, openLangFile
      // replaces language with the value that file reports, after the preference has already been
      // written with rbfLang.
      userFile = openLangFile(LangFileType.User, session);
    }
  }
}
