/*
 * ViewPager built from a list of ZoomItem holders, whose inner layouts shrink by margins as they
 * scroll away. initList swaps in the shared list. The adapter from getAdapterDefault reads that
 * list for the page count and to add and remove views. The page-change delegate reads the same
 * list to find the current and next page. The margin effect runs only after the delegate is
 * registered through setOnPageChangeListenerDelegate. Taps on a page are passed with its index to
 * the optional OnItemClickListener.
 */
package com.eldatia.caogen.smartlock.utils.ui;

import android.animation.TypeEvaluator;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ZoomViewPager extends ViewPager {
	
	public Context mContext;
	/**
	 * Holds -1 until initList runs, then the list size minus two; five items give 3.
	 */
	public int realSize = -1;
	
	protected class CutomPagerAdapter extends PagerAdapter {
		public CutomPagerAdapter() {
		}

		@Override
		public int getCount() {
			// The count follows the shared list, so after initList swaps it the adapter has to be
			// notified before the pager sees the new size.
			return list.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
            if (list == null||list.size()==0)
                return null;
            // Each holder's own root view is added directly, so it must not already have a parent,
            // or addView throws IllegalStateException.
            View itemView = list.get(position).getRootView();
            itemView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
					if (onItemClickListener!=null)
						onItemClickListener.onItemClick(v, position);
                }
            });
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
            if (list == null||list.size()==0)
                return;
			// The view is found again by index in the current list, so the list must not change
			// order between instantiate and destroy.
			container.removeView(list.get(position).getRootView());
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key returned by instantiateItem is the view itself, so identity comparison
			// is enough.
			return view == object;
		}

	}

	private CutomPagerAdapter mAdapterDefault = null;

	public List<ZoomItem> list = new ArrayList<ZoomItem>();

	/**
	 * Creates one adapter on first use and returns it after that; the caller still has to pass it
	 * to setAdapter.
	 */
	public CutomPagerAdapter getAdapterDefault() {
		if (this.mAdapterDefault == null)
			this.mAdapterDefault = new CutomPagerAdapter();
		return this.mAdapterDefault;
	}

	public void setOnPageChangeListenerDelegate(
			OnPageChangeListenerDelegate onPageChangeListenerDelegate) {
		// setOnPageChangeListener holds a single listener, so this replaces any earlier one set
		// the same way.
		super.setOnPageChangeListener(onPageChangeListenerDelegate);
	}

	public class OnPageChangeListenerDelegate implements
			ViewPager.OnPageChangeListener {
		private FloatEvaluator floatEvaluator = new FloatEvaluator();

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixel) {
			RelativeLayout nextLayout = null;
			// On the last page there is no following holder, so only the current layout is
			// adjusted.
			if (position != list.size() - 1) {
				nextLayout = list.get(position + 1)
						.getAnimationView();
			}
			RelativeLayout currentLayout = list.get(position)
					.getAnimationView();
			// The incoming page goes from a full inset to none: at offset 0.5 with 15dp equal to
			// 30px, nextInset is -15 and its margin 15px.
			float nextInset =  floatEvaluator.evaluate(offset, -getChangePx(), 0);
            // The outgoing page goes the other way, from no inset at offset 0 to the full inset at
            // offset 1; at 0.5 with 30px it is 15px.
            float currentInset =  floatEvaluator.evaluate(offset, 0, getChangePx());
			if (position != list.size() - 1) {
				// The next inset runs from negative to zero, so its absolute value is used as a
				// margin.
				executeAnimator(nextLayout, Math.abs(nextInset));
			}
			executeAnimator(currentLayout, currentInset);
			
		
		}

		@Override
		public void onPageSelected(int arg0) {
		}

		public int getChangePx() {
            int number = 15;

			return dip2px(mContext, number);
		}
		
		
		 public int dip2px(Context context, float dpValue) {
		        final float scale = context.getResources().getDisplayMetrics().density;
		        // Adding 0.5 before truncating rounds to the nearest pixel; 15dp at density 2.0
		        // gives 30px, and at 3.0 gives 45px.
		        return (int) (dpValue * scale + 0.5);
		    }
	}

        /**
         * Fresh LinearLayout parameters replace the old ones, so each animated layout's parent
         * must be a LinearLayout; the width and height match the parent, with only the margins
         * varying.
         */
        private void executeAnimator(RelativeLayout layout, float height) {
    		//按偏移量设置四周边距
		        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
		    			LinearLayout.LayoutParams.FILL_PARENT,
		    			LinearLayout.LayoutParams.MATCH_PARENT);
		    	// The cast truncates, so an inset of 14.7 becomes a 14px margin on all four sides.
		    	layoutParams.setMargins((int)height, (int)height, (int)height, (int)height);
		    	layout.setLayoutParams(layoutParams);
		    	// The parent is asked to lay out again so the new margins take effect during the
		    	// scroll.
		    	layout.getParent().requestLayout();
		    }
	
	
	
	/**
	 * Linear interpolation: start plus fraction times the span, so a fraction of 0.25 from 0 to 30
	 * gives 7.5.
	 */
	public static class FloatEvaluator implements TypeEvaluator<Number> {
		@Override
		public Float evaluate(float fraction, Number startValue, Number endValue) {
			float startFloat = startValue.floatValue();
			return startFloat + fraction * (endValue.floatValue() - startFloat);
		}
	}
	
	
	public ZoomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context is kept so dip2px can read the display density.
		mContext = context;
	}
	
	public ZoomViewPager(Context context) {
		super(context);
		mContext = context;
	}


	public void initList(List<ZoomItem> zoomItems) {
		// The caller's list is stored as it is rather than copied, so later changes to it show
		// through here.
		this.list = zoomItems;
		realSize = list.size()-2;
	}

    /**
     * When null, page taps are ignored.
     */
    public OnItemClickListener onItemClickListener;

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    public interface OnItemClickListener{
        public void onItemClick(View view, int position);
	} 

}
