/*
 * Carries the list of emoticon sets from the caller to EmoticonsPageView and EmoticonsToolBarView,
 * which both read mSets directly.
 */
package com.tortelix.douyue.view.emoji;

import com.tortelix.douyue.bean.EmoticonSetBean;

import java.util.ArrayList;

/** The emoticon sets that the page view and the toolbar show. */
public class EmoticonsBuilder {

    ArrayList<EmoticonSetBean> mSets = new ArrayList<EmoticonSetBean>();

    public static class Builder {
        private final EmoticonsBuilder mBuilder = new EmoticonsBuilder();

        public Builder setSets(ArrayList<EmoticonSetBean> sets) {
            // Stores the given list itself, not a copy, so later changes to it are seen by the
            // views that read mSets.
            mBuilder.mSets = sets;
            return this;
        }

        public EmoticonsBuilder build() {
            return mBuilder;
        }
    }
}
