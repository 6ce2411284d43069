/*
 * Shows a month calendar of recorded workouts above a list of the workouts on the selected day,
 * and lets the user open, delete or page through them. setList rebuilds the screen: setCalendar
 * refills the shared dayInfo cells and header texts for calendarThisMonth. getHistoryList then
 * queries the workout table for that month, marks workout and goal-reached days in dayInfo as a
 * side effect, and returns the ids on selectedDay for ListAdapter. Tapping a grid cell changes
 * selectedDay and reruns the query, and the month buttons shift calendarThisMonth and call
 * setList. getHistoryList reads txtYearMonth and writes into dayInfo by startPosition, so
 * setCalendar must run before it whenever the month changes.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.manager.WorkoutManager;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.WorkoutUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity owns the calendar state (calendarThisMonth, dayInfo, startPosition, selectedDay,
 * toDay), which both inner adapters read directly when drawing.
 */
public class HistoryViewActivity extends BaseActivity {

	private GridView gridCalendar;
	private ListView listView;
	/**
	 * Kept on day 1 of the shown month: onCreate sets it, and both month buttons reset it to the
	 * 1st before moving, so DAY_OF_WEEK in setCalendar is the weekday of the 1st.
	 */
	private Calendar calendarThisMonth;
	private CalendarAdapter calendarAdapter;
	private ListAdapter listAdapter;
	/**
	 * One entry per grid cell: leading previous-month days, then the shown month, then trailing
	 * next-month days. CalendarAdapter holds this same list, so refilling it and calling
	 * notifyDataSetChanged redraws the grid.
	 */
	private ArrayList<DayInfo> dayInfo;
	private TextView txtYearMonth;
	private Button btnPrev, btnNext;
	/**
	 * Scratch field written by getHistoryList and ListAdapter.getView before each goal or format
	 * lookup.
	 */
	private Workout workout;
	private Dao<Workout, Integer> workoutDao;
	/**
	 * Screen height in pixels; above 800 the adapters use the smaller cell margin and the larger
	 * list rows.
	 */
	private int deviceHeight;
	WorkoutManager wm = null;

