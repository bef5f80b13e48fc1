/*
 * Answers the shared client's platform questions on Android through the TextSettings interface.
 * These cover the device name and model, whether certain scanner packages or a barcode scan
 * activity are installed, and which build variant the package name marks. It also supplies the
 * version suffix, a compact time code, random keys, connectivity and custom-app options, and
 * logging through android.util.Log. Most methods read the static AppMain.appContext or
 * AppMain.controller at call time, so those must be set before any call. The only instance state
 * is the cached version string and the last-read custom-app flag.
 */
package app.core2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;

import app.client.TextSettings;
import app.language.LanguageManager;
import util.ServiceRegistry;
import util.StringUtils;
import session.ClientSession;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@SuppressLint("SimpleDateFormat")
public class DeviceInfo implements TextSettings {
    /**
     * Empty until getSuffix() first runs; an empty value means not yet built, so getSuffix()
     * builds it again whenever it is empty.
     */
    private String version = "";
    /**
     * Keeps the last CUSTOM_APP value read; isCustomApp() returns it unchanged when the meta-data
     * bundle is missing or the lookup throws.
     */
    private boolean customApp = false;

    @Override
    public String getDeviceName() {
        // Device name and platform id are delegated to the controller's device handler.
        return AppMain.controller.deviceHandler.getDeviceName();
    }

    @Override
    public boolean isDataCollectionServiceInstalled() {

        boolean installed;
        PackageManager packageManager = AppMain.appContext.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line proves it is installed; the failure is logged at level 3 and reported
            // as false.
            packageManager.getPackageInfo("com.intermec.datacollectionservice", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
            ServiceRegistry.logger.logError(3, "Honeywell BarcodeReader service package not found  ", null);
        }
        return installed;
    }

    @Override
    public String getSuffix() {
        // Built on first use and cached in the field.
        if (StringUtils.isEmpty(version)) {
            version = buildVersion();
        }
        return version;
    }

    @Override
    public ClientSession getClientSession() {
        // The controller itself is handed out as the ClientSession, so every caller works on the
        // same AppMain instance.
        return AppMain.controller;
    }

    // Whether this is the Zebra build of the application.
    @Override
    public boolean isZebraBuild() {
        // Exact, case-sensitive match on the package name; every other package name gives false.
        String packageName = AppMain.appContext.getApplicationContext().getPackageName();
        if (packageName.equals("com.brinetia.mobileclient.zebra"))
            return true;
        else
            return false;
    }

    // Custom App configuration check
    @Override
    public boolean isCustomApp() {
        ApplicationInfo ai;
        try {
            // GET_META_DATA is needed here, otherwise ApplicationInfo.metaData stays null and the
            // flag is never read.
            ai = AppMain.appContext.getPackageManager().getApplicationInfo(AppMain.appContext.getPackageName(),PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                customApp = bundle.getBoolean("CUSTOM_APP", false);
            }
        } catch (Exception e) {
            System.out.println("Error in checking custom app configuration" + e);
        }
        return customApp;
    }

    @Override
    public String getPlatformId() {
        return AppMain.controller.deviceHandler.getPlatformId();
    }

    @Override
    public boolean isControlChar(char ch) {
        // Java's ISO control test covers U+0000 to U+001F and U+007F to U+009F, so tab and newline
        // count as control characters.
        return Character.isISOControl(ch);
    }

    @Override
    public boolean isVoiceCapable() {

        TelephonyManager telephonyManager;
        int callState = 0;
        try {
            // Any failure getting the service or its phone type, including a null service, is
            // logged at level 1 and treated as not voice capable.
            telephonyManager = (TelephonyManager) (AppMain.appContext.getSystemService(Context.TELEPHONY_SERVICE));
            callState = telephonyManager.getPhoneType();
            // Every phone type other than PHONE_TYPE_NONE, such as GSM, CDMA or SIP, counts as
            // voice capable.
            if (callState == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        } catch (Exception e) {
            logError(1, "Error in checking voice capability", e);
            return false;
        }
        return true;
    }

    @Override
    public String getForgotPasswordLink() {
        // Builds an HTML anchor whose href is the credential retrieval server address and whose
        // text is the localized ForgotPassword string, so address X and text T give <a
        // href='X'>T</a>.
        return "<a href='" + AppMain.controller.settings.serverAddressForCredentialRetrieval + "'>" + LanguageManager.getMainString("ForgotPassword") + "</a>";
    }

    @Override
    public boolean isZxingScannerInstalled(){
        boolean installed;
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Asks for activities that handle the scan intent in the default category; one or more
        // matches means a scanner app is installed.
        List<ResolveInfo> list = AppMain.appContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() > 0)
            installed = true;
        else
            installed = list.size() > 0;

        return installed;
    }

    @Override
    public String getValue()
    {
        return "ANDROID";
    }

    @Override
    public boolean isHoneywellBuild() {
        String packageName = AppMain.appContext.getApplicationContext().getPackageName();
        // Same exact package-name test as isZebraBuild(), against the other variant package.
        if (packageName.equals("com.brinetia.mobileclient.honeywell"))
            return true;
        else
            return false;
    }

