package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HelpURLActivityTest {
    private PlatformServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private HelpURLActivity open(String helpName) throws Exception {
        MediaAppStart.start();
        server = MediaAppStart.startServer();
        MediaAppStart.signIn();
        Intent intent = new Intent(AppMain.appContext, HelpURLActivity.class)
                .putExtra("APPLICATION_TITLE", "Orders").putExtra("HELP_URL", helpName);
        return Robolectric.buildActivity(HelpURLActivity.class, intent).setup().get();
    }

    @Test
    public void helpPageLoadsFromTheServersAddress() throws Exception {
        HelpURLActivity screen = open("OrderEntry");
        WebView web = screen.findViewById(R.id.helpurl_webview);
        MediaAppStart.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("Orders", ((TextView) screen.findViewById(R.id.helpurl_title_textview)).getText().toString());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/help/OrderEntry\\.html"));
    }

    @Test
    public void unknownHelpPageClosesTheScreen() throws Exception {
        HelpURLActivity screen = open("NoSuchTopic");
        MediaAppStart.waitFor(screen::isFinishing);
        assertEquals(2, shadowOf(screen).getResultCode());
    }
}
