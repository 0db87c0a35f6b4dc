package com.eldatia.caogen.smartlock.utils.ui;

import android.content.Context;

import com.eldatia.caogen.smartlock.adapter.recyclerview.DividerItemDecoration;

/**
 * The list divider under the name the gateway and history lists use.
 */
public class RecycleViewDivider extends DividerItemDecoration {
    public RecycleViewDivider(Context context, int orientation) {
        super(context, orientation);
    }
}
