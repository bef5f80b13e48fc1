package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A forms control sits at the place and size its definition gives, scaled from the form's size guide. */
@RunWith(RobolectricTestRunner.class)
public class ControlLayoutTest {

    @After
    public void stop() {
        RunningApp.stop();
    }

    @Test
    public void listIsScaledFromTheSizeGuideToTheScreen() throws Exception {
        // table.app: the form's guide sg:360x640; G1 at l:10,t:210 sized w:300,h:200. Each size is
        // scaled by screen/guide and the control keeps its scaled centre.
        DisplayMetrics screen = RunningApp.launch("Table", "G1").getResources().getDisplayMetrics();
        double sx = screen.widthPixels / 360.0;
        double sy = screen.heightPixels / 640.0;
        int width = (int) (300 * sx);
        int height = (int) (200 * sy);
        int left = (int) ((10 + 150) * sx - width / 2.0);
        int top = (int) ((210 + 100) * sy - height / 2.0);
        View list = RunningApp.control("G1");
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) list.getLayoutParams();
        assertEquals(left, lp.leftMargin);
        assertEquals(top, lp.topMargin);
        assertEquals(width, lp.width);
        assertEquals(height, lp.height);
        ShadowLooper.idleMainLooper();
        assertEquals(left, list.getLeft());
        assertEquals(top, list.getTop());
        assertEquals(width, list.getWidth());
        assertEquals(height, list.getHeight());
    }

    @Test
    public void controlInAGroupIsScaledFromTheSizeGuideToTheScreen() throws Exception {
        // table.app: the group Grp holds the label Inner, sized w:150,h:50.
        DisplayMetrics screen = RunningApp.launch("Table", "G1").getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) RunningApp.control("Inner").getLayoutParams();
        assertEquals((int) (150 * (screen.widthPixels / 360.0)), lp.width);
        assertEquals((int) (50 * (screen.heightPixels / 640.0)), lp.height);
    }
}
