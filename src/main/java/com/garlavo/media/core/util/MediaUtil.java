/*
 * Static helpers with no shared state, used across the player library.
 */
package com.garlavo.media.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import com.garlavo.media.core.MediaControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Helpers of the player library: data sources, time text, the user agent, audio focus.
 */
public final class MediaUtil {

    /**
     * Not instantiable.
     */
    private MediaUtil() {}

    /** The stream read to its end as UTF-8 text, null when it cannot be read; the stream is closed. */
    public static String readDataFromStream(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are decoded only once at the end, so a multi-byte character split between two
            // reads still comes out whole.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A read error gives null, never a partial text.
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The player's user agent: "NLPlayer/&lt;library version&gt; (Linux; Android &lt;release&gt;) &lt;package&gt;/&lt;app version&gt;".
     */
    public static String getNLUserAgent(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Used as the app version when the package cannot be found, so a user agent is always
            // built.
            versionName = "?";
        }
        return "NLPlayer/" + MediaControl.VERSION + " (Linux; Android " + Build.VERSION.RELEASE + ") "
                + context.getPackageName() + "/" + versionName;
    }

    public static boolean isAndroid18() {
        // True on API level 18 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** True for a DASH manifest stored on the device: a file path or file: URI ending in .mpd. */
    public static boolean isOfflineDASHDataSource(String dataSource) {
        if (dataSource == null) {
            return false;
        }
        Uri uri = Uri.parse(dataSource);
        String scheme = uri.getScheme();
        // Also matches a path with no scheme; the comparison ignores case, so /sdcard/show.MPD
        // counts.
        return (scheme == null || "file".equals(scheme)) && endsWith(uri, ".mpd");
    }

    /** True when the path of the URL, without its query, ends in .m3u8. */
    public static boolean isM3u8DataSource(String dataSource) {
        return dataSource != null && endsWith(Uri.parse(dataSource), ".m3u8");
    }

    private static boolean endsWith(Uri uri, String extension) {
        String path = uri.getPath();
        return path != null && path.toLowerCase(Locale.US).endsWith(extension);
    }

    /** "h:mm:ss", or "mm:ss" under an hour. */
    public static String stringForTime(int timeMs) {
        // Negative times show as 00:00 and leftover milliseconds are dropped. Example: 3725000
        // gives 3725 seconds, shown as 1:02:05, and 65000 gives 01:05.
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /** Asks the music player to pause, so that the video is heard alone. */
    public static void pauseAudio(Context context) {
        // A broadcast that any receiver of this action may act on; nothing reports whether one
        // did.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        context.sendBroadcast(intent);
    }

    public static void setPorterDuffColorFilter(Drawable drawable, int color) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's shape and paints it in the one colour; a null drawable
            // is ignored.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
