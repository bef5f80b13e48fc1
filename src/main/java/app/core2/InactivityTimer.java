/*
 * Runs as a background thread that wakes every 10 seconds and compares the time since the last
 * touch() with two timeouts, both in seconds. Passing the idle timeout, or a lock request, locks
 * the app once. The lock sets lockedOut, which also stops touch() from moving lastActivityTime,
 * and sends the user to the passcode screen, a logoff dialog or the login screen. Passing the
 * logoff timeout, when the ping status allows, clears cookies and asks the current activity to
 * finish, which ends the thread. stopTimer() ends the loop from another thread by clearing
 * isReturn and interrupting the thread recorded by run().
 */
package app.core2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.PasscodeEntry;

import app.dialog.ProgressDialogHelper;
import app.drawing.FileStore;
import app.language.LanguageManager;
import util.ServiceRegistry;
import util.StringUtils;
import session.UserRole;

public class InactivityTimer extends Thread {

    /**
     * Loop flag: run() sets it true, the loop continues only while it stays true, and stopTimer()
     * and the logoff path clear it.
     */
    private volatile boolean isReturn = false;
    private long idleTimeout = 1;
    private long logoffTimeout = 1;
    private Thread m_thread;
    private volatile static boolean lockRequested;
    /**
     * Wall-clock milliseconds of the last activity; volatile because touch() writes it from other
     * threads while run() reads it here.
     */
    private volatile long lastActivityTime;
    /**
     * Static and shared by all instances; set when the lock fires and cleared only by constructing
     * a new timer, so the lock fires at most once per timer.
     */
    private static boolean lockedOut;

    public InactivityTimer() {

        super();
        lockedOut = false;
        lockRequested = false;
        setPriority(Thread.MAX_PRIORITY);
        idleTimeout = 0;
        if (AppMain.controller != null) {
            if (AppMain.controller.settings != null) {
                // Starts from deviceInactivityTimeoutSeconds when settings exist, else 0, which
                // turns idle locking off.
                idleTimeout = AppMain.controller.settings.deviceInactivityTimeoutSeconds;
            }
        }
        lastActivityTime = System.currentTimeMillis();
    }

    private void saveLastActivity() {
        Editor prefs = FileStore.getPreferences().edit();
        prefs.putString("lastActivity", PasscodeEntry.class.getName());
        // commit() writes synchronously before returning, unlike apply().
        prefs.commit();

    }

