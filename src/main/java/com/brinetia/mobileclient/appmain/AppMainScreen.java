/*
 * Shows the signed-in user's application list and runs everything started from it: loading apps
 * from the server, filtering them by promo level and environment, launching apps as child
 * activities, syncing files and logging off. Network work runs on FormBridge worker threads. These
 * report back through uiHandler messages or posted Runnables, because views and dialogs may only
 * be touched on the UI thread. A worker that needs a user decision posts a message and then blocks
 * on dialogLock until a dialog button stores the answer and notifies. Most flows end in
 * onActivityResult, which dispatches on the request code that each start method used, while shared
 * state lives in fields here and in static fields of AppMain and ClientSession.
 */
package com.brinetia.mobileclient.appmain;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.license.ConnectionMode;
import app.license.ResultCode;
import app.license.StatusMessages;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.applist.AppListFactory;
import com.brinetia.mobileclient.appmain.applist.AppListUtils;
import com.brinetia.mobileclient.appmain.applist.AppListView;
import com.brinetia.mobileclient.appmain.applist.PromoFilter;
import com.brinetia.mobileclient.appmain.applist.ScreenSize;
import com.brinetia.mobileclient.appmain.applist.TextSize;
import com.brinetia.mobileclient.appmain.applist.ViewMode;
import com.brinetia.mobileclient.screens.ChangePassword;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.screens.CommConfigScreen;
import com.brinetia.mobileclient.screens.FileManager;
import com.brinetia.mobileclient.screens.Logfiles;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.NotificationMessageCenterScreen;
import com.brinetia.mobileclient.screens.NotificationMessageDetailScreen;
import com.brinetia.mobileclient.screens.PasscodeEntry;
import com.brinetia.mobileclient.screens.PlatformConfig;
import com.brinetia.mobileclient.screens.PromoLevelConfig;
import com.brinetia.mobileclient.screens.ScreenPreferences;
import com.brinetia.mobileclient.screens.SplashScreen;
import com.brinetia.mobileclient.screens.TracePreferences;
import com.brinetia.mobileclient.shared.location.GPSMonitorService;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerService;
import com.brinetia.mobileclient.ui.appconfig.activity.AppConfigActivity;
import com.brinetia.mobileclient.ui.appconfig.fragment.AppConfigMainFragment;

import app.cache.AppRecord;
import app.cache.RepositoryFile;
import app.cache.RepositoryList;
import app.cache.ScriptFileCache;
import app.cache.SecurityProfile;
import app.cache.StorageLocation;
import app.comm.SyncServiceClient;
import app.config.ConfigItemParser;
import app.core2.RememberMe;
import app.debug.DebugMenuBuilder;
import app.definition.AppDownloadItem;
import app.definition.AppInfo;
import app.definition.AppKeyMatcher;
import app.definition.FormBridge;
import app.definition.SessionHandle;
import app.dialog.AboutDialog;
import app.dialog.FullWidthDialogFragment;
import app.dialog.DatabaseReplicationDialogFragment;
import app.dialog.ProgressDialogHelper;
import app.drawing.BarcodeScanner;
import app.drawing.FileStore;
import app.drawing.ScannerManager;
import app.lifecycle.AppMainScreenUtil;
import app.menu.AppSessionCallbacks;
import app.menu.SideMenu;
import app.notifications.MessageNotifier;
import app.notifications.PushRegistrar;
import app.result.ActivityRequest;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.language.LanguageManager;

import session.AuthMode;
import session.ClientSession;
import session.MenuAction;
import session.UserRole;

import util.BooleanHolder;
import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;

/**
 * Activity that owns the application list. It receives taps and long presses on list rows, and
 * through AppSessionCallbacks it lets session code ask for dialogs, menu updates and a forced
 * finish.
 */
