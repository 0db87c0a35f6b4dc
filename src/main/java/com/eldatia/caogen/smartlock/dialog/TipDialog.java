/*
 * Shows a dialog that cannot be cancelled, holding an image banner whose pictures come from the
 * fragment arguments and which closes only through its close icon. onCreateView inflates the
 * layout and calls initView, which finds the banner and close icon, fills the banner through
 * setTipBanner and wires the close click to dismiss. After that, onCreateView makes the dialog
 * window transparent and turns off cancelling.
 */
package com.eldatia.caogen.smartlock.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.flyco.banner.anim.select.ZoomInEnter;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.utils.ui.TipBanner;

import java.util.ArrayList;
import java.util.List;

public class TipDialog extends DialogFragment {

    private View mView;
    private TipBanner mTipBanner;
    private ImageView mCloseView;
    private List<Integer> mPic = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.layout_notice, container, false);
        initView();
        // A transparent window background removes the default dialog frame, so only the inflated
        // layout is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With cancelling off, the back key and touches outside the dialog do not close it,
        // leaving the close icon as the way out.
        setCancelable(false);
        return mView;
    }

    private void initView() {
        mTipBanner = (TipBanner) mView.findViewById(R.id.banner_tip);
        mCloseView = (ImageView) mView.findViewById(R.id.iv_cancle);
        setTipBanner();
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setTipBanner() {
        // The arguments must hold an integer list under the key PIC, and that list becomes the
        // banner's source.
        mPic = getArguments().getIntegerArrayList("PIC");
        mTipBanner.setBackgroundColor(Color.TRANSPARENT);
        // Auto scroll is turned off before startScroll.
        mTipBanner.setTitleShow(false).setIndicatorGap(8)
                .setIndicatorStyle(0)
                .setIndicatorSelectorRes(R.drawable.icon_indicator, R.drawable.icon_indicator_seleted)
                .setIndicatorHeight(220)
                .setSelectAnimClass(ZoomInEnter.class)
                .setSource(mPic)
                .setAutoScrollEnable(false)
                .startScroll();
    }

}
