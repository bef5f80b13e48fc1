/*
 * Keeps one progress dialog for the whole application in static fields and drives it from any
 * thread. showProgressDialogFull and hideProgressDialog act directly on the main looper and
 * otherwise post messages 25 and 26 to dialogHandler, which runs runShowProgressDialog or
 * dismissProgressDialog. Progress percents are mapped into the range set by setProgressRange
 * before they reach the dialog. While communication is flagged as running, a thread started with
 * the dialog polls the sync client's timeout and posts message 28 to progressHandler to advance
 * the bar. The activity is held weakly and set through the constructor, which has to run before
 * any dialog is shown.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.DialogContract;
import com.brinetia.mobileclient.ui.DiscreteSpinnerDialog;
import com.brinetia.mobileclient.ui.ThemedProgressDialog;

import app.definition.FormBridge;
import app.language.LanguageManager;
import util.ServiceRegistry;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Static utility class for managing progress dialogs and comm activity display.
 * Provides thread-safe (via Handler + UI thread) show/hide/update of progress dialogs.
 */
public class ProgressDialogHelper
{
    private static DialogContract dialog;
    /**
     * Weak reference, so the helper does not keep a finished activity alive; each construction
     * replaces it, so the latest instance's activity is used.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Holds the already mapped position, not a percent; reset to 0 on each show.
     */
    private static int progress = 0;
    /**
     * progressMin and progressMax bound what scaleProgress produces; they start at 0 and 100, so a
     * percent maps to itself until setProgressRange changes them.
     */
    private static int progressMin;
    private static int progressMax = 100;
    /**
     * Set while a dialog is wanted; showProgressAfterResume and the unhide message act only while
     * it is true.
     */
    public static Boolean showRequested = false;
    /**
     * When true, showProgressAfterResume does nothing.
     */
    public static boolean suspended = false;
    /**
     * message, indeterminate, cancelable and progressStyle copy the last show request so
     * showProgressAfterResume and showDefaultProgress can reuse them.
     */
    private static String message = new String();
    private static boolean indeterminate = false;
    private static boolean cancelable = false;
    /**
     * Style 3 selects DiscreteSpinnerDialog; any other value selects ThemedProgressDialog.
     */
    private static int progressStyle = 1;
    /**
     * While true, showing the dialog starts the timeout poller and commTimeoutLoop keeps running.
     */
    private static boolean commRunning;
    private static FormBridge commThread;
    private static boolean asyncPending = false;
    /**
     * Shared by both updater runnables: set when one is posted to the UI thread and cleared when
     * it runs, so calls made while one is queued only store their value.
     */
    private static boolean updateScheduled = false;

