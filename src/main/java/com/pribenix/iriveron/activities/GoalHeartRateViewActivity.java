/*
 * Lets the user pick a heart-rate zone as the workout goal, but only while a headset is connected;
 * otherwise an advertising image replaces the list. The zone names come from a string array, and
 * the adapter marks the row matching the profile's current zone. Tapping the fifth row opens a
 * custom heart-rate screen for a result, handled in onActivityResult. Tapping any other row saves
 * that row's position as the zone index and returns to the setup screen.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

import java.util.ArrayList;
import java.util.List;

public class GoalHeartRateViewActivity extends Activity {
	private ListView listView;
	private ListAdapter listAdapter;
	private List<String> listArray;
	private UserProfile profile;

	/**
	 * Goal type written to the profile whenever a zone is chosen here.
	 */
	int iGoalType = CodeUtils.GOAL_TYPE_HEART_RATE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercisekind);

		profile = PribenixOnApplication.getInstance().getCurrentProfile();

		TextView textTitle = (TextView) findViewById(R.id.commonTopTitle);
		textTitle.setText(getResources().getString(
				R.string.heartrate));
		((ImageView) findViewById(R.id.commonTopImg))
				.setImageResource(R.drawable.title_icon_setup);
		((ImageView) findViewById(R.id.imgAD)).setVisibility(View.GONE);

		// Heart rate zone list is only offered while a headset is connected
		HealthsetInterface bluetooth = HealthsetInterface.getInstance(PribenixOnApplication.getInstance());
		if(bluetooth.isHealthsetConnected()){
			listView = (ListView) findViewById(R.id.list);
	
			listView.setDivider(null);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position,
						long id) {
					// Position 4 goes to the custom heart-rate screen instead of being saved
					// directly; the request code 0 is not checked on return.
					if(position == 4){
						Intent intent = new Intent(GoalHeartRateViewActivity.this, ProfileHRViewActivity.class);
						startActivityForResult(intent, 0);
					}else{
						profile.setCurrentGoalType(iGoalType);
						// The row position is stored as the zone index, so the saved value depends
						// on the order of R.array.type_of_heart_rate_zone.
						profile.setHeartRateZoneIndex(position);
						Profiles.insertOrUpdateProfile(PribenixOnApplication
								.getInstance().getCurrentProfile());
						PribenixOnApplication.getInstance()
						.setCurrentProfile(profile);
						Intent intent2 = new Intent(
								GoalHeartRateViewActivity.this,
								HomeSetupViewActivity.class);
						intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent2);
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_right_out);
						finish();
					}
				}
			});
	
			listArray = new ArrayList<String>();
			String[] heartRateZones = getResources().getStringArray(R.array.type_of_heart_rate_zone);
			for(int i=0;i<heartRateZones.length;i++){
				listArray.add(heartRateZones[i]);
			}
	
			listAdapter = new ListAdapter(this, listArray);
			listView.setAdapter(listAdapter);
		}else{
			((ImageView) findViewById(R.id.imgAD)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.imgAD)).setImageResource(R.drawable.list_heartrate_ad);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only result code 1 saves the custom zone; this path finishes without starting the setup
		// screen itself.
		if(resultCode == 1){
			profile.setCurrentGoalType(iGoalType);
			profile.setHeartRateZoneIndex(CodeUtils.HEART_RATE_TYPE_CUSTOM);
			Profiles.insertOrUpdateProfile(PribenixOnApplication
					.getInstance().getCurrentProfile());
			PribenixOnApplication.getInstance().setCurrentProfile(profile);
			finish();
		}
	}

	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<String> list;

		public ListAdapter(Context context, List<String> items) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = items;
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
			// Android may pass a recycled row, so the title and check image are set on every call.
			if (view == null) {
				view = inflater.inflate(R.layout.musicmainview_cell, parent,
						false);
			}

			String item = list.get(position);

			if (item != null) {
				TextView textCellTitle = (TextView) view
						.findViewById(R.id.textCellTitle);
				ImageView imgRightMenu = (ImageView) view
						.findViewById(R.id.imgRightMenu);

				textCellTitle.setText(item);

				// The check mark compares the row position with getHeartRateZoneTextIndex, a
				// separate getter from the zone index set on tap.
				if(position == profile.getHeartRateZoneTextIndex()){
					imgRightMenu.setImageResource(R.drawable.list_btn_check_2_n);
				}else{
					imgRightMenu.setImageResource(R.drawable.list_btn_check_blank);
				}
			}

			return view;
		}

	}

}
