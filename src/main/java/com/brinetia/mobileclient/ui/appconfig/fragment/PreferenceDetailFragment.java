/*
 * Shows a detail screen for one preference and saves its value. readArguments copies the help
 * text, preference key and title from the fragment arguments into fields; initViews shows the
 * title and help text; the save methods write a string or boolean under that key in the default
 * shared preferences. readArguments must run before initViews and the save methods, since they
 * read the fields it fills.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

import util.ServiceRegistry;
import util.StringUtils;

public class PreferenceDetailFragment extends Fragment {
    private String detailTitle;
    private TextView titleTextView;
    private String helpText;
    private TextView helpTextView;
    private String selectedPreference;


    /**
     * The title view is used without a check, but the help view may be absent from the layout, so
     * it is set only when found.
     */
    protected void initViews(View view){
        titleTextView = (TextView)view.findViewById(R.id.pref_detail_title);
        titleTextView.setText(detailTitle);
        helpTextView = (TextView)view.findViewById(R.id.config_help_text);
        if (helpTextView != null) {
           helpTextView.setText(helpText);
        }
    }

    protected void readArguments(){
        BaseBundle args = getArguments();
        // Each missing argument defaults to an empty string; with no arguments at all, the fields
        // stay null.
        if (args != null) {
            // get the arguments
            helpText = args.getString("HELP_TEXT", "");
            selectedPreference = args.getString("SELECTED_PREF", "");
            detailTitle = args.getString("DETAIL_TITLE", "");
        }
    }
    /**
     * An empty key is logged and nothing is written; commit writes synchronously, so the value is
     * stored before the method returns.
     */
    protected void saveStringPreference(String value){
        if (StringUtils.isEmpty(selectedPreference)){
            ServiceRegistry.logger.logError(1, "Error in Saving Preference :: KEY IS EMPTY OR NULL **********", new Exception("Error in Saving Preference . Key is empty or null"));
            return;
        }
        // The progress message goes through logError at level 2 with no exception.
        ServiceRegistry.logger.logError(2, "Saving Preference-----" + selectedPreference, null);
        SharedPreferences.Editor editor = PreferenceManager.
                getDefaultSharedPreferences(AppMain.appContext).edit();
        editor.putString(selectedPreference,  value);
        editor.commit();
    }
    /**
     * Same key check and write path as the string save, but stores a boolean.
     */
    protected void saveBooleanPreference(boolean value){
        if (StringUtils.isEmpty(selectedPreference)){
            ServiceRegistry.logger.logError(1, "Error in Saving Preference :: KEY IS EMPTY OR NULL **********", new Exception("Error in Saving Preference . Key is empty or null"));
            return;
        }
        ServiceRegistry.logger.logError(2, "Saving Preference-----" + selectedPreference, null);
        SharedPreferences.Editor editor = PreferenceManager.
                getDefaultSharedPreferences(AppMain.appContext).edit();
        editor.putBoolean(selectedPreference, value);
        editor.commit();
    }
}
