package com.brinetia.mobileclient.ui.view;

/**
 * Size and position changes arrive through separate two-int callbacks.
 */
public interface SizeListener {
	public void onSizeChanged(int width, int height);
	public void onPositionChanged(int x, int y);
}
