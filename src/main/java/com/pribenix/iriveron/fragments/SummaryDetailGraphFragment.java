/*
 * Shows one summary metric of a workout, its title, formatted value and unit, above a time-axis
 * GraphView2 that plots the matching parameter. The graph code 1 to 5 chooses the metric, the
 * GraphView2 parameter, and which of two Y-axis layouts is shown: layYBy3 has four Y labels and
 * layYBy4 has five. The workout and graph code come from newInstance, or from saved state and a
 * database reload in onCreate; onCreateView reads both after that, so onCreate must run first.
 */
package com.pribenix.iriveron.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.manager.WorkoutManager;
import com.pribenix.iriveron.utils.StringUtils;
import com.pribenix.iriveron.views.GraphView2;

import java.sql.SQLException;

public class SummaryDetailGraphFragment extends Fragment implements View.OnClickListener {	
	
	/**
	 * Workout whose values and graph are shown; after recreation it stays null if the reload in
	 * onCreate fails.
	 */
	private Workout workout;
	/**
	 * Graph code 1 to 5; with -1 or any other value no switch case matches, so the labels keep
	 * their layout text and the parameter stays None.
	 */
	private int graph = -1;	
	private GraphView2 graphView2;
	/**
	 * Passed to WorkoutManager in onCreateView.
	 */
	Context context;
	
