/*
 * Reads the heart-rate samples stored for one workout from the HeartrateReading table through
 * DatabaseHelper. Each method opens its own DatabaseHelper, runs raw SQL, copies cursor rows into
 * HeartrateReading objects, and closes the cursor and the database. Any exception turns the result
 * into null, so listHeartrateReading's callers must tell null (failure) apart from an empty list
 * (no rows).
 */
package com.pribenix.iriveron.manager;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pribenix.iriveron.data.HeartrateReading;
import com.pribenix.iriveron.databases.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HeartrateReadingManager {

	private Context context;

	public HeartrateReadingManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns the readings in whatever order the query yields, since there is no ORDER BY;
	 * workoutid is an int, so the concatenated SQL is always a number.
	 */
	public List<HeartrateReading> listHeartrateReading(int workoutid) {

		List<HeartrateReading> heartrateReadings = null;

		try {
			StringBuilder sql = new StringBuilder();

			DatabaseHelper db = new DatabaseHelper(context);

			db.open();

			sql.append(" SELECT workout_id, id, bpm, heartrate, dist, latitude, longitude FROM HeartrateReading WHERE workout_id = " + workoutid);

			Cursor cursor = db.getData(sql);

			// Column positions are looked up once before the loop rather than for every row.
			int workoutId = cursor.getColumnIndex("workout_id");
			int id = cursor.getColumnIndex("id");
			int bpm = cursor.getColumnIndex("bpm");
			int heartrate = cursor.getColumnIndex("heartrate");
			int dist = cursor.getColumnIndex("dist");
			int latitude = cursor.getColumnIndex("latitude");
			int longitude = cursor.getColumnIndex("longitude");

			heartrateReadings = new ArrayList<HeartrateReading>();

			// For an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// is skipped and an empty list is returned.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				HeartrateReading heartrateReading = new HeartrateReading();

				heartrateReading.setWorkoutId(cursor.getInt(workoutId));
				heartrateReading.setId(cursor.getInt(id));
				heartrateReading.setBpm(cursor.getInt(bpm));
				heartrateReading.setHeartrate(cursor.getInt(heartrate));
				heartrateReading.setDist(cursor.getFloat(dist));
				heartrateReading.setLatitude(cursor.getFloat(latitude));
				heartrateReading.setLongitude(cursor.getFloat(longitude));
				
				heartrateReadings.add(heartrateReading);
			}
			if (cursor != null)
				cursor.close();

			db.close();

		} catch (SQLException e) {
			heartrateReadings = null;
		} catch (Exception e) {
			heartrateReadings = null;
		}

		return heartrateReadings;
	}
	
	/**
	 * Uses two queries: the first finds the highest id for the workout, and the second loads that
	 * single row.
	 */
	public HeartrateReading getLastHeartrateReading(int workoutid) 
	{
		HeartrateReading heartrateReading = null;
		
		try 
		{
			StringBuilder sql = new StringBuilder();

			DatabaseHelper db = new DatabaseHelper(context);

			db.open();

			sql.append(" SELECT max(id) as id FROM HeartrateReading WHERE workout_id = " + workoutid);
			
			Cursor cursor = db.getData(sql);
			
			int id = cursor.getColumnIndex("id");
			// Stays 0 unless the first query yields a non-zero id, and a 0 makes the method close
			// the database and return null.
			int maxId = 0;
			
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) 
			{
				maxId = cursor.getInt(id);
			}
			if (cursor != null)
				cursor.close();		
			
			if(maxId == 0)
			{
				db.close();
				return null;
			}
			
			sql = new StringBuilder();
			
			sql.append(" SELECT workout_id, id, bpm, heartrate, dist, latitude, longitude FROM HeartrateReading WHERE workout_id = " + workoutid + " and id=" + maxId);

			cursor = db.getData(sql);

			int workoutId = cursor.getColumnIndex("workout_id");
			int id2 = cursor.getColumnIndex("id");
			int bpm = cursor.getColumnIndex("bpm");
			int heartrate = cursor.getColumnIndex("heartrate");
			int dist = cursor.getColumnIndex("dist");
			int latitude = cursor.getColumnIndex("latitude");
			int longitude = cursor.getColumnIndex("longitude");

			// Created before the loop, so if the second query finds no row, a reading with unset
			// fields is returned instead of null.
			heartrateReading = new HeartrateReading();

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				heartrateReading.setWorkoutId(cursor.getInt(workoutId));
				heartrateReading.setId(cursor.getInt(id2));
				heartrateReading.setBpm(cursor.getInt(bpm));
				heartrateReading.setHeartrate(cursor.getInt(heartrate));
				heartrateReading.setDist(cursor.getFloat(dist));
				heartrateReading.setLatitude(cursor.getFloat(latitude));
				heartrateReading.setLongitude(cursor.getFloat(longitude));
			}
			if (cursor != null)
				cursor.close();

			db.close();

		} catch (SQLException e) {
			heartrateReading = null;
		} catch (Exception e) {
			// Other failures log the message, when there is one, and then also return null.
			String sErrMsg = e.getMessage();
            if (sErrMsg != null)
                Log.d("dev",sErrMsg);
            
			heartrateReading = null;
		}

		return heartrateReading;
	}
}
