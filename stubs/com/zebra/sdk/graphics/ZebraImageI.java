// Stand-in for the Zebra printer SDK (com.zebra.sdk.graphics.ZebraImageI): an image to store on a printer.
package com.zebra.sdk.graphics;

public interface ZebraImageI {
    int getWidth();

    int getHeight();
}
