package app.wire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.result.ActivityRequest;

/** A wire's launch action with app="scanner" (app/launch/ScannerIntent) asks the barcode reader app and goes on with the scanned code when it answers. */
@RunWith(RobolectricTestRunner.class)
public class ScannerLaunchTest {

    @Test
    public void scanAsksTheReaderAppAndGoesOnWhenItAnswers() throws Exception {
        // The barcode reader app (ZXing's scan screen) is installed on the device.
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName reader = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(reader, scan);

        WireHost host = new WireHost();
        host.put("scan.wire");
        host.open("scan.wire");
        host.tap("tapscan");
        Intent[] asked = new Intent[1];
        WireHost.waitFor(() -> (asked[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && "com.google.zxing.client.android.SCAN".equals(asked[0].getAction()));

        // The reader's answer comes back to the wire's fragment, which asked for it.
        WireFragment.getCurrentFragment().onActivityResult(ActivityRequest.BarCodeCameraScanner.getCode(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "LOT-4711"));
        // The launch's "oncomplete" action runs once the reader answered and shows the scanned code ([param:_launchresults]).
        WireHost.waitFor(() -> "LOT-4711".equals(host.text("out")));
    }
}
