/*
 * Activity that builds a plain-text crash report and shows it. It reads the "debuginfo" bundle
 * from the launching intent and joins the app, engine, hardware and display details and the stack
 * trace into one string. It puts that string in the layout's text view and sets RESULT_FIRST_USER
 * as the result.
 */
package com.obsavio.android;

import android.app.Activity;
import android.os.BaseBundle;
import android.os.Bundle;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

import app.util2.Logger;

public class ObsaVioCrashReporterActivity extends Activity {
	private String		report	= "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.warn("CrashReporter", "Creating!!!!");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rw_crash_report);

		// The launching intent must carry a "debuginfo" bundle, or the reads below throw a
		// NullPointerException. A key missing from the bundle shows as the text "null".
		BaseBundle debugInfo = getIntent().getBundleExtra("debuginfo");

		report = "Application name: " + debugInfo.getString("appname") + "\n";
		report += "Application version: " + debugInfo.getString("appversion") + "\n";
		report += "ObsaVio Engine version: " + debugInfo.getString("engineversion") + "\n";
		report += "Hardware type: " + debugInfo.getString("hardware") + "\n";
		report += "Display: " + debugInfo.getString("resolution") + "\n";
		report += "\n";
		
		report += "Stack Trace:\n" + debugInfo.getString("stacktrace");
		((TextView) findViewById(R.id.crash_report_text)).setText(report);

		setResult(RESULT_FIRST_USER);
	}
}
