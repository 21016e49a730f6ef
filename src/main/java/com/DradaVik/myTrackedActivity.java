/*
 * An Activity subclass with an empty body, so it behaves exactly like Activity.
 */
package com.DradaVik;

import android.app.Activity;

public class myTrackedActivity extends Activity {
}
