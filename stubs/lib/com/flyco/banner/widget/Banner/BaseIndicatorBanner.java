/*
 * The source and indicator gap take effect only at startScroll, which rebuilds the adapter and one
 * indicator per item, so changing them later needs another startScroll. Page changes from a swipe
 * or the timer go through select, which swaps indicator pictures, plays the select animation and
 * sets the title.
 */
package com.flyco.banner.widget.Banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flyco.banner.anim.select.ZoomInEnter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FlycoBanner's BaseIndicatorBanner (no registry serves the library): a pager of the
 * views onCreateItemView makes for each item of the source, with a row of indicator pictures and
 * an optional title under it, scrolling on its own every five seconds unless that is turned off.
 */
public abstract class BaseIndicatorBanner<E, T extends BaseIndicatorBanner<E, T>> extends RelativeLayout {
    private static final long SCROLL_PERIOD = 5000;

    protected Context mContext;
    protected List<E> mDatas = new ArrayList<>();

    private final ViewPager mViewPager;
    private final LinearLayout mIndicators;
    private final TextView mTitle;
    private int mUnselectRes;
    private int mSelectRes;
    private float mIndicatorGap;
    private Class<? extends ZoomInEnter> mSelectAnimClass;
    private boolean mAutoScrollEnable = true;
    private final Handler mScrollHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScrollNext = new Runnable() {
        @Override
        public void run() {
            if (mDatas.size() > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mDatas.size());
            }
            mScrollHandler.postDelayed(this, SCROLL_PERIOD);
        }
    };

    public BaseIndicatorBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mViewPager = new ViewPager(context);
        mViewPager.setId(View.generateViewId());
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(bottom, bottomParams);
        mTitle = new TextView(context);
        bottom.addView(mTitle);
        mIndicators = new LinearLayout(context);
        mIndicators.setGravity(Gravity.CENTER);
        bottom.addView(mIndicators);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    public abstract View onCreateItemView(int position);

    public abstract void onTitleSlect(TextView tv, int position);

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setTitleShow(boolean show) {
        mTitle.setVisibility(show ? VISIBLE : GONE);
        return self();
    }

    /** Gap between indicators, in dp. */
    public T setIndicatorGap(float gap) {
        mIndicatorGap = gap * getResources().getDisplayMetrics().density;
        return self();
    }

    /** Only the picture style (0) is drawn. */
    public T setIndicatorStyle(int style) {
        return self();
    }

    public T setIndicatorSelectorRes(int unselectRes, int selectRes) {
        mUnselectRes = unselectRes;
        mSelectRes = selectRes;
        return self();
    }

    /** Height of the indicator row, in pixels. */
    public T setIndicatorHeight(float height) {
        mIndicators.setMinimumHeight((int) height);
        return self();
    }

    public T setSelectAnimClass(Class<? extends ZoomInEnter> animClass) {
        mSelectAnimClass = animClass;
        return self();
    }

    public T setSource(List<E> list) {
        mDatas = list;
        return self();
    }

    public T setAutoScrollEnable(boolean enable) {
        mAutoScrollEnable = enable;
        return self();
    }

    /** Builds the pages and indicators from the source and starts scrolling when that is on. */
    public void startScroll() {
        // Removing a pending step first keeps repeated calls from running two timers, which would
        // scroll twice as often.
        mScrollHandler.removeCallbacks(mScrollNext);
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mDatas.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = onCreateItemView(position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mIndicators.removeAllViews();
        for (int i = 0; i < mDatas.size(); i++) {
            ImageView indicator = new ImageView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = i == 0 ? 0 : (int) mIndicatorGap;
            mIndicators.addView(indicator, params);
        }
        // Called directly because setting an adapter does not report the current page to
        // onPageSelected, so no indicator would show as selected until the first page change.
        select(mViewPager.getCurrentItem());
        if (mAutoScrollEnable) {
            mScrollHandler.postDelayed(mScrollNext, SCROLL_PERIOD);
        }
    }

    private void select(int position) {
        for (int i = 0; i < mIndicators.getChildCount(); i++) {
            ImageView indicator = (ImageView) mIndicators.getChildAt(i);
            indicator.setImageResource(i == position ? mSelectRes : mUnselectRes);
        }
        if (position < mIndicators.getChildCount() && mSelectAnimClass != null) {
            try {
                mSelectAnimClass.newInstance().playOn(mIndicators.getChildAt(position));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        if (position < mDatas.size()) {
            onTitleSlect(mTitle, position);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mScrollHandler.removeCallbacks(mScrollNext);
    }
}
