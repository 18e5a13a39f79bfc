/*
 * Shows the VOD top-charts tab. From the shared "VOD_MAP_KEY" categories it takes the first whose
 * id ends with "_topcharts" and builds one item_topcharts_item row per subcategory. Each row
 * starts a VodProgramsTask whose URL comes from the configuration key "vodProgramUrl" with type
 * spot, page 1 and 10 items. refreshVodPrograms fills a row's horizontal strip and wires only left
 * and right scroll buttons, with no next button, so each chart shows just its first page. Focus,
 * if the loading page held it, is passed to the first row only.
 */
package com.garlavo.android.kylintv.holder.tabbed.vod;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.kylintv.bean.Categories;
import com.garlavo.android.kylintv.bean.Category;
import com.garlavo.android.kylintv.bean.SubCategory;
import com.garlavo.android.kylintv.bean.VodPrograms;
import com.garlavo.android.kylintv.holder.BaseVodHolder;
import com.garlavo.android.kylintv.widget.KylinTvHScrollView;
import com.garlavo.android.kylintv.widget.KylinTvLoadingBar;
import com.garlavo.android.tablet.kylintv.R;

/**
 * {@link TopChartHolder} presents vod top charts.
 *
 */
public class TopChartHolder extends BaseVodHolder {

    /**
     * Container of chart rows; refreshCategory empties and rebuilds it.
     */
    private LinearLayout mTopChartList;


    @Override
    public void onCreate() {
        super.onCreate();

        // The views must be found first, because initData hides the loading and refresh pages.
        initComponents();
        initData();
    }


    /**
     * <p>Composed of one part {@link R.id#subtopchart}.</p>
     */
    private void initComponents() {
        try {
            mLoading_Page = findViewById(R.id.loading_page);
            mRefresh_Page = findViewById(R.id.refresh_page);

            // If the holder is already destroyed, the remaining lookups are skipped.
            mTopChartList = (LinearLayout) findViewById(R.id.subtopchart);
        } catch (AlreadyDestroyedException e) {}
    }


    /**
     * <p>Parse categories from the given shared data with the key "VOD_MAP_KEY",
     * and shows the top charts content.</p>
     *
     * <p>We only care about the category whose id ends with "_topcharts".</p>
     *
     * @see  #refreshCategory(Category, boolean)
     */
    @Override
    protected void initData() {
        Categories categories = null;

        try {
            // Any failure reading or casting the shared data leaves categories null, so the method
            // returns and the loading page stays.
            categories = (Categories) getSharedData().get("VOD_MAP_KEY");
        } catch (Exception e) {}

        if (categories == null || categories.getCategories() == null || categories.getCategories().length == 0) {
            return;
        }

        // Focus is read before the loading page is hidden, because a view set to GONE gives up its
        // focus.
        boolean hasFocused = mLoading_Page.isFocused();
        mLoading_Page.setVisibility(View.GONE);
        mRefresh_Page.setVisibility(View.GONE);

        Category _topchart = null;

        for (Category category : categories.getCategories()) {
            // Only the first match is used: for ids "a_topcharts" and "b_topcharts", only
            // "a_topcharts" is shown. Categories with a null id are skipped.
            if (category.getId() != null && category.getId().endsWith("_topcharts")) {
                _topchart = category;
                break;
            }
        }

        if (_topchart != null) {
            refreshCategory(_topchart, hasFocused);
        }
    }