    private void showLogoffDialog() {
        if (AppMain.currentActivity == null || AppMain.currentActivity.isFinishing() || AppMain.currentActivity.isDestroyed())
            return;

        AppMain.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Checked again on the UI thread because the activity can finish between posting
                // and running.
                if (AppMain.currentActivity == null || AppMain.currentActivity.isFinishing() || AppMain.currentActivity.isDestroyed())
                    return;

                AlertDialog.Builder alert = ProgressDialogHelper.createAlertBuilder(AppMain.currentActivity);
                alert.setTitle("Mobile Client");
                alert.setMessage("Logging off due to user inactivity");
                alert.setPositiveButton(LanguageManager.getString(0, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(AppMain.currentActivity.getApplicationContext(), MCLogin.class);
                        i.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
                        AppMain.currentActivity.startActivity(i);
                    }
                });
                alert.setIcon(R.drawable.dsilogo);
                alert.show();
            }
        });
    }

    public void setIdleTimeout(Long idleTimeoutSeconds) {
        // Seconds; a value set before the thread starts is replaced when run() re-reads the
        // settings.
        idleTimeout = idleTimeoutSeconds;
    }

    public void setLogoffTimeout(Long logoffTimeoutSeconds) {
        // Seconds; zero or less turns the logoff check off.
        logoffTimeout = logoffTimeoutSeconds;
    }

    public void stopTimer() {
        try {
            isReturn = false;
            if (m_thread != null) {
                if (m_thread.isAlive()) {
                    // The interrupt wakes the thread from its sleep; the loop catches the
                    // InterruptedException and then exits because isReturn is false.
                    m_thread.interrupt();
                }
            }
        } catch (Exception e) {
        }
        isReturn = false;
    }

    public void touch() {
        if (!lockedOut) {
            // Ignored once locked out, so activity during the lock cannot push back the logoff
            // timeout.
            lastActivityTime = System.currentTimeMillis();
        }
    }

    public void run() {
        // Saved so stopTimer() can interrupt this thread.
        m_thread = Thread.currentThread();

        idleTimeout = 0;
        if (AppMain.controller != null) {
            if (AppMain.controller.settings != null) {
                idleTimeout = AppMain.controller.settings.deviceInactivityTimeoutSeconds;
            }
        }

        isReturn = true;
        // Worked out once when the loop starts: true if the settings allow logoff or the current
        // user has the MCAdministrator role; later changes are not seen.
        boolean absoluteTimeoutOverride = AppMain.controller != null
                && ((AppMain.controller.settings != null && AppMain.controller.settings.allowLogoffClientAppExec)
                || (AppMain.controller.getCurrentUser() != null && AppMain.controller.getCurrentUser().hasRole(UserRole.MCAdministrator)));
        while (isAlive() && isReturn == true) {
            try {

                // With idleTimeout 300 this fires after more than 300000 ms without a touch;
                // because the loop sleeps 10 s, the lock can come up to about 10 s late.
                if ((lockRequested && !lockedOut) || (idleTimeout > 0 && !lockedOut && System.currentTimeMillis() - lastActivityTime > idleTimeout * 1000)) {

                    lockedOut = true;
                    // With a passcode set, the passcode screen opens in locked-out mode.
                    // Otherwise, a primary or secondary login id and key that are both present
                    // bring up the logoff dialog; with neither, the login screen opens for an
                    // inactivity login.
                    if (RememberMe.hasPasscode()) {
                        Intent i = new Intent(AppMain.currentActivity.getApplicationContext(), PasscodeEntry.class);
                        i.putExtra("CHECKPIN", true);
                        i.putExtra("LOCKEDOUT", true);
                        AppMain.currentActivity.startActivity(i);
                        saveLastActivity();
                    } else {
                        if (!StringUtils.isEmpty(AppMain.controller.primaryLoginId) && !StringUtils.isEmpty(AppMain.controller.primaryLoginKey)) {
                            showLogoffDialog();
                        } else {
                            if (!StringUtils.isEmpty(AppMain.controller.secondaryLoginId) && !StringUtils.isEmpty(AppMain.controller.secondaryLoginKey)) {
                                showLogoffDialog();
                            } else {
                                Intent i = new Intent(AppMain.currentActivity.getApplicationContext(), MCLogin.class);
                                i.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeInactivity);
                                AppMain.currentActivity.startActivity(i);
                            }
                        }
                    }
                }

                //Logoff & exit on done
                if (logoffTimeout > 0) {
                    // Ping status 2 or 3 holds the logoff back unless overridden
                    boolean isPingOK = absoluteTimeoutOverride || AppMain.controller.pingStatus != 2 && AppMain.controller.pingStatus != 3;
                    // With logoffTimeout 600 this needs more than 600000 ms without activity;
                    // while the ping status blocks it, the loop keeps polling.
                    if (isPingOK
                            && logoffTimeout > 0
                            && System.currentTimeMillis() - lastActivityTime > logoffTimeout * 1000
                            && AppMain.currentActivity != null) {
                        // Cleared before the type check, so if the current activity is not an
                        // MCActivity the loop still ends after this pass's sleep without finishing
                        // anything.
                        isReturn = false;
                        if (AppMain.currentActivity instanceof MCActivity) {
                            CookieManager.getInstance().removeAllCookie();
                            isReturn = false;
                            AppMain.finishRequested = true;
                            AppMain.currentActivity.requestFinish();
                            return;
                        }
                    }
                }
                //end logoff timeout

                Thread.sleep(10000);

                if (AppMain.deviceInfo.isActive()) {
                    ServiceRegistry.logger.logError(3, "++++++++++++++++++++++++++++++++++++++ TimeOut still alive++++++++++++++++++++++++++++++++++++", null);

                }

            } catch (Exception ex) {
                // Exceptions, including the interrupt from stopTimer(), are caught so one pass
                // cannot end the thread; they are logged only when isActive() is true.
                if (AppMain.deviceInfo.isActive()) {
                    ServiceRegistry.logger.logError(1, LanguageManager.getString(0, "Error"), ex);
                }
            }
        }
    }
}
