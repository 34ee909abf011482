/*
 * Adds a scroll listener that starts loading more items when scrolling stops with the final row in
 * view. startLoadMore still refuses when loading is turned off or already busy. AbsListView holds
 * a single scroll listener, so setting another one later replaces this one.
 */
package com.tortelix.douyue.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

/**
 * An XListView that also loads more by itself when the list comes to rest at its last row.
 */
public class XListViewByAutoLoad extends XListView {

    public XListViewByAutoLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and footer rows, so the last position is the
                // footer's, and it must be on screen.
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }
}
