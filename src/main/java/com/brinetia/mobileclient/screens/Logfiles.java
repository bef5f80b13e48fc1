/*
 * Shows a two-item list for copying logs to the SD card. Tapping an item shows a progress message
 * and starts a FormBridge that runs either the error-log copy or the trace-log copy off the list's
 * click handler. Both copies end in showCopyStatus, which puts the copied and total counts into a
 * localized alert. Key presses and user interaction reset the shared inactivity timer, and Back
 * closes the screen.
 */
package com.brinetia.mobileclient.screens;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.definition.FormBridge;
import app.drawing.FileStore;
import app.language.LanguageManager;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import java.util.ArrayList;

import util.IntBox;
import util.StringUtils;

/** This screen allows the user to copy error logs and trace logs to the SD card. */
public class Logfiles extends MCActivity
{
//--------------------------------
    // Holds the message and title of the alert shown to the user
    private class AlertContent
    {
        public String message;
        public String title;

        public AlertContent(String m, String t)
        {
            message = m;
            title = t;
        }
    }

//--------------------------------
    // Copies the error log files to the SD Card. Runs in a thread.
    private void copyErrorLogFiles()
    {
        // The total reported later is names.length, so every name counts toward it whether or not
        // anything is saved for it.
        String[] names = AppMain.controller.logWriter.getLogNames();
        int copied = 0;
        for (int i = 0; i < names.length; i++)
        {
            ArrayList<String> lines = AppMain.controller.logWriter.readLog(names[i]);
            // An empty log is not saved and not counted as copied. For example, with 3 names of
            // which one is empty and two save successfully, copied is 2 against a total of 3,
            // which triggers the SD-card failure prefix.
            if (lines.size() > 0)
            {
                if (FileStore.saveLines(lines, names[i]))
                    copied++;
            }
        }

        showCopyStatus(copied, names.length, "CopyingErrorLogFilesStatusMess");
    }

    //--------------------------------
    // Copies the trace log files to the SD Card. Runs in a thread.
    private void copyTraceLogFiles()
    {
        IntBox total = new IntBox(0);
        // The returned value is used as the copied count, and the count left in total is used as
        // the total.
        int copied = AppMain.controller.logger.countTraceFiles(total);
        showCopyStatus(copied, total.count, "CopyingTraceLogFilesStatusMess");
    }

    //--------------------------------
    /** Display alert message to user for return status when trying to copy log files to
        the SD Card. */
    private void showCopyStatus(int filesCopied, int totalFiles, String idName)
    {
        String[] params = new String[2];
        // The placeholder order is total first, then copied. For total 4 and copied 3, params is
        // {"4", "3"}, and the localized text decides where each appears.
        params[0] = String.valueOf(totalFiles);
        params[1] = String.valueOf(filesCopied);

        String message = StringUtils.formatPlaceholders(LanguageManager.getMainString(idName), params);
        // Any shortfall, even one file, puts the SD-card failure text in front of the status
        // message, separated by two spaces.
        if (filesCopied < totalFiles)
            message = LanguageManager.getMainString("CannotWriteToSDCard") + "  " + message;

        AlertContent alert = new AlertContent(message, LanguageManager.getMainString("ProgramName"));
        showMessageSafe(alert.message, alert.title);
    }


    //---------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_files);

        // The order of these items fixes the positions checked in the click handler: 0 copies
        // error logs and 1 copies trace logs.
        String[] menuItems = new String[2];
        menuItems[0] = LanguageManager.getMainString("CopyErrorFilesToSDCard");
        menuItems[1] = LanguageManager.getMainString("CopyTraceFilesToSDCard");

        ListView lv = (ListView) findViewById(R.id.logFilesListView);

        lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, menuItems));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
                // The outer activity is captured so the Runnable can call its private copy
                // methods.
                final Logfiles parent = Logfiles.this;

                // The progress message is shown before the copy starts; the copy path itself only
                // calls showCopyStatus.
                showProgress(LanguageManager.getMainString("CopyingToSD"));
                if (position == 0)
                {
                    new FormBridge(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            parent.copyErrorLogFiles();
                        }
                    }).start();
                }
                else if (position == 1)
                {
                    new FormBridge(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            parent.copyTraceLogFiles();
                        }
                    }).start();
                }
            }
        });
    }

    //---------------------------------------------------------
    //	BACK CLOSES THIS SCREEN
    //---------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The timer is touched for every key, including keys this method does not handle.
        AppMain.inactivityTimer.touch();
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.finish();
            return true;
        }
        // Any key other than Back is reported as not handled.
        return false;
    }

    //----------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        // This check runs on every resume, so it also applies when returning from another screen.
        requestFinishIfNeeded();
    }

    //---------------------------------------------
    @Override
    public void onUserInteraction()
    {
        // While AppMain.inactivityTimer is null, both the touch and the super call are skipped.
        if (AppMain.inactivityTimer != null)
        {
            AppMain.inactivityTimer.touch();
            super.onUserInteraction();
        }
    }

}