    public ProgressDialogHelper(Activity activity)
    {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Update comm timeout display.
     */
    static void pollCommTimeout()
    {
        commTimeoutLoop();
    }

    /**
     * Create styled alert builder.
     */
    public static AlertDialog.Builder createAlertBuilder(Context ctxt)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ctxt, R.style.Base_Theme_AppCompat_Light_Dialog_Alert));
        builder.setIcon(R.drawable.dsilogo);
        return builder;
    }

    /**
     * Scale progress by percentage.
     */
    public static int scaleProgress(int pct)
    {
        // Integer mapping of a percent into progressMin..progressMax, multiplying before dividing:
        // with min 20 and max 80, 50% gives 20 + 60*50/100 = 50.
        return progressMin + (progressMax - progressMin) * pct/100;
    }

    /**
     * Update progress bar position.
     */
    public static void setProgressPercent(int newProgress)
    {
        // The stored value is the mapped position, so comparing against it skips updates that
        // would not move the bar.
        newProgress = scaleProgress(newProgress);

        if(progress != newProgress) {
            progress = newProgress;
            final DialogContract d = dialog;
            if (d != null) {
                // Only ThemedProgressDialog gets bar updates here; the spinner dialog is left
                // alone.
                if (d instanceof ThemedProgressDialog) {
                    if (d.isShowing()) {
                        Activity act = AppMain.currentActivity;
                        // Without a current activity the update runs on this thread at once;
                        // otherwise at most one update is queued to the UI thread.
                        if (act == null) {
                            progressUpdater.run();
                        } else if (!updateScheduled) {
                            updateScheduled = true;
                            act.runOnUiThread(progressUpdater);
                        }
                    }
                }
            }
        }
    }

    public static boolean isCommRunning() { return commRunning; }

    private static void logError(String msg)
    {
        if(AppMain.controller!=null) {
            String txt = String.format(Locale.getDefault(), "", "DialogHelper", msg);
            AppMain.controller.logger.trace(app.cache.SessionTracer.TraceCategory.Operations, txt);
        }
    }

    /**
     * Minimal class for packing parameters needed to display a progress dialog.
     */
    private class ProgressParams
    {
        /**
         * Set when the request went through dialogHandler rather than being run directly on the
         * main thread.
         */
        public boolean postedAsync;
        String messageText;
        boolean indeterminate;
        boolean cancelable;
        int     style;

        public ProgressParams(String msg, boolean indeterminate,
                              boolean cancelable, int progressStyle, boolean postedAsync)
        {
            this.messageText  = msg;
            this.indeterminate  = indeterminate;
            this.cancelable    = cancelable;
            this.style = progressStyle;
            this.postedAsync = postedAsync;
        }
        /**
         * Empty params, used for dismiss requests that carry no settings.
         */
        public ProgressParams() { postedAsync = false; }
    }

    // Updates message text.
    // Main thread only
    private static Runnable messageUpdater = new Runnable() {
        @Override
        public void run() {
            updateScheduled = false;
            // Skipped when the dialog was dismissed or dropped before the runnable ran.
            if(dialog!=null && dialog.isShowing())
                dialog.setMessage(message);
        }
    };

    // Updates progress bar position:
    // Main thread only
    private static Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateScheduled = false;
            DialogContract d = dialog;
            if(d!=null && d.isShowing()) {
                d.setProgress(scaleProgress(progress));
            }
        }
    };

    /**
     * Main thread routine that actually displays the progress dialog.
     */
    public static void runShowProgressDialog(ProgressParams params)
    {
        synchronized (showRequested) {
            if (dialog == null) {
                // An existing dialog is reused, so its kind stays whatever the style was when it
                // was created; only style 3 creates the spinner dialog.
                if(params.style == 3)
                    dialog = new DiscreteSpinnerDialog(activityRef.get());
                else
                    dialog = new ThemedProgressDialog(activityRef.get());
            }
            dialog.setProgressStyle(params.style);
            dialog.setTitle(LanguageManager.getString(0, "ProgramName"));
            dialog.setIcon(activityRef.get().getDrawable(R.drawable.dsilogo));
            // If the message cannot be set, the dialog is dismissed and dropped instead of being
            // shown half set up.
            try {
                dialog.setMessage(params.messageText);
            } catch (Exception ex) {
                dismissProgressDialog(params);
                return;
            }
            dialog.setIndeterminate(params.indeterminate);
            dialog.setCancelable(params.cancelable);
            dialog.setOwnerActivity(activityRef.get());
            if(!dialog.isShowing())dialog.show();
            // A fresh poller thread is started for each show while communication is flagged as
            // running; it ends when commRunning turns false.
            if (isCommRunning()) {

                commThread = new FormBridge(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pollCommTimeout();
                        } catch (Exception ex) {
                        }
                    }
                });
                commThread.start();
            }
            dialog.show();
            // asyncPending is cleared only for requests that came through the handler, matching
            // where showProgressDialogFull set it.
            if(params.postedAsync) // set when the request was posted through the handler
                asyncPending = false;
        }
    }

    /**
     * Handler is used to set onscreen values from thread.
     */
    final public static Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            switch(inputMessage.what){
                case 29: // unhide progress bar
                try {
                    synchronized (showRequested) {
                        if (showRequested && dialog != null) {
                            if(dialog.isShowing())dialog.show();
                        }
                    }
                } catch (Exception ex) {
                    logError("Error in handleMessage:UNHIDE_PROGRESS_BAR " + ex.getMessage());
                }
                break;
                case 28: // increment progress bar
                try {
                    // obj is the Integer percent posted by commTimeoutLoop; it is mapped into the
                    // current range like any other percent.
                    setProgressPercent((int)inputMessage.obj);
                } catch (Exception ex) {
                    logError("Error in handleMessage:INCREMENT_PROGRESS_BAR " + ex.getMessage());
                }
            }
        }
    };

    /**
     * Handler is used to display progress dialog from thread.
     */
    final public static Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            switch(inputMessage.what){
                case 25: // show progress dialog
                try {
                    ProgressParams params = (ProgressParams)inputMessage.obj;
                    runShowProgressDialog(params);
                } catch (Exception ex) {
                    logError("Error in handleMessage:SHOW_PROGRESS_DIALOG " + ex.getMessage());
                }
                break;
                case 26: // dismiss progress dialog
                try {
                    // Clearing commRunning lets the timeout poller's loop end when the dialog is
                    // dismissed.
                    commRunning = false;
                    ProgressParams params = (ProgressParams)inputMessage.obj;
                    dismissProgressDialog(params);
                } catch (Exception ex) {
                    logError("Error in handleMessage:DISMISS_PROGRESS_DIALOG " + ex.getMessage());
                }
                break;
            }
            // Drops the reference to the params once the message is handled.
            inputMessage.obj = null;
        }
    };


    /**
     * Show progress dialog, once activity has resumed.
     */
    public static void showProgressAfterResume()
    {
        synchronized (showRequested) {
            // Nothing happens unless a show was requested and the helper is not suspended; the
            // dialog is then rebuilt from the stored settings.
            if(showRequested && !suspended) {
                if (dialog == null) {
                    if(progressStyle == 3)
                        dialog = new DiscreteSpinnerDialog(activityRef.get());
                    else
                        dialog = new ThemedProgressDialog(activityRef.get());
                }
                dialog.setProgressStyle(progressStyle);
                dialog.setTitle(LanguageManager.getString(0, "ProgramName"));
                try {
                    dialog.setMessage(message);
                } catch (Exception ex) {
                    logError("Error in runShowProgressDialogAfterResume:setMessage " + ex.getMessage());
                    return;
                }

                dialog.setIndeterminate(indeterminate);
                dialog.setCancelable(cancelable);
                dialog.setOwnerActivity(activityRef.get());
                if(!dialog.isShowing())dialog.show();
                // progress already holds a mapped position, so it is passed to the dialog
                // unchanged.
                dialog.setProgress(progress);
                if(isCommRunning()) {

                    commThread = new FormBridge(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            pollCommTimeout();
                        } catch (Exception ex) {
                            logError("Error in runShowProgressDialogAfterResume:updateCommTimeOut " + ex.getMessage());
                        }
                    } });
                    commThread.start();
                }
            }
        }
    }

    /**
     * Dismisses the dialog and clears the application's active flag.
     */
    public static void forceDismiss()
    {
        // Also marks the application inactive, which the other dismiss paths do not do.
        AppMain.active = false;
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            dialog.setIcon(null);
            dialog = null;
        }
    }

    private static void commTimeoutLoop()
    {
        long startTime = System.nanoTime();
        while(commRunning) {
            // An interrupt from setCommRunning ends the sleep early so the loop re-checks
            // commRunning.
            try { Thread.sleep(2000); } catch (InterruptedException e) { /* Allow termination */ }
            if(commRunning) {
                int nSecs = ServiceRegistry.syncServiceClient.getTimeoutSeconds();
                // A timeout of zero or less sends nothing, since no percent can be computed from
                // it.
                if(nSecs>0) {
                    // Whole seconds, truncated: with a 30 s timeout, 6 s elapsed gives 20%, and
                    // the value can exceed 100 once the timeout has passed.
                    long elapsedTime = (System.nanoTime() - startTime)/1000000000;
                    int pctComplete = (int)((elapsedTime / (double)nSecs) * 100);
                    // A spinner dialog shows no bar, so nothing is sent for it; with no dialog at
                    // all the message is still sent.
                    if (dialog!= null && !(dialog instanceof ThemedProgressDialog))
                        continue;

                    Message msg = Message.obtain();
                    msg.what = 28; // increment progress bar
                    msg.obj = pctComplete;
                    progressHandler.sendMessage(msg);
                }
            }
        }
    }

    public static void dismissProgressDialog(ProgressParams params) {
        try {
            // Nothing to do when no dialog exists, so a repeated dismiss request ends here.
            if (dialog == null) return;
            if (dialog.isShowing())
                dialog.dismiss();
            dialog.setIcon(null);
            dialog = null;
        } catch (Exception ex) {
            // A dialog that failed to dismiss (its activity gone) cannot be shown again.
            dialog = null;
            logError(String.format(Locale.getDefault(), "Error in stopProgress %s ", ex.getMessage()));
        }
    }

    public void hideProgressDialog()
    {
        synchronized (showRequested) {
            showRequested = false;
            Message msg = Message.obtain();
            msg.what = 26; // dismiss progress dialog
            ProgressParams pm = new ProgressParams();
            msg.obj = pm;
            // On the main looper the dialog is dismissed at once; from other threads the request
            // goes through dialogHandler, which also clears commRunning.
            if(Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
                commRunning = false;
                pm.postedAsync = false;
                dismissProgressDialog(pm);
            }
            else {
                pm.postedAsync = true;
                dialogHandler.sendMessage(msg);
            }
        }
    }

    public int getProgress() { return progress; }

    public int interpolate(int from, int to, int pct) {
      // Same mapping as scaleProgress with explicit bounds: from 10 to 30 at 50% gives 20.
      return from + (to - from)* pct/100;
    }

    public void setCommRunning(boolean bRunning)
    {
        // Stopping interrupts the poller so it leaves its two-second sleep, then this call loops
        // until that thread has ended.
        if(!bRunning && commThread!=null && commThread.isAlive()) commThread.interrupt();
        commRunning = bRunning;
        while (!bRunning) {
            if(commThread==null || !commThread.isAlive()) break;
        }

        // The reached position becomes the new lower bound: at progress 40 with max 100, a later
        // 50% maps to 70.
        setProgressRange(getProgress(), progressMax);
    }

    public void setMessage(String msg)
    {
        // Stored even when no dialog is showing, so the next show or resume uses it.
        message = msg;
        DialogContract d = dialog;
        if(d!=null && d.isShowing()) {
            Activity act = AppMain.currentActivity;
            if (act == null) {
                messageUpdater.run();
            } else if (!updateScheduled) {
                updateScheduled = true;
                act.runOnUiThread(messageUpdater);
            }
        }
    }

    public void setProgressRange(int min, int max)
    {
        progressMin = min;
        progressMax = max;
    }

    public void showDefaultProgress()
    {
       // Reuses the last message with style 3, the spinner dialog.
       showProgressDialogFull(message, true, false, 3);
    }

    public void showProgress(String msg)
    {
        // Style 0 selects ThemedProgressDialog.
        showProgressDialogFull(msg, true, false, 0);
    }

    // Display progress dialog:
    public void showProgressDialogFull(String msg, boolean indeterminate,
                                        boolean cancelable, int progressStyle)
    {
        // Any current dialog is dismissed first. Off the main thread, both requests go through
        // dialogHandler in order, so the dismiss is handled before the show.
        hideProgressDialog();
        synchronized (showRequested) {
            showRequested = true;
            // A new show starts the bar at zero.
            progress = 0;
            message = msg;
            ProgressDialogHelper.indeterminate = indeterminate;
            ProgressDialogHelper.cancelable = false;
            ProgressDialogHelper.progressStyle = progressStyle;
            Message message = Message.obtain();
            message.what = 25; // show progress dialog
            ProgressParams pm = new ProgressParams(msg, indeterminate, false, progressStyle, false);
            message.obj = pm;

            // On the main looper the dialog is built and shown before this returns; elsewhere
            // message 25 is queued behind the dismiss request, and asyncPending stays set until
            // runShowProgressDialog handles it.
            if(Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
                pm.postedAsync = false;
                asyncPending = false;
                runShowProgressDialog(pm);
            }
            else {
                pm.postedAsync = true;
                asyncPending = true;
                dialogHandler.sendMessage(message);
            }
        }
    }
}
