package com.brinetia.mobileclient.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.AppMainScreenTest;
import com.brinetia.mobileclient.screens.MCLogin;

import app.language.LanguageManager;
import app.license.ResultCode;
import app.license.StatusMessages;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in with user and password on MCLogin against the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final SignInDriver driver = new SignInDriver();
    private MCLogin login;

    @Before
    public void start() throws Exception {
        driver.startServer();
        login = driver.launchToLogin();
        driver.pointAtServer();
    }

    @After
    public void stop() {
        driver.stop();
    }

    private String signIn(String user, String password) throws InterruptedException {
        SignInDriver.type(login, R.id.editTextTCLoginUserId, user);
        SignInDriver.type(login, R.id.editTextTCLoginPassword, password);
        SignInDriver.click(login, R.id.buttonTCLoginOK);
        return SignInDriver.nextMessage();
    }

    @Test
    public void goodPasswordReachesAppList() throws Exception {
        SignInDriver.type(login, R.id.editTextTCLoginUserId, "alice");
        SignInDriver.type(login, R.id.editTextTCLoginPassword, "secret1");
        SignInDriver.click(login, R.id.buttonTCLoginOK);
        // The app list starts on the app's own Firebase set-up (manifest provider and components).
        AppMainScreen list = driver.follow(AppMainScreen.class);
        assertEquals("alice", AppMain.controller.getCurrentUser().getUserName());
        List<String> apps = List.of("Inspections", "Orders", "Survey");
        SignInDriver.idleUntil(() -> AppMainScreenTest.texts(list.getWindow().getDecorView(), new ArrayList<>()).containsAll(apps));
        List<String> shown = AppMainScreenTest.texts(list.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.containsAll(apps));
    }

    @Test
    public void wrongPasswordEmptyUserAndLockedUserShowTheAppsMessages() throws Exception {
        assertEquals(StatusMessages.getMessage(ResultCode.UserBadPassword), signIn("alice", "wrong"));
        assertEquals(LanguageManager.getMainString("UserIDRequired"), signIn("", "secret1"));
        assertEquals(StatusMessages.getMessage(ResultCode.UserAccountLocked), signIn("carol", "secret3"));
        assertTrue("no screen opened", driver.nextStartedNow() == null);
    }
}
