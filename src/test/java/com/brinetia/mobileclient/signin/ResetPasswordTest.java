package com.brinetia.mobileclient.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.ResetPassword;

import app.language.LanguageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A forgotten password: ResetPassword has the server mail a temporary one, which must be changed at sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    private final SignInDriver driver = new SignInDriver();

    @After
    public void stop() {
        driver.stop();
    }

    @Test
    public void temporaryPasswordIsMailedAndMustBeChanged() throws Exception {
        driver.startServer();
        MCLogin login = driver.launchToLogin();
        driver.pointAtServer();
        SignInDriver.type(login, R.id.editTextTCLoginUserId, "alice");
        SignInDriver.click(login, R.id.forgotPasswd);
        ResetPassword reset = driver.follow(ResetPassword.class);
        SignInDriver.click(reset, R.id.buttonTCLoginOK);
        SignInDriver.idleUntil(reset::isFinishing);
        assertTrue(reset.isFinishing());
        driver.backTo(login);

        List<String> mail = Files.readAllLines(new File(driver.data, "mail/alice.txt").toPath());
        String temporary = mail.get(mail.size() - 1).replace("Your temporary password is ", "");
        SignInDriver.type(login, R.id.editTextTCLoginPassword, temporary);
        SignInDriver.click(login, R.id.buttonTCLoginOK);
        assertEquals(LanguageManager.getMainString("PasswordExpired"), SignInDriver.nextMessage());
    }
}
