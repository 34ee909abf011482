/*
 * Callbacks from EmoticonsPageView; onGroupSelected gets the set index after a swipe crosses into
 * another set.
 */
package com.tortelix.douyue.view.emoji.listener;

import com.tortelix.douyue.bean.EmoticonBean;

/** Taps on the emoticon panel: an emoticon or the delete key, and the set shown after a swipe. */
public interface EmoticonClickListener {
    void onEmoticonClick(EmoticonBean bean);

    void onGroupSelected(int groupPosition);
}
