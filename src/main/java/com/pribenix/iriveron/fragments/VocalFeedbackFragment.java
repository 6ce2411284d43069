/*
 * Shows the speech-feedback setting of the current user profile as a toggle and a volume seek bar,
 * and writes user changes straight back to that profile. onCreateView finds the views and attaches
 * listeners, then updateDisplay copies the profile's values into them. onResume repeats that copy
 * so the controls match the profile each time the fragment returns.
 */
package com.pribenix.iriveron.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;

public class VocalFeedbackFragment extends Fragment{
	

	
	public static Fragment newInstance() {
		Fragment fragment = new VocalFeedbackFragment();
		return fragment;
	}

	public ToggleButton toggleButton;
	public SeekBar seekBar;
	public TextView feedbackView;
	public TextView frequencyView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_vocal_feedback,null);
	
		toggleButton = (ToggleButton)v.findViewById(R.id.toggle);
		toggleButton.setOnClickListener(toggleClickListener);
		seekBar = (SeekBar)v.findViewById(R.id.volume);
		seekBar.setOnSeekBarChangeListener(onVolumeChangeListener);

		View frequencyButton = v.findViewById(R.id.frequency_button);
		this.frequencyView = (TextView)v.findViewById(R.id.frequency);
		frequencyButton.setOnClickListener(frequencyClickListener);
		
		View feedbackButton = v.findViewById(R.id.feedback_button);
		this.feedbackView = (TextView)v.findViewById(R.id.feedback);
		feedbackButton.setOnClickListener(feedbackClickListener);
	
		updateDisplay();
		
		return v;
	}

	/**
	 * A click listener rather than a checked-change listener, so setChecked in updateDisplay does
	 * not write the value back to the profile.
	 */
	private View.OnClickListener toggleClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			UserProfile p = PribenixOnApplication.getInstance().getCurrentProfile();
			boolean isChecked = ((ToggleButton)v).isChecked();
            p.setSpeechFeedback(isChecked);
		}
	};
	
	private View.OnClickListener frequencyClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
	
	private View.OnClickListener feedbackClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
	
	private SeekBar.OnSeekBarChangeListener onVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		// Saves progress whether or not the user moved the bar, so a setProgress call from
		// updateDisplay also stores it; SeekBar calls this only when progress changes, so the
		// nested updateDisplay finds equal values and the recursion stops after one step.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			UserProfile p = PribenixOnApplication.getInstance().getCurrentProfile();
			p.setSpeechFeedbackVolume(progress);
			VocalFeedbackFragment.this.updateDisplay();
		}
	};
	
	/**
	 * Needs the views set in onCreateView; calling it earlier fails on the null fields.
	 */
	public void updateDisplay() {
		
		UserProfile p = PribenixOnApplication.getInstance().getCurrentProfile();
		
		toggleButton.setChecked(p.getSpeechFeedback());
		
		seekBar.setProgress(p.getSpeechFeedbackVolume());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	this.updateDisplay();

	}
	
	
}
