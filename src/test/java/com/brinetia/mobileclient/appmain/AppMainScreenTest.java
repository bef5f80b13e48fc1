package com.brinetia.mobileclient.appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import android.widget.Spinner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.content.Intent;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.screens.NotificationMessageCenterScreen;
import com.brinetia.mobileclient.screens.ScreenPreferences;
import app.definition.AppInfo;
import app.drawing.FileStore;
import app.cache.StorageLocation;
import com.brinetia.mobileclient.screens.PromoLevelConfig;
import com.brinetia.mobileclient.screens.TracePreferences;
import app.cache.SessionTracer.TraceCategory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import server.PlatformServer;
import server.SignedIn;
import static server.SignedIn.idleUntil;

/** The app list: signed in to the server stand-in, AppMainScreen lists the user's apps. */
@RunWith(RobolectricTestRunner.class)
public class AppMainScreenTest {

    private PlatformServer server;
    File data;

    @Before
    public void signIn() throws Exception {
        data = SignedIn.dataCopy();
        server = SignedIn.alice(data);
        SignedIn.onAppList();
    }

    @After
    public void stop() {
        AppMain.inactivityTimer.stopTimer();
        server.stop();
    }

    public static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private AppMainScreen openAppList() throws InterruptedException {
        AppMainScreen screen = Robolectric.buildActivity(AppMainScreen.class).setup().get();
        View root = screen.getWindow().getDecorView();
        idleUntil(() -> texts(root, new ArrayList<>()).contains("Orders"));
        return screen;
    }

    @Test
    public void listsTheUsersAppsInEachViewModeTheSettingsOffer() throws Exception {
        AppMainScreen screen = openAppList();
        List<String> shown = texts(screen.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Orders") && shown.contains("Inspections"));
        assertNotNull(screen.findViewById(R.id.apps));

        for (String mode : new String[] {"SmallIcons", "LargeIcons", "List"}) {
            // Screen settings, opened from the menu, save the style; the list is rebuilt with it.
            shadowOf(screen).clickMenuItem(R.id.menu_settings_screen);
            Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
            ScreenPreferences prefs = Robolectric.buildActivity(ScreenPreferences.class, open).setup().get();
            ListPreference style = (ListPreference) prefs.findPreference("app_menu_view_preference");
            style.setValue(mode);
            assertEquals(mode, AppMain.controller.deviceHandler.getAppMenuLayout().name());
            prefs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent());
            idleUntil(() -> texts(screen.getWindow().getDecorView(), new ArrayList<>()).contains("Orders"));
            shown = texts(screen.getWindow().getDecorView(), new ArrayList<>());
            assertTrue(mode + " " + shown, shown.contains("Orders") && shown.contains("Inspections"));
            assertEquals(mode, mode.equals("List"), screen.findViewById(R.id.apps) != null);
            assertEquals(mode, !mode.equals("List"), screen.findViewById(R.id.pager) != null);
        }
    }

