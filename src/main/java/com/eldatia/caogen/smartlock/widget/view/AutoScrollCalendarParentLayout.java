/*
 * A vertical LinearLayout that gives calendar views a single place to report to. A view walks up
 * its parents to the nearest one and calls onSelectedDayChanged, which passes the day to whichever
 * listener is set.
 */
package com.eldatia.caogen.smartlock.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * 月历的父布局：月历中选中的日期经它告知页面
 */
public class AutoScrollCalendarParentLayout extends LinearLayout {

    public interface OnSelectedDayCalendarChangeListener {
        void onSelectedDayChanged(Calendar calendar);
    }

    /**
     * Holds one listener; setting another replaces it, and null stops the reports.
     */
    private OnSelectedDayCalendarChangeListener mListener;

    public AutoScrollCalendarParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setSelectedDayChangedListener(OnSelectedDayCalendarChangeListener listener) {
        mListener = listener;
    }

    /** 由其中的 AutoScrollCalendarView 在选中某天时调用 */
    void onSelectedDayChanged(Calendar day) {
        // With no listener set, the selected day is dropped.
        if (mListener != null) {
            mListener.onSelectedDayChanged(day);
        }
    }
}
