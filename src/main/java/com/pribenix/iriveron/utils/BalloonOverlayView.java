/*
 * Map balloon that shows a stored heart-rate reading. The overlay item's title carries the reading
 * id; setData loads that reading and its workout through ORMLite DAOs. It then fills in heart
 * rate, distance, unit and heart icon, plus the goal distance for distance goals. The inflated
 * layout is hidden whenever the reading or workout cannot be loaded, and shown again on the next
 * successful call.
 */
package com.pribenix.iriveron.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.HeartrateReading;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.manager.HeartrateManager;
import com.pribenix.iriveron.manager.WorkoutManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class BalloonOverlayView extends FrameLayout {
    private TextView bpm;
    private TextView dist;
    private TextView goalDist;
    private TextView unit;
    private ImageView img;
    private ImageView imgSlash;
    
private LinearLayout layout;
private Context context;
 
/**
 * balloonBottomOffset becomes the bottom padding, with 10 px on the left and right. The layout is
 * inflated into an inner LinearLayout, so all view lookups go through it.
 */
public BalloonOverlayView(Context context, int balloonBottomOffset) {
    super(context);
    this.context = context;
    setPadding(10, 0, 10, balloonBottomOffset);
     
    layout = new LinearLayout(context);
    layout.setVisibility(VISIBLE);
     
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.balloon_big, layout);
    
    bpm = (TextView) v.findViewById(R.id.txtHeart);
    dist = (TextView) v.findViewById(R.id.txtDist);
    goalDist = (TextView) v.findViewById(R.id.txtGoalDist);
    unit = (TextView) v.findViewById(R.id.txtUnit);
    img = (ImageView) v.findViewById(R.id.imgHeart);
    imgSlash = (ImageView) v.findViewById(R.id.imgSlash);
    
    PribenixOnApplication.setFontStyle(false, unit, context);
    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.NO_GRAVITY;
    addView(layout, params);
}
 
public void setData(OverlayItem item) {
	
	HeartrateReading reading_overlay = null;
	Workout workout_overlay = null;
	
    Dao<HeartrateReading, Integer> heartrateDao = PribenixOnApplication.getInstance().getDatabaseHelper().getHeartrateReadingDao();
    Dao<Workout, Integer> workoutDao = PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao();

    try {
    	// The title must be a decimal integer; a non-numeric title throws NumberFormatException,
    	// which is not caught here.
    	reading_overlay = heartrateDao.queryForId(Integer.parseInt(item.getTitle()));
    	// A missing reading, a missing workout or a SQLException each hide the balloon and return,
    	// leaving the text views with their previous values.
    	if (reading_overlay == null) {
       		layout.setVisibility(GONE);
            return;
    	}
    	workout_overlay = workoutDao.queryForId(reading_overlay.getWorkoutId());
    	if (workout_overlay == null) {
       		layout.setVisibility(GONE);
            return;
    	}
    } catch (SQLException e) {
   		layout.setVisibility(GONE);
        return;
    }
    
    layout.setVisibility(VISIBLE);
    
    bpm.setText(reading_overlay.getBpm()+"");
    dist.setText(PribenixOnApplication.roundValue(reading_overlay.getDist()));
    
    // Any measure unit other than CodeUtils.MEASURE_UNIT_KM is shown as miles.
    unit.setText((workout_overlay.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM)? "km":"miles");
     
    HeartrateManager heartrateManager = new HeartrateManager();

    Drawable imgHeart = heartrateManager.getHeartDrawable(HeartrateManager.HeartResourceType.info, reading_overlay.getHeartrate(), this.context);
    img.setImageDrawable(imgHeart);
    
    // Only distance goals show the goal value, taken as the first entry returned by
    // getGoalValueName, beside the slash icon; other goal types hide both.
    if (workout_overlay.getGoalType() == CodeUtils.GOAL_TYPE_DISTANCE) {
    	WorkoutManager workoutManager = new WorkoutManager(context);
    	String[] goalValueName = workoutManager.getGoalValueName(workout_overlay);
    	goalDist.setText(goalValueName[0]);
    	goalDist.setVisibility(View.VISIBLE);
    	imgSlash.setVisibility(View.VISIBLE);
    } else {
    	goalDist.setVisibility(View.GONE);
    	imgSlash.setVisibility(View.GONE);
    }
}
}
