package com.garlavo.android.kylintv.holder.tabbed.vod;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.kylintv.bean.Categories;
import com.garlavo.android.kylintv.bean.Category;
import com.garlavo.android.kylintv.bean.Paging;
import com.garlavo.android.kylintv.bean.SubCategory;
import com.garlavo.android.kylintv.bean.VodPrograms;
import com.garlavo.android.kylintv.holder.BaseVodHolder;
import com.garlavo.android.kylintv.widget.KylinTvHScrollView;
import com.garlavo.android.kylintv.widget.KylinTvLoadingBar;
import com.garlavo.android.tablet.kylintv.R;

/**
 * {@link SpotlightHolder} presents vod spotlights.
 *
 */
public class SpotlightHolder extends BaseVodHolder {

    private LinearLayout mSubCategoryList;


    @Override
    public void onCreate() {
        super.onCreate();

        initComponents();
        initData();
    }


    /**
     * <p>Composed of one part {@link R.id#subspotlights}.</p>
     */
    private void initComponents() {
        try {
            mLoading_Page = findViewById(R.id.loading_page);
            mRefresh_Page = findViewById(R.id.refresh_page);

            // The holder is destroyed before lookup, leaving mSubCategoryList null, so
            // refreshCategory builds nothing.
            mSubCategoryList = (LinearLayout) findViewById(R.id.subspotlights);
        } catch (AlreadyDestroyedException e) {}
    }


    /**
     * <p>Parse categories from the given shared data with the key "VOD_MAP_KEY",
     * and shows the spotlights content.</p>
     *
     * <p>We only care about the category whose id ends with "_spotlight".</p>
     *
     * @see  #refreshCategory(com.garlavo.android.kylintv.bean.Category, boolean)
     */
    @Override
    protected void initData() {
        Categories categories = null;

        try {
            categories = (Categories) getSharedData().get("VOD_MAP_KEY");
        } catch (Exception e) {}

        if (categories == null || categories.getCategories() == null || categories.getCategories().length == 0) {
            return;
        }

        // Focus is read before the loading page is hidden, because hiding it drops the focus; it
        // is then handed to the first spotlight row.
        boolean hasFocused = mLoading_Page.isFocused();
        mLoading_Page.setVisibility(View.GONE);
        mRefresh_Page.setVisibility(View.GONE);

        Category _spotlight = null;

        for (Category category : categories.getCategories()) {
            // Only the first category whose id ends with "_spotlight" is used; categories with a
            // null id are skipped.
            if (category.getId() != null && category.getId().endsWith("_spotlight")) {
                _spotlight = category;
                break;
            }
        }

        if (_spotlight != null) {
            refreshCategory(_spotlight, hasFocused);
        }
    }


    /**
     * <p>Makes up one view item for each subcategory of the spotlight category.</p>
     *
     * @param _spotlight - Vod Spotlights.
     * @param _hasFocused - If has focus.
     */
    private void refreshCategory(final Category _spotlight, final boolean _hasFocused) {
        if (mSubCategoryList != null) {
            mSubCategoryList.removeAllViews();

            SubCategory[]   _subCategories = _spotlight.getSub_cat();

                View view;
                // A spotlight category without subcategories builds no rows.
                int size = _subCategories == null ? 0 : _subCategories.length;
                for (int i = 0; i < size; i++) {
                    SubCategory subcat = _subCategories[i];
                    view = getLayoutInflater().inflate(R.layout.item_spotlights_item, mSubCategoryList, false);
                    // Only the first row may take focus, so focus moves to one place only.
                    refreshSubCategoryItem(view, subcat, _hasFocused && i == 0);

                    mSubCategoryList.addView(view);
                }
        }
    }


    /**
     * <p>Sets the spotlights title, calls {@link #refreshContent(String, View, int, boolean)} to show.</p>
     *
     * @param _subCategory - The spotlight item.
     * @param _rootView - The spotlight item view.
     * @param _hasFocused - If has focus.
     * @see  #refreshContent(String, View, int, boolean)
     */
    private void refreshSubCategoryItem(final View _rootView, final SubCategory _subCategory, final boolean _hasFocused) {

        TextView subcategoryTitle = (TextView) _rootView.findViewById(R.id.mSubSpotlights_Title);
        if (subcategoryTitle != null) {
            subcategoryTitle.setText(_subCategory.getName());
        }

        final String cid = _subCategory.getId();
        refreshContent(cid, _rootView, 1, _hasFocused);

    }


    /**
     * <p>Loads current selected subcategory corresponding content after client application does get URL from
     * configuration.</p>
     *
     * <p>Shows subcategory content by {@link VodProgramListAdapter}.</p>
     *
     * @param _cid - Category ID.
     * @param _pageId - Vod program's page number. For init content, page id should be 1.
     * @param _view - Currently view item. Used to reset program request URL.
     * @param _hasFocused - If has focused.
     */
    private void refreshContent(String _cid, View _view, int _pageId, boolean _hasFocused) {
        if (!StringUtil.isBlankSpace(_cid)) {
            KylinTvLoadingBar itemLoadingBar = (KylinTvLoadingBar) _view.findViewById(R.id.mSubSpotlights_ItemLoadingBar);
            // itemLoadingBar is dereferenced here and below before the null check, so a row layout
            // without it throws.
            itemLoadingBar.setFocusable(true);
            if (_hasFocused)
                itemLoadingBar.requestFocus();

            View contentView = _view.findViewById(R.id.mSubSpotlights_ContentView);
            // Spotlights are requested with type "spot", 10 programs per page.
            String vodProgramUrl = mConfigManager.getValue("vodProgramUrl", null,
                    new String[]{ "type", "spot" },
                    new String[]{ "cid", _cid },
                    new String[]{ "pn", "" + _pageId },
                    new String[]{ "ps", "" + 10 });

            if (itemLoadingBar != null && contentView != null
                    && !"".equals(vodProgramUrl)) {
                // Unlike the categories tab, tasks are not tracked, so a next-page click does not
                // cancel a request still running for the same row.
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
        final Button nextBtn = (Button) _view.findViewById(R.id.mKylinProgram_Next_Button);
        final KylinTvHScrollView sView = (KylinTvHScrollView) _view.findViewById(R.id.mKylinProgram_ScrollView);

        VodProgramListAdapter vAdapter = new VodProgramListAdapter(_programs.getPrograms(), _programs.getImageBase(), nextBtn);

        if (vAdapter == null || sView == null
                || leftBtn == null || rightBtn == null) return;

        sView.setHasNext(false);
        sView.initScrollBtns(leftBtn, rightBtn, nextBtn);
        sView.setAdapter(vAdapter);
        if (_hasFocused)
            sView.initFocusView();

        Paging paging = _programs.getPaging();
        if (paging != null) {
            int pageId = 0;

            int pageNum = paging.getPageNumber();
            int pages = paging.getPages();

            // For example page 1 of 3 gives pageId 2; the last page or missing counts give 0 and
            // disable next.
            if (pageNum > 0 && pages > 0 && pages > pageNum) {
                pageId = pageNum + 1;
            }

            if (pageId > 0) {
                sView.setHasNext(true);

                final int _pageId = pageId;
                nextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Later pages never take focus, whatever the first load had.
                        refreshContent(_cid, _view, _pageId, false);
                    }
                });
            }
            else if (nextBtn.isClickable())
                nextBtn.setClickable(false);
        }

        // Add listener for the left and right buttons.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        return context.getApplicationContext().getResources().getString(R.string.TAB_TITLE_SPOTLIGHT);
    }


    @Override
    public int getLayout() {
        return R.layout.holder_spotlight;
    }
}
