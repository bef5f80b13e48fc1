/*
 * Holds the device security settings read from the Security.dat cache and exposes them as public
 * fields. Text arrives through setContent, which verifies it with splitLines, writes it and parses
 * it. It can also arrive through the parseLines override, which has each line re-verified with
 * EncryptionHelper.verifyLines before parsing. Both paths end in parseSettings, which resets state
 * and then maps comma-separated key,value lines onto the fields. Some keys also act at once on
 * other objects: the SQL trace category, the remembered user, and the device handler's HTTP port
 * and SSL setting.
 */
package app.cache;

import android.util.Log;

import app.core2.EncryptionHelper;
import app.core2.RememberMe;
import app.license.RequestCode;
import com.brinetia.mobileclient.appmain.AppMain;
import util.ServiceRegistry;
import util.StringUtils;
import session.AuthMode;
import session.ClientSession;

import java.util.ArrayList;

public final class SecurityProfile extends AbstractFileCache {

    /**
     * Set true only by a value of exactly "1" for its key (AllowMCExit or AllowTCExit); any other
     * value gives false.
     */
    public boolean allowMcExit;
    public boolean allowLogoffClientAppExec;
    public boolean disableSqlLogging;
    /**
     * Seconds, from DeviceInactivityMinutes times 60; forced to 0 unless DeviceInactivityLockout
     * is "1", so 0 means no device lockout.
     */
    public long deviceInactivityTimeoutSeconds;
    /**
     * Seconds, from SessionInactivityMinutes times 60; forced to 0 unless SessionInactivityLogout
     * is "1".
     */
    public long sessionInactivityTimeoutSeconds;
    /**
     * Null after reset, and stays null when no SecurityMode line is present.
     */
    public AuthMode securityMode;
    public boolean restrictFullDbReplication;
    public boolean allowRememberMe;
    /**
     * Parsed as an integer, 0 on a bad number; setContent passes it to
     * RememberMe.updateDaysToRemember after parsing.
     */
    public int rememberMeDurationDays;
    public boolean allowPasscode;
    public boolean requirePasscode;
    /**
     * Falls to 1 when the value is not a valid integer, but is 0 when the key is absent.
     */
    public int numberOfUsersToCache;
    public int locationPollingFrequency;
    public int locationReportingFrequency;

    public int sendMetricsFrequency;
    public String serverAddressForCredentialRetrieval;
    public boolean recoverCredentialsByEmail;
    public boolean userOptOutPlatformMetrics;
    public boolean platformMetricsLogElement;
    public boolean platformMetricsLogSystem;
    public boolean platformMetricsLogCustom;
    public boolean platformMetricsLogError;
    /**
     * Unlike the other flags, set by Boolean.parseBoolean on the trimmed value, so "true" in any
     * case gives true and "1" gives false.
     */
    public boolean mobiPrintEnabled;
    public boolean mobileClientProfilesEnabled;

    public String analyticsIFrameUrl;
    public String analyticsType;
    public String analyticsTicketExpiredMessage;
    public String analyticsBaseUrl;
    public String analyticsSiteName;
    public String analyticsWorkbook;

    /** The chosen platform's extra values (PlatformConfig). */
    public String platformExtraOne;
    /**
     * Neither this nor platformExtraOne is touched by resetState or parsing; they change only
     * through their setters.
     */
    public String platformExtraTwo;
	
	public SecurityProfile(ClientSession session) {
		super("Security.dat", RequestCode.GetSecurityProfileDateTime, false,	RequestCode.GetSecurityProfile,true, session);
	}
	
