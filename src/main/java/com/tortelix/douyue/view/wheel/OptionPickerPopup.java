/*
 * Shows a bottom popup with a title and one wheel listing the given options, and reports the
 * option on the wheel when confirm is tapped. The wheel starts at the position of the current
 * option. The confirm handler reads the wheel's position at tap time and looks it up in the same
 * array the adapter shows, so the index and the text always agree.
 */
package com.tortelix.douyue.view.wheel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tortelix.douyue.R;
import com.tortelix.douyue.view.popup.BottomPopupWindow;
import com.tortelix.douyue.view.wheel.adapter.ArrayWheelAdapter;

import java.util.Arrays;

/**
 * One wheel of options under a title, starting at the current option (or the first); confirm gives the choice.
 */
public class OptionPickerPopup extends BottomPopupWindow {

    public interface OnOptionSelectListener {
        void onOptionSelected(String option);
    }

    public OptionPickerPopup(Context context, String current, final String[] options, String title,
                             final OnOptionSelectListener listener) {
        super(context, R.layout.popup_option_picker, null);
        View view = getContentView();
        final WheelView wheel = (WheelView) view.findViewById(R.id.wv_option);
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(context, options));
        // indexOf gives -1 when current is null or not among the options, and setCurrentItem
        // clamps that to 0, the first option.
        wheel.setCurrentItem(Arrays.asList(options).indexOf(current));
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The wheel's index always lies within the adapter's count, and the adapter wraps
                // this same options array, so this lookup stays in range.
                listener.onOptionSelected(options[wheel.getCurrentItem()]);
            }
        });
    }
}
