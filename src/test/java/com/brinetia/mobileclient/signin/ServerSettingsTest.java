package com.brinetia.mobileclient.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.AppMainScreenTest;
import com.brinetia.mobileclient.screens.CommConfigScreen;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.PlatformConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.cache.ConfigStore;
import app.language.LanguageManager;
import util.ServiceRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Server settings: CommConfigScreen, opened from the sign-in screen, saves the address that sign-in then uses. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {
    private final SignInDriver driver = new SignInDriver();

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void settingsAreCheckedSavedAndUsedToSignIn() throws Exception {
        driver.startServer();
        MCLogin login = driver.launchToLogin();
        SignInDriver.click(login, R.id.communications);
        CommConfigScreen config = driver.follow(CommConfigScreen.class);
        SignInDriver.type(config, R.id.editTextCommConfigDeviceName, "tablet1");
        ((CheckBox) config.findViewById(R.id.checkBoxCommConfigCommActive)).setChecked(true);

        // The unset address is refused with the app's message, and nothing is saved.
        SignInDriver.type(config, R.id.editTextCommConfigHostTCPIP, "0.0.0.0");
        SignInDriver.click(config, R.id.buttonCommConfigOK);
        assertEquals(LanguageManager.getMainString("InvalidAddrPort"), SignInDriver.nextMessage());

        ((CheckBox) config.findViewById(R.id.checkBoxCommConfigCommActive)).setChecked(true);
        SignInDriver.type(config, R.id.editTextCommConfigHostTCPIP, "127.0.0.1");
        SignInDriver.type(config, R.id.editTextCommConfigPort, String.valueOf(driver.server.getPort()));
        SignInDriver.click(config, R.id.buttonCommConfigOK);
        assertTrue(config.isFinishing());

        ConfigStore stored = new ConfigStore(AppMain.controller);
        stored.load();
        assertEquals("127.0.0.1", stored.getHostIp());
        assertEquals(driver.server.getPort(), stored.getHostPort());

        SignInDriver.type(login, R.id.editTextTCLoginUserId, "alice");
        SignInDriver.type(login, R.id.editTextTCLoginPassword, "secret1");
        SignInDriver.click(login, R.id.buttonTCLoginOK);
        assertEquals(AppMainScreen.class, SignInDriver.classOf(driver.nextStarted()));
    }

    @Test
    public void oldLayoutSettingsFileKeepsItsDatabasePasswords() throws Exception {
        driver.startServer();
        driver.launchToLogin();
        // The one-value-per-line layout of an earlier version: the 21st line counts the database
        // lines that follow it.
        String[] old = {"127.0.0.1", String.valueOf(driver.server.getPort()), "9003", "30", "TCPIP", "tablet1", "", "", "ND", "",
                "Default", "16", "16", "30", "", "", "", "", "", "", "1", "LOCALDB_ENCPWD+Orders:k3y"};
        Files.write(new File(ServiceRegistry.baseUrl.getUrl() + "TCconfig.txt").toPath(), String.join("\n", old).getBytes("UTF-8"));
        driver.launchToLogin();
        assertEquals("k3y", AppMain.controller.secureHandler.getEncPassword("Orders"));
    }

    @Test
    public void platformChosenAtSignInKeepsTheServerAndItsAppList() throws Exception {
        driver.startServer();
        // The server's platform list (GetPlatforms): a root platform with two below it.
        Files.write(new File(driver.data, "files/GetPlatforms.txt").toPath(), "Brinetia!East!West".getBytes("UTF-8"));
        MCLogin login = driver.launchToLogin();
        driver.pointAtServer();
        SignInDriver.type(login, R.id.editTextTCLoginUserId, "alice");
        SignInDriver.type(login, R.id.editTextTCLoginPassword, "secret1");
        SignInDriver.click(login, R.id.buttonTCLoginOK);
        PlatformConfig config = driver.follow(PlatformConfig.class);
        ExpandableListView list = config.getExpandableListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.platformId)).getText().toString().equals("West")) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
            }
        }
        config.onBackPressed();
        shadowOf(login).receiveResult(config.getIntent(), shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        AppMainScreen apps = driver.follow(AppMainScreen.class);
        View root = apps.getWindow().getDecorView();
        SignInDriver.idleUntil(() -> AppMainScreenTest.texts(root, new ArrayList<>()).contains("Orders"));
        List<String> shown = AppMainScreenTest.texts(root, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Orders") && shown.contains("Inspections"));
        AppMain.inactivityTimer.stopTimer();
    }
}
