package app.wire;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.parse.ParseService;

/**
 * Each data source type reads its data into a wire (src/test/resources/wire/data.wire): a JSON
 * document, an SQL table and the Parse service (its stand-in on loopback, at the address the
 * wire's data source gives).
 */
@RunWith(RobolectricTestRunner.class)
public class WireDataSourcesTest {
    private ParseService parse;

    @After
    public void stop() {
        if (parse != null)
            parse.stop();
    }

    private WireHost host;

    @Before
    public void open() throws Exception {
        host = new WireHost();
        parse = new ParseService(0, new File("src/test/resources/wire/parse"), "wire-test-app").start();
        host.put("items.json");
        host.put("feed.xml");
        host.put("data.wire", "DIR", host.dir.getAbsolutePath(), "PARSE", parse.classUrl("Item"));
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(host.dir, "shop.db"), null)) {
            db.execSQL("CREATE TABLE product (id INTEGER PRIMARY KEY, name TEXT)");
            for (String name : new String[] {"scone", "bagel"}) {
                ContentValues row = new ContentValues();
                row.put("name", name);
                db.insert("product", null, row);
            }
        }

        host.open("data.wire");
    }

    @Test
    public void jsonDocument() throws Exception {
        WireHost.waitFor(() -> "teapot of 3".equals(host.text("json")));
    }

    @Test
    public void sqlTable() throws Exception {
        WireHost.waitFor(() -> "scone".equals(host.text("sql")));
    }

    @Test
    public void xmlDocument() throws Exception {
        // Rows, attributes and a namespaced path, through the native bridge (libxml2).
        WireHost.waitFor(() -> "Evening tea b2 b.png".equals(host.text("xml")));
    }

    @Test
    public void parseService() throws Exception {
        WireHost.waitFor(() -> "first note".equals(host.text("cloud")));
    }
}
