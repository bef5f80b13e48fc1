package session;

import android.content.Intent;
import android.util.Log;

import app.cache.SessionTracer;
import app.core2.EncryptionHelper;
import app.language.LanguageManager;
import app.license.CommResult;
import app.license.ConnectionMode;
import app.license.ResultCode;
import app.license.StatusMessages;
import app.startup.CustomAppResourceHandler;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.MCOktaLogin;
import com.brinetia.mobileclient.screens.MCSAMLLogin;
import util.ServiceRegistry;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Helper class to handle the authentication portion of the login process.
 * <p>
 * Connects to the server (or falls back to offline mode), sends the login message, validates the
 * returned user data and then requests the session's data files from the host.  Without a server
 * connection the user is validated against the locally stored user data.
 * </p>
 */
public class LoginAuthHelper {

    private static final String LOG_TAG = "LoginAuthHelper";

    /**
     * Parent session.
     */
    private Session session = null;
    /**
     * User name typed by the user.
     */
    private String userName = "";
    /**
     * Password typed by the user.
     */
    private String password = null;
    /**
     * User name of the verified current user, passed along with every file request.
     */
    private String sessionKey = null;
    /**
     * Device ID sent with the login message.
     */
    private String deviceId = null;
    /**
     * Passed along with every file request; never set.
     */
    private static boolean forceDownload = false;

    /**
     * Constructor.
     *
     * @param session     - parent session
     * @param userName    - user login string
     * @param password    - user password string
     * @param deviceId    - device id
     */
    public LoginAuthHelper(Session session, String userName, String password, String deviceId) {

        Log.d(LOG_TAG, "Inside LoginAuthHelper Constructor");
        this.session = session;
        this.userName = userName;
        this.password = (password == null) ? "" : password;
        this.sessionKey = new String();
        this.deviceId = deviceId;
    }

    /**
     * Performs the login process.  An expired password is handled by asking for a password change
     * and logging in again.
     *
     * @return LogonResult indicating success or failure.
     * @throws LoginException           if any step of the login chain fails.
     * @throws PasswordExpiredException if the password has expired and was not changed.
     */
    public LogonResult logon() throws LoginException, PasswordExpiredException {
        return performLogin(null);
    }

    private LogonResult performLogin(String verifiedString)
            throws LoginException, PasswordExpiredException {
        Log.d(LOG_TAG, "Inside authSessionLogin");

        StringBuilder loginResponse = null;

        // Reset some internal variables in case of a re-login.
        this.session.sessionEstablished = false;

        this.checkServerConnection();

        if (!this.session.offline) {

            // Do the login call

            loginResponse = new StringBuilder();

            try {
                this.sendLoginMessage(loginResponse, verifiedString);
            } catch (PasswordExpiredException pwEx) {
                if (changePassword()) {
                    password = this.session.getCurrentUser().product;
                    return performLogin(null);
                }
                throw pwEx;

            } catch (AcknowledgmentRequiredException ackEx) {
                if (ServiceRegistry.applicationLoader.acceptPrivacyTerms(ackEx.getMessage())) {
                    return performLogin("y");
                }
                ClientSession session = AppMain.controller;
                String OktaUrl = session.oktaUrl;
                String OktaEmailId = session.oktaEmailId;
                if(!StringUtils.isEmpty(OktaUrl)) {
                    Intent intent = new Intent(AppMain.getInstance(),MCOktaLogin.class);
                    intent.putExtra("EMAIL_ID",OktaEmailId);
                    intent.putExtra("OKTA_URL",OktaUrl);
                    intent.putExtra("loginPurpose",MCLogin.LoginPurpose.logintypeUserNew);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppMain.getInstance().startActivity(intent);
                }

                ClientSession session1 = AppMain.controller;
                String SAMLUrl = session1.pendingSamlUrl;
                String SAMLEmail = session1.pendingEmailId;
                if(!StringUtils.isEmpty(SAMLUrl)) {
                    Intent intent = new Intent(AppMain.getInstance(), MCSAMLLogin.class);
                    intent.putExtra("EMAIL_ID", SAMLEmail);
                    intent.putExtra("SAML_URL", SAMLUrl);
                    intent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppMain.getInstance().startActivity(intent);
                }

                return LogonResult.LOGON_FAILED;
            }

            this.verifyLogonSuccess();

            this.loadRemoteFile();

            String licenseString = this.session.getCurrentUser().getLicense();
            if (licenseString == null || licenseString.length() == 0) {
                licenseString = this.session.screenInput.getProfile().getDeviceType();
            }
            this.session.commClient.setErrorListener(ConnectionMode.fromLabel(licenseString));
            this.session.commClient.setOrgUnit(this.session.getCurrentUser().getDefaultUnit());

            if (!this.session.hasFixedInclusion()) {
                String[] inclusions = this.session.getCurrentUser().getInclusions();
                String inclusionString = inclusions.length > 0 ? inclusions[0] : "";
                AppMain.controller.deviceHandler.setPlatformId(inclusionString);
            }
        }

        this.finishLogin(loginResponse != null ? loginResponse.toString() : null);


        return LogonResult.LOGON_SUCCEEDED;
    }

