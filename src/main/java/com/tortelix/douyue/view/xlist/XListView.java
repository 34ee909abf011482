/*
 * Extends ListView with a pull-down header and a tap-to-load footer. The header grows while the
 * finger drags at the top of the list and starts a refresh when released past a threshold. The
 * footer row starts a load of more items when tapped. Two flags, mRefreshing and mLoading, keep
 * the two jobs from overlapping: the listener is told to start a job, and the screen ends it with
 * stopRefresh or stopLoadMore. The header content's height is both what the user sees and the
 * state the touch code reads.
 */
package com.tortelix.douyue.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.douyue.R;

/**
 * A ListView with a pull-to-refresh header at position 0 and a load-more footer (tap it to load more).
 */
public class XListView extends ListView {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private XListViewListener mListener;
    private final View mHeader;
    private final View mHeaderContent; // its height is the pull distance: a list header can't be 0 high itself
    private final TextView mHeaderHint;
    private final TextView mFooter;
    private final int mHeaderContentHeight;
    /**
     * -1 means no gesture position is known yet; the first event seen then records its position,
     * so its dy is 0.
     */
    private float mLastY = -1;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable;
    private boolean mRefreshing;
    private boolean mLoading;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        mHeader = inflater.inflate(R.layout.xlistview_header, this, false);
        mHeaderHint = (TextView) mHeader.findViewById(R.id.xlistview_header_hint);
        // 60 dp in pixels, which is 120 at density 2. The header must reach this height to
        // refresh, and it holds this height while refreshing.
        mHeaderContentHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mHeaderContent = ((ViewGroup) mHeader).getChildAt(0);
        // Starts closed, so the list opens with the header row taking no space.
        mHeaderContent.getLayoutParams().height = 0;
        // Added as a non-selectable row, so the header is always position 0 of the list.
        addHeaderView(mHeader, null, false);
        View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooter = (TextView) footer.findViewById(R.id.xlistview_footer_content);
        mFooter.setVisibility(View.GONE);
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(XListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        // Turning the footer on or off also drops any load in progress, so a new load can start
        // after this call.
        mLoading = false;
        mFooter.setText(R.string.xlistview_footer_hint_normal);
        mFooter.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** Shows the header in its loading state and asks the listener to refresh. */
    public void autoRefresh() {
        // Set before the height change, so setHeaderHeight leaves the hint alone instead of
        // showing the ready text.
        mRefreshing = true;
        setHeaderHeight(mHeaderContentHeight);
        mHeaderHint.setText(R.string.xlistview_loading);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    public void stopRefresh() {
        if (mRefreshing) {
            mRefreshing = false;
            // mRefreshing is cleared first, so the closing header's hint goes back to the pull
            // text.
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (mLoading) {
            mLoading = false;
            mFooter.setText(R.string.xlistview_footer_hint_normal);
        }
    }

    protected void startLoadMore() {
        // No load starts while one is already running, while a refresh is running, or while the
        // footer is turned off.
        if (mPullLoadEnable && !mLoading && !mRefreshing) {
            mLoading = true;
            mFooter.setText(R.string.xlistview_loading);
            if (mListener != null) {
                mListener.onLoadMore();
            }
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        // Negative heights from upward drags are cut to 0.
        lp.height = Math.max(0, height);
        mHeaderContent.setLayoutParams(lp);
        if (!mRefreshing) {
            mHeaderHint.setText(lp.height >= mHeaderContentHeight
                    ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                int height = mHeaderContent.getLayoutParams().height;
                // A pull starts only at the top, with the header row on screen, and with a
                // downward move. Once the header is open, upward moves shrink it as well.
                if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0 && (height > 0 || dy > 0)) {
                    // Dividing by 1.8 makes the header follow the finger at a bit over half speed:
                    // a 90-pixel drag opens it by 50.
                    setHeaderHeight(height + (int) (dy / 1.8f));
                    setSelection(0);
                    // The move is consumed, so the list does not scroll under the pull.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // On release, an open header refreshes if it reached the threshold and closes
                // otherwise. While a refresh runs, the header stays as it is.
                if (!mRefreshing && mHeaderContent.getLayoutParams().height > 0) {
                    if (mPullRefreshEnable && mHeaderContent.getLayoutParams().height >= mHeaderContentHeight) {
                        autoRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
            default:
                // Down and other actions set the start point for the next move.
                mLastY = ev.getRawY();
                break;
        }
        return super.onTouchEvent(ev);
    }
}
