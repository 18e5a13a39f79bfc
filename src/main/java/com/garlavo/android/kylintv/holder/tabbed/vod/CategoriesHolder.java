/*
 * Shows the VOD categories tab. It reads a Categories object from shared data under "VOD_MAP_KEY",
 * keeps the categories of type "cate" and lists them in a horizontal scroll view. Selecting a
 * category through the adapter's onSelectView rebuilds the subcategory rows, and each row starts a
 * VodProgramsTask for page 1 of its programs, using a URL built from configuration.
 * refreshVodPrograms takes a loaded VodPrograms and its row view, fills the row's program strip,
 * and wires the scroll buttons and a next-page button that calls refreshContent again with the
 * following page. Running tasks are kept in mVodProgramsTasks, keyed by subcategory id.
 */
package com.garlavo.android.kylintv.holder.tabbed.vod;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.kylintv.activity.BaseTabbedActivity;
import com.garlavo.android.kylintv.bean.Categories;
import com.garlavo.android.kylintv.bean.Category;
import com.garlavo.android.kylintv.bean.Paging;
import com.garlavo.android.kylintv.bean.SubCategory;
import com.garlavo.android.kylintv.bean.VodPrograms;
import com.garlavo.android.kylintv.holder.BaseVodHolder;
import com.garlavo.android.kylintv.widget.KylinTvHScrollView;
import com.garlavo.android.kylintv.widget.KylinTvLoadingBar;
import com.garlavo.android.kylintv.widget.adapter.KylinTvHScrollViewAdapter;
import com.garlavo.android.tablet.kylintv.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * {@link CategoriesHolder} presents vod categories.
 *
 */
public class CategoriesHolder extends BaseVodHolder implements View.OnClickListener {

    /**
     * Holds one inflated item_subcategory_item row per subcategory of the selected category, and
     * is emptied on each new selection.
     */
    private LinearLayout mSubCategoryList;
    /**
     * Horizontal strip of categories; selecting an item calls back into the adapter, which drives
     * refreshSubCategories.
     */
    private KylinTvHScrollView mCategoryScrollView;
    private CategoryListAdapter mCategoryAdapter;
    /**
     * Created lazily in refreshContent, so it stays null until the first request; it is cleared
     * whenever another category is selected, and holds at most one task per subcategory id.
     */
    private HashMap<String, VodProgramsTask> mVodProgramsTasks;


    @Override
    public void onCreate() {
        super.onCreate();

        // The views must be looked up before initData, which hides mLoading_Page and
        // mRefresh_Page.
        initComponents();
        initData();
    }


    /**
     * <p>Composed of two parts: {@link R.id#kylinCategoryScrollView} and {@link R.id#subcategories}.</p>
     */
    private void initComponents() {
        // If the holder is already destroyed, the remaining lookups are skipped and the exception
        // is swallowed.
        try {
            mLoading_Page = findViewById(R.id.loading_page);
            mRefresh_Page = findViewById(R.id.refresh_page);

            mCategoryScrollView = (KylinTvHScrollView) findViewById(R.id.kylinCategoryScrollView);
            mSubCategoryList = (LinearLayout) findViewById(R.id.subcategories);
        } catch (AlreadyDestroyedException e) {}
    }


    /**
     * <p>Parse categories from the given shared data with the key "VOD_MAP_KEY",
     * and shows the categories list.</p>
     *
     * <p>We only care about the information that the category type is "cate".</p>
     *
     * @see  #refreshCategories(java.util.ArrayList)
     */
    @Override
    protected void initData() {
        Categories categories = null;

        try {
            // Any failure reading or casting the shared data leaves categories null, so the method
            // returns early and the loading and refresh pages stay visible.
            categories = (Categories) getSharedData().get("VOD_MAP_KEY");
        } catch (Exception e) {}

        if (categories == null || categories.getCategories() == null || categories.getCategories().length == 0) {
            return;
        }

        // The loading and refresh pages are hidden only once at least one category exists.
        mLoading_Page.setVisibility(View.GONE);
        mRefresh_Page.setVisibility(View.GONE);

        final ArrayList<Category> _categories = new ArrayList<Category>();
        for (Category category : categories.getCategories()) {
            // The match ignores case, so "CATE" also counts; for types "cate", "spot", "Cate" the
            // first and third categories are kept.
            if (category.getType().equalsIgnoreCase("cate"))
                _categories.add(category);
        }

        if (_categories != null && _categories.size() > 0) {
            refreshCategories(_categories);
        }
    }


