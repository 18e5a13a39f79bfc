/*
 * Builds a tabbed page from the "|"-separated ids in the tabs param, creating one radio-button tab
 * and one holder per id through a holder factory. Checking a tab asks its holder to show its
 * content in the contents frame and makes it the current holder. Start, resume, pause and stop
 * reach only the current holder, while destroy and sendMessage reach every holder. The factory
 * gets mSharedData, so subclasses and holders exchange data through that one map. restart tears
 * down all holders and views, then rebuilds the tabs and keeps the current tab index.
 */
package com.garlavo.android.kylintv.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garlavo.android.common.util.Log;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.activity.components.MainActivity;
import com.garlavo.android.kylintv.holder.BaseTabbedHolder;
import com.garlavo.android.tablet.kylintv.R;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseTabbedActivity extends BaseActivity {

    /**
     * The pipe is escaped because split takes a regex, so "live|vod" yields the two ids "live" and
     * "vod" rather than single characters.
     */
    public static final String SPLIT_REG = "\\|";

    private RadioGroup mTabsContainer;
    private FrameLayout mContentsContainer;

    /**
     * The same map object is kept for the whole activity (restart only clears it), so holders
     * created later still see the data the subclass writes into it.
     */
    private HashMap<String, Object> mSharedData;
    /**
     * Maps each tab id to its position, and that position is both the button's child index and the
     * holder's index in mHoldersList.
     */
    private HashMap<String, Integer> mIndexesMap;
    private ArrayList<BaseTabbedHolder> mHoldersList;

    /**
     * Holds the tab button that last gained focus or was checked, and requestFocus returns to it
     * first.
     */
    private View mLastFocusView;
    private int initTab = 0;
    /**
     * This index is read by getCurrentHolder and reused by restart, so a rebuild reselects the
     * same tab.
     */
    private int mCurrentTab;

    /**
     * Set from the page's "tabs" param by BaseActivity's fillValues. Without one, initialize()
     * builds no tabs; getCurrentHolder() then returns null and changeTab() throws for any id.
     */
    private String tabs = null;

    @Override
    protected void onCreate()
    {
        setContentView(R.layout.page_base_tabbed);

        // Set before initialize so the first checked change of the initial tab passes true to
        // holder.setVisibility; the check listener clears it afterwards.
        mWaitOnCreate = true;
        mTabsContainer = (RadioGroup) findViewById(R.id.tabsContainer);
        mContentsContainer = (FrameLayout) findViewById(R.id.contentsContainer);

        mSharedData = new HashMap<String, Object>();
        mIndexesMap = new HashMap<String, Integer>();
        mHoldersList = new ArrayList<BaseTabbedHolder>();

        initialize(mCurrentTab = initTab);
    }

    protected void hideTabsContainer() {
        mTabsContainer.setVisibility(View.GONE);
    }

    /**
     * True only from onCreate until the first checked change, onStart or onResume, whichever comes
     * first.
     */
    private boolean mWaitOnCreate;

    @Override
    protected void onStart()
    {
        mWaitOnCreate = false;

        super.onStart();

        // Only the visible tab's holder gets the lifecycle calls; holders of unchecked tabs
        // receive none of start, resume, pause or stop.
        BaseTabbedHolder holder = getCurrentHolder();
        if (holder != null) {
            holder.onStart();
        }
    }

    @Override
    protected void onResume()
    {
        mWaitOnCreate = false;

        super.onResume();

        BaseTabbedHolder holder = getCurrentHolder();
        if (holder != null) {
            holder.onResume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        BaseTabbedHolder holder = getCurrentHolder();
        if (holder != null) {
            holder.onPause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        BaseTabbedHolder holder = getCurrentHolder();
        if (holder != null) {
            holder.onStop();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Every holder is destroyed here, not just the current one, and the list becomes null, so
        // getCurrentHolder returns null and sendMessage does nothing afterwards.
        if (mHoldersList != null) {
            for (BaseTabbedHolder holder : mHoldersList) {
                holder.onDestroy();
            }
            mHoldersList.clear();
            mHoldersList = null;
        }
        System.gc();
    }

    public RadioGroup getTabsContainer() {
        return mTabsContainer;
    }

    /**
     * Prefers the last focused or checked tab, and otherwise falls back to the button at the
     * current index, passing the direction only on that fallback path. Returns false when there
     * are no tabs.
     */
    public boolean requestFocus(int direction)
    {
        boolean result = false;
        if (mLastFocusView != null) {
            result = mLastFocusView.requestFocus();
        } else if (mIndexesMap != null) {
            int index = mCurrentTab;
            if (index >= 0 && index < mTabsContainer.getChildCount()) {
                result = mTabsContainer.getChildAt(index).requestFocus(direction);
            }
        }
        return result;
    }

    public HashMap<String, Object> getSharedData() {
        return mSharedData;
    }

    /**
     * Returns null after onDestroy or when the index is out of range, for example when no tabs
     * were built.
     */
    public BaseTabbedHolder getCurrentHolder() {
        BaseTabbedHolder result = null;
        if (mHoldersList != null) {
            int index = mCurrentTab;
            if (index >= 0 && index < mHoldersList.size()) {
                result = mHoldersList.get(index);
            }
        }
        return result;
    }

    /**
     * Checking the button fires its check listener, which swaps the holders and updates
     * mCurrentTab. With tabs "live|vod", changeTab("vod") checks child 1.
     */
    public void changeTab(String tabId) {
        if (mIndexesMap != null) {
            Integer index = mIndexesMap.get(tabId);
            if (index != null && index >= 0 && index < mTabsContainer.getChildCount()) {
                ((RadioButton) mTabsContainer.getChildAt(index)).setChecked(true);
            } else {
                throw new IllegalArgumentException("No such tab: " + tabId + ".");
            }
        }
    }

    public void sendMessage(int what) {
        if (mHoldersList != null) {
            for (BaseTabbedHolder holder : mHoldersList) {
                // Holders already destroyed are skipped; the rest get the code whatever tab is
                // checked.
                if (!holder.isDestroyed()) {
                    holder.handleMessage(what);
                }
            }
        }
    }

    /**
     * Hides the tab strip in full screen and passes the flag on to MainActivity when this activity
     * is hosted inside one.
     */
    public void setFullScreen(boolean fullScreen) {
        mTabsContainer.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        Activity parent = getParent();
        if (parent instanceof MainActivity) {
            ((MainActivity) parent).setFullScreen(fullScreen);
        }
    }

    public void restart() {
        if (mSharedData == null) {
            mSharedData = new HashMap<String, Object>();
        } else {
            mSharedData.clear();
        }

        if (mIndexesMap == null) {
            mIndexesMap = new HashMap<String, Integer>();
        } else {
            mIndexesMap.clear();
        }

        if (mHoldersList == null) {
            mHoldersList = new ArrayList<BaseTabbedHolder>();
        } else {
            // Each teardown step runs only if the holder has not reached that state yet, so a
            // holder that is already paused or stopped is not called twice.
            for (BaseTabbedHolder holder : mHoldersList) {
                if (holder != null) {
                    if (!holder.isPaused()) {
                        holder.onPause();
                    }
                    if (!holder.isStopped()) {
                        holder.onStop();
                    }
                    if (!holder.isDestroyed()) {
                        holder.onDestroy();
                    }
                }
            }
            mHoldersList.clear();
        }

        mTabsContainer.removeAllViews();
        mContentsContainer.removeAllViews();

        // Rebuilds with the kept index, so after restart the same position is checked again.
        initialize(mCurrentTab);
    }

    /**
     * Creates buttons and holders in id order, adds each button to the group, then checks the
     * button at position init. With tabs "a|b|c" and init 1, a gets index 0, b gets 1 and c gets
     * 2, and b ends up checked.
     */
    private void initialize(int init)
    {
        if (tabs != null) {
            BaseTabbedHolder.TabbedHolderFactory holderFactory =
                new BaseTabbedHolder.TabbedHolderFactory(this, mSharedData);

            String[] tabsIds = tabs.split(SPLIT_REG);
            RadioButton initTabButton = null;
            for (int i = 0; i < tabsIds.length; i++) {
                String tabId = tabsIds[i];

                // 创建Tab
                final RadioButton tabButton = (RadioButton) mLayoutInflater.inflate(R.layout.comp_base_tabbed_tab, mTabsContainer, false);

                // 创建Holder
                final BaseTabbedHolder holder = holderFactory.createHolder(tabId);
                // Copied into a final local so each listener remembers its own position.
                final int index = i;

                // 选中初始Tab
                if (i == init) {
                    // If init falls outside 0 to count-1, no button is picked and nothing is
                    // checked.
                    initTabButton = tabButton;
                }

                // 记录TabId
                mIndexesMap.put(tabId, index);

                // 记录Holder
                mHoldersList.add(holder);

                // 绑定事件
                tabButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            setCurrentTabId(v);
                        }
                    }
                });
                tabButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Runs for both checking and unchecking, so the tab that loses its check
                        // hides its holder while the new one shows.
                        holder.setVisibility(mContentsContainer, isChecked, mWaitOnCreate);
                        mWaitOnCreate = false;
                        if (isChecked) {
                            // setCurrentTabId runs before mCurrentTab changes, so an override that
                            // calls getCurrentHolder here sees the holder that was current before
                            // this check.
                            setCurrentTabId(buttonView);
                            mCurrentTab = index;
                            onHolderChecked(holder);
                        }
                    }
                });

                tabButton.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // The key is only logged. Returning false leaves the event unconsumed,
                            // so normal focus movement still happens.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                switch (event.getKeyCode()) {
                                    case KeyEvent.KEYCODE_DPAD_DOWN:
                                        Log.i("onKey","KEYCODE_DPAD_DOWN"); break;
                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                        Log.i("onKey","KEYCODE_DPAD_LEFT"+": i: "+keyCode + "index: "+index); break;
                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                        Log.i("onKey","KEYCODE_DPAD_RIGHT"); break;
                                    case KeyEvent.KEYCODE_DPAD_UP:
                                        Log.i("onKey","KEYCODE_DPAD_UP"); break;
                                    default: break;
                                }
                            }
                            return false;//The method should return false
                    }
                });

                // 设置Tab标题
                tabButton.setText(holder.getTitle(this));

                // Buttons are appended in the loop's order, keeping child index equal to holder
                // index.
                mTabsContainer.addView(tabButton);
            }

            // 初始化选中
            if (initTabButton != null) {
                // Checked only after all buttons are in the group, and this fires the listener
                // that shows the first holder and sets mCurrentTab.
                initTabButton.setChecked(true);
            }
        }
    }

    /**
     * Override hook; the base version only records the view for requestFocus.
     */
    protected void setCurrentTabId(View v) {
        mLastFocusView = v;
    }

    protected void onHolderChecked(BaseTabbedHolder holder) {
    }
}
