package com.brinetia.mobileclient.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.MCLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.language.LanguageManager;

/** The start: launcher EntryActivity, SplashScreen, then the sign-in screen showing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherReachesSignIn() throws Exception {
        MCLogin login = new SignInDriver().launchToLogin();
        assertNotNull(AppMain.controller);
        assertTrue(login.findViewById(R.id.editTextTCLoginUserId).getVisibility() == View.VISIBLE);
        assertTrue(login.findViewById(R.id.buttonTCLoginOK).isEnabled());
    }

    /** Opened from a server-settings link with no usable port: the app says so and goes on to sign-in. */
    @Test
    public void invalidSettingsLinkIsReportedAndSignInFollows() throws Exception {
        MCLogin login = new SignInDriver().launchToLogin(Uri.parse("brinetia://config?host=127.0.0.1;tcpport=0"));
        assertEquals(LanguageManager.getString(0, "InvalidCommSettings"), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.editTextTCLoginUserId).getVisibility() == View.VISIBLE);
    }
}
