/*
 * Static entry points for a tag and message or for a Context; each checks
 * ScanFlags.honeywellSupported, and its true branch holds only an empty statement.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;

import app.drawing.ScanFlags;

public class DebugLog
{
	public static void logMessage(String tag, String message) {
		if ((ScanFlags.honeywellSupported) == true) {
			   ;
		}
	}
    
    public static void logContext(Context context) {
    	if ((ScanFlags.honeywellSupported) == true) {
			   ;
		}
    }
}