    /**
     * Rebuilds every setting from the given lines: resets state, optionally keeps only the lines
     * accepted by EncryptionHelper.verifyLines, then reads each line as key,value split on commas.
     * Lines with fewer than two fields and unknown keys are skipped, a repeated key takes its last
     * value, and a value holding a comma keeps only the text before it. On null or empty input the
     * profile is left in its reset state.
     */
    private void parseSettings(String[] lines, boolean regeneratedFromServer)
    {
        reset();

        if ((lines == null) || (lines.length == 0)) return;

        if (regeneratedFromServer)
        {
            ArrayList<String> regeneratedLines = new ArrayList<String>();
            // The lines are replaced by the list verifyLines fills, so only what it adds gets
            // parsed.
            EncryptionHelper.verifyLines(lines, regeneratedLines);

            lines = new String[regeneratedLines.size()];
            regeneratedLines.toArray(lines);
        }

        String[] split;
        // The lockout and logout switches default to off and are applied after the loop, so the
        // minutes lines may come before or after them.
        String deviceInactivityEnabledString = "0";
        String sessionInactivityEnabledString = "0";

        for (int i = 0; i < lines.length; i++)
        {
            split = StringUtils.split(lines[i], ',');

            if (split.length >= 2)
            {
                // A key made only of digits carries the data value handed to setData rather than a
                // named setting.
                if (StringUtils.isDigits(split[0]))
                {
                    setData(split[1]);
                }
                else if (split[0].equals("SecurityMode"))
                {
                    // The value is uppercased first, so its case does not affect the AuthMode
                    // lookup.
                    securityMode = AuthMode.fromValue(split[1].toUpperCase());
                }
                else if (split[0].equals("DeviceInactivityLockout"))
                {
                    deviceInactivityEnabledString = split[1];
                }
                else if (split[0].equals("DeviceInactivityMinutes"))
                {
                    try
                    {
                        // Converts minutes to seconds, so 15 gives 900. A value that is not a
                        // number is traced and leaves the field at its reset value of 0.
                        deviceInactivityTimeoutSeconds = Long.parseLong(split[1]) * 60;
                    }
                    catch (Exception ex)
                    {
                        getContext().logger.trace(SessionTracer.TraceCategory.Operations, ex.toString());
                    }
                }
                else if (split[0].equals("SessionInactivityLogout"))
                {
                    sessionInactivityEnabledString = split[1];
                }
                else if (split[0].equals("SessionInactivityMinutes"))
                {
                    try
                    {
                        // Same conversion as the device timeout: 30 minutes gives 1800 seconds.
                        sessionInactivityTimeoutSeconds = Long.parseLong(split[1]) * 60;
                    }
                    catch (Exception ex)
                    {
                        getContext().logger.trace(SessionTracer.TraceCategory.Operations, ex.toString());
                    }
                }
                else if (split[0].equals("AllowMCExit") || split[0].equals("AllowTCExit"))
                {
                    allowMcExit = split[1].equals("1");
                }
                else if (split[0].equals("RestrictFullDBReplication"))
                {
                    restrictFullDbReplication = split[1].equals("1");
                }
                else if (split[0].equals("AllowLogoffClientAppExec") || split[0].equals("AllowLogoffScriptExec"))
                {
                    // Two key spellings set the same flag; whichever comes last wins.
                    allowLogoffClientAppExec = split[1].equals("1");
                }
                else if (split[0].equals("DisableSQLLogging"))
                {
                    disableSqlLogging = split[1].equals("1");
                    // Only turns the SQL trace category off; a value of "0" does not turn it back
                    // on.
                    if (disableSqlLogging)
                    {
                        getContext().logger.setCategoryEnabled(SessionTracer.TraceCategory.SQL, false);
                    }
                }

                else if (split[0].equals("AllowRememberMe"))
                {
                    allowRememberMe = split[1].equals("1");
                    // Turning Remember Me off calls RememberMe.forgetUser right away, during
                    // parsing.
                    if (allowRememberMe == false)
                    {
                        RememberMe.forgetUser();
                    }
                }
                else if (split[0].equals("RememberMeDurationDays"))
                {
                    try
                    {
                        rememberMeDurationDays = Integer.parseInt(split[1]);
                    }
                    catch (Exception ex)
                    {
                        rememberMeDurationDays = 0;
                    }
                }
                else if (split[0].equals("AllowPasscode"))
                {
                    allowPasscode = split[1].equals("1");
                }
                else if (split[0].equals("RequirePasscode"))
                {
                    requirePasscode = split[1].equals("1");
                }
                else if (split[0].equals("NumberOfUsersToCache"))
                {
                    try
                    {
                        numberOfUsersToCache = Integer.parseInt(split[1]);
                    }
                    catch (Exception ex)
                    {
                        // A bad number falls back to 1 here, while the other counts fall back to
                        // 0.
                        numberOfUsersToCache = 1;
                    }
                }
                else if (split[0].equals("LocationPollingFrequency"))
                {
                    try
                    {
                        locationPollingFrequency = Integer.parseInt(split[1]);
                    }
                    catch (Exception ex)
                    {
                        locationPollingFrequency = 0;
                    }
                }
                else if (split[0].equals("LocationReportingFrequency"))
                {
                    try
                    {
                        locationReportingFrequency = Integer.parseInt(split[1]);
                    }
                    catch (Exception ex)
                    {
                        locationReportingFrequency = 0;
                    }
                }
                else if (split[0].equals("SendMetricsFrequency"))
                {
                    try
                    {
                        sendMetricsFrequency = Integer.parseInt(split[1]);
                    }
                    catch (Exception ex)
                    {
                        sendMetricsFrequency = 0;
                    }
                }
                else if (split[0].equals("HttpListenerPort"))
                {
                    // The port is written to the device handler and saved immediately; with no
                    // controller or handler the line is ignored.
                    if (AppMain.controller != null && AppMain.controller.deviceHandler != null)
                    {
                        AppMain.controller.deviceHandler.setHostHttpPort(split[1]);
                        AppMain.controller.deviceHandler.save();
                    }
                }
                else if (split[0].equals("HttpUseSSL"))
                {
                    if (AppMain.controller != null && AppMain.controller.deviceHandler != null)
                    {
                        // Any value other than "0" turns HTTPS on, so "1" and "true" both enable
                        // it.
                        AppMain.controller.deviceHandler.setHttpsComm(!split[1].equals("0"));
                        AppMain.controller.deviceHandler.save();
                    }
                }

                // PERSON CREDENTIALS SYNC
                else if (split[0].equals("RecoverCredentialsByEmail"))
                {
                    recoverCredentialsByEmail = split[1].equals("1");
                }
                else if (split[0].equals("ServerAddressForCredentialRetrieval"))
                {
                    serverAddressForCredentialRetrieval = split[1];
                }

                // ANALYTICS SYNC
                else if (split[0].equals("AnalyticsBaseURL"))
                {
                    analyticsBaseUrl = split[1];
                }
                else if (split[0].equals("AnalyticsSiteName"))
                {
                    analyticsSiteName = split[1];
                }
                else if (split[0].equals("AnalyticsWorkbook"))
                {
                    analyticsWorkbook = split[1];
                }
                else if (split[0].equals("AnalyticsIFrameUrl"))
                {
                    analyticsIFrameUrl = split[1];
                }
                else if (split[0].equals("AnalyticsType"))
                {
                    analyticsType = split[1];
                }
                else if (split[0].equals("AnalyticsTicketExpiredMessage"))
                {
                    analyticsTicketExpiredMessage = split[1];
                }

                // PLATFORM METRICS SYNC
                else if (split[0].equals("UserOptOutPlatformMetrics"))
                {
                    userOptOutPlatformMetrics = split[1].equals("1");
                }
                else if (split[0].equals("PlatformMetricsLogElement"))
                {
                    Log.d("PlatformFilters", split[0] + " " + split[1]);
                    platformMetricsLogElement = split[1].equals("1");
                }
                else if (split[0].equals("PlatformMetricsLogSystem"))
                {
                    Log.d("PlatformFilters", split[0] + " " + split[1]);
                    platformMetricsLogSystem = split[1].equals("1");
                }
                else if (split[0].equals("PlatformMetricsLogCustom"))
                {
                    Log.d("PlatformFilters", split[0] + " " + split[1]);
                    platformMetricsLogCustom = split[1].equals("1");
                }
                else if (split[0].equals("PlatformMetricsLogError"))
                {
                    Log.d("PlatformFilters", split[0] + " " + split[1]);
                    platformMetricsLogError = split[1].equals("1");
                }

                // MOBIPRINT SYNC
                else if (split[0].equals("MobiPrintEnabled"))
                {
                    mobiPrintEnabled = Boolean.parseBoolean(split[1].trim());
                }

                //Mobile Client Profiles synchronization
                else if (split[0].equals("MobileClientProfilesEnabled"))
                {
                    mobileClientProfilesEnabled = Boolean.parseBoolean(split[1].trim());
                }
            }
        }

        // For example, DeviceInactivityMinutes,10 with DeviceInactivityLockout,0 or with no
        // lockout line ends with a timeout of 0, not 600.
        if (!deviceInactivityEnabledString.equals("1"))
        {
            deviceInactivityTimeoutSeconds = 0;
        }

        if (!sessionInactivityEnabledString.equals("1"))
        {
            sessionInactivityTimeoutSeconds = 0;
        }
    }

