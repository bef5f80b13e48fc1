package com.brinetia.mobileclient.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.screens.ChangePassword;
import com.brinetia.mobileclient.screens.MCLogin;

import app.language.LanguageManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An expired password: the sign-in asks for a new one on ChangePassword, changes it on the server and goes on. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    private final SignInDriver driver = new SignInDriver();

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void expiredPasswordIsChangedAndSignInGoesOn() throws Exception {
        driver.startServer();
        MCLogin login = driver.launchToLogin();
        driver.pointAtServer();
        SignInDriver.type(login, R.id.editTextTCLoginUserId, "bob");
        SignInDriver.type(login, R.id.editTextTCLoginPassword, "oldpass");
        SignInDriver.click(login, R.id.buttonTCLoginOK);
        assertEquals(LanguageManager.getMainString("PasswordExpired"), SignInDriver.nextMessage());

        Intent opened = driver.nextStarted();
        assertEquals(ChangePassword.class, SignInDriver.classOf(opened));
        ChangePassword change = driver.start(ChangePassword.class, opened);
        SignInDriver.type(change, R.id.EditOldPW, "oldpass");
        SignInDriver.type(change, R.id.EditNewPW1, "newpass1");
        SignInDriver.type(change, R.id.EditNewPW2, "newpass2");
        SignInDriver.click(change, R.id.BtnOK);
        assertEquals(LanguageManager.getMainString("NewPasswordsDoNotMatch"), SignInDriver.nextMessage());

        SignInDriver.type(change, R.id.EditOldPW, "oldpass");
        SignInDriver.type(change, R.id.EditNewPW1, "newpass1");
        SignInDriver.type(change, R.id.EditNewPW2, "newpass1");
        SignInDriver.click(change, R.id.BtnOK);
        SignInDriver.idleUntil(change::isFinishing);
        assertEquals(1, shadowOf(change).getResultCode());
        assertTrue(Files.readAllLines(new File(driver.data, "users.txt").toPath()).contains("bob|newpass1|TCU|active"));

        // The sign-in screen gets the result and signs in with the new password.
        shadowOf(login).receiveResult(opened, 1, null);
        assertEquals(AppMainScreen.class, SignInDriver.classOf(driver.nextStarted()));
    }
}
