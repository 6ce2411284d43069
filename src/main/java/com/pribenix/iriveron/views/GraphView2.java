/*
 * Plots one saved workout parameter as a line against seconds into the workout. setWorkout and, if
 * labels are wanted, setControls come first. setParamsToGraph then reloads the point lists from
 * the database, works out the value range and end time, writes the axis labels and requests a
 * redraw. onDraw scales those stored points into the view's width and height. The lists, the range
 * and the end time are the state the two methods share, so onDraw shows nothing until
 * setParamsToGraph has left at least two points.
 */
package com.pribenix.iriveron.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.data.SensorData;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.models.GPSReading;
import com.pribenix.iriveron.utils.WorkoutUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plots one parameter of a saved workout against elapsed time. The x labels get the start and end
 * time, the y labels the range of the values from the top (maximum) to the bottom (minimum).
 */
public class GraphView2 extends View {
	public enum AxisLabel {
		Time
	}

	public enum Parameter {
		None, Pace, Heartrate, Speed, Elevation, Cadence
	}

	private Workout _workout;
	private AxisLabel _axisLabel = AxisLabel.Time;
	private TextView[] _startEndX;
	private TextView[] _yLabels;
	private final Paint _linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path _path = new Path();
	/** Seconds into the workout of each point, and the plotted value. */
	private final List<Integer> _times = new ArrayList<Integer>();
	private final List<Float> _values = new ArrayList<Float>();
	/**
	 * Length of the x axis in seconds: the workout's elapsed time, or the latest point's time if
	 * that is later; 0 stops onDraw from drawing.
	 */
	private int _endTime;
	/**
	 * Value range mapped onto the view's height; setParamsToGraph always leaves _max above _min,
	 * so onDraw never divides by a zero range.
	 */
	private float _min;
	private float _max;

	public GraphView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		_linePaint.setStyle(Paint.Style.STROKE);
		_linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		_linePaint.setColor(Color.rgb(0xFF, 0x8C, 0x00));
	}

	public void setWorkout(Workout workout) {
		_workout = workout;
	}

	public void setAxisLabel(AxisLabel axisLabel) {
		_axisLabel = axisLabel;
	}

	/**
	 * startEndX holds the start and end labels of the x axis; yLabels runs from the top of the y
	 * axis to the bottom. The background and unit images are left as the layout set them.
	 */
	public void setControls(ImageView bg, ImageView unit, TextView[] startEndX, TextView[] yLabels) {
		_startEndX = startEndX;
		_yLabels = yLabels;
	}

	public void setParamsToGraph(Parameter parameter) {
		_times.clear();
		_values.clear();
		_endTime = 0;

		if (_workout != null && parameter != Parameter.None) {
			_endTime = _workout.getWorkoutElapsedTime();
			load(parameter);
		}

		// Starting from the opposite extremes lets the first value set both bounds.
		_min = Float.MAX_VALUE;
		_max = -Float.MAX_VALUE;
		for (int i = 0; i < _values.size(); i++) {
			_min = Math.min(_min, _values.get(i));
			_max = Math.max(_max, _values.get(i));
			// A reading timed after the workout's elapsed time stretches the axis, so the point
			// still lands inside the width.
			_endTime = Math.max(_endTime, _times.get(i));
		}
		if (_values.isEmpty()) {
			_min = 0;
			_max = 1;
		} else if (_max == _min) {
			// A flat line is drawn mid-height.
			_max += 1;
			// For example, all values at 150 give a range of 149 to 151.
			_min -= 1;
		}

		if (_startEndX != null) {
			if (_axisLabel == AxisLabel.Time) {
				_startEndX[0].setText(WorkoutUtils.changeSecondsToTimeMmss(0));
				_startEndX[1].setText(WorkoutUtils.changeSecondsToTimeMmss(_endTime));
			}
		}

		if (_yLabels != null) {
			for (int i = 0; i < _yLabels.length; i++) {
				// Labels are spaced evenly from _max down to _min; with 4 labels and a range of
				// 100 to 160 they read 160, 140, 120 and 100.
				float value = _max - (_max - _min) * i / (_yLabels.length - 1);
				_yLabels[i].setText(format(parameter, value));
			}
		}

		invalidate();
	}

	/**
	 * Zero readings are skipped for the sensor values, since a row that did not carry a value
	 * stores 0 for it.
	 */
	private void load(Parameter parameter) {
		DatabaseHelper helper = PribenixOnApplication.getInstance().getDatabaseHelper();
		try {
			if (parameter == Parameter.Elevation) {
				// Elevation comes from GPS readings and is taken as stored, so zero altitudes are
				// plotted too, unlike the filtered sensor values below.
				for (GPSReading reading : helper.getGpsReadingDao().queryForEq(GPSReading.WORKOUT_ID, _workout.getWorkoutId())) {
					_times.add(reading.getDuration());
					_values.add(reading.getAltitude());
				}
				return;
			}

			for (SensorData data : helper.getSensorDataDao().queryForEq(SensorData.WORKOUT_ID, _workout.getWorkoutId())) {
				float value = 0;
				switch (parameter) {
				// For example, 10000 gives 3600000 / 10000 = 360 seconds; a zero reading stays 0
				// and is dropped below instead of being divided by.
				case Pace:
					// mph holds thousandths of km/h or mph; pace is seconds per km or mile.
					value = (data.getMph() > 0) ? 3600f * 1000f / data.getMph() : 0;
					break;
				case Heartrate:
					value = data.getBpm();
					break;
				case Speed:
					// Thousandths back to whole units, so 10000 becomes 10.0.
					value = data.getMph() / 1000f;
					break;
				case Cadence:
					value = data.getSpm();
					break;
				default:
					break;
				}
				if (value > 0) {
					_times.add(data.getDuration());
					_values.add(value);
				}
			}
		} catch (SQLException e) {
			// The failure is only printed; points loaded before it stay in the lists and are
			// graphed.
			e.printStackTrace();
		}
	}

	/**
	 * Pace is shown as a time of its seconds; Heartrate, Cadence, Elevation and None are shown as
	 * rounded whole numbers.
	 */
	private static String format(Parameter parameter, float value) {
		switch (parameter) {
		case Pace:
			return WorkoutUtils.changeSecondsToTimeMmss(Math.round(value));
		case Speed:
			return PribenixOnApplication.roundValue(value);
		default:
			return String.valueOf(Math.round(value));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fewer than two points make no line, and a zero end time would divide x by zero.
		if (_values.size() < 2 || _endTime <= 0) {
			return;
		}

		float width = getWidth();
		float height = getHeight();

		_path.reset();
		for (int i = 0; i < _values.size(); i++) {
			// With width 300 and _endTime 600, a point at 150 s lands at x 75. y is flipped so
			// that _max is at the top: with height 200 and a range of 100 to 160, the value 130
			// gives y 100.
			float x = width * _times.get(i) / _endTime;
			float y = height - (_values.get(i) - _min) / (_max - _min) * height;
			if (i == 0) {
				_path.moveTo(x, y);
			} else {
				_path.lineTo(x, y);
			}
		}
		canvas.drawPath(_path, _linePaint);
	}
}