    /**
     * <p>Makes up view items by an inner-class {@link CategoryListAdapter} by giving the categories list.</p>
     *
     * @param _categories - The categories list which type is "cate".
     */
    private void refreshCategories(final ArrayList<Category> _categories) {
        try {
            // The adapter receives the whole filtered list; if the holder is already destroyed,
            // mCategoryAdapter keeps its previous value.
            mCategoryAdapter = new CategoryListAdapter(getContext(), _categories);
        } catch (AlreadyDestroyedException e) {}

        mCategoryScrollView.setAdapter(mCategoryAdapter);
        mCategoryScrollView.initSelectedView();
    }


    /**
     * <p>Makes up one view item for each subcategory of the selected category; a category without
     * subcategories gets a single item of its own.</p>
     *
     * <p>Before remaking up view items, first of which must stop the running {@link VodProgramsTask}.</p>
     *
     * @param _selectedCategory - Currently selected category. The subcategories list from which {@link Category#getSub_cat()}.
     * @see  Category#getSub_cat()
     */
    private void refreshSubCategories(final Category _selectedCategory) {
        // Every task started for the previous category's rows is destroyed before those rows are
        // removed, and the map is then emptied.
        if (mVodProgramsTasks != null) {
            Collection<VodProgramsTask> values = mVodProgramsTasks.values();
            for (VodProgramsTask task : values) {
                if (task != null)
                    task.destroy();
            }
            mVodProgramsTasks.clear();
        }

        if (mSubCategoryList != null) {
            mSubCategoryList.removeAllViews();

            SubCategory[] subcategories = _selectedCategory.getSub_cat();
            // A category with no subcategories becomes one row built from a SubCategory copying
            // its id and name. For example, category id "c1" named "News" gives a single row
            // titled "News" that loads programs for cid "c1".
            if (subcategories == null || subcategories.length == 0) {
                SubCategory subcat = new SubCategory();
                subcat.setId(_selectedCategory.getId());
                subcat.setName(_selectedCategory.getName());
                // Inflating with the list as parent but without attaching gives the row its layout
                // params; it is attached by addView below.
                View view = getLayoutInflater().inflate(R.layout.item_subcategory_item, mSubCategoryList, false);
                refreshSubCategoryItem(view, subcat);

                mSubCategoryList.addView(view);
            }
            else {
                for (SubCategory subcat : subcategories) {
                    View view = getLayoutInflater().inflate(R.layout.item_subcategory_item, mSubCategoryList, false);
                    refreshSubCategoryItem(view, subcat);

                    mSubCategoryList.addView(view);
                }
            }
        }
    }


