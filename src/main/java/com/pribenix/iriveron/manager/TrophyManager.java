/*
 * Scores the current profile's lifetime distance, time and calorie totals against three trophy
 * tables and turns the result into a rank, a progress figure and a badge image. The constructor
 * copies the totals from the application's current profile, and getScore sums the EXP of every
 * table row whose threshold those totals have reached. getScore also stores a band position in
 * index. getMyScore, getTotalScore, getTrophiesName and getPercent all read that position, so a
 * score must be loaded before the name is asked for. The three list methods return each table row
 * with a 'T' or 'F' achieved flag for display.
 */
package com.pribenix.iriveron.manager;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.WorkoutUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class TrophyManager {

	private UserProfile profile;

	private Context context;

	/**
	 * Display unit labels filled in by the constructor; UNIT_DIST follows the profile's measure
	 * unit.
	 */
	public String UNIT_CALORIE = "";
	public String UNIT_HOUR = "";
	public String UNIT_DIST = "";

	private float myDis;
	/**
	 * -1 means the score query has not run or did not succeed; the getters use it to decide
	 * whether to call getScore.
	 */
	public int myScore = -1;
	private int myTime;
	private int myCal;
	public int totalScore = -1;

	/**
	 * Rank names; a band position i from getScore maps to trophieNames[i-1].
	 */
	String[] trophieNames = { "Beginner License", "Intermediate License",
			"Expert License", "Bronze Medal", "Silver Medal", "Gold Medal",
			"Bronze Trophy", "Silver Trophy", "Gold Trophy", "Legend Trophy" };

	/**
	 * Each entry from position 1 on is the width of one band: realScore[i] minus realScore[i-1],
	 * for example 270 - 120 = 150.
	 */
	int[] showScore = new int[] { 0, 120, 150, 300, 390, 1050, 750, 1950, 2550, 5400 };

	/**
	 * Ascending score needed to reach each rank; setTrophyResource uses the same boundaries.
	 */
	int[] realScore = new int[] { 0, 120, 270, 570, 960, 2010, 2760, 4710, 7260, 12660 };

	/**
	 * Band position in realScore set by getScore; stays -1 until then.
	 */
	int index = -1;

	public TrophyManager(Context c) {
		context = c;
		profile = PribenixOnApplication.getInstance().getCurrentProfile();

		UNIT_CALORIE = "BURN kcal";
		UNIT_HOUR = "Hour";
		UNIT_DIST = (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? "km" : "miles");

		myDis = profile.getTotalMiles(); // miles 로 등록됨.
		myTime = profile.getTotalTimes(); // sec 로 등록됨.
		myCal = profile.getTotalCalories();
	}

	/**
	 * SCORE counts EXP only for rows whose threshold is at or below the profile total, while TOTAL
	 * counts every row; both come back in one single-row result.
	 */
	public void getScore(){
		try {

			StringBuilder sql = new StringBuilder();
			DatabaseHelper db = new DatabaseHelper(context);
			db.open();

			sql.append(" SELECT (SELECT SUM(CASE WHEN seq <= " + myTime + " THEN EXP ELSE 0 END) FROM trophiesTime) ");
			sql.append("      + (SELECT SUM(CASE WHEN miles <= " + myDis + " THEN EXP ELSE 0 END) FROM trophiesDistance) ");
			sql.append("      + (SELECT SUM(CASE WHEN Calorie <= " + myCal + " THEN EXP ELSE 0 END) FROM trophiesCalorie) AS SCORE ");
			sql.append("      , (SELECT SUM(EXP) FROM trophiesTime) ");
			sql.append("      + (SELECT SUM(EXP) FROM trophiesDistance) ");
			sql.append("      + (SELECT SUM(EXP) FROM trophiesCalorie) AS TOTAL ");

			Cursor cursor = db.getData(sql);

			int c1 = cursor.getColumnIndex("SCORE");
			int c2 = cursor.getColumnIndex("TOTAL");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				myScore = cursor.getInt(c1);
				totalScore = cursor.getInt(c2);
				cursor.moveToNext();
			}
			if (cursor != null) cursor.close();
			db.close();

		} catch (SQLException e) {
			String message = e.getMessage();
			if (message != null)
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			String message = e.getMessage();
			if (message != null)
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}

		// Picks the first i whose realScore[i] exceeds the score. For 200: i=1 gives 120, not
		// above 200; i=2 gives 270, so index becomes 2.
		for (int i=0; i<realScore.length-1; i++) {    			        		
    		// A zero score goes straight to position 1, the Beginner band.
    		if (myScore == 0) {
    			index = 1;
    			break;
    		}
    		
    		if (realScore[i] > myScore && myScore <= realScore[i+1]) {
    			index = i;
    			break;
    		}
    	}
    	 
    	// The loop only compares up to realScore[8], so any score of 7260 or more gets no match
    	// and ends up at the last position, 9.
    	if (index == -1) {
    		index = realScore.length-1;
    	}
	}
	
	/**
	 * Points earned inside the current band. For 200 at index 2: 200 - realScore[1] = 200 - 120 =
	 * 80.
	 */
	public int getMyScore() {
		if(myScore == -1 || totalScore == -1) getScore();
		return myScore - realScore[index-1];
	}
	
	/**
	 * Reads index without loading the score, so one of the score methods must have run first.
	 */
	public String getTrophiesName() {
    	return trophieNames[index-1];
    }
	
	/**
	 * Width of the current band; for index 2 this is showScore[2] = 150.
	 */
	public int getTotalScore() {
		if(myScore == -1 || totalScore == -1) getScore();
		return showScore[index];
	}
	
	/**
	 * Progress through the current band, rounded. For 200: 80 / 150 * 100 rounds to 53; a zero or
	 * negative band score gives 0.
	 */
	public int getPercent() {
		int per = 0;
		
		int my = getMyScore();
		int total = getTotalScore();
		
		if (my > 0){
			per = Math.round(((float) my / total) * 100);			
		}
		
		return per;
	}

	/**
	 * Distance thresholds are stored in miles and are compared with the profile total in miles;
	 * only the displayed value is converted.
	 */
	public ArrayList<TrophyInfo> getDistanceList() {

		ArrayList<TrophyInfo> arrayTrophy = new ArrayList<TrophyInfo>();

		try {

			StringBuilder sql = new StringBuilder();
			DatabaseHelper db = new DatabaseHelper(context);
			db.open();

			sql.append(" SELECT EXP, miles AS DIS, CASE WHEN miles <= " + myDis + " THEN 'T' ELSE 'F' END AS AchivementYN ");
			sql.append("   FROM trophiesDistance ");

			Cursor cursor = db.getData(sql);

			int c1 = cursor.getColumnIndex("exp");
			int c2 = cursor.getColumnIndex("DIS");
			int c3 = cursor.getColumnIndex("AchivementYN");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				float value = 0;

				// Converts each row to kilometres for km profiles so the list matches the
				// profile's unit.
				if (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
					value = cursor.getFloat(c2) * WorkoutUtils.MilesToKilometer;
				} else {
					value = cursor.getFloat(c2);
				}
				Log.d("cha", PribenixOnApplication.roundValue(value));
				TrophyInfo data = new TrophyInfo();
				data.setExp(cursor.getInt(c1));
				data.setValue(PribenixOnApplication.roundValue(value));
				data.setAchivementYN(cursor.getString(c3));

				arrayTrophy.add(data);
				cursor.moveToNext();
			}
			if (cursor != null)
				cursor.close();
			db.close();

		} catch (SQLException e) {
			String message = e.getMessage();
			if (message != null)
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			String message = e.getMessage();
			if (message != null)
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}

		// If an exception occurs, the list holds only the rows added before it, possibly none.
		return arrayTrophy;
	}

	/**
	 * Thresholds in seq are seconds, matching the profile's total time in seconds.
	 */
	public ArrayList<TrophyInfo> getTimeList() {

		ArrayList<TrophyInfo> arrayTrophy = new ArrayList<TrophyInfo>();

		try {

			StringBuilder sql = new StringBuilder();
			DatabaseHelper db = new DatabaseHelper(context);
			db.open();

			sql.append(" SELECT EXP, seq, CASE WHEN seq <= " + myTime + " THEN 'T' ELSE 'F' END AS AchivementYN ");
			sql.append("   FROM trophiesTime ");

			Cursor cursor = db.getData(sql);
			int c1 = cursor.getColumnIndex("exp");
			int c2 = cursor.getColumnIndex("seq");
			int c3 = cursor.getColumnIndex("AchivementYN");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Whole hours, truncated: 5400 seconds becomes 1.
				int value = (int) (cursor.getFloat(c2) / 3600);

				TrophyInfo data = new TrophyInfo();
				data.setExp(cursor.getInt(c1));
				data.setValue(Integer.toString(value));
				data.setAchivementYN(cursor.getString(c3));

				arrayTrophy.add(data);
				cursor.moveToNext();
			}
			if (cursor != null)
				cursor.close();
			db.close();

		} catch (SQLException e) {
			String message = e.getMessage();
			if (message != null)
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			String message = e.getMessage();
			if (message != null)
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}

		return arrayTrophy;
	}

	/**
	 * Calorie thresholds are passed to the list as text without conversion.
	 */
	public ArrayList<TrophyInfo> getCalorieList() {

		ArrayList<TrophyInfo> arrayTrophy = new ArrayList<TrophyInfo>();

		try {

			StringBuilder sql = new StringBuilder();
			DatabaseHelper db = new DatabaseHelper(context);
			db.open();

			sql.append(" SELECT EXP, calorie, CASE WHEN CALORIE <= " + myCal + " THEN 'T' ELSE 'F' END AS AchivementYN ");
			sql.append("   FROM trophiesCalorie ");

			Cursor cursor = db.getData(sql);

			int c1 = cursor.getColumnIndex("exp");
			int c2 = cursor.getColumnIndex("calorie");
			int c3 = cursor.getColumnIndex("AchivementYN");

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TrophyInfo data = new TrophyInfo();
				data.setExp(cursor.getInt(c1));
				data.setValue(cursor.getString(c2));
				data.setAchivementYN(cursor.getString(c3));
				arrayTrophy.add(data);
				cursor.moveToNext();
			}
			if (cursor != null)
				cursor.close();
			db.close();

		} catch (SQLException e) {
			String message = e.getMessage();
			if (message != null)
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			String message = e.getMessage();
			if (message != null)
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}

		return arrayTrophy;
	}

	/**
	 * Chooses the badge from the raw score using the realScore boundaries rather than index; a
	 * score still at -1 falls into the first branch.
	 */
	public void setTrophyResource(ImageView img) {
		if (myScore == -1 || totalScore == -1) {
			getScore();
		}
		
		if (myScore < 120) { // Beginner
			img.setImageResource(R.drawable.licence_beginner);
		} else if (myScore >= 120 && myScore < 270) { // Intermediate
			img.setImageResource(R.drawable.licence_intermediate);
		} else if (myScore >= 270 && myScore < 570) { // Expert
			img.setImageResource(R.drawable.licence_expert);
		} else if (myScore >= 570 && myScore < 960) { // Bronze Medal
			img.setImageResource(R.drawable.medal_bronze);
		} else if (myScore >= 960 && myScore < 2010) { // Silver Medal
			img.setImageResource(R.drawable.medal_silver);
		} else if (myScore >= 2010 && myScore < 2760) { // Gold Medal
			img.setImageResource(R.drawable.medal_gold);
		} else if (myScore >= 2760 && myScore < 4710) { // Bronze Trophy
			img.setImageResource(R.drawable.trophy_bronze);
		} else if (myScore >= 4710 && myScore < 7260) { // Silver Trophy
			img.setImageResource(R.drawable.trophy_silver);
		} else if (myScore >= 7260 && myScore < 12660) { // Gold Trophy
			img.setImageResource(R.drawable.trophy_gold);
		} else if (myScore >= 12660) { // Legend Trophy
			img.setImageResource(R.drawable.trophy_legend);
		}
	}
	
	/**
	 * One table row for display: the threshold as text, its EXP and the 'T'/'F' flag from the
	 * query.
	 */
	public class TrophyInfo {
		private String value;
		private int exp;
		private String achivementYN;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public int getExp() {
			return exp;
		}

		public void setExp(int exp) {
			this.exp = exp;
		}

		public String getAchivementYN() {
			return achivementYN;
		}

		public void setAchivementYN(String achivementYN) {
			this.achivementYN = achivementYN;
		}

	}
}
