/*
 * Flattens all emoticon sets into one ViewPager of pages, remembering in mPageSets which set each
 * page belongs to, so swiping runs through every set in turn. setBuilder slices each set into
 * pages and installs the adapter. The page-change listener compares the new page's set with the
 * previous page's to either move the indicator within a set or reset it to the new set's page
 * count and call onGroupSelected. Positions within a set are counted from the set's first index in
 * mPageSets, which relies on each set's pages being adjacent.
 */
package com.tortelix.douyue.view.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.tortelix.douyue.adapter.EmoticonAdapter;
import com.tortelix.douyue.bean.EmoticonBean;
import com.tortelix.douyue.bean.EmoticonSetBean;
import com.tortelix.douyue.view.emoji.listener.EmoticonClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoticon sets as pages of line x row cells (EmoticonAdapter grids). With showDelBtn the last cell of each page
 * is the delete key. Swipes report the page within its set to the indicator listener, and a new set to
 * onGroupSelected.
 */
public class EmoticonsPageView extends ViewPager {

    public interface OnIndicatorListener {
        void onIndicatorSelect(int position);

        void onIndicatorCountChanged(int count);

        void onIndicatorInit(int count);

        void onIndicatorMove(int from, int to);
    }

    private EmoticonsBuilder mBuilder;
    /**
     * One cell list per page; null entries are blank cells.
     */
    private final ArrayList<List<EmoticonBean>> mPages = new ArrayList<List<EmoticonBean>>();
    /**
     * Set index of each page in page order; a set's pages are adjacent, so indexOf and lastIndexOf
     * give its first and last page.
     */
    private final ArrayList<Integer> mPageSets = new ArrayList<Integer>();
    /**
     * The previously selected page, needed to tell a move within a set from a move across sets.
     */
    private int mCurrentPage;
    private OnIndicatorListener mIndicatorListener;
    private EmoticonClickListener mEmoticonClickListener;

    public EmoticonsPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // E.g. sets of 3 and 2 pages give mPageSets [0,0,0,1,1]; moving from page 2 to 3
                // gives set 1, lastSet 0 and first 3, so the indicator gets count 2 and selection
                // 0.
                int set = mPageSets.get(position), lastSet = mPageSets.get(mCurrentPage);
                int first = mPageSets.indexOf(set);
                if (mIndicatorListener != null && set == lastSet) {
                    mIndicatorListener.onIndicatorMove(mCurrentPage - first, position - first);
                } else if (mIndicatorListener != null) {
                    mIndicatorListener.onIndicatorCountChanged(pageCount(set));
                    mIndicatorListener.onIndicatorSelect(position - first);
                }
                if (set != lastSet && mEmoticonClickListener != null) {
                    mEmoticonClickListener.onGroupSelected(set);
                }
                mCurrentPage = position;
            }
        });
    }

    public void setBuilder(EmoticonsBuilder builder) {
        mBuilder = builder;
        mPages.clear();
        mPageSets.clear();
        for (int s = 0; s < builder.mSets.size(); s++) {
            EmoticonSetBean set = builder.mSets.get(s);
            // With the delete key one cell per page is reserved: a 3x7 grid holds 20 emoticons
            // plus the key.
            int cells = set.getLine() * set.getRow(), perPage = set.isShowDelBtn() ? cells - 1 : cells;
            List<EmoticonBean> emoticons = set.getEmoticonList();
            // The start == 0 test gives an empty set one page anyway; e.g. 45 emoticons at 20 per
            // page give pages starting at 0, 20 and 40.
            for (int start = 0; start == 0 || start < emoticons.size(); start += perPage) {
                // subList is a view of the set's list, so copying it keeps the padding and delete
                // key out of the set's own list.
                List<EmoticonBean> page = new ArrayList<EmoticonBean>(emoticons.subList(start, Math.min(start + perPage, emoticons.size())));
                if (set.isShowDelBtn()) {
                    // empty cells keep the delete key in the last one
                    while (page.size() < perPage) {
                        page.add(null);
                    }
                    // Added after the padding so the delete key is always the last cell, even on a
                    // short final page.
                    page.add(new EmoticonBean(1L, "", "", "del"));
                }
                mPages.add(page);
                mPageSets.add(s);
            }
        }
        // Reset so the first page change after a rebuild compares against the first page of the
        // new data.
        mCurrentPage = 0;
        setAdapter(new PagesAdapter());
        if (mIndicatorListener != null) {
            mIndicatorListener.onIndicatorInit(pageCount(0));
        }
    }

    public void setOnIndicatorListener(OnIndicatorListener listener) {
        mIndicatorListener = listener;
        if (mBuilder != null) {
            // A listener set after the builder is brought up to date with the set of the current
            // page.
            listener.onIndicatorInit(pageCount(mPageSets.get(mCurrentPage)));
        }
    }

    public void setEmoticonClickListener(EmoticonClickListener listener) {
        mEmoticonClickListener = listener;
    }

    /** Shows the first page of a set. */
    public void setPageSelect(int setPosition) {
        setCurrentItem(mPageSets.indexOf(setPosition));
    }

    private int pageCount(int set) {
        // Count of a set's adjacent pages: for [0,0,0,1,1], set 0 gives 2 - 0 + 1 = 3 and set 1
        // gives 4 - 3 + 1 = 2.
        return mPageSets.lastIndexOf(set) - mPageSets.indexOf(set) + 1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh != 0 skips the first sizing; later height changes rebuild pages whose rows were
        // sized from the old height.
        if (oldh != 0 && h != oldh && getAdapter() != null) {
            // rows are sized when a page is made, so the pages are made again
            post(new Runnable() {
                @Override
                public void run() {
                    getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    private class PagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            EmoticonSetBean set = mBuilder.mSets.get(mPageSets.get(position));
            GridView grid = new GridView(getContext());
            // getRow is the number of columns and getLine the number of rows on a page.
            grid.setNumColumns(set.getRow());
            grid.setHorizontalSpacing(set.getHorizontalSpacing());
            grid.setVerticalSpacing(set.getVerticalSpacing());
            grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            EmoticonAdapter adapter = new EmoticonAdapter(getContext(), mPages.get(position));
            // The height left after padding and the spacing between rows, split evenly, e.g. 300
            // px with 3 lines and spacing 10 gives (300 - 20) / 3 = 93 per row.
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - (set.getLine() - 1) * set.getVerticalSpacing();
            adapter.setItemSize(height / set.getLine(), set.getItemPadding());
            adapter.setListener(mEmoticonClickListener);
            grid.setAdapter(adapter);
            container.addView(grid);
            return grid;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, which
            // picks up new heights and new data.
            return POSITION_NONE;
        }
    }
}