    /**
     * <p>Sets the subcategory title, calls {@link #refreshContent(String, View, int)} to show
     * subcategory's content.</p>
     *
     * @param _subCategory - The subcategory item.
     * @param _rootView - The subcategory item view.
     * @see  #refreshContent(String, View, int)
     */
    private void refreshSubCategoryItem(final View _rootView, final SubCategory _subCategory) {
        TextView subcategoryTitle = (TextView) _rootView.findViewById(R.id.mSubCategory_Title);
        if (subcategoryTitle != null) {
            subcategoryTitle.setText(_subCategory.getName());
        }

        final String cid = _subCategory.getId();
        // Every row starts at page 1.
        refreshContent(cid, _rootView, 1);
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
     */
    private void refreshContent(String _cid, View _view, int _pageId) {
        // A blank id skips loading, so the row shows only its title.
        if (!StringUtil.isBlankSpace(_cid)) {
            KylinTvLoadingBar itemLoadingBar = (KylinTvLoadingBar) _view.findViewById(R.id.mSubCategory_ItemLoadingBar);
            itemLoadingBar.setFocusable(true);

            View contentView = _view.findViewById(R.id.mSubCategory_ContentView);

            // Built from the configuration key "vodProgramUrl" with query pairs type=cate, cid, pn
            // (page number) and ps fixed at 10 per page; for cid "c1" and page 2 the pairs are
            // cid=c1, pn=2, ps=10.
            String vodProgramUrl = mConfigManager.getValue("vodProgramUrl", null,
                    new String[]{ "type", "cate" },
                    new String[]{ "cid", _cid },
                    new String[]{ "pn", "" + _pageId },
                    new String[]{ "ps", "" + 10 });

            // An empty URL from configuration means no request is made for this row.
            if (itemLoadingBar != null && contentView != null
                    && !"".equals(vodProgramUrl)) {
                // An earlier task for the same cid is destroyed first, for example when next is
                // clicked while a page is still loading, so each subcategory has only one task
                // running.
                if (mVodProgramsTasks != null) {
                    VodProgramsTask _task = mVodProgramsTasks.get(_cid);
                    if (_task != null)
                        _task.destroy();
                }
                else {
                    mVodProgramsTasks = new HashMap<String, VodProgramsTask>();
                }
                VodProgramsTask vodProgramsTask = new VodProgramsTask(_cid, vodProgramUrl, _view, itemLoadingBar);
                // put replaces any earlier entry for this cid.
                mVodProgramsTasks.put(_cid, vodProgramsTask);
                vodProgramsTask.execute();
            }
        }
    }


    @Override
    protected void refreshVodPrograms(final VodPrograms _programs, final View _view, final String _cid,
                                      final boolean _hasFocused) {
        // These views are looked up inside the given row, so each row has its own buttons and
        // strip.
        final Button leftBtn = (Button) _view.findViewById(R.id.mKylinProgram_Scrollleft_Button);
        final Button rightBtn = (Button) _view.findViewById(R.id.mKylinProgram_Scrollright_Button);
        final Button nextBtn = (Button) _view.findViewById(R.id.mKylinProgram_Next_Button);
        final KylinTvHScrollView sView = (KylinTvHScrollView) _view.findViewById(R.id.mKylinProgram_ScrollView);

        VodProgramListAdapter vAdapter = new VodProgramListAdapter(_programs.getPrograms(), _programs.getImageBase(), nextBtn);

        if (vAdapter == null || sView == null
                || leftBtn == null || rightBtn == null) return;

        // hasNext is reset before the adapter is set, and it is turned on below only when paging
        // reports a later page.
        sView.setHasNext(false);
        sView.initScrollBtns(leftBtn, rightBtn, nextBtn);
        sView.setAdapter(vAdapter);
        // Focus goes into the strip only when the caller asks for it.
        if (_hasFocused)
            sView.initFocusView();

        Paging paging = _programs.getPaging();
        if (paging != null) {
            int pageId = 0;

            int pageNum = paging.getPageNumber();
            int pages = paging.getPages();

            // A next page is computed only when both values are positive and pages remain. For
            // example, page 2 of 5 gives pageId 3, while page 5 of 5 leaves pageId at 0.
            if (pageNum > 0 && pages > 0 && pages > pageNum) {
                pageId = pageNum + 1;
            }

            if (pageId > 0) {
                sView.setHasNext(true);

                final int _pageId = pageId;
                // The click reloads this same row through refreshContent with the next page
                // number, which replaces the row's task with one for that page.
                nextBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        refreshContent(_cid, _view, _pageId);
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
        return context.getApplicationContext().getResources().getString(R.string.TAB_TITLE_CATEGORIES);
    }


    @Override
    public int getLayout() {
        return R.layout.holder_categories;
    }


    @Override
    public void onClick(View v) {
    }


    /**
     * Supplies one view per category. The last position uses "special" background drawables in its
     * default, selected and unselected states.
     */
    private class CategoryListAdapter extends KylinTvHScrollViewAdapter {

        private ArrayList<Category> data;

        public CategoryListAdapter(BaseTabbedActivity _context, ArrayList<Category> _categories) {
            this.data = _categories;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A view is inflated only when none is offered for reuse; it is inflated without a
                // parent.
                convertView = getLayoutInflater().inflate(R.layout.item_category_item, null);
            }
            Category category = data.get(position);
            // A null entry in the list yields a null view for that position.
            if (category == null) {
                convertView = null;
            }
            else {
                // The tag stores the category so onSelectView can retrieve it from the selected
                // view.
                convertView.setTag(category);
                final TextView titleView = (TextView) convertView.findViewById(R.id.categoryName);
                titleView.setText(category.getName());

                // Matches only the last position; with 4 categories that is position 3.
                if (getCount() == position + 1) {
                    convertView.setBackgroundResource(R.drawable.category_item_state_special);
                }
            }
            return convertView;
        }

        @Override
        public void onSelectView(View view, int position) {
            if (view != null) {
                // The normal selected background is set first, then replaced for the last item.
                view.setBackgroundResource(R.drawable.category_item_bg_sel);
                if (getCount() == position + 1) {
                    view.setBackgroundResource(R.drawable.category_item_bg_sel_special);
                }
            }
            Category category = (Category) view.getTag();
            // Selecting a category rebuilds its subcategory rows and starts their loads.
            refreshSubCategories(category);
        }

        @Override
        public void unSelectView(View view, int position) {
            if (view != null) {
                // Restores the default background, again with the special variant for the last
                // item.
                view.setBackgroundResource(R.drawable.category_item_state);
                if (getCount() == position + 1) {
                    view.setBackgroundResource(R.drawable.category_item_state_special);
                }
            }
        }

        @Override
        public int getCount() {
            // A null list counts as zero items.
            return data != null ? data.size() : 0;
        }
    }
}
