/*
 * A layout that shows one live workout value with a title and optional units. The XML attribute
 * feedbackParameter indexes the feedbackParameters table, which picks a formatter and a change
 * mask. The view registers with a WorkoutTracker for that mask, and workoutDataChanged calls
 * update only when a changed bit matches. A listener set through setOnFeedbackUpdateListener
 * replaces the tracker value as the text source. Registration follows visibility and window
 * detachment.
 */
package com.pribenix.iriveron.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.fragments.FeedbackPanelHostFragment;
import com.pribenix.iriveron.utils.StringUtils;

public class SingleTextFeedbackView extends RelativeLayout implements WorkoutListener, FeedbackPanelHostFragment.VisibilityListener {
	private static final String TAG = SingleTextFeedbackView.class.getName();
	private WorkoutTracker _workoutTracker;
	private TextView _feedbackView = null;
	private OnFeedbackUpdateListener _feedbackListener = null;
	private final StringUtils.Formatter _formatter;
	private int _parameter;
	private int _parameterMask;
	private String _unitsString;
	private boolean _unitsBelow;
	/**
	 * feedbackPosition indexes this array, so only 0 to 2 are valid; any other value throws
	 * ArrayIndexOutOfBoundsException in the constructor.
	 */
	private static final int[] feedbackTitleColors = new int[] { R.color.top_bar_feedback_title_color, R.color.middle_bar_feedback_title_color, R.color.bottom_bar_feedback_title_color };
	
	/**
	 * Entry 0 holds no formatter, so attribute value 0 means no parameter; the constructor reads
	 * the table only for values above 0.
	 */
	private static final ParameterDetails[] feedbackParameters = new ParameterDetails[] {
			// NOTE: Order of indices must match indices in resources layout feedbackParameters			
			new ParameterDetails(0, null), // Placeholder to shift up 1 place
			new ParameterDetails(WORKOUT_PARAMETER_ELAPSED_TIME, new StringUtils.elapsedTimeFormatter()), new ParameterDetails(WORKOUT_PARAMETER_TOTAL_DISTANCE, new StringUtils.totalDistanceFormatter()), new ParameterDetails(WORKOUT_PARAMETER_HEART_RATE, new StringUtils.heartRateFormatter()), new ParameterDetails(WORKOUT_PARAMETER_HEART_RATE_AVG, new StringUtils.heartRateFormatter()), new ParameterDetails(WORKOUT_PARAMETER_HEART_PERCENT_MAX, new StringUtils.percentFormatter()), new ParameterDetails(WORKOUT_PARAMETER_STEPS_PER_MINUTE, new StringUtils.stepsPerMinuteFormatter()), new ParameterDetails(WORKOUT_PARAMETER_CALORIES, new StringUtils.caloriesFormatter()), new ParameterDetails(WORKOUT_PARAMETER_CALORIES_RATE, new StringUtils.caloriesRateFormatter()), new ParameterDetails(WORKOUT_PARAMETER_PACE, new StringUtils.paceFormatter())
	};

	private static class ParameterDetails {
		public ParameterDetails(int mask, StringUtils.Formatter f) {
			this.parameterMask = mask;
			this.formatter = f;
		}
		int parameterMask;
		StringUtils.Formatter formatter;
	}

	public interface OnFeedbackUpdateListener {
		public abstract Spanned onFeedbackUpdate();
	}

