/*
 * Shows and edits the screen-grid and app-menu display settings and copies each change into the
 * controller's deviceHandler. onCreate inflates the preference XML, binds each preference by key,
 * sets summaries from deviceHandler, selects the current list indexes, and applies localized
 * titles and entries. Between onResume and onPause the activity listens on the default shared
 * preferences. Each change is mapped to a PreferenceKey, applied to deviceHandler (and to the grid
 * for rows and columns), shown in the summary, and then saved. onPause also records this class as
 * the last activity, and onResume closes the screen when a comm host or server session exists.
 */
package com.brinetia.mobileclient.screens;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import app.drawing.FileStore;
import app.language.LanguageManager;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.appmain.applist.TextSize;
import com.brinetia.mobileclient.appmain.applist.ViewMode;

import session.ClientSession;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Screen Preference Activity
 */
@SuppressWarnings("deprecation")
public class ScreenPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private PreferenceCategory        gridCategory;

    private PreferenceCategory        menuCategory;

    private ScreenPreferenceDialog    colsDialog;

    private ScreenPreferenceDialog    rowsDialog;

    private ScreenPreferenceDialog    textSizeDialog;

    private ListPreference            fontPreference;

    private FontPreviewPreference     fontPreview;

    private ListPreference            menuStyle;

    private ListPreference            menuTextSize;

    /**
     * These maps give each enum value its position in the list entries; the positions must match
     * the entry order built in setTitles.
     */
    private Map<ViewMode, Integer>    iconStyleIndex;

    private Map<TextSize, Integer>    textSizeIndex;

    /**
     * Keyed by the enum's toString, which is how summaries look up the display titles.
     */
    private HashMap<String, String>   iconStyleTitles;

    private HashMap<String, String>   textSizeTitles;

    private void initTitleMaps() {

        iconStyleTitles = new HashMap<String, String>();
        iconStyleTitles.put(ViewMode.Default.toString(), LanguageManager.getMainString("AppMenuDefaultIcon"));
        iconStyleTitles.put(ViewMode.List.toString(), LanguageManager.getMainString("AppMenuIconList"));
        iconStyleTitles.put(ViewMode.SmallIcons.toString(), LanguageManager.getMainString("AppMenuSmallIcon"));
        iconStyleTitles.put(ViewMode.LargeIcons.toString(), LanguageManager.getMainString("AppMenuLargeIcon"));

        textSizeTitles = new HashMap<String, String>();
        textSizeTitles.put("Default", LanguageManager.getMainString("AppMenuDefaultText"));
        textSizeTitles.put("Small", LanguageManager.getMainString("AppMenuSmallText"));
        textSizeTitles.put("Medium", LanguageManager.getMainString("AppMenuMediumText"));
        textSizeTitles.put("Large", LanguageManager.getMainString("AppMenuLargeText"));
    }

    /**
     * The stored font name is turned into an enum name by uppercasing it and replacing spaces with
     * underscores, so "Sans Serif" becomes SANS_SERIF and then Typeface.SANS_SERIF. A name with no
     * matching constant makes valueOf throw IllegalArgumentException.
     */
    protected static Typeface toTypeface(final String itemTypeface) {

        FontFamily fontFamily = FontFamily.valueOf(itemTypeface.toUpperCase(Locale.US).replaceAll(" ", "_"));
        Typeface typeface = Typeface.DEFAULT;

        switch (fontFamily) {
            case DEFAULT:
                typeface = Typeface.DEFAULT;
                break;
            case SERIF:
                typeface = Typeface.SERIF;
                break;
            case SANS_SERIF:
                typeface = Typeface.SANS_SERIF;
                break;
            case MONOSPACE:
                typeface = Typeface.MONOSPACE;
                break;
        }
        return typeface;
    }

    /**
     * The casts assume each key in screenpreferences is declared with the matching preference
     * type.
     */
    private void bindPreferences() {

        gridCategory = (PreferenceCategory) findPreference("screen_settings_header");

        rowsDialog = (ScreenPreferenceDialog) findPreference("screen_rows_preference");
        colsDialog = (ScreenPreferenceDialog) findPreference("screen_cols_preference");
        textSizeDialog = (ScreenPreferenceDialog) findPreference("text_size_preference");
        fontPreference = (ListPreference) findPreference("text_font_preference");
        fontPreview = (FontPreviewPreference) findPreference("sample_font");

        menuCategory = (PreferenceCategory) findPreference("app_menu_settings_header");

        menuStyle = (ListPreference) findPreference("app_menu_view_preference");
        menuTextSize = (ListPreference) findPreference("app_menu_text_size_preference");
    }

    private void setIndexes() {

        iconStyleIndex = new HashMap<ViewMode, Integer>();
        iconStyleIndex.put(ViewMode.Default, 0);
        iconStyleIndex.put(ViewMode.List, 1);
        iconStyleIndex.put(ViewMode.SmallIcons, 2);
        iconStyleIndex.put(ViewMode.LargeIcons, 3);

        // The layout reported by deviceHandler picks the index, for example SmallIcons selects
        // entry 2.
        menuStyle.setValueIndex(iconStyleIndex.get(AppMain.controller.deviceHandler.getAppMenuLayout()));

        textSizeIndex = new HashMap<TextSize, Integer>();
        textSizeIndex.put(TextSize.Default, 0);
        textSizeIndex.put(TextSize.Small, 1);
        textSizeIndex.put(TextSize.Medium, 2);
        textSizeIndex.put(TextSize.Large, 3);

        menuTextSize.setValueIndex(textSizeIndex.get(AppMain.controller.deviceHandler.getAppMenuTextSize()));
    }

    /**
     * update summaries while launching or resume
     */
    private void updateSummaries() {

        if (rowsDialog != null) {
            rowsDialog.setSummary(Integer.toString(AppMain.controller.deviceHandler.getScreenRows()));
        }
        if (colsDialog != null) {
            colsDialog.setSummary(Integer.toString(AppMain.controller.deviceHandler.getScreenCols()));
        }
        if (textSizeDialog != null) {
            textSizeDialog.setSummary(Integer.toString(AppMain.controller.deviceHandler.getAppFontHeight()));
        }
        if (fontPreference != null) {
            fontPreference.setSummary(AppMain.controller.deviceHandler.getAppFontName());
        }

        // The title maps are built here, so they exist before the summary lookups below and before
        // onSharedPreferenceChanged first runs after onResume.
        initTitleMaps();

        if (menuStyle != null) {
            menuStyle.setSummary(iconStyleTitles.get(AppMain.controller.deviceHandler.getAppMenuLayout().toString()));
        }
        if (menuTextSize != null) {
            menuTextSize.setSummary(textSizeTitles.get(AppMain.controller.deviceHandler.getAppMenuTextSize().toString()));
        }
    }

    private void setTitles() {

        gridCategory.setTitle(LanguageManager.getMainString("DisplayGridSettings"));

        rowsDialog.setTitle(LanguageManager.getMainString("DisplayGridRows"));
        rowsDialog.setDialogTitle(LanguageManager.getMainString("DisplayGridRows"));

        colsDialog.setTitle(LanguageManager.getMainString("DisplayGridCols"));
        colsDialog.setDialogTitle(LanguageManager.getMainString("DisplayGridCols"));

        textSizeDialog.setTitle(LanguageManager.getMainString("DisplayGridFontSize"));
        textSizeDialog.setDialogTitle(LanguageManager.getMainString("DisplayGridFontSize"));

        fontPreference.setTitle(LanguageManager.getMainString("DisplayGridFont"));
        fontPreference.setDialogTitle(LanguageManager.getMainString("DisplayGridFont"));

        menuCategory.setTitle(LanguageManager.getMainString("AppMenuSettings"));

        menuStyle.setTitle(LanguageManager.getMainString("AppMenuStyle"));
        menuStyle.setDialogTitle(LanguageManager.getMainString("AppMenuStyle"));

        menuTextSize.setTitle(LanguageManager.getMainString("AppMenuTextSize"));
        menuTextSize.setDialogTitle(LanguageManager.getMainString("AppMenuTextSize"));

        // The entry order here (default, list, small, large) must match iconStyleIndex and
        // textSizeIndex.
        CharSequence[] menuEntries = new CharSequence[4];
        menuEntries[0] = LanguageManager.getMainString("AppMenuDefaultIcon");
        menuEntries[1] = LanguageManager.getMainString("AppMenuIconList");
        menuEntries[2] = LanguageManager.getMainString("AppMenuSmallIcon");
        menuEntries[3] = LanguageManager.getMainString("AppMenuLargeIcon");
        menuStyle.setEntries(menuEntries);

        CharSequence[] textEntries = new CharSequence[4];
        textEntries[0] = LanguageManager.getMainString("AppMenuDefaultText");
        textEntries[1] = LanguageManager.getMainString("AppMenuSmallText");
        textEntries[2] = LanguageManager.getMainString("AppMenuMediumText");
        textEntries[3] = LanguageManager.getMainString("AppMenuLargeText");
        menuTextSize.setEntries(textEntries);
    }

    private void saveLastActivity() {

        // Committed synchronously to the FileStore preferences, not to the default shared
        // preferences watched by this activity.
        SharedPreferences.Editor editor = FileStore.getPreferences().edit();
        editor.putString("lastActivity", getClass().getName());
        editor.commit();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Order matters: binding needs the inflated hierarchy, updateSummaries builds the title
        // maps, and setIndexes and setTitles use the bound fields. The listener is not registered
        // until onResume, so values written by setIndexes do not reach onSharedPreferenceChanged.
        addPreferencesFromResource(R.xml.screenpreferences);
        bindPreferences();

        updateSummaries();

        setIndexes();

        setTitles();

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        AppMain.inactivityTimer.touch();
        // Back returns RESULT_OK with an empty intent. Other keys
        // return false so default handling continues, and every key press counts as user activity.
        final int BACK_BUTTON_PRESS = KeyEvent.KEYCODE_BACK;
        if (keyCode == BACK_BUTTON_PRESS) {
            final Intent retData = new Intent();
            setResult(RESULT_OK, retData);
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {

        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {

        super.onPause();
        // Because of this, changes made while the screen is paused are not applied to
        // deviceHandler.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        saveLastActivity();

    }

    @Override
    protected void onResume() {

        super.onResume();
        // If either static session field is set, the screen is closed, but the rest of onResume
        // still runs.
        if (ClientSession.commHost != null || ClientSession.serverSession != null) {
            finish();
        }
        MCActivity.handleNotificationIntent(this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        // The preference key is uppercased to find its constant, so "screen_rows_preference"
        // becomes SCREEN_ROWS_PREFERENCE.
        PreferenceKey prefKey = PreferenceKey.valueOf(key.toUpperCase(Locale.US));

        switch (prefKey) {
            case SCREEN_ROWS_PREFERENCE:
                // Used only when the key is missing: 16 rows, 30 columns and text size 16.
                final int screenRowsPreference = sharedPreferences.getInt(key, 16);
                if (rowsDialog != null) {
                    rowsDialog.setSummary(String.valueOf(screenRowsPreference));
                }
                AppMain.controller.deviceHandler.setScreenRows(screenRowsPreference);
                // The grid gets rows and columns read back from deviceHandler, not the raw
                // preference value.
                AppMain.controller.grid.pushScreen(AppMain.controller.deviceHandler.getScreenRows(),
                        AppMain.controller.deviceHandler.getScreenCols());
                break;
            case SCREEN_COLS_PREFERENCE:
                final int screenColsPreference = sharedPreferences.getInt(key, 30);
                if (colsDialog != null) {
                    colsDialog.setSummary(String.valueOf(screenColsPreference));
                }
                AppMain.controller.deviceHandler.setScreenCols(screenColsPreference);
                AppMain.controller.grid.pushScreen(AppMain.controller.deviceHandler.getScreenRows(),
                        AppMain.controller.deviceHandler.getScreenCols());
                break;
            case TEXT_SIZE_PREFERENCE:
                final int textSize = sharedPreferences.getInt(key, 16);
                if (textSizeDialog != null) {
                    textSizeDialog.setSummary(String.valueOf(textSize));
                }
                fontPreview.setTextSize(textSize);

                AppMain.controller.deviceHandler.setAppFontHeight(textSize);
                break;
            case TEXT_FONT_PREFERENCE:
                final String textFont = sharedPreferences.getString(key, "Default");
                if (fontPreference != null) {
                    fontPreference.setSummary(textFont);
                }
                fontPreview.setTypeface(ScreenPreferences.toTypeface(textFont));

                AppMain.controller.deviceHandler.setAppFontName(textFont);
                break;
            case APP_MENU_VIEW_PREFERENCE:
                final String iconStyle = sharedPreferences.getString(key, ViewMode.Default.toString());

                // The raw string is handed to deviceHandler, and the summary then uses the layout
                // it reports back, so the summary shows the layout actually stored.
                AppMain.controller.deviceHandler.setAppMenuLayout(iconStyle);
                if (menuStyle != null) {
                    menuStyle.setSummary(iconStyleTitles.get(AppMain.controller.deviceHandler.getAppMenuLayout().toString()));
                }
                break;
            case APP_MENU_TEXT_SIZE_PREFERENCE:
                final String menuTextSizeVal = sharedPreferences.getString(key, TextSize.Default.toString());

                AppMain.controller.deviceHandler.setAppMenuTextSize(menuTextSizeVal);
                if (menuTextSize != null) {
                    menuTextSize.setSummary(textSizeTitles.get(AppMain.controller.deviceHandler.getAppMenuTextSize().toString()));
                }
                break;
            default:
                break;
        }
        // deviceHandler is saved after every change, whichever branch ran.
        AppMain.controller.deviceHandler.save();
    }

    /**
     * Each constant is a preference key in uppercase, as looked up in onSharedPreferenceChanged.
     */
    private enum PreferenceKey {
        SCREEN_ROWS_PREFERENCE,
        SCREEN_COLS_PREFERENCE,
        TEXT_SIZE_PREFERENCE,
        TEXT_FONT_PREFERENCE,
        APP_MENU_VIEW_PREFERENCE,
        APP_MENU_TEXT_SIZE_PREFERENCE;
    }

    /**
     * Each constant is a font name in uppercase with spaces written as underscores, as built by
     * toTypeface.
     */
    private enum FontFamily {
        DEFAULT,
        SERIF,
        SANS_SERIF,
        MONOSPACE;
    }
}
