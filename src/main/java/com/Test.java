/*
 * Declares an Activity subclass with no behavior of its own.
 */
package com;

import android.app.Activity;

public class Test extends Activity {
}
