package com.brinetia.mobileclient.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.MCOktaEmailID;
import com.brinetia.mobileclient.screens.MCOktaLogin;
import com.brinetia.mobileclient.screens.MCSAMLEmailID;
import com.brinetia.mobileclient.screens.MCSAMLLogin;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Single sign-on through the app's own screens: the identity-provider stand-in signs the user in
 * and hands a one-time code back in its redirect, which the app signs in with.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {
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

    /**
     * Plays the browser behind the screen's WebView (Robolectric's loads nothing): fetches what the
     * screen loaded, follows the identity provider's redirect through the screen's client, and
     * tells the client that the page finished.
     */
    private static void browse(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        String next = http.getHeaderField("Location");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(webView, next)) {
            webView.loadUrl(next);
        }
        client.onPageFinished(webView, next);
    }

    @Test
    public void oktaSignInReachesAppList() throws Exception {
        SignInDriver.click(login, R.id.buttonTCLoginOKTA);
        MCOktaEmailID email = driver.follow(MCOktaEmailID.class);
        SignInDriver.type(email, R.id.editTextTCLoginUserId, "alice");
        SignInDriver.click(email, R.id.buttonTCLoginOK);
        MCOktaLogin okta = driver.follow(MCOktaLogin.class);
        browse(okta.findViewById(R.id.webView));
        assertEquals(AppMainScreen.class, SignInDriver.classOf(driver.nextStarted()));
        assertEquals("alice", AppMain.controller.getCurrentUser().getUserName());
    }

    @Test
    public void samlSignInReachesAppList() throws Exception {
        SignInDriver.click(login, R.id.buttonTCLoginSAML);
        MCSAMLEmailID email = driver.follow(MCSAMLEmailID.class);
        SignInDriver.type(email, R.id.editTextTCLoginUserId, "alice");
        SignInDriver.click(email, R.id.buttonTCLoginOK);
        MCSAMLLogin saml = driver.follow(MCSAMLLogin.class);
        browse(saml.findViewById(R.id.webView));
        assertEquals(AppMainScreen.class, SignInDriver.classOf(driver.nextStarted()));
        assertEquals("alice", AppMain.controller.getCurrentUser().getUserName());
    }
}
