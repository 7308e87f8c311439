/*
 * Checks that a boot-completed broadcast starts Main only while the "boot_open" preference is on:
 * the helper writes the preference, broadcasts, lets the main looper deliver it and returns the
 * activity that was started, if any.
 */
package com.bribelia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private Intent boot(boolean open) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putBoolean("boot_open", open).commit();
        // The receiver as the manifest registers it for BOOT_COMPLETED.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Broadcast delivery is queued on the main looper; without idling, the receiver has not
        // run when the started activity is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test public void bootOpensMainOnlyWhenBootOpenIsOn() {
        // The off case runs first, so no earlier start can be returned.
        assertNull(boot(false));
        assertEquals(Main.class.getName(), boot(true).getComponent().getClassName());
    }
}