    @Override
    public void setContent(String content) {
        // Null or empty content does nothing: the file, the fields and RememberMe stay as they
        // were.
        if(content != null && content.length() > 0)	{	//Must have non-null,non-empty data, if we are parsing lines
            String[] lines = this.splitLines(content);

            // splitLines returns null when EncryptionHelper.verifyText rejects the content; then
            // the error is logged and nothing is written or parsed.
            if(lines == null) {
                // decryptAndVerify failed
                ServiceRegistry.logger.logError(2,"decryptAndVerify failed verification in clientSession.saveSecurityProfile", null);
            } else {
                //Save data to file
                write(content);
                // The raw content has already been written. Passes false because splitLines
                // verified these lines, so they are not run through verifyLines again.
                this.parseSettings(lines, false);
                // Runs after parsing so RememberMe gets the new duration, which is 0 when the key
                // was absent or invalid.
                RememberMe.updateDaysToRemember(rememberMeDurationDays);
            }
        }
    }

    public void setPlatformExtraOne(String value) {
        platformExtraOne = value;
    }

    public void setPlatformExtraTwo(String value) {
        platformExtraTwo = value;
    }

    @Override
    protected void resetState() {
        // Restores defaults before each parse. Strings become empty rather than null, securityMode
        // becomes null, and the platform extras and device handler settings are left as they are.
        allowMcExit = false;
        allowLogoffClientAppExec = false;
        disableSqlLogging = false;
        deviceInactivityTimeoutSeconds = 0;
        sessionInactivityTimeoutSeconds = 0;
        securityMode = null;
        restrictFullDbReplication = false;
        allowRememberMe = false;
        rememberMeDurationDays = 0;
        allowPasscode = false;
        requirePasscode = false;
        numberOfUsersToCache = 0;
        locationPollingFrequency = 0;
        locationReportingFrequency = 0;
        sendMetricsFrequency = 0;
        serverAddressForCredentialRetrieval = "";
        recoverCredentialsByEmail = false;
        userOptOutPlatformMetrics = false;
        platformMetricsLogElement = false;
        platformMetricsLogSystem = false;
        platformMetricsLogCustom = false;
        platformMetricsLogError = false;
        mobiPrintEnabled = false;
        mobileClientProfilesEnabled = false;
        analyticsIFrameUrl = "";
        analyticsType = "";
        analyticsTicketExpiredMessage = "";
        analyticsBaseUrl = "";
        analyticsSiteName = "";
        analyticsWorkbook = "";
    }

    @Override
    protected void parseLines(String[] lines) {
        // Lines reaching this path are re-verified one by one inside parseSettings.
        this.parseSettings(lines, true);
    }

    @Override
    protected String[] splitLines(String content) {

        // Returns the lines verifyText extracts only when it accepts the content. Returns null for
        // null, empty or rejected content, which setContent treats as failure.
        if (content != null && content.length() > 0) {
            ArrayList<String> lines = new ArrayList<String>();
            if (EncryptionHelper.verifyText(content, lines)) {
                String[] out = new String[lines.size()];
                lines.toArray(out);

                return out;
            }
        }
        return null;
    }
}
