/*
 * Shows a seven-page onboarding pager with one indicator per page and a single button that closes
 * the screen. onPageSelected enables the indicator for the current page and relabels the button as
 * done on the last page. onCreate calls it once so the first page's state shows from the start.
 * The hardware back key is ignored, so only the button finishes the activity.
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
import com.pribenix.iriveron.fragments.WelcomeExerciseStep1Fragment;
import com.pribenix.iriveron.fragments.WelcomeExerciseStep2Fragment;
import com.pribenix.iriveron.fragments.WelcomeExerciseStep4Fragment;
import com.pribenix.iriveron.fragments.WelcomeExerciseStep5Fragment;
import com.pribenix.iriveron.fragments.WelcomeExerciseStep6Fragment;
import com.pribenix.iriveron.fragments.WelcomeInstructionsFragment;
import com.pribenix.iriveron.fragments.WelcomeStartFragment;
import com.pribenix.iriveron.views.ScrollerAwareViewPager;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{

	static boolean UserFlag = false;
	
	private PagerAdapter adapter = null;
	
	/**
	 * Positions must run from 0 to 6 without gaps to match SUMMARY_PAGE_COUNT and the order of the
	 * indicators list.
	 */
	private static final int INSTRUCTIONS_PAGE = 0;
	
	private static final int STEP1_PAGE = 1;
	private static final int STEP2_PAGE = 2; // step 2
	private static final int STEP4_PAGE = 3; // step 3
	private static final int STEP5_PAGE = 4;
	private static final int STEP6_PAGE = 5;
	private static final int START_PAGE = 6;

	private List<View> indicators = null;
	private ScrollerAwareViewPager pager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		// Dots in page order: list index i is the dot for position i, whatever its view id.
		indicators = new ArrayList<View>();
		indicators.add(findViewById(R.id.img_page1));
		indicators.add(findViewById(R.id.img_page2));
		indicators.add(findViewById(R.id.img_page4));
		indicators.add(findViewById(R.id.img_page5));
		indicators.add(findViewById(R.id.img_page6));
		indicators.add(findViewById(R.id.img_page7));
		indicators.add(findViewById(R.id.img_page8));
		
		pager = (ScrollerAwareViewPager) findViewById(R.id.pager);
		pager.setOnPageChangeListener(this);
		
		adapter = new PagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		
		pager.setCurrentItem(0);
		// Called directly so the first dot and the button label are set before any swipe.
		onPageSelected(0);
		
		((Button)findViewById(R.id.btn_Skip)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Skip and done are the same button, and both just finish.
				finish();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Disable hardware back key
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
	public void onPageSelected(int selected) {
		for (int i=0; i < indicators.size(); i++) {
			View v = indicators.get(i);
			v.setEnabled(i==selected);
		}
		
		// START_PAGE is the last position, so the label reads done only there.
		if (selected == START_PAGE) {
			((TextView)findViewById(R.id.btn_Skip)).setText(R.string.welcome_done);
		}
		else {
			((TextView)findViewById(R.id.btn_Skip)).setText(R.string.welcome_button_name);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	public class PagerAdapter extends FragmentPagerAdapter {
		/**
		 * Must equal the number of cases below; a position outside 0 to 6 throws
		 * IllegalArgumentException.
		 */
		public final int SUMMARY_PAGE_COUNT = 7;
		
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			return SUMMARY_PAGE_COUNT;
		}
		
		@Override
		public Fragment getItem(int pageIndex) {
			//Put Fragment for each page in switch case
			switch(pageIndex) {
			case INSTRUCTIONS_PAGE:
				return WelcomeInstructionsFragment.newInstance();
				
				
			case START_PAGE:
				return WelcomeStartFragment.newInstance();
				
			case STEP1_PAGE:
				return WelcomeExerciseStep1Fragment.newInstance();
				
			case STEP2_PAGE:
				return WelcomeExerciseStep2Fragment.newInstance();
				
			case STEP4_PAGE:
				return WelcomeExerciseStep4Fragment.newInstance();
				
			case STEP5_PAGE:
				return WelcomeExerciseStep5Fragment.newInstance();
				
			case STEP6_PAGE:
				return WelcomeExerciseStep6Fragment.newInstance();
				
			default:
				throw new IllegalArgumentException();
			}
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			// Pages are never removed
		}
	}
}
