/*
 * Fills itself with every adapter view at once, with no recycling; each setAdapter call drops the
 * old children and rebuilds them. The click listener must be set before setAdapter, because it is
 * handed to children only as they are added.
 */
package com.tortelix.douyue.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.tortelix.douyue.R;

/**
 * A LinearLayout whose children are all the adapter's views. Each child gets the click listener and its
 * index under the key R.id.llv_index (the plain tag stays the adapter's ViewHolder).
 */
public class LinearLayoutForListView extends LinearLayout {

    private OnClickListener mOnClickListener;

    public LinearLayoutForListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnclickLinstener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setAdapter(BaseAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            // A click handler reads the position back with getTag(R.id.llv_index).
            child.setTag(R.id.llv_index, i);
            child.setOnClickListener(mOnClickListener);
            addView(child);
        }
    }
}
