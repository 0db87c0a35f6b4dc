/*
 * A BaseIndicatorBanner whose page data are drawable resource ids: each page is an ImageView built
 * from the id at its position.
 */
package com.eldatia.caogen.smartlock.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.banner.widget.Banner.BaseIndicatorBanner;

/**
 * 使用提示图片轮播，每一页显示 mDatas 中的一张图片
 */
public class TipBanner extends BaseIndicatorBanner<Integer, TipBanner> {
    public TipBanner(Context context) {
        this(context, null);
    }

    public TipBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View onCreateItemView(int position) {
        // A new view per page; FIT_CENTER keeps the whole picture visible at its own aspect ratio.
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(mDatas.get(position));
        return imageView;
    }

    /**
     * Left empty, so pages carry no title text.
     */
    @Override
    public void onTitleSlect(TextView tv, int position) {

    }
}
