/*
 * Static helpers that run the app on the test thread by advancing Robolectric's main looper.
 * launch and follow both go through start, which builds the activity through its whole setup.
 * runUntil underlies settle and follow and the fixed waits in the tests: it alternates a short
 * real sleep, which lets background threads such as the network and player progress, with a step
 * of looper time. screenshot draws a window to a PNG file.
 */
package com.garlavo.android.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * Runs the app in Robolectric as a device would: from the manifest's launcher activity, letting
 * time pass and background work finish, and following each activity the app starts.
 */
public final class AppRun {

    private AppRun() {
    }

    /**
     * Starts the activity that the launcher would start.
     */
    public static Activity launch() {
        // The intent the launcher would use, resolved from the manifest's launcher activity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /**
     * Creates, starts and resumes the activity of the intent.
     */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and becoming
            // visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app run until the condition holds.
     *
     * @return whether it held before the timeout.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the deadline, so a condition that already holds returns
        // true even with a timeout of 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Each pass sleeps 20 ms of real time but moves the looper clock 100 ms, so app
                // time runs about five times faster. Example: runUntil(() -> false, 300) makes
                // about 15 passes and advances the looper about 1.5 s.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before reporting that the condition did not hold.
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    /**
     * Lets the app run until the server has had no request for half a second, so that no work that
     * a test started is left running after it.
     */
    public static void settle(StandInServer server) {
        // seen[0] is the last request count and seen[1] the time it last changed. Starting the
        // count at -1 makes the first check record the current time.
        final long[] seen = {-1, 0};
        runUntil(() -> {
            long count = server.log().size();
            long now = System.currentTimeMillis();
            if (count != seen[0]) {
                seen[0] = count;
                seen[1] = now;
            }
            // Holds once 500 ms pass without a new request. The 10 s timeout caps the wait, and
            // its result is ignored.
            return now - seen[1] >= 500;
        }, 10000);
    }

    /**
     * Lets the app run until it starts another activity, and starts that one.
     *
     * @return the started activity, or null if none was started before the timeout.
     */
    public static Activity follow(long timeoutMillis) {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity hands out each queued intent once, so the loop keeps the one it
        // took.
        runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                timeoutMillis);
        return next[0] == null ? null : start(next[0]);
    }

    /**
     * Draws the activity's window into a PNG file.
     */
    public static File screenshot(Activity activity, File png) throws IOException {
        // Runs pending looper work, such as layout, before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap at least 1x1, because createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/launch and any other missing parent folders.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
