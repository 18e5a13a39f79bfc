/*
 * Drives the details page through the real app under Robolectric. openDetails goes from the VOD
 * tab's spotlight rows to a programme's details and waits for its episode buttons; each test then
 * reads the page's fields or clicks an episode. An episode click has one of three outcomes: it
 * starts the video page, which nextStarted captures and assertVideoPage checks; it opens sign-in
 * for a result, which signIn completes and hands back with receiveResult; or it shows a message
 * dialog, which assertMessage reads. Every wait goes through AppRun.runUntil with a timeout, so a
 * page that never loads fails an assertion instead of hanging.
 */
package com.garlavo.android.kylintv.activity.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.activity.VodAllCategoryActivityTest;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A programme's details (DetailsPage), opened from the VOD tab's spotlight rows, and playing its
 * episodes against the stand-in server's checks and streams.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h640dp-land")
public class DetailsActivityTest {

    /**
     * JUnit applies this rule around every test, giving each one the local server that the app's
     * requests go to; the catalogue, checks and stream addresses asserted below come from it.
     */
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /** Opens the VOD tab and, from its spotlight rows, the details of the named programme. */
    private static Activity openDetails(String name) {
        Activity page = VodAllCategoryActivityTest.openVodTab();
        final View popular = VodAllCategoryActivityTest.rows(page, R.id.subspotlights).get(1);
        // The rows fill asynchronously; names in the second row (index 1) show that the spotlight
        // data has arrived before every row is scanned for the programme.
        assertTrue(AppRun.runUntil(() -> !VodAllCategoryActivityTest.names(popular).isEmpty(), 5000));
        for (View row : VodAllCategoryActivityTest.rows(page, R.id.subspotlights)) {
            int index = VodAllCategoryActivityTest.names(row).indexOf(name);
            if (index >= 0) {
                VodAllCategoryActivityTest.items(row).getChildAt(index).performClick();
                break;
            }
        }
        // If the name is in no row, nothing is clicked and no details page follows, so the
        // instanceof assertion fails.
        final Activity details = AppRun.follow(5000);
        assertTrue(details instanceof DetailsActivity);
        // The page is only returned once at least one episode button exists, so callers can index
        // episodes straight away.
        assertTrue(AppRun.runUntil(() -> episodes(details).getChildCount() > 0, 5000));
        return details;
    }

    private static ViewGroup episodes(Activity details) {
        return (ViewGroup) details.findViewById(R.id.programEpisodes);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the app run until it starts another activity. */
    private static Intent nextStarted(long timeoutMillis) {
        // A one-element array carries the intent out of the lambda, which may only capture
        // effectively final locals. Robolectric's getNextStartedActivity removes the intent it
        // returns, so each call consumes one start; null comes back if nothing starts within the
        // timeout.
        final Intent[] next = new Intent[1];
        AppRun.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                timeoutMillis);
        return next[0];
    }

    private static void assertVideoPage(Intent intent, String url) {
        assertNotNull(intent);
        // The intent must target the player page and carry the stream address under the app's
        // extras key for the video URL.
        assertEquals(TVPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra(Extras.key(CONSTANT.K.VIDEO.URL)));
    }