    @Test
    public void titleBarIconsAndFooterDoWhatTheirHandlersDo() throws Exception {
        AppMainScreen screen = openAppList();
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.ic_menu).performClick();
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        screen.findViewById(R.id.msgcenter_icon).performClick();
        assertEquals(NotificationMessageCenterScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The footer reopens the promotion level choice as a dialog, its text as the full screen.
        screen.findViewById(R.id.app_main_footer).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().hasExtra("DIALOG_MODE"));
        screen.findViewById(R.id.footerText).performClick();
        assertFalse(shadowOf(screen).getNextStartedActivity().hasExtra("DIALOG_MODE"));
        // The refresh icon reloads the list from the server.
        Files.write(new File(data, "apps.txt").toPath(), java.util.Collections.singletonList(
                "users=alice\tid=Audit\tname=Audit\tkind=Android\tver=1.0\tenv=DEV\tpromo=PROD\tenabled=Y"),
                java.nio.file.StandardOpenOption.APPEND);
        screen.findViewById(R.id.app_menu_refresh).performClick();
        idleUntil(() -> texts(screen.getWindow().getDecorView(), new ArrayList<>()).contains("Audit"));
        assertTrue(texts(screen.getWindow().getDecorView(), new ArrayList<>()).contains("Audit"));
    }

    @Test
    public void traceSettingsOpenFromTheMenuAndTheSessionTracesWhatIsChosen() throws Exception {
        AppMainScreen screen = openAppList();
        shadowOf(screen).clickMenuItem(R.id.menu_settings_trace);
        Intent open = shadowOf(screen).getNextStartedActivity();
        TracePreferences trace = Robolectric.buildActivity(TracePreferences.class, open).setup().get();
        CheckBoxPreference sql = (CheckBoxPreference) trace.findPreference("trace_sql_oper_key");
        assertEquals(AppMain.controller.logger.isCategoryEnabled(TraceCategory.SQL), sql.isChecked());
        sql.setChecked(!sql.isChecked());
        assertEquals(sql.isChecked(), AppMain.controller.logger.isCategoryEnabled(TraceCategory.SQL));
    }

    /** The Survey row's "not on this device" badge. */
    private static boolean badgeShown(AppMainScreen screen) {
        ListView list = screen.findViewById(R.id.apps);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row, new ArrayList<>()).contains("Survey")) {
                return row.findViewById(R.id.stale_app_badge_icon).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("Survey not listed");
    }

    /** Launches Survey from the list into ClientAppScreenImpl, which fetches it; hands its result back. */
    private File runSurvey(AppMainScreen screen) throws Exception {
        ListView list = screen.findViewById(R.id.apps);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AppInfo) list.getAdapter().getItem(i)).getName().equals("Survey")) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ClientAppScreenImpl.class.getName(), started.getComponent().getClassName());
        assertEquals("Survey", AppMain.controller.currentHandle.getName());
        File local = new File(FileStore.getFullPath(AppMain.controller,
                AppMain.controller.currentHandle.getForm().getFileName(), StorageLocation.OTHER));
        Robolectric.buildActivity(ClientAppScreenImpl.class, started).setup();
        idleUntil(local::exists);
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("FINISH_APPLICATION", true));
        shadowOf(Looper.getMainLooper()).idle();
        return local;
    }

    @Test
    public void anAppDownloadsShowsAsInstalledAndUpdatesToTheServersNewerVersion() throws Exception {
        AppMainScreen screen = openAppList();
        assertTrue(badgeShown(screen));
        File first = runSurvey(screen);
        assertTrue(first.getName(), first.exists() && first.getName().contains("+1.0."));
        assertFalse(badgeShown(screen));

        // The server now holds version 1.1; a pull-to-refresh shows it as not yet on the device.
        File apps = new File(data, "apps.txt");
        String list = new String(Files.readAllBytes(apps.toPath()), "UTF-8");
        Files.write(apps.toPath(), list.replace("id=Survey\tname=Survey\tkind=Android\tver=1.0", "id=Survey\tname=Survey\tkind=Android\tver=1.1").getBytes("UTF-8"));
        Files.copy(new File(data, "files/Survey+PROD+DEV+1.0.device").toPath(), new File(data, "files/Survey+PROD+DEV+1.1.device").toPath());
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_layer);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idleUntil(() -> badgeShown(screen));
        assertTrue(badgeShown(screen));
        File second = runSurvey(screen);
        assertTrue(second.getName(), second.exists() && second.getName().contains("+1.1."));
        assertFalse(badgeShown(screen));
    }

    @Test
    public void anAppWhoseSharedFilesCannotBeStoredDoesNotRun() throws Exception {
        // The shared repository gains a wire; on the device a folder stands where the wire goes.
        Files.write(new File(data, "repository/intro.wire").toPath(), "<wire/>".getBytes("UTF-8"));
        new File(FileStore.getFullPath(AppMain.controller, "intro.wire", StorageLocation.OTHER)).mkdirs();
        AppMainScreen screen = openAppList();
        ListView list = screen.findViewById(R.id.apps);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AppInfo) list.getAdapter().getItem(i)).getName().equals("Survey")) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        ClientAppScreenImpl app = Robolectric.buildActivity(ClientAppScreenImpl.class, started).setup().get();
        idleUntil(app::isFinishing);
        assertTrue(app.isFinishing());
    }

    @Test
    public void syncDeletesAnAppTheServerNoLongerLists() throws Exception {
        AppMainScreen screen = openAppList();
        File survey = runSurvey(screen);
        assertTrue(survey.exists());
        // The server drops Survey; the other apps' files are there for the sync to fetch.
        File apps = new File(data, "apps.txt");
        List<String> kept = new ArrayList<>();
        for (String line : Files.readAllLines(apps.toPath())) {
            if (!line.contains("id=Survey")) {
                kept.add(line);
                String id = line.replaceAll(".*\tid=([^\t]*)\t.*", "$1");
                Files.write(new File(data, "files/" + id + "+PROD+DEV+1.0.device").toPath(), (id + "\n").getBytes("UTF-8"));
            }
        }
        Files.write(apps.toPath(), kept);
        shadowOf(screen).clickMenuItem(R.id.menu_appsync);
        idleUntil(() -> !survey.exists());
        assertFalse(survey.exists());
    }

    @Test
    public void promotionLevelChoiceFiltersTheList() throws Exception {
        // With apps in two promotion levels the app list asks which one to show.
        Files.write(new File(data, "apps.txt").toPath(), java.util.Collections.singletonList(
                "users=alice\tid=Audit\tname=Audit\tkind=Android\tver=1.0\tenv=DEV\tpromo=QA\tenabled=Y"),
                java.nio.file.StandardOpenOption.APPEND);
        AppMainScreen screen = Robolectric.buildActivity(AppMainScreen.class).setup().get();
        Intent[] open = new Intent[1];
        idleUntil(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(PromoLevelConfig.class.getName())) {
                open[0] = next.intent;
            }
            return open[0] != null;
        });
        PromoLevelConfig config = Robolectric.buildActivity(PromoLevelConfig.class, open[0]).setup().get();
        Spinner levels = config.findViewById(R.id.spinnerPromoLevel);
        assertEquals(2, levels.getCount());
        for (int i = 0; i < levels.getCount(); i++) {
            if (levels.getItemAtPosition(i).equals("QA")) {
                levels.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        config.findViewById(R.id.btnApply).performClick();
        assertEquals("QA", AppMain.controller.deviceHandler.getPromoLevel());
        shadowOf(screen).receiveResult(open[0], shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(screen.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Audit") && !shown.contains("Orders"));
    }

    @Test
    public void localDbFromTheSideMenuShowsItsDialogWithTheMenuClosed() throws Exception {
        AppMainScreen screen = openAppList();
        screen.menuIconClicked(screen.findViewById(R.id.ic_menu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().performIdentifierAction(R.id.menu_local_db, 0));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment localDb = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("LocalDB");
        assertTrue(localDb.getDialog().isShowing());
        assertFalse(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
    }
}
