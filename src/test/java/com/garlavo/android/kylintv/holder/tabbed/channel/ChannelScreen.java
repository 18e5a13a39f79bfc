/*
 * Opens the app through AppRun until MainActivity shows a ChannelActivity, then wraps that screen
 * for tests. It gives access to the channel strip, texts and list children, key presses sent to
 * MainActivity, and waits on the player and on server requests. Request lookups read the
 * StandInServer log from a mark onward. A test calls mark before an action and request or
 * awaitRequest after it, so it sees only the requests that action caused.
 */
package com.garlavo.android.kylintv.holder.tabbed.channel;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavo.android.kylintv.activity.ChannelActivity;
import com.garlavo.android.kylintv.activity.components.MainActivity;
import com.garlavo.android.kylintv.widget.KylinTvHScrollView;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;
import com.garlavo.media.core.NLVideoView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The channel page (ChannelActivity) of the tablet's main screen, reached as a user reaches it:
 * the launcher, the splash with a stored account (or none), then MainActivity's first tab.
 */
public final class ChannelScreen {

    public final StandInServer server;
    public final MainActivity main;
    public final ChannelActivity page;
    public final NLVideoView video;
    /**
     * Index into the server log where request starts looking. It stays 0 until mark is called, so
     * until then every logged request counts.
     */
    private int mark;

    private ChannelScreen(StandInServer server, MainActivity main) {
        this.server = server;
        this.main = main;
        // The page and the video view are read once, here. If the main screen later changes its
        // current activity, these fields still hold the old page.
        page = (ChannelActivity) main.getCurrentActivity();
        video = (NLVideoView) page.findViewById(R.id.video_view);
    }

    /**
     * Starts the app with the stored token of a signed-in account (null: signed out) and waits
     * until the channel tab shows its channels.
     */
    public static ChannelScreen open(StandInServer server, String storedToken) {
        if (storedToken != null) {
            // commit writes synchronously, so the values are stored before AppRun.launch runs.
            // With a null token, nothing is written.
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putBoolean("hasSignIn", true).putString("token", storedToken).commit();
        }
        AppRun.launch();
        // The cast fails if the launch settles on any other page. The null check covers follow
        // giving no page within 20000.
        MainActivity main = (MainActivity) AppRun.follow(20000);
        assertNotNull("the main screen opens", main);
        ChannelScreen screen = new ChannelScreen(server, main);
        // A non-null adapter on the strip is taken as the sign that the channels have loaded.
        assertTrue("channels shown", AppRun.runUntil(() -> screen.strip().getAdapter() != null, 15000));
        return screen;
    }

    public KylinTvHScrollView strip() {
        return (KylinTvHScrollView) page.findViewById(R.id.title_scroll);
    }

    public int channelCount() {
        return strip().getAdapter().getCount();
    }

    /** Taps the logo at this position of the strip. */
    public void tapChannel(int position) {
        // position indexes the children of the strip's main container directly.
        strip().getMainContainer().getChildAt(position).performClick();
    }

    public String text(int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) page.findViewById(id)).getText());
    }

    /** The text of a view of each child of a list. */
    public List<String> texts(int listId, int id) {
        ViewGroup list = (ViewGroup) page.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // Only the list's current children are read, and each must hold a TextView with the given
        // id.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(id)).getText()));
        }
        return texts;
    }

    public View child(int listId, int index) {
        return ((ViewGroup) page.findViewById(listId)).getChildAt(index);
    }

    /** Presses and releases a key on the main screen, as the remote does. */
    public void key(int keyCode) {
        // Both events go to MainActivity, not to the page, so the key passes through the main
        // screen's own dispatch first.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** From now on, requests are looked for only among those that come after this call. */
    public void mark() {
        // Log entries at this index and later count as new.
        mark = server.log().size();
    }

    /** Waits until the server has been asked for a path that starts with the prefix. */
    public String awaitRequest(String prefix) {
        // A one-slot array lets the lambda keep the match, since a captured local must be
        // effectively final.
        String[] found = new String[1];
        AppRun.runUntil(() -> (found[0] = request(prefix)) != null, 15000);
        // Fails, naming the prefix, if no matching request came within 15000.
        assertNotNull("requested: " + prefix, found[0]);
        return found[0];
    }

    /** The last request since the mark whose path starts with the prefix (null if none). */
    public String request(String prefix) {
        String found = null;
        List<String> log = server.log();
        // Each match overwrites the last one found, so the latest request wins, not the first.
        for (String line : log.subList(mark, log.size())) {
            if (line.startsWith("GET " + prefix)) {
                // Drops the leading "GET ", which is 4 characters, and keeps the rest of the log
                // line.
                found = line.substring(4);
            }
        }
        return found;
    }

    /** Waits until the video plays: live or not as asked. */
    public void awaitPlaying(boolean live) {
        // isLive must match as well, so a stream that plays but is not of the kind asked for keeps
        // the wait going.
        assertTrue("playing, live " + live, AppRun.runUntil(() -> video.isPlaying() && video.isLive() == live, 15000));
    }
}
