/*
 * Lets the user pick one entry from the type_of_information string array and stores the chosen
 * index in shared preferences under statistics_type_of_information. onCreate reads the saved index
 * into value before the adapter is attached. The adapter compares each row position with value to
 * draw a check or a blank mark. Tapping a row writes its position back, commits it and closes the
 * screen, so the saved index is always a row position of that array.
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

public class TypeInformationActivity extends BaseActivity{
	
	private ListView listView;
    private List<String> listArray;
    private InformationTypeAdapter listAdapter;
	
    String[] items ;
    SharedPreferences.Editor ed;
    SharedPreferences prefs;
    /**
     * Saved row index, read once in onCreate; it is not updated on tap because the activity
     * finishes right after saving.
     */
    int value;
    String key;
	
    
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_information);
		
		TextView topTitle = (TextView) findViewById(R.id.commonTopTitle);
    	// The second entry of the statistics array titles this screen; TypeStatisticsActivity uses
    	// the first.
    	topTitle.setText(getResources().getStringArray(R.array.statistics)[1]);
		
		items = getResources().getStringArray(R.array.type_of_information);
		
		prefs  = PribenixOnApplication.getSharedPreferences();
		ed = prefs.edit();	
		key = "statistics_type_of_information";
		// With nothing saved yet, the default 0 marks the first row as checked.
		value = prefs.getInt(key, 0);
		
		listView = (ListView) findViewById(R.id.type_information_list);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	((ImageView)v.findViewById(R.id.imgRightMenu)).setImageResource(R.drawable.list_btn_check_f);

		    	ed.putInt(key, position); 
				// commit writes synchronously, so the new index is stored before finish runs.
				ed.commit();
				TypeInformationActivity.this.finish();
			}
	
		});
		
		listArray = new ArrayList<String>();
		for (int i=0; i < items.length; i++)
			listArray.add(items[i]);
	    listAdapter = new InformationTypeAdapter(this, listArray);
	    listView.setAdapter(listAdapter);	
		
    }
		
	private class InformationTypeAdapter extends BaseAdapter {
	    private LayoutInflater inflater;
	    private List<String> list;

	    public InformationTypeAdapter(Context c, List<String> list) {
	        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	        View v = convertView;

	        if (v == null) {
	            v = inflater.inflate(R.layout.musicmainview_cell, parent, false);
	        }
	        
	        TextView tv = (TextView) v.findViewById(R.id.textCellTitle);
	        tv.setText(list.get(position));
	        
	        // Rows are recycled, so both branches must set the image; with value 2 the third row
	        // shows list_btn_check_n, and a reused view that carried that mark is reset to blank.
	        if (value == position)
	        {
	        	((ImageView)v.findViewById(R.id.imgRightMenu)).setImageResource(R.drawable.list_btn_check_n);
	        }
	        else
	        {
	        	((ImageView)v.findViewById(R.id.imgRightMenu)).setImageResource(R.drawable.list_btn_check_blank);
	        }
	        
	        return v;
	    }
	}

}
