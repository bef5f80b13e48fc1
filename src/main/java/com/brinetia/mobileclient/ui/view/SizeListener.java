package com.brinetia.mobileclient.ui.view;

/**
 * Right and left swipes arrive through separate callbacks, each given the swipe's start point.
 */
public interface SizeListener {
	public void onSwipeRight(int x, int y);
	public void onSwipeLeft(int x, int y);
}
