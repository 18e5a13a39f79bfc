/*
 * Checks AudioService's fallback when the system refuses a background start: the start must still
 * reach the service, which then posts a foreground notification.
 */
package com.garlavo.android.framework.activity.components;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /** Refused a start from the background, the service starts as a foreground one, and shows itself as one. */
    @Test
    public void refusedStartFallsBackToAForegroundService() {
        Application app = RuntimeEnvironment.getApplication();
        // The wrapper throws the IllegalStateException that Android raises for a refused
        // background start, and forwards every other call to the application.
        AudioService.startService(new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service: app is in background");
            }
        });
        // The fallback start goes through the wrapper to the application, where Robolectric
        // records its intent.
        Intent intent = shadowOf(app).getNextStartedService();
        // Running one start command lets the service call startForeground.
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
