/*
 * Declares queries about the device and build, such as model, name, platform id and two vendor
 * build checks, whether several scanning and collection services are installed, identity values
 * like key, instance id and suffix, and small helpers for GUIDs and control characters.
 */
package app.client;

import session.ClientSession;

/**
 * Apart from logError and power, members only return values. getClientSession is the one member returning
 * a ClientSession.
 */
public interface TextSettings {

    String getTimeCode();

    String getKey();

    String getInstanceId();

    String getDeviceName();

    boolean isCustomApp();

    boolean isDataCollectionServiceInstalled();

    String getSuffix();

    ClientSession getClientSession();

    boolean isZebraBuild();

    boolean isControlChar(char val);

    String getForgotPasswordLink();

    boolean isZxingScannerInstalled();

    String getValue();

    boolean isHoneywellBuild();

    String getDeviceModel();

    String newGuid(String val);

    boolean isActive();

    void logError(int code, String message, Throwable throwable);

    boolean isDataWedgeInstalled();

    double power(double base, double exponent);

    boolean isVoiceCapable();


    String getPlatformId();

}
