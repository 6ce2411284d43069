/*
 * Keeps the last N heart-rate values of the tracked workout in a ring buffer and draws them as a
 * line, optionally filled underneath, scaled to their own range. setWorkoutTracker registers the
 * view for elapsed-time events. Each workoutDataChanged call writes one value at _next and
 * schedules a redraw, and onDraw reads the buffer from oldest to newest. Registration ends on
 * unregister, when another tracker is set, or when the view leaves its window.
 */
package com.pribenix.iriveron.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;

/**
 * Scrolling chart of the live heart rate. One value is taken from the tracker's current workout
 * on every elapsed-time tick (once a second); the newest value is drawn at the right edge.
 */
public class StripChartView extends View implements WorkoutListener {
	private WorkoutTracker _workoutTracker;
	private final Paint _linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path _path = new Path();
	/** Ring buffer of the most recent values; its length is the chartView attribute. */
	private final int[] _values;
	/**
	 * _count is how many slots hold values, up to the buffer length; _next is the slot the next
	 * value overwrites, so once the buffer is full it is also the oldest.
	 */
	private int _count = 0;
	private int _next = 0;

	public StripChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StripChartView);

		_linePaint.setStyle(Paint.Style.STROKE);
		_linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		_linePaint.setColor(a.getColor(R.styleable.StripChartView_lineColor, Color.RED));
		float shadowRadius = a.getFloat(R.styleable.StripChartView_android_shadowRadius, 0);
		if (shadowRadius > 0) {
			_linePaint.setShadowLayer(shadowRadius, a.getFloat(R.styleable.StripChartView_android_shadowDx, 0), a.getFloat(R.styleable.StripChartView_android_shadowDy, 0), a.getColor(R.styleable.StripChartView_android_shadowColor, Color.BLACK));
		}

		_fillPaint.setStyle(Paint.Style.FILL);
		_fillPaint.setColor(a.getColor(R.styleable.StripChartView_fillColor, Color.TRANSPARENT));

		// Number of values (seconds) shown across the width.
		_values = new int[Math.max(2, a.getInt(R.styleable.StripChartView_chartView, 60))];

		// Recycled only after every attribute has been read, including the slot count just above,
		// whose floor of 2 keeps the step divisor in onDraw above zero.
		a.recycle();
	}

	public void setWorkoutTracker(WorkoutTracker workoutTracker) {
		// Drops any earlier registration, so the view listens to at most one tracker.
		unregister();
		_workoutTracker = workoutTracker;
		if (_workoutTracker != null) {
			_workoutTracker.registerListener(this, getContext().getMainLooper(), WORKOUT_PARAMETER_ELAPSED_TIME);
		}
	}

	public void unregister() {
		if (_workoutTracker != null) {
			_workoutTracker.unregisterListener(this);
			_workoutTracker = null;
		}
	}

	public void workoutDataChanged(int event) {
		if (_workoutTracker == null) {
			return;
		}
		Workout workout = _workoutTracker.getCurrentWorkout();
		if (workout == null) {
			return;
		}
		// The event code is not examined, so each call adds one value; postInvalidate below works
		// from any thread.
		_values[_next] = workout.getCurrentBPM();
		_next = (_next + 1) % _values.length;
		if (_count < _values.length) {
			_count++;
		}
		postInvalidate();
	}

	public void healthsetConnected(String deviceId) {
	}

	public void healthsetDisconnected() {
	}

	public void healthsetCommandFailed() {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		unregister();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_count < 2) {
			return;
		}

		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		// Before the buffer fills, values sit in slots 0 to _count - 1, so this loop covers
		// exactly the stored ones.
		for (int i = 0; i < _count; i++) {
			min = Math.min(min, _values[i]);
			max = Math.max(max, _values[i]);
		}
		// Keep a margin above and below so a flat line is drawn mid-height.
		float low = min - 10;
		// A min and max of 120 give low 110 and range 20, so 120 is drawn at half height.
		float range = (max + 10) - low;

		float width = getWidth();
		float height = getHeight();
		// A full buffer spans the whole width; fewer values start further right, and the newest is
		// always at x = width.
		float step = width / (_values.length - 1);
		// After 65 ticks with 60 slots, _next is 5, and the oldest value is at slot (5 - 60 + 60)
		// % 60 = 5.
		int first = (_next - _count + _values.length) % _values.length;

		_path.reset();
		float x = 0;
		for (int i = 0; i < _count; i++) {
			int value = _values[(first + i) % _values.length];
			x = width - (_count - 1 - i) * step;
			float y = height - (value - low) / range * height;
			if (i == 0) {
				_path.moveTo(x, y);
			} else {
				_path.lineTo(x, y);
			}
		}

		if (_fillPaint.getColor() != Color.TRANSPARENT) {
			Path fill = new Path(_path);
			fill.lineTo(x, height);
			// Drops to the bottom under the newest point, runs back under the oldest, and closes
			// up along the line.
			fill.lineTo(width - (_count - 1) * step, height);
			fill.close();
			canvas.drawPath(fill, _fillPaint);
		}
		canvas.drawPath(_path, _linePaint);
	}
}
