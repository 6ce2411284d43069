/*
 * Shows a setup screen with three rows (goal, workout, music) that each open their own screen, and
 * a start button that opens the run screen and closes this one. Each row's subtitle and icon are
 * worked out at draw time from the current profile, the WorkoutManager and the stored
 * "setup_play_type" preference. Because of that, onResume only has to ask the list to redraw after
 * the user returns from a sub-screen. The order in which titles are added to listArray must match
 * the positions used by both the click switch and the adapter's getView switch.
 */
package com.pribenix.iriveron.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class HomeSetupViewActivity extends Activity {

	private ListView listView;
	private HomeSetupAdapter listAdapter;
	private List<String> listArray;
	private UserProfile profile;
	private WorkoutManager wm = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_homesetup);

		// The profile reference is taken once here, and the adapter reads it again on every
		// redraw.
		profile = PribenixOnApplication.getInstance().getCurrentProfile();
		wm = new WorkoutManager(this);

		TextView title = (TextView) findViewById(R.id.commonTopTitle);
		title.setText(getResources().getString(R.string.home_setup_title));
		ImageView img = (ImageView) findViewById(R.id.commonTopImg);
		img.setImageResource(R.drawable.title_icon_setup);

		listView = (ListView) findViewById(R.id.list);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = null;
				// Positions follow the order in which titles are added to listArray below: 0 is
				// goal, 1 is workout and 2 is music.
				switch (position) {
				case 0:
					intent = new Intent(HomeSetupViewActivity.this, GoalMainViewActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(HomeSetupViewActivity.this, ExerciseKindViewActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(HomeSetupViewActivity.this, MusicMainViewActivity.class);
					startActivity(intent);
					break;
				}
			}
		});

		listArray = new ArrayList<String>();
		listArray.add(getResources().getString(R.string.goal_txt));
		listArray.add(getResources().getString(R.string.workout_txt));
		listArray.add(getResources().getString(R.string.music_txt));

		listAdapter = new HomeSetupAdapter(this, listArray);
		listView.setAdapter(listAdapter);

		final Button btnStart = (Button) findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(HomeSetupViewActivity.this, RunInProgressActivity.class);
				startActivity(i);
				// Finishing here removes the setup screen from the back stack, so going back from
				// the run screen does not land here.
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sub-screens change the profile and preferences without telling this activity, so
		// redrawing here brings the subtitles up to date after returning.
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Wraps the fixed list of titles. getView sets each row's title from the list and picks its
	 * subtitle and icon by position.
	 */
	private class HomeSetupAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> list;

		public HomeSetupAdapter(Context context, List<String> list) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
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

			// A new row is inflated only when the list has no recycled view to reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.homesetupitem, parent, false);
			}

			String item = list.get(position);

			if (item != null) {
				TextView profileNickView = (TextView) convertView.findViewById(R.id.txtListTitle);
				profileNickView.setText(item);

				TextView txtSubTitle = (TextView) convertView.findViewById(R.id.txtSubTitle);

				ImageView imgView = (ImageView) convertView.findViewById(R.id.imgListIcon);

				switch (position) {
				case 0: // goal
					// Copies the run-mode goal table and looks for the entry whose workout type
					// equals the profile's current goal type. On the first match the subtitle
					// becomes the two strings from getGoalValueName joined together. If nothing
					// matches, the subtitle is not touched.
					List<WorkoutGoal> items = new ArrayList<WorkoutGoal>(Arrays.asList(WorkoutGoal.runModeGoals));
					// Run
					for (int i = 0; i < items.size(); i++) {
						WorkoutGoal itemGoal = items.get(i);
						int code = itemGoal.getGoalWorkoutType();
						if (profile.getCurrentGoalType() == code) {
							String[] sGoalValueName = wm.getGoalValueName(profile);
							txtSubTitle.setText(sGoalValueName[0] + sGoalValueName[1]);

							break;
						}
					}

					imgView.setImageResource(R.drawable.setup_list_goal_icon_btn);
					break;

				case 1: // workout
					String[] workoutType = getResources().getStringArray(R.array.type_of_workout);
					int workoutCode = profile.getCurrentRunMode();

					// Turns the stored run-mode code into an index into the type_of_workout string
					// array.
					int workoutPosition = CodeUtils.getWorkoutPosition(workoutCode);

					String workoutName = workoutType[workoutPosition];
					txtSubTitle.setText(workoutName);

					wm.setExerciseTypeResource(workoutCode, imgView);
					
					break;

				case 2: // music
					String[] playTypes = getResources().getStringArray(R.array.type_of_music_play);
					// Falls back to 0 when the preference has never been written.
					int seletedValue = PribenixOnApplication.getSharedPreferences().getInt("setup_play_type", 0);

					// When the stored type is the playlist type, the subtitle is the profile's
					// playlist name, or empty when it is null, whatever the value of i. Otherwise
					// the subtitle is the label whose index equals the stored value, so a stored 1
					// shows playTypes[1]. A value that is neither leaves the subtitle unset.
					for (int i = 0; i < playTypes.length; i++) {
						if (seletedValue == CodeUtils.PLAY_TYPE_PLAYLIST) {

							txtSubTitle.setText(profile.getPlaylist() == null ? "" : profile.getPlaylist());
							break;
						} else if (seletedValue == i) {
							txtSubTitle.setText(playTypes[i]);
							break;
						}
					}

					imgView.setImageResource(R.drawable.setup_list_music_icon_btn);
					break;
				}
			}

			return convertView;
		}
	}
}
