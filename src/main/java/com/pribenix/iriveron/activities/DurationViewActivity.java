/*
 * Lets the user pick one duration option for statistics from the duration string array. The index
 * saved under statistics_type_of_duration is read once in onCreate, and the adapter marks that row
 * with a check. Tapping a row saves its index under the same key and closes the screen.
 */
package com.pribenix.iriveron.activities;

import android.content.Context;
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

/**
 * 
 * "Statistics" - Duration Type
 * 
 *
 */
public class DurationViewActivity extends BaseActivity {
	private ListView listView;
	private List<String> listArray;
	SharedPreferences.Editor ed ;
	SharedPreferences prefs ;
	String key ;
	int value ;
	String[] items;
	
	private DurationAdapter listAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_duration);
		((TextView)findViewById(R.id.commonTopTitle)).setText(getResources().getStringArray(R.array.statistics)[2]);
		items =  getResources().getStringArray(R.array.duration);
		prefs = PribenixOnApplication.getSharedPreferences();
		ed = prefs.edit();
		key = "statistics_type_of_duration";
		// Defaults to the first option when nothing has been saved yet.
		value = prefs.getInt(key, 0);
		listView =(ListView)findViewById(R.id.type_duration_list);
		listView.setDivider(null);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Shows the pressed check on the tapped row just before the screen closes.
				ImageView iv = (ImageView)view.findViewById(R.id.imgRightMenu);
				iv.setImageResource(R.drawable.list_btn_check_f);
				ed.putInt(key,position);
				ed.putInt("statistics_type_of_duration",position);
				// commit writes synchronously, so the new index is stored before the screen
				// finishes.
				ed.commit();
				finish();
			}});
		listArray = new ArrayList<String>();
		// Row positions equal the array indices, and the tapped position is the value that gets
		// saved.
		for(int i =0 ; i< items.length; i++){
			listArray.add(items[i]);
		}
		listAdapter = new DurationAdapter(this,listArray);
		listView.setAdapter(listAdapter);
	}
	
	/**
	 * ListView Adapter class
	 */
	private class DurationAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> list;
		
		public DurationAdapter (Context context,List<String> listArray)
		{
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			list = listArray;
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
			
			// Rows are recycled, so the check image is set on every row, not only on the selected
			// one.
			if(view == null){
				view = inflater.inflate(R.layout.musicmainview_cell,parent,false);
			}
			TextView titleView = (TextView)view.findViewById(R.id.textCellTitle);
			titleView.setText(list.get(position));
			// Compares with the index read in onCreate; it is not refreshed while the screen is
			// open.
			if(value == position){
				((ImageView)view.findViewById(R.id.imgRightMenu)).setImageResource(R.drawable.list_btn_check_n);
			}else{
				((ImageView)view.findViewById(R.id.imgRightMenu)).setImageResource(R.drawable.list_btn_check_blank);
			}
			return view;	
		}

	}

}
