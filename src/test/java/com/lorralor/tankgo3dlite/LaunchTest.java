/*
 * Checks that the package's launch intent opens CheckLicense and that, with the licence refused,
 * that activity finishes without starting any other activity, so the game is never reached.
 */
package com.lorralor.tankgo3dlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStopsAtRefusedLicence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(CheckLicense.class.getName(), launch.getComponent().getClassName());

        // setup() runs the activity through create, start and resume, so whatever it decides on
        // creation has happened before the asserts.
        Activity activity = Robolectric.buildActivity(CheckLicense.class, launch).setup().get();

        assertTrue(activity.isFinishing());
        // Null means that no activity, UnityActivity included, was started from the launcher.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
