/*
 * Shows GraphView2 with the hosting activity's workout, plotting heart rate against time.
 */
package com.pribenix.iriveron.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.HomeViewActivity;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.views.GraphView2;

/**
 * Home's graph of the latest workout's heart rate. HomeViewActivity.drawGraph calls onResume to
 * redraw it once the workout is loaded.
 */
public class HomeViewFragment extends Fragment {

	private GraphView2 graph;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_view, container, false);
		// Kept so that onResume can fill the graph once a workout is available.
		graph = (GraphView2) view.findViewById(R.id.graph);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cast requires the host to be HomeViewActivity.
		Workout workout = ((HomeViewActivity) getActivity()).getWorkout();
		// Before the workout is loaded, or before the view exists, the graph is left as it is, and
		// a later onResume draws it.
		if (workout != null && graph != null) {
			graph.setWorkout(workout);
			graph.setAxisLabel(GraphView2.AxisLabel.Time);
			graph.setParamsToGraph(GraphView2.Parameter.Heartrate);
		}
	}
}
