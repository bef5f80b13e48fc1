package com.brinetia.mobileclient.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.AppMainScreenTest;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.RunningApp;
import com.brinetia.mobileclient.ui.view.DSIEditText;

import java.util.ArrayList;
import java.util.List;

import app.definition.AppInfo;
import app.language.LanguageManager;
import app.license.ResultCode;
import app.license.StatusMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;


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
    public void goodPasswordReachesAppListWhoseAppsDownloadAndRun() throws Exception {
        SignInDriver.type(login, R.id.editTextTCLoginUserId, "alice");
        SignInDriver.type(login, R.id.editTextTCLoginPassword, "secret1");
        SignInDriver.click(login, R.id.buttonTCLoginOK);
        Intent next = driver.nextStarted();
        assertEquals(AppMainScreen.class, SignInDriver.classOf(next));
        assertEquals("alice", AppMain.controller.getCurrentUser().getUserName());
        // None from the files the sign-in fetches; at most the platform check's (the stand-in offers no platform tree).
        List<String> messages = messages();
        assertTrue(messages.toString(), messages.size() <= 1);
        // The replies' header told of the message center: the app list shows its icon.
        assertTrue(AppMain.controller.isPushReady());

        // The app list starts on the app's own Firebase set-up (manifest provider and components) and lists alice's apps.
        AppMainScreen list = driver.start(AppMainScreen.class, next);
        List<String> names = List.of("Inspections", "Orders", "Survey");
        SignInDriver.idleUntil(() -> AppMainScreenTest.texts(list.getWindow().getDecorView(), new ArrayList<>()).containsAll(names));
        assertTrue(AppMainScreenTest.texts(list.getWindow().getDecorView(), new ArrayList<>()).containsAll(names));
        Menu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            CharSequence title = menu.getItem(i).getTitle();
            assertTrue(menu.getItem(i) + ": " + title, title != null && title.length() > 0 && !title.toString().startsWith("null"));
        }

        // Orders, tapped in the list, is downloaded from the stand-in and its form shows.
        View root = openApp(list, "Orders").getWindow().getDecorView();
        DSIEditText.getEditText((ViewGroup) RunningApp.find(root, "Qty")).setText("12");
        RunningApp.find(root, "Go").performClick();
        assertTrue(SignInDriver.idleUntil(() -> "24".equals(((TextView) RunningApp.find(root, "Out")).getText().toString())));
        DSIEditText.getEditText((ViewGroup) RunningApp.find(root, "Qty")).setText("twelve");
        RunningApp.find(root, "Go").performClick();
        assertEquals("Not a number", SignInDriver.nextMessage());
    }

    /** Taps the app in the list: it is downloaded from the stand-in and its form shows. */
    private ClientAppScreenImpl openApp(AppMainScreen list, String name) throws InterruptedException {
        ListView apps = list.findViewById(R.id.apps);
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (((AppInfo) apps.getAdapter().getItem(i)).getName().equals(name)) {
                apps.performItemClick(null, i, apps.getAdapter().getItemId(i));
            }
        }
        ClientAppScreenImpl app = driver.start(ClientAppScreenImpl.class, shadowOf(list).getNextStartedActivityForResult().intent);
        SignInDriver.idleUntil(() -> RunningApp.find(app.getWindow().getDecorView(), "Qty") != null);
        return app;
    }

    /** The texts of the message dialogs showing (progress dialogs aside). */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            if (shown.isShowing() && !(shown instanceof ProgressDialog) && message != null && message.length() > 0) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    @Test
    public void failedFlowStepShowsWhatTheFlowRecorded() throws Exception {
        SignInDriver.type(login, R.id.editTextTCLoginUserId, "alice");
        SignInDriver.type(login, R.id.editTextTCLoginPassword, "secret1");
        SignInDriver.click(login, R.id.buttonTCLoginOK);
        AppMainScreen list = driver.start(AppMainScreen.class, driver.nextStarted());
        SignInDriver.idleUntil(() -> AppMainScreenTest.texts(list.getWindow().getDecorView(), new ArrayList<>()).contains("Survey"));
        ClientAppScreenImpl survey = openApp(list, "Survey");
        View root = survey.getWindow().getDecorView();
        // An Item longer than the table's 10-character Name field: the table step fails and the app closes.
        DSIEditText.getEditText((ViewGroup) RunningApp.find(root, "Item")).setText("kiwi fruit long name");
        DSIEditText.getEditText((ViewGroup) RunningApp.find(root, "Qty")).setText("x");
        RunningApp.find(root, "Add").performClick();
        assertTrue(SignInDriver.idleUntil(survey::isFinishing));
        String shown = String.join("\n", messages());
        assertEquals(shown, 1, shown.split("Data too long for field: Name", -1).length - 1);
        assertEquals(shown, 1, shown.split("Step TableRecordAdd \\(r1\\) failed\\.", -1).length - 1);
        assertFalse(shown, shown.contains("{0}"));
    }

    @Test
    public void wrongPasswordEmptyUserAndLockedUserShowTheAppsMessages() throws Exception {
        assertEquals(StatusMessages.getMessage(ResultCode.UserBadPassword), signIn("alice", "wrong"));
        assertEquals(LanguageManager.getMainString("UserIDRequired"), signIn("", "secret1"));
        assertEquals(StatusMessages.getMessage(ResultCode.UserAccountLocked), signIn("carol", "secret3"));
        assertTrue("no screen opened", driver.nextStartedNow() == null);
    }
}
