/*
 * Text size choices that getTextSizeRes maps to dimension resources per view mode.
 */
package com.brinetia.mobileclient.appmain.applist;

public enum TextSize {
	Small, Medium, Large, Default;
}
