/*
 * Builds a row of 48 dp image buttons, one per set in the builder, and reports taps by set index
 * to the listener. Selection is shown only through setToolBtnSelect, which shades one button and
 * clears the rest.
 */
package com.tortelix.douyue.view.emoji;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tortelix.douyue.bean.EmoticonSetBean;

/** One button per emoticon set (its icon drawable, else its first emoticon's); the selected one is shaded. */
public class EmoticonsToolBarView extends LinearLayout {

    public interface OnToolBarItemClickListener {
        void onToolBarItemClick(int position);
    }

    private OnToolBarItemClickListener mListener;

    public EmoticonsToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBuilder(EmoticonsBuilder builder) {
        removeAllViews();
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < builder.mSets.size(); i++) {
            EmoticonSetBean set = builder.mSets.get(i);
            // A drawable resource name: the set's icon name, or the first emoticon's name when
            // that is empty, which needs a set with at least one emoticon.
            String icon = TextUtils.isEmpty(set.getIconName()) ? set.getEmoticonList().get(0).getmName() : set.getIconName();
            ImageView button = new ImageView(getContext());
            // getIdentifier looks the name up among this package's drawable resources and gives 0
            // when nothing matches.
            button.setImageResource(getResources().getIdentifier(icon, "drawable", getContext().getPackageName()));
            // A sixth of the button on each side, 8 dp of 48 dp.
            button.setPadding(size / 6, size / 6, size / 6, size / 6);
            // A final copy of i for the click listener to capture.
            final int position = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onToolBarItemClick(position);
                    }
                }
            });
            addView(button, new LayoutParams(size, LayoutParams.MATCH_PARENT));
        }
        // The first set starts selected.
        setToolBtnSelect(0);
    }

    public void setToolBtnSelect(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(i == position ? 0x22000000 : 0);
        }
    }

    public void setOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        mListener = listener;
    }
}