    /**
     * Checks basic server connectivity.  Switches the session to offline mode when communication
     * is disabled or the server cannot be reached.
     *
     * @throws LoginException if the server rejects the connection or reports a duplicate licensed user
     */
    private void checkServerConnection() throws LoginException {
        ResultCode result;

        if (session.isCommEnabled()) {
            StringBuilder loginResponse = new StringBuilder();

            result = session.pingServer(userName, true, true, loginResponse);

            if (result == ResultCode.DuplicateLicensedUser) {
                throw new LoginException(LanguageManager.getMainString(result.getMessageKey()));
            }

            // On a server error, clear the inclusion group and try to connect once more.
            if (result == ResultCode.ServerError) {
                if (session.deviceHandler.getPlatformId().length() > 0 &&
                        !CustomAppResourceHandler.isAnonymousUser(this.userName)) {
                    session.deviceHandler.setPlatformId("");

                    session.deviceHandler.save();

                    loginResponse.setLength(0);
                    result = session.pingServer(userName, true, true, loginResponse);
                }
            }

            throwIfRejected(result, loginResponse);

            if (result == ResultCode.CannotConnect || result == ResultCode.CommTimeOut) {
                session.offline = true;
            }
            Log.d(LOG_TAG, "Connected to 8.0 server");
        } else {
            session.offline = true;
        }
    }

    /**
     * Convenience method. Throws a LoginException if the result code says that the server rejected
     * the message.
     *
     * @param result   - Result code back from Session object.
     * @param response - Response string, containing the message for the exception
     */
    private void throwIfRejected(ResultCode result, StringBuilder response) throws LoginException {
        if (StatusMessages.toResultCode(result) == CommResult.Rejected) {
            Log.d(LOG_TAG, "isMsgRejected returns true.  Message rejected by server." + response);
            throw new LoginException(response.toString());
        }
    }

    /**
     * Convenience method. Throws a LoginException on a non-OK result unless the session suppresses
     * errors.
     *
     * @param result   - Status code of the request.
     * @param messages - message text to pass along to the exception
     * @throws LoginException - if the session does not suppress errors AND result is not ResultCode.OK
     */
    private void checkResult(ResultCode result, ArrayList<String> messages) throws LoginException {
        if (!this.session.suppressErrors && result != ResultCode.OK) {
            throw new LoginException(result, messages);
        }
    }

    private void checkWorkFiles() throws LoginException {
        this.validateSessionData();

        this.checkRequiredWorkfiles();

        if (AppMain.deviceInfo.isAnonymousLoginEnabled()) {
            if (CustomAppResourceHandler.isAnonymousUser(this.userName)) {
                return;
            }
        }

        if (this.session.settings.securityMode != AuthMode.Standard &&
                (this.session.getCommandSet() == null ||
                        !this.session.getCommandSet().hasEntries())) {

            String message = LanguageManager.getMainStringOrDefault(
                    "MC_No_Workfiles_Comm_Disabled",
                    "Advanced user data not found.  Communication could not be established with the server.");
            throw new LoginException(message);
        }
    }

