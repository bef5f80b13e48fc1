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
    private CommClient service;
    private final Object lock = new Object();
    private session.ProgressListener progressListener;

    public SyncServiceClient() {
        service = new CommClient();
    }

    public ResultCode runQuery(String target, StringBuilder responseBuffer, ArrayList<String> errorMessages) {
        synchronized (lock) {
            return service.sendParameter(target, responseBuffer, errorMessages);
        }
    }

    public ResultCode checkRegistration(String payload) {
        synchronized (lock) {
            return service.registerForNotifications(payload);
        }
    }

    public ResultCode requestDatabaseUpdate(String arg1, String arg2, String[] optionList, StringBox result,
            ArrayList<String> errors) {
        synchronized (lock) {
            return service.requestDatabaseSync(arg1, arg2, optionList, result, errors);
        }
    }

    public ResultCode requestTableUpdate(String arg1, String arg2, String arg3, String arg4, boolean arg5,
            String[] optionList, StringBox result, ArrayList<String> errors) {
        synchronized (lock) {
            return service.requestTableUpdate(arg1, arg2, arg3, arg4, arg5, optionList, result, errors);
        }
    }

    public ResultCode pullDocuments(String arg1, String arg2, String arg3, String[] options, StringBox result,
            ArrayList<String> errors) {
        synchronized (lock) {
            return service.requestFullUpdate(arg1, arg2, arg3, options, result, errors);
        }
    }

    public ResultCode fetchDocument(String arg1, String arg2, String arg3, StringBox result) {
        synchronized (lock) {
            return service.getTableColumns(arg1, arg2, arg3, result);
        }
    }

    public ResultCode sendEmail(String arg1, String arg2, String arg3, String arg4, String arg5, boolean arg6,
            boolean arg7, ArrayList<String> args, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.sendEmail(arg1, arg2, arg3, arg4, arg5, arg6, arg7, args, buffer, errors);
        }
    }

    public ResultCode uploadFile(String arg1, String arg2, boolean arg3, ArrayList<String> args,
            StorageLocation location) {
        synchronized (lock) {
            return service.uploadFile(arg1, arg2, arg3, args, location);
        }
    }

    public ResultCode markNotification(String arg1, String arg2, String arg3, ArrayList<String> errors) {
        synchronized (lock) {
            return service.markNotification(arg1, arg2, arg3, errors);
        }
    }

    public ResultCode sendNotification(String arg1, String arg2, String arg3, boolean arg4, String arg5, String arg6,
            String arg7, String arg8, String arg9, ArrayList<String> errors) {
        synchronized (lock) {
            return service.sendNotification(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, errors);
        }
    }

    public ResultCode sendMessage(String arg1, String arg2, String arg3, String arg4, ArrayList<String> errors) {
        synchronized (lock) {
            return service.captureSignature(arg1, arg2, arg3, arg4, errors);
        }
    }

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
        service.setTimeoutSeconds(com.brinetia.mobileclient.appmain.AppMain.controller.deviceHandler.getCommTimeOut());
    }

    public void setTimeout(int seconds) {
        service.setTimeoutSeconds(seconds);
    }

    public void setErrorListener(ConnectionMode mode) {
        service.setLicense(mode);
    }

    public void setUser(String user) {
        service.setDeviceName(user);
    }

    public void setPassword(String password) {
        service.setUserIdentity(password);
    }

    public void setServer(String serverUrl) {
        service.setAppName(serverUrl);
    }

    public void setRequestStamp(String stamp) {
        service.setRequestStamp(stamp);
    }

    public ResultCode callExtended(String arg1, String arg2, String arg3, String arg4, String arg5, String arg6,
            String[] options, StringBox result, ArrayList<String> errors, String arg7) {
        synchronized (lock) {
            return service.requestDataUpdate(arg1, arg2, arg3, arg4, arg5, arg6, options, result, errors, arg7);
        }
    }

    public ResultCode fetchList(ArrayList<String> list) {
        synchronized (lock) {
            return service.terminateUser(list);
        }
    }

    public ResultCode sendUpdate(String arg1, String arg2, String arg3, String arg4, String arg5,
            ArrayList<AbstractMap.SimpleEntry<String, String>> entries, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.updateTableRows(arg1, arg2, arg3, arg4, arg5, entries, buffer, errors);
        }
    }

    public ResultCode queryText(String arg1, String arg2, StringBuilder buffer, ArrayList<String> args) {
        synchronized (lock) {
            return service.changePassword(arg1, arg2, buffer, args);
        }
    }

    public ResultCode queryWithHandler(String arg1, String arg2, BooleanHolder holder, ArrayList<String> args) {
        synchronized (lock) {
            return service.checkRegistration(arg1, arg2, holder, args);
        }
    }

    /**
     * CommClient reads host and port from deviceHandler when it connects, so new settings take
     * effect by closing the open connection.
     */
    public void applyConnectionSettings(app.net.ConnectionSettings settings) {
        service.disconnect();
    }

    public void setHostAddress(String host) {
        service.disconnect();
    }

    /** Requests carry the platform from deviceHandler (DeviceInfo.getLabel); a new one starts on a fresh connection. */
    public void setPlatformName(String name) {
        service.disconnect();
    }

    public void release() {
        service.disconnect();
    }

    public ResultCode sendRequest(String arg1, String arg2, String arg3, String arg4, String arg5, String arg6,
            String[] options, StringBox result, ArrayList<String> errors) {
        synchronized (lock) {
            return service.requestFullDataUpdate(arg1, arg2, arg3, arg4, arg5, arg6, options, result, errors);
        }
    }

    public ResultCode callWithBuilder(String arg1, String arg2, String arg3, String arg4, String arg5, String arg6,
            String arg7, String arg8, String arg9, StringBuilder buffer, ArrayList<String> errors, String arg10) {
        synchronized (lock) {
            return service.sendCustomRequest(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, buffer, errors, arg10);
        }
    }

    public ResultCode readStatus(StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getAppList(buffer, errors);
        }
    }

    public ResultCode downloadFile(String arg1, String arg2, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getAppAsset(arg1, arg2, errors);
        }
    }

    public ResultCode fetchFileList(String arg1, ArrayList<String[]> result, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getAssetList(arg1, result, errors);
        }
    }

    public ResultCode queryByKey(String arg1, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getAppFile(arg1, buffer, errors);
        }
    }

    public int getErrorCode() {
        return service.getTimeoutSeconds();
    }

    public ResultCode readFrom(StringBuilder payload, String name, ArrayList<String> results, String arg) {
        synchronized (lock) {
            return service.getConfigValues(payload, name, results, arg);
        }
    }

    public ResultCode readWithFlag(RequestCode code, boolean flag, StringBuilder response, ArrayList<String> errors) {
        synchronized (lock) {
            return service.sendSimpleRequest(code, flag, response, errors);
        }
    }

    public ResultCode readWithFilter(StringBuilder buffer, ArrayList<String> errors, AppDownloadItem filter) {
        synchronized (lock) {
            return service.getDecisionTable(buffer, errors, filter);
        }
    }

    public ResultCode getEnvironments(StringBox result, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getEnvironmentList(result, errors);
        }
    }

    public ResultCode execute(String name, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getHelpUrl(name, buffer, errors);
        }
    }

    public ResultCode storeMessage(NotificationMessage message) {
        synchronized (lock) {
            return service.getNotification(message);
        }
    }

    public ResultCode fetchMessages(ArrayList<NotificationMessage> messages, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getNotificationList(messages, errors);
        }
    }

    public ResultCode queryStatusCode(int code, String id, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getOneTimeToken(code, id, buffer, errors);
        }
    }

    public ResultCode queryByName(String name, StringBox result, ArrayList<String> errors) {
        synchronized (lock) {
            return service.getPlatforms(name, result, errors);
        }
    }

    public ResultCode request(String arg1, String arg2, ArrayList<String> args) {
        synchronized (lock) {
            return service.getScriptFile(arg1, arg2, args);
        }
    }

    public String currentSession() {
        return service.getLanguage();
    }

    public boolean isConnected() {
        return service.isConnected();
    }

    public ResultCode fetchAll(ArrayList<String> errors) {
        synchronized (lock) {
            return service.getServerVersion(errors);
        }
    }

    public ResultCode fetchDefault() {
        synchronized (lock) {
            return service.logOff();
        }
    }

    public ResultCode queryTriple(String arg1, String arg2, String arg3, StringBuilder buffer, ArrayList<String> errors) {
        synchronized (lock) {
            return service.logOnUser(arg1, arg2, arg3, buffer, errors);
        }
    }

    public ResultCode sendOutput(String arg1, String arg2, String arg3, String arg4, String arg5, String arg6,
            String arg7, String arg8, String arg9, String arg10) {
        synchronized (lock) {
            return service.sendNotificationRegistration(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
        }
    }
}