    @Override
    public String getDeviceModel() {
        String sType;
        try {
            sType = Build.MODEL;
        } catch (Exception e) {
            // Falls back to the literal "Android" if reading Build.MODEL throws.
            sType = "Android";
        }
        return(sType);
    }

    @Override
    public double power(double v, double n) {
        // Plain Math.pow, so power(2, 10) gives 1024.0 and a negative base with a fractional
        // exponent gives NaN.
        return (Math.pow(v,n));
    }

    @Override
    public String newGuid(String s) {
        // A random UUID string is 36 characters; removing its four hyphens leaves 32 lowercase hex
        // digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public boolean isActive() {
        return false;
    }

//  +--------------------------------------------------------------+
//  | System logging mechanism                                     |
//  +--------------------------------------------------------------+
    @Override
    public void logError(int level, String src, Throwable t) {
        // Level 1 goes to Log.e under TCERROR, 2 to Log.d under TCDEBUG and 3 to Log.i under
        // TCINFO; any other level writes nothing, and a null Throwable logs the message alone.
        switch (level) {
            case 1:
                Log.e("TCERROR", src, t);
                break;
            case 2:
                Log.d("TCDEBUG", src, t);
                break;
            case 3:
                Log.i("TCINFO", src, t);
                break;
        }
    }

    @Override
    public boolean isDataWedgeInstalled(){
        boolean installed;
        PackageManager packageManager = AppMain.appContext.getPackageManager();
        try {
            // Same presence test as isDataCollectionServiceInstalled(), with a different package
            // name.
            packageManager.getPackageInfo("com.symbol.datawedge", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
            ServiceRegistry.logger.logError(3, "DataWedge package not found  ", null);
        }
        return installed;
    }

//  +--------------------------------------------------------------+
//  | Method that retrieves the version name for the application.  |
//  +--------------------------------------------------------------+
    private String buildVersion() {
        // Joins the fixed release string and the build number with a dot.
        StringBuffer buildVersion = new StringBuffer();

        try {
            buildVersion.append("9.0.11");
            buildVersion.append(".");
            buildVersion.append(10139);
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
        return (buildVersion.toString());
    }

//  +--------------------------------------------------------------+
//  | Time code helpers                                            |
//  +--------------------------------------------------------------+
    private static String minutes(Date date) {
        // Formats the time as four digits mmss and keeps the first two, so 3:07:42 gives 07.
        return(new SimpleDateFormat("mmss").format(date).substring(0,2));
    }

    private static String seconds(Date date) {
        // Positions 2–3 of "mmss" are the seconds.
        return(new SimpleDateFormat("mmss").format(date).substring(2,4));
    }

    @Override
    public String getTimeCode() {
        String sVal     = "";
        // Lookup table: index 0 is a space, 1 to 9 are the digits, 10 is 0 and 11 to 36 are A to
        // Z.
        String[] dateChar = {" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "A", "B", "C", "D", "E", "F", "G", "H",
                "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

        try {
            Calendar cal = Calendar.getInstance();
            Date date = new Date();
            // Ten characters: AN, the last year digit, the month (index 0 to 11 plus 11, so A to
            // L), the day of month (1 to 31, so 1 to 9, 0, then A to U), the 12-hour HOUR (0 to 11
            // plus 10, so 0 then A to K), then two minute and two second digits. A year ending in
            // 4, month index 2, day 5, hour 3 and 07:42 give AN4C5C0742, and AM and PM hours share
            // codes.
            sVal = "AN"
                    + Integer.toString(cal.get(Calendar.YEAR) % 10)
                    + dateChar[cal.get(Calendar.MONTH) + 11]
                    + dateChar[cal.get(Calendar.DATE)]
                    + dateChar[cal.get(Calendar.HOUR) + 10]

                    + minutes(date)
                    + seconds(date);
        } catch (Exception e) {
        }
        // Stays empty if building the code throws.
        return(sVal);
    }

    @Override
    public String getKey() {
        // Like newGuid(), this returns a fresh 32-character hex string on every call.
        return UUID.randomUUID().toString().replace("-","");

    }

    /** This installation's lasting identity, its device name; it names the local database files. */
    @Override
    public String getInstanceId() {
        return getDeviceName();
    }

    /** True when this is a debuggable build of the app. */
    public boolean isDebugMode() {
        return (AppMain.appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True when the device has a connected network. */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppMain.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the custom app configuration names a privacy policy. */
    public boolean isPrivacyEnabled() {
        // False when no custom app resource handler is loaded or its privacy policy is empty.
        return AppMain.customAppResourceHandler != null
                && !StringUtils.isEmpty(AppMain.customAppResourceHandler.getPrivacyPolicy());
    }

    /** True when the custom app configuration lets the app sign in anonymously. */
    public boolean isAnonymousLoginEnabled() {
        if (AppMain.customAppResourceHandler == null || AppMain.customAppResourceHandler.getCommunicationSettings() == null)
            return false;
        // Only the text true, in any letter case, enables it; a missing property falls back to
        // false.
        return Boolean.parseBoolean(AppMain.customAppResourceHandler.getCommunicationSettings()
                .getProperty("user.anonymous.supported", "false"));
    }
}
