/*
 * Holder that pairs a page's root view, which ZoomViewPager adds to the pager, with the inner
 * RelativeLayout whose margins it changes while the page scrolls.
 */
package com.eldatia.caogen.smartlock.utils.ui;

import android.view.View;
import android.widget.RelativeLayout;

public class ZoomItem {
	public RelativeLayout animationView;
	public View rootView;
	public RelativeLayout getAnimationView() {
		return animationView;
	}
	public void setAnimationView(RelativeLayout animationView) {
		this.animationView = animationView;
	}
	public View getRootView() {
		return rootView;
	}
	public void setRootView(View rootView) {
		this.rootView = rootView;
	}
}
