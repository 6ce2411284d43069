/*
 * Shows the workout-type string array as a selectable list and saves the chosen type as the
 * current profile's run mode. The adapter gives each row an icon from WorkoutManager and marks the
 * row whose position matches the profile's run mode. Tapping a row converts its position to a
 * workout type with CodeUtils, persists the profile and republishes it as the application's
 * current profile, then returns to HomeSetupViewActivity. Both the click handler and the adapter
 * convert the same list position through CodeUtils, so the string array's order is tied to that
 * mapping.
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
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.manager.WorkoutManager;
import com.pribenix.iriveron.utils.CodeUtils;

import java.util.ArrayList;
import java.util.List;

public class ExerciseKindViewActivity extends BaseActivity
{	
	private ListView listView;
	private ExerciseKindAdapter listAdapter;
	private List<String> listArray;
	/**
	 * Loaded once in onCreate; the click handler changes it and the adapter reads it for the check
	 * mark.
	 */
	private UserProfile profile;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_exercisekind);
		
		// Must be set before the adapter is attached, because getView reads its run mode for every
		// row.
		profile = PribenixOnApplication.getInstance().getCurrentProfile();
		
		String type[] = getResources().getStringArray(R.array.type_of_workout);
		
		TextView txt;
        txt = (TextView)findViewById(R.id.commonTopTitle);
        txt.setText(getResources().getString(R.string.workout_txt));		
	    ((ImageView)findViewById(R.id.commonTopImg)).setImageResource(R.drawable.title_icon_exercise);		
		
		listView = (ListView)findViewById(R.id.list);
	    listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				profile.setCurrentRunMode(CodeUtils.getWorkoutType(position));				
				// Persisted first and then published to the application, so later screens calling
				// getCurrentProfile see the new mode.
				Profiles.insertOrUpdateProfile(profile);
				PribenixOnApplication.getInstance().setCurrentProfile(profile);
				
				Intent intent = new Intent(ExerciseKindViewActivity.this, HomeSetupViewActivity.class);
				// If HomeSetupViewActivity is already in the task, the activities above it are
				// cleared instead of a new copy being stacked on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				// Closing this screen keeps it out of the back stack after the choice is made.
				finish();				
				
				
			}});		
        listArray = new ArrayList<String>(); 
        
        for(int i=0;i<type.length;i++)
            listArray.add( type[i] );         
        listAdapter = new ExerciseKindAdapter(this, listArray);
        listView.setAdapter(listAdapter);
	}
	
    private class ExerciseKindAdapter extends BaseAdapter 
    {
        private List<String> list;
        private LayoutInflater inflater;

        public ExerciseKindAdapter(Context context, List<String> list) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.list = list;
        }

        @Override public int getCount() { return list.size(); } 
        @Override public Object getItem(int position) { return list.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override 
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            // Inflates only when there is no recycled view, so every field below is set on every
            // bind.
            if (v == null) {
                v = inflater.inflate(R.layout.exercisekindview_cell, parent, false);
            } 

            String item = list.get(position);
            if (item != null) {
            	ImageView icon; 	        
    	        icon = (ImageView)v.findViewById(R.id.imgLeftMenu);
    	        // A new WorkoutManager is built for each bound row; it picks the icon for the
    	        // workout type of this position.
    	        WorkoutManager workoutmanager = new WorkoutManager(ExerciseKindViewActivity.this);
                workoutmanager.setExerciseTypeResource(CodeUtils.getWorkoutType(position), icon);
                
                TextView txtMenuTitle;
        		txtMenuTitle = (TextView)v.findViewById(R.id.textListMenu);
        		txtMenuTitle.setText( item );
        		
        		// The else branch restores visibility, because a recycled view may still have the
        		// arrow hidden from one of these positions.
        		if(position == 1 || position == 4 || position == 19) // hard-coded positions without a navigation icon
            		((ImageView)v.findViewById(R.id.imgNaviIcon)).setVisibility( View.GONE);	
        		else
            		((ImageView)v.findViewById(R.id.imgNaviIcon)).setVisibility( View.VISIBLE);
        		
        		ImageView imgCheck = (ImageView)v.findViewById(R.id.imgRightMenu);         		
        		// For example, if the saved run mode maps back to position 2, only row 2 shows the
        		// check and every other row is reset to the blank image.
        		if(position == CodeUtils.getWorkoutPosition(profile.getCurrentRunMode()))
        			imgCheck.setImageResource(R.drawable.list_btn_check_2_n);
        		else
        			imgCheck.setImageResource(R.drawable.list_btn_check_blank);
            }
            return v;
        }
    }	
}