    private void finishLogin(String loginResponse) throws LoginException {
        Log.d(LOG_TAG, "Inside finishLoginProcess");

        // The following calls throw an exception when a step fails.
        this.loadInitialFile();

        this.loadSecurityFile();

        if (this.session.sessionEstablished && loginResponse != null && loginResponse.length() > 0) {
            this.session.getCommandSet().store(
                    this.session.getCurrentUser().getLoginName(), loginResponse);
        }

        this.loadDevicesFile();

        if (!this.session.sessionEstablished) {
            // No session with the server: validate the user against the local user data.
            this.localFileUserLogin();
            this.verifyLogonSuccess();
        }

        this.loadOrgUnitsFile();
        this.loadConfigFile();
        this.loadLanguageStrings();
        if (AppMain.controller.settings.mobileClientProfilesEnabled) {
            this.loadExtraFile();
        }

        if (this.session.deviceHandler.isEnabled()) {
            this.updateRepositoryFileList();
        }

        this.session.loginComplete = true;
    }

    /**
     * Requests the config file from the host.
     *
     * @throws LoginException - when the server rejects the request.
     */
    private void loadConfigFile() throws LoginException {
        Log.d(LOG_TAG, "Inside getConfigFile");
        if (!this.session.offline) {
            StringBuilder messages = new StringBuilder();
            ResultCode result = this.session.sendTypedCommand(this.sessionKey, forceDownload, messages);
            throwIfRejected(result, messages);
        }
    }

    /**
     * Requests the devices data file from the host.
     *
     * @throws LoginException - when the server rejects the request.
     */
    private void loadDevicesFile() throws LoginException {
        Log.d(LOG_TAG, "Inside getDevicesFile");
        if (!this.session.offline) {
            StringBuilder messages = new StringBuilder();
            ResultCode result = this.session.sendDeviceCommand(this.sessionKey, forceDownload, messages);
            throwIfRejected(result, messages);
        }
    }

    private void loadExtraFile() throws LoginException {
        if (!this.session.offline) {
            StringBuilder messages = new StringBuilder();
            ResultCode result = this.session.sendProfileCommand(this.sessionKey, forceDownload, messages);
            throwIfRejected(result, messages);
        }
    }

    /**
     * Requests the orgUnits data file from the host.
     *
     * @throws LoginException - when the server rejects the request.
     */
    private void loadOrgUnitsFile() throws LoginException {
        Log.d(LOG_TAG, "Inside getOrgUnitsFile");
        if (!this.session.offline) {
            StringBuilder messages = new StringBuilder();
            ResultCode result = this.session.sendLoginCommand(this.sessionKey, forceDownload, messages);
            throwIfRejected(result, messages);
        }
    }

    /**
     * Requests the security data file from the host, then checks the work files and session data.
     *
     * @throws LoginException - when the server rejects the request or the data is invalid.
     */
    private void loadSecurityFile() throws LoginException {
        Log.d(LOG_TAG, "Inside getSecurityFile");
        if (!this.session.offline) {
            // Get the data file
            StringBuilder messages = new StringBuilder();
            ResultCode result = this.session.sendSettingsCommand(this.sessionKey, forceDownload, messages);
            throwIfRejected(result, messages);
        }

        this.checkRequiredWorkfiles();

        this.validateSessionData();
    }

    /**
     * Requests the initial data file from the host, then checks the connection and header modes.
     *
     * @throws LoginException - when the server rejects the request or the data is invalid.
     */
    private void loadInitialFile() throws LoginException {
        if (!this.session.offline) {
            StringBuilder messages = new StringBuilder();
            ResultCode result = this.session.sendScreenCommand(this.sessionKey, forceDownload, messages);
            throwIfRejected(result, messages);
        }

        if (!this.session.screenInput.exists()) {
            String messageString = LanguageManager.getMainStringOrDefault(
                    "InternetConnectionIsRequired",
                    "Internet Connection Is Required");
            throw new LoginException(messageString);
        }

        this.validateSessionHeaderModes();
    }

