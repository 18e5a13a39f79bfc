/*
 * Starts the StandInServer on its default port with its default data, then launches the app the
 * way a launcher would. It waits three seconds on each screen, saves a numbered PNG of it and
 * follows the next activity the app starts. It stops when none starts within 20 s. The server is
 * stopped in finally, even if a screenshot or start fails.
 */
package com.garlavo.android.tools;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StandInServer;

/**
 * Not a test: the start command (README). It starts the stand-in server and the app from its
 * launcher activity, follows the app to its main screen, and writes a PNG of each screen it reaches
 * under target/launch. -Dlaunch.tv=true starts it as a TV (the television configuration).
 * Run: mvn -B test -Dtest=AppLauncher [-Dlaunch.tv=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        boolean tv = Boolean.getBoolean("launch.tv");
        // The television qualifier picks the TV resources; otherwise the same tablet configuration
        // as the tests is used.
        RuntimeEnvironment.setQualifiers(tv ? "w960dp-h540dp-land-television" : "w1024dp-h640dp-land");
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT, StandInServer.defaultData());
        try {
            // TV runs write to a separate folder, so both sets of screenshots can sit side by
            // side.
            File folder = new File("target/launch" + (tv ? "-tv" : ""));
            Activity screen = AppRun.launch();
            // i numbers the files in the order the screens were reached, for example 1-<first
            // class>.png, then 2-....
            for (int i = 1; screen != null; i++) {
                // A fixed wait of three seconds so the screen finishes loading before it is drawn.
                AppRun.runUntil(() -> false, 3000);
                File png = AppRun.screenshot(screen, new File(folder, i + "-" + screen.getClass().getSimpleName() + ".png"));
                System.out.println("[launch] screen " + screen.getClass().getName() + " -> " + png.getPath());
                // Returns null when no activity starts within 20 s, which ends the loop.
                screen = AppRun.follow(20000);
            }
        } finally {
            server.stop();
        }
    }
}
