package session;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.cache.AppListManager;
import app.cache.AppRecord;
import app.cache.ConfigLoader;
import app.cache.ConfigStore;
import app.cache.DbMetaCache;
import app.cache.DeviceListCache;
import app.cache.ErrorLogCache;
import app.cache.FileCache;
import app.cache.OrgUnitFile;
import app.cache.ProfileCache;
import app.cache.RepositoryList;
import app.cache.RolesProfile;
import app.cache.SchemaCache;
import app.cache.SecurityProfile;
import app.cache.SessionTracer;
import app.cache.SessionTracer.TraceCategory;
import app.cache.StorageLocation;
import app.cache.UserCache;
import app.cache.UserDataCache;
import app.comm.CommClient;
import app.comm.SyncServiceClient;
import app.core2.EncryptionHelper;
import app.core2.RememberMe;
import flow.UserAction;
import app.definition.AppInfo;
import app.definition.FormBridge;
import app.definition.SessionHandle;
import app.dialog.FormPanel;
import app.flow.AppElement;
import app.flow.CallWireItem;
import app.flow.CaptureImageItem;
import app.flow.FormulaTarget;
import app.flow.LocationAccuracy;
import app.flow.QuerySource;
import app.flow.RecordSet;
import app.flow.WireInfo;
import app.language.LanguageManager;
import app.license.CommResult;
import app.license.RequestCode;
import app.license.ResultCode;
import app.license.StatusMessages;
import app.listdata.DataRows;
import app.notifications.NotificationMessageStore;
import app.notifications.PushRegistrar;
import app.startup.CustomAppResourceHandler;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import com.brinetia.mobileclient.ui.TransitionAnimations.Transition;
import com.brinetia.mobileclient.ui.view.MessageDialog;
import com.brinetia.mobileclient.ui.view.RoundedBorderImageView;
import util.BooleanHolder;
import util.IntBox;
import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;
import util.Stopwatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Session implements ProgressListener
{
	public String userText;
	public String deviceText;
	public String sessionText;
	public String groupText;
	public String promptText;
	public String homeText;
	public String lastText = "";
	public String lastField;
	public String lastEntry;
	public String warnText;
	public String infoText;
	public String hintText;
	public String footerText;
	public String titleText;
	public String backText;
	public String nextText;
	public String tempText = "";
	public String tempValue = "";
	public boolean needsRefresh;
	public int retryCount;
	public int maxRetries;
	public int pendingCount = 0;
	public int resultCode;
	public int entryLimit;
	public int rowHeight;
	public int columnWidth;
	public int pageSize;
	public int defaultMode = 1;
	public boolean suppressErrors = false;
	public boolean traceEnabled = false;
	public boolean aborted = false;
	public boolean connected = false;
	// sign-in state kept by LoginAuthHelper: no server reached, server session opened, sign-in done
	public boolean offline = false;
	public boolean sessionEstablished = false;
	public boolean loginComplete = false;
	public boolean finishing = false;
	public char separator;
	public char fillChar;
	public Vector<String> rows;
	public boolean outputPending;
	public int indexCounter = 0;
	public String pendingText = "";
	public final Vector<ConcurrentLinkedQueue<Field2>> requestQueues =
			new Vector<ConcurrentLinkedQueue<Field2>>();
	public int queueCount;
	public Hashtable<String,RecordSet> recordSets = new Hashtable<String,RecordSet>();
	public String statusLine;
	public boolean screenDirty;
	public Stack<AppState> stateStack = new Stack<AppState>();
	public Vector<Vector<CellInfo>> signatureStrokes;
	public char displayMode = 'm';
	public boolean matrixReady;
	public Hashtable<String,ArrayList<String>> userGroups = new Hashtable<String,ArrayList<String>>();
	public Hashtable<String,DataRows> hostOpenStates = new Hashtable<String,DataRows>();
	public boolean logPending = false;
	private Stack<String> logLines = new Stack<String>();
	public boolean loggingEnabled = false;
	public String hostName;
	public String hostMessage = "";
	public int rowOffset = 0;

	public static AppInfo commHost;
	/** Unread message-center count, set from the "badge" value of a push and shown on the msgcenter badge. */
	public static int badgeCount;

	public static AppRecord serverSession;

	public RecordInfo location;
	public ConfigStore deviceHandler;
	private UserValidator currentUser;
	private UserCache commandSet;
	public UserDataCache screenInput;
	private DeviceListCache deviceRegistry;
	public ProfileCache sessionHandler;
	private RolesProfile authorizer;
	private AuthSession pendingUser;
	private RepositoryList signatureHandler;
	public SyncServiceClient commClient;
	public UserAction tableModel;
	public ScreenStack grid;
	public ErrorLogCache logWriter;
	public LanguageManager resourceStrings;
	public SessionTracer logger;
	public SchemaCache loginFlow;
	private AppListManager outputHandler;
	private ConfigLoader typedHandler;

	public OrgUnitFile organizationUnitFile;
	public SecurityProfile settings;
	public AppState appState;
	private FormBridge wireHost;

	public String[] functionKeyLabels;
	
	public boolean callFormCapable = false;
	public boolean captureImageCapable = false;
	public boolean customApiCapable = false;
	public boolean databaseCapable = false;
	public boolean devicePrintingCapable = false;
	public boolean fileSystemCapable = false;
	public boolean locationCapable = false;
	public boolean repositoryCapable = false;
	public boolean rfidCapable = false;
	public boolean shellCommandCapable = false;
	public boolean voiceCapable = false;
	public boolean signatureCaptureCapable = false;
	public boolean scanCapable = false;
	public boolean retryEnabled = true;
	public boolean autoSync = false;
	public boolean offlineMode = false;
	public String savedUser = "";
	public String savedKey = "";
	public String savedDevice = "";
	public String savedMessage = "";
	public boolean locationKnown;
	public double latitude;
	public double longitude;
	public boolean inputPending;
	public Map<String, String> sessionValues;
	public boolean pendingLogout = false;
	public Transition enterTransition;
	public Transition exitTransition;
	private int fieldIndex;
	public SessionHandle currentHandle;

	// Upload queue for transaction records.
	private TransactionQueue transactionQueue = new TransactionQueue();
	public boolean connectBlocked = false;

	public ServerConnection serverConnection = null;

	public String pendingLicense = "";

	public DbMetaCache secureHandler;

	public Session() {
		initHandlers();

		stateStack = new Stack<AppState>();
		functionKeyLabels = new String[10];

		for (int j=0; j<functionKeyLabels.length; j++)
			functionKeyLabels[j] = "";

		fieldIndex=0;
		this.serverConnection = RememberMe.loadUser();
	}
	
	private boolean checkLogin( String name, String pwd ) {
		ResultCode result;
		BooleanHolder refBoolean;
		String deviceName;
		
		refBoolean = new BooleanHolder( false );
		deviceName = deviceHandler.getDeviceName();

		result = verifyElectronicSignature( name, pwd, deviceName, false, refBoolean, new StringBuffer() );
			
		return( result == ResultCode.OK && refBoolean.flag );
	}

	private boolean verifyUsersFile( String username, String password ) {
		StringBuffer outMessage;
		boolean lastLoggedOnUserPresent = false;
		if (!UserValidator.isUserOfType(this, "Users.dat", username, password, 
				currentUser == null || settings.securityMode != AuthMode.Standard, outMessage = new StringBuffer()))    
		{
			logger.trace (TraceCategory.Operations, "ElectronicSignatureStdVerify: user data from users file is null");
		}
		else
			lastLoggedOnUserPresent = true;
		
		return lastLoggedOnUserPresent;
	}

	private boolean terminateUser( String userName ) {
		boolean success = false;

		ArrayList<String> messages = new ArrayList<String>();
		ResultCode terminateUserStatus;

		// Make sure user logins are via Tcp
		if (!isCommEnabled())
			return false;

		ServiceRegistry.syncServiceClient.setUserName(userName);
		terminateUserStatus = ServiceRegistry.syncServiceClient.terminateUser(messages);

		if (terminateUserStatus == ResultCode.OK)
			success = true;
		else {
			this.reportErrors(messages, terminateUserStatus);
			if (this.logger.isCategoryActive(TraceCategory.Operations)) {
				StringBuffer outMessage = new StringBuffer("TerminateUser status: " + terminateUserStatus.getDescription());
				if (messages.size() > 0) {
					outMessage.append("Errors:");
					for (int i = 0; i < messages.size(); i++) {
						outMessage.append(messages.get(i) + "\n");
					}
				}
				this.logger.trace(TraceCategory.Operations, outMessage.toString());
			}
		}

		return success;
	}

	private ResultCode sendCommand( String userName, boolean isSSL, StringBuilder errorText, FileCache fileHandler ) {
		ResultCode resultCode = ResultCode.OK;
		
		errorText.setLength(0);
		if (!isCommEnabled()) {		// if communications are not enabled
			errorText.append(LanguageManager.getMainString("CommNotEnabled"));
			return ResultCode.ClientProcessError;
		}

		boolean fileCurrent = true;
		if (fileHandler.exists()) {
			BooleanHolder fileModBool = new BooleanHolder();

			resultCode = runIfChanged(fileHandler.getDateTimeSource(), userName, fileHandler.isCheckDate(), isSSL,
					fileHandler.getData(), errorText, fileModBool);

			if (resultCode != ResultCode.OK)
				return resultCode;

			fileCurrent = fileModBool.flag;
		}

		if (fileCurrent) {
			StringBuilder sb = new StringBuilder();
			resultCode = runCommand(userName, fileHandler.getFileSource(), fileHandler.isSecured(), isSSL, sb,
					errorText);

			if (resultCode == ResultCode.OK)
				fileHandler.setContent(sb.toString());
			else
				errorText.append(StatusMessages.getMessage(resultCode));
		}

		return resultCode;
	}

	private ResultCode runCommand( String userName, RequestCode requestType, boolean needsDecryption, 
			boolean isSSL, StringBuilder outString, StringBuilder outErrorMessage ) {
		ResultCode resultCode;
		ArrayList<String> messages = new ArrayList<String>();

		ServiceRegistry.syncServiceClient.setUserName(userName);

		resultCode = ServiceRegistry.syncServiceClient.sendSimpleRequest(requestType, needsDecryption, outString, messages);

		reportErrors(messages, resultCode);

		if (StatusMessages.toResultCode(resultCode) == CommResult.Rejected) {
			outErrorMessage.append(StatusMessages.getMessage(resultCode));
			return resultCode;
		}
		else {
			if (isSSL && resultCode == ResultCode.DuplicateLicensedUser && shouldRetryLogin(userName)) {
				outString.setLength(0);
				resultCode = ServiceRegistry.syncServiceClient.sendSimpleRequest(requestType, needsDecryption, outString, 
						messages);
				reportErrors(messages, resultCode);
			}
		}

		return resultCode;
	}

	void setCurrentUser( UserValidator user ) {
		currentUser = user;
		SyncServiceClient client = commClient;

		if (client != null)
		{
			client.setUserName(user == null || !user.hasUserName() ? "" : user.getUserName());

			commClient.setLanguage(user == null ? "EN" : user.getLanguage());
		}
	}

	public static boolean isNewCommsEnabled()
	{
	    SharedPreferences newCommsPreference = PreferenceManager.getDefaultSharedPreferences(
	            AppMain.getInstance().getBaseContext());
	    return newCommsPreference.getBoolean("newCommsPref", false);
	}

	private void initHandlers()
	{
		signatureHandler = null;
		logger = new SessionTracer((ClientSession) this);
		logWriter = new ErrorLogCache((ClientSession) this);
		deviceHandler = new ConfigStore((ClientSession) this);
		
		resourceStrings = new LanguageManager((ClientSession) this);
		
		settings = new SecurityProfile((ClientSession) this);
				
		currentUser = new UserValidator();
		commandSet = new UserCache((ClientSession) this);
		screenInput = new UserDataCache((ClientSession) this);
		deviceRegistry = new DeviceListCache((ClientSession) this);
		sessionHandler = new ProfileCache((ClientSession) this);
		authorizer = new RolesProfile((ClientSession) this);
		pendingUser = new AuthSession();
		
		commClient = ServiceRegistry.syncServiceClient;
		commClient.setProgressListener(null);
		tableModel = new UserAction();
		grid = new ScreenStack();

		organizationUnitFile = new OrgUnitFile((ClientSession) this);
		
		setWireHost(null);

		loginFlow = new SchemaCache((ClientSession) this);
		location = new RecordInfo();

		if(secureHandler == null)
			secureHandler = new DbMetaCache((ClientSession) this);
	}

	private ResultCode runIfChanged( RequestCode dateRequest, String userName, boolean checkMobileClient, boolean isSSL, 
			String currentVersion, StringBuilder message, BooleanHolder outNeedsUpdate ) {
		outNeedsUpdate.flag = true;
		ResultCode resultCode = ResultCode.OK;

		if (currentVersion != null && currentVersion.length() > 0) {
			StringBuilder sb = new StringBuilder();
			ArrayList<String> messages = new ArrayList<String>();

			ServiceRegistry.syncServiceClient.setUserName(userName);
			ResultCode dateResult = ServiceRegistry.syncServiceClient.sendSimpleRequest(dateRequest, checkMobileClient, sb, messages);

			// errors reading the language file dates are ignored
			if (dateResult != ResultCode.OK && (dateRequest == RequestCode.GetLangMainFileDateTime ||
					dateRequest == RequestCode.GetLangUserFileDateTime)) {
				dateResult = ResultCode.OK;
			}
			reportErrors(messages, dateResult);
			if (isSSL && dateResult == ResultCode.DuplicateLicensedUser && shouldRetryLogin(userName)) {
				sb.setLength(0);
				dateResult = ServiceRegistry.syncServiceClient.sendSimpleRequest(dateRequest, checkMobileClient, sb,
						messages);
				reportErrors(messages, dateResult);
			}

			if (StatusMessages.toResultCode(dateResult) == CommResult.Rejected) {
				message.append(StatusMessages.getMessage(dateResult));
				return dateResult;
			}
			else if (sb.length() > 0)
				outNeedsUpdate.flag = !currentVersion.equals(sb.toString());
			else
				resultCode = dateResult;
		}

		return resultCode;
	}

	public static ArrayList<String> splitLines( String multilineString ) {
		BufferedReader br = new BufferedReader(new StringReader(multilineString));
		ArrayList<String> stringArray;
		String newline = "";

		stringArray = new ArrayList<String>();
		try {
			newline = br.readLine();
			while (newline != null) {
				stringArray.add(newline);
				newline = br.readLine();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				br.close();
			}
			catch (Exception e) {
			}
		}

		return stringArray;
	}

	public void setBusy( boolean busy ) {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.setBusy(busy);
		}
		catch (Exception ex) {
			ServiceRegistry.logger.logError(1, "Exception in hostCloseWire ", ex);
		}
	}

	protected ResultCode pingServer( String userName, boolean saveTemp, boolean noCheckConnection, 
			StringBuilder outErrorMessage ) {
		ResultCode resultCode = ResultCode.ClientProcessError;
		ArrayList<String> messages = new ArrayList<String>();

		outErrorMessage.setLength(0);

		if (!isCommEnabled()) {
			outErrorMessage.append(LanguageManager.getMainString("CommNotEnabled"));
			return resultCode;
		}

		if (!noCheckConnection && ! commClient.isConnected())
		{
			return ResultCode.CannotConnect;
		}

		commClient.setUserName(userName);
		int oldTimeout = commClient.getTimeoutSeconds();
		commClient.setTimeout(4);
		StringBuilder sb = new StringBuilder();
		resultCode = commClient.sendSimpleRequest(RequestCode.PingUTC, false, sb, messages);
		reportErrors(messages, resultCode);
		if (resultCode == ResultCode.DuplicateLicensedUser) {
			if (noCheckConnection) {
				if (saveTemp && shouldRetryLogin(userName))
				{
					resultCode = commClient.sendSimpleRequest(RequestCode.PingUTC, false, sb, messages);
					reportErrors(messages, resultCode);
				}
			}
			else {
				commClient.release();
				resultCode = ResultCode.CannotConnect;
			}
		}
		commClient.setTimeout(oldTimeout);
		if (resultCode != ResultCode.OK)
			outErrorMessage.append(StatusMessages.getMessage(resultCode));

		return resultCode;
	}

	// Records the error on the current state and marks the form busy (setBusy(true)).
	public void closeWireWithError( String errorMessage ) {
		try {
			this.appState.errorMessage = errorMessage;
			if (this.appState.payload != null)
				this.appState.status = ((CallWireItem) this.appState.payload).getErrorName();
			setBusy(true);
		}
		catch (Exception ex) {
			ServiceRegistry.logger.logError(1, "Exception in hostCloseWireWithError ", ex);
		}
	}

	public ResultCode pingServerForUser( boolean saveTemp, boolean noCheckConnection, StringBuilder errorMessage ) {
		return pingServer(currentUser.getUserName(), saveTemp, noCheckConnection, errorMessage);
	}

	public void queueFormEvent( Field2 event ) {
		wireHost.queueFormEvent(event);
	}

	public boolean playAnimations( ArrayList<FormulaTarget> targets, long delay ) {
		try {
			FormBridge form = wireHost;
			return form != null ? form.playAnimations(targets, (ClientSession) this, delay) : false;
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	public void queueWireEvent( String interfaceId, boolean autoHandle, boolean logEvent ) {
		wireHost.queueWireEvent(interfaceId, autoHandle, logEvent);
	}

	public boolean assignValues( ArrayList<FormulaTarget> targets, UserAction uploadRequest, StringBox error ) {
		boolean success = false;
		try {
			FormBridge form = wireHost;

			if (form != null)
				success = form.assignValues(targets, (ClientSession) this, uploadRequest, error);
		}
		catch (Exception ex) {
			success = false;
		}
		return success;
	}

	public void showStatus( int level, String messageText ) {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.showStatus(level, messageText);
		}
		catch (Exception ex) {
		}
	}

	public boolean tryLogin( String userName, String password, StringBuilder errorMessage ) {
		boolean success = true;
		LoginAuthHelper helper = new LoginAuthHelper(this, userName, password, null);

		try {
			helper.completeLogin();
		}
		catch (LoginException ex) {
			errorMessage.setLength(0);
			errorMessage.append(ex.getMessage());
			success = false;
		}

		return success;
	}

	public void repaint() {
		try {
			FormBridge form = wireHost;
			if (form != null)
				form.repaint();
		}
		catch (Exception ex) {
		}
	}

	void loadUsers( String fileName )
	{
		ArrayList<String> list = splitLines(fileName);
		String[] tempString = new String[list.size()];
		String motherPass = EncryptionHelper.buildStaticKey();

		for (int i = 0; i < tempString.length; i++) {
			tempString[i] = EncryptionHelper.decryptAes(list.get(i), motherPass);
		}

		if (tempString.length > 0) {
			pendingUser = new AuthSession();
			pendingUser.parse(tempString[0]);
		}
	}
	
	public ConfigLoader getTypedHandler()
	{
		if (typedHandler == null)
			typedHandler = new ConfigLoader((ClientSession) this);
		return typedHandler;
	}

	public Vector<String> splitTokens( String line ) {
		Vector<String> references = null;
		try {
			FormBridge form = wireHost;
			if(form != null)
				references = form.splitTokens(line);
		}
		catch (Exception ex) {
		}
		return references;
	}

	public void beginEntry() {
		// make the current current state the state on the top of the stacj
		if (this.appState != null)
			this.stateStack.push(this.appState);

		this.appState = new AppState();
		this.appState.clearHistory();
		this.appState.errorCode = 0.0;
		this.appState.errorMessage = "";
		this.appState.options = new Stopwatch();
		this.appState.options.start();
		this.appState.progressValue = 0.0;
	}

	public ResultCode fetchUserConfig( boolean saveTemp, StringBuilder errorMessage ) {
		ResultCode resultCode = ResultCode.ClientProcessError;
		StringBuilder sb = new StringBuilder();
		ArrayList<String> errors = new ArrayList<String>();

		errorMessage.setLength(0);
		if (!isCommEnabled()) {
			errorMessage.append(LanguageManager.getMainString("CommNotEnabled"));
			return resultCode;
		}

		ServiceRegistry.syncServiceClient.setUserName(currentUser.getUserName());
		resultCode = ServiceRegistry.syncServiceClient.getAppList(sb, errors);
		reportErrors(errors, resultCode);
		if (StatusMessages.toResultCode(resultCode) == CommResult.Rejected) {
			errorMessage.append(StatusMessages.getMessage(resultCode));
			return resultCode;
		}
		else {
			if (saveTemp && resultCode == ResultCode.DuplicateLicensedUser
					&& shouldRetryLogin(currentUser.getUserName())) {
				sb.setLength(0);
				resultCode = ServiceRegistry.syncServiceClient.getAppList(sb, errors);
				reportErrors(errors, resultCode);
			}
		}

		if (resultCode == ResultCode.OK)
			getOutputHandler().replaceAppList(sb.toString());
		else
			errorMessage.append(StatusMessages.getMessage(resultCode));

		return resultCode;
	}

	public Date parseDate( String dateTimeStr, String pattern ) {
		Date additionalObjects = new Date();
		try {
			FormBridge form = wireHost;
			if (form != null)
				additionalObjects = form.parseDate(dateTimeStr, pattern);
		}
		catch (Exception ex) {
		}
		return additionalObjects;
	}

	public int printLabel( Map<String,String> formInfo, String value, int submissions, IntBox errorCode ) {
		return this.wireHost.printLabel(formInfo, value, submissions, errorCode);
	}

	public AppListManager getOutputHandler() {
		if (this.outputHandler == null)
			this.outputHandler = new AppListManager((ClientSession) this);
		return this.outputHandler;
	}

	public double getPropertyNumber( String key, String property ) {
		double rval = 0;

		try {
			FormBridge form = wireHost;
			if (form != null)
				rval = form.getPropertyNumber(key, property);
		}
		catch (Exception ex) {
		}
		return rval;
	}

	public void flushErrorLog() {
		String errorString = "";
		if (logLines.size() > 0) {
			errorString = logLines.elementAt(0);
			for (int i = 1; i < logLines.size(); i++) {
				errorString += "\n" + logLines.elementAt(i);
			}
			logLines.insertElementAt(String.format("%s error log ", LanguageManager.getMainString("ProgramName")), 0);

			logLines.insertElementAt(ServiceRegistry.dateFormatter.formatWithPattern(new Date(), "yyyy-MM-dd HH:mm:ss"), 1);

			logLines.insertElementAt(String.format("Device name: %s", this.deviceHandler.getDeviceName()), 2);
			logLines.insertElementAt(String.format("Device model: %s", ServiceRegistry.logger.getDeviceModel()), 3);
			if(MetricsLoggerHelper.shouldLogCommErrorMetric())
				MetricsLoggerHelper.writeAppErrorMetricsRecordToFile(errorString);

			logWriter.writeLog(logLines);

		}
		if(!StringUtils.isEmpty(errorString))
			showDialog(errorString, LanguageManager.getMainStringOrDefault("Error", "Error"));

		logPending = false;
		logLines.removeAllElements();

	}

	public UserCache getCommandSet()
	{
		return this.commandSet;
	}

	public String getPropertyString( String key, String property ) {
		String rval = new String();
		try {
			FormBridge form = wireHost;
			if (form != null)
				rval = form.getPropertyString(key, property);
		}
		catch (Exception ex) {
		}
		return rval;
	}

	public void resetUserState() {
		lastText = "";
		userText = "";
		deviceText = null;
		sessionText = null;
		groupText = null;
	}

	ResultCode sendTypedCommand( String userName, boolean isSSL, StringBuilder errorMessage ) {
		return sendCommand(userName, isSSL, errorMessage, this.getTypedHandler());
	}

	public void hostInputField( int i ) {
		Log.d("ClientSession","hostInputField: is called ");
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.gotoPage(i);
		}
		catch (Exception ex) {
		}
	}

	public void resetFieldIndex() {
		fieldIndex=0;
	}

	public FormPanel getCurrentPanel()
	{
		return wireHost.getCurrentPanel();
	}

	public boolean isReady()
	{
		boolean rval = false;
		try
		{
			FormBridge form = wireHost;
			if (form != null)
				rval = form.isReady();
		}
		catch(Exception ex)
		{
		}
		return rval;
	}

	public void popEntry() {
		// restore the previous state from the stack
		if (stateStack.size() > 0)
			this.appState = this.stateStack.pop();
		else
			this.appState = null;
	}

	public RoundedBorderImageView getSignatureView()
	{
		return wireHost.getSignatureView();
	}

	public boolean launchWire( WireInfo wire )
	{
		boolean launchSuccess = false;
		try
		{
			FormBridge form = wireHost;
			if (form != null)
			{
				launchSuccess = form.launchWire(wire);
			}
		}
		catch (Exception ex)
		{
			ServiceRegistry.logger.logError(1, "Error Launching Wire", ex);
		}
		return launchSuccess;
	}

	public boolean sendRecords()
	{
		if (transactionQueue != null)
			return transactionQueue.sendRecords((ClientSession) this);
		logger.trace(TraceCategory.File, "SendRecords: uploadFileInstance == null");
		return false;
	}

	ResultCode sendDeviceCommand(String userName, boolean isSSL, StringBuilder message)
	{
		return sendCommand(userName, isSSL, message, this.deviceRegistry);
	}

	public boolean openFile( String itemRef, StorageLocation storageLocation ) {
		boolean rval = false;
		try {
			FormBridge form = wireHost;
			if (form != null)
				rval = form.openFile(itemRef, storageLocation);
		}
		catch (Exception ex) {
		}
		return rval;
	}

	public ResultCode sendTempPassword( String userName, boolean removePendingComm, boolean force, 
			StringBuilder errorMessage ) {
		ResultCode resultCode = ResultCode.ClientProcessError;
		StringBuilder sb;
		ArrayList<String> errors = new ArrayList<String>();

		errorMessage.setLength(0);
		if (!isCommEnabled()) {
			errorMessage.append(LanguageManager.getMainString("CommNotEnabled"));
			return resultCode;
		}

		if (!force && ! commClient.isConnected())
		{
			return ResultCode.CannotConnect;
		}

		commClient.setUserName(userName);
		sb = new StringBuilder();
		resultCode = commClient.sendSimpleRequest(RequestCode.SendTempPasswordEmail, false, sb, errors);
		reportErrorList(errors, resultCode);
		if (resultCode != ResultCode.OK) {
			errorMessage.append(StatusMessages.getMessage(resultCode));
		}

		return resultCode;
	}

	public ArrayList<String> getUserGroups( String securityQuestion ) {
		return userGroups.get(securityQuestion);
	}

	public String getPropertyValue( String propertyName, boolean allowNulls ) {
		String rval = "";
		try {
			FormBridge form = wireHost;
			if (form != null)
				rval = form.getPropertyValue(propertyName, allowNulls);
		}
		catch (Exception ex2) {

		}
		return rval;
	}

	public void setWireHost( FormBridge host ) {
		this.wireHost = host;
	}

	ResultCode sendProfileCommand(String userName, boolean isSSL, StringBuilder message)
	{
		return sendCommand(userName, isSSL, message, this.sessionHandler);
	}

	public void appendScreenLine( int row, int column, String text, char color ) {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.appendScreenLine(row, column, text, color);
		}
		catch (Exception ex) {
		}
	}

	public void setEntryDescription( String text ) {
		AppState state;
		int count = this.stateStack.size();

		if (count > 0) {
			state = this.stateStack.peek();
			state.prompt = text;
			this.stateStack.setElementAt(state, count - 1);
		}
	}

	public void clearScreenText() {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.clearScreenText();
		}
		catch (Exception ex) {
		}
	}

	public void setSignatureHandler( RepositoryList handler ) {
		this.signatureHandler = handler;
	}

	public boolean refreshControl( String propertyName, boolean validate ) {
		boolean rval = false;
		try {
			FormBridge form = wireHost;
			if (form != null)
				rval = form.refreshControl(propertyName, validate);
		}
		catch (Exception ex2) {
		}
		return rval;
	}

	public ResultCode fetchGlobalConfig( StringBuilder outString, StringBuilder errorMessage ) {
		ResultCode resultCode = runCommand(this.getCurrentUser().getUserName(),
				RequestCode.GetGlobalConfigElements, true, true, outString, errorMessage);
		return resultCode;
	}

	public void selectText( int start, int length, int option ) {
		try {
			FormBridge form = this.wireHost;

			if (form != null)
				form.selectText(start, length, option);
		}
		catch (Exception ex) {
		}
	}

	public void close() {
		wireHost.close();
	}

	public int fetchLocation( int timeoutSeconds, LocationAccuracy accuracy, boolean cancelAllowed ) {
		return wireHost.fetchLocation(timeoutSeconds, accuracy, cancelAllowed);
	}

	public void rollback() {
		try {
			FormBridge form = this.wireHost;

			if (form != null)
				form.rollback();
		}
		catch (Exception ex) {
		}
	}

	public int getCount()
	{
		return wireHost.getCount();
	}

	ResultCode sendMainFileCommand(String userName, boolean isSSL, StringBuilder message)
	{
		return sendCommand(userName, isSSL, message, LanguageManager.mainFile);
	}

	public void focusControl( String key ) {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.focusControl(key);
		}
		catch (Exception ex) {
		}
	}

	public int document_count() {
		return this.stateStack.size();
	}

	public int getCursorRow() {
		if (rowOffset < 0)
			rowOffset = 0;
		return rowOffset;
	}

	public void setPage( int page ) {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.gotoPage(page);
		}
		catch (Exception ex) {
		}
	}

	public void setAuthSession( AuthSession newUser ) {
		currentUser.copyFrom(newUser);
		setCurrentUser(currentUser);
	}

	public int getColumnCount() {
		int rval = 0;
		if (this.grid == null)
			return 0;
		rval = this.grid.getColumns();
		return rval;
	}

	public boolean setPropertyAsDate( String key, String property, Date value ) {
		boolean rval = false;
		try {
			FormBridge form = wireHost;

			if (form != null)
				rval = form.setPropertyAsDate(key, property, value);
		}
		catch (Exception ex2) {
		}
		return rval;
	}

	public int getRowCount() {
		int rval = 0;
		if (this.grid == null)
			return 0;

		rval = this.grid.getRows();
		return rval;
	}

	public boolean setPropertyAsNumber( String key, String property, double value ) {
		boolean rval = false;
		try {
			FormBridge form = wireHost;

			if (form != null)
				rval = form.setPropertyAsNumber(key, property, value);
		}
		catch (Exception ex2) {
		}
		return rval;
	}

	public void waitForKey() {
		writeLines(LanguageManager.getMainString("PressAnyKey"), '\u0001');
		nextPage();
	}

	public int advanceRow() {
		if (this.grid.current == null)
			return 0;
		// check the cursor position
		if (this.grid.getCursorRow() > this.grid.getRows() - 2) {
			this.grid.current.scrollLines(0, this.grid.getRows() - 1, 1);
			this.grid.setCursorRow(this.grid.getRows() - 2);
			selectText(0, this.grid.getRows() - 1, 1);
		}
		return this.grid.current.cursorRow + 1;
	}

	public boolean setPropertyAsString( String key, String property, String value ) {
		boolean rval = false;
		try {
			FormBridge form = wireHost;

			if (form != null)
				rval = form.setPropertyAsString(key, property, value);
		}
		catch (Exception ex2) {
		}
		return rval;
	}

	public boolean displayForm( Object item ) {
		boolean rval = false;
		try {
			FormBridge form = wireHost;

			if (form != null)
				rval = form.displayForm(item);
		}
		catch (Exception ex) {
		}
		return rval;
	}
	
	ResultCode sendLoginCommand(String userName, boolean isSSL, StringBuilder message)
	{
		return sendCommand(userName, isSSL, message, organizationUnitFile);
	}
	
	public ResultCode fetchOktaSettings(String userId, boolean temporaryLogin, boolean commEnabled, 
			StringBuilder message, StringBuilder registrationToken)
	{
		ResultCode resultCode = ResultCode.ClientProcessError;
		ArrayList<String> errors = new ArrayList<String>();

		registrationToken.setLength(0);
		if (!isCommEnabled()) {
			registrationToken.append(LanguageManager.getMainString("CommNotEnabled"));
			return resultCode;
		}

		if (!commEnabled && ! commClient.isConnected())
			return ResultCode.CannotConnect;

		commClient.setUserName(userId);
		int oldTimeout = commClient.getTimeoutSeconds();
		commClient.setTimeout(4);
		resultCode = commClient.sendSimpleRequest(RequestCode.GetOktasettingsByUserId, false,
				message, errors);
		if (resultCode == ResultCode.DuplicateLicensedUser) {
			if (commEnabled) {
				if (temporaryLogin && shouldRetryLogin(userId)) {
					resultCode = commClient.sendSimpleRequest(RequestCode.GetOktasettingsByUserId, 
							false, message, errors);
					reportErrors(errors, resultCode);
				}
			}
			else {
				commClient.release();
				resultCode = ResultCode.CannotConnect;
			}
		}
		else if (resultCode == ResultCode.ErrorReply)
				reportReplyError(errors, resultCode, userId);
		else
			reportErrors(errors, resultCode);
		commClient.setTimeout(oldTimeout);
		if (resultCode != ResultCode.OK) {
			registrationToken.append(StatusMessages.getMessage(resultCode));
		}
		return resultCode;
	}
	
	public int showHelpPage(String url) {
		int index = -1;
		try {
			FormBridge form = wireHost;

			if (form != null)
				index = form.showHelpPage(url);
		}
		catch (Exception ex) {
			logger.traceFormatted(TraceCategory.Operations, "Exception in executing showHelpURL : %s", ex.getMessage());
			throw ex;
		}
		return index;
	}

	@Override
	public void onMessage(String message) {
		this.logLines.push(message);
		logPending = true;
	}

	public int getFieldIndex()
	{
		return fieldIndex;
	}

	public void logMessage(String msg) {
		try {
			FormBridge form = wireHost;
			if (form != null)
				form.showMessage(msg);
			else {
				ServiceRegistry.applicationLoader.showMessage(msg);
			}
		}
		catch (Exception ex) {
		}
	}

	@Override
	public void onComplete() {

		this.aborted = true;

	}

	public Date getDate( String key, String property ) {
		return parseDate(key, property);
	}

	public void showDialog(String message, String caption) {
		try {
			FormBridge form = wireHost;
			if (form != null)
				form.showDialog(message, caption);
			else {
				ServiceRegistry.applicationLoader.showDialog(message, caption);
			}
		}
		catch (Exception ex) {
		}
	}

	public void addUserGroup( String groupName, ArrayList<String> users ) {
		if (!userGroups.containsKey(groupName))
			userGroups.put(groupName, users);
		else {
			ArrayList<String> localList = userGroups.get(groupName);

			if (localList == null)
				return;

			for (int i = 0; i < users.size(); i++) {
				if (!localList.contains(users.get(i)))
					localList.add(users.get(i));
			}
		}
	}

	public double getDoubleValue( String key, String property ) {
		return getPropertyNumber(key, property);
	}

	public int showMessageDialog( MessageDialog view ) {
		int rval = -1;
		try {
			FormBridge form = wireHost;

			if (form != null)
				rval = form.showMessageDialog(view);
		}
		catch (Exception ex) {
		}
		return rval;
	}

	public void addToRequestQueue( Field2 event ) {
		synchronized (requestQueues)
		{
			if (event.getLength() < requestQueues.size())
				requestQueues.elementAt(event.getLength()).add(event);
		}
	}

	public String getStringValue( String key, String property ) {
		return getPropertyString(key, property);
	}

	public void exitApplication() {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.exitApplication();
		}
		catch (Exception ex) {
		}
	}

	public boolean addTransRecordText(int fileId, String rec, String delta, String type)
	{
		if (transactionQueue != null)
			return transactionQueue.addRecordText((ClientSession) this, fileId, rec, delta, type);

		logger.trace(TraceCategory.File, "AddTransRecord string data: uploadFileInstance == null");
		return false;
	}

	public RepositoryList getRepositoryList()
	{
		if (signatureHandler == null)
			signatureHandler = new RepositoryList((ClientSession) this);
		return signatureHandler;
	}

	public void notifyChanged() {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.notifyChanged();
		}
		catch (Exception ex) {
		}
	}

	public void resetAll()
	{
		clearGrid();
		stateStack.removeAllElements();
		resetUserState();

		if (transactionQueue != null) {
			for (byte i = 1; i < 11; i++)
				transactionQueue.deleteQueue((ClientSession) this, i);
		}

		ServiceRegistry.localDbManager.isReady();
	}

	public ResultCode sendAuthorizerCommand(String userName, boolean isSSL, StringBuilder message)
	{
		return sendCommand(userName, isSSL, message, this.authorizer);
	}

	public void incrementFieldIndex()
	{
		if(++fieldIndex>=100)
		{
			fieldIndex=0;
		}
	}

	public void resetSession() {

		MetricsLoggerHelper.setActionId(null);
		this.logPending = false;
		this.aborted = false;
		this.lastText = "";
		this.stateStack.removeAllElements();
		setBounds(0,grid.getRows()-1);
		clearGrid();
	}

	public void getRowData( int row, StringBox text, StringBox attributes )
	throws Exception {
		if (row < 0 || row >= this.grid.getRows())
			throw new Exception("ClientSession.GetRowData row parameter out of range");
		text.text = this.grid.current.lines.elementAt(row);
		attributes.text = this.grid.current.attributes.elementAt(row);
	}

	public boolean checkAccess( String property ) {
		return authorizer.isAllowed(property, this.currentUser.getCapabilities());
	}

	public ResultCode fetchSamlIdpSettings(String userId, boolean temporaryLogin, boolean commEnabled,
			StringBuilder message, StringBuilder securitySettings)
	{
		ResultCode resultCode = ResultCode.ClientProcessError;
		ArrayList<String> errors = new ArrayList<String>();

		securitySettings.setLength(0);
		if (!isCommEnabled()) {
			securitySettings.append(LanguageManager.getMainString("CommNotEnabled"));
			return resultCode;
		}

		if (!commEnabled && ! commClient.isConnected())
			return ResultCode.CannotConnect;

		commClient.setUserName(userId);
		int oldTimeout = commClient.getTimeoutSeconds();
		commClient.setTimeout(4);
		resultCode = commClient.sendSimpleRequest(RequestCode.GetSamlIdpSecuritySettings, false, 
				message, errors);
		if (resultCode == ResultCode.DuplicateLicensedUser) {
			if (commEnabled) {
				if (temporaryLogin && shouldRetryLogin(userId)) {
					resultCode = commClient.sendSimpleRequest(RequestCode.GetSamlIdpSecuritySettings, 
							false, message, errors);
					reportErrors(errors, resultCode);
				}
			}
			else {
				commClient.release();
				resultCode = ResultCode.CannotConnect;
			}
		}
		else if (resultCode == ResultCode.ErrorReply)
				reportReplyError(errors, resultCode, userId);
		else
			reportErrors(errors, resultCode);
		commClient.setTimeout(oldTimeout);
		if (resultCode != ResultCode.OK) {
			securitySettings.append(StatusMessages.getMessage(resultCode));
		}
		return resultCode;
	}

	public void setFlagsDefault()
	{
		this.callFormCapable = true;
		this.captureImageCapable = true;
		this.customApiCapable = true;
		this.databaseCapable = true;
		this.devicePrintingCapable = false;

		this.fileSystemCapable = true;
		this.locationCapable = true;
		this.repositoryCapable = true;
		this.rfidCapable = false;
		this.shellCommandCapable = false;

		this.voiceCapable = ServiceRegistry.logger.isVoiceCapable();

		this.signatureCaptureCapable = true;
		this.scanCapable = true;
	}

	public boolean verifyCredentials( String username, String password ) {
		boolean className = false;
		if( currentUser != null ) {
			if( settings.securityMode != AuthMode.Standard )
				className = checkLogin( username, password );
			else if( settings.securityMode == AuthMode.Standard )
				className = verifyUsersFile( username, password );
		}
		return className;
	}

	ResultCode sendSettingsCommand(String userName, boolean isSSL, StringBuilder message)
	{
		return sendCommand(userName, isSSL, message, this.settings);
	}

	public boolean isUserRestricted()
	{
		if(!this.settings.restrictFullDbReplication)
		{
			return true;
		}
		if(currentUser.role==UserRole.MobileClientUser)
		{
			return false;
		}
		else return true;

	}

	public LogonResult performLogon(String username, String password, String deviceId, StringBuilder message)
	{
		LogonResult resultCode = LogonResult.LOGON_FAILED;

		pendingUser = null;
		currentUser = new UserValidator();
		LoginAuthHelper helper = new LoginAuthHelper(this, username, password, deviceId);
		try {
			resultCode = helper.logon();
		}
		catch (LoginException ex) {
			message.setLength(0);
			message.append(ex.getMessage());
		}
		catch (PasswordExpiredException ex) {
			message.setLength(0);
		}

		return resultCode;
	}

	public AuthSession getLoggedUserSession()
	{
		return pendingUser;
	}

	public boolean isCurrentUserSecure() {
		if ( currentUser != null && currentUser.hasUserName()) {
			if (CustomAppResourceHandler.isAnonymousUser(currentUser.getUserName()))
				return true;
		}
		return false;
	}

	public boolean isCommEnabled()
	{
		return this.deviceHandler.isTcpIp();
	}

	public UserValidator getCurrentUser()
	{
		return currentUser;
	}

	public boolean isQuerySource(String tableName)
	{
		if(tableName==null)
		{
			tableName="";
		}
		else
		{
			int pos = tableName.indexOf('.');
			if(pos > 0)
				tableName = tableName.substring(0, pos);
		}

		AppElement doc = AppMain.controller.tableModel.items.findById(tableName);

		return doc != null && doc instanceof QuerySource && ((QuerySource)doc).active;
	}

	public boolean canPerform(MenuAction menuId)
	{
		if (settings != null && settings.allowMcExit)
		{
			return true;
		}

		if(currentUser != null && currentUser.role != UserRole.MobileClientUser)
		{
			return true;
		}

		return (currentUser != null) ? (menuId == MenuAction.Exit ? (currentUser.role == UserRole.MobileClientUser ? false : true) : currentUser.canPerformAction(menuId)) : false;
	}

	ResultCode sendScreenCommand(String userName, boolean isSsl, StringBuilder errorMessage){
		return sendCommand(userName, isSsl, errorMessage, this.screenInput);
	}

	/** An inclusion group already chosen on this device stays; otherwise the user's first is taken. */
	boolean hasFixedInclusion() {
		return this.deviceHandler.getPlatformId().length() > 0;
	}

	boolean isLocalLoginAllowed() {
		return this.deviceRegistry.isKnownDevice(this.deviceHandler.getDeviceName());
	}

	void resetDevices()
	{
		this.deviceRegistry.delete();
		this.deviceRegistry.reset();
	}

	ResultCode sendUserFileCommand(String userName, boolean isSSL, StringBuilder message)
	{
		return sendCommand(userName, isSSL, message, LanguageManager.userFile);
	}

	public boolean isPushReady() {
		return PushRegistrar.registrationAccepted &&
				(CommClient.notificationsReceived || NotificationMessageStore.hasMessages);
	}

	public void removeUserGroup( String securityQuestion ) {
		if (userGroups.containsKey(securityQuestion))
			userGroups.remove(securityQuestion);
	}

	public void reportReplyError( ArrayList<String> errors, ResultCode resultCode, String secondaryInfo ) {
		StringBuilder sb;
		if (!suppressErrors && resultCode != ResultCode.OK) {
			sb = new StringBuilder();
			if (errors != null && errors.size() > 0) {
				for (int i = 0; i < errors.size(); i++) {
					sb.append(LanguageManager.getMainString(errors.get(i)));
				}
				logMessage(sb.toString().replace("{0}", secondaryInfo));
			}
			else {
				sb.append(StatusMessages.getCommMessage(resultCode));
				logMessage(sb.toString());
			}
		}
	}

	public boolean hostHasWire() {
		return wireHost.isRunning()  ;
	}

	public void clearRows( int rowFirst, int rowLast ) {
		int i;
		String lineData, fieldDisplay;

		if (rowLast < 0)
			rowLast = this.grid.current.rows - 1;
		if (rowLast < rowFirst)
			return;
		setBounds(rowFirst, rowLast);
		lineData = StringUtils.fillChars(' ', this.grid.getColumns());
		fieldDisplay = StringUtils.fillChars('\u0001', this.grid.getColumns());
		for (i = rowFirst; i <= rowLast; i++) {
			this.grid.setLine(i, lineData, fieldDisplay);
		}
		this.grid.current.cursorRow = rowFirst - 1;
		if (this.grid.current.cursorRow < -1)
			this.grid.current.cursorRow = -1;
	}

	public void reportErrors( ArrayList<String> errors, ResultCode resultCode ) {
		StringBuilder sb;

		if (!suppressErrors && resultCode != ResultCode.OK) {
			sb = new StringBuilder();
			if (errors != null && errors.size() > 0) {
				for (int i = 0; i < errors.size(); i++) {
					sb.append(errors.get(i));
					sb.append('\n');
				}
				sb.append('\n');
			}
			sb.append(StatusMessages.getCommMessage(resultCode));
			logMessage(sb.toString());
		}
	}

	public ResultCode fetchAllFromComm( String userName, StringBuilder errorMessage ) {
		ResultCode resultCode = ResultCode.ClientProcessError;
		ArrayList<String> messages = new ArrayList<String>();

		errorMessage.setLength(0);
		if (!isCommEnabled()) {
			errorMessage.append(LanguageManager.getMainString("CommNotEnabled"));
			return resultCode;
		}

		if (!commClient.isConnected())
		{
			return ResultCode.CannotConnect;
		}

		commClient.setUserName(userName);
		resultCode = commClient.getServerVersion(messages);
		reportErrors(messages, resultCode);

		if (resultCode != ResultCode.OK)
			errorMessage.append(StatusMessages.getMessage(resultCode));

		return resultCode;
	}

	public void resetCurrentUser()
	{
		setCurrentUser(new UserValidator());
	}

	public void reportErrorList( ArrayList<String> errors, ResultCode resultCode ) {
		if (!suppressErrors && resultCode != ResultCode.OK) {
			StringBuilder sb = new StringBuilder();
			if (errors != null && errors.size() > 0) {
				for (int i = 0; i < errors.size(); i++) {
					sb.append(errors.get(i));
				}
				logMessage(sb.toString());
			}
			else {
				sb.append(StatusMessages.getCommMessage(resultCode));
				logMessage(sb.toString());
			}
		}
	}

	public boolean moveRecordsToMain( int fileId )
	{
		if (transactionQueue != null)
			return transactionQueue.moveRecordsToMain((ClientSession) this, fileId);

		logger.trace(TraceCategory.File, "MoveTransRecordsToMain: uploadFileInstance == null");
		return false;
	}

	public void clearGrid() {
		if (this.grid.current == null)
			return;
		clearRows(0, this.grid.getRows() - 1);
		this.grid.current.cursorRow = -1;
	}

	public void start()
	{
		onStart();
	}

	public boolean moveRecordsToTemp(int fileId , int offset)
	{
		if( transactionQueue != null )
			return transactionQueue.moveRecordsToTemp( (ClientSession) this, fileId, offset );

		logger.trace( TraceCategory.File, "MoveTransRecordsToTemp: uploadFileInstance == null" );
		return false;
	}

	public void release()
	{
		releaseHost();
	}

	public boolean hasCurrentUser()
	{
		return currentUser != null && currentUser.hasUserName();
	}

	public void refresh()
	{
		refreshHost();
	}

	public void nextPage()
	{
		try {
			FormBridge form = this.wireHost;

			if (form != null)
				form.nextPage();
		}
		catch (Exception ex) {
		}
	}

	public ResultCode checkNetwork(String serviceName, ArrayList<String> reports)
	{
		StringBuilder jsonString = new StringBuilder();
		return ServiceRegistry.syncServiceClient.sendParameter(serviceName,jsonString,reports);
	}

	// Counts the transaction records of the given upload file; the count starts at zero.
	public boolean countTransRecords(int fileId, char separator, IntBox outRecordCount)
	{
		outRecordCount.count = 0;

		if (transactionQueue != null)
			return transactionQueue.countRecords((ClientSession) this, fileId, separator, outRecordCount);

		logger.trace(TraceCategory.File, "CountTransRecords: uploadFileInstance == null");
		return false;
	}

	public boolean getBoolean(String name)
	{
		return askYesNo(name, false);
	}

	public ResultCode obtainPlatforms(String username, String platformFilePath, StringBox serializedPlatforms, 
			StringBuilder errorMsg)
	{
		serializedPlatforms.text = "";
		ResultCode returnCode = ResultCode.ClientProcessError;
		errorMsg.setLength(0);

		if(this.connectBlocked) {
			return ResultCode.CannotConnect;
		}

		try {
			if (!isCommEnabled()) {
				errorMsg.append(LanguageManager.getMainString("CommNotEnabled"));
				return ResultCode.CannotConnect;
			}

			if (StringUtils.isEmpty(username)) {
				logger.trace(TraceCategory.Operations, "ObtainPlatforms: invalid commClient parameter");
				errorMsg.append(StatusMessages.getMessage(returnCode));
				return returnCode;
			}

			commClient.setUserName(username);
			ArrayList<String> statusMessage = new ArrayList<String>();
			StringBox platformDef = new StringBox();
			returnCode = commClient.getPlatforms(platformFilePath, platformDef, statusMessage);
			reportErrors(statusMessage, returnCode);
			if (StatusMessages.toResultCode(returnCode) == CommResult.Rejected) {
				errorMsg.append(StatusMessages.getMessage(returnCode));
				return returnCode;
			}
			else if (returnCode == ResultCode.OK) {
				if (StringUtils.isEmpty(platformDef.text)) {
					errorMsg.append(StringUtils.formatWithString(LanguageManager.getMainString("DefPlatformNoExist"), platformFilePath));
					return ResultCode.PlatformNotExist;
				}
				serializedPlatforms.text =platformDef.text;
			}
			else {
				errorMsg.append(StatusMessages.getMessage(returnCode));
				if (StatusMessages.toResultCode(returnCode) == CommResult.Rejected) {
					logger.traceFormatted(TraceCategory.Operations, "ObtainPlatforms error: %s", errorMsg.toString());
				}
			}

			return returnCode;
		} catch (Exception exception) {
			logger.traceFormatted(TraceCategory.Operations, "ObtainPlatforms exception: %s", exception.toString());
			return ResultCode.ClientProcessError;
		}
	}

	public boolean deleteTransFile(int fileId)
	{
		if (transactionQueue != null) {
			transactionQueue.deleteTransFile((ClientSession) this, fileId);
			return true;
		}
		logger.trace(TraceCategory.File, "DeleteTransFile: uploadFileInstance == null");
		return false;
	}

	public boolean askYesNo( String message, boolean answerWithoutScreen ) {
		boolean rval = false;
		try {
			FormBridge form = wireHost;
			if (form != null)
				rval = form.askYesNo(message, answerWithoutScreen);
			else {
				rval = ServiceRegistry.applicationLoader.askYesNo(message, answerWithoutScreen);
			}
		}
		catch (Exception ex2) {
		}
		return rval;
	}

	public ResultCode prepareLogin( boolean saveTemp, StringBuilder outErrorMessage ) {
		screenInput.reset();
		screenInput.delete();

		return sendScreenCommand( currentUser.getUserName(), saveTemp, outErrorMessage );
	}

	public void writeField( int row, int column, String field, char fieldColors ) {
		int extraCharPos;
		if (this.grid.getColumns() == 0 || this.grid.getRows() == 0 || row >= this.grid.getRows() ||
				column > this.grid.getColumns())
			return;

		if (field.length() + column > this.grid.getColumns())
			field = field.substring(0, this.grid.getColumns() - column);

		char arrtorawchars[] = new char[2];
		arrtorawchars[0] = '\n';
		arrtorawchars[1] = '\r';
		extraCharPos = StringUtils.indexOfAny(field, arrtorawchars);

		if (extraCharPos > -1)
			field = field.substring(0, extraCharPos);

		appendScreenLine(row, column, field, fieldColors);
		this.grid.overwriteText(row, column, field, fieldColors);
		if (row > this.grid.getCursorRow()) {
			this.grid.setCursorRow(row);
		}
	}

	public boolean loadSettings( String itemRef, Map<String, String> formattedLabels ) {
		try {
			FormBridge form = wireHost;
			return form != null ? form.loadSettings(itemRef, formattedLabels) : false;
		}
		catch (Exception ex) {
			throw ex;
		}
	}

	public void onStart() {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.onStart();
		}
		catch (Exception ex) {
		}
	}

	public String wrapText( String pattern, char color ) {
		int lineCount = 0;
		StringBuilder patternBuilder = new StringBuilder();
		int maxLines = AppMain.controller.defaultMode;
		if(maxLines == 1)
			return pattern;
		String tlines[] = StringUtils.splitOnEither(pattern, '\n', '\r');
		for (int j = 0; j < tlines.length; j++) {
			String tdata = tlines[j];
			int cols = getColumnCount();
			String tempData;
			String working = tdata;
			while (working.length() > 0 || tdata.length() == 0) {
				if (working.length() > cols) {
					tempData = working.substring(0, cols);
					int pos = tempData.lastIndexOf(' ');
					if (pos == -1) {
						working = StringUtils.trimLeadingSpaces(working.substring(cols));
					}
					else if (pos == 0) {
						StringUtils.trimLeadingSpaces(working);
						working = StringUtils.trimLeadingSpaces(working.substring(cols));
					}
					else {
						tempData = working.substring(0, pos);
						working = StringUtils.trimLeadingSpaces(working.substring(pos + 1));
					}
				}
				else {
					tempData = working;
					working = "";
				}
				if (lineCount == maxLines)
					break;
				if (patternBuilder.length() == 0)
					patternBuilder.append(tempData);
				else
					patternBuilder.append("\n" + tempData);
				lineCount++;
				if (tdata.length() == 0)
					break;
			}
			if (lineCount == maxLines)
				break;
		}
		return patternBuilder.toString();
	}

	public int captureImage( CaptureImageItem.CaptureParams params ) {
		int rval = 2;
		try {
			FormBridge form = wireHost;

			if (form != null)
				rval = form.captureImage(params);
		}
		catch (Exception ex) {
		}
		return rval;
	}

	public void writeLines( String rawText, char color ) {
		if (this.grid.getColumns() == 0 || this.grid.getRows() == 0)
			return;

		String tlines[] = StringUtils.splitOnEither(rawText, '\n', '\r');

		for (int j = 0; j < tlines.length; j++) {
			String tempData = "";
			String tdata = tlines[j];
			String working = tdata;

			while (working.length() > 0 || tdata.length() == 0) {
				if (working.length() > getColumnCount()) {
					tempData = working.substring(0, getColumnCount());
					int pos = tempData.lastIndexOf(' ');
					if (pos == -1) {
						working = StringUtils.trimLeadingSpaces(working.substring(getColumnCount()));
					} else
					{
						tempData = working.substring(0, pos);
						working = StringUtils.trimLeadingSpaces(working.substring(pos + 1));
					}
				}
				else
				{
					//write the remaining line
					tempData = working;
					working = "";
				}

				if (this.grid.current.cursorRow > this.grid.getRows() - 2) {
					this.grid.current.scrollLines(0, this.grid.getRows() - 1, 1);
					this.grid.current.cursorRow = this.grid.getRows() - 2;
					selectText(0, this.grid.getRows() - 1, 1);
				}
				this.grid.current.cursorRow++;

				appendScreenLine(this.grid.getCursorRow(), 0, tempData, color);
				this.grid.overwriteText(this.grid.getCursorRow(), 0, tempData, color);

				if (tdata.length() == 0)
					break;
			}
		}
	}

	public void setBounds( int top, int bottom ) {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.setSize(top, bottom);
		}
		catch (Exception ex) {
		}
	}
	
	public int findQueueIndex( String id, boolean ignoreCase ) {
		for (int i = 0; i < QueueIds.names.length; i++) {
			if (ignoreCase) {
				if (QueueIds.names[i].equalsIgnoreCase(id))
					return i;
			}
			else if (QueueIds.names[i].equals(id))
				return i;
		}
		return 0;
	}

	public boolean isCurrentUserActive() {
		return shouldRetryLogin(currentUser.getUserName());
	}

	public void releaseHost() {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.release();
		}
		catch (Exception ex) {
		}
	}

	public boolean changePassword(String userName, String oldPassword, String newPassword, boolean bShowReset, 
			StringBuilder outErrorMessage)
	{
		boolean success = false;
		pendingUser = null;
		LoginAuthHelper helper = new LoginAuthHelper( this, userName, oldPassword, null );

		try
		{
			helper.performChangePassword(newPassword, bShowReset);
			success = true;
		}
		catch (LoginException ex)
		{
			outErrorMessage.setLength(0);
			if (ex.getMessages() != null)
				reportErrors(ex.getMessages(), ex.getErrorCode());
			else
				outErrorMessage.append(ex.getMessage());
		}
		
		return success;
	}
	
	// Terminates the user's other session when allowed, so the request can be retried.
	boolean shouldRetryLogin( String userName ) {
		boolean loginAllowed = false;
		
		if (ServiceRegistry.applicationLoader.confirmSessionTerminate())
			loginAllowed = terminateUser(userName);
		
		return loginAllowed;
	}

	public void refreshHost() {
		try {
			FormBridge form = wireHost;

			if (form != null)
				form.refresh();
		}
		catch (Exception ex) {
		}
	}

	public ResultCode verifyElectronicSignature( String serverAddress, String userName, String deviceName, 
			boolean temporaryUser, BooleanHolder hasAuthorizationAccess, StringBuffer outErrorMessage ) {
		ResultCode resultCode;
		ArrayList<String> messages;
			
		resultCode = ResultCode.ClientProcessError;
		hasAuthorizationAccess.flag = false;
			
		if (!isCommEnabled()) {
			outErrorMessage.append(LanguageManager.getMainString("CommNotEnabled"));
			return resultCode;
		}
		
		String message = LanguageManager.getMainStringOrDefault("LoginInvalid", "LoginInvalid");
		
		outErrorMessage.setLength(0);
		messages = new ArrayList<String>();
		
		if (userName == null)
			userName = "";

		if (StringUtils.isEmpty(serverAddress) || StringUtils.isEmpty(deviceName)) {
			logger.trace(TraceCategory.Application, "PerformCheckElectronicSignature: invalid commClient parameter.");
			outErrorMessage.append(message);
			return resultCode;
		}

		resultCode = ServiceRegistry.syncServiceClient.checkRegistration(serverAddress, userName, hasAuthorizationAccess, messages);
		reportErrors(messages, resultCode);
		if (resultCode != ResultCode.OK)
			outErrorMessage.append(StatusMessages.getMessage(resultCode));
		else
			outErrorMessage.setLength(0);
		return resultCode;
	}
	
}
