/*
 * Adapts XListView's listener to a single refresh callback. Pulling the header calls onRefresh,
 * load-more is ignored, and onRefreshComplete ends the header's refresh state.
 */
package com.tortelix.douyue.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tortelix.douyue.view.xlist.XListView;

/**
 * A list that is pulled down to load older rows: XListView's header, off until enabled, without load-more.
 */
public class DropdownListView extends XListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public DropdownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPullRefreshEnable(false);
    }

    /**
     * Replaces any XListViewListener that was set before.
     */
    public void setOnRefreshListenerHead(final OnRefreshListener listener) {
        setXListViewListener(new XListViewListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }

            // Left empty because this list has no load-more.
            @Override
            public void onLoadMore() {
            }
        });
    }

    public void onRefreshComplete() {
        stopRefresh();
    }
}