	public SingleTextFeedbackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.panel_text_feedback, this);
		_feedbackView = (TextView) findViewById(R.id.feedback_data);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SingleTextFeedbackView);

		CharSequence s = a.getString(R.styleable.SingleTextFeedbackView_feedbackTitle);
		TextView feedbackTitle = (TextView) findViewById(R.id.feedback_title);
		if (s != null) {
			feedbackTitle.setText(s);
		}

		// When no parameter is given, both the formatter and the mask stay empty, and the view
		// waits for a listener.
		_parameter = a.getInt(R.styleable.SingleTextFeedbackView_feedbackParameter, 0);
		if (_parameter > 0) {
			_formatter = feedbackParameters[_parameter].formatter;
			_parameterMask = feedbackParameters[_parameter].parameterMask;
		} else {
			_formatter = null;
			_parameterMask = 0;
		}

		int whichTitleColor = a.getInt(R.styleable.SingleTextFeedbackView_feedbackPosition, 0);
		feedbackTitle.setTextColor(getResources().getColor(feedbackTitleColors[whichTitleColor]));

		_unitsString = a.getString(R.styleable.SingleTextFeedbackView_feedbackUnits);
		_unitsBelow = (a.getInt(R.styleable.SingleTextFeedbackView_unitsPosition, 0) != 0);
		a.recycle();

		if (_unitsBelow && _unitsString != null) {
			TextView units = (TextView) findViewById(R.id.feedback_units);
			units.setVisibility(View.VISIBLE);
			units.setText(_unitsString);
		}

		// At construction _workoutTracker is still null, so register does nothing until
		// setWorkoutTracker provides a tracker.
		if ((_parameterMask != 0) && !isInEditMode()) {
			register();
		}
	}

	/**
	 * The view unregisters before registering again so the tracker sees the new mask. From then on
	 * update takes its text from the listener rather than the formatter.
	 */
	public void setOnFeedbackUpdateListener(OnFeedbackUpdateListener feedbackUpdateListener, int parameterMask) {
		_feedbackListener = feedbackUpdateListener;
		this._parameterMask = parameterMask;

		unregister();
		register();
	}

	public void setWorkoutTracker(WorkoutTracker workoutTracker) {
		this._workoutTracker = workoutTracker;
		// Calling this again registers again without unregistering first.
		register();
	}

	public void unregister() {
		if (_workoutTracker != null) {
			_workoutTracker.unregisterListener(this);
		}
	}

	public void register() {
		if (_workoutTracker != null) {
			_workoutTracker.registerListener(this, getContext().getMainLooper(), _parameterMask);

			// Display the parameter initial value straight away
			update();
		}
	}

	public void setDataFontSize(float size) {
		_feedbackView.setTextSize(size);
	}

	public void setColors(int primary, int shadow) {
		TextView feedbackUnits = (TextView) findViewById(R.id.feedback_units);
		feedbackUnits.setTextColor(primary);
		feedbackUnits.setShadowLayer(1.0f, 0f, 1.0f, shadow);

		TextView feedbackTitle = (TextView) findViewById(R.id.feedback_title);
		feedbackTitle.setTextColor(primary);
		feedbackTitle.setShadowLayer(1.0f, 0f, 1.0f, shadow);

		_feedbackView.setTextColor(primary);
		_feedbackView.setShadowLayer(1.0f, 0f, 1.0f, shadow);
	}

	public void workoutDataChanged(int parameterMask) {
		// Any shared bit triggers a refresh, so a change notice that covers several parameters
		// still updates this view.
		if ((this._parameterMask & parameterMask) != 0) {
			update();
		}
	}

	public void shown() {
		register();
		update();
	}

	public void hidden() {
		unregister();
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

	private void update() {
		Spanned param = null;

		if (isInEditMode()) {
			_feedbackView.setText("Test text in edit mode");
			return;
		}

		if (_feedbackListener != null) {
			param = _feedbackListener.onFeedbackUpdate();
		} else if (_parameter > 0 && _workoutTracker != null) {
			Workout workout = _workoutTracker.getCurrentWorkout();
			// The switch compares the whole mask with single constants. A mask that combines bits
			// reaches default, which leaves param null and empties the text.
			switch (_parameterMask) {

			case WORKOUT_PARAMETER_ELAPSED_TIME:
				param = _formatter.format(workout.getWorkoutElapsedTime());
				break;

			case WORKOUT_PARAMETER_TOTAL_DISTANCE:
				param = _formatter.format(workout.getDistanceInMiles());
				break;

			case WORKOUT_PARAMETER_HEART_RATE:
				param = _formatter.format(workout.getCurrentBPM());
				break;

			case WORKOUT_PARAMETER_HEART_RATE_AVG:
				param = _formatter.format(workout.getAverageHeartRate());
				break;

			case WORKOUT_PARAMETER_HEART_PERCENT_MAX:
				param = _formatter.format(workout.getPercentOfMaximumHeartRate());
				break;

			case WORKOUT_PARAMETER_STEPS_PER_MINUTE:
				param = _formatter.format(workout.getCurrentCadence());
				break;

			case WORKOUT_PARAMETER_CALORIES:
				param = _formatter.format(workout.getCurrentCalories());
				break;

			case WORKOUT_PARAMETER_CALORIES_RATE:
				param = _formatter.format(workout.getCurrentCalorieRate());
				break;

			case WORKOUT_PARAMETER_PACE:
				param = _formatter.format(workout.getCurrentPaceInSeconds());
				break;

			default:
				break;
			}
		}

		Log.d("devlog", "======================== parameterMask : " + _parameterMask);
		Log.d("devlog", "------------------------ param : " + param);
		
		// Units go inline after a space only when they are set and not shown below. For example,
		// "5.2" and "km" become "5.2 km".
		if (param == null || _unitsBelow || _unitsString == null) {
			_feedbackView.setText(param, TextView.BufferType.SPANNABLE);
		} else {
			SpannableStringBuilder builder = new SpannableStringBuilder(param);
			builder.append(" " + _unitsString);
			Log.d("devlog", "unitsString : " + _unitsString);
			Log.d("devlog", "builder : " + builder);
			_feedbackView.setText(builder);
		}
	}
}
