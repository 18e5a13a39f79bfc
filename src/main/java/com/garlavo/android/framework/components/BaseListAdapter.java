package com.garlavo.android.framework.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garlavo.android.framework.image.LazyImageFetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * 为Android中ListView的Adapter提供一个基础类。<br/>
 * <br/>
 * <b>1. 可对数据源做reset操作。</b><br/>
 * <b>2. 提供View创建、刷新以及ITEM数据的获取方案。</b><br/>
 * <b>3. 此adapter内含一个LazyImageFetcher，开放{@link #loadImage(String, String, View, ProgressBar)}，</b><br/>
 * <b>且图片loading时支持#getImageOptions()。</b><br/>
 * <b>4. 多线程环境下，同时操作reset（同时操作ITEM的reset时，会发生异常。）</b><br/>
 * 
 * @param <Datum> item的类型
 */
public abstract class BaseListAdapter<Datum> extends BaseAdapter {

    private List<Datum> mDataList;
    private LazyImageFetcher mImageFetcher;

    /**
     * Counts views created since the last reset; each new holder takes the next value, so ids are
     * unique only within one data set.
     */
    private long mIdCounter = 0;

    /**
     * 构造方法
     * 
     * @param data 数据数组，内容会被复制到新的list中
     */
    public BaseListAdapter(Datum[] data) {
        mDataList = new ArrayList<Datum>();
        for (Datum datum : data) {
            mDataList.add(datum);
        }
    }

    /**
     * 构造方法
     * 
     * @param data list 的引用
     */
    public BaseListAdapter(List<Datum> data) {
        // Keeps the caller's list itself, so later changes the caller makes to it show up here
        // without a copy.
        mDataList = data;
    }

    /**
     * 构造方法
     * 
     * @param data 数据集合，内容会被复制到新的list中
     */
    public BaseListAdapter(Collection<Datum> data) {
        mDataList = new ArrayList<Datum>();
        mDataList.addAll(data);
    }

    public void reset(Datum[] data) {
        mIdCounter = 0;
        mDataList = new ArrayList<Datum>();
        for (Datum datum : data) {
            mDataList.add(datum);
        }
        // Invalidated rather than changed, because the whole data set and the id counter were
        // replaced.
        super.notifyDataSetInvalidated();
    }

    public void reset(List<Datum> data) {
        mIdCounter = 0;
        // Shares the caller's list, unlike the array and collection overloads, which copy.
        mDataList = data;
        super.notifyDataSetInvalidated();
    }

    public void reset(Collection<Datum> data) {
        mIdCounter = 0;
        mDataList = new ArrayList<Datum>();
        mDataList.addAll(data);
        super.notifyDataSetInvalidated();
    }

    /** 创建VIEW，此VIEW只创建一次 */
    protected abstract View createItem(ViewGroup parent, int position);

    /** 创建VIEW的HOLDER，此VIEW只创建一次，和VIEW一起创建 */
    protected abstract ItemHolder createItemHolder(View baseView);

    /**
     * 刷新VIEW，VIEW的刷新会被执行多次，使用时需要注意内存的使用
     * 
     * @param baseView VIEW
     * @param position VIEW的ITEM POSITION
     * @param holder VIEW的HOLDER
     * @param datum VIEW绑定DATA对象
     */
    protected abstract void refreshItem(View baseView, int position, ItemHolder holder, Datum datum);

    /**
     * VIEW的HOLDER
     */
    protected static class ItemHolder {

        private long mId;
    }

    /**
     * @implSpec 实现{@link android.widget.Adapter#getCount()}
     */
    @Override
    public int getCount() {
        return mDataList.size();
    }

    /**
     * @implSpec 返回的是原始Data对象
     */
    @Override
    public Datum getItem(int position) {
        return mDataList.get(position);
    }

    /**
     * @implSpec 实现{@link android.widget.Adapter#getItemId(int)}，直接返回position
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever items are inserted or removed.
        return position;
    }

    /**
     * @implSpec 实现{@link android.widget.Adapter#getView(int, View, ViewGroup)}<br/>
     * VIEW的创建和更新以及Holder的初始化均在此处，此为Adapter核心的代码
     * 
     * @see #createItem(ViewGroup, int)
     * @see #createItemHolder(View)
     * @see #refreshItem(View, int, ItemHolder, Object)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh view gets a holder and an id; a recycled view keeps the tag from when it
        // was made, so getId reports its creation id, not its position.
        if (convertView == null) {
            convertView = createItem(parent, position);
            ItemHolder holder = createItemHolder(convertView);
            // The first view made after a reset gets id 0, the next gets 1, and so on.
            holder.mId = mIdCounter++;
            convertView.setTag(holder);
        }
        refreshItem(convertView, position, (ItemHolder) convertView.getTag(), getItem(position));
        return convertView;
    }

    /**
     * 销毁adapter
     */
    public void destory() {
        // After this the list is null, so getCount, getItem and getView throw until reset is
        // called.
        if (mDataList != null) {
            mDataList.clear();
        }
        if (mImageFetcher != null) {
            mImageFetcher.destroy();
        }
        mDataList = null;
        mImageFetcher = null;
    }

    /**
     * 读取图片LOAD类的参数，为图片的Loading提供必要的参数，请继承重写此方法
     * 
     * @return 图片Loading时需要的参数
     */
    protected LazyImageFetcher.ImageOptions getImageOptions() {
        LazyImageFetcher.ImageOptions options = new LazyImageFetcher.ImageOptions();
        // Default limits; subclasses override this method to change them, and it is read only
        // once, when the first image is loaded.
        options.maxExecutable = 10;
        options.maxImageSize = 40 * 1024;
        options.maxImageSize4Nexus = 40 * 1024;
        options.maxResample = 8;
        return options;
    }

    /**
     * 获取图片loading的Task，继承此方法
     * 
     * @return 图片LOAD的TASK
     */
    protected LazyImageFetcher.ImageTask getImageTask(final String id, String imageURL, View imageView,
            ProgressBar loadingBar) {
        LazyImageFetcher.ImageTask rst = new LazyImageFetcher.ImageTask(imageURL, imageView, loadingBar) {

            @Override
            public String generateId() {
                return id;
            }

            @Override
            public void hide() {
                // Clears the image itself on an ImageView, otherwise the background of the plain
                // view.
                if (this.imageView instanceof ImageView) {
                    ((ImageView) this.imageView).setImageDrawable(null);
                } else {
                    this.imageView.setBackgroundDrawable(null);
                }
                // Hidden with INVISIBLE rather than GONE, so the row layout keeps its size while
                // the image loads.
                if (this.imageView.getVisibility() == View.VISIBLE) {
                    this.imageView.setVisibility(View.INVISIBLE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        };
        return rst;
    }

    /**
     * 此接口即开放调用图片的loadingTask<br/>
     * 将传入的imageview, loadingBar通过{@link #getImageTask(String, String, View, ProgressBar)} 和 {@link #getImageOptions()}<br/>
     * 生成一个ImageTask
     * 
     * @param id ID，用于标识图片的唯一性
     * @param imageURL 图片地址
     * @param imageView 显示的背景或者ImageView
     * @param loadingBar 图片加载时的LOADER
     */
    public final void loadImage(String id, String imageURL, View imageView, ProgressBar loadingBar) {
        // The fetcher is created lazily on the first load and again after destory has set it to
        // null.
        if (mImageFetcher == null) {
            mImageFetcher = new LazyImageFetcher(getImageOptions());
        }
        mImageFetcher.register(getImageTask(id, imageURL, imageView, loadingBar), 0);
    }

    /**
     * 获取adapter内的item数据
     * 
     * @return list对象
     */
    public final List<Datum> getData() {
        return mDataList;
    }

    /**
     * 可直接获取当期ITEM的ID，只能在此ADAPTER中使用，因为ID由此ADAPTER的计数器生成，跨ADAPTER调用没有意义
     * 
     * @param baseView 由此ADAPTER创建的VIEW
     * @return VIEW创建时分配的ID
     */
    public final long getId(View baseView) {
        // Throws ClassCastException or NullPointerException for a view this adapter did not
        // create.
        return ((ItemHolder) baseView.getTag()).mId;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs destory during garbage collection as well, so the fetcher is released even when no
        // one calls it. The list is dropped first without clearing, since it may be the caller's own.
        mDataList = null;
        destory();
    }
}