	/**
	 * Grid index of the 1st of the month, equal to the number of leading cells, so day d of the
	 * month sits at startPosition + d - 1.
	 */
	private int startPosition = 0;
	/**
	 * Day of the month whose workouts are listed and which is highlighted; it starts as today's
	 * day.
	 */
	private int selectedDay = 0;
	/**
	 * Today as yyyyMMdd, computed once in onCreate and compared with each in-month cell to draw
	 * the today marker.
	 */
	private String toDay = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_main);
		workoutDao = PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao();

		wm = new WorkoutManager(this);

		dayInfo = new ArrayList<DayInfo>();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		deviceHeight = displayMetrics.heightPixels;

		Calendar calendar = Calendar.getInstance();
		int year = (calendar.get(Calendar.YEAR));
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Each part is zero-padded so the result matches the header year and month plus a
		// two-digit day; for example, month 3 and day 5 end the string in 0305.
		toDay = PribenixOnApplication.lPad(String.valueOf(year), 4, "0")
				+ PribenixOnApplication.lPad(String.valueOf(month), 2, "0")
				+ PribenixOnApplication.lPad(String.valueOf(day), 2, "0");
		selectedDay = day;

		// The same Calendar object moved to the 1st; later month changes mutate it in place.
		calendarThisMonth = calendar;
		calendarThisMonth.set(Calendar.DAY_OF_MONTH, 1);

		listView = (ListView) findViewById(R.id.historylist);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(HistoryViewActivity.this, WorkoutSummaryActivity.class);
				// The position indexes a freshly queried list, which matches the tapped row only
				// while the query returns the same rows in the same order as when the adapter was
				// built.
				intent.putExtra("workout_id", getHistoryList(true).get(position).getId());
				startActivity(intent);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				try {
					// Stored in a field so the dialog's button handler can reach it; the remove
					// button does nothing while it is null.
					workoutDelete = workoutDao.queryForId(getHistoryList(true).get(position).getId());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				AlertDialog aDlg = (new AlertDialog.Builder(HistoryViewActivity.this))
						.setMessage(getString(R.string.delete))
						.setCancelable(true)

						.setPositiveButton(getString(R.string.remove), new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								if (workoutDelete != null) {

									float dist = 0;
									// For workouts recorded with CodeUtils.MEASURE_UNIT_KM, the
									// stored distance is scaled by WorkoutUtils.KilometerToMiles
									// before it comes off the profile's mile total; otherwise it
									// is subtracted as stored.
									if (workoutDelete.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
										dist = workoutDelete.getDistanceInMiles() * WorkoutUtils.KilometerToMiles;
									} else {
										dist = workoutDelete.getDistanceInMiles();
									}

									UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
									// Takes this workout's share off the profile totals.
									// Heartbeats are the average heart rate times elapsed time
									// divided by 60, and the heartbeat and calorie results are
									// truncated to int.
									profile.setTotalHeartbeats((int) ((profile.getTotalHeartbeats() - (workoutDelete
											.getAverageHeartRate() * (workoutDelete.getWorkoutElapsedTime() / 60)))));
									profile.setTotalCalories((int) (profile.getTotalCalories() - workoutDelete
											.getCurrentCalories()));
									profile.setTotalMiles(profile.getTotalMiles() - dist);
									profile.setTotalTimes(profile.getTotalTimes() - workoutDelete.getWorkoutElapsedTime());
									// Profile totals are saved before the workout row is deleted.
									// The calendar and list are then rebuilt from the database so
									// the removed row and its day's marks disappear.
									Profiles.insertOrUpdateProfile(PribenixOnApplication.getInstance().getCurrentProfile());
									PribenixOnApplication.getInstance().getDatabaseHelper().deleteWorkout(workoutDelete);
									// setCalendar builds fresh cells with no marks, and the
									// getHistoryList call below sets them again from the remaining
									// rows, so a day whose only workout was deleted loses its
									// marker.
									setCalendar(calendarThisMonth);
									listAdapter = new ListAdapter(HistoryViewActivity.this, getHistoryList(true));
									listView.setAdapter(listAdapter);
									calendarAdapter.notifyDataSetChanged();
								}
							}
						}).setNegativeButton(getString(R.string.cancel), new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
				aDlg.show();
				return true;
			}
		});

		gridCalendar = (GridView) findViewById(R.id.gridCalendar);
		txtYearMonth = (TextView) findViewById(R.id.txtYearMonth);
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions are 0-based, and changeDate subtracts startPosition from position
				// + 1. If the 1st is a Wednesday, startPosition is 3, and tapping position 3 gives
				// 4 - 3 = day 1. Leading cells give zero or a negative day, which matches no
				// workout.
				changeDate(position + 1);
			}
		};
		gridCalendar.setOnItemClickListener(clickListener);

		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-pinning the 1st before adding a month keeps the day from clamping and keeps
				// setCalendar reading the weekday of the 1st.
				calendarThisMonth.set(calendarThisMonth.get(Calendar.YEAR),
						calendarThisMonth.get(Calendar.MONTH), 1);
				calendarThisMonth.add(Calendar.MONTH, -1);
				setList(calendarThisMonth);
			}
		});
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendarThisMonth.set(calendarThisMonth.get(Calendar.YEAR),
						calendarThisMonth.get(Calendar.MONTH), 1);
				calendarThisMonth.add(Calendar.MONTH, +1);
				setList(calendarThisMonth);
			}
		});

		ImageButton btnHome = (ImageButton) findViewById(R.id.btnHome);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the home screen with FLAG_ACTIVITY_CLEAR_TOP and no transition animation,
				// then finishes this screen.
				Intent i = new Intent(HistoryViewActivity.this, HomeViewActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});

		ImageButton btnSetting = (ImageButton) findViewById(R.id.btnSettings);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same pattern as the home button, for the settings screen.
				Intent i = new Intent(HistoryViewActivity.this, SettingViewActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				overridePendingTransition(0, 0);
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opens first setup until the shared preference firstsetup_call_flag is true; the history
		// is rebuilt below either way.
		if(! PribenixOnApplication.getSharedPreferences().getBoolean("firstsetup_call_flag", false)){
			final Intent firstSetupView = new Intent(this, FirstSetupActivity.class);
			startActivity(firstSetupView);
		}
		// Rebuilding on every resume picks up workouts added or deleted on other screens.
		setList(calendarThisMonth);
	}

	private void setList(final Calendar calendar) {
		// REDRAW Calendar
		setCalendar(calendarThisMonth);
		// Must follow setCalendar: getHistoryList reads the yyyy.MM header text and startPosition
		// that setCalendar sets, and it marks workout days in the fresh cells.
		listAdapter = new ListAdapter(HistoryViewActivity.this, getHistoryList(true));
		// A new grid adapter over the same dayInfo list, so later notifyDataSetChanged calls
		// redraw these cells.
		calendarAdapter = new CalendarAdapter(this, R.layout.list_item_day, dayInfo);
		gridCalendar.setAdapter(calendarAdapter);
		listView.setAdapter(listAdapter);
	}

	/**
	 * Re-queries the whole month but keeps only rows on the new selectedDay for the list, then
	 * redraws the grid so the selection highlight moves.
	 */
	private void changeDate(int position) {
		selectedDay = position - startPosition;
		listAdapter = new ListAdapter(HistoryViewActivity.this, getHistoryList(true));
		listView.setAdapter(listAdapter);
		calendarAdapter.notifyDataSetChanged();
	}

	/**
	 * Calendar init : make each day list
	 * 
	 * @param calendar
	 */
	private void setCalendar(Calendar calendar) {
		// The old DayInfo objects are dropped along with their workout and goal marks;
		// getHistoryList has to run afterwards to set them again.
		dayInfo.clear();

		// Sunday is 1, and the calendar sits on day 1, so this gives the weekday of the 1st and
		// dayOfWeek - 1 leading cells.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int thisMonthLastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Stepping back a month from the 1st and forward again leaves the calendar where it was,
		// since day 1 never clamps.
		calendar.add(Calendar.MONTH, -1);
		int lastMonthStartDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.MONTH, +1);

		// Turns the previous month's length into the first leading day. With a 30-day previous
		// month and the 1st on a Wednesday (dayOfWeek 4), 30 - 2 = 28, so the leading cells read
		// 28, 29 and 30.
		lastMonthStartDay -= (dayOfWeek - 1) - 1;

		// Last Month, This Month, Next Month title setting
		int month = calendarThisMonth.get(Calendar.MONTH) + 1;
		// Wraps at the year edges: the month before January shows 12, and the month after December
		// shows 1.
		int lastMonth = (month == 1) ? 12 : month - 1;
		int nextMonth = (month == 12) ? 1 : month + 1;
		btnPrev.setText(PribenixOnApplication.lPad(String.valueOf(lastMonth), 2, "0"));
		// getHistoryList and CalendarAdapter read this yyyy.MM text back and strip the dot to
		// build date strings, so its format must stay fixed.
		txtYearMonth.setText(calendarThisMonth.get(Calendar.YEAR) + "."
				+ PribenixOnApplication.lPad(String.valueOf(month), 2, "0"));
		btnNext.setText(PribenixOnApplication.lPad(String.valueOf(nextMonth), 2, "0"));

		for (int i = 0; i < dayOfWeek - 1; i++) {
			int date = lastMonthStartDay + i;
			DayInfo day = new DayInfo();
			day.setDay(date);
			day.setInMonth(false);
			dayInfo.add(day);
		}

		startPosition = dayInfo.size();

		for (int i = 1; i <= thisMonthLastDay; i++) {
			DayInfo day = new DayInfo();
			day.setDay(i);
			day.setInMonth(true);
			dayInfo.add(day);
		}
		// Five rows hold the month unless the leading cells plus its days exceed 35. A 31-day
		// month starting on a Friday (dayOfWeek 6) has 5 + 31 = 36 cells, so the grid has 42 cells
		// with 6 trailing.
		int weekSize = 35;
		if (dayInfo.size() > 35)
			weekSize = 42;

		// Fills the rest of the grid with next-month days counting from 1; a 28-day month starting
		// on a Sunday gets a full trailing row of 7.
		for (int i = 1; i < weekSize - (thisMonthLastDay + (dayOfWeek - 1)) + 1; i++) {
			DayInfo day = new DayInfo();
			day.setDay(i);
			day.setInMonth(false);
			dayInfo.add(day);
		}
	}

	private ArrayList<WorkoutId> getHistoryList(boolean isMonth) {
		ArrayList<WorkoutId> arrayHistory = new ArrayList<WorkoutId>();
		try {

			StringBuilder sql = new StringBuilder();
			DatabaseHelper db = new DatabaseHelper(this);
			db.open();

			// Reduces starttime to yyyyMMdd by removing dashes and taking the first 8 characters,
			// so the day of the month is the last two characters.
			sql.append(" SELECT substr(replace(starttime,'-',''),1,8) AS day, id");
			sql.append("   FROM workout ");
			if (isMonth) {
				// Both bounds are text of the same width, so the range ...01 to ...31 covers every
				// day of any month without knowing its length.
				String today1 = txtYearMonth.getText().toString().replace(".", "") + "01";
				String today2 = txtYearMonth.getText().toString().replace(".", "") + "31";
				sql.append("  WHERE substr(replace(starttime,'-',''),1,8) BETWEEN '" + today1 + "' AND '" + today2
						+ "' ");
			} else {
				String toDay = txtYearMonth.getText().toString().replace(".", "") + selectedDay;
				sql.append("  WHERE substr(replace(starttime,'-',''),1,8) = '" + toDay + "'");
			}
			// Workouts with workoutType 7 through 11 are left out of both the list and the
			// calendar marks.
			sql.append("    AND (workoutType != '7') ");
			sql.append("    AND (workoutType != '8') ");
			sql.append("    AND (workoutType != '9') ");
			sql.append("    AND (workoutType != '10') ");
			sql.append("    AND (workoutType != '11') ");

			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			Cursor cursor = db.getData(sql);
			int idIndex = cursor.getColumnIndex("id");
			int dayIndex = cursor.getColumnIndex("day");
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				int id = cursor.getInt(idIndex);
				// Parses the characters after yyyyMM, so a value ending in 05 gives day 5.
				int day = Integer.parseInt(cursor.getString(dayIndex).substring(6));
				// Only rows on selectedDay go into the returned list, but every row of the month
				// marks its calendar cell below.
				if (selectedDay == day) {
					WorkoutId data = new WorkoutId();
					data.setId(id);
					arrayHistory.add(data);
				}

				try {
					// Day d maps to grid index startPosition + d - 1; for example, startPosition 3
					// and day 1 give index 3. If the workout load throws, this cell is left
					// unmarked.
					DayInfo di = dayInfo.get(startPosition + day - 1);
					workout = workoutDao.queryForId(id);
					di.setIsWorkout(true);
					// A cell gets the goal marker when the workout reaches 100 percent or more of
					// its goal.
					if (wm.getGoalPercent(workout) >= 100)
						di.setIsComplete(true);
				} catch (SQLException e) {
				}
				cursor.moveToNext();
			}
			if (cursor != null)
				cursor.close();
			db.close();
		} catch (SQLException e) {
			// Any failure shows its message, if there is one, as a long toast, and the method
			// still returns the ids collected so far.
			String error = e.getMessage();
			if (error != null)
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			String error = e.getMessage();
			if (error != null)
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}

		return arrayHistory;
	}

	/**
	 * Draws the dayInfo cells into the grid. It reads selectedDay, toDay and the header text at
	 * draw time, so notifyDataSetChanged is enough after those change.
	 */
	public class CalendarAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<DayInfo> mDayList;
		private int mResource;
		private LayoutInflater mLiInflater;

		// Calendar cell views
		public class DayViewHolde {
			public TextView tvDay;
			public FrameLayout llBackground;
		}

		public CalendarAdapter(Context context, int textresourceid, ArrayList<DayInfo> dayList) {
			super();
			this.mContext = context;
			this.mDayList = dayList;
			mResource = textresourceid;
			mLiInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mDayList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DayInfo day = mDayList.get(position);
			DayViewHolde dayViewHolder;
			if (convertView == null) {

				// New cells take the workout marker's intrinsic size, less 0.5 dp on screens
				// taller than 800 pixels or 1 dp otherwise.
				int width = getResources().getDrawable(R.drawable.calendar_workout).getIntrinsicWidth();
				int height = getResources().getDrawable(R.drawable.calendar_workout).getIntrinsicHeight();
				int pix1 = PribenixOnApplication.PixelFromDP(
						deviceHeight > 800 ? 0.5f : 1.0f, HistoryViewActivity.this);

				convertView = mLiInflater.inflate(mResource, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(width - pix1, height - pix1));
				dayViewHolder = new DayViewHolde();
				dayViewHolder.llBackground = (FrameLayout) convertView.findViewById(R.id.cellBackground);
				dayViewHolder.tvDay = (TextView) convertView.findViewById(R.id.cellText);
				convertView.setTag(dayViewHolder);
			} else {
				dayViewHolder = (DayViewHolde) convertView.getTag();
			}

			if (day != null) {
				dayViewHolder.tvDay.setText(PribenixOnApplication.lPad(String.valueOf(day.getDay()), 2, "0"));
				if (day.isInMonth()) {
					// Cells run seven per row starting from Sunday, so position % 7 == 0 is the
					// Sunday column.
					if (position % 7 == 0) {
						dayViewHolder.tvDay.setTextColor(getResources().getColor(R.color.calendarSunday));
					} else {
						dayViewHolder.tvDay.setTextColor(getResources().getColor(R.color.calendarNormal));
					}
				} else {
					if (position % 7 == 0) {
						dayViewHolder.tvDay.setTextColor(getResources().getColor(R.color.calendarSundayOut));
					} else {
						dayViewHolder.tvDay.setTextColor(getResources().getColor(R.color.calendarNormalOut));
					}
				}
				// The text colour and background are set on every call because a recycled view
				// still carries the previous cell's state.
				dayViewHolder.tvDay.setBackgroundColor(Color.argb(0, 0, 0, 0));

				// Workout and goal markers
				if (day.isWorkout()) {
					// Later setBackgroundResource calls replace earlier ones, so the order of
					// priority is today, then the selected day, then goal reached, then workout.
					dayViewHolder.tvDay.setBackgroundResource(R.drawable.calendar_workout);
				}
				if (day.isComplete()) {
					dayViewHolder.tvDay.setBackgroundResource(R.drawable.calendar_workout_goal);
				}

				// Only in-month cells get the selection and today markers, so a leading or
				// trailing cell with the same number stays plain.
				if (day.isInMonth()) {
					// Selected day and today
					if (day.getDay() == selectedDay) {
						dayViewHolder.tvDay.setBackgroundResource(R.drawable.calendar_selectday);
						dayViewHolder.tvDay.setTextColor(getResources().getColor(R.color.calendarSelect));
					}
					String calDay = PribenixOnApplication.lPad(String.valueOf(day.getDay()), 2, "0");
					// Header yyyyMM plus the padded day forms yyyyMMdd for comparison with toDay.
					if ((txtYearMonth.getText().toString().replace(".", "") + calDay).equals(toDay)) {
						dayViewHolder.tvDay.setBackgroundResource(R.drawable.calendar_today);
						dayViewHolder.tvDay.setTextColor(getResources().getColor(R.color.calendarSelect));
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Shows one row per WorkoutId and loads that workout from the DAO each time the row is drawn.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<WorkoutId> list;

		public ListAdapter(Context context, List<WorkoutId> list) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_history, null);
				// Rows are 400 by 53 dp on screens taller than 800 pixels and 320 by 42 dp
				// otherwise; the size is set only when a view is first inflated.
				if (deviceHeight > 800) {
					int width = PribenixOnApplication.PixelFromDP(
							400.0f, HistoryViewActivity.this);
					int height = PribenixOnApplication.PixelFromDP(
							53.0f, HistoryViewActivity.this);
					view.setLayoutParams(new AbsListView.LayoutParams(width, height));
				} else {
					int width = PribenixOnApplication.PixelFromDP(
							320.0f, HistoryViewActivity.this);
					int height = PribenixOnApplication.PixelFromDP(
							42.0f, HistoryViewActivity.this);
					view.setLayoutParams(new AbsListView.LayoutParams(width, height));
				}
			}

			try {
				// Loads the row's workout into the shared workout field used by the lookups below.
				workout = workoutDao.queryForId(list.get(position).getId());
			} catch (SQLException e) {
			}

			ImageView imgComplete = (ImageView) view.findViewById(R.id.img_complete);
			// The complete icon stays INVISIBLE rather than GONE, so the row layout does not
			// shift.
			if (wm.getGoalPercent(workout) >= 100)
				imgComplete.setVisibility(View.VISIBLE);
			else
				imgComplete.setVisibility(View.INVISIBLE);

			// getFormatValue returns the formatted number at index 0 and its unit label at index
			// 1.
			String[] distance = wm.getFormatValue(WorkoutManager.WorkoutVal.distance, workout);
			((TextView) view.findViewById(R.id.textDistance)).setText(distance[0]);
			((TextView) view.findViewById(R.id.lbl_unit)).setText(distance[1]);
			PribenixOnApplication.setFontStyleNonColor(true, (TextView) view.findViewById(R.id.lbl_unit), getApplicationContext());

			((TextView) view.findViewById(R.id.textTime)).setText(wm.getFormatValue(WorkoutManager.WorkoutVal.time, workout)[0]);

			return view;
		}
	}

	/**
	 * One grid cell. For leading and trailing cells, day belongs to the neighbouring month, which
	 * inMonth marks; getHistoryList alone sets the workout and complete flags.
	 */
	public class DayInfo {
		private int day;
		private boolean inMonth;
		private boolean workout;
		private boolean complete;

		public int getDay() {
			return day;
		}

		public void setDay(int day) {
			this.day = day;
		}

		public boolean isInMonth() {
			return inMonth;
		}

		public void setInMonth(boolean inMonth) {
			this.inMonth = inMonth;
		}

		public boolean isWorkout() {
			return workout;
		}

		public void setIsWorkout(boolean workout) {
			this.workout = workout;
		}

		public boolean isComplete() {
			return complete;
		}

		public void setIsComplete(boolean complet) {
			this.complete = complet;
		}
	}

	/**
	 * Holds a workout row id; used as the list's item type and to look the workout up again when a
	 * row is drawn, opened or deleted.
	 */
	public class WorkoutId {
		private int id;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}
	}

	/**
	 * Set by the long-click handler and read when the dialog's remove button is pressed.
	 */
	Workout workoutDelete = null;

	@Override
	public void onBackPressed() {
		// Back asks for confirmation; OK finishes the screen, calls the application's shutdown and
		// then kills the process.
		AlertDialog aDlg = (new AlertDialog.Builder(this)).setTitle(getString(R.string.confirm_txt))
				.setMessage(getString(R.string.exit_txt)).setCancelable(true)

				.setPositiveButton(getString(R.string.ok), new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						HistoryViewActivity.this.finish();
						PribenixOnApplication.getInstance().shutdown();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).setNegativeButton(getString(R.string.cancel), new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		aDlg.show();
	}

}