	/**
	 * Fields are set directly on the instance. The workout id and graph are written to the saved
	 * state, and a recreated fragment takes its activity as context.
	 */
	public static Fragment newInstance(int graph, Workout workout, Context context) {		
		SummaryDetailGraphFragment f = new SummaryDetailGraphFragment();
		f.graph = graph;
		f.workout = workout;
		f.context = context;
		return f;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reload the workout from the database when the fragment is recreated
		if( savedInstanceState != null ) {
			// Falls back to -1 when the key is absent, which selects no metric.
			graph = savedInstanceState.getInt("graph", -1);
			context = getActivity();
			if( savedInstanceState.containsKey("workoutId") ) {
				int workoutId = savedInstanceState.getInt("workoutId");
				try {
					// A SQLException is only printed, so workout keeps its previous value.
					this.workout = PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao().queryForId(workoutId);
				} catch (SQLException e) {			
					e.printStackTrace();
				}
			}			
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		// Saved under the key that onCreate checks with containsKey.
		outState.putSerializable("workoutId", this.workout.getWorkoutId());
		outState.putInt("graph", graph);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		
		View result = inflater.inflate(R.layout.fragment_summary_detail_graph, null);
		
		// 공통적으로 그려야 할 것...
		// 제목, 값, 유닛
		TextView lblTitle = (TextView)result.findViewById(R.id.textGraphTitle);
		TextView lblValue = (TextView)result.findViewById(R.id.textValue);
		TextView lblUnit = (TextView)result.findViewById(R.id.lbl_unit);
		// graph view		
		graphView2 = (GraphView2)result.findViewById(R.id.graph);
		// The workout and time axis are set before setControls and setParamsToGraph, which are
		// called last.
		graphView2.setWorkout(this.workout);
		graphView2.setAxisLabel(GraphView2.AxisLabel.Time);		
		// 공통 	
		String title = null;
		// Index 0 holds the value text and index 1 the unit; each case replaces the whole array
		// with getFormatValue's result.
		String[] value = {"",""};		
		WorkoutManager wuManager = new WorkoutManager(this.context);
		GraphView2.Parameter parameter = GraphView2.Parameter.None;
		
		RelativeLayout layYBy3 = (RelativeLayout)result.findViewById(R.id.layYBy3);
		RelativeLayout layYBy4 = (RelativeLayout)result.findViewById(R.id.layYBy4);
		switch(this.graph) {
			case 1: // 평균 페이스		
				title = this.getString(R.string.avg_pace);
				value = wuManager.getFormatValue(WorkoutManager.WorkoutVal.avgpace, this.workout);
				// Only pace is passed through translatePaceFormat before display.
				value[0] = StringUtils.translatePaceFormat(value[0]);
				parameter = GraphView2.Parameter.Pace;				
				// Pace and cadence use the four-label layYBy3; the other metrics use the
				// five-label layYBy4.
				layYBy3.setVisibility(View.VISIBLE);
				layYBy4.setVisibility(View.GONE);
				break;
			case 2: // 평균 심박수
				title = this.getString(R.string.avg_hr);
				value = wuManager.getFormatValue(WorkoutManager.WorkoutVal.avgbpm, this.workout);
				// The heart-rate unit is always "bpm", whatever getFormatValue returned at index
				// 1.
				value[1] = "bpm";
				parameter = GraphView2.Parameter.Heartrate;				
				layYBy3.setVisibility(View.GONE);
				layYBy4.setVisibility(View.VISIBLE);
				break;	
			case 3: // 평균 속도
				title = this.getString(R.string.avg_speed);
				value = wuManager.getFormatValue(WorkoutManager.WorkoutVal.avgspeed, this.workout);				
				parameter = GraphView2.Parameter.Speed;
				layYBy3.setVisibility(View.GONE);
				layYBy4.setVisibility(View.VISIBLE);
				break;
			case 4: // 고도
				title = this.getString(R.string.elevation);
				value = wuManager.getFormatValue(WorkoutManager.WorkoutVal.avgelevation, this.workout);				
				parameter = GraphView2.Parameter.Elevation;
				layYBy3.setVisibility(View.GONE);
				layYBy4.setVisibility(View.VISIBLE);
				break;
			case 5: // 케이던스
				title = this.getString(R.string.avg_cadence);
				value = wuManager.getFormatValue(WorkoutManager.WorkoutVal.avgcadence, this.workout);				
				parameter = GraphView2.Parameter.Cadence;
				layYBy3.setVisibility(View.VISIBLE);
				layYBy4.setVisibility(View.GONE);
				break;			
		}
	
		// The labels are filled only when a case matched; title stays null for an unknown graph
		// code.
		if( title != null ) {
			lblTitle.setText(title);
			lblValue.setText(value[0]);
			// A non-empty unit gets a leading space, so "bpm" becomes " bpm"; an empty unit stays
			// empty.
			lblUnit.setText(value[1].equals("") ? "" : " "+value[1]);
			wuManager.setFontStyle(false, lblUnit);
		}
		
		ImageView graphbg = (ImageView)result.findViewById(R.id.imgGraphBg);
		TextView[] startEndLabels = { (TextView)result.findViewById(R.id.lblStartX), (TextView)result.findViewById(R.id.lblEndX) };
		TextView[] yLabels = null;
		ImageView unitView = null;
		// The Y labels and unit image come from whichever layout is visible; for an unmatched
		// code, the layout's own visibility decides.
		if( layYBy3.getVisibility() == View.VISIBLE ) {
			yLabels = new TextView[] { 
					(TextView)layYBy3.findViewById(R.id.lblY0), (TextView)layYBy3.findViewById(R.id.lblY1), 
					(TextView)layYBy3.findViewById(R.id.lblY2), (TextView)layYBy3.findViewById(R.id.lblY3) };
			unitView = (ImageView)layYBy3.findViewById(R.id.imgGraphUnit);
		} else {
			yLabels = new TextView[] { 
					(TextView)layYBy4.findViewById(R.id.lblY0), (TextView)layYBy4.findViewById(R.id.lblY1), 
					(TextView)layYBy4.findViewById(R.id.lblY2), (TextView)layYBy4.findViewById(R.id.lblY3),
					(TextView)layYBy4.findViewById(R.id.lblY4) };
			unitView = (ImageView)layYBy4.findViewById(R.id.imgGraphUnit);
		}
		
		// Gives the graph its background image, unit image, start/end X labels and the three or
		// four Y labels of the chosen layout.
		graphView2.setControls(graphbg, unitView, startEndLabels, yLabels);
		
		graphView2.setParamsToGraph(parameter);

		return result;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void onClick(View v) {
	}
	
	
}
