package com.brinetia.mobileclient.appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.SignedIn.idleUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appsettings.AppSettingsActivity;
import com.brinetia.mobileclient.screens.PlatformConfig;
import com.brinetia.mobileclient.screens.Prefs;
import com.brinetia.mobileclient.screens.ScreenPreferenceDialog;
import com.brinetia.mobileclient.screens.ScreenPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPopupMenu;

import server.PlatformServer;
import server.SignedIn;
import session.ClientSession;

/** The settings screens that AppMainScreenTest does not open: each shows its values and saves what the app then uses. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private PlatformServer server;
    private File data;

    @Before
    public void signIn() throws Exception {
        data = SignedIn.dataCopy();
        // The server's platform list (GetPlatforms): a root platform with two below it.
        Files.write(new File(data, "files/GetPlatforms.txt").toPath(), "Brinetia!East!West".getBytes("UTF-8"));
        server = SignedIn.alice(data);
        SignedIn.onAppList();
    }

    @After
    public void stop() {
        AppMain.inactivityTimer.stopTimer();
        server.stop();
    }

    private static AppMainScreen openAppList() throws InterruptedException {
        AppMainScreen screen = Robolectric.buildActivity(AppMainScreen.class).setup().get();
        idleUntil(() -> AppMainScreenTest.texts(screen.getWindow().getDecorView(), new ArrayList<>()).contains("Orders"));
        return screen;
    }

    @Test
    public void gridRowsDialogShowsTheRowsAndResizesTheSessionsScreen() throws Exception {
        AppMainScreen screen = openAppList();
        shadowOf(screen).clickMenuItem(R.id.menu_settings_screen);
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        ScreenPreferences prefs = Robolectric.buildActivity(ScreenPreferences.class, open).setup().get();
        ScreenPreferenceDialog rows = (ScreenPreferenceDialog) prefs.findPreference("screen_rows_preference");
        rows.performClick(prefs.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) rows.getDialog();
        EditText input = dialog.findViewById(R.id.timepicker_input);
        int before = AppMain.controller.deviceHandler.getScreenRows();
        assertEquals(String.valueOf(before), input.getText().toString());

        input.setText(String.valueOf(before + 5));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 5, AppMain.controller.deviceHandler.getScreenRows());
        assertEquals(before + 5, AppMain.controller.grid.getRows());
    }

    @Test
    public void platformChosenFromTheMenuIsKeptAsTheDevicesPlatform() throws Exception {
        AppMainScreen screen = openAppList();
        Intent open = platformListIntent(screen);
        PlatformConfig config = Robolectric.buildActivity(PlatformConfig.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = config.getExpandableListView();
        List<String> shown = AppMainScreenTest.texts(list, new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Brinetia", "East", "West")));

        // The user ticks West and goes back.
        View row = rowOf(list, "West");
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        assertTrue(((CheckBox) row.findViewById(R.id.check1)).isChecked());
        config.onBackPressed();
        assertTrue(config.isFinishing());
        shadowOf(screen).receiveResult(open, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        assertEquals("West", AppMain.controller.deviceHandler.getPlatformId());
    }

    @Test
    public void platformTickedStaysTickedWhenTheListIsScrolled() throws Exception {
        // A platform list longer than the screen.
        StringBuilder platforms = new StringBuilder("Brinetia");
        for (int i = 1; i <= 40; i++) {
            platforms.append(String.format("!Site%02d", i));
        }
        Files.write(new File(data, "files/GetPlatforms.txt").toPath(), platforms.toString().getBytes("UTF-8"));
        AppMainScreen screen = openAppList();
        Intent open = platformListIntent(screen);
        PlatformConfig config = Robolectric.buildActivity(PlatformConfig.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = config.getExpandableListView();
        View row = rowOf(list, "Site02");
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        assertTrue(((CheckBox) row.findViewById(R.id.check1)).isChecked());

        // The user scrolls down the list and back up: rows that leave the screen show the next platforms.
        for (int i = 0; i < 10; i++) {
            list.scrollListBy(row.getHeight());
        }
        for (int i = 0; i < 10; i++) {
            list.scrollListBy(-row.getHeight());
        }
        assertTrue(((CheckBox) rowOf(list, "Site02").findViewById(R.id.check1)).isChecked());
        assertFalse(((CheckBox) rowOf(list, "Site03").findViewById(R.id.check1)).isChecked());
        config.onBackPressed();
        assertTrue(config.isFinishing());
        assertEquals("Site02", shadowOf(config).getResultIntent().getStringExtra("SELECTED"));
    }

    /** Opens the platform list from the app list's menu: the intent the screen starts for it. */
    private static Intent platformListIntent(AppMainScreen screen) throws InterruptedException {
        shadowOf(screen).clickMenuItem(R.id.menu_device_platform);
        Intent[] open = new Intent[1];
        idleUntil(() -> {
            IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(PlatformConfig.class.getName())) {
                open[0] = next.intent;
            }
            return open[0] != null;
        });
        return open[0];
    }

    /** The row of the platform list that shows this name. */
    private static View rowOf(ExpandableListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.platformId)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    @Test
    public void newCommunicationsChoiceIsWhatTheSessionReads() {
        // Nothing in the app opens Prefs (it has a manifest entry only), so the test starts it.
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        CheckBoxPreference newComms = (CheckBoxPreference) prefs.findPreference("newCommsPref");
        assertFalse(newComms.isChecked());
        assertFalse(ClientSession.isNewCommsEnabled());
        newComms.performClick(prefs.getPreferenceScreen());
        assertTrue(newComms.isChecked());
        assertTrue(ClientSession.isNewCommsEnabled());
    }

    @Test
    public void menuItemSwitchedOffIsLeftOutOfTheAppListsMenu() throws Exception {
        // Nothing in the app opens AppSettingsActivity (it has a manifest entry only), so the test starts it.
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        main.findPreference("menusettings").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat switches = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        SwitchPreferenceCompat fileManager = switches.findPreference(String.valueOf(R.id.menu_file_manager));
        assertTrue(fileManager.isChecked());
        fileManager.performClick();
        assertFalse(fileManager.isChecked());

        AppMainScreen screen = openAppList();
        screen.menuIconClicked(screen.findViewById(R.id.ic_menu));
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertFalse(menu.findItem(R.id.menu_file_manager).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings_screen).isVisible());
    }
}
