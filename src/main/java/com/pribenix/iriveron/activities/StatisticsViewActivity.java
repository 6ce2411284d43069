/*
 * Shows three statistics settings, each with its current choice as a subtitle, and opens the
 * matching picker when a row is tapped. Row position i pairs items[i] with keys[i] and with the
 * type, info or duration label array, so all of these must stay in the same order. The stored
 * values are indexes into those arrays. onResume refreshes the rows so a choice made in a picker
 * shows when the user returns.
 */
package com.pribenix.iriveron.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.List;

public class StatisticsViewActivity extends BaseActivity {

	private ListView listView; 
	private List<String> listArray;
	private StatisticsAdapter listAdapter;
	SharedPreferences prefs;

	/**
	 * Preference keys in row order. Each key holds an index into the label array for its row.
	 */
	String[] keys = {"statistics_type_of_statistics", 
			"statistics_type_of_information",
			"statistics_type_of_duration"};

	String[] items;
	String[] type ;
	String[] info ;
	String[] duration;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_statistics);

		TextView t1 = (TextView) this.findViewById(R.id.commonTopTitle);
		t1.setText(getResources().getString(R.string.statics).toUpperCase());

		// These are the row titles. keys has three entries, so the adapter handles at most three
		// rows.
		items = getResources().getStringArray(R.array.statistics);
		type = getResources().getStringArray(R.array.type_of_statistics);
		info = getResources().getStringArray(R.array.type_of_information);
		duration= getResources().getStringArray(R.array.duration);
		prefs = PribenixOnApplication.getSharedPreferences();

		this.listView = (ListView) findViewById(R.id.statisticslist);
		this.listView.setDivider(null);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Rows 0, 1 and 2 open the statistics type, information type and duration pickers
				// respectively.
				switch(position)	{
				case 0:
					Intent Intent1 = new Intent(StatisticsViewActivity.this, TypeStatisticsActivity.class);
					startActivity(Intent1);		
					break;

				case 1:
					Intent Intent2 = new Intent(StatisticsViewActivity.this, TypeInformationActivity.class);
					startActivity(Intent2);		
					break;

				case 2:
					Intent Intent3 = new Intent(StatisticsViewActivity.this, DurationViewActivity.class);
					startActivity(Intent3);		
					break;
				}				
			}
		});	

		// 2. 아답터 생성
		listArray = new ArrayList<String>();
		for (int i=0; i < items.length; i++) {
			listArray.add(items[i]);
		}
		// 3. 리스트 뷰의 아답터 지정
		listAdapter = new StatisticsAdapter(this, listArray);
		listView.setAdapter(listAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();		
		
		// Rebuilds the visible rows so their subtitles read the preferences again.
		listAdapter.notifyDataSetChanged();
	}

	private class StatisticsAdapter extends BaseAdapter	{

		private LayoutInflater inflater;
		private List<String> list;

		// 생성자. ArrayList 객체를 전달받는다.
		public StatisticsAdapter(Context context, List<String> list) {
			this.inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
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

			if(convertView == null) {
				convertView = inflater.inflate(R.layout.list_2depth_btn_cell, parent, false);
			}

			String item = list.get(position);
			
			TextView profileNickView = (TextView) convertView.findViewById(R.id.textCellTitle);
			profileNickView.setText(item);
			
			String value;			
			
			// Each choice defaults to entry 0, as in the pickers and StatisticsManager. A stored
			// index past the array length throws.
			int setKey = prefs.getInt(keys[position], 0);

			// Example: if statistics_type_of_information holds 1, row 1 shows info[1]. Row 2 uses
			// the duration labels.
			if (position == 0 ){
				value = type[setKey];
			} else if (position == 1) {
				setKey = prefs.getInt(keys[position], 0);
				value = info[setKey];
			} else {
				setKey = prefs.getInt(keys[position], 0);
				value = duration[setKey];		
			}			
			TextView t1 = (TextView) convertView.findViewById(R.id.txt_subtitle);
			t1.setText(value);
			
			ImageView  iv = (ImageView) convertView.findViewById(R.id.imgRightMenu);      	
			iv.setImageResource(R.drawable.list_right_menu_enter2_btn);      	

			return convertView;
		}
	}
}
