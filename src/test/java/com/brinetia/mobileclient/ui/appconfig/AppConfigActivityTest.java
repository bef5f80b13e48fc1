package com.brinetia.mobileclient.ui.appconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.ui.appconfig.activity.AppConfigActivity;
import com.brinetia.mobileclient.ui.appconfig.fragment.AppConfigMainFragment;
import com.brinetia.mobileclient.ui.appconfig.preferences.DSITextPreference;

import app.config.AppConfigDataSource;
import app.core2.InactivityTimer;
import com.brinetia.mobileclient.screens.SplashScreen;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import app.definition.AppInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PlatformServer;
import session.LogonResult;

/** App configuration: items from the app's device file are shown, and a changed value is saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigActivityTest {

    private PlatformServer server;

    @Before
    public void signIn() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        copy(new File("stubs/server/data"), data);
        // Survey carries one user-configurable text item in its device file.
        File apps = new File(data, "apps.txt");
        Files.write(apps.toPath(), new String(Files.readAllBytes(apps.toPath()), "UTF-8")
                .replace("stale=Y", "stale=Y\tcfg=SurveyConfig").getBytes("UTF-8"));
        Files.write(new File(data, "files/Survey+PROD+DEV+1.0.device").toPath(), Collections.singletonList(
                "config,id:Greeting,desc:\"Greeting\",cat:\"General\",catsqnce:1,type:Text,sqnce:1,def:\"Hello\",ausero:true"),
                StandardOpenOption.APPEND);
        server = new PlatformServer(0, data);
        server.start();
        // As in AppMainScreenTest: Firebase's components, the app's start (SplashScreen), the server
        // settings, then the logon and the inactivity timer as MCLogin does.
        android.content.pm.ServiceInfo discovery = new android.content.pm.ServiceInfo();
        discovery.packageName = RuntimeEnvironment.getApplication().getPackageName();
        discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
        discovery.metaData = new android.os.Bundle();
        for (String registrar : new String[] {"com.google.firebase.iid.Registrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar"}) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar,
                    "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(discovery);
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("test").setProjectId("test").build());
        }
        AppMain.ready = true;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.GET_TASKS, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(SplashScreen.class).setup();
        for (int i = 0; i < 100 && AppMain.ready; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        AppMain.controller.deviceHandler.setHostIp("127.0.0.1");
        AppMain.controller.deviceHandler.setHostPort(server.getPort());
        StringBuilder message = new StringBuilder();
        assertEquals(message.toString(), LogonResult.LOGON_SUCCEEDED,
                AppMain.controller.performLogon("alice", "secret1", null, message));
        AppMain.backgroundThread = new InactivityTimer();
        AppMain.backgroundThread.setIdleTimeout(AppMain.controller.settings.deviceInactivityTimeoutSeconds);
        AppMain.backgroundThread.setLogoffTimeout(AppMain.controller.settings.sessionInactivityTimeoutSeconds);
        AppMain.backgroundThread.start();
    }

    @After
    public void stop() {
        AppMain.backgroundThread.stopTimer();
        server.stop();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static DSITextPreference greeting() {
        AppConfigMainFragment main = AppConfigMainFragment.instance;
        return main == null ? null : (DSITextPreference) main.findPreference("General_Greeting");
    }

    @Test
    public void showsTheAppsConfigItemsAndSavesAChangedValue() throws Exception {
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
        idleUntil(() -> greeting() != null);
        DSITextPreference item = greeting();
        assertEquals("Hello", item.getCurrentValue());

        // Tapping the item opens its text editor in place of the list; typing saves the value, and
        // going up to the list stores the changed item.
        config.onPreferenceStartFragment(AppConfigMainFragment.instance, item);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText text = config.findViewById(R.id.clearable_edit);
        text.setText("Bye");
        assertEquals("Bye", item.getCurrentValue());
        config.getFragmentManager().findFragmentById(AppConfigMainFragment.instance.getId())
                .onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        // The stored value is what the GetConfigValue formula reads through the data source.
        AppConfigDataSource store = new AppConfigDataSource();
        String user = AppMain.controller.getLoggedUserSession().getUserName();
        idleUntil(() -> "Bye".equals(store.getConfigValue(AppMain.controller, "Survey", "DEV", "Greeting", user, "PROD")));
        assertEquals("Bye", store.getConfigValue(AppMain.controller, "Survey", "DEV", "Greeting", user, "PROD"));
    }

    static void copy(File from, File to) throws java.io.IOException {
        to.mkdirs();
        for (File f : from.listFiles()) {
            if (f.isDirectory()) {
                copy(f, new File(to, f.getName()));
            } else {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
