/*
 * Wraps one CommClient and forwards each server request to it, holding a private lock for the call
 * so only one request at a time runs on the shared client. Every request method returns the
 * client's ResultCode unchanged and passes its buffers, holders and lists through as given. The
 * setters for timeout, device, user, language and org unit, the getters, and the methods that
 * close the connection do not take the lock and act on the client directly.
 */
package app.comm;

import app.license.LogPaymentMessage.PaymentData;
import app.license.ResultCode;
import app.license.ConnectionMode;
import app.license.RequestCode;
import app.definition.AppDownloadItem;
import app.notifications.NotificationMessage;
import app.cache.StorageLocation;
import util.BooleanHolder;
import util.StringBox;

import java.util.AbstractMap;
import java.util.ArrayList;

public class SyncServiceClient {
    /**
     * Created once in the constructor and shared by every method.
     */
    private CommClient service;
    /**
     * Guards request calls only. It is held for the whole network exchange, so a slow request
     * makes every other request thread wait.
     */
    private final Object lock = new Object();
    private session.ProgressListener progressListener;

    public SyncServiceClient() {
        service = new CommClient();
    }

    /**
     * Like every request method here, this waits for the lock and keeps it until the client call
     * returns.
     */
    public ResultCode sendParameter(String target, StringBuilder responseBuffer, ArrayList<String> errorMessages) {
        synchronized (lock) {
            return service.sendParameter(target, responseBuffer, errorMessages);
        }
    }

    public ResultCode registerForNotifications(String payload) {
        synchronized (lock) {
            return service.registerForNotifications(payload);
        }
    }

    /**
     * The option array, StringBox and error list go to the client untouched, in the order
     * declared.
     */
    public ResultCode requestDatabaseSync(String libraryName, String repositoryName, String[] optionList, StringBox result,
            ArrayList<String> errors) {
        synchronized (lock) {
            return service.requestDatabaseSync(libraryName, repositoryName, optionList, result, errors);
        }
    }

    /**
     * fullUpdate is forwarded as is. No choice between full and partial update is made here.
     */
    public ResultCode requestTableUpdate(String libraryName, String libraryData, String database, String table, boolean fullUpdate,
            String[] optionList, StringBox result, ArrayList<String> errors) {
        synchronized (lock) {
            return service.requestTableUpdate(libraryName, libraryData, database, table, fullUpdate, optionList, result, errors);
        }
    }

    public ResultCode requestFullUpdate(String libraryName, String retFileName, String repositoryName, String[] options, StringBox result,
            ArrayList<String> errors) {
        synchronized (lock) {
            return service.requestFullUpdate(libraryName, retFileName, repositoryName, options, result, errors);
        }
    }

    public ResultCode getTableColumns(String database, String table, String initialColumn, StringBox result) {
        synchronized (lock) {
            return service.getTableColumns(database, table, initialColumn, result);
        }
    }