    /**
     * Sets the session language and requests the language files from the host.
     *
     * @throws LoginException - when the server rejects a request.
     */
    private void loadLanguageStrings() throws LoginException {
        Log.d(LOG_TAG, "Inside loadLanguageStrings");

        if (!this.session.offline) {
            LanguageManager.setLanguage(this.session.commClient.getLanguage(), (ClientSession) this.session);
            StringBuilder messages = new StringBuilder();
            ResultCode translatorResult = this.session.sendMainFileCommand(this.sessionKey, forceDownload, messages);
            throwIfRejected(translatorResult, messages);
            messages.setLength(0);

            ResultCode managerResult = this.session.sendUserFileCommand(this.sessionKey, forceDownload, messages);
            throwIfRejected(managerResult, messages);
        }
    }

    /**
     * Requests the remote file from the host.
     */
    private void loadRemoteFile() throws LoginException {
        StringBuilder messages = new StringBuilder();
        ResultCode result = this.session.fetchAllFromComm(this.sessionKey, messages);
        throwIfRejected(result, messages);
    }

    /**
     * Checks the locally stored user data for a valid login when there is no server session.
     *
     * @throws LoginException if user record not found, or if data could not be verified against user input
     */
    private void localFileUserLogin() throws LoginException {
        Log.d(LOG_TAG, "Inside localFileUserLogin");
        AuthSession localUser = null;

        this.checkWorkFiles();

        if (CustomAppResourceHandler.isAnonymousUser(this.userName)) {
            localUser = AuthSession.createAnonymous(
                    session.screenInput.getProfile().getDeviceType(), session.deviceHandler.getPlatformId());
        } else {
            // The user comes from the command set or the screen input, depending on the auth mode.
            if (session.settings.securityMode != AuthMode.Standard) {
                localUser = session.getCommandSet().findUser(userName);
            } else {
                localUser = session.screenInput.findUser(userName);
            }

            if (localUser == null) {
                this.session.logger.trace(
                        SessionTracer.TraceCategory.Operations, "doLocalFileUserLogon: user data invalid");
                throw new LoginException(LanguageManager.getMainString("LoginInvalid"));
            }

            UserValidator.validateUserRecord(this.userName, this.password, localUser);

            if (session.screenInput.getProfile().getSeat() == AccessLevel.Mixed) {
                boolean userLicensed = false;
                boolean isWebLicense = false;

                if (localUser.hasLicense()) {
                    userLicensed = true;
                    isWebLicense = localUser.isWebLicense();
                }

                if (!userLicensed || isWebLicense) {
                    if (!session.isLocalLoginAllowed()) {
                        this.session.logger.trace(SessionTracer.TraceCategory.Operations, "doLocalFileUserLogon: user data invalid");

                        if (this.session.offline) {
                            throw new LoginException(LanguageManager.getMainString("UnlicensedUserUnlicensedDeviceNotInFile"));
                        }

                        this.session.resetDevices();

                        this.loadDevicesFile();

                        if (!session.isLocalLoginAllowed() || isWebLicense) {
                            throw new LoginException(LanguageManager.getMainString("UnlicensedUserUnlicensedDeviceNotInFile"));
                        }
                    }
                }
            }
        }

        this.session.setAuthSession(localUser);
    }

    /**
     * Handle the process of changing a user's password when the server indicates 'password expired'.
     *
     * @return true - the password was changed, false otherwise.
     */
    private boolean changePassword() {
        Log.d(LOG_TAG, "Inside changePassword");

        this.session.resetCurrentUser();
        this.session.setCurrentUser(new UserValidator(this.userName, this.password));
        boolean suppressErrors = this.session.suppressErrors;
        this.session.suppressErrors = false;
        boolean result = ServiceRegistry.applicationLoader.changeExpiredPassword();
        this.session.suppressErrors = suppressErrors;
        if (!result)
            this.session.resetCurrentUser();

        return result;
    }

