/*
 * Empty activity; the push tests expect a notification tap to open it.
 */
package com.quarotor.branded.activity;

import android.app.Activity;

public class MainActivity extends Activity {
}