public class AppMainScreen extends MCActivity implements AdapterView.OnItemClickListener,
 AdapterView.OnItemLongClickListener, AppSessionCallbacks {

    /**
     * Working list that list positions index into; startApplicationAt and onItemLongClick both
     * read it by index. It is replaced by the server load, by applyPromoFilter and by
     * reloadRunnable, so an index is only valid against the list that built the current view.
     */
    protected List<AppInfo> applications;
    /**
     * Created once in onCreate and handed to every list view; refreshAppList clears and refills
     * this same object, so it must exist before the first refresh.
     */
    protected ArrayList<AppInfo> visibleApplications;
    private AppListView appListView;
    private SideMenu sideMenu;
    /**
     * What-codes handled by uiHandler; besides these named ones the handler also switches on the
     * literal codes 777, 8 and 18.
     */
    private final int msgLoginScreen = 16;
    private final int msgLogoffScreen = 17;
    private final int msgCloseDialog = 1;
    private final int msgErrorDialog = 2;
    private final int msgRetry = 3;
    /**
     * Set only by the request-7 result (8 sets commTraceMode, 9 sets commConfigOnly) and read
     * later by the result-5 branch of handleLogoffResult to choose which local storage to clear.
     */
    private boolean commConfigOnly = false;
    private boolean commTraceMode = false;
    /**
     * Current promo selection; both stay null until restored, chosen in the selection screen or
     * read from an app. Sync and pull-to-refresh require both to be non-empty and open the
     * selection screen otherwise.
     */
    private String promoLevel = null;
    private String promoEnv = null;
    /**
     * When false, applyPromoFilter yields an empty list and the sync menu item does nothing;
     * seeded from the "refresh_req" intent extra and rewritten by reloadAppsForPromo.
     */
    private boolean refreshRequested=true;

    /**
     * Static flag raised whenever startApplicationAt launches an app.
     */
    public static boolean applicationStarted;

    /**
     * Compared with the calling thread's id by askYesNoBlocking and waitForSessionTerminate to
     * tell a worker call, which must block, from a call that must not.
     */
    long uiThreadId;
    /**
     * Monitor for the worker/dialog handshake: the worker waits on it and a dialog button notifies
     * it after writing sessionTerminate or userAnswer.
     */
    Object dialogLock = new Object();
    boolean sessionTerminate;
    boolean userAnswer;
    /**
     * Most recent worker thread; each background action overwrites it, and loadApplicationList
     * checks it so a new load does not start while the previous one is still running.
     */
    FormBridge workThread = null;

    /**
     * First passcode entry, held between the request-10 and request-11 passcode screens so the
     * second entry can be compared with it.
     */
    String pendingPasscode = null;
    /**
     * Written by loadPlatformInfo on a worker and read by showPlatformConfig once
     * showPlatformRunnable reaches the UI thread.
     */
    private StringBox platformData = null;

    /**
     * Built once in setupSwipeRefresh and passed to every list view created, so all views share
     * the same pull-to-refresh behaviour.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    /**
     * Scanner created from the menu and left for onResume, which starts and stops it once and then
     * clears this field.
     */
    BarcodeScanner pendingScanner;
    /**
     * Promo level mapped to the set of environments that occur in applications; rebuilt by
     * buildPromoMap, and its size decides in restorePromoSelection whether the user must choose.
     */
    private Map<String, Set<String>> promoEnvironments = null;
    public PushRegistrar pushRegistrar;

    // Communication settings saved before the logoff application is launched
    private static String savedDeviceName;
    private static int savedConnectionType;
    private static String savedHost;
    private static int savedPort;
    private static boolean savedSecureFlag;
    public static ConnectionMode savedCommProfile;
    /**
     * Defaults until loadMenuPreferences replaces them with the device's stored layout and text
     * size.
     */
    private ViewMode listLayout = ViewMode.List;
    private TextSize textSize = TextSize.Medium;

    private AppMainScreenUtil screenUtil = null;

    /**
     * Carries a text and a title in Message.obj from a worker thread to uiHandler, for the error
     * dialog and for the Yes/No question.
     */
    private class DialogMessage {
        public String text;
        public String title;

        public DialogMessage(String message, String title) {
            this.text = message;
            this.title = title;
        }
    }


    /**
     * Posted by the loadApplicationList worker once applications is filled. Sending msgRetry
     * instead of working here keeps map building, list setup and launch checks on the UI thread
     * after the progress has stopped.
     */
    final Runnable finishLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            ServiceRegistry.applicationLoader.stopProgress();
            Message msg = Message.obtain();
            msg.what = msgRetry;
            uiHandler.sendMessage(msg);
        }
    };

    /**
     * Posted by the syncApplications worker. It takes the loader's full list, narrows it to the
     * current promo level and environment only when both are set, and rebuilds the view.
     */
    final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            applications = ServiceRegistry.applicationLoader.getApplications();
            ServiceRegistry.applicationLoader.stopProgress();
            if (!StringUtils.isEmpty(promoLevel) && !StringUtils.isEmpty(promoEnv))
            {
                applications = loadFilteredApplications(promoLevel,promoEnv);
            }
            refreshAppList();
        }
    };

    /**
     * Created during construction, so it is bound to the main looper; every handleMessage branch
     * therefore runs on the UI thread no matter which worker sent the message.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by the handleLogoffResult worker after the server logoff; clears the
                // current user and the remembered login, then finishes and opens the login screen.
                case msgLoginScreen:
                    ServiceRegistry.applicationLoader.stopProgress();
                    AppMain.controller.resetCurrentUser();
                    AppMainScreen.this.finish(); // close this app list and return to device login
                    RememberMe.forgetUser();
                    returnToLogin();
                    break;
                // Sent by performLogoffRequest; stops location and metrics services and closes the
                // screen without opening the login screen.
                case msgLogoffScreen:
                    ServiceRegistry.applicationLoader.stopProgress();
                    RememberMe.forgetUser();
                    GPSMonitorService.stopMonitoring();
                    MetricsLoggerService.stopMetricsLoggerService();
                    AppMainScreen.this.finish();
                    break;
                // Sent by waitForSessionTerminate while its worker waits on dialogLock.
                case msgCloseDialog:
                    showTerminateSessionDialog();
                    break;
                // Sent by showMessageSafe and updatePermissionsTask; msg.obj must be a
                // DialogMessage.
                case msgErrorDialog: {
                    DialogMessage dialog = (DialogMessage) msg.obj;
                    showMessage(dialog.text , dialog.title);
                    ServiceRegistry.applicationLoader.stopProgress();
                    break;
                }
                // buildPromoMap must run before setupAppList because restorePromoSelection reads
                // promoEnvironments.
                case msgRetry:
                    buildPromoMap();
                    setupAppList();
                    checkAppInProgress();
                    break;
                // Sent by requestFinish; the flag is checked again here, so a request cleared
                // before the message is handled does nothing.
                case 777:
                    if (AppMain.finishRequested) {
                        forceLogoff();
                    }
                    break;
                // Sent by askYesNoBlocking; the dialog's buttons release the waiting worker.
                case 8: {
                    DialogMessage dialog = (DialogMessage) msg.obj;
                    showAskYesNo(dialog.text, dialog.title);
                    break;
                }
                case 18:
                    finish();
                    openSplashScreen();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shown when logoff finds no default app and the user's apps are blocked. The logoff key is
     * shown only up to its first '+', for example "INV+QA+PROD" becomes "INV", while a '+' at
     * index 0 leaves the key whole; OK then logs off.
     */
    private void showNoPermissionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LanguageManager.getString(0, "ProgramName"));
        String val = AppMain.controller.getCurrentUser().getLogoffAppKey();
        int i = val.indexOf('+');
        if (i > 0)
        {
            val = val.substring(0,i);
        }
        val = LanguageManager.getString(0, "NoPermissionToRunApp") + " " + val;
        builder.setMessage(val);
        builder.setPositiveButton(LanguageManager.getString(0, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                performLogoff();
            }
        });
        builder.setIcon(R.drawable.dsilogo);
        builder.show();
    }

    /**
     * Both buttons clear the progress suspension, store the answer in userAnswer, then notify the
     * thread blocked in askYesNoBlocking. The answer must be set before notify.
     */
    private void showAskYesNo(String message, String title) {
        // fire up the pop up alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle((title));
        builder.setMessage((message));
        builder.setPositiveButton(LanguageManager.getMainString("Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ProgressDialogHelper.suspended = false;
                AppMainScreen.this.dismissProgress();
                userAnswer = true;
                synchronized (dialogLock) {
                    dialogLock.notify();
                }
            }
        });
        builder.setNegativeButton(LanguageManager.getMainString("No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ProgressDialogHelper.suspended = false;
                AppMainScreen.this.dismissProgress();
                userAnswer = false;
                synchronized (dialogLock) {
                    dialogLock.notify();
                }
            }
        });
        builder.setIcon(R.drawable.dsilogo);
        builder.show();
    }

    /**
     * Launches the user's default (logoff) application with the LogOffApplication extra under
     * request 5; its return calls handleLogoffResult(5, null). A null record starts nothing.
     */
    private void launchApplication(AppInfo appRecord) {
        if (appRecord != null) {
            AppMain.controller.currentHandle = new SessionHandle(appRecord);
            Intent intent = new Intent(AppMainScreen.this, ClientAppScreenImpl.class);
            intent.putExtra("LogOffApplication", true);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Logoff order: server logoff, then stop the inactivity timer and spin until its thread is no
     * longer alive, then flush the log and unregister the device, and last the login screen.
     */
    private void performLogoff() {
        AppMain.controller.commClient.logOff();
        if (AppMain.inactivityTimer != null) AppMain.inactivityTimer.stopTimer();
        while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
        }
        AppMain.controller.logger.flush();
        // The device name is passed as both arguments of unregister.
        AppMain.controller.grid.unregister(AppMain.controller.deviceHandler.getDeviceName(),
            AppMain.controller.deviceHandler.getDeviceName());
        returnToLogin();
    }

    /**
     * Runs from msgRetry after the first load. If the user's startup app key matches an app in
     * applications, that app is launched at once under request 4 and no list is built. Otherwise
     * the permission and pending-app checks run, the promo selection is restored, and the list is
     * shown either after the selection screen returns or immediately.
     */
    private void setupAppList() {
        boolean promoSelRequired = false;
        AppInfo appInfo = findSelectedApplication();
        if (appInfo != null) {
            AppMain.controller.currentHandle = new SessionHandle(appInfo);
            // Called here to set promoLevel, promoEnv and the filter from the startup app, since
            // restorePromoSelection copies the app's level and environment whenever a choice would
            // otherwise be needed.
            promoSelRequired = restorePromoSelection(appInfo);
            Intent intent = new Intent(AppMainScreen.this, ClientAppScreenImpl.class);
            startActivityForResult(intent, 4);
        }
        else
        {
            checkAppPermission();
            checkAppInProgress();
            promoSelRequired = restorePromoSelection(null);
            if (promoSelRequired)
            {
                launchPromoSelection(false);
            }
            else
            {
                refreshAppList();
            }
            // refreshAppList already creates the view, so this branch only builds one when the
            // selection screen was opened instead; the view then starts with the still-empty
            // visibleApplications.
            if (appListView == null) {
                final boolean firstModeSelected = (promoLevel != null && promoEnv != null);
                appListView = AppListFactory.create(
                    this, AppMain.controller.getTypedHandler().getMenuParser(),
                    visibleApplications, listLayout, textSize,
                    new PromoFilter(promoLevel, promoEnv, firstModeSelected),
                    AppMain.controller.getRepositoryList(),
                    isNotMobileClientUser(),
                    refreshListener);
                sideMenu = new SideMenu(this, this);
            } else {
                appListView.refresh();
            }
        }
    }

    /**
     * DuplicateLicensedUser ends the progress only when the current user is no longer active. Any
     * other code becomes "{0}\n{1}?" filled with the status text and the localized "Continue", for
     * example "Cannot connect\nContinue?", and progress ends when askContinue returns false.
     */
    private void handleCommError(ResultCode resultCode) {
        String no = LanguageManager.getMainString("Continue");
        if (resultCode == ResultCode.DuplicateLicensedUser) {
            if (!AppMain.controller.isCurrentUserActive()) {
                endProgress();
            }
        } else {
            String message = StatusMessages.getCommMessage(resultCode);
            String tmp = "{0}\n{1}?";
            tmp = StringUtils.formatPlaceholders(tmp, message, no);
            if (!AppMain.controller.askContinue(tmp)) {
                endProgress();
            }
        }
    }

    /**
     * Opens the promo/environment chooser under request 12 with the current values, but only those
     * that are non-empty. fromRefresh adds DIALOG_MODE, and the level-to-environments map goes
     * along as a serializable extra.
     */
    private void launchPromoSelection(boolean fromRefresh) {
        Intent intent = new Intent(this, PromoLevelConfig.class);
        if (!StringUtils.isEmpty(promoEnv)) {
            intent.putExtra("CURRENT_ENV", promoEnv);
        }
        if (!StringUtils.isEmpty(promoLevel)) {
            intent.putExtra("CURRENT_PROMO_LEVEL", promoLevel);
        }
        if (fromRefresh) {
            intent.putExtra("DIALOG_MODE", true);
        }
        intent.putExtra("PROMO_ENV_INFO", (Serializable) promoEnvironments);
        startActivityForResult(intent, 12);
        overridePendingTransition(com.brinetia.mobileclient.R.anim.zoom_enter,
            com.brinetia.mobileclient.R.anim.zoom_exit);
    }

    /**
     * Starts the server load of the app list. A previous worker that is still alive is
     * interrupted, but it is only dropped once it is no longer alive, so a worker still running
     * after the interrupt stops a second load from starting.
     */
    private void loadApplicationList() {
        // Being called when user wants to see the list of available apps. Need to query the server for the list of apps.
        final ClientSession session = AppMain.controller;
        if (session == null) return;
        try {
            if (workThread != null) {
                if (workThread.isAlive()) workThread.interrupt();
                if (!workThread.isAlive()) workThread = null;
            }
            if (workThread == null) {
                workThread = new FormBridge(new Runnable() {
                    public void run() {
                        // pull the list of ApplicationInfo objects from the server
                        BooleanHolder flag = new BooleanHolder(true);
                        // The holder starts true and is passed to the loader; its value afterwards
                        // only decides whether app icons are preloaded.
                        applications = ServiceRegistry.applicationLoader.refreshApplications(AppMain.controller, flag, true);
                        Collections.sort(applications, AppInfo.SORT_ORDER);

                        // Preload all possible logos
                        if (flag.flag)
                        {
                            HashMap<String, RepositoryFile> files =
                                AppListUtils.buildIconMap(applications, AppMain.controller.getTypedHandler().getMenuParser(), AppMain.controller.getRepositoryList());
                            AppMain.controller.getRepositoryList().syncAll(files, AppMain.controller);
                        }
                        // Send any queued transactions
                        if (session.queueCount > 0) {
                            ServiceRegistry.applicationLoader.updateProgressMessage("Transmitting Queue");
                            session.sendRecords();
                        }
                        uiHandler.post(finishLoadingRunnable);
                    }
                });
                // Same wiring used for every worker here: target activity, form session, and the
                // session's wire host set to this thread before start.
                workThread.setTarget(this);
                workThread.setFormSession(session);
                session.setWireHost(workThread);
                // Progress is shown before the thread starts; finishLoadingRunnable stops it.
                ServiceRegistry.applicationLoader.showProgress("Loading Application List");
                workThread.start();
            }
        } catch (Exception ex) {
            showErrorDialog(LanguageManager.getMainString("ProgramName"), "Unhandled Exception");
            ServiceRegistry.logger.logError(1, "Unhandled exception in handleThreadLoadedApplicationList", ex);
        }
    }

    /**
     * Returns true when the user still has to choose a promo level and environment. No levels
     * gives false; exactly one level with exactly one environment selects that pair, sets it on
     * the device handler and gives false; anything else gives true.
     */
    private boolean restorePromoSelection(AppInfo appInfo) {
        boolean retvi = false;

        if (promoEnvironments.size() == 0) {
            retvi = false;
        }  else if (promoEnvironments.size() == 1) {
            String[] ponte = new String[1];
            promoEnvironments.keySet().toArray(ponte);
            Set<String> envs = promoEnvironments.get(ponte[0]);
            AppMain.controller.deviceHandler.setPromoLevel(ponte[0]);
            if (envs.size() == 1) {
                Object[] sourla = envs.toArray();
                String pizzo = sourla[0].toString();
                AppMain.controller.deviceHandler.setEnvironment(pizzo);
                promoLevel = ponte[0];
                promoEnv = pizzo;
                retvi = false;
            } else {
                retvi = true;
            }
        }
        else {
            retvi = true;
        }

        // A pending choice is resolved from the given app: its level and environment are adopted,
        // saved to the device handler and applied as the filter. Example: map {QA:{EAST,WEST}} and
        // an app in QA/WEST select QA/WEST.
        if (retvi && appInfo != null) {
            promoLevel = appInfo.getPromoLevel();
            promoEnv = appInfo.getEnvironment();
            AppMain.controller.deviceHandler.setPromoLevel(promoLevel);
            AppMain.controller.deviceHandler.setEnvironment(promoEnv);
            AppMain.controller.deviceHandler.save();
            applyPromoFilter(promoLevel, promoEnv);
            retvi = false;
        }
        // Without an app, the device handler's saved pair is used when both are non-empty and the
        // saved level is a key in the map; otherwise true is returned and the caller opens the
        // chooser.
        if (retvi) {
            String tmpLevel = AppMain.controller.deviceHandler.getPromoLevel();
            String tmpEnv = AppMain.controller.deviceHandler.getEnvironment();
            if (StringUtils.isEmpty(tmpLevel) || StringUtils.isEmpty(tmpEnv)) {
                retvi = true;
            } else if (promoEnvironments.containsKey(tmpLevel)) {
                promoLevel = tmpLevel;
                promoEnv = tmpEnv;
                applyPromoFilter(promoLevel, promoEnv);
                retvi = false;
            }
        }
        return retvi;
    }

    /**
     * Request 14; onActivityResult rebuilds the list whatever the result.
     */
    private void openAppConfig() {
        final Intent intent = new Intent(AppMainScreen.this, AppConfigActivity.class);
        startActivityForResult(intent, 14);
    }

    /**
     * The scanner is only prepared here; onResume runs its start and stop when this activity comes
     * back.
     */
    private void openBarcodeSettings(){
        pendingScanner = new ScannerManager();
        pendingScanner.refresh();
    }

    /**
     * Sends the user name, device name, the user's product field and HANDLE_TERM to the password
     * screen; it is started without a request code, so no result comes back here.
     */
    private void openChangePassword() {
        final Intent intent = new Intent(AppMainScreen.this, ChangePassword.class);
        intent.putExtra("USER_ID", AppMain.controller.getCurrentUser().getUserName());
        intent.putExtra("DEVICE_NAME", AppMain.controller.deviceHandler.getDeviceName());
        intent.putExtra("USER_PW", AppMain.controller.getCurrentUser().product);
        intent.putExtra("HANDLE_TERM", true);
        startActivity(intent);
    }


    private void openFileManager()
    {
        Intent intent = new Intent(AppMainScreen.this, FileManager.class);
        startActivity(intent);
    }

    /**
     * Shows the replication dialog fragment under the tag "LocalDB" and closes the side menu.
     */
    private void openLocalDb() {
        Fragment newFragment = new DatabaseReplicationDialogFragment();
        if (newFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(newFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(newFragment, "LocalDB").commit();
        }
        sideMenu.toggle();
    }

    /**
     * On the vendor build the logger reports, the log viewer class is looked up by name and a
     * failed lookup is only logged; every other build uses Logfiles.
     */
    private void openLogFiles() {
        Intent intent;
        if (ServiceRegistry.logger.isHoneywellBuild()) {
            Class cls = null;
            try {
                cls = Class.forName("main.honeywell.LogfilesHoneywell");
            } catch (Exception e) {
                ServiceRegistry.logger.logError(1, "Exception launching " + "LogfilesHoneywell activity ", e);
            }
            intent = new Intent(this, cls);
        } else {
            intent = new Intent(this,Logfiles.class);
        }
        startActivity(intent);
    }

    /**
     * Clears returningToLogin and logoffRequested before opening the login screen, then finishes
     * this screen; the transition is set after finish so it applies to this switch.
     */
    private void returnToLogin() {
        AppMain.controller.returningToLogin = false;
        Intent intent = new Intent(AppMainScreen.this, MCLogin.class);
        AppMain.controller.logoffRequested = false;
        startActivity(intent);
        this.finish();
        overridePendingTransition(com.brinetia.mobileclient.R.layout.translucent_enter,
            com.brinetia.mobileclient.R.layout.translucent_exit);
    }

    /**
     * The request code also picks the mode: 10 opens a first entry and any other code, 11 in
     * practice, opens the re-entry screen. onActivityResult chains 10 into 11 and compares the two
     * entries.
     */
    private void launchPasscodeEntry(int msgId) {
        Intent intent = new Intent(AppMainScreen.this, PasscodeEntry.class);
        boolean launchAsReEnter = msgId != 10;
        intent.putExtra("launchAsReEnter", launchAsReEnter);
        startActivityForResult(intent, msgId);
        overridePendingTransition(com.brinetia.mobileclient.R.layout.translucent_enter,
            com.brinetia.mobileclient.R.layout.translucent_exit);
    }

    /**
     * The worker fetches the platform list and posts showPlatformRunnable, so the chooser opens on
     * the UI thread once the data is in platformData.
     */
    private void loadPlatformData() {
        workThread = new FormBridge(new Runnable() {
            public void run() {
                loadPlatformInfo();
            }
        });
        workThread.setTarget(this);
        workThread.setFormSession(AppMain.controller);
        AppMain.controller.setWireHost(workThread);
        workThread.start();
    }

    /**
     * An empty AppRecord goes in as COMM_CONFIG only when a session exists. Request 7 comes back
     * to onActivityResult, where results 8 and 9 lead into handleLogoffResult; the method always
     * returns true.
     */
    private boolean openCommConfig() {
        boolean retvi = true;
        Intent intent = new Intent(AppMainScreen.this, CommConfigScreen.class);
        if (AppMain.controller != null) {
            final AppRecord empty = new AppRecord();
            intent.putExtra("COMM_CONFIG", empty);
            intent.putExtra("startActivity", "AppMainScreen");
        }
        startActivityForResult(intent, 7);
        overridePendingTransition(com.brinetia.mobileclient.R.layout.translucent_enter,
            com.brinetia.mobileclient.R.layout.translucent_exit);
        return retvi;
    }

    /**
     * Passes the current layout and text size, or LargeIcons and Small when no view exists yet;
     * request 13 rebuilds the view on RESULT_OK.
     */
    private void openScreenPreferences() {
        Intent intent = new Intent(AppMainScreen.this, ScreenPreferences.class);
        ViewMode layout = appListView == null ? ViewMode.LargeIcons : appListView.getListMode();
        intent.putExtra("CURRENT_APP_MENU_LAYOUT", layout);
        TextSize size = appListView == null ? TextSize.Small : appListView.getTextSize();
        intent.putExtra("CURRENT_APP_MENU_TEXT_SIZE", size);
        startActivityForResult(intent, 13);
    }

    private void openTracePreferences() {
        Intent intent = new Intent(AppMainScreen.this, TracePreferences.class);
        startActivity(intent);
    }

    /**
     * A stored value of Default falls back to the device's default layout or text size.
     */
    private void loadMenuPreferences() {
        final ClientSession session = AppMain.controller;
        listLayout = session.deviceHandler.getAppMenuLayout();
        if (listLayout == ViewMode.Default) {
            listLayout = session.deviceHandler.getAppMenuDefaultLayout();
        }
        textSize = session.deviceHandler.getAppMenuTextSize();
        if (textSize == TextSize.Default) {
            textSize = AppMain.controller.deviceHandler.getAppMenuDefaultTextSize();
        }
    }

    /**
     * Groups environments by promo level. Example: apps in (QA,EAST), (QA,WEST) and (PROD,MAIN)
     * give {QA:{EAST,WEST}, PROD:{MAIN}}; repeated pairs collapse in the set. The field is
     * replaced only after the whole map is built.
     */
    private void buildPromoMap() {
        Map<String, Set<String>> promos = new HashMap<String, Set<String>>();
        for (AppInfo ai : applications) {
            Set<String> ees = null;
            String level = ai.getPromoLevel();
            if (promos.containsKey(level)) {
                ees = promos.get(level);
            } else {
                ees = new HashSet<String>();
                promos.put(level, ees);
            }
            ees.add(ai.getEnvironment());
        }
        promoEnvironments = promos;
    }

    /**
     * Sets localized titles on the inflated items; the barcode item is looked up first because
     * createOptionsMenu may already have removed it.
     */
    private void setMenuTitles(Menu menu) {
        menu.size();
        menu.findItem(com.brinetia.mobileclient.R.id.menu_appconfig).setTitle(LanguageManager.getMainString("ConfigTitle"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_logoff).setTitle(LanguageManager.getMainString("Logoff"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_setcomm).setTitle(LanguageManager.getMainString("ManageCommOptions"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_queuetransmit).setTitle(LanguageManager.getMainString("transmitData"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_queueclear).setTitle(LanguageManager.getMainString("ClearData"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_appsync).setTitle(LanguageManager.getMainString("SynchronizeApps"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_update_permission).setTitle(LanguageManager.getMainString("UpdatePermissions"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_password_change).setTitle(LanguageManager.getMainString("ChangeUserPassword"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_settings_screen).setTitle(LanguageManager.getMainString("ScreenSettings"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_settings_trace).setTitle(LanguageManager.getMainString("ManageTraceOptions"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_log_files).setTitle(LanguageManager.getMainString("LogFiles"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_local_db).setTitle(LanguageManager.getMainString("MenuConfig_LocalDB"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_file_manager).setTitle(LanguageManager.getMainString("FileMgr"));
        menu.findItem(com.brinetia.mobileclient.R.id.menu_device_platform).setTitle(LanguageManager.getMainString("PlatformConfigMenu"));
        if (menu.findItem(com.brinetia.mobileclient.R.id.menu_barcode_settings)!= null){
            menu.findItem(com.brinetia.mobileclient.R.id.menu_barcode_settings).setTitle(LanguageManager.getMainString("BarcodeSymbologySettings"));
        }
    }

    /**
     * Session and permission are checked on the UI thread before any worker starts. The worker
     * reads AppMain.controller again and deletes transaction file 0 only if a session is still
     * present.
     */
    private void initializeOutput() {
        final ClientSession session = AppMain.controller;
        if (session == null) {
            showErrorDialog(LanguageManager.getString(0, "ProgramName"), "menuTransmitQueue: session == null");
            return;
        }
        if (!session.canPerform(MenuAction.InitializeOutput)) {
            session.showStatus(LanguageManager.getString(0, "UserNotAuthorized"));
            return;
        }

        try {
            workThread = new FormBridge(new Runnable() {
                public void run() {
                    final ClientSession current = AppMain.controller;
                    if(current != null)
                    {
                        current.deleteTransFile(0);
                        current.showMessage(LanguageManager.getString(0, "InitOutputSuccess"),
                            LanguageManager.getString(0, "ProgramName"));
                    }
                }
            });
            workThread.setTarget(this);
            workThread.setFormSession(session);
            session.setWireHost(workThread);

            workThread.start();
        } catch (Exception e) {
            ServiceRegistry.logger.logError(1, "Exception in :initializeOutput", e);
        }
    }

    /**
     * Checks in order that a promo pair is selected, a session exists, communication is enabled
     * and a user is set; the first failed check opens the chooser or shows an error.
     */
    private void syncApplications() {
        // Confirm that we still have a promo level and environment
        if (StringUtils.isEmpty(promoLevel) || StringUtils.isEmpty(promoEnv)) {
            launchPromoSelection(true);
            return;
        }

        final ClientSession session = AppMain.controller;
        if (session == null) {
            showErrorDialog(LanguageManager.getMainString("ProgramName"), "ClientAppScreen.onItemClick: session == null");
            return;
        }

        if (!session.isCommEnabled()) {
            showErrorDialog(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainString("CommNotEnabled"));
            return;
        }

        if (session.getCurrentUser() == null) {
            showErrorDialog(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainString("UserObjectNull"));
            return;
        }

        // The worker marks the session busy for the whole sync and restores the earlier flag at
        // the end. A connect failure or timeout only shows a status; otherwise the full data sync
        // runs, then the icon files. reloadRunnable is posted in every case.
        workThread = new FormBridge(new Runnable() {
            public void run() {
                final ClientSession current = AppMain.controller;
                boolean oldStatus = current.commBusy;
                current.commBusy = true;
                ResultCode resultCode = current.getRepositoryList().refresh(current, null);
                if (resultCode == ResultCode.CannotConnect || resultCode == ResultCode.CommTimeOut) {
                    current.showStatus(LanguageManager.getMainString("CommTimedOutStatus"));
                } else {
                    syncAllData();
                    HashMap<String,RepositoryFile> map =
                        AppListUtils.buildIconMap(applications, AppMain.controller.getTypedHandler().getMenuParser(),
                            current.getRepositoryList());
                    current.getRepositoryList().syncAll(map, current);
                }
                current.commBusy = oldStatus;
                uiHandler.post(reloadRunnable);
            }
        });
        workThread.setTarget(this);
        workThread.setFormSession(session);
        session.setWireHost(workThread);
        // Progress range 0..5 and 0 percent are set before the worker starts, so the bar exists
        // when syncAllData begins moving it.
        progressHelper.setCommRunning(true);
        progressHelper.setProgressRange(0,5);
        ProgressDialogHelper.setProgressPercent(0);
        ServiceRegistry.applicationLoader.showProgressBar(LanguageManager.getMainString("UN_SyncAppsAndFiles"));
        workThread.start();
    }

    /**
     * Progress is shown before the worker starts; the worker sends the queued records and ends at
     * 100. If starting the thread throws, the bar is closed here.
     */
    private void transmitQueue() {
        final ClientSession session = AppMain.controller;
        if (session == null) {
            showErrorDialog(LanguageManager.getString(0, "ProgramName"), "menuTransmitQueue: session == null");
            return;
        }
        ServiceRegistry.applicationLoader.setCommRunning(false);
        ServiceRegistry.applicationLoader.setProgressRange(0, 100);
        ServiceRegistry.applicationLoader.showProgressBar("Sending transactions");
        try {
            workThread = new FormBridge(new Runnable() {
                public void run() {
                    final ClientSession current = AppMain.controller;
                    if (null != current) {
                        current.sendRecords();
                        ServiceRegistry.applicationLoader.setProgress(100);
                        ServiceRegistry.applicationLoader.stopProgress();
                    }
                }
            });
            workThread.setTarget(this);
            workThread.setFormSession(session);
            session.setWireHost(workThread);
            workThread.start();
        } catch (Exception ex) {
            ServiceRegistry.applicationLoader.setProgress(100);
            ServiceRegistry.applicationLoader.stopProgress();
        }
    }

    /**
     * Permission refresh on a worker; updatePermissionsTask reports the outcome through
     * msgErrorDialog.
     */
    private void updatePermissions() {
        workThread = new FormBridge(new Runnable() {
            public void run() {
                updatePermissionsTask();
            }
        });
        final ClientSession session = AppMain.controller;
        workThread.setTarget(this);
        workThread.setFormSession(session);
        session.setWireHost(workThread);
        progressHelper.showProgress("Updating Permissions");
        workThread.start();
    }

    // Select the promo/env, then filter the list
    private void reloadAppsForPromo(final String promo, final String env) {
        // Filled by checkNetwork; only the first message is shown.
        final ArrayList<String> messages = new ArrayList<String>();
        workThread = new FormBridge(new Runnable() {
            public void run() {
                // ErrorReply turns refreshRequested off, so applyPromoFilter empties the list and
                // menu sync is disabled. OK turns it back on and filters normally. Any other code
                // leaves applications as it was, and the view is rebuilt on the UI thread in every
                // case.
                ResultCode resultCode = AppMain.controller.checkNetwork(promo, messages);
                if (resultCode == ResultCode.ErrorReply) {
                    refreshRequested=false;
                    if (messages.size() > 0) {
                        final String message = messages.get(0);
                        workThread.showMessage(message);
                    }
                    applyPromoFilter(promo, env);
                } else if (resultCode == ResultCode.OK) {
                    refreshRequested=true;
                    applyPromoFilter(promo, env);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshAppList();
                    }
                });
            }
        });
        workThread.setTarget(this);
        workThread.setFormSession(AppMain.controller);
        AppMain.controller.setWireHost(workThread);
        workThread.start();
    }

    /**
     * Central logoff. The code here is one of this class's own values: 1 for a plain logoff, 5 for
     * the return from the default app, and 8 or 9 for a comm change whose data carries
     * COMM_CONFIG. Cookies, the logoff flag and the inactivity timer are cleared first.
     */
    private void handleLogoffResult(final int resultCode, final Intent data) {
        CookieManager.getInstance().removeAllCookie();
        AppMain.controller.logoffRequested = false;
        if (AppMain.inactivityTimer != null) AppMain.inactivityTimer.stopTimer();
        while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
        }

        AppInfo defaultApplication = null;
        // Code 5 skips the default-app lookup, so the second call after the default app returns
        // goes straight to logoff. Example: a user with a logoff key gets code 1, the app runs,
        // and its return gives code 5, which then logs off.
        if (resultCode != 5) {
            defaultApplication = findDefaultApplication();
        }
        if (defaultApplication == null) {
            // Logoff goes ahead when the user's apps are not blocked, or always for code 5;
            // otherwise only the no-permission dialog appears.
            if (!AppMain.controller.getCurrentUser().isAppBlocked() || resultCode == 5)
            {
                workThread = new FormBridge(new Runnable() {
                    public void run() {
                        AppMain.controller.commClient.logOff();
                        if (AppMain.inactivityTimer != null) AppMain.inactivityTimer.stopTimer();
                        while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
                        }
                        AppMain.controller.logger.flush();
                        AppMain.controller.grid.unregister(AppMain.controller.deviceHandler.getDeviceName(),
                            AppMain.controller.deviceHandler.getDeviceName());

                        // Code 9 wipes storage and stores the new record; code 8 resets the sync
                        // state and clears only the database files. Both then recreate directories
                        // and save.
                        if (resultCode == 9) {
                            FileStore.resetStorage(true);
                            AppRecord record = (AppRecord) data.getExtras().getSerializable("COMM_CONFIG");
                            record.saveTo(AppMain.controller.deviceHandler);
                            FileStore.ensureDirectories();
                            AppMain.controller.deviceHandler.save();
                        } else if (resultCode == 8) {
                            AppMain.controller.resetSyncState();
                            FileStore.clearDatabaseFiles();
                            AppRecord record = (AppRecord) data.getExtras().getSerializable("COMM_CONFIG");
                            record.saveTo(AppMain.controller.deviceHandler);
                            FileStore.ensureDirectories();
                            AppMain.controller.deviceHandler.save();
                        } else if (resultCode == 5) {
                            if (commConfigOnly) {
                                FileStore.resetStorage(true);
                            } else if (commTraceMode) {
                                FileStore.clearDatabaseFiles();
                                AppMain.controller.resetSyncState();
                            }
                            AppMain.controller.deviceHandler.setDeviceName(savedDeviceName);
                            AppMain.controller.deviceHandler.setConnectionType(savedConnectionType);
                            AppMain.controller.deviceHandler.setHostIp(savedHost);
                            AppMain.controller.deviceHandler.setHostPort(savedPort);
                            AppMain.controller.deviceHandler.setHttpsComm(savedSecureFlag);
                            FileStore.ensureDirectories();
                            AppMain.controller.deviceHandler.save();
                        }
                        // The login screen is opened through the handler, because this runs on the
                        // worker.
                        Message msg = Message.obtain();
                        msg.what = msgLoginScreen;
                        uiHandler.sendMessage(msg);
                    }
                });
                progressHelper.showProgress(LanguageManager.getString(0, "CommMsgLogoffUser"));
                workThread.start();
            }
            else
            {
                showNoPermissionDialog();
            }
        } else {
            // Before the default app runs, the current settings are saved, or for codes 8 and 9
            // those of the new record: name gives the device name, major version the connection
            // type, identifier the host, revision the port, shared the secure flag and kind the
            // profile.
            if (resultCode != 8 && resultCode != 9) {
                savedDeviceName = AppMain.controller.deviceHandler.getDeviceName();
                savedConnectionType = AppMain.controller.deviceHandler.getConnectionType();
                savedHost = AppMain.controller.deviceHandler.getHostIp();
                savedPort = AppMain.controller.deviceHandler.getHostPort();
                savedSecureFlag = AppMain.controller.deviceHandler.isHttps();
                savedCommProfile = AppMain.controller.deviceHandler.getDeviceLicenseMode();
            } else {
                AppRecord replacement = (AppRecord) data.getExtras().getSerializable("COMM_CONFIG");
                savedDeviceName = replacement.getName();
                savedConnectionType = replacement.getMajorVersion();
                savedHost = replacement.getIdentifier();
                savedPort = replacement.getRevision();
                savedSecureFlag = replacement.isShared();
                savedCommProfile = replacement.getKind();
            }
            launchApplication(defaultApplication);
        }
        // Runs in every branch, right after the worker or the default app has been started.
        openNotificationCenterBanner();
    }

    /**
     * Runs on the UI thread after loadPlatformInfo. Empty data shows an error; otherwise the
     * chooser gets the raw platform text and the current platform id, or "" without a session,
     * under request 6.
     */
    private void showPlatformConfig() {
        final String data = platformData.text;
        if (StringUtils.isEmpty(data)) {
            showErrorDialog(LanguageManager.getMainString("ProgramName"), "No platform data received");
            return;
        }
        Intent intent = new Intent(this, PlatformConfig.class);
        intent.putExtra("PLATFORMS", data);
        final String selected = AppMain.controller != null ?
            AppMain.controller.deviceHandler.getPlatformId() : "";
        intent.putExtra("SELECTED", selected);
        startActivityForResult(intent, 6);
    }

    final Runnable showPlatformRunnable = new Runnable() {
        @Override
        public void run() {
            showPlatformConfig();
        }
    };

    /**
     * Runs in an AsyncTask background thread. The filtered result only drives the icon sync;
     * onPostExecute rebuilds applications from the loader's list through applyPromoFilter.
     */
    private void reloadApplications() {
        // Confirm that we still have a promo level and environment
        if (StringUtils.isEmpty(promoLevel) || StringUtils.isEmpty(promoEnv)) {
            launchPromoSelection(true);
            return;
        }
        BooleanHolder flag = new BooleanHolder(true);
        List<AppInfo> refreshed = ServiceRegistry.applicationLoader.refreshApplications(AppMain.controller, flag, false);
        Collections.sort(refreshed, AppInfo.SORT_ORDER);
        refreshed = filterApplications(refreshed,promoLevel,promoEnv);
        if (flag.flag)
        {
            HashMap<String, RepositoryFile> map =
                AppListUtils.buildIconMap(refreshed, AppMain.controller.getTypedHandler().getMenuParser(),
                    AppMain.controller.getRepositoryList());
            AppMain.controller.getRepositoryList().syncAll(map, AppMain.controller);
        }
    }

    /**
     * Clears the pending app key and rebuilds the list. When the session asked for logoff on
     * finish, the flag is cleared before logging off so it fires once, and handleLogoffResult(1)
     * may still launch the default app.
     */
    private void handleFinishApplication() {
        // Handle events passed back from applications
        AppMain.controller.pendingAppKey = "";
        refreshAppList();
        final ClientSession session = AppMain.controller;
        if (session.logoffOnFinish) {
            session.logoffOnFinish = false;
            session.commClient.logOff();
            if (AppMain.inactivityTimer != null) AppMain.inactivityTimer.stopTimer();
            while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
            }
            AppMain.controller.logger.flush();
            AppMain.controller.grid.unregister(AppMain.controller.deviceHandler.getDeviceName(),
                AppMain.controller.deviceHandler.getDeviceName());
            handleLogoffResult(1, null);
        }
    }

    /**
     * Runs on the worker from loadPlatformData; without a user the name sent is "".
     * showPlatformRunnable is posted whether or not a session existed.
     */
    private void loadPlatformInfo() {
        final ClientSession session = AppMain.controller;
        if (session != null) {
            String user = session.getCurrentUser() != null ?
                session.getCurrentUser().getUserName() : "";
            platformData = new StringBox();
            StringBuilder invalid = new StringBuilder();
            session.obtainPlatforms(user, "Android", platformData, invalid);
        }
        uiHandler.post(showPlatformRunnable);
    }

    /**
     * Only builds the listener; list views receive it through AppListFactory. Each pull runs
     * reloadApplications off the UI thread, and onPostExecute either just stops the spinner when
     * no promo pair is set or filters, rebuilds and stops the progress.
     */
    private void setupSwipeRefresh() {
        refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        reloadApplications();
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        ServiceRegistry.applicationLoader.showProgress("Loading Application List");
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        // without a promo level and environment only stop the refresh indicator
                        if (StringUtils.isEmpty(promoLevel) || StringUtils.isEmpty(promoEnv)) {
                            ServiceRegistry.applicationLoader.stopProgress();
                            SwipeRefreshLayout layout = (SwipeRefreshLayout) findViewById(R.id.swipe_layer);
                            if (layout.isRefreshing())
                            {
                                layout.setRefreshing(false);
                            }
                            return;
                        }
                        applyPromoFilter(promoLevel, promoEnv);
                        refreshAppList();
                        ServiceRegistry.applicationLoader.stopProgress();
                    }
                }.execute();
            }

        };
    }

    /**
     * Same reload as pull-to-refresh, started from a view click. The icon switches to a sync image
     * before loading and is set back only when a promo pair is selected.
     */
    public void handleRefreshButtonClick(final View view) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                reloadApplications();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!StringUtils.isEmpty(promoLevel) && !StringUtils.isEmpty(promoEnv)) {
                    applyPromoFilter(promoLevel, promoEnv);
                    refreshAppList();
                    ServiceRegistry.applicationLoader.stopProgress();
                    ((ImageView) view).setImageResource(R.drawable.ic_action_refresh);
                } else {
                    ServiceRegistry.applicationLoader.stopProgress();
                }
            }

            @Override
            protected void onPreExecute() {
                ServiceRegistry.applicationLoader.showProgress("Loading Application List");
                ((ImageView) view).setImageResource(android.R.drawable.ic_popup_sync);
            }
        }.execute();
    }

    /**
     * True for every role except MobileClientUser; the list factory receives it.
     */
    private boolean isNotMobileClientUser()
    {
        return AppMain.controller.getCurrentUser().role !=  UserRole.MobileClientUser;
    }

    /**
     * Launches an app requested through ClientSession.commHost. It stops early, leaving the
     * request in place for a later onResume or msgRetry, when the request is empty or no apps are
     * loaded. Otherwise it runs the app if exactly one entry matches, shows an error if none do,
     * and clears the request.
     */
    private void checkAppInProgress() {
        AppInfo onCall = ClientSession.commHost;
        if (onCall == null || onCall.getAppId().equals("")) {
            return;
        }
        final List<AppInfo> apps = applications;
        if (apps == null || apps.isEmpty()) {
            return;
        }
        String appName = onCall.getAppId();
        ServiceRegistry.logger.logError(3, "Checking application " + appName, null);
        int pos = findApplicationIndex(onCall);
        ServiceRegistry.logger.logError(3, "Found application " + onCall.getAppId() + "at location " + pos, null);
        if (pos != -1) {
            AppMain.controller.pendingAppKey = onCall.getAppKey();
            startApplicationAt(pos, false);
        } else {
            showErrorDialog(LanguageManager.getMainString("ProgramName"), StringUtils.formatWithString(LanguageManager.getMainString("AppNameNotFound"), onCall.getAppId()));
        }
        ClientSession.commHost = null; // reset no matter what
    }

    /**
     * Passes a comm record waiting in ClientSession.serverSession to the confirmation flow.
     */
    private void handlePendingCommConfig() {
        AppRecord replacement = ClientSession.serverSession;
        confirmCommSettingsChange(replacement);
    }

    /**
     * Runs on the syncApplications worker. It fetches the user config, sends the authorizer
     * command and gets the common file list. Then, for each app whose script file is missing
     * locally, it downloads that file, its config values and decision tables, merges the file list
     * and downloads referenced files, and parses config items. Connect failures return early.
     */
    private void syncAllData() {
        final ClientSession session = AppMain.controller;
        if (!session.isCommEnabled()) {
            session.showMessage(LanguageManager.getMainString("ProgramName"), LanguageManager.getMainString("CommNotEnabled"));
            return;
        }
        StringBuilder invalid = new StringBuilder();
        boolean again = false;
        ResultCode resultCode = ResultCode.OK;
        do {
            again = false;
            invalid.setLength(0);
            resultCode = AppMain.controller.fetchUserConfig(true, invalid);
            // The applications field is replaced with the loader's full list, unfiltered, after
            // each config fetch.
            applications = ServiceRegistry.applicationLoader.getApplications();
            if (resultCode == ResultCode.CannotConnect || resultCode == ResultCode.CommTimeOut) {
                session.showStatus(LanguageManager.getMainString("CommTimedOutStatus"));
                return;
            } else if (resultCode != ResultCode.OK) {
                handleCommError(resultCode);
                return;
            }
        } while (again);
        ServiceRegistry.applicationLoader.setCommRunning(false);
        setProgressRange(getProgress(),10);
        invalid.setLength(0);
        AppMain.controller.sendAuthorizerCommand(session.getCurrentUser().getUserName(), true, invalid);
        ArrayList<String> keys = new ArrayList<String>();
        HashMap<String, RepositoryFile> files = new HashMap<String,RepositoryFile>();
        ArrayList<String> configfiles = new ArrayList<String>();
        ArrayList<String> tempArray = new ArrayList<String>();
        ConfigItemParser parser = new ConfigItemParser();
        // Progress bookkeeping: each app gets a point inside a 75-point span from startOfFiles,
        // using getProgressValueFor.
        int percentAdj = 12;
        int percentOfList = 75;
        int startOfFiles = 0;
        setProgressRange(getProgress(),percentAdj);
        keys.clear();
        resultCode = session.getRepositoryList().fetchCommonList(session, files, keys);
        if (resultCode == ResultCode.CannotConnect || resultCode == ResultCode.CommTimeOut) {
            endProgress();
            session.showStatus(LanguageManager.getMainString("CommTimedOutStatus"));
            return;
        }
        else {
            // set when a file list could not be merged and has to be fetched per application
            boolean dirty = false;
            this.setProgressPercent(100);
            StringBuilder text = new StringBuilder();
            AppInfo[] items = AppMain.controller.getOutputHandler().getApps();
            startOfFiles = ServiceRegistry.applicationLoader.getProgress();
            // Apps come from the output handler, not from the applications field.
            for (int i = 0; i < items.length; ++i) {
                AppInfo entry = items[i];
                configfiles.add(entry.getFileName());
                // Example: startOfFiles 20, 4 apps, i = 2 gives 50 percent, so 20 + 75*50/100 =
                // 57.
                percentAdj = getProgressValueFor(startOfFiles, percentOfList, (int)((double)i/(double)items.length*100.0));
                setProgressRange(ServiceRegistry.applicationLoader.getProgress(),percentAdj);
                // A script already present locally counts as done; nothing is downloaded or parsed
                // for that app.
                if (FileStore.fileExists(entry.getFileName(), StorageLocation.OTHER)) {
                    ServiceRegistry.applicationLoader.setProgress(100);
                } else {
                    boolean again2 = false;
                    StringBuilder content = new StringBuilder();
                    do {
                        again2 = false;
                        text.setLength(0);
                        keys.clear();
                        resultCode = AppMain.controller.commClient.getAppFile(entry.getFileName(), text, keys);
                        if (resultCode == ResultCode.CannotConnect || resultCode == ResultCode.CommTimeOut) {
                            session.showStatus(LanguageManager.getMainString("CommTimedOutStatus"));
                            return;
                        } else if (resultCode != ResultCode.OK) {
                            handleCommError(resultCode);
                            return;
                        }
                        if(entry.hasConfig())
                        {
                            resultCode = AppMain.controller.commClient.getConfigValues(content,entry.getAppId(),keys,entry.getConfigName());
                            if (resultCode != ResultCode.OK) {
                                handleCommError(resultCode);
                                return;
                            }
                        }
                        List<AppDownloadItem> downloadItems = entry.getDownloadItems();
                        if(downloadItems != null)
                        {
                            for(AppDownloadItem downloadItem: downloadItems)
                            {
                                resultCode = AppMain.controller.commClient.getDecisionTable(content,keys,downloadItem);
                                if (resultCode != ResultCode.OK) {
                                    handleCommError(resultCode);
                                    return;
                                }
                            }

                        }
                        // When the downloaded file list merges, the referenced files download at
                        // once and files is emptied. When it does not, dirty asks for a per-app
                        // list fetch below.
                        boolean merged = session.getRepositoryList().mergeFromString(text, files, entry.getFileName());
                        if (merged) {
                            if (session.getRepositoryList().downloadFiles(files, session, true, keys, merged, null) == ResultCode.OK) {
                                files.clear();
                                startOfFiles = ServiceRegistry.applicationLoader.getProgress();
                                // Example: startOfFiles 40, 4 apps, i = 2: (100-40)/4 = 15 by
                                // integer division, times 2 is 30, so 70.
                                this.setProgressPercent(startOfFiles + ((100 - startOfFiles)/items.length * i));
                            }
                        } else {
                            dirty = true;
                        }
                    }
                    while (again2);


                    // Config item parsing failures are logged and the sync goes on with the next
                    // step.
                    try {
                        ScriptFileCache.readLines(session, entry.getFileName(), tempArray);
                        parser.parseAll(tempArray, entry.getPromoLevel(), entry.getEnvironment(), entry.getAppId(), entry.getAppVersion());
                    } catch (Exception ex) {
                        ServiceRegistry.logger.logError(1, "Error in parsing and loading ConfigItems for App "+ entry.getAppId(), ex);
                    }

                    if (dirty)
                    {
                        keys.clear();
                        resultCode = session.getRepositoryList().fetchListForApp(entry.getFileName(), session, files, keys);
                        if (resultCode == ResultCode.CannotConnect || resultCode == ResultCode.CommTimeOut) {
                            session.showStatus(LanguageManager.getMainString("CommTimedOutStatus"));
                            return;
                        } else if (resultCode == ResultCode.UnrecognizedMessage) {
                            dirty = false;
                            break;
                        } else if (resultCode == ResultCode.DuplicateLicensedUser
                            && !AppMain.controller.isCurrentUserActive()) {
                            endProgress();
                            return;
                        }
                    }
                }
            }

            AppMain.controller.getOutputHandler().cleanupFiles();
            final int progressBase = ServiceRegistry.applicationLoader.getProgress();
            // Files gathered by per-app list fetches are downloaded in one batch, and the listener
            // moves the bar.
            if (dirty && files.size() > 0) {
                resultCode = session.getRepositoryList().downloadFiles(files, session, true, keys, false, new RepositoryList.ProgressListener()
                {
                    int progressValue = 0;
                    @Override
                    public void onProgress(double percent)
                    {
                        AppMainScreen.this.setProgressPercent(100);
                        int max = 70;
                        // With base 20 and percent 0.5 the bar moves to 20 + 70*0.5 = 55.
                        progressValue = (int)((double)progressBase + ((double) max * percent));
                        ServiceRegistry.applicationLoader.setProgressRange(ServiceRegistry.applicationLoader.getProgress(), progressValue);
                    }
                });
                if (resultCode != ResultCode.OK) {
                    endProgress();
                    return;
                }
            }
        }
        int c = ServiceRegistry.applicationLoader.getProgress();
        progressHelper.setProgressRange(c, 100);
        ProgressDialogHelper.setProgressPercent(100);
        endProgress();
    }

    /**
     * Wipes storage, drops the pending record and forces HTTPS on before copying the device name
     * and HTTPS flag into the record, so it always carries true; then it saves and logs off with
     * code 9.
     */
    private void applyCommConfig(AppRecord replacement) {
        FileStore.resetStorage(true);
        ClientSession.serverSession = null;
        AppMain.controller.deviceHandler.setHttpsComm(true);
        Intent intent = new Intent();
        replacement.setName(AppMain.controller.deviceHandler.getDeviceName());
        replacement.setShared(AppMain.controller.deviceHandler.isHttps());
        intent.putExtra("COMM_CONFIG", replacement);
        AppMain.controller.deviceHandler.save();
        handleLogoffResult(9, intent);
    }

    /**
     * Copies applications into the shared visibleApplications, preloads icons, loads menu
     * preferences and stale state, then builds a new list view and side menu each time. A null
     * applications gives an empty list.
     */
    private void refreshAppList() {
        visibleApplications.clear();
        int upper = applications != null ? applications.size() : 0;
        for (int i = 0; i < upper; ++i) {
            AppInfo ai = applications.get(i);
            visibleApplications.add(ai);
        }
        AppListUtils.buildIconMap(visibleApplications, AppMain.controller.getTypedHandler().getMenuParser(),
            AppMain.controller.getRepositoryList());
        // The chooser counts as already used only when both values are set and there is more than
        // one promo level; one level makes this false.
        final boolean firstModeSelected = (promoLevel != null && promoEnv != null) && (promoEnvironments.size() > 1);
        loadMenuPreferences();
        FileStore.loadStaleState(AppMain.controller, visibleApplications);
        appListView = AppListFactory.create(
            this, AppMain.controller.getTypedHandler().getMenuParser(),
            visibleApplications, listLayout, textSize,
            new PromoFilter(promoLevel, promoEnv, firstModeSelected),
            AppMain.controller.getRepositoryList(),
            isNotMobileClientUser(),
            refreshListener);
        sideMenu = new SideMenu(this, this);
        ImageButton msgcenter_icon = (ImageButton) findViewById(R.id.msgcenter_icon);
        if(msgcenter_icon!=null)
        msgcenter_icon.setFocusable(false);
    }

    private void openSplashScreen() {
        startActivity(new Intent(this, SplashScreen.class));
    }

    private void openNotificationCenter() {
        startActivity(new Intent(this, NotificationMessageCenterScreen.class));
    }

    /**
     * The detail screen gets the extras of the result that named the message.
     */
    private void openNotificationDetail(Intent data) {
        Intent intent = new Intent(this, NotificationMessageDetailScreen.class);
        if (data != null && data.getExtras() != null) {
            intent.putExtras(data.getExtras());
        }
        startActivity(intent);
    }

    /**
     * The position percent of the way through a span of progress points that starts at start.
     */
    private static int getProgressValueFor(int start, int span, int percent) {
        // Multiplication comes before division so small percents are kept: 20 + 75*40/100 = 20 +
        // 3000/100 = 50.
        return start + span * percent / 100;
    }

    /**
     * Cancels the message notification; onClickActivityCenterIcon and handleLogoffResult both call
     * it.
     */
    private void openNotificationCenterBanner(){
        MessageNotifier messageNotifier = new MessageNotifier(this, null);
        messageNotifier.cancel();
    }

    /**
     * Entry point for a view click; opens the chooser in normal mode, not dialog mode.
     */
    public void launchPromoEnvSelection(View view) {
        launchPromoSelection(false);
    }

    /**
     * setupAppList only calls this when the startup key matched no app, so a non-empty key here
     * means the app is not available; it is shown trimmed at the first '+'.
     */
    private void checkAppPermission() {
        String denied = AppMain.controller.getCurrentUser().getStartupAppKey();
        if (!StringUtils.isEmpty(denied)) {
            int pos = denied.indexOf('+');
            if (pos > 0) {
                denied = denied.substring(0, pos);
            }
            showErrorDialog(LanguageManager.getString(0, "ProgramName"),
                LanguageManager.getString(0, "NoPermissionToRunApp") + " " + denied);
        }
    }

    /**
     * Runs on a worker. A single Message is filled with one of three outcomes and sent once: not
     * authorized, updated, or failed. The busy flag is raised only around prepareLogin.
     */
    private void updatePermissionsTask() {
        Message msg = Message.obtain();
        msg.what = msgErrorDialog;
        if (!AppMain.controller.canPerform(MenuAction.GetUserFile)) {
            msg.obj = new DialogMessage(LanguageManager.getString(0, "UserNotAuthorized"),
                LanguageManager.getString(0, "UserNotAuthorized"));
            uiHandler.sendMessage(msg);
            return;
        }

        final ClientSession session = AppMain.controller;
        boolean oldBusy = session.commBusy;
        session.commBusy = true;
        ResultCode resultCode = session.prepareLogin(true, new StringBuilder());
        AppMain.controller.commBusy = oldBusy;
        if (resultCode == ResultCode.OK) {
            msg.obj = new DialogMessage(LanguageManager.getString(0, "PermissionUpdated"),
                LanguageManager.getString(0, "ProgramName"));
            uiHandler.sendMessage(msg);
        }
        else
        {
            msg.obj = new DialogMessage(LanguageManager.getString(0, "PermissionUpdateFailed"),
                LanguageManager.getString(0, "PermissionUpdateFailed"));
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Keeps apps whose level equals promo and whose environment equals env, where a null argument
     * matches everything. Example: promo QA and env null keep every QA app. Null or empty input
     * returns null, not an empty list.
     */
    private ArrayList<AppInfo> filterApplications(List<AppInfo> apps, String promo, String env) {
        ArrayList<AppInfo> retvi = null;
        if (apps != null && !apps.isEmpty()) {
            retvi = new ArrayList<AppInfo>();
            AppInfo ai;
            for (int i = 0; i < apps.size(); ++i) {
                ai = apps.get(i);
                if ( (promo == null || ai.getPromoLevel().equals(promo))
                    && (env == null || ai.getEnvironment().equals(env))
                )
                {
                    retvi.add(ai);
                }
            }
        }
        return (retvi);
    }

    /**
     * With refreshRequested false the list becomes empty instead of filtered; reloadAppsForPromo
     * uses this after an ErrorReply.
     */
    private void applyPromoFilter(String promo, String env) {
        // restore current applications from full application list based on promo/environment
        if (refreshRequested) {
            applications = loadFilteredApplications(promo, env);
        }else{
            applications = new ArrayList<AppInfo>();
        }
    }

    /**
     * Sorts the loader's own list in place before filtering, so later reads of getApplications
     * also see the sorted order.
     */
    private ArrayList<AppInfo> loadFilteredApplications(String promo, String env) {
        List<AppInfo> full = ServiceRegistry.applicationLoader.getApplications();
        Collections.sort(full, AppInfo.SORT_ORDER);
        ArrayList<AppInfo> retvi = filterApplications(full, promo, env);
        return (retvi);
    }

    /**
     * Returns an index only when exactly one app matches the target's id. An empty environment or
     * level on the target matches any value. A second match returns -1, as does no match; an
     * exception is logged and the result so far is returned.
     */
    private int findApplicationIndex(AppInfo target) {
        int retvi = -1;
        String env = target.getEnvironment();
        String id = target.getAppId();
        String level = target.getPromoLevel();

        int i = 0;
        try {
            while (i < applications.size()) {
                AppInfo entry = applications.get(i);
                if (id.equals(entry.getAppId())
                    && (StringUtils.isEmpty(env) || env.equals(entry.getEnvironment()))
                    && (StringUtils.isEmpty(level) || level.equals(entry.getPromoLevel()))
                ) {
                    if (retvi != -1) {
                        retvi = -1;
                        break;
                    }
                    retvi = i;
                }
                i++;
            }
        } catch (Exception e) {
            ServiceRegistry.logger.logError(1, "getApplicationAvailableInList::" + e.getMessage(), e);
        }
        return (retvi);
    }

    //this can be used in both findDefaultApplication and findSelectedApplication
    private static AppInfo findApplicationByKey(String appKey, List<AppInfo> applications) {
        // Returns the first app the matcher accepts; a key the matcher cannot parse gives null.
        AppKeyMatcher matcher = AppKeyMatcher.fromKey(appKey);
        if (matcher == null) {
            return null;
        }
        for (AppInfo candidate : applications) {
            if (matcher.matches(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Searches the loader's full list, so the default app is found even outside the current promo
     * filter.
     */
    private AppInfo findDefaultApplication() {
        List<AppInfo> allApplications = ServiceRegistry.applicationLoader.getApplications();
        return findApplicationByKey(AppMain.controller.getCurrentUser().getLogoffAppKey(), allApplications);
    }

    /**
     * Searches only the current, possibly filtered list.
     */
    private AppInfo findSelectedApplication() {
        return findApplicationByKey(AppMain.controller.getCurrentUser().getStartupAppKey(), applications);
    }

    /**
     * The OK button has no listener and simply dismisses the dialog.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(LanguageManager.getString(0, "OK"), null);
        builder.setIcon(R.drawable.dsilogo);
        builder.show();
    }

    @Override
    public boolean updateOptionsMenu(Menu menu) {
        final ClientSession session = AppMain.controller;
        String str = LanguageManager.getMainString("transmitData");
        int mc = session.queueCount;
        menu.findItem(com.brinetia.mobileclient.R.id.menu_queuetransmit).setTitle(str + " (" + Integer.toString(mc) + ")");
        if (!session.isCommEnabled()) {
            menu.setGroupEnabled(R.id.menu_group_conn_dependent, false);
        }
        else {
            menu.setGroupEnabled(R.id.menu_group_conn_dependent, true);
        }
        final ClientSession current = AppMain.controller;
        int queued = current.queueCount;
        if (queued == 0) {
            menu.findItem(com.brinetia.mobileclient.R.id.menu_queuetransmit).setEnabled(false);
        } else if (queued > 0 && current.isCommEnabled()) {
            menu.findItem(com.brinetia.mobileclient.R.id.menu_queuetransmit).setEnabled(true);
        }

        // Password change is enabled for Advanced security while communication is on, or for LDAP
        // at any time.
        if ((AppMain.controller.settings.securityMode == AuthMode.Advanced && AppMain.controller.isCommEnabled()) || AppMain.controller.settings.securityMode == AuthMode.LDAP) {
            menu.findItem(com.brinetia.mobileclient.R.id.menu_password_change).setEnabled(true);
        } else {
            menu.findItem(com.brinetia.mobileclient.R.id.menu_password_change).setEnabled(false);
        }
        if (AppMain.controller.serverConnection != null) {
            if (RememberMe.hasPasscode()) {
                // The reset item is inserted one order before About; About is added with order 16,
                // so reset gets 15 and appears just above it.
                if (menu.findItem(18) == null) {
                    menu.add(0, 18, menu.findItem(13).getOrder() - 1,
                        LanguageManager.getMainString("ResetPasscode")).setTitle(LanguageManager.getMainString("ResetPasscode"));
                }
                if (!AppMain.controller.settings.requirePasscode) {
                    menu.findItem(17).setTitle(LanguageManager.getMainString("SetPasscodeOff"));
                }
            }
            else {
                if (AppMain.controller.settings.allowPasscode) {
                    menu.findItem(17).setTitle(LanguageManager.getMainString("SetPasscodeOn"));
                }
                if (menu.findItem(18) != null) {
                    menu.removeItem(18);
                }
            }
        }
        if (ServiceRegistry.logger.isActive()){
            // Debug entries are added when the logger is active, driven by the default shared
            // preferences.
            DebugMenuBuilder.populate(menu, PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ));
        }
        return true;
    }

    @Override
    public void showTerminateSessionDialog() {
        AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(this);
        builder.setCancelable(false).setTitle(LanguageManager.getString(0, "TerminateSession"));
        builder.setIcon(R.drawable.dsilogo);
        String message =   LanguageManager.getString(0, "UserIDInUse") + " "
            + LanguageManager.getString(0, "TerminateSessionYesNo");
        builder.setMessage(message);
        builder.setPositiveButton(LanguageManager.getString(0, "Yes"),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    sessionTerminate = true;
                    synchronized (dialogLock) {
                        dialogLock.notify();
                    }
                }
            });

        builder.setNegativeButton(LanguageManager.getString(0, "No"),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    sessionTerminate = false;
                    synchronized (dialogLock) {
                        dialogLock.notify();
                    }
                }
            });
        builder.show();
    }

    @Override
    public void requestFinish() {
        Message msg = Message.obtain();
        msg.what = 777;
        uiHandler.sendMessage(msg);
    }

    @Override
    public void requestFinishIfNeeded() {
        if (AppMain.finishRequested) {
            if (AppMain.inactivityTimer != null) AppMain.inactivityTimer.stopTimer();
            while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
            }
            requestFinish();
        }
    }

    /**
     * Clears finishRequested before returning to login so the next onResume does not log off
     * again.
     */
    public void forceLogoff() {
        RememberMe.forgetUser();
        AppMain.controller.commClient.logOff();
        if (AppMain.inactivityTimer != null) AppMain.inactivityTimer.stopTimer();
        while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
        }
        AppMain.controller.logger.flush();
        AppMain.controller.resetCurrentUser();
        AppMain.controller.grid.unregister(AppMain.controller.deviceHandler.getDeviceName(),
            AppMain.controller.deviceHandler.getDeviceName());
        AppMain.finishRequested = false;
        returnToLogin();
    }

    /**
     * Returns true for each id it handles and false otherwise, so onOptionsItemSelected can fall
     * back to the default handling.
     */
    public boolean handleMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_logoff) {
            handleLogoffResult(1, null);
            return true;
        }
        if (itemId == 2) {
            performLogoffRequest();
            return true;
        }
        if (itemId == R.id.menu_setcomm) {
            return openCommConfig();
        }
        if (itemId == R.id.menu_settings_screen) {
            openScreenPreferences();
            return true;
        }
        if (itemId == R.id.menu_password_change) {
            if (!AppMain.controller.canPerform(MenuAction.ChangePassword)) {
                showErrorDialog(LanguageManager.getString(0, "ProgramName"), LanguageManager.getString(0, "UserNotAuthorized"));
                return true;
            }
            openChangePassword();
            return true;
        }
        // With refreshRequested off, sync is consumed without doing anything.
        if (itemId == R.id.menu_appsync) {
            if (refreshRequested) {
                syncApplications();
            }
            return true;
        }
        if (itemId == R.id.menu_update_permission) {
            updatePermissions();
            return true;
        }
        if (itemId == R.id.menu_queueclear) {
            final ClientSession session = AppMain.controller;
            // Clear and transmit are ignored while the session has active requests.
            if (session != null && session.activeRequests == 0) {
                initializeOutput();
            }
            return true;
        }
        if (itemId == R.id.menu_settings_trace) {
            openTracePreferences();
            return true;
        }
        if (itemId == R.id.menu_log_files) {
            openLogFiles();
            return true;
        }
        if (itemId == R.id.menu_local_db) {
            openLocalDb();
            return true;
        }
        if (itemId == R.id.menu_file_manager) {
            openFileManager();
            return true;
        }
        if (itemId == R.id.menu_device_platform) {
            loadPlatformData();
            return true;
        }
        if (itemId == 13) {
            FullWidthDialogFragment aboutDialog = new FullWidthDialogFragment();
            getSupportFragmentManager().beginTransaction().add(aboutDialog, "AboutDialog").commit();
            return true;
        }
        if (itemId == R.id.menu_queuetransmit) {
            final ClientSession session = AppMain.controller;
            if (session != null && session.activeRequests == 0) {
                transmitQueue();
            }
            return true;
        }
        // Item 17 decides by its current title: the "on" title starts passcode setup, any other
        // title clears the passcode.
        if (itemId == 17) {
            if (item.getTitle().equals(LanguageManager.getString(0, "SetPasscodeOn"))) {
                launchPasscodeEntry(10);
            } else {
                RememberMe.clearPasscode();
            }
            return true;
        }
        if (itemId == 18) {
            launchPasscodeEntry(10);
            return true;
        }
        if (itemId == 19) {
            RememberMe.clearPasscode();
            return true;
        }
        if (itemId == R.id.menu_appconfig) {
            openAppConfig();
            return true;
        }
        if (itemId == R.id.menu_barcode_settings) {
            openBarcodeSettings();
            return true;
        }
        return false;
    }

    @Override
    public boolean createOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        if (AppMain.controller.serverConnection != null) {
            if (RememberMe.hasPasscode()) {
                if (AppMain.controller.settings.requirePasscode) {
                    menu.add(0, 18, 0, LanguageManager.getMainString("ResetPasscode"))
                        .setIcon(R.drawable.menu_pin_black);
                } else {
                    menu.add(0, 17, 0, LanguageManager.getMainString("SetPasscodeOff"))
                        .setIcon(R.drawable.menu_pin_black);
                }
            } else if (AppMain.controller.settings.allowPasscode) {
                menu.add(0, 17, 0, LanguageManager.getMainString("SetPasscodeOn"))
                    .setIcon(R.drawable.menu_pin_black);
            }
        }
        menu.add(0, 13, 16, LanguageManager.getMainString("MCAbout")).setIcon(R.drawable.menu_info_black);
        if (!ServiceRegistry.logger.isHoneywellBuild() || !ScannerManager.isHoneywellAvailable()) {
            menu.removeItem(R.id.menu_barcode_settings);
        }
        setMenuTitles(menu);
        return true;
    }

    /**
     * position indexes applications. A pending commHost request passes its start parameters and
     * action to the app. resume is stored as the handle's dirty flag, and the app runs under
     * request 3.
     */
    protected void startApplicationAt(int position, boolean resume) {
        try {
            final ClientSession session = AppMain.controller;
            if (session == null) {
                showErrorDialog(LanguageManager.getString(0, "ProgramName"), "StartApplication: session == null");
                return;
            }
            AppInfo appInfo = applications.get(position);
            if (appInfo == null) {
                showErrorDialog(LanguageManager.getMainString("ProgramName"), "StartApplication: ApplicationInfo object == null");
                return;
            }
            AppInfo requested = ClientSession.commHost;
            if (requested != null) {
                appInfo.setStartParameters(requested.getStartParameters());
                appInfo.setStartAction(ClientSession.commHost.getStartAction());
            }
            session.currentHandle = new SessionHandle(appInfo);
            session.currentHandle.dirty = resume;
            // The extra goes on this activity's own intent, marking that an app was started from
            // it.
            getIntent().putExtra("ApplicationInProgress", true);
            applicationStarted = true;
            startActivityForResult(new Intent(this, ClientAppScreenImpl.class), 3);
        } catch (Exception e) {
            ServiceRegistry.logger.logError(1, "uncaught exception for startApplication", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Black);
        if (AppMain.controller == null) {
            Log.e("AppMainScreen", "Session is Null. Launching SplashScreen --");
            openSplashScreen();
        }
        else {
            // Hide the top bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            visibleApplications = new ArrayList<AppInfo>();
            refreshRequested = getIntent().getBooleanExtra("refresh_req", true);
            loadApplicationList();
            try {
                final SecurityProfile settings = AppMain.controller.settings;
                GPSMonitorService.start(this, settings.locationPollingFrequency, settings.locationReportingFrequency);
            } catch (Exception e) {
                ServiceRegistry.logger.logError(1, "Exception in Initializing GPS Service ", e);
            }
            // A push token is requested only when the logger is not active.
            if (!ServiceRegistry.logger.isActive()) {
                pushRegistrar = new PushRegistrar(this);
                pushRegistrar.requestToken();
            }
            setupSwipeRefresh();
            screenUtil = new AppMainScreenUtil(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (createOptionsMenu(menu)) {
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld()) AppMain.wakeLock.release();
        super.onDestroy();

        CookieManager.getInstance().removeAllCookie();
        if (!this.isFinishing()) {
            AppMain.controller.exiting = true;
            if (AppMain.inactivityTimer != null) AppMain.inactivityTimer.stopTimer();
            while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
            }
            AppMain.initNeeded = true;
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("AppMainScreen", "onItemClick: is Called ");
        // Uses the adapter's item id, not the row position, as the index into applications, so the
        // adapter's ids must equal those indexes.
        startApplicationAt(Math.toIntExact(((ListView) parent).getAdapter().getItemId(position)), false);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final AppInfo appInfo = applications.get(position);

        if (appInfo.isConfigurable()) {
            Intent configDialogIntent = new Intent(this, AppConfigActivity.class);
            configDialogIntent.putExtra("IS_DIALOG", true);

            Bundle bundle = new Bundle();
            bundle.putString("APP_ID", appInfo.getAppId());
            bundle.putString("APP_ENVIRONMENT", appInfo.getEnvironment());
            bundle.putString("APP_PROMO_LEVEL", appInfo.getPromoLevel());
            bundle.putString("APP_VERSION", appInfo.getVersion());
            RepositoryFile file = appInfo.iconFile;
            bundle.putString("APP_ICON", file==null? "":file.getFullName());
            bundle.putBoolean("APP_STATLE", appInfo.isStatLeEnabled());

            bundle.putString("APP_FILE_NAME", appInfo.getFileName());
            bundle.putString("APP_DESCRIPTION", appInfo.getDescription());
            bundle.putString("APP_CONFIG_VERSION", appInfo.getConfigVersion());
            new AppConfigMainFragment();
            configDialogIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AppConfigMainFragment.class.getName());
            configDialogIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            configDialogIntent.putExtras(bundle);
            startActivityForResult(configDialogIntent, 14);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppMain.inactivityTimer.touch();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sideMenu != null && sideMenu.isOpen())
            {
                sideMenu.toggle();
            }
            else if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld()) {
                AppMain.wakeLock.release();
            }
            CookieManager.getInstance().removeAllCookie();
            if (!this.isFinishing()) {
                // we are going to shutdown everything.
                AppMain.controller.exiting = true;
                if (AppMain.inactivityTimer != null) AppMain.inactivityTimer.stopTimer();
                while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
                }
                AppMain.initNeeded = true;
                finish();
                return false;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            if (sideMenu != null) sideMenu.toggle();
            return(true);
        }
        return (false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuItem(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(sideMenu != null) {
            sideMenu.dismiss();
        }
        ProgressDialogHelper.forceDismiss();
        AppMain.active = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (updateOptionsMenu(menu)) {
            return (true);
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld()) {
                AppMain.wakeLock.release();
            }
        } catch (Exception e1) {
        }
        if (pendingScanner != null) {
            pendingScanner.start();
            pendingScanner.stop();
            pendingScanner = null;
        }
        requestFinishIfNeeded();
        dismissProgress();
        AppMain.active = true;

        if (ClientSession.commHost != null) {
            checkAppInProgress();
        }
        if (ClientSession.serverSession != null) {
            handlePendingCommConfig();
        }
        updateMessageBadge();

        ImageView menuIcon = (ImageView) findViewById(R.id.ic_menu);
        if((menuIcon)!=null){
            menuIcon.setImageResource(R.drawable.ic_drawer);
            menuIcon.setFocusable(false);
        }
    }

    // Any user interaction resets the inactivity timer.
    @Override
    public void onUserInteraction() {
        if (AppMain.inactivityTimer != null) AppMain.inactivityTimer.touch();
        super.onUserInteraction();
    }

    /**
     * The footer reopens the chooser in dialog mode.
     */
    public void onClickFooter(View view) {
        launchPromoSelection(true);
    }

    /**
     * Cancels the notification before opening the message center.
     */
    public void onClickActivityCenterIcon(View view) {
        openNotificationCenterBanner();
        openNotificationCenter();
    }

    public void menuIconClicked(View view) {
        sideMenu.toggle();
    }

    /**
     * Updates the badge only in debug mode: zero hides it, and counts above 999 show "999", so
     * 1500 displays as "999".
     */
    public void updateMessageBadge()
    {
        if(AppMain.controller != null && AppMain.controller.isDebugMode()) {
            final TextView messageBadge = (TextView) findViewById(R.id.msgcenter_badge_icon);
            if (messageBadge != null) {
                if (ClientSession.badgeCount == 0) {
                    messageBadge.setVisibility(View.INVISIBLE);
                } else {
                    messageBadge.setVisibility(View.VISIBLE);
                    int count = ClientSession.badgeCount;
                    if (count > 999) {
                        messageBadge.setText("999");
                    } else {
                        messageBadge.setText(String.valueOf(count));
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extraData) {
        try {
            super.onActivityResult(requestCode, resultCode, extraData);
            if (AppMain.controller == null) {
                openSplashScreen();
            }
            if (resultCode == 9999){
                finish();
            }
            // Request 3 is an app started from the list. A FINISH_APPLICATION extra runs the
            // finish handling first; then a Logoff result logs off, with code 9 when a comm record
            // is pending and code 1 otherwise.
            if ((requestCode == 3) //return from host app
            ) {
                if (extraData != null) {
                    final boolean finish = extraData.getBooleanExtra("FINISH_APPLICATION", false);
                    if (finish) {
                        handleFinishApplication();
                    }
                }
                if (resultCode == ActivityRequest.Logoff.getCode()) {
                    final AppRecord replacement = ClientSession.serverSession;
                    if (replacement != null) {
                        ClientSession.serverSession = null;
                        replacement.setName(AppMain.controller.deviceHandler.getDeviceName());
                        replacement.setShared(AppMain.controller.deviceHandler.isHttps());
                        replacement.setKind(AppMain.controller.deviceHandler.getDeviceLicenseMode());
                        // The pending record is filled with the current name, HTTPS flag and
                        // license mode and attached to the returned intent for handleLogoffResult.
                        extraData.putExtra("COMM_CONFIG", replacement);
                        handleLogoffResult(9, extraData);
                    } else {
                        handleLogoffResult(1, null);
                    }
                }
                else if (resultCode == ActivityRequest.ForNotification.getCode()) {
                    // With exactly one unread message its detail screen opens directly; otherwise
                    // the message center opens.
                    if (AppMain.getUnreadMessageCount() == 1) {
                        openNotificationDetail(extraData);
                    } else {
                        openNotificationCenter();
                    }
                }else {
                    FileStore.loadStaleState(AppMain.controller, visibleApplications);
                    appListView.refresh();
                }
            } else if (requestCode == 4) {
                handleFinishApplication();
                if (appListView != null) appListView.refresh();
            } else if (requestCode == 5) {
                handleLogoffResult(5, null);
            } else if (requestCode == 6) {
                String selected = extraData.getStringExtra("SELECTED");
                if (selected != null && selected.length() > 0 && AppMain.controller != null
                    && !AppMain.controller.deviceHandler.getPlatformId().equals(selected)) {
                    AppMain.controller.deviceHandler.setPlatformId(selected);
                    AppMain.controller.deviceHandler.save();
                    SyncServiceClient client = AppMain.controller.commClient;
                    if (client != null) {
                        client.setPlatformName(selected);
                    }
                    loadApplicationList();
                }
            } else if (requestCode == 7) { //close AppMainscreen if session profile is changed
                // Results 8 and 9 set exactly one mode flag each, which the later code-5 call of
                // handleLogoffResult reads. Another non-zero result reloads the list only over
                // HTTPS when SYNC is set.
                if (resultCode == 8 || resultCode == 9) {
                    commTraceMode = false;
                    commConfigOnly = false;
                    if (resultCode == 8) {
                        commTraceMode = true;
                    }
                    if (resultCode == 9) {
                        commConfigOnly = true;
                    }
                    handleLogoffResult(resultCode, extraData);
                } else if (resultCode != 0) {
                    Bundle data = extraData.getExtras();
                    if (AppMain.controller.deviceHandler.isHttps()) {
                        if (data.getBoolean("SYNC")) {
                            loadApplicationList();
                        }
                    }
                }
            } else if (requestCode == 10) {
                // Result 1 from the first entry stores the passcode and opens the confirmation
                // under 11. A mismatch there clears it and restarts at 10; a match saves it.
                if (resultCode == 1) {
                    pendingPasscode = extraData.getStringExtra("PASSCODE");
                    launchPasscodeEntry(11);
                }
            } else if (requestCode == 11) {
                if (resultCode == 1) {
                    String confirmed = extraData.getStringExtra("PASSCODE");
                    if (!pendingPasscode.equals(confirmed)) {
                        pendingPasscode = null;
                        Toast.makeText(AppMainScreen.this, "Passwords do not match", Toast.LENGTH_LONG).show();
                        launchPasscodeEntry(10);
                    } else {
                        RememberMe.updatePasscode(pendingPasscode);
                    }
                }
            } else if (requestCode == 55) {
                if (resultCode == 0){
                    final SecurityProfile settings = AppMain.controller.settings;
                    GPSMonitorService.start(this, settings.locationPollingFrequency, settings.locationReportingFrequency);
                }
            } else if (requestCode == 12) {
                // Both values must be non-empty or nothing changes. The "NW" session type checks
                // the network on a worker; any other type filters locally at once.
                if (resultCode == RESULT_OK) {
                    promoLevel = extraData.getStringExtra("SEL_PROMO_LEVEL");
                    promoEnv = extraData.getStringExtra("SEL_ENV_NAME");
                    if (StringUtils.isEmpty(promoLevel) || StringUtils.isEmpty(promoEnv)) {
                        return;
                    }
                    ServiceRegistry.applicationLoader.showProgress("Loading Application List");
                    ServiceRegistry.applicationLoader.stopProgress();
                    final String protocol = AppMain.controller.getCurrentUser().getSessionType().trim();
                    if (protocol.equals("NW")) {
                        reloadAppsForPromo(promoLevel,promoEnv);
                    }else {
                        applyPromoFilter(promoLevel, promoEnv);
                        refreshAppList();
                    }
                }
            } else if (requestCode == 13) {
                if (resultCode == RESULT_OK) {
                    loadMenuPreferences();
                    // Unlike refreshAppList, this treats the chooser as used whenever both values
                    // are set, whatever the number of levels.
                    final boolean promoSelectable = promoLevel != null && promoEnv != null;
                    appListView = AppListFactory.create(
                        this, AppMain.controller.getTypedHandler().getMenuParser(),
                        visibleApplications, listLayout, textSize,
                        new PromoFilter(promoLevel, promoEnv, promoSelectable),
                        AppMain.controller.getRepositoryList(),
                        isNotMobileClientUser(),
                        refreshListener);
                    sideMenu = new SideMenu(this, this);
                }
            } else if (requestCode == 14) {
                refreshAppList();
            }
        } catch (Exception e) {
            ServiceRegistry.logger.logError(1, "Exception in OnActivityResult ", e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Context context = this.getApplication().getApplicationContext();
        if (appListView != null) {
            Display display = getWindowManager().getDefaultDisplay();
            ScreenSize screenSize = new ScreenSize(display.getWidth(),
                display.getHeight(), newConfig.orientation);
            appListView.updateItems(context, screenSize);
        }
    }

    /**
     * The background thread is told to stop here and again in the worker, which waits for it
     * before saving and flushing. AppMain.initNeeded is set as soon as the worker starts, not when it
     * ends. msgLogoffScreen closes this screen without opening the login screen.
     */
    public void performLogoffRequest() {
        AppMain.inactivityTimer.stopTimer();
        workThread = new FormBridge(new Runnable() {
            public void run() {
                AppMain.controller.logoffRequested = false;
                AppMain.controller.commClient.logOff();
                if (AppMain.inactivityTimer != null) AppMain.inactivityTimer.stopTimer();
                while (AppMain.inactivityTimer != null && AppMain.inactivityTimer.isAlive()) {
                }
                AppMain.controller.deviceHandler.save();
                AppMain.controller.logger.flush();

                AppMain.controller.resetCurrentUser();

                Message msg = Message.obtain();
                msg.what = msgLogoffScreen;
                uiHandler.sendMessage(msg);
            }
        });
        progressHelper.showProgress(LanguageManager.getString(0, "CommMsgLogoffUser"));
        workThread.start();
        AppMain.initNeeded = true;
    }

    @Override
    public boolean changeExpiredPassword() {
        return false;
    }

    @Override
    public void showMessageSafe(String text, String title) {
        ProgressDialogHelper.suspended = true;
        Message msg = Message.obtain();
        msg.what = msgErrorDialog;
        msg.obj = new DialogMessage(text, title);
        uiHandler.sendMessage(msg);
    }

    /**
     * Called from a worker thread, this posts message 8 to show the Yes/No dialog. It then blocks
     * on dialogLock until a button handler sets userAnswer and notifies. Called on the thread
     * whose id is uiThreadId, it shows nothing and returns whatever userAnswer already holds.
     */
    @Override
    public boolean askYesNoBlocking(String message, boolean suspend) {
        ProgressDialogHelper.suspended = true;
        if (Thread.currentThread().getId() != uiThreadId) {
            DialogMessage dialog = new DialogMessage(message, LanguageManager.getString(0, "ProgramName"));
            Message msg = Message.obtain();
            msg.what = 8;
            msg.obj = dialog;
            uiHandler.sendMessage(msg);

            if (dialogLock != null) {
                synchronized (dialogLock) {
                    try {
                        dialogLock.wait();
                    } catch (Exception e) {
                    }
                }
            }

        }

        return userAnswer;
    }

    /**
     * Same handshake as askYesNoBlocking, using msgCloseDialog and sessionTerminate. On the
     * uiThreadId thread it shows no dialog and returns false.
     */
    @Override
    public boolean waitForSessionTerminate() {
        if (Thread.currentThread().getId() != uiThreadId) {
            Message msg = Message.obtain();
            msg.what = msgCloseDialog;
            uiHandler.sendMessage(msg);

            //Waiting for Lock
            synchronized (dialogLock) {
                try {
                    dialogLock.wait();
                } catch (Exception e) {
                }
            }
            return sessionTerminate;
        }
        return false;
    }

    /**
     * A flagged record is applied without asking. Otherwise a non-cancelable dialog asks, with
     * wording that depends on whether a user name is set; Yes applies the record and logs off, No
     * drops the pending record.
     */
    public void confirmCommSettingsChange(final AppRecord replacement) {
        if (replacement.isFlagged()) {
            applyCommConfig(replacement);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false).setTitle(LanguageManager.getString(0, "ProgramName"));
            if (!AppMain.controller.getCurrentUser().hasUserName()) {
                builder.setMessage(LanguageManager.getMainString("CommSettingChangedBeforeLogin"));
            }
            else {
                builder.setMessage(LanguageManager.getMainString("CommSettingChanged"));
            }
            builder.setCancelable(false).setPositiveButton(LanguageManager.getMainString("Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    applyCommConfig(replacement);
                }
            });
            builder.setNegativeButton(LanguageManager.getMainString("No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    ClientSession.serverSession = null;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
