/*
 * Base for test screens that run a workout through the tracker from activityHelper, and end it
 * either by discarding it or by adding its results to the current profile. onCreate lets the
 * subclass build its view and registers a tracker-connection listener that attaches the tracker's
 * current workout to getWorkoutType() and may start the test. It also posts a handler message that
 * starts the workout, and registers a receiver that shows or hides a waiting wheel. The stop
 * button and the healthset callbacks pause the workout and share one dialog field; confirming
 * deletes the workout off the main thread and finishes with RESULT_CANCELED. testComplete updates
 * the profile totals, passes workout and profile to saveTestSpecificData and finishes with
 * RESULT_OK.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.data.types.WorkoutType;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.OnWorkoutTrackerConnectionListener;
import com.pribenix.iriveron.utils.WorkoutUtils;

public abstract class BaseTestActivity extends BaseFragmentActivity {
	protected final float CALIBRATION_ERROR=0.4f;
	public static final String TAG = BaseTestActivity.class.getSimpleName();
	abstract protected void onCreateView(Bundle instanceState);
	abstract protected void saveTestSpecificData(Workout workout,UserProfile profile);
	
	abstract protected void resizePanels(int height);

	/**
	 * Back is ignored, so a running test can be left only through the stop button or one of the
	 * dialogs below.
	 */
	@Override
	public void onBackPressed() {
		
	}
	/**
	 * Any message starts the workout, whatever its what value. The one posted in onCreate goes
	 * through the queue of the thread that built this handler, so it runs after onCreate returns.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			activityHelper.getWorkoutTracker().startWorkout(true, true, getWorkoutType());
		};
		
	};
	abstract protected WorkoutType getWorkoutType();
	/**
	 * Removed from the tracker's listeners whenever the test ends here; this class never assigns
	 * it.
	 */
	public WorkoutListener speechListener;
	
	/**
	 * Subclasses return true to have startTest run once the tracker connects.
	 */
	protected boolean autoStart(){
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a start message that is still queued if the activity is destroyed before it is
		// handled. The receiver unregistered here is the one registered in onCreate, and Android
		// throws when unregistering a receiver that was never registered, so the two calls must
		// stay paired.
		handler.removeMessages(0);
		unregisterReceiver(dialogReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityHelper.setNeedsMusic(true);
		// The subclass builds its layout first, because setListeners then looks up btnStart in it.
		onCreateView(savedInstanceState);
		activityHelper.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {

			@Override
			public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) {
				// The workout is attached to the workout type before autoStart can start the test.
				getWorkoutType().setWorkout(workoutTracker.getCurrentWorkout());
				if (autoStart()){
					startTest();
				}
			}
		});
		setListeners();
		handler.sendEmptyMessage(0);
		
		// The receiver reacts only to the DIALOG_INFO action.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pribenix.iriveron.data.WorkoutTracker.action.DIALOG_INFO");
		
		this.registerReceiver(dialogReceiver, intentFilter);
	}
	protected void startTest() {
		activityHelper.getWorkoutTracker().startWorkout(true, true, getWorkoutType());
	}

	/**
	 * Used when a subclass swaps layouts: the button is looked up again in the new views, and the
	 * healthset registration is redone.
	 */
	protected void setContentTo(int resource_id) {
		// 0 keeps the current layout.
		if (resource_id != 0) setContentView(resource_id);
		setListeners();
		activityHelper.unregisterForHealthsetConnections();
		activityHelper.registerForHealthsetConnections();
	}
	
	/**
	 * The button with id btnStart opens the stop-without-saving dialog rather than starting
	 * anything; layouts without it get no listener.
	 */
	private void setListeners(){
		Button btn = (Button) findViewById(R.id.btnStart);
		if(btn != null)btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStopNoSaveButtonClick();
			}
		});
	}
	private BroadcastReceiver dialogReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The VISIBLE extra defaults to false, so a broadcast without it hides the wheel.
			if (intent.getAction().equals("com.pribenix.iriveron.data.WorkoutTracker.action.DIALOG_INFO")) {
				LinearLayout lay = (LinearLayout) findViewById(R.id.dialog_view_wheel);
				if (lay != null) {
					if (intent.getBooleanExtra("VISIBLE", false))
						lay.setVisibility(View.VISIBLE);
					else
						lay.setVisibility(View.GONE);
				}
			}
		}
	};
	/**
	 * Shared by all four dialogs below. The healthset handlers act only while this is null, so
	 * once a dialog has been built they do nothing, until the stop dialog is left without stopping.
	 */
	AlertDialog dialog;

	public void onStopNoSaveButtonClick() {
		// The workout is paused while the user decides. OK discards the test; Cancel, back or a
		// tap outside resumes it. A second dialog is not opened while one is showing.
		if(dialog == null || !dialog.isShowing()){
			activityHelper.getWorkoutTracker().pauseWorkout();
			dialog = new AlertDialog.Builder(this).setTitle(R.string.confirm_txt).setMessage(R.string.confirm_stop_no_save_message)
					.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK stops the tracker and the music and unregisters speechListener.
							// The workout is then deleted and cleared on a new thread, while the
							// activity finishes at once with RESULT_CANCELED.
							activityHelper.getWorkoutTracker().stopWorkout();
							activityHelper.stopMusicService();
							activityHelper.getWorkoutTracker().unregisterListener(speechListener);
							dialog.dismiss();
							// deleteWorkout reads getCurrentWorkout before clearWorkout runs on
							// the same thread, so the workout is cleared only after it has been
							// passed for deletion.
							new Thread(new Runnable() {
	
								@Override
								public void run() {
									PribenixOnApplication.getInstance().getDatabaseHelper().deleteWorkout(activityHelper.getWorkoutTracker().getCurrentWorkout());
									activityHelper.getWorkoutTracker().clearWorkout();
								}
							}).start();
							setResult(RESULT_CANCELED);
							finish();
						}
					})
					.setNegativeButton(android.R.string.cancel, new android.content.DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activityHelper.getWorkoutTracker().resumeWorkout();
							// Clearing the field lets the healthset handlers show their dialogs
							// again.
							BaseTestActivity.this.dialog = null;
							dialog.dismiss();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							activityHelper.getWorkoutTracker().resumeWorkout();
							BaseTestActivity.this.dialog = null;
						}
					}).show();
		}
	}
	
	public void onHealthsetDisconnected() {
		// Only the first such event gets a dialog; OK discards the test in the same way as the
		// stop dialog.
		if(dialog == null){
			activityHelper.getWorkoutTracker().pauseWorkout();
			dialog = new AlertDialog.Builder(this).setTitle(R.string.confirm_txt).setMessage(R.string.sensor_disconnected)
					.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activityHelper.getWorkoutTracker().stopWorkout();
							activityHelper.stopMusicService();
							activityHelper.getWorkoutTracker().unregisterListener(speechListener);
							dialog.dismiss();
							new Thread(new Runnable() {
	
								@Override
								public void run() {
									PribenixOnApplication.getInstance().getDatabaseHelper().deleteWorkout(activityHelper.getWorkoutTracker().getCurrentWorkout());
									activityHelper.getWorkoutTracker().clearWorkout();
								}
							}).start();
							setResult(RESULT_CANCELED);
							finish();
						}
					})
					.show();
		}
	}
	
	public void onHealthsetNoData() {
		if(dialog == null){
			activityHelper.getWorkoutTracker().pauseWorkout();
			// setCancelable(false) leaves OK, which discards the test, as the only way out.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.confirm_txt).setMessage(R.string.no_signal_sensor).setCancelable(false)
					.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activityHelper.getWorkoutTracker().stopWorkout();
							activityHelper.stopMusicService();
							activityHelper.getWorkoutTracker().unregisterListener(speechListener);
							dialog.dismiss();
							new Thread(new Runnable() {
	
								@Override
								public void run() {
									PribenixOnApplication.getInstance().getDatabaseHelper().deleteWorkout(activityHelper.getWorkoutTracker().getCurrentWorkout());
									activityHelper.getWorkoutTracker().clearWorkout();
								}
							}).start();
							setResult(RESULT_CANCELED);
							finish();
						}
					})
					.show();
		}
	}
	
	/**
	 * Also reached from onHealthsetCheckFailed.
	 */
	public void onHealthsetCommandFailed() {
		if(dialog == null){
			activityHelper.getWorkoutTracker().pauseWorkout();
			// Not cancelable, so the user must confirm the discard.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.confirm_txt).setMessage(R.string.sensor_error_test_mode).setCancelable(false)
					.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activityHelper.getWorkoutTracker().stopWorkout();
							activityHelper.stopMusicService();
							activityHelper.getWorkoutTracker().unregisterListener(speechListener);
							dialog.dismiss();
							new Thread(new Runnable() {
								@Override
								public void run() {
									PribenixOnApplication.getInstance().getDatabaseHelper().deleteWorkout(activityHelper.getWorkoutTracker().getCurrentWorkout());
									activityHelper.getWorkoutTracker().clearWorkout();
								}
							}).start();
							setResult(RESULT_CANCELED);
							finish();
						}
					})
					.show();
		}
	}
	

	public void onHealthsetCheckFailed() {
		LinearLayout lay = (LinearLayout) findViewById(R.id.dialog_view_wheel);
		// Acts only while the waiting wheel is showing and the elapsed time is at least 120, in
		// the units getWorkoutElapsedTime returns (the value testComplete divides by 60). It hides
		// the wheel before asking for the command-failed dialog, which is not shown if another
		// dialog already exists.
		if(lay != null && lay.getVisibility() == View.VISIBLE && activityHelper.getWorkoutTracker().getCurrentWorkout().getWorkoutElapsedTime() >= 120){
			lay.setVisibility(View.GONE);
			onHealthsetCommandFailed();
		}
	}
	
	/**
	 * Runs in a tracker-connection listener because it needs the tracker passed in. The workout is
	 * fetched before clearWorkout and used for all the totals. Example: a maximum of 172 against a
	 * stored 180 keeps 180; 123.7 calories added to 500 gives 623 after the int cast; an average
	 * of 150 over an elapsed time of 600 adds 150*(600/60) = 1500 heartbeats.
	 */
	protected void testComplete() {
		activityHelper.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {
			@Override
			public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) {
				workoutTracker.stopWorkout();
				// Any failure while stopping the music service is swallowed, so the results are
				// still recorded.
				try{
					activityHelper.stopMusicService();
				}catch(Exception ex){
					//IGNORE
				}
				workoutTracker.unregisterListener(speechListener);
				Workout workout = workoutTracker.getCurrentWorkout();
				
				workoutTracker.clearWorkout();
				
				UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
				profile.setMaxMeasuredHeartRate(Math.max(profile.getMaxMeasuredHeartRate(), workout.getMaximumHeartRate()));
				profile.setTotalCalories((int)(workout.getCurrentCalories() + profile.getTotalCalories()));
				// Adds this workout's distance in miles; with measure unit 0 it is held in km.
				profile.setTotalMiles(profile.getTotalMiles() + (workout.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? workout.getDistanceInMiles() * WorkoutUtils.KilometerToMiles : workout.getDistanceInMiles()));
				profile.setTotalHeartbeats((int)(workout.getAverageHeartRate()*(workout.getWorkoutElapsedTime()/60) + profile.getTotalHeartbeats()));
				// The subclass receives the finished workout and the profile after the shared
				// totals have been applied.
				saveTestSpecificData(workout,profile);

				setResult(RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * Performs the same steps as testComplete, in the same order.
	 */
	protected void testComplete2() {
		activityHelper.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {
			@Override
			public void onWorkoutTrackerConnected(WorkoutTracker workoutTracker) {
				workoutTracker.stopWorkout();
				try{
					activityHelper.stopMusicService();
				}catch(Exception ex){
					//IGNORE
				}
				workoutTracker.unregisterListener(speechListener);
				Workout workout = workoutTracker.getCurrentWorkout();
				
				workoutTracker.clearWorkout();
				
				UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
				profile.setMaxMeasuredHeartRate(Math.max(profile.getMaxMeasuredHeartRate(), workout.getMaximumHeartRate()));
				profile.setTotalCalories((int)(workout.getCurrentCalories() + profile.getTotalCalories()));
				profile.setTotalMiles(profile.getTotalMiles() + (workout.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM ? workout.getDistanceInMiles() * WorkoutUtils.KilometerToMiles : workout.getDistanceInMiles()));
				profile.setTotalHeartbeats((int)(workout.getAverageHeartRate()*(workout.getWorkoutElapsedTime()/60) + profile.getTotalHeartbeats()));
				saveTestSpecificData(workout,profile);

				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void addWorkoutTrackerConnectionListener(OnWorkoutTrackerConnectionListener listener) {
		activityHelper.addWorkoutTrackerConnectionListener(listener);
	}
	/**
	 * Shows a time string on four digit images, each a LevelListDrawable whose level is the digit.
	 * Colons are removed and lPad is applied with length 4 and "0"; then the first four characters
	 * are parsed one at a time, so "05:32" gives levels 0, 5, 3 and 2. Returns without change
	 * unless exactly four images are given. A non-digit character throws NumberFormatException.
	 */
	protected void setMMSSResource(String timeInHHMMSS,ImageView[] img){
		if(null == img || img.length != 4){
			return;
		}
		String tmp = timeInHHMMSS.replace(":", "");
		tmp = PribenixOnApplication.lPad(tmp, 4, "0");
		for(int i = 0 ; i< 4; i++){
			int val = Integer.parseInt(tmp.substring(i,i+1));
			LevelListDrawable tmpDraw = (LevelListDrawable)img[i].getDrawable();
			// The level is set only when it differs from the current one.
			if(tmpDraw.getLevel() != val){
				tmpDraw.setLevel(val);
			}
		}
	}
}
