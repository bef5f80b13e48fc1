// Stand-in for the Zebra printer SDK (com.zebra.sdk.graphics.ZebraImageFactory): wraps a decoded bitmap.
package com.zebra.sdk.graphics;

import android.graphics.Bitmap;

import java.io.IOException;

public class ZebraImageFactory {
    public static ZebraImageI getImage(final Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            throw new IOException("Image could not be decoded");
        }
        return new ZebraImageI() {
            @Override
            public int getWidth() {
                return bitmap.getWidth();
            }

            @Override
            public int getHeight() {
                return bitmap.getHeight();
            }
        };
    }
}