    @Test
    public void detailsShowTheProgrammeAndOpenItsRelatedTitles() {
        Activity details = openDetails("Dragon Gate");
        assertEquals("Dragon Gate", text(details, R.id.programName));
        assertEquals("A swordsman guards the last inn on the desert road.", text(details, R.id.programDesc));
        assertEquals("Release date: 2018-06-15", text(details, R.id.programReleaseDate));
        assertEquals("Price: 0.0", text(details, R.id.programPrice));
        // The rating is drawn as five star images; the fourth being yellow and the fifth white
        // fixes where this programme's rating ends, read from the drawable resource each ImageView
        // was created from.
        ViewGroup stars = (ViewGroup) details.findViewById(R.id.programRating);
        assertEquals(5, stars.getChildCount());
        assertEquals(R.drawable.rating_star_yellow,
                shadowOf(((ImageView) stars.getChildAt(3)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.rating_star_white,
                shadowOf(((ImageView) stars.getChildAt(4)).getDrawable()).getCreatedFromResId());
        // One episode: a single play button.
        assertEquals(1, episodes(details).getChildCount());
        assertEquals("Play", ((TextView) episodes(details).getChildAt(0).findViewById(R.id.episodeText)).getText().toString());

        // The related titles share a (sub-)category; each opens its own details in place of these.
        final View related = details.findViewById(R.id.mProgram_RelatedView);
        // The related list loads after the page, so the test waits for exactly 12 names before
        // reading the first.
        assertTrue(AppRun.runUntil(() -> VodAllCategoryActivityTest.names(related).size() == 12, 5000));
        assertEquals("Iron Pass", VodAllCategoryActivityTest.names(related).get(0));
        VodAllCategoryActivityTest.items(related).getChildAt(0).performClick();
        Activity other = AppRun.follow(5000);
        // Opening a related title finishes the current details page rather than stacking a second
        // one on it.
        assertTrue(details.isFinishing());
        // The new page fills its price once its data arrives, so a non-empty price field is the
        // wait condition.
        assertTrue(AppRun.runUntil(() -> text(other, R.id.programPrice).length() > 0, 5000));
        assertEquals("Iron Pass", text(other, R.id.programName));
        assertEquals("Price: 3.99", text(other, R.id.programPrice));
    }

    @Test
    public void aFreeEpisodePlaysAndTheNextEpisodeFollowsAtItsEnd() throws Exception {
        Activity details = openDetails("Palace Tales");
        assertEquals(5, episodes(details).getChildCount());
        // Child 1 is the second of the five episodes, so the playlist asserted is episode 2's.
        episodes(details).getChildAt(1).performClick();
        Intent video = nextStarted(5000);
        assertVideoPage(video, "http://127.0.0.1:8480/hls/vod/p2001_2.m3u8");

        // The stand-in's episodes last a minute of the player's clock.
        AppRun.start(video);
        Intent next = null;
        // Each pass sleeps 20 ms of real time for background loading, then advances the paused
        // main looper by one second. About sixty passes therefore play a one-minute episode to its
        // end, and the 20 s real-time limit ends the loop if no next page ever starts.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertVideoPage(next, "http://127.0.0.1:8480/hls/vod/p2001_3.m3u8");
        // The next page also carries its episode number as a plain "eid" extra.
        assertEquals("3", next.getStringExtra("eid"));
    }

    @Test
    public void aPaidProgrammeAsksForSignInAndPlaysOnceSignedIn() {
        Activity details = openDetails("Iron Pass");
        // Child 0 is this programme's only episode. For a signed-out user, its play check opens
        // sign-in.
        episodes(details).getChildAt(0).performClick();
        signIn(details, "alice", "alice123");
        // The check runs again for the signed-in user, whose subscription covers the programme.
        assertVideoPage(nextStarted(5000), "http://127.0.0.1:8480/hls/vod/p1002_1.m3u8");
    }

    @Test
    public void aSignedInUserWithoutTheProgrammesPackageIsToldItIsNotFree() {
        Activity details = openDetails("Iron Pass");
        episodes(details).getChildAt(0).performClick();
        // This account signs in, but its subscription does not cover the programme, so the
        // repeated check ends in the not-free message and no player page starts.
        signIn(details, "bob", "bob123");
        assertMessage(details, R.string.VOD_CHECK_NOT_FREE);
    }

    /**
     * Signs in on the sign-in page that the details page opened for a result, and hands the
     * result back.
     */
    private static void signIn(Activity details, String user, String password) {
        // The application's start queue is drained first. The details shadow's own for-result
        // queue then holds the sign-in request, whose intent is what the result is matched
        // against.
        assertNotNull(nextStarted(5000));
        ShadowActivity.IntentForResult signInRequest = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signInRequest.intent.getComponent().getClassName());
        Activity signIn = AppRun.start(signInRequest.intent);
        ((TextView) signIn.findViewById(R.id.username)).setText(user);
        ((TextView) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        // Sign-in finishes itself on success, so finishing is the sign that its result code and
        // intent are set.
        assertTrue(AppRun.runUntil(signIn::isFinishing, 5000));
        shadowOf(details).receiveResult(signInRequest.intent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
    }

    /** Waits for the check's progress dialog to give way to a message, and compares that. */
    private static void assertMessage(Activity details, int message) {
        // The check first shows a ProgressDialog; only the plain AlertDialog that replaces it
        // carries the message.
        assertTrue(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(message), shadowOf(dialog).getMessage().toString());
        // The check ended in a message instead of playback, so no activity has been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aGeoblockedProgrammeShowsItsMessage() {
        Activity details = openDetails("Jade Warrior");
        // The geoblocked programme's first episode is refused with the geo-block message.
        episodes(details).getChildAt(0).performClick();
        assertMessage(details, R.string.CHANNEL_GEO_BLOCK);
    }
}
