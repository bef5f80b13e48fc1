package com.brinetia.mobileclient.appsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.brinetia.mobileclient.R;

/**
 * Provides the methods used to display the settings for the Hamburger Settings Menu to the user.
 * 
 */
public class AppSettingsActivity extends AppCompatActivity {

    /**
     * The options menu.
     */
    private static Menu optionsMenu;

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar's custom view and its parent Toolbar are set up here, so this has to run
        // after super.onCreate and before the views below are touched.
        super.onCreate(savedInstanceState);

        // Replace the default action bar content with a custom view.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Inflate custom toolbar title background image.
        View tbView = getLayoutInflater().inflate(R.layout.app_settings_title_bar, null);
        // Add new title to toolbar.
        getSupportActionBar().setCustomView(tbView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // adjust toolbar to be full screen.
        Toolbar parent = (Toolbar) tbView.getParent();
        parent.setContentInsetsAbsolute(0,0);

    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //--this is passed down to the fragments...
        optionsMenu = menu;

        // The menu is stored in a static field before it is inflated because MenuSwitchFragment
        // reads it. That fragment is only reached through the settings fragment started below, so
        // the menu always exists by then.
        getMenuInflater().inflate(R.menu.main_menu, optionsMenu);

        //--now start the fragment...
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, new MenuSettingsFragment());
        ft.commit();

        // Returning false keeps the menu from being shown. Its items only serve as the source list
        // for the switches in MenuSwitchFragment.
        return false;
    }

    /**
     * Controls the fragment that is used to choose menu content display.
     * 
     */
    public static class MenuSwitchFragment extends PreferenceFragmentCompat {
        //-----------------------------------|
        //-- MENU ITEM SELECTION FRAGMENT  --|
        //-----------------------------------|
        /**
         * The shared preferences for the Hamburger menu display.
         */
        private SharedPreferences preferences = null;

        /** {@inheritDoc} */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            SwitchPreferenceCompat swPref;
            String prefId;
            Context themedContext = getActivity();

            // The screen is built in code rather than from XML, because its switches depend on
            // whatever items the menu holds.
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(themedContext));

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = themedContext.getTheme();
            theme.resolveAttribute(R.attr.preferenceTheme, typedValue, true);
            // The switches are created with the theme named by preferenceTheme so they are styled
            // like the other preferences.
            Context contextThemeWrapper = new ContextThemeWrapper(themedContext, typedValue.resourceId);

            MenuItem mi;
            if (optionsMenu == null) {
                // A restored fragment can run before the activity has built its menu.
                optionsMenu = new PopupMenu(themedContext, new View(themedContext)).getMenu();
                getActivity().getMenuInflater().inflate(R.menu.main_menu, optionsMenu);
            }
            int sz = optionsMenu.size();
            // This must be the same default store that the switches' keys are read from below.
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            // One switch per menu item, keyed by the item's id.
            for (int ii = 0; ii < sz; ii++) {
                mi = optionsMenu.getItem(ii);
                if (mi != null) {
                    // Each switch is keyed by the menu item id as text, so an item with id 42 is
                    // stored under key "42".
                    prefId = String.valueOf(mi.getItemId());

                    swPref = new SwitchPreferenceCompat(contextThemeWrapper);
                    swPref.setTitle(mi.getTitle());
                    swPref.setIcon(mi.getIcon());
                    swPref.setKey(prefId);
                    // A missing key reads as true, so every menu item starts switched on until the
                    // user turns it off.
                    swPref.setChecked(preferences.getBoolean(prefId, true)); // default to on

                    getPreferenceScreen().addPreference(swPref);
                }
            }
        }//-- END Method --//
    }

    /**
     * Controls the fragment that is used to customize menu display.
     *
     */
    public static class MenuSettingsFragment

            extends PreferenceFragmentCompat

            implements Preference.OnPreferenceClickListener {
        //-----------------------------------------|
        //--       SETTINGS MAIN FRAGMENT        --|
        //-----------------------------------------|

        /**
         * The menu preference.
         */
        Preference menuPreference = null;

        /** {@inheritDoc} */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.appsettings);

            // The key "menusettings" must exist in R.xml.appsettings. Otherwise findPreference
            // gives null and the next line throws.
            menuPreference = findPreference("menusettings");
            menuPreference.setOnPreferenceClickListener(this);
        }

        /** {@inheritDoc} */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean rc = false;

            // Only the "menusettings" preference is handled; a click on any other preference
            // returns false.
            if ("menusettings".equals(preference.getKey())) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(android.R.id.content, new MenuSwitchFragment());
                ft.addToBackStack("settings");
                ft.commit();

                rc = true;
            }

            return rc;
        }
    }

}
