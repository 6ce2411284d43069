/*
 * Builds the setup screen for one of five fitness tests, chosen by testType, and hands the views
 * it finds to the hosting test activity. newInstance sets the test type and distance unit,
 * onSaveInstanceState writes both to the bundle, and onCreateView reads them back before inflating
 * the matching layout. For each type, the host activity is cast to that test's activity class. Its
 * public fields (image arrays, heart-rate label, strip chart and, for quick-fit, two layouts) are
 * then filled from the new view. The activity can therefore update the screen only after this
 * fragment's view has been created.
 */
package com.pribenix.iriveron.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.QuickfitTestActivity;
import com.pribenix.iriveron.activities.RestingHeartrateTestActivity;
import com.pribenix.iriveron.activities.RockportTestActivity;
import com.pribenix.iriveron.activities.RunningDistanceCalibrationTestActivity;
import com.pribenix.iriveron.activities.WalkingDistanceCalibrationTestActivity;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.views.StripChartView;

/**
 * Silences lint about the private constructor; the public no-argument constructor is still there
 * for the system to recreate the fragment.
 */
@SuppressLint("ValidFragment")
public class TestFragment extends Fragment {
	
	/**
	 * Set through newInstance, and kept in the saved state for a fragment the system recreates.
	 */
	int testType, disType;
	
	/**
	 * Used when the system recreates the fragment; both fields start at 0 until onCreateView reads
	 * them from the saved bundle.
	 */
	public TestFragment() {}
	
	private TestFragment(int type, int disType) {
		testType = type;
		this.disType = disType;
	}
	
