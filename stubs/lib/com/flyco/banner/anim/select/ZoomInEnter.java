package com.flyco.banner.anim.select;

import android.view.View;

/**
 * Stand-in for FlycoBanner's ZoomInEnter (no registry serves the library): the animation played on
 * the indicator of the page that becomes selected, growing it in from half size.
 */
public class ZoomInEnter {
    public void playOn(View view) {
        view.setScaleX(0.5f);
        view.setScaleY(0.5f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
    }
}
