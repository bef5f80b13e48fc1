package com.brinetia.mobileclient.signin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.MCLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
