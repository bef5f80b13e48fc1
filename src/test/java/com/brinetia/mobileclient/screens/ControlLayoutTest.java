package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A forms control sits at the place and size its definition gives. */
@RunWith(RobolectricTestRunner.class)
public class ControlLayoutTest {

    @After
    public void stop() {
        RunningApp.stop();
    }

    @Test
    public void listSitsAtItsDesignedPlaceAndSize() throws Exception {
        // table.app: G1 at l:10,t:210 sized w:300,h:200; the form has no size guide, so the
        // designed pixels are kept (scale 1).
        RunningApp.launch("Table", "G1");
        View list = RunningApp.control("G1");
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) list.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(210, lp.topMargin);
        assertEquals(300, lp.width);
        assertEquals(200, lp.height);
        ShadowLooper.idleMainLooper();
        assertEquals(10, list.getLeft());
        assertEquals(210, list.getTop());
        assertEquals(300, list.getWidth());
        assertEquals(200, list.getHeight());
    }
}
