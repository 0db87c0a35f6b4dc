/*
 * Scales each ViewPager page by its distance from the centre, from full size at the middle down to
 * the minimum one page away.
 */
package com.eldatia.caogen.smartlock.utils.ui;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 功能描述:页面item移动时按位置缩放
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
    public static final float MIN_SCALE = 0.6f;
    public static final float MAX_SCALE = 1.2f;
    @Override public void transformPage(View page, float position) {
        //把position限制在-1到1之间
        if (position < -1){
            position = -1;
        } else if (position > 1){
            position = 1;
        }

        // tempScale falls linearly from 1 at the centre to 0 at either side; at position -0.5 it
        // is 0.5, giving a scale of 0.6 + 0.5 * 0.6 = 0.9, while the centred page gets 1.2 and its
        // neighbours at ±1 get 0.6.
        float tempScale = position < 0? 1f+position : 1f-position;
        //把缩放比例控制再0.6 - 1.2之间的值
        float scale = MIN_SCALE + tempScale * (MAX_SCALE-MIN_SCALE);
        page.setScaleX(scale);
        page.setScaleY(scale);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            page.getParent().requestLayout();
        }
    }
}
