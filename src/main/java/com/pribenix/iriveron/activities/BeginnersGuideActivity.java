/*
 * Shows a six-page beginner's guide that the user can swipe through. The pager gets each page as a
 * fragment from the inner adapter, by index. Every page change updates the row of page indicators
 * and the label of the skip button, and that button closes the guide from any page. Back is
 * ignored, so the button is the only way out.
 */
package com.pribenix.iriveron.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribenix.iriveron.R;
import com.pribenix.iriveron.fragments.BeginnersGuide2Fragment;
import com.pribenix.iriveron.fragments.BeginnersGuide3Fragment;
import com.pribenix.iriveron.fragments.BeginnersGuide4Fragment;
import com.pribenix.iriveron.fragments.BeginnersGuide5Fragment;
import com.pribenix.iriveron.fragments.BeginnersGuide6Fragment;
import com.pribenix.iriveron.fragments.BeginnersGuideFragment;
import com.pribenix.iriveron.views.ScrollerAwareViewPager;

import java.util.ArrayList;
import java.util.List;

public class BeginnersGuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    /**
     * Page indices; they are the cases in getItem and the positions in indicators.
     */
    private static final int LEARNING_PAGE = 0;
    private static final int LEARNING2_PAGE = 1;
    private static final int LEARNING3_PAGE = 2;
    private static final int LEARNING4_PAGE = 3;
    private static final int LEARNING5_PAGE = 4;
    private static final int LEARNING6_PAGE = 5;
    
    private ScrollerAwareViewPager pager;
    private PagerAdapter adapter = null;
    private List<View> indicators = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beginners_guide);

        // Indicator views are added in page order, so index i marks page i.
        indicators = new ArrayList<View>();
        indicators.add(findViewById(R.id.img_page1));
        indicators.add(findViewById(R.id.img_page2));
        indicators.add(findViewById(R.id.img_page3));
        indicators.add(findViewById(R.id.img_page4));
        indicators.add(findViewById(R.id.img_page5));
        indicators.add(findViewById(R.id.img_page6));
        
        pager = (ScrollerAwareViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(this);
        
        adapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setCurrentItem(LEARNING_PAGE);
        // Called directly so the indicators and the button text reflect page 0 from the start,
        // without waiting for a page change.
        onPageSelected(LEARNING_PAGE);
        ((Button) findViewById(R.id.btn_Skip)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
    }
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Back button is disabled.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int page) {
    	// Enables only the indicator at the selected page's index and disables the rest; a page
    	// outside 0 to 5 leaves every indicator disabled.
    	for (int i = 0; i < indicators.size(); i++) {
    		View v = indicators.get(i);
    		v.setEnabled(i == page);
    	}
    	
    	// The button reads as done on the last page and keeps its skip label on the others; either
    	// way a tap finishes the activity.
    	if (page == LEARNING6_PAGE) {
			((TextView) findViewById(R.id.btn_Skip)).setText(R.string.welcome_done);    		
    	} else {
    		((TextView) findViewById(R.id.btn_Skip)).setText(R.string.welcome_button_name);    		
    	}
    }
	
	public class PagerAdapter extends FragmentPagerAdapter {
		/**
		 * Must match the six cases in getItem and the six indicators; a larger count would reach
		 * the default case.
		 */
		public final int SUMMARY_PAGE_COUNT = 6;
		
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
		}
		
		@Override
		public Fragment getItem(int pageIndex) {
			Fragment fragment;
			
			// Each call builds a new fragment for the given index; an index outside 0 to 5 throws
			// IllegalArgumentException.
			switch (pageIndex) {
				case LEARNING_PAGE:
					fragment = BeginnersGuideFragment.newInstance();					
					break;
				case LEARNING2_PAGE:
					fragment = BeginnersGuide2Fragment.newInstance();					
					break;
				case LEARNING3_PAGE:
					fragment = BeginnersGuide3Fragment.newInstance();					
					break;
				case LEARNING4_PAGE:
					fragment = BeginnersGuide4Fragment.newInstance();					
					break;
				case LEARNING5_PAGE:
					fragment = BeginnersGuide5Fragment.newInstance();					
					break;
				case LEARNING6_PAGE:
					fragment = BeginnersGuide6Fragment.newInstance();					
					break;
	
				default:
					throw new IllegalArgumentException();
			}
			return fragment;
		}
		
		@Override
		public int getCount() {
			return SUMMARY_PAGE_COUNT;
		}
	}
}
