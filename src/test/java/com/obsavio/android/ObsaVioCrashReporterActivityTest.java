package com.obsavio.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObsaVioCrashReporterActivityTest {

    @Test
    public void crashReportShowsItsText() {
        // A crash report follows a crash of the running app: its session is there.
        com.brinetia.mobileclient.screens.MediaAppStart.start();
        Bundle info = new Bundle();
        info.putString("appname", "Inventory");
        info.putString("appversion", "3.2");
        info.putString("stacktrace", "java.lang.IllegalStateException: boom\n\tat Wire.load");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObsaVioCrashReporterActivity.class)
                .putExtra("debuginfo", info);
        ObsaVioCrashReporterActivity screen =
                Robolectric.buildActivity(ObsaVioCrashReporterActivity.class, intent).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.crash_report_text)).getText().toString();
        assertTrue(shown, shown.startsWith("Application name: Inventory\nApplication version: 3.2\n"));
        assertTrue(shown, shown.endsWith("Stack Trace:\njava.lang.IllegalStateException: boom\n\tat Wire.load"));
    }
}
