package com.garlavo.android.kylintv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlavo.android.kylintv.widget.KylinTvHScrollView;
import com.garlavo.android.tablet.kylintv.R;
import com.garlavo.android.tools.AppRun;
import com.garlavo.android.tools.StandInServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The main screen's VOD tab (VodAllCategoryActivity and its holders) against the stand-in
 * server's "star" catalogue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h640dp-land")
public class VodAllCategoryActivityTest {

    /**
     * The retry test calls after() and before() on this rule directly, to take the server away
     * mid-test and bring it back.
     */
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * Starts the app, opens the main screen's VOD tab and waits for its first (Spotlight) rows.
     *
     * @return the VOD page.
     */
    public static Activity openVodTab() {
        AppRun.launch();
        // Waits up to 20 s for the next activity the app starts, which is expected to be the main
        // screen.
        Activity main = AppRun.follow(20000);
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.nav_tabs);
        ((RadioButton) tabs.getChildAt(1)).setChecked(true);
        final Activity page = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
        assertTrue(page instanceof VodAllCategoryActivity);
        // Rows appear before their programmes load, so the wait requires both a row and names in
        // the first row.
        assertTrue(AppRun.runUntil(() -> !rows(page, R.id.subspotlights).isEmpty()
                && !names(rows(page, R.id.subspotlights).get(0)).isEmpty(), 10000));
        return page;
    }

    /** The rows (one per sub-category) that a tab's holder shows in the list of the given id. */
    public static List<View> rows(Activity page, int listId) {
        List<View> rows = new ArrayList<View>();
        ViewGroup list = (ViewGroup) page.findViewById(listId);
        // A list not yet inflated gives an empty result instead of an exception, which lets
        // runUntil keep polling.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The programmes' items of a row. */
    public static ViewGroup items(View row) {
        // A row's programme items sit in the main container of its KylinTvHScrollView, one child
        // per programme.
        return ((KylinTvHScrollView) row.findViewById(R.id.mKylinProgram_ScrollView)).getMainContainer();
    }

    /** The programme names a row shows. */
    public static List<String> names(View row) {
        List<String> names = new ArrayList<String>();
        ViewGroup items = items(row);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Each item's programmeText view supplies the name, in the row's display order.
            names.add(((TextView) items.getChildAt(i).findViewById(R.id.programText)).getText().toString());
        }
        return names;
    }

    private static String title(View row, int titleId) {
        return ((TextView) row.findViewById(titleId)).getText().toString();
    }

    private static void checkTab(Activity page, int index) {
        // The sub-tabs are ordered as the config's "Spotlight|Categories|Top Chart", so index 1 is
        // Categories and index 2 is Top Chart.
        RadioGroup tabs = (RadioGroup) page.findViewById(R.id.tabsContainer);
        ((RadioButton) tabs.getChildAt(index)).setChecked(true);
    }

    @Test
    public void spotlightAndTopChartShowARowPerSubCategory() {
        final Activity page = openVodTab();
        List<View> spotlights = rows(page, R.id.subspotlights);
        assertEquals(2, spotlights.size());
        assertEquals("New arrivals", title(spotlights.get(0), R.id.mSubSpotlights_Title));
        assertEquals("[Dragon Gate, Red Cliff Run, Happy Family]", names(spotlights.get(0)).toString());
        // The second row's programmes load separately from the first. spotlights still holds the
        // same row views, so it can be read once the wait succeeds.
        assertTrue(AppRun.runUntil(() -> !names(rows(page, R.id.subspotlights).get(1)).isEmpty(), 5000));
        assertEquals("[Iron Pass, Jade Warrior, Palace Tales]", names(spotlights.get(1)).toString());

        checkTab(page, 2);
        assertTrue(AppRun.runUntil(() -> rows(page, R.id.subtopchart).size() == 2
                && !names(rows(page, R.id.subtopchart).get(1)).isEmpty(), 5000));
        List<View> charts = rows(page, R.id.subtopchart);
        assertEquals("Top movies", title(charts.get(0), R.id.mTopChart_Title));
        assertEquals("[Palace Tales, City Lights]", names(charts.get(1)).toString());
    }

    @Test
    public void categoriesShowTheirSubCategoryRowsWhichPageWithTheNextButton() {
        final Activity page = openVodTab();
        checkTab(page, 1);
        ViewGroup categories = ((KylinTvHScrollView) page.findViewById(R.id.kylinCategoryScrollView)).getMainContainer();
        // Expects 3 categories and 2 sub-category rows, with the first row holding its first page
        // of 10 programmes.
        assertTrue(AppRun.runUntil(() -> categories.getChildCount() == 3 && rows(page, R.id.subcategories).size() == 2
                && names(rows(page, R.id.subcategories).get(0)).size() == 10, 10000));
        assertEquals("Series", ((TextView) categories.getChildAt(1).findViewById(R.id.categoryName)).getText().toString());
        final View action = rows(page, R.id.subcategories).get(0);
        assertEquals("Action", title(action, R.id.mSubCategory_Title));

        // The arrow scrolls the row to its end, where the next button takes the right arrow's place.
        // The host draws no frames, so the row's smooth scroll is stepped here as a frame would.
        final View next = action.findViewById(R.id.mKylinProgram_Next_Button);
        final View scroll = action.findViewById(R.id.mKylinProgram_ScrollView);
        action.findViewById(R.id.mKylinProgram_Scrollright_Button).performClick();
        assertTrue(AppRun.runUntil(() -> {
            // computeScroll advances the smooth scroll one step on each poll, until the row
            // reaches its end and the next button shows.
            scroll.computeScroll();
            return next.getVisibility() == View.VISIBLE;
        }, 5000));
        next.performClick();
        // The second page is the last: its programmes follow the first page's, and no next button is left.
        assertTrue(AppRun.runUntil(() -> names(action).size() == 12 && next.getVisibility() == View.GONE, 5000));
        assertEquals("Last Fortress", names(action).get(11));

        // A category without sub-categories is its own row.
        categories.getChildAt(2).performClick();
        assertTrue(AppRun.runUntil(() -> rows(page, R.id.subcategories).size() == 1
                && names(rows(page, R.id.subcategories).get(0)).size() == 1, 5000));
        assertEquals("Kids", title(rows(page, R.id.subcategories).get(0), R.id.mSubCategory_Title));
        assertEquals("[Panda Adventures]", names(rows(page, R.id.subcategories).get(0)).toString());
    }

    @Test
    public void aFailedCatalogueLoadOffersARetryThatLoadsTheRows() throws Exception {
        AppRun.launch();
        Activity main = AppRun.follow(20000);
        // Stops the server only once the main screen is up, so just the VOD tab's catalogue
        // request fails and the retry view appears.
        server.after();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.nav_tabs);
        ((RadioButton) tabs.getChildAt(1)).setChecked(true);
        final Activity page = ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
        final View retry = page.findViewById(R.id.refresh_page);
        assertTrue(AppRun.runUntil(() -> retry.getVisibility() == View.VISIBLE, 10000));

        // Restarts the server so the retry's request succeeds; the rows then load and the retry
        // view is hidden again.
        server.before();
        retry.performClick();
        assertTrue(AppRun.runUntil(() -> rows(page, R.id.subspotlights).size() == 2, 10000));
        assertEquals(View.GONE, retry.getVisibility());
    }
}
