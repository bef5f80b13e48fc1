package app.wire;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.core.ApplicationContext;
import app.datasource.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.content.ContentServer;
import stubs.parse.ParseService;
import stubs.twitter.TwitterService;

/**
 * Each data source type reads its data into a wire (src/test/resources/wire/data.wire): a JSON
 * and an XML document, an SQL table, the content server (rws), the Parse and Twitter services
 * (their stand-ins on loopback, at the addresses the wire's data sources and the app's settings
 * give) and the engine's own debug views.
 */
@RunWith(RobolectricTestRunner.class)
public class WireDataSourcesTest {
    private ParseService parse;
    private ContentServer content;
    private TwitterService twitter;

    @After
    public void stop() {
        if (parse != null)
            parse.stop();
        if (content != null)
            content.stop();
        if (twitter != null)
            twitter.stop();
    }

    private WireHost host;

    @Before
    public void open() throws Exception {
        host = new WireHost();
        parse = new ParseService(0, new File("src/test/resources/wire/parse"), "wire-test-app").start();
        content = new ContentServer(0, host.dir).start();
        twitter = new TwitterService(0, new File("src/test/resources/wire/twitter"), "wire-test-key", "wire-test-secret").start();
        host.put("items.json");
        host.put("feed.xml");
        host.put("data.wire", "DIR", host.dir.getAbsolutePath(), "PARSE", parse.classUrl("Item"),
                "CONTENT", content.url("items.json"), "TWITTER", twitter.url("/1.1/statuses/user_timeline.json"));
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(host.dir, "shop.db"), null)) {
            db.execSQL("CREATE TABLE product (id INTEGER PRIMARY KEY, name TEXT)");
            for (String name : new String[] {"scone", "bagel"}) {
                ContentValues row = new ContentValues();
                row.put("name", name);
                db.insert("product", null, row);
            }
        }

        host.startClient();
        // The app's settings (rwconfig.properties): its Twitter consumer, and the token service here.
        ApplicationContext.getInstance().setProperty("twitterconsumerkey", "wire-test-key");
        ApplicationContext.getInstance().setProperty("twitterconsumersecret", "wire-test-secret");
        ApplicationContext.getInstance().setProperty("twitterserver", twitter.url(""));
        host.show("data.wire");
    }

    @Test
    public void jsonDocument() throws Exception {
        WireHost.waitFor(() -> "teapot of 3".equals(host.text("json")));
    }

    @Test
    public void missingJsonFileRunsTheErrorAction() throws Exception {
        showErrorsWire();
        WireHost.waitFor(() -> "failed".equals(host.text("json")));
    }

    @Test
    public void xmlDocument() throws Exception {
        // Rows, attributes and a namespaced path, through the native bridge (libxml2).
        WireHost.waitFor(() -> "Evening tea b2 b.png".equals(host.text("xml")));
    }

    @Test
    public void missingXmlResourceRunsTheErrorAction() throws Exception {
        showErrorsWire();
        WireHost.waitFor(() -> "failed".equals(host.text("xml")));
    }

    @Test
    public void sqlTable() throws Exception {
        WireHost.waitFor(() -> "scone".equals(host.text("sql")));
    }

    @Test
    public void aLoopVisitsEveryRowOfTheSqlTable() throws Exception {
        WireHost.waitFor(() -> "scone".equals(host.text("sql")));
        host.tap("taplistdb");
        WireHost.waitFor(() -> "scone bagel".equals(host.text("rows")));
    }

    @Test
    public void contentServer() throws Exception {
        WireHost.waitFor(() -> "mug".equals(host.text("rws")));
    }

    @Test
    public void contentServerAnswersAPut() throws Exception {
        // Not cached (no urlcacheduration): the data source reads the live answer.
        WireHost.waitFor(() -> "mug".equals(host.text("rwsput")));
    }

    @Test
    public void parseService() throws Exception {
        WireHost.waitFor(() -> "first note".equals(host.text("cloud")));
    }

    @Test
    public void twitterSignsInAndReads() throws Exception {
        // No token yet: the data source asks for the user's sign-in at the token service's page.
        DataSource tw = host.root.getDataSourceByName("tw");
        WireHost.waitFor(() -> String.valueOf(tw.getProvider().getInteractionRequest()).startsWith(twitter.url("/oauth/authorize")));
        String answer;
        try (InputStream in = new URL(tw.getProvider().getInteractionRequest()).openStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        tw.accept("dataSourceInteractionResponse", answer.substring("oauth_verifier=".length()));
        WireHost.waitFor(() -> "Fresh bread out".equals(host.text("tweet")));
    }

    @Test
    public void unknownDebugViewRunsTheErrorAction() throws Exception {
        showErrorsWire();
        WireHost.waitFor(() -> "failed".equals(host.text("dbg")));
    }

    /** Shows src/test/resources/wire/errors.wire: a missing JSON file, a missing XML resource and a misspelt debug view. */
    private void showErrorsWire() throws Exception {
        host.put("errors.wire", "DIR", host.dir.getAbsolutePath());
        host.show("errors.wire");
    }

    @Test
    public void debugViewsListVariables() throws Exception {
        host.tap("tapinspect");
        WireHost.waitFor(() -> "colour=blue".equals(host.text("dbg")));
    }
}
