/*
 * Shows the run-mode goals and opens the matching goal editor when a row is tapped. Each onResume
 * finds the row whose goal type equals the current profile's goal type and refreshes the list, so
 * only that row shows the current goal value as its subtitle. The adapter's list and selectedRow
 * both follow the order of WorkoutGoal.runModeGoals.
 */
package com.pribenix.iriveron.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.goals.WorkoutGoal;
import com.pribenix.iriveron.manager.WorkoutManager;
import com.pribenix.iriveron.utils.CodeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoalMainViewActivity extends BaseActivity {

	private ListView listView;
	private ExerciseGoldAdapter listAdapter;
	private List<WorkoutGoal> listArray;
	private UserProfile profile;
	/**
	 * Index of the row whose goal type is current; starts at 0 and keeps its old value when no row
	 * matches.
	 */
	private int selectedRow;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exercisegoal);

		profile = PribenixOnApplication.getInstance().getCurrentProfile();

		TextView textTitle = (TextView) findViewById(R.id.commonTopTitle);
		textTitle.setText(getResources().getString(R.string.goal_txt));
		((ImageView) findViewById(R.id.commonTopImg))
				.setImageResource(R.drawable.title_icon_setup);

		// Goal list
		listView = (ListView) findViewById(R.id.list);

		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				WorkoutGoal goal = listArray.get(position);
				int iGoalWorkoutType = goal.getGoalWorkoutType();
				// A goal type matching none of the four cases does nothing on tap.
				switch (iGoalWorkoutType) {
				case CodeUtils.GOAL_TYPE_HEART_RATE:
					startActivity(new Intent(GoalMainViewActivity.this, GoalHeartRateViewActivity.class));
					break;
				case CodeUtils.GOAL_TYPE_DISTANCE:
					startActivity(new Intent(GoalMainViewActivity.this, GoalDistanceViewActivity.class));
					break;
				case CodeUtils.GOAL_TYPE_CALORIE:
					startActivity(new Intent(GoalMainViewActivity.this, GoalCaloriesViewActivity.class));
					break;
				case CodeUtils.GOAL_TYPE_TIME:
					startActivity(new Intent(GoalMainViewActivity.this, GoalTimeViewActivity.class));
					break;
				}
			}
		});

		// A copy of the static array, so list positions equal the indexes used in onResume.
		listArray = new ArrayList<WorkoutGoal>(Arrays.asList(WorkoutGoal.runModeGoals));
		listAdapter = new ExerciseGoldAdapter(this, listArray);
		listView.setAdapter(listAdapter);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Recomputed on every resume because returning from a goal editor may have changed the
		// goal type; if several rows shared a type, the last one would win.
		int length = WorkoutGoal.runModeGoals.length;
		for(int i=0; i < length; i++){
			WorkoutGoal goal = WorkoutGoal.runModeGoals[i];
			int iGoalWorkoutType = goal.getGoalWorkoutType();
			if(iGoalWorkoutType == PribenixOnApplication.getInstance().getCurrentProfile().getCurrentGoalType()){
				selectedRow = i;
			}
		}
		
		// Redraws the rows so the subtitle moves to the new selectedRow.
		listAdapter.notifyDataSetChanged();
		
	}

	private class ExerciseGoldAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<WorkoutGoal> list;

		public ExerciseGoldAdapter(Context context,
				List<WorkoutGoal> categoryList) {
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = categoryList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.list_2depth_btn_cell, parent,
						false);
			}

			WorkoutGoal item = list.get(position);

			if (item != null) {
				TextView textCellTitle = (TextView) view
						.findViewById(R.id.textCellTitle);
				textCellTitle.setText(item.getGoalTitleResource());

				TextView textSubTitle = (TextView) view
						.findViewById(R.id.txt_subtitle);
				
				if(position == selectedRow){
				
					WorkoutManager workoutManager = new WorkoutManager(GoalMainViewActivity.this);
					// The first two returned strings are joined with no separator to form the
					// subtitle.
					String[] sGoalValueName = workoutManager.getGoalValueName(profile);
					textSubTitle.setText(sGoalValueName[0]+sGoalValueName[1]);
				}else{
					// Cleared explicitly because a recycled row may still hold another row's
					// subtitle.
					textSubTitle.setText("");
				}

				ImageView imgRightMenu = (ImageView) view
						.findViewById(R.id.imgRightMenu);
				imgRightMenu.setImageResource(R.drawable.list_right_menu_enter2_btn);
			}

			return view;

		}

	}
}
