package com.brinetia.mobileclient.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.PasscodeEntry;

import app.core2.RememberMe;
import app.language.LanguageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Passcode: a server profile that requires one has it set after sign-in; the next start asks for it. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    private final SignInDriver driver = new SignInDriver();

    @After
    public void stop() {
        driver.stop();
    }

    private static void enter(PasscodeEntry screen, String code) {
        ViewGroup pad = screen.findViewById(R.id.pinCode);
        EditText input = (EditText) pad.getChildAt(pad.getChildCount() - 1);
        for (char digit : code.toCharArray()) {
            input.append(String.valueOf(digit));
        }
    }

    /** Signs in as alice on a fresh start of the app; returns the sign-in screen. */
    private MCLogin signIn() throws Exception {
        MCLogin login = driver.launchToLogin();
        driver.pointAtServer();
        SignInDriver.type(login, R.id.editTextTCLoginUserId, "alice");
        SignInDriver.type(login, R.id.editTextTCLoginPassword, "secret1");
        SignInDriver.click(login, R.id.buttonTCLoginOK);
        return login;
    }

    @Test
    public void passcodeIsSetThenAskedForAtTheNextStart() throws Exception {
        driver.startServer();
        Files.write(new File(driver.data, "files/GetSecurityProfile.txt").toPath(), Arrays.asList(
                "1,Users.dat", "SecurityMode,STANDARD", "AllowRememberMe,1", "AllowPasscode,1", "RequirePasscode,1"));
        // The first sign-in brings the security profile to the device.
        signIn();
        assertEquals(AppMainScreen.class, SignInDriver.classOf(driver.nextStarted()));

        // With it, sign-in remembers the user and asks for a passcode twice.
        MCLogin login = signIn();
        assertTrue(((CheckBox) login.findViewById(R.id.checkBoxRememberMe)).isChecked());
        Intent first = driver.nextStarted();
        PasscodeEntry set = driver.start(PasscodeEntry.class, first);
        enter(set, "1234");
        shadowOf(login).receiveResult(first, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        Intent again = driver.nextStarted();
        PasscodeEntry confirm = driver.start(PasscodeEntry.class, again);
        assertEquals(LanguageManager.getMainString("ReEnterPasscode"),
                ((TextView) confirm.findViewById(R.id.enterPassCode)).getText().toString());
        enter(confirm, "1234");
        shadowOf(login).receiveResult(again, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertEquals(AppMainScreen.class, SignInDriver.classOf(driver.nextStarted()));
        assertTrue(RememberMe.isValidPasscode("1234"));

        // The next start asks for the passcode: a wrong one is refused, the right one goes on.
        PasscodeEntry check = driver.launchToPasscode();
        enter(check, "9999");
        assertEquals(LanguageManager.getMainString("TryAgain"),
                ((TextView) check.findViewById(R.id.errMsg)).getText().toString());
        assertTrue(!check.isFinishing());
        enter(check, "1234");
        assertEquals(MCLogin.class, SignInDriver.classOf(driver.nextStarted()));
    }
}
