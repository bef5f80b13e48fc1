/*
 * Declares an empty activity with no behaviour beyond the platform Activity.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;

public class TestActivity extends Activity {}
