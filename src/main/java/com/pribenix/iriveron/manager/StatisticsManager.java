/*
 * Computes one summary figure over the workout table for the statistic kind, measure and period
 * held in shared preferences. The constructor reads the three choices once.
 * getStatisticsSetupTitle maps them to string-array labels. getStatisticsValue builds a SUM or AVG
 * query on the matching column for rows whose startTime lies between a start point and now, then
 * formats the result with a unit. Preference changes made after construction take effect only in a
 * new instance.
 */
package com.pribenix.iriveron.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.WorkoutUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StatisticsManager {
	
	
	private int type;// 통계 종류 (합계/평균)
	private int information; // 정보 - 심박, 거리, 칼로리, 초
	private int duration; // 기간 - 어제, 일주일, 한달,....
	
	private Context context;
	
	public StatisticsManager(Context context){
		this.context = context;
		
		SharedPreferences prefs = PribenixOnApplication.getSharedPreferences();
		
		// Each key defaults to 0; the same int is used as an array index in
		// getStatisticsSetupTitle and compared with CodeUtils codes in getStatisticsValue.
		this.type = prefs.getInt("statistics_type_of_statistics", 0);
		this.information = prefs.getInt("statistics_type_of_information", 0);
		this.duration = prefs.getInt("statistics_type_of_duration", 0);
	}
	
	
	/**
	 * 통계 환경설정 Title (ex.합계/ 거리/ 일주일)
	 * 
	 * @return
	 */
	public String[] getStatisticsSetupTitle() {
		// Each stored index must lie within its string array, or the lookup throws
		// ArrayIndexOutOfBoundsException.
		return new String[] {
				context.getResources().getStringArray(R.array.type_of_statistics)[type],
				context.getResources().getStringArray(R.array.type_of_information)[information], 
				context.getResources().getStringArray(R.array.duration)[duration] };
	}
	
	
	/**
	 * Return : 측정치 및 Unit (ex. 32.2 / km)
	 * 
	 * @return String[]
	 */
	public String[] getStatisticsValue() {
		// result[0] holds the value and result[1] the unit; both stay empty if information matches
		// no case below.
		String[] result = { "", "" };
		String val = "", s = "";

		// These defaults apply when type or information matches no known code.
		String sMethod = "SUM";
		String colName = "distance";

		// type 별 계산 종류 지정 (합계 / 평균)
		if (type == CodeUtils.STATISTICS_TYPE_TOTAL)
			sMethod = "SUM";
		else if (type == CodeUtils.STATISTICS_TYPE_AVERAGE)
			sMethod = "AVG";

		// information 별 컬럼 지정 (심박, 거리, 칼로리, 시간)
		if (information == CodeUtils.STATISTICS_UNIT_TYPE_HEART_RATE)
			colName = "currentBPM";
		else if (information == CodeUtils.STATISTICS_UNIT_TYPE_DISTANCE)
			colName = "distance";
		else if (information == CodeUtils.STATISTICS_UNIT_TYPE_TIME)
			colName = "seconds";
		else if (information == CodeUtils.STATISTICS_UNIT_TYPE_CALORIE)
			colName = "currentCalories";

		// duration 별 기간 지정 (일, 주, 월, ...)
		// 1. 기간 설정을 위한 Calendar 생성
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Calendar c = Calendar.getInstance();
		
		// The upper bound is now; c is then moved back to form the lower bound, and both use the
		// same text pattern because the query compares startTime against quoted literals.
		String to = fm.format(c.getTime());
		
		if (duration == CodeUtils.STATISTICS_DURATION_TYPE_DAILY)
			c.add(Calendar.DAY_OF_MONTH, -1);
		else if (duration == CodeUtils.STATISTICS_DURATION_TYPE_WEEKLY)
			c.add(Calendar.DAY_OF_MONTH, -7);
		else if (duration == CodeUtils.STATISTICS_DURATION_TYPE_MONTHLY)
			c.add(Calendar.MONTH, -1);
		else if (duration == CodeUtils.STATISTICS_DURATION_TYPE_3MONTHS)
			c.add(Calendar.MONTH, -3);
		else if (duration == CodeUtils.STATISTICS_DURATION_TYPE_6MONTHS)
			c.add(Calendar.MONTH, -6);
		else if (duration == CodeUtils.STATISTICS_DURATION_TYPE_1YEAR)
			c.add(Calendar.YEAR, -1);
		
		// Weekly, for example, starts seven days before now; an unknown duration leaves from equal
		// to to, so the window is a single instant.
		String from = fm.format(c.getTime());

		// DB조회 -> result에 된 값 담아오기
		try {
			StringBuilder sql = new StringBuilder();
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			dbHelper.open();
			Cursor cursor = null;

			// 심박수: 평균/최대
			if (colName.equals("currentBPM")) {
				// Heart rate ignores sMethod: val always gets the rounded average and s the
				// maximum.
				sql.append(" SELECT ROUND(AVG(" + colName + "), 0) AS AVG ");
				sql.append("      , MAX(" + colName + ") AS MAX FROM workout ");
				sql.append("  WHERE startTime BETWEEN '" + from	+ "' AND '" + to	+ "' ");
				cursor = dbHelper.getData(sql);

				int idxAvg = cursor.getColumnIndex("AVG");
				int idxMax = cursor.getColumnIndex("MAX");

				cursor.moveToFirst();

				// An aggregate without GROUP BY yields one row, so the loop reads that row once.
				while (cursor.isAfterLast() == false) {
					val = cursor.getString(idxAvg);
					s = cursor.getString(idxMax);
					cursor.moveToNext();
				}

			} else if (colName.equals("distance")) {
				// 단위 환산 값에 차이가 있으므로 각각 해야 한다.
				float measure;
				float nonMeasure;

				// Rows with measureUnit 0 are multiplied by measure and the rest by nonMeasure;
				// for a km profile that is 1.0 and MilesToKilometer, so every row enters the sum
				// in the profile's unit.
				if (PribenixOnApplication.getInstance().getCurrentProfile()
						.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
					measure = 1.0f;
					nonMeasure = WorkoutUtils.MilesToKilometer;
				} else {
					measure = WorkoutUtils.KilometerToMiles;
					nonMeasure = 1.0f;
				}
				sql.append(" SELECT " + sMethod
						+ "(CASE WHEN measureUnit = 0 THEN " + colName + " * "
						+ measure);
				sql.append("        ELSE " + colName + " * " + nonMeasure
						+ " END) AS " + colName);
				sql.append("   FROM Workout ");
				sql.append("  WHERE startTime BETWEEN '" + from + "' AND '" + to + "'");
				cursor = dbHelper.getData(sql);

				int idxVal = cursor.getColumnIndex(colName);
				cursor.moveToFirst();

				while (cursor.isAfterLast() == false) {
					val = cursor.getString(idxVal);
					cursor.moveToNext();
				}
			} else {
				// Time and calories need no conversion, so the plain aggregate is used.
				sql.append(" SELECT " + sMethod + "(" + colName + ") AS "
						+ colName + " FROM workout ");
				sql.append("  WHERE startTime BETWEEN '" + from	+ "' AND '" + to + "' ");
				cursor = dbHelper.getData(sql);

				int idxVal = cursor.getColumnIndex(colName);

				cursor.moveToFirst();

				while (cursor.isAfterLast() == false) {
					val = cursor.getString(idxVal);
					cursor.moveToNext();
				}
			}

			if (cursor != null) {
				cursor.close();
			}

			dbHelper.close();
		} catch (SQLException e) {
			e.printStackTrace();

		} catch (Exception e) {
		}

		// val 이 널이면 디폴트값 생성
		if (val == null)
			val = "0";

		// 값에 대한 첫번재 인덱스 (값)
		switch (information) {
		// SQL SUM and AVG return NULL over no rows, which is why val falls back to "0" first.
		case CodeUtils.STATISTICS_UNIT_TYPE_HEART_RATE: // 심박
			result[0] = val;

			// 평균은 bpm 표시, 그외는 최대값 표시
			if (sMethod.equals("AVG")) {
				// The average type shows "bpm" as the second field, while the total type shows the
				// maximum bpm there instead.
				result[1] = "bpm";
			} else
				result[1] = s;
			break;
		case CodeUtils.STATISTICS_UNIT_TYPE_DISTANCE: // 거리
			// Distance is already in the profile's unit from the query, so only the label depends
			// on the profile.
			result[0] = PribenixOnApplication.roundValue(Float.parseFloat(val));

			if (PribenixOnApplication.getInstance().getCurrentProfile()
					.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM)
				result[1] = "km";
			else
				result[1] = "miles";
			break;
		case CodeUtils.STATISTICS_UNIT_TYPE_CALORIE: // 칼로리
			result[0] = PribenixOnApplication.roundValue(Float.parseFloat(val));
			result[1] = "kcal";
			break;
		case CodeUtils.STATISTICS_UNIT_TYPE_TIME: // 시간
			// The float is truncated to whole seconds, e.g. 3725.6 becomes 3725, before being
			// formatted as a time.
			result[0] = WorkoutUtils.changeSecondsToTime((int) Float.parseFloat(val));
			result[1] = "";
			break;
		default:
			break;
		}
		
		return result;
	}

}
