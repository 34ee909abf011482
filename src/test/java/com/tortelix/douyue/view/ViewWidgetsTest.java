/*
 * Robolectric tests that build the wheel picker, the pull-to-refresh list and two popups in a
 * set-up Activity, drive them with synthetic touches or performClick, and have every callback
 * append a string to calls. One assertion on calls then checks both which callbacks ran and in
 * what order. JUnit makes a new instance for each test, so each test starts with an empty list and
 * a fresh activity.
 */
package com.tortelix.douyue.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.view.popup.ContactPopup;
import com.tortelix.douyue.view.popup.ImageActionPopup;
import com.tortelix.douyue.view.wheel.WheelChangedListener;
import com.tortelix.douyue.view.wheel.WheelView;
import com.tortelix.douyue.view.wheel.adapter.NumericWheelAdapter;
import com.tortelix.douyue.view.xlist.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewWidgetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void wheelClampsItsItemFollowsDragsAndTellsTheListener() {
        // Bounds are inclusive: 1990 to 2000 gives 11 items, and item 0 is 1990 with the label
        // appended.
        NumericWheelAdapter adapter = new NumericWheelAdapter(activity, 1990, 2000);
        adapter.setLabel("年");
        assertEquals("1990年", adapter.getItemText(0).toString());
        assertEquals(11, adapter.getItemsCount());
        WheelView wheel = new WheelView(activity, null);
        wheel.setViewAdapter(adapter);
        wheel.addChangingListener(new WheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                calls.add(oldValue + ">" + newValue);
            }
        });
        wheel.setCurrentItem(5);
        // 99 is past the last index, 10, so the wheel clamps to it: the listener sees 0>5 and then
        // 5>10.
        wheel.setCurrentItem(99);
        activity.setContentView(wheel);
        // Attaching the wheel and idling the looper lay it out before the touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
        // A finger moving down two rows (40px each at this density) brings up the items above.
        touch(wheel, MotionEvent.ACTION_DOWN, 100);
        // 81 px down is two 40 px rows and one pixel more, so the item goes from 10 to 8, reported
        // one row at a time as 10>9 and 9>8.
        touch(wheel, MotionEvent.ACTION_MOVE, 181);
        touch(wheel, MotionEvent.ACTION_UP, 181);
        assertEquals(8, wheel.getCurrentItem());
        assertEquals("[0>5, 5>10, 10>9, 9>8]", calls.toString());
    }

    @Test
    public void xListViewRefreshesOnPullAndLoadsMoreOnceUntilStopped() {
        XListView list = new XListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        list.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("more");
            }
        });
        // getAdapter returns the list's wrapping adapter: position 0 is the header, 1 and 2 are
        // the rows a and b, and 3 is the footer.
        ListAdapter wrapped = list.getAdapter();
        View header = wrapped.getView(0, null, list);
        assertEquals("a", wrapped.getItem(1));
        assertEquals(0, heightOf(header));
        touch(list, MotionEvent.ACTION_DOWN, 10);
        touch(list, MotionEvent.ACTION_MOVE, 60);
        // A 190 px pull in two moves; after release the header is left at 60 px while it
        // refreshes, until stopRefresh collapses it.
        touch(list, MotionEvent.ACTION_MOVE, 200);
        touch(list, MotionEvent.ACTION_UP, 200);
        assertEquals(60, heightOf(header));
        list.stopRefresh();
        assertEquals(0, heightOf(header));

        View footer = wrapped.getView(3, null, list).findViewById(R.id.xlistview_footer_content);
        // Footer clicks: this first one, made before setPullLoadEnable(true), reports nothing; of
        // the two made after it only one reports more, since loading is under way; after
        // stopLoadMore the next click reports more again.
        footer.performClick();
        list.setPullLoadEnable(true);
        footer.performClick();
        footer.performClick();
        list.stopLoadMore();
        footer.performClick();
        assertEquals("[refresh, more, more]", calls.toString());
    }

    @Test
    public void popupsShowTheirRowsByValueAndPassClicksToTheListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the clicked view's resource entry name, so calls shows which row was
                // clicked.
                calls.add(activity.getResources().getResourceEntryName(v.getId()));
            }
        };
        ContactPopup contact = new ContactPopup(activity, listener);
        contact.setPhone("13800000000");
        contact.setEmail("");
        contact.setUrl(null);
        contact.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        View content = contact.getContentView();
        assertEquals(View.VISIBLE, content.findViewById(R.id.ll_call).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.ll_mail).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.ll_url).getVisibility());
        // The call row's text is a fixed prefix, a space, then the phone number.
        assertEquals("呼叫 13800000000", ((TextView) content.findViewById(R.id.ll_call)).getText().toString());
        content.findViewById(R.id.ll_call).performClick();

        // The head picture, alone: it can be changed but not set as head or deleted.
        content = new ImageActionPopup(activity, false, false, listener).getContentView();
        assertEquals(View.GONE, content.findViewById(R.id.ll_set_head).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.ll_delete).getVisibility());
        content.findViewById(R.id.ll_change_head).performClick();
        assertEquals("[ll_call, ll_change_head]", calls.toString());
    }

    /**
     * Down time and event time are 0 and x is fixed at 50, so only y varies. dispatchTouchEvent
     * runs the view's interception and touch listeners as a real touch would, and recycle returns
     * the event to the pool.
     */
    private static void touch(View view, int action, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The height a list gives its header: measured without a limit, as ListView measures it. */
    private static int heightOf(View header) {
        // A spec of 0 is UNSPECIFIED with size 0, so the header reports the height it asks for.
        header.measure(0, 0);
        return header.getMeasuredHeight();
    }
}
