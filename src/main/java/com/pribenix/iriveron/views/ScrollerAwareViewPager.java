/*
 * A ViewPager that leaves touches to its children in two cases: when it is flagged as holding a
 * map, or when the touch falls inside the child given by setScrollId. In every other case it
 * intercepts touches as a normal pager.
 */
package com.pribenix.iriveron.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScrollerAwareViewPager extends ViewPager {
	boolean isMapView = false;
	int scrollerId = 0;
	public void setIsMapView(boolean isMapView) {
		this.isMapView = isMapView;
	}
	public void setScrollId(int viewId) {
		scrollerId = viewId;
	}
	public ScrollerAwareViewPager(Context context) {
		this(context, null);
		  
	}
	       
	public ScrollerAwareViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override    
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isMapView) {
			return false;
		} else if (scrollerId != 0) {
			// A zero id means no scrolling child was set. If no child has the id, the default
			// interception applies.
			View scroller = findViewById(scrollerId);
			if (scroller != null) {
				Rect r = new Rect();
				// getHitRect gives the child's bounds in this pager's coordinates, which is the
				// same frame as ev.getX and ev.getY.
				scroller.getHitRect(r);
				if (r.contains((int) ev.getX(), (int) ev.getY())) {
					return false;
				} else {
					return super.onInterceptTouchEvent(ev);
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

}
