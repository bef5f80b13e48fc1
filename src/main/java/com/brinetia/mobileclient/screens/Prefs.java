/*
 * Loads the preference screen from XML and attaches click listeners to the newCommsPref and
 * newScalePref entries.
 */
package com.brinetia.mobileclient.screens;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.brinetia.mobileclient.R;

public class Prefs extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        Preference newComms = findPreference("newCommsPref");
        newComms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                // Each listener returns the preference's stored boolean, defaulting to false, as
                // its click result; under the Android contract, true marks the click as handled.
                return PreferenceManager.getDefaultSharedPreferences(Prefs.this).getBoolean("newCommsPref", false);
            }
        });

        Preference newScale = findPreference("newScalePref");
        newScale.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                return PreferenceManager.getDefaultSharedPreferences(Prefs.this).getBoolean("newScalePref", false);
            }
        });
    }
}
