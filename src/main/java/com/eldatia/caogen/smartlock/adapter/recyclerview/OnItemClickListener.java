/*
 * Gets a row's click with its item and position; onItemLongClick returns whether the press is
 * consumed.
 */
package com.eldatia.caogen.smartlock.adapter.recyclerview;

import android.view.View;
import android.view.ViewGroup;

public interface OnItemClickListener {
    void onItemClick(ViewGroup parent, View view, Object o, int position);

    boolean onItemLongClick(ViewGroup parent, View view, Object o, int position);
}