    /**
     * Helper method to send the login message to the server and handle the response.
     *
     * @param loginResponse
     * @param verifiedString
     * @throws LoginException
     * @throws PasswordExpiredException
     * @throws AcknowledgmentRequiredException
     */
    private void sendLoginMessage(StringBuilder loginResponse, String verifiedString)
            throws LoginException, PasswordExpiredException, AcknowledgmentRequiredException {
        Log.d(LOG_TAG, "Inside sendLoginMessage");
        ResultCode result;

        this.session.commClient.setUserName(userName);
        this.session.commClient.setErrorListener(ConnectionMode.fromLabel(
                this.session.screenInput.getProfile().getDeviceType()));

        ArrayList<String> messages = new ArrayList<>();

        if (StringUtils.isEmpty(verifiedString)) {
            result = this.session.commClient.logOnUser(this.password,
                    this.deviceId, verifiedString, loginResponse, messages);
        } else {
            result = this.session.commClient.logOnUser(this.password,
                    null, verifiedString, loginResponse, messages);
        }

        this.checkResult(result, messages);

        if (result == ResultCode.DuplicateLicensedUser) {
            if (!this.session.shouldRetryLogin(userName)) {
                String msg = StatusMessages.getMessage(result);
                throw new LoginException(msg);
            }

            result = ServiceRegistry.syncServiceClient.logOnUser(this.password,
                    this.deviceId, verifiedString, loginResponse, messages);

            this.checkResult(result, messages);
        }

        if (result == ResultCode.OK) {
            String loginString = loginResponse.toString();

            if (loginString.length() == 0) {
                throw new LoginException(LanguageManager.getMainString("LoginInvalid"));
            }

            this.session.loadUsers(loginString);

            storeUserSession(loginString, "LoginInvalid");
        } else if (result == ResultCode.UserPasswordExpired) {
            throw new PasswordExpiredException(result.getMessageKey());
        } else if (result == ResultCode.UserAcknowledgmentRequired) {
            if (!messages.isEmpty()) {
                String messageString = messages.get(0);

                throw new AcknowledgmentRequiredException(messageString);
            }
        } else if (result == ResultCode.UnableToAuthenticate) {
            // Use the first server message, if any, as the error text.
            if (!messages.isEmpty()) {
                String messageString = messages.get(0);
                throw new LoginException(messageString);
            }
            throw new LoginException(StatusMessages.getMessage(result));
        } else {
            String msg = StatusMessages.getMessage(result);
            throw new LoginException(msg);
        }
    }

    /**
     * Validates the logged-in user record and the decrypted login string, then makes that user the
     * session's current user.
     *
     * @param loginString
     * @param failMessage
     * @throws LoginException
     */
    private void storeUserSession(String loginString, String failMessage) throws LoginException {
        if (this.session.getLoggedUserSession() == null) {
            throw new LoginException(LanguageManager.getMainString(failMessage));
        }

        UserValidator.validateUserRecord(this.userName, this.password, this.session.getLoggedUserSession());
        UserValidator.validateUserString(EncryptionHelper.decryptAes(loginString, EncryptionHelper.buildStaticKey()));
        this.session.setAuthSession(this.session.getLoggedUserSession());
    }

    /**
     * Updates the repository file list when online.
     */
    private void updateRepositoryFileList() {
        Log.d(LOG_TAG, "Inside updateRepositoryFileList");
        if (!this.session.offline) {
            ArrayList<String> messages = new ArrayList<>();
            this.session.getRepositoryList().refresh((ClientSession) this.session, messages);
        }
    }

    /**
     * Checks that the session has a work file name and an auth mode.
     */
    private void checkRequiredWorkfiles() throws LoginException {
        if (StringUtils.isEmpty(session.settings.getData()) || session.settings.securityMode == null) {
            String msg = LanguageManager.getMainStringOrDefault(
                    "MC_No_Workfiles_Comm_Enabled", "Required work files not found.  Communication could not be established with the server.");
            throw new LoginException(msg);
        }
    }

    /**
     * Validates that the session's header modes are as expected.
     *
     * @throws LoginException if header does not match what's expected
     */
    private void validateSessionHeaderModes() throws LoginException {
        Log.d(LOG_TAG, "Inside validateSessionHeaderModes");

        if (!this.session.screenInput.hasProfile()) {
            throw new LoginException(LanguageManager.getMainString("LoginInvalid"));
        }
    }