	/**
	 * The only way to set testType and disType at creation; disType is read only by the two
	 * distance-calibration cases.
	 */
	public static Fragment newInstance(int type, int disType) {
		Fragment fragment = new TestFragment(type, disType);
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the getInt calls in onCreateView, or recreated fragments read 0
		// for both values.
		outState.putInt("testType", testType);
		outState.putInt("disType", disType);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = null;
		// On first creation the bundle is null and the constructor values stand; after recreation
		// the saved values replace the zeros left by the no-argument constructor.
		if (savedInstanceState != null) {
			testType = savedInstanceState.getInt("testType");
			disType = savedInstanceState.getInt("disType");
		}
		
		// A testType outside the five cases leaves v null, so the fragment has no view.
		switch (testType) {
			case CodeUtils.WORKOUT_TYPE_ROCKPORT:
				// The host must be a RockportTestActivity here, or the cast throws
				// ClassCastException; each case below has the same rule with its own activity
				// class.
				RockportTestActivity rockActivity = (RockportTestActivity)getActivity();
				
				v = inflater.inflate(R.layout.fragment_test_rockport, null);
				// lblTitle, lblHeartRateMaxUnit and lblGraphInfo are found in the Rockport layout
				// and in the shared quick-fit/resting layout, so the same locals are reused in the
				// next two cases.
				TextView labelTitle = (TextView)v.findViewById(R.id.lblTitle);
				labelTitle.setText(R.string.setup_rockporttest);
				
				TextView labelBpmUnit = (TextView)v.findViewById(R.id.lblHeartRateMaxUnit);
				labelBpmUnit.setText(" bpm");
				PribenixOnApplication.setFontStyle(false, labelBpmUnit, getActivity().getApplicationContext());
				
				
				// get image views
				rockActivity.imgs = new ImageView[3];
				// The activity reads these by index, so the order imgCompleted1 to imgCompleted3,
				// and below imgMile1 then imgMile2, must be kept.
				rockActivity.imgs[0] = (ImageView) v.findViewById(R.id.imgCompleted1);
				rockActivity.imgs[1] = (ImageView) v.findViewById(R.id.imgCompleted2);
				rockActivity.imgs[2] = (ImageView) v.findViewById(R.id.imgCompleted3);

				rockActivity.imgMiles = new ImageView[2];
				rockActivity.imgMiles[0] = (ImageView) v.findViewById(R.id.imgMile1);
				rockActivity.imgMiles[1] = (ImageView) v.findViewById(R.id.imgMile2);
				
				// get views
				rockActivity.lblBpm = (TextView) v.findViewById(R.id.lblHeartRateCurrent);
				rockActivity.stripChart = (StripChartView) v.findViewById(R.id.chart);
				
				TextView labelGraphInfo = (TextView)v.findViewById(R.id.lblGraphInfo);
				labelGraphInfo.setText(R.string.setup_graphinfo);

				break;
				
				
			// Quick-fit and resting heart rate share one layout and differ in title and
			// description text; only the quick-fit activity also receives layoutTime and
			// layoutFinishedSquats.
			case CodeUtils.WORKOUT_TYPE_QUICK_FIT:
				QuickfitTestActivity quickActivity = (QuickfitTestActivity)getActivity();
				
				v = inflater.inflate(R.layout.fragment_test_quickfit_restinghr, null);
				labelTitle = (TextView)v.findViewById(R.id.lblTitle);
				labelTitle.setText(R.string.setup_quickfittest);
				
				labelBpmUnit = (TextView)v.findViewById(R.id.lblHeartRateMaxUnit);
				labelBpmUnit.setText(" bpm");
				PribenixOnApplication.setFontStyle(false, labelBpmUnit, getActivity().getApplicationContext());

				// Four image views in the order timeM1, timeM2, timeS1, timeS2; the activity
				// addresses them by these indexes, and the resting and calibration cases use the
				// same order.
				quickActivity.imgs = new ImageView[4];
				quickActivity.imgs[0] = (ImageView) v.findViewById(R.id.img_timeM1);
				quickActivity.imgs[1] = (ImageView) v.findViewById(R.id.img_timeM2);
				quickActivity.imgs[2] = (ImageView) v.findViewById(R.id.img_timeS1);
				quickActivity.imgs[3] = (ImageView) v.findViewById(R.id.img_timeS2);
				
				quickActivity.lblBpm = (TextView) v.findViewById(R.id.lblHeartRateCurrent);
				quickActivity.stripChart = (StripChartView) v.findViewById(R.id.chart);
				quickActivity.layoutTime = (LinearLayout) v.findViewById(R.id.layoutTime);
				quickActivity.layoutFinishedSquats = (LinearLayout) v.findViewById(R.id.layoutFinishedSquats);
				
				labelGraphInfo = (TextView)v.findViewById(R.id.lblGraphInfo);
				labelGraphInfo.setText(R.string.setup_quickfit_description);
				
				// Reads the current display size to decide whether the description text gets a
				// fixed size.
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
				// Only screens taller than 800 pixels get 13sp text: a height of 1280 does, while
				// exactly 800 keeps the size from the layout.
				if(metrics.heightPixels > 800) {
					labelGraphInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				}
				break;
				
			case CodeUtils.WORKOUT_TYPE_RESTING_HR:
				RestingHeartrateTestActivity restHRActivity = (RestingHeartrateTestActivity)getActivity();
				
				v = inflater.inflate(R.layout.fragment_test_quickfit_restinghr, null);
				labelTitle = (TextView)v.findViewById(R.id.lblTitle);
				labelTitle.setText(R.string.setup_restinghrtest);
				
				labelBpmUnit = (TextView)v.findViewById(R.id.lblHeartRateMaxUnit);
				labelBpmUnit.setText(" bpm");
				PribenixOnApplication.setFontStyle(false, labelBpmUnit, getActivity().getApplicationContext());
				
				restHRActivity.imgs = new ImageView[4];
				restHRActivity.imgs[0] = (ImageView) v.findViewById(R.id.img_timeM1);
				restHRActivity.imgs[1] = (ImageView) v.findViewById(R.id.img_timeM2);
				restHRActivity.imgs[2] = (ImageView) v.findViewById(R.id.img_timeS1);
				restHRActivity.imgs[3] = (ImageView) v.findViewById(R.id.img_timeS2);
				
				restHRActivity.lblBpm = (TextView) v.findViewById(R.id.lblHeartRateCurrent);
				restHRActivity.stripChart = (StripChartView) v.findViewById(R.id.chart);
				
				labelGraphInfo = (TextView)v.findViewById(R.id.lblGraphInfo);
				labelGraphInfo.setText(R.string.setup_restinghr_description);

				break;
				
				
			// Running and walking calibration share fragment_test_calibration and differ only in
			// title, panel image and the run or walk strings.
			case CodeUtils.WORKOUT_TYPE_RUNNING_DISTANCE_CALIBRATION:
				RunningDistanceCalibrationTestActivity runningActivity = (RunningDistanceCalibrationTestActivity)getActivity();
				
				v = inflater.inflate(R.layout.fragment_test_calibration, null);
				TextView lblTitle = (TextView)v.findViewById(R.id.lblTitle);
				lblTitle.setText(R.string.setup_calibrationrunningtest);
				
				ImageView imgView = (ImageView)v.findViewById(R.id.imgPannel);
				imgView.setImageResource(R.drawable.testinfo_popup_img_run);
				
				runningActivity.imgs = new ImageView[4];
				runningActivity.imgs[0] = (ImageView) v.findViewById(R.id.img_timeM1);
				runningActivity.imgs[1] = (ImageView) v.findViewById(R.id.img_timeM2);
				runningActivity.imgs[2] = (ImageView) v.findViewById(R.id.img_timeS1);
				runningActivity.imgs[3] = (ImageView) v.findViewById(R.id.img_timeS2);
				
				LinearLayout layoutText = (LinearLayout)v.findViewById(R.id.layoutText);
				// The text block is made visible here because both calibration cases fill tvTitle
				// and tvInfo.
				layoutText.setVisibility(View.VISIBLE);
				
				TextView tvTitle = (TextView)v.findViewById(R.id.tvTitle);
				TextView tvInfo = (TextView)v.findViewById(R.id.tvInfo);
				
				// disType picks the strings; any value other than WORKOUT_DISTANCE_YD,
				// WORKOUT_DISTANCE_M or WORKOUT_DISTANCE_MILE leaves tvTitle and tvInfo with the
				// layout's text.
				switch (disType) {
					case CodeUtils.WORKOUT_DISTANCE_YD:
						tvTitle.setText(R.string.run_y);
						tvInfo.setText(R.string.run_y_info);
						break;
					case CodeUtils.WORKOUT_DISTANCE_M:
						tvTitle.setText(R.string.run_m);
						tvInfo.setText(R.string.run_m_info);
						break;
					case CodeUtils.WORKOUT_DISTANCE_MILE:
						tvTitle.setText(R.string.run_mile);
						tvInfo.setText(R.string.run_mile_info);
						break;
				}

				break;
				
			case CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION:
				WalkingDistanceCalibrationTestActivity walkingActivity = (WalkingDistanceCalibrationTestActivity)getActivity();
				
				v = inflater.inflate(R.layout.fragment_test_calibration, null);
				lblTitle = (TextView)v.findViewById(R.id.lblTitle);
				lblTitle.setText(R.string.setup_calibrationwalktest);
				
				imgView = (ImageView)v.findViewById(R.id.imgPannel);
				imgView.setImageResource(R.drawable.testinfo_popup_img_walk);
				
				walkingActivity.imgs = new ImageView[4];
				walkingActivity.imgs[0] = (ImageView) v.findViewById(R.id.img_timeM1);
				walkingActivity.imgs[1] = (ImageView) v.findViewById(R.id.img_timeM2);
				walkingActivity.imgs[2] = (ImageView) v.findViewById(R.id.img_timeS1);
				walkingActivity.imgs[3] = (ImageView) v.findViewById(R.id.img_timeS2);
				
				layoutText = (LinearLayout)v.findViewById(R.id.layoutText);
				layoutText.setVisibility(View.VISIBLE);
				
				tvTitle = (TextView)v.findViewById(R.id.tvTitle);
				tvInfo = (TextView)v.findViewById(R.id.tvInfo);
				
				// Same unit choice as the running case, with the walk strings.
				switch (disType) {
					case CodeUtils.WORKOUT_DISTANCE_YD:
						tvTitle.setText(R.string.walk_y);
						tvInfo.setText(R.string.walk_y_info);
						break;
					case CodeUtils.WORKOUT_DISTANCE_M:
						tvTitle.setText(R.string.walk_m);
						tvInfo.setText(R.string.walk_m_info);
						break;
					case CodeUtils.WORKOUT_DISTANCE_MILE:
						tvTitle.setText(R.string.walk_mile);
						tvInfo.setText(R.string.walk_mile_info);
						break;
				}

				break;
		}
		
		// The view is returned unattached; the fragment manager adds it to the container.
		return v;
	}

}
