package com.brinetia.mobileclient.ui;

import android.content.Context;

import drawing.DebugFlags;

public class DebugLog
{
	public static void logMessage(String tag, String message) {
		if ((DebugFlags.honeywellSupported) == true) {
			   ;
		}
	}
    
    public static void logContext(Context context) {
    	if ((DebugFlags.honeywellSupported) == true) {
			   ;
		}
    }
}
