/*
 * Backs a RecyclerView with a list the caller keeps. Each new holder gets its click and long-click
 * listeners once, onBindViewHolder passes the row's item to the subclass's convert, and the count
 * reads the list live. Clicks go to the optional OnItemClickListener with the item at the holder's
 * current position.
 */
package com.eldatia.caogen.smartlock.adapter.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.eldatia.caogen.smartlock.adapter.ViewHolder;

import java.util.List;

/**
 * RecyclerView adapter over a list the caller keeps: one layout per row, filled by convert.
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    protected Context mContext;
    protected int mLayoutId;
    protected List<T> mDatas;
    private OnItemClickListener mOnItemClickListener;

    public CommonAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        mDatas = datas;
    }

    public abstract void convert(ViewHolder holder, T t);

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // A null convertView makes ViewHolder.get inflate a fresh row each time, because
        // RecyclerView does the recycling itself.
        final ViewHolder holder = ViewHolder.get(mContext, null, parent, mLayoutId);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time because the holder is rebound to other rows. NO_POSITION, as
                // during a removal, is skipped so mDatas.get never sees -1.
                int position = holder.getAdapterPosition();
                if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(parent, v, mDatas.get(position), position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                // Returns false without a listener or a position, leaving the press unconsumed;
                // otherwise the listener's answer decides.
                return mOnItemClickListener != null && position != RecyclerView.NO_POSITION
                        && mOnItemClickListener.onItemLongClick(parent, v, mDatas.get(position), position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, mDatas.get(position));
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
