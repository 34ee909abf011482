/*
 * Shows a date picker with a year wheel covering 60 to 18 years before the current year, a month
 * wheel of 1 to 12 and a day wheel rebuilt for the chosen month. The year and month wheels share
 * one changing listener that rebuilds the day wheel. The confirm button dismisses the popup and
 * reports the wheels' items converted back to a year, a 1-based month and a day. The constructor
 * takes an absolute year and a 1-based month and day.
 */
package com.tortelix.douyue.view.wheel;

import android.content.Context;
import android.view.View;

import com.tortelix.douyue.R;
import com.tortelix.douyue.view.popup.BottomPopupWindow;
import com.tortelix.douyue.view.wheel.adapter.NumericWheelAdapter;

import java.util.Calendar;

/**
 * Year, month and day wheels (ages 18 to 60, days trimmed to the month); confirm gives the 1-based date.
 */
public class DatePickerPopup extends BottomPopupWindow {

    public interface OnDateSelectListener {
        void onDateSelected(int year, int month, int day);
    }

    private final Context mContext;
    private final WheelView mYearWheel;
    private final WheelView mMonthWheel;
    private final WheelView mDayWheel;
    private final int mMinYear;

    public DatePickerPopup(Context context, int year, int month, int day, final OnDateSelectListener listener) {
        // No click ids are given, so the null listener is never used; confirm is wired below.
        super(context, R.layout.popup_date_picker, null);
        mContext = context;
        View view = getContentView();
        mYearWheel = (WheelView) view.findViewById(R.id.wv_year);
        mMonthWheel = (WheelView) view.findViewById(R.id.wv_month);
        mDayWheel = (WheelView) view.findViewById(R.id.wv_day);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Year wheel item 0 is the year 60 years back, so adding mMinYear to an item index gives
        // the year, e.g. item 30 is 30 years back.
        mMinYear = thisYear - 60;
        mYearWheel.setViewAdapter(numbers(mMinYear, thisYear - 18, R.string.str_year));
        mYearWheel.setCurrentItem(year - mMinYear);
        mMonthWheel.setViewAdapter(numbers(1, 12, R.string.str_month));
        mMonthWheel.setCurrentItem(month - 1);
        // The day wheel needs the year and month set first, since its length depends on them.
        updateDayWheel();
        mDayWheel.setCurrentItem(day - 1);
        WheelChangedListener changedListener = new WheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDayWheel();
            }
        };
        mYearWheel.addChangingListener(changedListener);
        mMonthWheel.addChangingListener(changedListener);
        view.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onDateSelected(mMinYear + mYearWheel.getCurrentItem(), mMonthWheel.getCurrentItem() + 1,
                        mDayWheel.getCurrentItem() + 1);
            }
        });
    }

    private NumericWheelAdapter numbers(int min, int max, int label) {
        NumericWheelAdapter adapter = new NumericWheelAdapter(mContext, min, max);
        adapter.setLabel(mContext.getString(label));
        return adapter;
    }

    private void updateDayWheel() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Calendar months are 0-based, matching the month wheel's item index; clear() drops the
        // current time so only this date is set.
        calendar.set(mMinYear + mYearWheel.getCurrentItem(), mMonthWheel.getCurrentItem(), 1);
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        mDayWheel.setViewAdapter(numbers(1, maxDay, R.string.str_day));
        // Keeps the day inside the new month, e.g. day 31 becomes 28 (item 27) on moving to
        // February of a non-leap year.
        mDayWheel.setCurrentItem(Math.min(maxDay - 1, mDayWheel.getCurrentItem()));
    }
}
