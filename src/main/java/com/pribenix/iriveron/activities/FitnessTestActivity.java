/*
 * Lists the fitness tests named by the type_of_test array. Each tap launches
 * FitnessTestStartActivity with a test type, using the row position as the request code. Rows 0
 * and 1 (walking and running calibration) first ask for a distance unit through a single-choice
 * dialog. Rows 2 and 3 start the Rockport and resting heart rate tests directly. Each onResume
 * re-sets the adapter, so every row is rebuilt: the calibration rows query the workout table, and
 * the score rows read the profile captured by the adapter. A RESULT_OK from any started test shows
 * a completion dialog.
 */
package com.pribenix.iriveron.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FitnessTestActivity extends BaseActivity {
	
	/** List adapter */
	private FitnessTestListAdapter listAdapter;
	private ListView listView;
	
	private List<String> listArray;
	/**
	 * Test names used both as row titles and as the title of the distance dialog.
	 */
	String[] types;

	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fitnesstest);

		
		((TextView) findViewById(R.id.commonTopTitle)).setText(getResources().getString(R.string.fitness_test));
		((ImageView) findViewById(R.id.commonTopImg)).setImageResource(R.drawable.title_icon_testlist);
		
		// The switch in the click listener and in getView assumes this array has at least four
		// entries, in the order walking calibration, running calibration, Rockport, resting heart
		// rate.
		types = getResources().getStringArray(R.array.type_of_test);
		
		// Create list view
		listView = (ListView) findViewById(R.id.setuptestlist);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				switch(position) {
				case 0:
				case 1:
					final String[] itemsDis = getResources().getStringArray(R.array.type_of_distance);
					AlertDialog.Builder builder = new AlertDialog.Builder(FitnessTestActivity.this);
					// The listener is created only when tapped, so position is already 0 or 1 here
					// and selects the calibration type inside onClick.
					builder.setTitle(types[position]);
					// Item 0 is checked initially, but nothing starts until the user taps an item;
					// the negative button only closes the dialog.
					builder.setSingleChoiceItems(itemsDis, 0, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {									
							
							Intent intent = new Intent(FitnessTestActivity.this, FitnessTestStartActivity.class);
							if(position == 0) {
								// 11: walking calibration, 10: running calibration
								intent.putExtra("testTypeField", CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION);  
							} else {
								intent.putExtra("testTypeField", CodeUtils.WORKOUT_TYPE_RUNNING_DISTANCE_CALIBRATION);
							}
							// Choice 0 sends yards, choice 1 meters, and any other index miles.
							if(whichButton == 0) {
								intent.putExtra("testTypeDistance", CodeUtils.WORKOUT_DISTANCE_YD);
							} else if(whichButton == 1) {
								intent.putExtra("testTypeDistance", CodeUtils.WORKOUT_DISTANCE_M);
							} else {
								intent.putExtra("testTypeDistance", CodeUtils.WORKOUT_DISTANCE_MILE);
							}
							// The row position becomes the request code, although onActivityResult
							// does not look at it.
							startActivityForResult(intent, position);
							dialog.dismiss();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					builder.show();
				break;
					
				case 2:
				{
					Intent intent = new Intent(FitnessTestActivity.this, FitnessTestStartActivity.class);					
					intent.putExtra("testTypeField", CodeUtils.WORKOUT_TYPE_ROCKPORT);  
					startActivityForResult(intent, position);
				}
					break;
				case 3:
				{
					Intent intent = new Intent(FitnessTestActivity.this, FitnessTestStartActivity.class);					
					intent.putExtra("testTypeField", CodeUtils.WORKOUT_TYPE_RESTING_HR);  
					startActivityForResult(intent, position);
				}
					break;
				default:
					break;
				}
			}

			
		});
		
		listArray = new ArrayList<String>();
		for (int i = 0; i < types.length; i++) {
			listArray.add(types[i]);
		}
		
		listAdapter = new FitnessTestListAdapter(this, listArray);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Setting the adapter again rebuilds every row, so a calibration or score recorded by a
		// finished test shows up when the user returns.
		listView.setAdapter(listAdapter);
	}

	
	/**
	 * Returns true when at least one workout row with type 11 exists. A new DatabaseHelper is
	 * opened for each call, and getView calls this on every bind of row 0. Any exception is shown
	 * as a toast when it has a message, and the result stays false.
	 */
	private boolean getWalkingCalibration() {
		boolean result = false;
		try {
			StringBuilder query = new StringBuilder();
			DatabaseHelper mDbHelper = new DatabaseHelper(this);
			mDbHelper.open();
			query.append(" SELECT * FROM workout ");
			query.append("  WHERE workoutType = 11");

			Cursor cursor = mDbHelper.getData(query);

			int count = cursor.getCount();
			if (count > 0) {
				result = true;
			}
			
			if (cursor != null) {
				cursor.close();
			}
			
			// DB Close.
			mDbHelper.close();	
		} catch (SQLException e) {
			String str = e.getMessage();
			if (str != null) {
				Toast.makeText(FitnessTestActivity.this, str, Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			String str = e.getMessage();
			if (str != null) {
				Toast.makeText(FitnessTestActivity.this, str, Toast.LENGTH_LONG).show();
			}

		}

		return result;

	}
	
	/**
	 * Same as getWalkingCalibration, but it checks for workout type 10 and selects only the id
	 * column.
	 */
	private boolean getRunningCalibration() {
		boolean result = false;
		try {
			StringBuilder query = new StringBuilder();
			DatabaseHelper mDbHelper = new DatabaseHelper(this);
			mDbHelper.open();
			query.append(" SELECT id FROM workout ");
			query.append("  WHERE workoutType = 10");
			
			Cursor cursor = mDbHelper.getData(query);

			int count = cursor.getCount();
			
			if (count > 0) {
				result = true;
			}
			
			if (cursor != null) {
				cursor.close();
			}
			
			// DB Close.
			mDbHelper.close();
			
		} catch (SQLException e) {
			String str = e.getMessage();
			if (str != null) {
				Toast.makeText(FitnessTestActivity.this, str, Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			String str = e.getMessage();
			if (str != null) {
				Toast.makeText(FitnessTestActivity.this, str, Toast.LENGTH_LONG).show();
			}
		}
		
		return result;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK shows the dialog; a cancelled test returns silently.
		if (resultCode == Activity.RESULT_OK) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.test_complete)
			.setMessage(getString(R.string.finished_test_check))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			}).show();
		}
	}
	

	/**
	 * List adapter for the fitness tests
	 *
	 */
	private class FitnessTestListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> list;
		/**
		 * Read once when the adapter is built in onCreate, so later rebinds show the scores from
		 * this same profile object.
		 */
		UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
		
		public FitnessTestListAdapter(Context context, List<String> list) {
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
			// Positions serve as ids because the list is a fixed set of tests.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated with the parent but not attached, so the row gets the list's layout
				// parameters.
				convertView = inflater.inflate(R.layout.list_item_fitnesstest, parent, false);
			}
			
			String item = list.get(position);
			TextView lblScore = (TextView)convertView.findViewById(R.id.txt_latestscore);
			TextView lblTitle = (TextView)convertView.findViewById(R.id.txtListTitle);
			TextView lblDescription = (TextView)convertView.findViewById(R.id.txt_testinfo);
			TextView lblResult = (TextView)convertView.findViewById(R.id.txt_bpm);
			
			// The colors and the result's visibility are reset on every bind because a recycled row
			// may still carry the orange of a score or a calibration, or the hidden result of rows 0
			// and 1.
			lblResult.setTextColor(getResources().getColor(R.color.defaultText));
			lblResult.setVisibility(View.VISIBLE);
			lblScore.setTextColor(getResources().getColor(R.color.defaultText));
			switch(position) {
			case 0:
				if(!getWalkingCalibration()) {
					lblScore.setText(getString(R.string.latest_calibration_incomplete));
				} else {
					lblScore.setText(getString(R.string.latest_calibration_complete));
					lblScore.setTextColor(getResources().getColor(R.color.orange));
				}
				lblTitle.setText(item);
				lblDescription.setText(getResources().getString(R.string.setup_fitnesstest_calibrationwalking_info));
				// Calibration rows have no numeric result, so the value view is hidden but still
				// takes up space, which keeps the layout aligned with rows 2 and 3.
				lblResult.setVisibility(View.INVISIBLE);
				break;
			case 1:
				if(!getRunningCalibration()) {
					lblScore.setText(getString(R.string.latest_calibration_incomplete));
				} else {
					lblScore.setText(getString(R.string.latest_calibration_complete));
					lblScore.setTextColor(getResources().getColor(R.color.orange));
				}
				lblTitle.setText(item);
				lblDescription.setText(getResources().getString(R.string.setup_fitnesstest_calibrationrunning_info));
				lblResult.setVisibility(View.INVISIBLE);
				break;
			case 2:
				lblScore.setText(getString(R.string.latest_vo2max_score)+" : ");
				lblTitle.setText(item);
				lblDescription.setText(getResources().getString(R.string.setup_fitnesstest_test_info));
				// Formats the profile's Rockport score with the shared VO2 formatter; a new
				// formatter is created on each bind.
				lblResult.setText(new StringUtils.vo2Formatter().format(profile.getRockportScore()));
				lblResult.setTextColor(getResources().getColor(R.color.orange));
				break;
			case 3:
				lblScore.setText(getString(R.string.latest_heartrate_score)+" : ");
				lblTitle.setText(item);
				lblDescription.setText(getResources().getString(R.string.setup_fitnesstest_restinghrtest_info));
				lblResult.setText(new StringUtils.heartRateFormatter().format(profile.getRestingHeartrate()));
				lblResult.setTextColor(getResources().getColor(R.color.orange));
				break;
			}			
			
			return convertView;
		}
	}

	
}
