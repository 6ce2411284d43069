/*
 * Hosts one SingleTextFeedbackView, inflated from a layout resource chosen at creation, and hands
 * it the workout tracker. viewId is set by createInstance, written to the saved-state bundle and
 * read back in onCreate, so a recreated fragment inflates the same layout. onCreateView inflates
 * it, registers the feedback view and queues a tracker listener; onResume queues another, and
 * onDestroy unregisters the view through the base class.
 */
package com.pribenix.iriveron.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.utils.OnWorkoutTrackerConnectionListener;
import com.pribenix.iriveron.utils.WorkoutTrackerConnector;
import com.pribenix.iriveron.views.SingleTextFeedbackView;

public class SingleFeedbackPanelFragment extends FeedbackPanelHostFragment
{
	private SingleTextFeedbackView feedback = null;
	private int viewId;
	
	public static SingleFeedbackPanelFragment createInstance (int viewId)
	{
		SingleFeedbackPanelFragment fragment = new SingleFeedbackPanelFragment();
		// A fragment recreated by the framework skips this factory and gets viewId back from saved
		// state in onCreate.
		fragment.viewId = viewId;
		return fragment;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(null != savedInstanceState)
		{
			if(savedInstanceState.containsKey("viewId"))
			{
				viewId = savedInstanceState.getInt("viewId");
			}
		}
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Stored under the same key that onCreate checks before reading.
		outState.putSerializable("viewId", viewId);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout must contain a SingleTextFeedbackView with id feedback, or the cast or the
		// register call fails.
		View view = inflater.inflate(viewId, null);
		
		feedback = (SingleTextFeedbackView)view.findViewById(R.id.feedback);
		feedback.register();
		
		connectViews();
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Runs after the listener queued in onCreateView, so the feedback view can be handed the
		// tracker more than once.
		connectViews();
	}
	
	private void connectViews ()
	{
		WorkoutTrackerConnector connector = (WorkoutTrackerConnector)(getActivity());
		
		connector.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener()
		{
			@Override
			public void onWorkoutTrackerConnected (WorkoutTracker tracker)
			{
				feedback.setWorkoutTracker(tracker);
			}
		});
	}
	
	@Override
	public void onDestroy ()
	{
		// The feedback view is unregistered before the base class tears down.
		unregister(feedback);
		
		super.onDestroy();
	}
}