    /**
     * Performs basic integrity checking on the session data.
     *
     * @throws LoginException - if the data is missing or the header modes are invalid
     */
    private void validateSessionData() throws LoginException {
        if (this.session.screenInput.getProfile() == null ||
                this.session.screenInput.getProfile().isDeviceTypeMissing()) {
            String msg = LanguageManager.getMainStringOrDefault(
                    "MC_No_Workfiles_Comm_Disabled", "Required data not found.  Communications are disabled.");
            throw new LoginException(msg);
        }

        if (!this.session.screenInput.hasProfile()) {
            throw new LoginException(LanguageManager.getMainString("LoginInvalid"));
        }

    }

    /**
     * Helper method to check whether we logged in successfully.  Marks the session as established
     * and takes the current user's name as session key.
     *
     * @throws LoginException if the current user has no user name
     */
    private void verifyLogonSuccess() throws LoginException {
        Log.d(LOG_TAG, "Inside verifyLogonSuccess");
        if (!this.session.getCurrentUser().hasUserName()) {
            this.session.logger.trace(SessionTracer.TraceCategory.Operations,
                    "AuthenticateSessionLoginChunkStyle: TcUser object is null");
            throw new LoginException(LanguageManager.getMainString("LoginInvalid"));
        }
        this.session.sessionEstablished = true;
        this.sessionKey = this.session.getCurrentUser().getUserName();
    }

    /**
     * Performs the password change on the server.
     *
     * @param newPassword
     * @param reportProgress - retry once when the server reports a duplicate licensed user and
     *                         the session allows the retry
     * @throws LoginException
     */
    public void performChangePassword(String newPassword, boolean reportProgress) throws LoginException {
        StringBuilder response = new StringBuilder();
        ArrayList<String> messages = new ArrayList<>();

        ResultCode result;

        if (!this.session.isCommEnabled()) {
            throw new LoginException(LanguageManager.getMainString("CommNotEnabled"));
        }

        ServiceRegistry.syncServiceClient.setUserName(this.userName);

        result = ServiceRegistry.syncServiceClient.changePassword(this.password, newPassword, response, messages);

        this.checkResult(result, messages);

        if (reportProgress && result == ResultCode.DuplicateLicensedUser && this.session.shouldRetryLogin(this.userName)) {
            result = ServiceRegistry.syncServiceClient.changePassword(this.password, newPassword, response, messages);
            this.checkResult(result, messages);
        }

        if (result == ResultCode.OK) {
            String loginString = null;
            char responseCode = 0;
            String outputMessage = "";

            if (response.length() == 0) {
                throw new LoginException(LanguageManager.getMainString("ChangePWInvalidData"));
            } else if (response.length() == 1) {
                // A single character response is an error code.
                responseCode = response.charAt(0);
                PasswordError ret = PasswordError.fromCode(responseCode);

                if (ret != null) {
                    outputMessage = ret.getMessage();
                } else {
                    outputMessage = "ChangePWInvalidData";
                }

                throw new LoginException(LanguageManager.getMainString(outputMessage));
            } else {
                loginString = response.toString();

                String decodedString = EncryptionHelper.decryptAes(loginString, EncryptionHelper.buildStaticKey());
                this.session.loadUsers(loginString);

                this.password = newPassword;
                storeUserSession(loginString, "ChangePWInvalidData");

                this.session.getCommandSet().store(this.userName, loginString);
            }
        } else {
            if (this.session.logger.isCategoryActive(SessionTracer.TraceCategory.Operations)) {
                StringBuilder msg = new StringBuilder();
                msg.append("PerformChangePassword: status: ");
                msg.append(result.getDescription());
                if (messages.size() > 0) {
                    msg.append("Errors:");

                    for (int i = 0; i < messages.size(); i++) {
                        msg.append("\t").append(messages.get(i));
                    }
                }
                this.session.logger.trace(SessionTracer.TraceCategory.Operations, msg.toString());
            }
            String errorMsg = StatusMessages.getCommMessage(result);
            throw new LoginException(errorMsg);
        }
    }

    public void completeLogin() throws LoginException {
        this.finishLogin(null);
    }
}
