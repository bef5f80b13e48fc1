package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.brinetia.mobileclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core2.UrlConstants;

@RunWith(RobolectricTestRunner.class)
public class PayPalMECLTest {

    @Test
    public void cancelledPaymentEndsUnpaid() {
        MediaAppStart.start();
        PayPalMECL screen = Robolectric.buildActivity(PayPalMECL.class).setup().get();
        WebView web = screen.findViewById(R.id.webViewPayPalMECL);
        // The payment page answers unpaid: it sends the browser to the cancel address.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, UrlConstants.cancelUrl + "?token=EC-1");
        assertTrue(handled);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(0, screen.mecLayout.getChildCount());
    }
}
