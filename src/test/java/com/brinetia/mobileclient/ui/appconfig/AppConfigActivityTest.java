package com.brinetia.mobileclient.ui.appconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.ui.appconfig.activity.AppConfigActivity;
import com.brinetia.mobileclient.ui.appconfig.fragment.AppConfigMainFragment;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSITextPreference;

import app.cache.StorageLocation;
import app.config.AppConfigDataSource;
import app.config.ConfigLoader;
import app.drawing.FileStore;
import app.definition.AppInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PlatformServer;
import server.SignedIn;

import static server.SignedIn.idleUntil;

/** App configuration: items from the app's device file are shown, and a changed value is saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigActivityTest {

    private PlatformServer server;

    @Before
    public void signIn() throws Exception {
        File data = SignedIn.dataCopy();
        // Survey carries two user-configurable text items in its device file, one per environment.
        File apps = new File(data, "apps.txt");
        Files.write(apps.toPath(), new String(Files.readAllBytes(apps.toPath()), "UTF-8")
                .replace("stale=Y", "stale=Y\tcfg=SurveyConfig").getBytes("UTF-8"));
        Files.write(new File(data, "files/Survey+PROD+DEV+1.0.device").toPath(), java.util.Arrays.asList(
                "config,id:Greeting,desc:\"Greeting\",cat:\"General\",catsqnce:1,type:Text,sqnce:1,def:\"Hello\",ausero:true",
                "config,id:Region,desc:\"Region\",cat:\"General\",catsqnce:1,type:Text,sqnce:2,def:\"North\",env:true,ausero:true"),
                StandardOpenOption.APPEND);
        // alice belongs to the org unit Sales.
        File users = new File(data, "users.txt");
        Files.write(users.toPath(), new String(Files.readAllBytes(users.toPath()), "UTF-8")
                .replace("alice|secret1|TCU|active", "alice|secret1|TCU|active|Sales").getBytes("UTF-8"));
        server = SignedIn.alice(data);
        SignedIn.onAppList();
    }

    @After
    public void stop() {
        AppMain.inactivityTimer.stopTimer();
        server.stop();
    }

    private static DSITextPreference item(String id) {
        AppConfigMainFragment main = AppConfigMainFragment.instance;
        return main == null ? null : (DSITextPreference) main.findPreference("General_" + id);
    }

    /** Opens Survey's configuration from the app list, changes one item's text and returns to the list. */
    private static void change(String id, String from, String to) throws Exception {
        AppMainScreen screen = Robolectric.buildActivity(AppMainScreen.class).setup().get();
        idleUntil(() -> screen.findViewById(R.id.apps) != null
                && ((ListView) screen.findViewById(R.id.apps)).getAdapter().getCount() > 2);
        ListView list = screen.findViewById(R.id.apps);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AppInfo) list.getAdapter().getItem(i)).getName().equals("Survey")) {
                screen.onItemLongClick(list, null, i, i);
            }
        }
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A long press on a configurable app opens its configuration, loaded from its device file.
        AppConfigActivity config = Robolectric.buildActivity(AppConfigActivity.class, open).setup().get();
        idleUntil(() -> item(id) != null);
        DSITextPreference item = item(id);
        assertEquals(from, item.getCurrentValue());

        // Tapping the item opens its text editor in place of the list; typing saves the value, and
        // going up to the list stores the changed item.
        config.onPreferenceStartFragment(AppConfigMainFragment.instance, item);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText text = config.findViewById(R.id.clearable_edit);
        text.setText(to);
        assertEquals(to, item.getCurrentValue());
        config.getFragmentManager().findFragmentById(AppConfigMainFragment.instance.getId())
                .onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
    }

    /** The value the GetConfigValue formula reads through the data source for Survey in its environment. */
    private static String stored(String id, String expected) throws Exception {
        AppConfigDataSource store = new AppConfigDataSource();
        String user = AppMain.controller.getLoggedUserSession().getUserName();
        idleUntil(() -> expected.equals(store.getConfigValue(AppMain.controller, "Survey", "DEV", id, user, "PROD")));
        return store.getConfigValue(AppMain.controller, "Survey", "DEV", id, user, "PROD");
    }

    @Test
    public void showsTheAppsConfigItemsAndSavesAChangedValue() throws Exception {
        change("Greeting", "Hello", "Bye");
        assertEquals("Bye", stored("Greeting", "Bye"));
    }

    @Test
    public void anEnvironmentSpecificValueIsSavedForTheAppsEnvironment() throws Exception {
        change("Region", "North", "South");
        assertEquals("South", stored("Region", "South"));
    }

    @Test
    public void serverConfigValuesForTheUsersOrgUnitAreWhatTheAppReads() throws Exception {
        // The config values file the server sends (GetConfigValues) is stored by ConfigLoader, as
        // CommClient.getConfigValues does after the download.
        String json = "{\"@version\":\"2\",\"OrgUnitConfigValues\":{\"ConfigValueEntity\":{\"@id\":\"Sales\","
                + "\"EnvironmentConfigsList\":{\"EnvironmentConfigValues\":{\"@id\":\"DEV\",\"ConfigValues\":"
                + "{\"ConfigElementValue\":{\"@id\":\"Greeting\",\"@value\":\"Hi team\"}}}}}},"
                + "\"UserConfigValues\":{\"ConfigValueEntity\":[]}}";
        Files.write(new File(FileStore.getFullPath(AppMain.controller, "SurveyConfig", StorageLocation.OTHER)).toPath(),
                json.getBytes("UTF-16LE"));
        new ConfigLoader().load("SurveyConfig", "Survey");
        assertEquals("Hi team", stored("Greeting", "Hi team"));
    }
}
