package com.brinetia.mobileclient.appmain.applist;

/**
 * The display size in pixels and the Configuration orientation that the app list lays its pages
 * out for.
 */
public class ScreenSize {

	final int width;
	final int height;
	final int orientation;

	public ScreenSize(int width, int height, int orientation) {
		this.width = width;
		this.height = height;
		this.orientation = orientation;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getOrientation() {
		return orientation;
	}
}
