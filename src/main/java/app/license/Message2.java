/*
 * Serializes a client request into one text frame: a header of name^value| fields closed by 0x1E,
 * then the body a subclass returns from buildBody. Every constructor calls loadSession, which
 * snapshots the timestamp, trace id, tokens, user, device, environment, licence mode and language
 * from CommService and the shared session, so these values reflect construction time unless
 * loadSession runs again. serialize builds the body first so the header's LEN field can report its
 * length, and returns an empty string when the header cannot be written.
 */
package app.license;

import app.cache.ConfigStore;
import app.startup.CustomAppResourceHandler;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.Date;

import session.ClientSession;

import util.ServiceRegistry;

public abstract class Message2 {

    /**
     * sendCount is reset to zero after loadSession, which bumps it, so a fresh message reports 0
     * and each later loadSession call adds one.
     */
    protected Message2(RequestCode requestCode, CommService commService) {
        requiresAck = false;
        this.requestCode = requestCode;
        loadSession(commService);
        sendCount = 0;
    }

    protected Message2(RequestCode requestCode, CommService commService, boolean requiresAck) {
        this.requestCode = requestCode;
        this.requiresAck = requiresAck;
        loadSession(commService);
        sendCount = 0;
    }

    /**
     * Sets passwordFlag after delegating, so the header's PASS field reads 1 only for messages
     * built through this constructor with true.
     */
    protected Message2(RequestCode requestCode, boolean passwordFlag, CommService commService, boolean requiresAck) {
        this(requestCode, commService, requiresAck);
        this.passwordFlag = passwordFlag;
    }

    private void loadInstallId() {
        installId = "";
        ClientSession session = AppMain.controller;
        if (session != null) {
            ConfigStore deviceHandler = session.deviceHandler;
            if (deviceHandler != null) {
                installId = deviceHandler.getLastInstance();
            }
        }
    }

    /**
     * Mode stays None when there is no session; an anonymous user forces Casual before the device
     * handler is consulted; otherwise the handler's licence mode is used.
     */
    private void loadDeviceMode(String param) {
        deviceMode = ConnectionMode.None;
        ClientSession session = AppMain.controller;
        if (session != null) {
            if (CustomAppResourceHandler.isAnonymousUser(param)) {
                deviceMode = ConnectionMode.Casual;
                return;
            }

            ConfigStore deviceHandler = session.deviceHandler;
            if (deviceHandler != null) {
                deviceMode = deviceHandler.getDeviceLicenseMode();
            }
        }
    }

    /**
     * Output starts with "HDR7C5E|", since the two constants hold hex text. Fields passed as
     * required are written even when empty, the others only when non-empty; any exception makes
     * this return false, which serialize turns into an empty string.
     */
    private boolean writeHeader(StringBuilder buff, String body) {
        try {
            buff.append("HDR");
            buff.append(PIPE_HEX);
            buff.append(CARET_HEX);
            buff.append((char) 0x7c);
            appendValue("MSG", requestCode.getWireName(), true, buff);
            appendValue("AUTH", authToken, false, buff);

            // oktaToken starts as "" and is skipped only when CommService returned null; an empty
            // token still emits "OKTA^|".
            if (oktaToken != null) {
                appendField("OKTA", oktaToken, buff);
            }

            appendValue("INSTID", installId, false, buff);
            appendValue("USER", userName, false, buff);
            appendValue("LANG", language, false, buff);
            appendValue("ORG", orgUnit, false, buff);
            appendValue("DEV", deviceId, false, buff);
            appendValue("DEVPL", "Android", false, buff);

            if (waitRequired) {
                appendFlag("WBR", true, buff);
            }

            appendValue("DEVSV", deviceVersion, false, buff);
            appendValue("TCVER", ServiceRegistry.logger.getSuffix(), true, buff);
            appendValue("CLNTYP", ServiceRegistry.logger.getValue(), true, buff);
            appendValue("TSTMP", timestamp, false, buff);
            appendFlag("PASS", passwordFlag, buff);
            appendValue("LIC", deviceMode.getLabel(), true, buff);
            appendValue("TRCID", traceId, false, buff);
            // LEN counts characters of the body, not bytes, and is 0 when buildBody returned null.
            appendValue("LEN", Integer.toString(body == null ? 0 : body.length()), false, buff);
            buff.append('\u001e');
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected void appendField(String paramName, String paramValue, StringBuilder buff) {
        appendValue(paramName, paramValue, true, buff);
    }

    /**
     * Writes name^value| when required or when the value is non-empty; a required null becomes an
     * empty value, so ("MSG", null, true) gives "MSG^|" while ("USER", "", false) writes nothing.
     */
    protected void appendValue(String paramName, String paramValue, boolean required, StringBuilder buff) {
        if (required || (paramValue != null && paramValue.length() > 0)) {
            buff.append(paramName);
            buff.append((char) 0x5e);
            buff.append(paramValue == null ? "" : paramValue);
            buff.append((char) 0x7c);
        }
    }

    protected void appendFlag(String paramName, boolean flag, StringBuilder buff) {
        String flagStr = flag ? "1" : "0";
        appendValue(paramName, flagStr, true, buff);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEnvironment() {
        return env;
    }

    /**
     * buildBody runs before writeHeader because the header needs the body length; an empty or null
     * body leaves just the header.
     */
    public String serialize() {
        StringBuilder buff = new StringBuilder();
        String body = buildBody();

        if (!writeHeader(buff, body)) {
            return "";
        }

        try {
            if (body != null && body.length() > 0) {
                buff.append(body);
            }

            return buff.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public RequestCode getRequestCode() {
        return requestCode;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public int getSendCount() {
        return sendCount;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isRequiresAck() {
        return requiresAck;
    }

    /**
     * userName must be loaded before loadDeviceMode, which takes it to test for an anonymous user.
     * Calling this again refreshes every snapshot and raises sendCount by one.
     */
    public void loadSession(CommService commService) {
        Date date = new Date();
        timestamp = ServiceRegistry.dateFormatter.formatWithPattern(date, "yyyy-MM-dd HH:mm:ss");
        traceId = ServiceRegistry.logger.getKey();
        authToken = commService.getAuthToken();
        oktaToken = commService.getOktaToken();
        loadInstallId();
        userName = commService.getUserName();
        deviceId = commService.getDeviceName();
        env = commService.getEnvironment();
        loadDeviceMode(userName);
        deviceVersion = commService.getDeviceVersion();
        orgUnit = commService.getOrgUnit();
        language = commService.getLanguage();
        sendCount = sendCount + 1;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setWaitRequired(boolean waitRequired) {
        this.waitRequired = waitRequired;
    }

    protected abstract String buildBody();

    private ConnectionMode deviceMode = ConnectionMode.None;
    private String authToken = "";
    private String installId = "";
    private String userName = "";
    private String deviceId = "";
    private String orgUnit = "";
    private String timestamp = "";
    private String traceId = "";
    private String language = "EN";
    private String env = "";
    private String deviceVersion = "";
    private boolean waitRequired = false;
    private boolean passwordFlag = false;
    private int sendCount = 0;
    private String oktaToken = "";
    /**
     * Upper-case hex text of the pipe and caret codes, "7C" and "5E", written once at the very
     * start of the header.
     */
    private static final String PIPE_HEX = Integer.toHexString(0x7c).toUpperCase();
    private static final String CARET_HEX = Integer.toHexString(0x5e).toUpperCase();

    private RequestCode requestCode;
    private boolean requiresAck = false;
}
