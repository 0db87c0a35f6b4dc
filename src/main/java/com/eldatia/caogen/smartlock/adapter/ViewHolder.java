package com.eldatia.caogen.smartlock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.eldatia.caogen.smartlock.utils.ui.GlideCircleTransform;

/**
 * One holder for both list adapters: it finds a row's views once and sets them. A swipe row is a
 * HorizontalScrollView whose hidden actions a sideways drag reveals.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;
    private final Context mContext;

    public ViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
        mConvertView = itemView;
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            if (itemView instanceof HorizontalScrollView) {
                // A swipe row's content is as wide as the list; its actions lie past the right edge.
                ((ViewGroup) ((ViewGroup) itemView).getChildAt(0)).getChildAt(0).getLayoutParams().width = parent.getWidth();
            }
            ViewHolder holder = new ViewHolder(context, itemView);
            itemView.setTag(holder);
            return holder;
        }
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public ViewHolder setImageByUrl(int viewId, String url) {
        Glide.with(mContext).load(url).into((ImageView) getView(viewId));
        return this;
    }

    public ViewHolder setImageCircleByUrl(int viewId, String url) {
        Glide.with(mContext).load(url).transform(new GlideCircleTransform(mContext))
                .into((ImageView) getView(viewId));
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }

    /** A swipe row that is not enabled swallows the drag, so its actions stay hidden. */
    public ViewHolder setSwipeEnabled(int viewId, boolean enabled) {
        getView(viewId).setOnTouchListener(enabled ? null : new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return this;
    }

    /** Closes the swipe row, hiding its actions again. */
    public ViewHolder setClickToClose(int viewId) {
        ((HorizontalScrollView) getView(viewId)).smoothScrollTo(0, 0);
        return this;
    }

    /** With clickToClose, a tap on the open row closes it. */
    public ViewHolder setClickToClose(final int viewId, boolean clickToClose) {
        getView(viewId).setOnClickListener(clickToClose ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClickToClose(viewId);
            }
        } : null);
        return this;
    }
}
