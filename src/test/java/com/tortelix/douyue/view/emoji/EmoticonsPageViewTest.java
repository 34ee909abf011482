/*
 * A Robolectric test that fills one emoticon set with 45 items, shows the paging view in an
 * activity, jumps to the last page and clicks two of its cells. The indicator and click listeners
 * both append to one events list, so the final assertion checks which callbacks fired and in what
 * order.
 */
package com.tortelix.douyue.view.emoji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;

import com.tortelix.douyue.bean.EmoticonBean;
import com.tortelix.douyue.bean.EmoticonSetBean;
import com.tortelix.douyue.view.emoji.listener.EmoticonClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmoticonsPageViewTest {

    @Test
    public void pagesOfTwentyWithTheDeleteKeyLastReachTheListeners() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ArrayList<EmoticonBean> emoticons = new ArrayList<EmoticonBean>();
        // 45 items at twenty per page make three pages: 0 to 19, 20 to 39 and 40 to 44.
        for (int i = 0; i < 45; i++) {
            emoticons.add(new EmoticonBean(0L, "", "ee_" + i, ""));
        }
        ArrayList<EmoticonSetBean> sets = new ArrayList<EmoticonSetBean>();
        sets.add(new EmoticonSetBean("", 3, 7, "", "", true, 20, 0, 10, emoticons));
        EmoticonsPageView pages = new EmoticonsPageView(activity, null);
        pages.setBuilder(new EmoticonsBuilder.Builder().setSets(sets).build());
        final List<String> events = new ArrayList<String>();
        pages.setOnIndicatorListener(new EmoticonsPageView.OnIndicatorListener() {
            public void onIndicatorSelect(int position) {
                events.add("select " + position);
            }

            public void onIndicatorCountChanged(int count) {
                events.add("count " + count);
            }

            public void onIndicatorInit(int count) {
                events.add("init " + count);
            }

            public void onIndicatorMove(int from, int to) {
                events.add("move " + from + "-" + to);
            }
        });
        pages.setEmoticonClickListener(new EmoticonClickListener() {
            public void onEmoticonClick(EmoticonBean bean) {
                events.add(bean.getEventType() == 1 ? "del" : bean.getmName());
            }

            public void onGroupSelected(int groupPosition) {
                events.add("group " + groupPosition);
            }
        });
        activity.setContentView(pages);
        // The first idle lays the view out and yields init 3; the jump without animation then
        // yields move 0-2, and no select event is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        pages.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();

        // the last page holds ee_40..ee_44, then empty cells, then the delete key in cell 21
        GridView last = null;
        // The page on screen is the child whose left edge equals the current horizontal scroll.
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
                last = (GridView) pages.getChildAt(i);
            }
        }
        // 21 cells: five emoticons, fifteen empty cells and the delete key.
        assertEquals(21, last.getAdapter().getCount());
        last.getChildAt(0).performClick();
        // Index 20 is the delete key; its bean has event type 1, which the listener records as
        // del.
        last.getChildAt(20).performClick();
        assertEquals(Arrays.asList("init 3", "move 0-2", "ee_40", "del"), events);
    }
}
