package com.brinetia.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brinetia.mobileclient.screens.TestActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chain manifest -> aapt -> R -> Robolectric: an Activity of the manifest starts with the built resources. */
@RunWith(RobolectricTestRunner.class)
public class BuildChainTest {
    @Test
    public void startsActivityWithBuiltResources() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertNotNull(activity);
        assertEquals("Brinetia", activity.getString(R.string.app_name));
    }
}
