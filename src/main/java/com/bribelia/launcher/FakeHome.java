/*
 * Calls super.onCreate and then finish, so it ends without setting any content.
 */
package com.bribelia.launcher;

import android.app.Activity;
import android.os.Bundle;

/** Activity that finishes as soon as it is created. */
public class FakeHome extends Activity {
	@Override protected void onCreate(Bundle s) {
		super.onCreate(s);
		finish();
	}
}