    /**
     * The html and sendCopy flags and the attachments list are forwarded without inspection.
     */
    public ResultCode sendEmail(String sender, String recipients, String copyTo, String subject, String body, boolean html,
            boolean sendCopy, ArrayList<String> attachments, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.sendEmail(sender, recipients, copyTo, subject, body, html, sendCopy, attachments, buffer, errors);
        }
    }

    /**
     * The StorageLocation travels with the file name and local root path, and the client uses it
     * to place the file.
     */
    public ResultCode uploadFile(String fullname, String localRootPath, boolean toAll, ArrayList<String> notices,
            StorageLocation location) {
        synchronized (lock) {
            return service.uploadFile(fullname, localRootPath, toAll, notices, location);
        }
    }

    public ResultCode markNotification(String id, String status, String message, ArrayList<String> errors) {
        synchronized (lock) {
            return service.markNotification(id, status, message, errors);
        }
    }

    public ResultCode sendNotification(String recipient, String group, String title, boolean toAll, String body, String data,
            String category, String sender, String extra, ArrayList<String> errors) {
        synchronized (lock) {
            return service.sendNotification(recipient, group, title, toAll, body, data, category, sender, extra, errors);
        }
    }

    public ResultCode captureSignature(String app, String record, String field, String options, ArrayList<String> errors) {
        synchronized (lock) {
            return service.captureSignature(app, record, field, options, errors);
        }
    }

    /**
     * PaymentData is forwarded whole, and none of its fields are read here.
     */
    public ResultCode logPayment(PaymentData paymentData, StringBuilder response, ArrayList<String> errors) {
        synchronized (lock) {
            return service.logPayment(paymentData, response, errors);
        }
    }

    /** Progress of file and login requests goes to ServiceRegistry.applicationLoader; the session clears its listener here. */
    public void setProgressListener(session.ProgressListener listener) {
        progressListener = listener;
    }

    /** Back to the device's configured comm timeout. */
    public void resetTimeout() {
        // Reads the device's configured timeout on every call, so a changed device setting applies
        // the next time this runs. It takes no lock, so the timeout can change while a request is
        // in progress.
        service.setTimeoutSeconds(com.brinetia.mobileclient.appmain.AppMain.controller.deviceHandler.getCommTimeOut());
    }

    /**
     * Overrides the timeout until resetTimeout is called. The value passes through unchecked.
     */
    public void setTimeout(int seconds) {
        service.setTimeoutSeconds(seconds);
    }

    /**
     * Passes the mode to the client's setLicense. No listener object is stored by this class.
     */
    public void setErrorListener(ConnectionMode mode) {
        service.setLicense(mode);
    }

    public void setDeviceName(String deviceName) {
        service.setDeviceName(deviceName);
    }

    /**
     * Forwards to the client's setUserIdentity.
     */
    public void setUserName(String userName) {
        service.setUserIdentity(userName);
    }

    public void setLanguage(String language) {
        service.setLanguage(language);
    }

    public void setOrgUnit(String orgUnit) {
        service.setOrgUnit(orgUnit);
    }

    /**
     * Takes the same arguments as requestFullDataUpdate plus secretKey, which is forwarded last.
     */
    public ResultCode requestDataUpdate(String libraryName, String libraryData, String repositoryName, String itemId, String clientDate, String clientTime,
            String[] options, StringBox result, ArrayList<String> errors, String secretKey) {
        synchronized (lock) {
            return service.requestDataUpdate(libraryName, libraryData, repositoryName, itemId, clientDate, clientTime, options, result, errors, secretKey);
        }
    }

    public ResultCode terminateUser(ArrayList<String> list) {
        synchronized (lock) {
            return service.terminateUser(list);
        }
    }

    /**
     * The where and update clauses and the name/value entries are handed over as given. No clause
     * text is built or checked here.
     */
    public ResultCode updateTableRows(String database, String table, String whereClause, String updateClause, String recordId,
            ArrayList<AbstractMap.SimpleEntry<String, String>> entries, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.updateTableRows(database, table, whereClause, updateClause, recordId, entries, buffer, errors);
        }
    }

    public ResultCode changePassword(String oldPass, String newPass, StringBuilder buffer, ArrayList<String> notices) {
        synchronized (lock) {
            return service.changePassword(oldPass, newPass, buffer, notices);
        }
    }

    /**
     * The BooleanHolder and the message list are handed to the client as given.
     */
    public ResultCode checkRegistration(String registrationId, String deviceId, BooleanHolder status, ArrayList<String> messages) {
        synchronized (lock) {
            return service.checkRegistration(registrationId, deviceId, status, messages);
        }
    }

    /**
     * CommClient reads host and port from deviceHandler when it connects, so new settings take
     * effect by closing the open connection.
     */
    public void applyConnectionSettings(app.net.ConnectionSettings settings) {
        // The settings argument is not passed on, so the disconnect is the whole effect of this
        // call.
        service.disconnect();
    }

    /**
     * host is not stored here. As with applyConnectionSettings, closing the connection is the only
     * step.
     */
    public void setHostAddress(String host) {
        service.disconnect();
    }

    /** Requests carry the platform from deviceHandler (DeviceInfo.getPlatformId); a new one starts on a fresh connection. */
    public void setPlatformName(String name) {
        service.disconnect();
    }

    /**
     * Closes the connection without taking the lock, so it can run while a request thread holds
     * it.
     */
    public void release() {
        service.disconnect();
    }

    public ResultCode requestFullDataUpdate(String libraryName, String libraryData, String repositoryName, String itemId, String clientDate, String clientTime,
            String[] options, StringBox result, ArrayList<String> errors) {
        synchronized (lock) {
            return service.requestFullDataUpdate(libraryName, libraryData, repositoryName, itemId, clientDate, clientTime, options, result, errors);
        }
    }

    /**
     * customValue and the start and end time and date bounds are forwarded in the order declared,
     * followed by the buffer, the errors and secretKey.
     */
    public ResultCode sendCustomRequest(String libraryName, String libraryData, String repositoryName, String itemId, String customValue, String startTime,
            String endTime, String startDate, String endDate, StringBuilder buffer, ArrayList<String> errors, String secretKey) {
        synchronized (lock) {
            return service.sendCustomRequest(libraryName, libraryData, repositoryName, itemId, customValue, startTime, endTime, startDate, endDate, buffer, errors, secretKey);
        }
    }

    public ResultCode getAppList(StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getAppList(buffer, errors);
        }
    }

    public ResultCode getAppAsset(String assetName, String retFileName, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getAppAsset(assetName, retFileName, errors);
        }
    }

    public ResultCode getAssetList(String app, ArrayList<String[]> result, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getAssetList(app, result, errors);
        }
    }

    public ResultCode getAppFile(String fileName, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getAppFile(fileName, buffer, errors);
        }
    }

    /**
     * Read without the lock, so it reflects the latest setTimeout or resetTimeout.
     */
    public int getTimeoutSeconds() {
        return service.getTimeoutSeconds();
    }

    public ResultCode getConfigValues(StringBuilder payload, String name, ArrayList<String> results, String secretKey) {
        synchronized (lock) {
            return service.getConfigValues(payload, name, results, secretKey);
        }
    }

    /**
     * Carries a request identified only by its RequestCode and one flag.
     */
    public ResultCode sendSimpleRequest(RequestCode code, boolean flag, StringBuilder response, ArrayList<String> errors) {
        synchronized (lock) {
            return service.sendSimpleRequest(code, flag, response, errors);
        }
    }

    public ResultCode getDecisionTable(StringBuilder buffer, ArrayList<String> errors, AppDownloadItem filter) {
        synchronized (lock) {
            return service.getDecisionTable(buffer, errors, filter);
        }
    }

    public ResultCode getEnvironmentList(StringBox result, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getEnvironmentList(result, errors);
        }
    }

    public ResultCode getHelpUrl(String name, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getHelpUrl(name, buffer, errors);
        }
    }

    public ResultCode getNotification(NotificationMessage message) {
        synchronized (lock) {
            return service.getNotification(message);
        }
    }

    public ResultCode getNotificationList(ArrayList<NotificationMessage> messages, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getNotificationList(messages, errors);
        }
    }

    /**
     * Its arguments match the shape of the call AnalyticsView.fetchToken makes: a request code, a
     * user name, a reply buffer and an error list.
     */
    public ResultCode getOneTimeToken(int code, String id, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getOneTimeToken(code, id, buffer, errors);
        }
    }

    public ResultCode getPlatforms(String name, StringBox result, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getPlatforms(name, result, errors);
        }
    }

    public ResultCode getScriptFile(String scriptFileName, String retFileName, ArrayList<String> notices) {
        synchronized (lock) {
            return service.getScriptFile(scriptFileName, retFileName, notices);
        }
    }

    public String getLanguage() {
        return service.getLanguage();
    }

    /**
     * Not locked, so the answer can change as soon as another thread connects or disconnects.
     */
    public boolean isConnected() {
        return service.isConnected();
    }

    public ResultCode getServerVersion(ArrayList<String> errors) {
        synchronized (lock) {
            return service.getServerVersion(errors);
        }
    }

    public ResultCode logOff() {
        synchronized (lock) {
            return service.logOff();
        }
    }

    /**
     * Credentials are handed to the client as given, with the reply in buffer and messages in
     * errors.
     */
    public ResultCode logOnUser(String appName, String loginName, String password, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.logOnUser(appName, loginName, password, buffer, errors);
        }
    }

    /**
     * All ten values are Strings forwarded in declared order, and none is checked here.
     */
    public ResultCode sendNotificationRegistration(String notificationId, String licenseKey, String newDeviceID, String notificationURL, String notificationRegistrationToken, String accessToken,
            String gpsCoordinates, String deviceInfo, String quickCode, String syncDirection) {
        synchronized (lock) {
            return service.sendNotificationRegistration(notificationId, licenseKey, newDeviceID, notificationURL, notificationRegistrationToken, accessToken, gpsCoordinates, deviceInfo, quickCode, syncDirection);
        }
    }
}
