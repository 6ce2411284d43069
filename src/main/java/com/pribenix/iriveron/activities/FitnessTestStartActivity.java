/*
 * Shows the intro screen for one fitness test or distance-calibration test, chosen by the int
 * extras "testTypeField" and "testTypeDistance". onCreate reads both extras into fields, then
 * setCommon uses them to set the title, icons and, for the two calibration types only, a
 * unit-specific title and info text. The start button launches the matching test activity with
 * startActivityForResult. When that activity returns RESULT_OK, the current profile is saved,
 * RESULT_OK is passed back and this screen finishes. A one-row list opens the music screen and
 * shows the current play type as its subtitle, refreshed on each resume.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.utils.CodeUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation") 
public class FitnessTestStartActivity extends BaseActivity {

	
	private ListView listView;
	private List<String> listArray;
	private FitnessTestStartAdapter listAdapter;
		
	private int selectedTestType;
	private int selectedDisType;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fitnesstest_start);
		
		// Both values default to 0 when the extra is absent, and both are kept in fields because
		// setCommon and onStartSessionClick read them later.
		selectedTestType = getIntent().getIntExtra("testTypeField", 0);
		selectedDisType = getIntent().getIntExtra("testTypeDistance", 0);
		
		setCommon();
	}
	
	private void setCommon() {
		
		TextView menuTitle = (TextView) findViewById(R.id.commonTopTitle);
		ImageView imgView = (ImageView) findViewById(R.id.commonTopImg);
		
		ImageView img = (ImageView) findViewById(R.id.imageView2);
		
		LinearLayout layoutText = (LinearLayout) findViewById(R.id.layoutText);
		// Hidden first, so that only the two calibration cases, which set it VISIBLE again, show
		// the unit title and info block.
		layoutText.setVisibility(View.GONE);
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		TextView tvInfo = (TextView) findViewById(R.id.tvInfo);
		
		// 7: rockport, 8: quickfit, 9: resting HR, 10: running calibration, 11: walking calibration
		switch (selectedTestType) {
		case CodeUtils.WORKOUT_TYPE_RUNNING_DISTANCE_CALIBRATION :
			menuTitle.setText(getResources().getString(R.string.setup_calibrationrunningtest));
			imgView.setImageResource(R.drawable.workout_small_icon_running);
			
			img.setImageResource(R.drawable.testinfo_popup_img_run);
			layoutText.setVisibility(View.VISIBLE);
			break;
		case CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION :
			menuTitle.setText(getResources().getString(R.string.setup_calibrationwalktest));
			imgView.setImageResource(R.drawable.workout_small_icon_walking);
			
			img.setImageResource(R.drawable.testinfo_popup_img_walk);
			layoutText.setVisibility(View.VISIBLE);
			break;
		case CodeUtils.WORKOUT_TYPE_QUICK_FIT :
			menuTitle.setText(getResources().getString(R.string.setup_quickfittest));
			imgView.setImageResource(R.drawable.title_icon_quickfit);
			img.setImageResource(R.drawable.testinfo_popup_img_1);
			break;
		case CodeUtils.WORKOUT_TYPE_RESTING_HR :
			menuTitle.setText(getResources().getString(R.string.setup_restinghrtest));
			imgView.setImageResource(R.drawable.title_icon_resting);
			img.setImageResource(R.drawable.testinfo_popup_img_2);
			break;
		case CodeUtils.WORKOUT_TYPE_ROCKPORT :
			menuTitle.setText(getResources().getString(R.string.setup_rockporttest));
			imgView.setImageResource(R.drawable.title_icon_rockporttest);
			img.setImageResource(R.drawable.testinfo_popup_img_3);
			break;
		}
		
		// The unit text applies only to calibration tests: selectedDisType picks yards, metres or
		// miles, and any other unit value leaves tvTitle and tvInfo at their layout text while the
		// block stays visible.
		if ( selectedTestType == CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION 
				|| selectedTestType == CodeUtils.WORKOUT_TYPE_RUNNING_DISTANCE_CALIBRATION) {
			switch (selectedDisType) {
			case CodeUtils.WORKOUT_DISTANCE_YD :
				if ( selectedTestType == CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION )
				{
					tvTitle.setText(R.string.walk_y);
					tvInfo.setText(R.string.walk_y_info);
				}
				else
				{
					tvTitle.setText(R.string.run_y);
					tvInfo.setText(R.string.run_y_info);
				}
					
				break;
			case CodeUtils.WORKOUT_DISTANCE_M :
				if ( selectedTestType == CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION )
				{
					tvTitle.setText(R.string.walk_m);
					tvInfo.setText(R.string.walk_m_info);
				}
				else
				{
					tvTitle.setText(R.string.run_m);
					tvInfo.setText(R.string.run_m_info);
				}
				break;
			case CodeUtils.WORKOUT_DISTANCE_MILE :
				if ( selectedTestType == CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION )
				{
					tvTitle.setText(R.string.walk_mile);
					tvInfo.setText(R.string.walk_mile_info);
				}
				else
				{
					tvTitle.setText(R.string.run_mile);
					tvInfo.setText(R.string.run_mile_info);
				}
				break;
			}
		}
		
		// start button
		((Button) findViewById(R.id.button1)).setText(getString(R.string.home_setup_start_btn));
		((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onStartSessionClick();
			}
		});
		
		//invisible divider and music play
		listView = (ListView) findViewById(R.id.list);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id){
				Intent intent = new Intent(FitnessTestStartActivity.this,MusicMainViewActivity.class); 
				startActivity(intent);
			}	
		});
		
		// The adapter keeps a reference to this same list, so any later change to it needs
		// notifyDataSetChanged to be shown.
		listArray = new ArrayList<String>();
		listArray.add(getResources().getString(R.string.music_txt));
		
		listAdapter = new FitnessTestStartAdapter(this, listArray);
		listView.setAdapter(listAdapter);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilds the row so its subtitle shows a play type or playlist that was changed on the
		// music screen opened from this list.
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as the test being cancelled, leaves this screen open and
		// saves nothing.
		if (resultCode == RESULT_OK) {
			Profiles.insertOrUpdateProfile( PribenixOnApplication.getInstance().getCurrentProfile() );
			setResult(RESULT_OK);
			finish();
		}
	}
	

	public void onStartSessionClick() {
		
		Intent i = null;
		
		switch (selectedTestType) {
			case CodeUtils.WORKOUT_TYPE_ROCKPORT : i = new Intent(FitnessTestStartActivity.this, RockportTestActivity.class);
	           		 break;
			case CodeUtils.WORKOUT_TYPE_QUICK_FIT : i = new Intent(FitnessTestStartActivity.this, QuickfitTestActivity.class);
			         break;
			case CodeUtils.WORKOUT_TYPE_RESTING_HR : i = new Intent(FitnessTestStartActivity.this, RestingHeartrateTestActivity.class);
			         break;
			case CodeUtils.WORKOUT_TYPE_RUNNING_DISTANCE_CALIBRATION 	:
				
				i = new Intent(FitnessTestStartActivity.this, RunningDistanceCalibrationTestActivity.class);
				// Both calibration activities receive the distance unit under the key "disType".
				i.putExtra("disType", selectedDisType);
	           	break;
			case CodeUtils.WORKOUT_TYPE_WALKING_DISTANCE_CALIBRATION 	: 
				i = new Intent(FitnessTestStartActivity.this, WalkingDistanceCalibrationTestActivity.class);
				i.putExtra("disType", selectedDisType);
	           	break;	
		}
		
		// The test type is used as the request code, but onActivityResult checks only resultCode.
		startActivityForResult(i, selectedTestType);
		
	}
	
	/**
	 * Adapter for the music row; it shows one row per string in the list, and every row gets the
	 * same play-type subtitle.
	 */
	private  class FitnessTestStartAdapter extends BaseAdapter {

		private List<String> list;
		private LayoutInflater inflater;
		
		public FitnessTestStartAdapter(Context context, List<String> data) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = data;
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
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null) {
		        convertView = inflater.inflate(R.layout.list_item_testmusic, parent, false);
		    }
           
		    String item = list.get(position);
		    
           if (item != null) {
        	   
        	   // The stored play type picks the subtitle: the playlist constant shows the
        	   // profile's playlist name (empty when null), and any other value is used as an
        	   // index into type_of_music_play.
        	   int seletedValue = PribenixOnApplication.getSharedPreferences().getInt("setup_play_type", 0);
        	   
       		   String [] playTypes = getResources().getStringArray(R.array.type_of_music_play);
       		   
       		   UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
       		   
               // The playlist test does not depend on i, so it fires on the first pass; otherwise
               // the loop stops where i equals the value, e.g. 1 shows playTypes[1]. A value
               // outside the array leaves the subtitle unchanged.
               for (int i=0;i<playTypes.length;i++) {
            	   
            	   if (seletedValue == CodeUtils.PLAY_TYPE_PLAYLIST) {
                       ((TextView) convertView.findViewById(R.id.txt_subtitle)).setText(profile.getPlaylist() == null? "" : profile.getPlaylist());
                       break;
                   } else  if (seletedValue == i) {
                	   ((TextView) convertView.findViewById(R.id.txt_subtitle)).setText(playTypes[i]);
                       break;
                   }
               }
           }
           
           return convertView;
		}
	}
}