    /**
     * <p>Refresh the top chart view.</p>
     *
     * @param _topchart - Vod TopCharts.
     * @param _hasFocused - If has focus.
     */
    private void refreshCategory(final Category _topchart, final boolean _hasFocused) {
        if (mTopChartList != null) {
            mTopChartList.removeAllViews();

            SubCategory[] _subCategories = _topchart.getSub_cat();

            View view;
            // A top-chart category without subcategories shows an empty chart.
            int size = _subCategories == null ? 0 : _subCategories.length;
            for (int i = 0; i < size; i++) {
                SubCategory subcat = _subCategories[i];
                // The row is inflated against the list for its layout params, but it is attached
                // only by addView.
                view = getLayoutInflater().inflate(R.layout.item_topcharts_item, mTopChartList, false);
                // Only the first row gets the focus flag: with 3 subcategories and hasFocused
                // true, the flags are true, false, false.
                refreshSubCategoryItem(view, subcat, _hasFocused && i == 0);

                mTopChartList.addView(view);
            }
        }
    }


    private void refreshSubCategoryItem(final View _rootView, final SubCategory _subCategory, final boolean _hasFocused) {
        TextView subcategoryTitle = (TextView) _rootView.findViewById(R.id.mTopChart_Title);
        if (subcategoryTitle != null) {
            subcategoryTitle.setText(_subCategory.getName());
        }

        final String cid = _subCategory.getId();
        // Each chart row requests page 1.
        refreshContent(cid, _rootView, 1, _hasFocused);
    }


    // Always requests the first page, whatever page id is given.
    private void refreshContent(String _cid, View _view, int _pageId, boolean _hasFocused) {
        if (!StringUtil.isBlankSpace(_cid)) {
            KylinTvLoadingBar itemLoadingBar = (KylinTvLoadingBar) _view.findViewById(R.id.mTopChart_ItemLoadingBar);
            itemLoadingBar.setFocusable(true);
            // Giving focus to the row's loading bar keeps focus on screen while the row loads.
            if (_hasFocused)
                itemLoadingBar.requestFocus();

            View contentView = _view.findViewById(R.id.mTopChart_ContentView);
            // Query pairs are type=spot, the subcategory id as cid, pn=1 and ps=10.
            String vodProgramUrl = mConfigManager.getValue("vodProgramUrl", null,
                    new String[]{ "type", "spot" },
                    new String[]{ "cid", _cid },
                    new String[]{ "pn", "1" },
                    new String[]{ "ps", "" + 10 });

            // With an empty URL no task starts; tasks here are not stored, so each call runs on
            // its own.
            if (itemLoadingBar != null && contentView != null
                    && !"".equals(vodProgramUrl)) {
                VodProgramsTask vodProgramsTask = new VodProgramsTask(_cid, vodProgramUrl, _view, itemLoadingBar);
                vodProgramsTask.execute();
            }
        }
    }


    @Override
    protected void refreshVodPrograms(final VodPrograms _programs, final View _view, final String _cid,
                                      final boolean _hasFocused) {
        final Button leftBtn = (Button) _view.findViewById(R.id.mKylinProgram_Scrollleft_Button);
        final Button rightBtn = (Button) _view.findViewById(R.id.mKylinProgram_Scrollright_Button);
        final KylinTvHScrollView sView = (KylinTvHScrollView) _view.findViewById(R.id.mKylinProgram_ScrollView);

        // No next button is passed, because chart rows do not page.
        VodProgramListAdapter vAdapter = new VodProgramListAdapter(_programs.getPrograms(), _programs.getImageBase(), null);

        if (vAdapter == null || sView == null
                || leftBtn == null || rightBtn == null) return;

        // The two-argument form wires only the scroll buttons.
        sView.initScrollBtns(leftBtn, rightBtn);
        sView.setAdapter(vAdapter);
        if (_hasFocused)
            sView.initFocusView();

        // Add listener for the left and right buttons.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button scrolls the strip by one page in its direction.
                sView.pageScroll(View.FOCUS_LEFT);
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sView.pageScroll(View.FOCUS_RIGHT);
            }
        });
    }


    @Override
    public String getTitle(Context context) {
        // The title comes from the application's string resources.
        return context.getApplicationContext().getResources().getString(R.string.TAB_TITLE_TOP_CHART);
    }


    @Override
    public int getLayout() {
        return R.layout.holder_top_chart;
    }
}
