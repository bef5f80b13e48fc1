/*
 * Replicates the local database from a server environment in three steps chained through
 * callbacks. startDbReplication records full or partial mode and, when the device is enabled, runs
 * GetEnvironmentsTask to fetch the environment list into envListText. Its onPostExecute calls
 * chooseEnvironment, which either replicates the only environment directly or asks the user to
 * pick one. ReplicationTask then fetches the database file for pendingEnv and reports the outcome
 * through the session. All state lives in static fields, so a second call made while a run is in
 * progress overwrites the mode and environment the first one reads.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import app.license.ResultCode;
import app.language.LanguageManager;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import session.ClientSession;

import java.util.ArrayList;

import util.LongBox;
import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;

import app.cache.SessionTracer;

public class DbReplication
{
    /**
     * Filled by getEnvironmentList with environment names separated by '|'.
     */
    private static StringBox envListText = new StringBox();
    private static boolean replicating = false;
    /**
     * Environment to replicate; null until the user taps an item in the choice dialog, and read by
     * ReplicationTask on its background thread.
     */
    private static String pendingEnv;

    /**
     * Set by startDbReplication; it picks Full or Partial in getDbFile, in the progress text and
     * in the completion message.
     */
    private static boolean fullReplication = false;
    /**
     * Kept in a field so the single-choice listener can map a tapped index back to its name.
     */
    private static CharSequence[] envNames;

    private static void chooseEnvironment()
    {
        // Cleared first so that pressing Yes without tapping an item is detected and ends the run
        // instead of replicating.
        pendingEnv = null;
        // A '|' means several environments came back: "A|B" shows a dialog listing A and B, while
        // "A" is replicated at once without asking.
        if(envListText.text.contains("|")) {
            envNames = StringUtils.split(envListText.text, '|');
            final AlertDialog.Builder builder = ProgressDialogHelper.createAlertBuilder(AppMain.currentActivity);
            // Not cancelable, so the dialog closes only through Yes or No, each of which either
            // starts replication or hides the progress display.
            builder.setCancelable(false)
                   .setTitle(LanguageManager.getMainString("ChooseEnvDlg"));
            builder.setPositiveButton(LanguageManager.getMainString("Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if(pendingEnv!=null) {
                                // execute runs ReplicationTask.onPreExecute on this thread before
                                // returning, so its progress-range and comm settings are applied
                                // before showReplicationStart shows the progress display again.
                                startReplication();
                                dialog.cancel();
                                showReplicationStart();
                            }
                            else {
                                dialog.cancel();
                                ServiceRegistry.applicationLoader.hideProgress();
                            }
                        }
                     })
                   .setNegativeButton(LanguageManager.getMainString("No"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                     dialog.cancel();
                                     ServiceRegistry.applicationLoader.hideProgress();
                                }
            });
            // -1 preselects no item, which keeps pendingEnv null until the user taps one.
            builder.setSingleChoiceItems(envNames, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int option) {
                            pendingEnv = (String)envNames[option];
                        }
                     });
            Dialog dlg = builder.create();
            // The progress display from the environment fetch is hidden so it does not sit over
            // the choice dialog.
            ServiceRegistry.applicationLoader.hideProgress();
            dlg.show();
        }
        else {
            // The whole text is the single environment name; the progress display from the fetch
            // stays up and carries on into ReplicationTask.
            pendingEnv = envListText.text;
            DbReplication.startReplication();
        }
    }

    private static void logError(String msg, Exception ex)
    {
        // Only the logger entry gets the prefix; the session trace receives the bare message.
        String txt = String.format("LocalDBReplication : %s", msg);
        AppMain.controller.logger.trace(SessionTracer.TraceCategory.Operations, msg);
        // Also used for progress notes with a null exception, so not every entry written through
        // here is a failure.
        ServiceRegistry.logger.logError(2, txt, ex);
    }

    /**
     * Runs the database download for pendingEnv off the main thread and shows the outcome through
     * the session that started it.
     */
    private static class ReplicationTask extends AsyncTask<Void, Void, String> {

        ClientSession owner;
        ReplicationTask(ClientSession owner) {
            this.owner = owner;
        }

        // Before the tasks execution
        protected void onPreExecute() {
            MCActivity act = AppMain.currentActivity;
            // Passes the current progress as the lower bound and 80 as the upper bound for this
            // phase.
            act.setProgressRange(act.getProgress(), 80);
            AppMain.currentActivity.setCommRunning(false);
        }
        // Called to do the task
        protected String doInBackground(Void... voids) {
            String res = "";
            LongBox size = new LongBox();
            // Returns error text, which onPostExecute treats as success when empty; size receives
            // the replicated size for the log line.
            res = ServiceRegistry.localDbManager.getDbFile(fullReplication, pendingEnv, size);
            logError(String.format("Completed %s DBRep for environment %s . Replicated Size is %d",
                                   (fullReplication?"Full":"Partial"), pendingEnv, size.value), null);
            return res;
        }
        // Called when the task has completed
        protected void onPostExecute(String errMsg)
        {
            ServiceRegistry.applicationLoader.hideProgress();
            String cap = "";
            // An empty result means success: the caption becomes the program name and the message
            // names Full or Partial completion; otherwise the returned text is shown under an
            // Error caption.
            if(StringUtils.isEmpty(errMsg)) {
                cap = LanguageManager.getMainString("ProgramName");
                errMsg = fullReplication?LanguageManager.getMainString("CompleteFullRep"):
                                         LanguageManager.getMainString("CompletePartRep");
            }
            else
                cap = LanguageManager.getMainString("Error");
            owner.showMessage(errMsg, cap);
        }
    }

    /**
     * Fetches the environment list into envListText off the main thread, then hands control to
     * chooseEnvironment or shows why the fetch failed.
     */
    private static class GetEnvironmentsTask extends AsyncTask<Void, Void, ResultCode> {

        ClientSession owner;
        GetEnvironmentsTask(ClientSession owner) {
            this.owner = owner;
        }

        // Before the tasks execution
        protected void onPreExecute() {
            replicating = true;
            showReplicationStart();
            AppMain.currentActivity.setCommRunning(true);
            // The fetch phase uses progress range 0 to 20 and starts at zero; ReplicationTask
            // later takes the reached position as its lower bound.
            AppMain.currentActivity.setProgressRange(0,20);
            AppMain.currentActivity.setProgressPercent(0);
        }
        // Called to do the task
        protected ResultCode doInBackground(Void ... voids)
        {
            ResultCode result;
            logError("Getting Environments", null);
            ArrayList<String> arrLog = new ArrayList<String>();
            //Use commClient service to send request.
            result = owner.commClient.getEnvironmentList(envListText, arrLog);
            return result;
        }
        // Called when the task has completed
        protected void onPostExecute(ResultCode result)
        {
            // A connection failure gets its own message; every other non-OK code gets the generic
            // environment-list error. Both hide the progress display and end the run.
            if (result == ResultCode.CannotConnect) {
                ServiceRegistry.applicationLoader.hideProgress();
                String msg = LanguageManager.getMainString("CommCannotConnectStatus");
                owner.showMessage(msg, LanguageManager.getMainString("Error"));
            } else if (result != ResultCode.OK) {
                ServiceRegistry.applicationLoader.hideProgress();
                String msg = LanguageManager.getMainString("LocalDB_CantGetEnvList");
                owner.showMessage(msg, LanguageManager.getMainString("Error"));
            } else {
                logError("Environments for DBRep "+envListText, null);
                // onPostExecute runs on the main thread, which chooseEnvironment needs because it
                // builds and shows a dialog.
                DbReplication.chooseEnvironment();
            }
        }
    }

    private static void startReplication()
    {
        // Always uses AppMain.controller as the owner that receives the result message.
        new ReplicationTask(AppMain.controller).execute();
    }

    public static void startDbReplication(boolean aFull)
    {
        ClientSession owner = AppMain.controller;
        // Stored before any task starts because both tasks and the choice dialog read it later.
        fullReplication = aFull;
        try {
            // With the device disabled no task runs and only a notice is shown.
            if(owner.deviceHandler.isEnabled())
                new GetEnvironmentsTask(owner).execute();
            else
                owner.showMessage(LanguageManager.getMainString("CommNotEnabled"), LanguageManager.getMainString("ProgramName"));
        }
        catch (Exception ex) {
            logError("Exception in DBReplication ", ex);
            // Rethrown after logging so the caller still sees the failure.
            throw ex;
        }
    }

    private static void showReplicationStart()
    {
        // Text chosen by fullReplication; shown both when the fetch starts and after an
        // environment is picked in the dialog.
        String msg = fullReplication?LanguageManager.getMainString("PerformFullRep"):
                                     LanguageManager.getMainString("PerformPartRep");
        ServiceRegistry.applicationLoader.showProgress(msg);
    }
}
