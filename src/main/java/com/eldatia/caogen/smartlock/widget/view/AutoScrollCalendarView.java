/*
 * Builds its whole grid in the constructor: a month title, a Sunday-first week header and 42 day
 * cells in rows of seven. setCurrentMonth fills the cells for one month and tags each real day
 * with its own Calendar. A tap reads that tag, makes it the selection, repaints the highlight and
 * reports a copy to the nearest parent layout. A horizontal fling anywhere on the view moves one
 * month, and the selection stays as it was.
 */
package com.eldatia.caogen.smartlock.widget.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * 月历：显示一个月的日期，点击某天即选中并告知父布局 AutoScrollCalendarParentLayout，
 * 左右滑动切换到下一月或上一月
 */
public class AutoScrollCalendarView extends LinearLayout {

    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    private final TextView mMonthText;
    /**
     * Six weeks of seven covers any month. For example, a 31-day month starting on Saturday puts
     * day 31 at index 36.
     */
    private final TextView[] mDayViews = new TextView[42];
    private Calendar mMonth;
    /**
     * Matched by year and day of year only, so the highlight comes back when its month is shown
     * again.
     */
    private Calendar mSelected = Calendar.getInstance();
    private final GestureDetector mGestureDetector;

    public AutoScrollCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMonthText = cell(context);
        addView(mMonthText);
        LinearLayout weekRow = row(context);
        for (String week : WEEK) {
            TextView text = cell(context);
            text.setText(week);
            weekRow.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        for (int i = 0; i < mDayViews.length; i++) {
            // Starts a new row every seven cells; at i = 0 this leaves the week header row.
            if (i % 7 == 0) {
                weekRow = row(context);
            }
            mDayViews[i] = cell(context);
            mDayViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the cell's date. Blank cells are disabled, so taps on them
                    // never reach this listener.
                    selectDay((Calendar) view.getTag());
                }
            });
            weekRow.addView(mDayViews[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly vertical fling is not claimed.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                Calendar month = (Calendar) mMonth.clone();
                // A leftward fling (negative velocity) shows the next month. Calendar.add rolls
                // the year, so December moves to January.
                month.add(Calendar.MONTH, velocityX < 0 ? 1 : -1);
                setCurrentMonth(month);
                return true;
            }
        });
        // Runs last, because it writes into the cells built above.
        setCurrentMonth(Calendar.getInstance());
    }

    private LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        addView(row);
        return row;
    }

    private TextView cell(Context context) {
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        // The height is 32 dp in pixels; for example, density 2 gives 64.
        text.setHeight((int) (32 * context.getResources().getDisplayMetrics().density));
        return text;
    }

    /** 显示 calendar 所在的月 */
    public void setCurrentMonth(Calendar calendar) {
        // The clone keeps the caller's Calendar unchanged when the day is set to 1.
        mMonth = (Calendar) calendar.clone();
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        mMonthText.setText(mMonth.get(Calendar.YEAR) + "年" + (mMonth.get(Calendar.MONTH) + 1) + "月");
        // DAY_OF_WEEK counts Sunday as 1, so this is the column of day 1. For example, a month
        // starting on Wednesday (4) gives first = 3, leaving cells 0 to 2 blank.
        int first = mMonth.get(Calendar.DAY_OF_WEEK) - 1;
        int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < mDayViews.length; i++) {
            TextView view = mDayViews[i];
            int day = i - first + 1;
            if (day < 1 || day > days) {
                view.setText("");
                view.setTag(null);
                view.setEnabled(false);
            } else {
                Calendar date = (Calendar) mMonth.clone();
                date.set(Calendar.DAY_OF_MONTH, day);
                view.setText(String.valueOf(day));
                view.setTag(date);
                view.setEnabled(true);
            }
        }
        showSelected();
    }

    private void selectDay(Calendar day) {
        mSelected = day;
        showSelected();
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof AutoScrollCalendarParentLayout)) {
            parent = parent.getParent();
        }
        // Reports a clone, so the listener cannot change the cell's tag, which is also mSelected.
        if (parent != null) {
            ((AutoScrollCalendarParentLayout) parent).onSelectedDayChanged((Calendar) day.clone());
        }
    }

    private void showSelected() {
        for (TextView view : mDayViews) {
            Calendar date = (Calendar) view.getTag();
            boolean selected = date != null && date.get(Calendar.YEAR) == mSelected.get(Calendar.YEAR)
                    && date.get(Calendar.DAY_OF_YEAR) == mSelected.get(Calendar.DAY_OF_YEAR);
            view.setBackgroundColor(selected ? Color.parseColor("#1976D2") : Color.TRANSPARENT);
            view.setTextColor(selected ? Color.WHITE : Color.parseColor("#212121"));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every event before the children do, so a fling that starts on a day
        // cell still changes the month. Returning true keeps the rest of each gesture coming here.
        mGestureDetector.onTouchEvent(event);
        super.dispatchTouchEvent(event);
        return true;
    }
}
