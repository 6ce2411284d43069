/*
 * Plays prerecorded voice prompts and a repeating beep during a workout, picking each prompt's
 * clip by its type and the stored language setting. As a workout listener, workoutDataChanged
 * reads goal progress and the current heart rate on each update, and calls playMessage for goal
 * milestones, zone changes and repeated pace reminders. A broadcast receiver for OUTOFEAR_INFO
 * intents records the latest state in the static outOfEarPrev and starts or stops a timer that
 * loops the beep; that same state gates the heart-rate prompts. A phone-state listener clears
 * canPlay during calls, which silences both paths. The constructor registers the listener and
 * receiver, so close must be called once to undo them, and the players, timer and ear state are
 * static and shared by every instance.
 */
package com.pribenix.iriveron.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.data.WorkoutListener;
import com.pribenix.iriveron.manager.HeartrateManager;
import com.pribenix.iriveron.manager.WorkoutManager;

import java.util.Timer;
import java.util.TimerTask;

public class RunModeSpeechManager implements WorkoutListener {
	
	private Workout workout;
	
	// TimeStamps and time factors for speaking messages
	public int lastTimeReading = 0;
	public float lastDistanceReading = 0;
	/**
	 * lastDistanceReading, distanceTraveledSinceUpdate, lastTimeReading and timeElapsedSinceUpdate
	 * are read and written only by shouldSpeak, which adds the change since the previous reading
	 * to a running total.
	 */
	public float distanceTraveledSinceUpdate = 0;
	public int timeElapsedSinceUpdate = 0;
	/**
	 * Written by phoneStateListener and reset to true by setWorkout; playMessage and the beep task
	 * both return early while it is false.
	 */
	private boolean canPlay = true;
	
	/**
	 * Starts at 2 and becomes 0 on the first heart-rate pass whose zone is above -1; until then it
	 * holds the last elapsed/300 step at which pickup_pace was spoken, so each step speaks once.
	 */
	int isNotZone = 2;
	boolean isGoalHalf = false;
	boolean isGoalComplete = false;
	boolean isVoiceFeedback = true;
	/**
	 * Chosen once, on the first update after construction or setWorkout: a heart-rate goal sets
	 * only the heartrate pair, other goals set only reached and goal. An unset one stays null,
	 * which playMessage ignores.
	 */
	TtsType tts_reached = null, tts_goal = null, tts_heartrate_slow = null, tts_heartrate_fast = null;
	/**
	 * lastHeartrateZone of -2 means the bpm bounds are not loaded yet, and -1 means below the
	 * lowest band; lastHeartrateTime is the elapsed time of the last pass that reached prompt
	 * selection.
	 */
	int lastHeartrateZone = -2, lastHeartrateTime = 0;
	/**
	 * Loaded from heartrateManager on the first update; deltaBpm is 2% of hrmax, for example hrmax
	 * 190 gives (int)(19.0 * 0.2) = (int)3.8 = 3.
	 */
	int lowBpm, highBpm, redBpm, hrmax, deltaBpm;
	HeartrateManager heartrateManager = null;
	WorkoutManager wm = null;
	
	/**
	 * outOfTargetZoneDate is the elapsed time at which a heart-rate-goal reading first left the
	 * target band, 0 while inside it; outOfTargetZone counts the 300-unit blocks already reminded
	 * since then.
	 */
	int outOfTargetZoneDate = 0, outOfTargetZone = 0;
	
	/**
	 * Static, so a player started by one instance is still reachable from a later one: voice holds
	 * the current prompt and beep the looping beep.
	 */
	private static MediaPlayer voice;
	private static MediaPlayer beep;
	/**
	 * -1 until a broadcast arrives, then 1 when its InEar extra was true and 0 otherwise;
	 * heart-rate prompts only run while it is 1, and the beep task stops itself once it reads 1.
	 */
	static int outOfEarPrev = -1;
	/**
	 * Only one beep schedule is referenced at a time; stopBeep cancels whichever is stored here.
	 */
	static TimerTask task = null;
	static Timer mTimer = null;
	/**
	 * Both in milliseconds: the beep loops for 5000 before it is stopped, and 180000 is both the
	 * timer period and the sleep after each beep.
	 */
	final int BEEP_FIRST_PLAY_TIME = 5000;
	final int BEEP_LOOP_TIME = 3 * 60 * 1000;
	
	/**
	 * Ringing and off-hook both block playback and only idle unblocks it, so playback resumes only
	 * after a call ends.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener(){
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if(state==TelephonyManager.CALL_STATE_RINGING){
				canPlay = false;
			} else if(state==TelephonyManager.CALL_STATE_IDLE){
				canPlay = true;
			} else if(state==TelephonyManager.CALL_STATE_OFFHOOK){
				canPlay = false;
			}
			super.onCallStateChanged(state, incomingNumber);
		} 
	};
	
	/**
	 * Reads the application context from the application singleton, so that must exist first; any
	 * leftover prompt and beep state is cleared before the listeners are registered.
	 */
	public RunModeSpeechManager(Workout workout) {
		this.workout = workout;
		heartrateManager = new HeartrateManager();
		wm = new WorkoutManager(PribenixOnApplication.getInstance().getApplicationContext());
		Context context = PribenixOnApplication.getInstance().getApplicationContext();
		// voice is static, so a prompt still playing from an earlier instance is stopped and
		// released here.
		if(voice!=null){
			voice.stop();
			voice.release();
			voice=null;
		}
		clearBeep();

	    // Without a TelephonyManager no call listener is registered and canPlay is never cleared
	    // by calls.
	    TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    if (mgr != null) {
	    	mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	    }
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO");
		// Registered on the application context; close unregisters it, and a second close would
		// throw IllegalArgumentException because the receiver is no longer registered.
		context.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Resets all per-workout progress; setting lastHeartrateZone to -2 makes the next
	 * workoutDataChanged reload the bpm bounds and prompt types for the new workout. Stopping the
	 * beep and resetting outOfEarPrev also holds back heart-rate prompts until a new ear broadcast
	 * arrives.
	 */
	public void setWorkout(Workout workout) {
		this.workout = workout;
		
		outOfEarPrev = -1;
		stopBeep();
		isNotZone = 2;
		isGoalHalf = false;
		isGoalComplete = false;
		isVoiceFeedback = true;
		lastHeartrateZone = -2; 
		lastHeartrateTime = 0;	
		outOfTargetZoneDate = 0; 
		outOfTargetZone = 0;
		canPlay = true;
	}
	
	/**
	 * Returns at once for a null type or during a call, so callers may pass an unset prompt field
	 * without checking it.
	 */
	public void playMessage(TtsType tts) {
		if(tts==null || !canPlay)
			return;
		// A nonzero setting blocks every prompt except slow_pace.
		int voiceFeedback = PribenixOnApplication.getSharedPreferences().getInt("setting_voice_feedback_yn", 0);
		if(voiceFeedback!=0 && tts!=TtsType.slow_pace)
			return;
		// Defaults to the system language's ordinal and is used as an index into
		// VoiceFeedbackLanguage.values(), so a stored value must be a valid ordinal; any language
		// other than Korean, Japanese or Chinese plays the English clip.
		int language = PribenixOnApplication.getSharedPreferences().getInt("setting_language", 
						PribenixOnApplication.getSystemLanguage(PribenixOnApplication.getInstance().getApplicationContext()).ordinal());
		Context context = PribenixOnApplication.getInstance().getApplicationContext();

		// Each type maps to one numbered clip per language; paired types share a case label and
		// branch on tts, for example slow_custom plays the _28 clip next to pickup_anaerobic's
		// _19.
		switch(tts) {
		case workout_beginning:
			switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
			case Korean: voice = MediaPlayer.create(context, R.raw.kor_01); break;
			case Japanese: voice = MediaPlayer.create(context, R.raw.jp_01); break;
			case Chinese: voice = MediaPlayer.create(context, R.raw.cn_01); break;
			default: voice = MediaPlayer.create(context, R.raw.eng_01); break;
			
			}
			break;
		case workout_pausing:
		case workout_end:
			if(tts==TtsType.workout_pausing) {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_02); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_02); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_02); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_02); break;
				}
			} else {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_04); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_04); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_04); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_04); break;
				}
			}
			break;
		case workout_resuming:
			switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
			case Korean: voice = MediaPlayer.create(context, R.raw.kor_03); break;
			case Japanese: voice = MediaPlayer.create(context, R.raw.jp_03); break;
			case Chinese: voice = MediaPlayer.create(context, R.raw.cn_03); break;
			default: voice = MediaPlayer.create(context, R.raw.eng_03); break;
			}
			break;
		case reached_goal_distance:
		case reached_goal_time:
		case reached_goal_calorie:
			if(tts==TtsType.reached_goal_distance) {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_05); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_05); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_05); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_05); break;
				}
			} else if(tts==TtsType.reached_goal_time){
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_06); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_06); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_06); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_06); break;
				}
			} else {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_07); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_07); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_07); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_07); break;
				}
			}
			break;
		case goal_distance:
		case goal_time:
		case goal_calorie:
			if(tts==TtsType.goal_distance) {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_08); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_08); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_08); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_08); break;
				}
			} else if(tts==TtsType.goal_time){
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_09); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_09); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_09); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_09); break;
				}
			} else {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_10); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_10); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_10); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_10); break;
				}
			}
			break;
		case pickup_pace:
		case slow_pace:
			if(tts==TtsType.pickup_pace) {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_11); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_11); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_11); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_11); break;
				}
			} else {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_12); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_12); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_12); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_12); break;
				}
			}
			break;
		case pickup_warmingup:
		case slow_warmingup:
			if(tts==TtsType.pickup_warmingup) {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_13); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_13); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_13); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_13); break;
				}
			} else {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_14); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_14); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_14); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_14); break;
				}
			}
			break;
		case pickup_burning:
		case slow_burning:
			if(tts==TtsType.pickup_burning) {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_15); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_15); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_15); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_15); break;
				}
			} else {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_16); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_16); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_16); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_16); break;
				}
			}
			break;
		case pickup_aerobic:
		case slow_aerobic:
			if(tts==TtsType.pickup_aerobic) {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_17); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_17); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_17); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_17); break;
				}
			} else {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_18); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_18); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_18); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_18); break;
				}
			}
			break;
		case pickup_anaerobic:
		case slow_custom:
			if(tts==TtsType.pickup_anaerobic) {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_19); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_19); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_19); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_19); break;
				}
			} else {
				switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
				case Korean: voice = MediaPlayer.create(context, R.raw.kor_28); break;
				case Japanese: voice = MediaPlayer.create(context, R.raw.jp_28); break;
				case Chinese: voice = MediaPlayer.create(context, R.raw.cn_28); break;
				default: voice = MediaPlayer.create(context, R.raw.eng_28); break;
				}
			}
			break;
		case entering_warming:
			switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
			case Korean: voice = MediaPlayer.create(context, R.raw.kor_20); break;
			case Japanese: voice = MediaPlayer.create(context, R.raw.jp_20); break;
			case Chinese: voice = MediaPlayer.create(context, R.raw.cn_20); break;
			default: voice = MediaPlayer.create(context, R.raw.eng_20); break;
			}
			break;
		case entering_fatburning:
			switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
			case Korean: voice = MediaPlayer.create(context, R.raw.kor_21); break;
			case Japanese: voice = MediaPlayer.create(context, R.raw.jp_21); break;
			case Chinese: voice = MediaPlayer.create(context, R.raw.cn_21); break;
			default: voice = MediaPlayer.create(context, R.raw.eng_21); break;
			}
			break;
		case entering_aerobic:
			switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
			case Korean: voice = MediaPlayer.create(context, R.raw.kor_22); break;
			case Japanese: voice = MediaPlayer.create(context, R.raw.jp_22); break;
			case Chinese: voice = MediaPlayer.create(context, R.raw.cn_22); break;
			default: voice = MediaPlayer.create(context, R.raw.eng_22); break;
			}
			break;
		case entering_anaerobic:
			switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
			case Korean: voice = MediaPlayer.create(context, R.raw.kor_23); break;
			case Japanese: voice = MediaPlayer.create(context, R.raw.jp_23); break;
			case Chinese: voice = MediaPlayer.create(context, R.raw.cn_23); break;
			default: voice = MediaPlayer.create(context, R.raw.eng_23); break;
			}
			break;
		case test_beginning:
			switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
			case Korean: voice = MediaPlayer.create(context, R.raw.kor_24); break;
			case Japanese: voice = MediaPlayer.create(context, R.raw.jp_24); break;
			case Chinese: voice = MediaPlayer.create(context, R.raw.cn_24); break;
			default: voice = MediaPlayer.create(context, R.raw.eng_24); break;
			}
			break;
		case test_end:
			switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
			case Korean: voice = MediaPlayer.create(context, R.raw.kor_25); break;
			case Japanese: voice = MediaPlayer.create(context, R.raw.jp_25); break;
			case Chinese: voice = MediaPlayer.create(context, R.raw.cn_25); break;
			default: voice = MediaPlayer.create(context, R.raw.eng_25); break;
			}
			break;
		case sensor_off:
			switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
			case Korean: voice = MediaPlayer.create(context, R.raw.kor_26); break;
			case Japanese: voice = MediaPlayer.create(context, R.raw.jp_26); break;
			case Chinese: voice = MediaPlayer.create(context, R.raw.cn_26); break;
			default: voice = MediaPlayer.create(context, R.raw.eng_26); break;
			}
			break;
		case sensor_on:
			switch(PribenixOnApplication.VoiceFeedbackLanguage.values()[language]) {
			case Korean: voice = MediaPlayer.create(context, R.raw.kor_27); break;
			case Japanese: voice = MediaPlayer.create(context, R.raw.jp_27); break;
			case Chinese: voice = MediaPlayer.create(context, R.raw.cn_27); break;
			default: voice = MediaPlayer.create(context, R.raw.eng_27); break;
			}
			break;
		}
		
		// An IllegalStateException from setting the listener or starting playback is swallowed, so
		// that prompt is dropped without a message.
		try{
			// each prompt's player is released once it has played
			voice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					// Only clears the static field while it still points at this player, so a
					// newer prompt assigned in the meantime is kept.
					if(voice==mp)
						voice=null;
				}
			});
			voice.start();
			Log.d("play", "?????");
		}
		catch(IllegalStateException e)
		{
		}
	}
	
	/**
	 * Ignores broadcasts while there is no workout or workout.isInEar() is false. An InEar extra
	 * of true stops the beep; false replaces any running beep schedule with a new one.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO")) {
				if(workout == null)
					return;
				if(workout.isInEar()) {
					// A missing extra counts as false and so starts the beep schedule.
					int outOfEarNow = intent.getBooleanExtra("InEar", false) ? 1 : 0;
					outOfEarPrev = outOfEarNow;
					if(outOfEarNow==1) {
						stopBeep();		
				
					} else {
						// Cancels the previous schedule first, so only one timer loops the beep at
						// a time.
						if(task!=null)
							stopBeep();
						task = new TimerTask(){
							@Override
							public void run() {
								try{
									// During a call this run skips the beep for the whole period.
									if(!canPlay)
										return;
									else {
										
										// Rechecks the ear state on every run because a broadcast
										// may arrive between runs; stopBeep here also cancels this
										// task's own timer.
										if(outOfEarPrev==1) { stopBeep(); return; }
										try{
											beep = MediaPlayer.create(PribenixOnApplication.getInstance().getApplicationContext(), R.raw.beep);
											beep.setLooping(true);
											beep.start();
										} catch(IllegalStateException e){
											e.printStackTrace();
										} catch(Exception e) {
											e.printStackTrace();
										}
										// Sleeps on the timer thread; the null check covers a
										// stopBeep from the receiver that released the beep during
										// the sleep.
										Thread.sleep(BEEP_FIRST_PLAY_TIME);
										if(beep!=null) { beep.stop(); beep.release(); beep=null;}
										// A Timer runs its tasks one at a time on one thread, so
										// the next fixed-rate run cannot start until this sleep
										// returns.
										Thread.sleep(BEEP_LOOP_TIME);
									}
									
								
								} catch(InterruptedException e){
									e.printStackTrace();
									
								}
							}
						};
						mTimer = new Timer();
						// Runs at once and then every BEEP_LOOP_TIME, 180 s. Each run
						// beeps in a loop for 5 s and then sleeps out the rest of the period.
						mTimer.scheduleAtFixedRate(task, 0, BEEP_LOOP_TIME);
					}
				}
			}
		}
	};
	
	/**
	 * Undoes what the constructor registered: stops call listening, clears the beep and ear state,
	 * then unregisters the receiver.
	 */
	public void close() {
		Context context = PribenixOnApplication.getInstance().getApplicationContext();
		TelephonyManager mgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    if (mgr != null) {
	    	mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	    }
	    clearBeep();
	    context.unregisterReceiver(mReceiver);
	}
	


	@Override
	public void workoutDataChanged(int eventMask) {
			if(workout==null)
				return;
			int voiceFeedback = PribenixOnApplication.getSharedPreferences().getInt("setting_voice_feedback_yn", 0);
			if(voiceFeedback!=0)
				return;
			
			if(lastHeartrateZone==-2) {
				lastHeartrateZone = -1;
				lastHeartrateTime = 0;
				lowBpm = heartrateManager.getLowBpmByZone(workout.getHeartRateZoneIndex());
				highBpm = heartrateManager.getHighBpmByZone(workout.getHeartRateZoneIndex());
				redBpm = heartrateManager.getLowBpmByZone(4);
				hrmax = heartrateManager.profileHeartrate;
				// For example hrmax 200 gives (int)(20.0 * 0.2) = 4 bpm of hysteresis around each
				// band edge.
				deltaBpm = (int)((hrmax*0.1)*0.2);
				// Pick the messages that match the goal type
				switch(workout.getGoalType()) {
				case CodeUtils.GOAL_TYPE_HEART_RATE:
					if(workout.getHeartRateZoneIndex()==0) {
						tts_heartrate_slow = TtsType.slow_warmingup;
						tts_heartrate_fast = TtsType.pickup_warmingup;
					} else if(workout.getHeartRateZoneIndex()==1) {
						tts_heartrate_slow = TtsType.slow_burning;
						tts_heartrate_fast = TtsType.pickup_burning;
					} else if(workout.getHeartRateZoneIndex()==2) {
						tts_heartrate_slow = TtsType.slow_aerobic;
						tts_heartrate_fast = TtsType.pickup_aerobic;
					} else if(workout.getHeartRateZoneIndex()==3) {
						tts_heartrate_slow = null;
						tts_heartrate_fast = TtsType.pickup_anaerobic;
					} else if(workout.getHeartRateZoneIndex()==5) {
						tts_heartrate_slow = TtsType.slow_custom;
						tts_heartrate_fast = TtsType.pickup_pace;
					}
					break;
				case CodeUtils.GOAL_TYPE_DISTANCE: tts_reached = TtsType.reached_goal_distance; tts_goal = TtsType.goal_distance; break;
				case CodeUtils.GOAL_TYPE_CALORIE: tts_reached = TtsType.reached_goal_calorie; tts_goal = TtsType.goal_calorie; break;
				case CodeUtils.GOAL_TYPE_TIME: tts_reached = TtsType.reached_goal_time; tts_goal = TtsType.goal_time; break;
				}
			} else {
				// Above 100% both flags are set, so the 50% prompt never follows the 100% one;
				// under a heart-rate goal both types are null and only the flags change.
				int iPercent = wm.getGoalPercent(workout);
				if(iPercent > 100 && !isGoalComplete) { // goal complete
					playMessage(tts_goal);
					isGoalComplete = true;
					isGoalHalf = true;
				} else if(iPercent > 50 && !isGoalHalf) {
					playMessage(tts_reached);
					isGoalHalf = true;
				} else if(workout.isHealthsetConnected() && outOfEarPrev==1){
					// Zone index 5 forces zone to 5, which clears isNotZone on the first pass;
					// otherwise rangeBpm decides whether any zone was found.
					int zone = workout.getHeartRateZoneIndex()==5 ? 5 : heartrateManager.rangeBpm(workout.getCurrentBPM()),
						writeZone = -2; 
					int currentBpm = workout.getCurrentBPM();
					// Splits the bpm axis into eleven bands: even bands sit between the edges at
					// 50, 60, 70, 80 and 90% of hrmax, and odd bands are the ±deltaBpm strips
					// around those edges.
					if(workout.getGoalType() != CodeUtils.GOAL_TYPE_HEART_RATE) {
						int tmpZone;
						if(currentBpm < hrmax * 0.5 - deltaBpm) {
							tmpZone = 0;
						} else if(currentBpm < hrmax * 0.5 + deltaBpm) {
							tmpZone = 1;
						} else if(currentBpm < hrmax * 0.6 - deltaBpm) {
							tmpZone = 2;
						} else if(currentBpm < hrmax * 0.6 + deltaBpm) {
							tmpZone = 3;
						} else if(currentBpm < hrmax * 0.7 - deltaBpm) {
							tmpZone = 4;
						} else if(currentBpm < hrmax * 0.7 + deltaBpm) {
							tmpZone = 5;
						} else if(currentBpm < hrmax * 0.8 - deltaBpm) {
							tmpZone = 6;
						} else if(currentBpm < hrmax * 0.8 + deltaBpm) {
							tmpZone = 7;
						} else if(currentBpm < hrmax * 0.9 - deltaBpm) {
							tmpZone = 8;
						} else if(currentBpm < hrmax * 0.9 + deltaBpm) {
							tmpZone = 9;
						} else {
							tmpZone = 10;
						}
						// Even bands map straight to a zone; an odd band keeps the higher zone
						// only if the last zone was already that high, so a reading on an edge
						// does not flip the zone. With hrmax 200 and deltaBpm 4, 102 bpm is band 1
						// and gives zone 0 if the last zone was at least 0, else -1.
						switch(tmpZone) {
						case 0: writeZone = -1; break;
						case 1: writeZone = lastHeartrateZone>=0?0:-1; break;
						case 2: writeZone = 0; break;
						case 3: writeZone = lastHeartrateZone>=1?1:0; break;
						case 4: writeZone = 1; break;
						case 5: writeZone = lastHeartrateZone>=2?2:1; break;
						case 6: writeZone = 2; break;
						case 7: writeZone = lastHeartrateZone>=3?3:2; break;
						case 8: writeZone = 3; break;
						case 9: writeZone = lastHeartrateZone>=4?4:3;break;
						case 10: writeZone = 4; break;
						}
					} else {
						// The target band includes highBpm; redBpm is the low bound of zone index
						// 4, and readings at or above it give zone 4.
						if(currentBpm < lowBpm) {
							writeZone = 0;
						} else if(currentBpm <= highBpm) {
							writeZone = 1;
						} else if(currentBpm < redBpm){
							writeZone = 2;
						} else {
							writeZone = 4;
						}
						// Timestamps the first reading outside the target band and clears the
						// timestamp and reminder count once the reading is back inside.
						if(writeZone!=1&&outOfTargetZoneDate==0) {
							outOfTargetZoneDate = workout.getWorkoutElapsedTime();
						} else if(writeZone==1&&outOfTargetZoneDate!=0) {
							outOfTargetZoneDate = 0;
							outOfTargetZone = 0;
						}
					}
					
					// Until a zone is found, ask to pick up the pace every 5 minutes after the first 15
					if(isNotZone>0) {
						if(zone>-1)
							isNotZone = 0;	
					}
				
					// With elapsed 900 (60*15) the step is 900/300 = 3, which differs from 2, so
					// pickup_pace plays and isNotZone becomes 3; the next prompt comes at 1200.
					// Between steps the method returns without zone prompts.
					if(isNotZone>0) {
						if(workout.getWorkoutElapsedTime()>=60*15 && workout.getWorkoutElapsedTime()/(60*5)!=isNotZone) {
							isNotZone = workout.getWorkoutElapsedTime()/(60*5);
							playMessage(TtsType.pickup_pace);
						}
						return;
					} else 
					
					// Under the heart rate goal an unchanged zone goes on to the reminder below.
					if((writeZone==lastHeartrateZone&&workout.getGoalType()!=CodeUtils.GOAL_TYPE_HEART_RATE)||workout.getWorkoutElapsedTime()-lastHeartrateTime<15) {
						return;
					}
					
					TtsType ttsType=null;
					if(workout.getGoalType() == CodeUtils.GOAL_TYPE_HEART_RATE) {
					// A change to zone 0 asks to speed up, 2 to slow down, and 4 plays slow_pace;
					// a return to zone 1 picks no prompt.
					if(writeZone != lastHeartrateZone) {
						switch(writeZone) {
						case 0: ttsType = tts_heartrate_fast; break;
						case 2: ttsType =  tts_heartrate_slow; break;
						case 4: ttsType =  TtsType.slow_pace; break;
						}
					} else {
						// Repeats the prompt for each new 300-unit block outside the target: left
						// at 600, at 900 (900 - 600) / 300 = 1 differs from 0, so it plays and 1
						// is stored. An unchanged zone 4 gets no reminder.
						if(outOfTargetZoneDate!=0&&(int)((workout.getWorkoutElapsedTime()-outOfTargetZoneDate)/(60*5f))!=outOfTargetZone) {
							if(writeZone==0)
								ttsType = tts_heartrate_fast;
							else
							if(writeZone==2)
								ttsType = tts_heartrate_slow;
							outOfTargetZone = (int)((workout.getWorkoutElapsedTime()-outOfTargetZoneDate)/(60*5f));
						}
					}
					} else {
						// A zone of -1 picks no prompt.
						switch(writeZone) {
						case 0: ttsType = TtsType.entering_warming; break;
						case 1: ttsType = TtsType.entering_fatburning; break;
						case 2: ttsType = TtsType.entering_aerobic; break;
						case 3: ttsType = TtsType.entering_anaerobic; break;
						case 4: ttsType = TtsType.slow_pace; break;
						}
					}
					
					// Stored even when no prompt was picked, so the 15-unit gap restarts at every
					// pass that reaches here.
					lastHeartrateZone = writeZone;
					lastHeartrateTime = workout.getWorkoutElapsedTime();
					playMessage(ttsType);
				}
			}
	}

	/**
	 * Left empty; the heart-rate branch reads the connection state from the workout on each
	 * update.
	 */
	@Override
	public void healthsetConnected(String deviceId) {
		
	}

	@Override
	public void healthsetDisconnected() {
		
	}
	
	@Override
	public void healthsetCommandFailed() {
		
	}
	

	public int required_events()
	{
		return 3;
	}

	/**
	 * Determines if vocal feedback should be given based on distance and time traveled since last feedback is given 
	 */
	public boolean shouldSpeak()
	{
		boolean voiceSynth = false;

		UserProfile prof = PribenixOnApplication.getInstance().getCurrentProfile();

		// If vocal feedback is on
		if (prof.getSpeechFeedback())
		{
			//Check distance since last speech first
			if(prof.getSpeechFeedbackOnDistance())
			{
				float currentDistanceReading = workout.getDistanceInMiles();
				distanceTraveledSinceUpdate += currentDistanceReading - lastDistanceReading;
				lastDistanceReading = currentDistanceReading;
				
				float vocalFeedbackMark = prof.getSpeechFeedbackOnDistanceMiles();
	
				if (distanceTraveledSinceUpdate > vocalFeedbackMark)
				{
					distanceTraveledSinceUpdate = 0;
					return true;
				}
	
			}
	
			//Only check time since speech if we still haven't decided to synthesize
			if (prof.getSpeechFeedbackOnTime() && !voiceSynth)
			{	
				int currentTimeReading = workout.getWorkoutElapsedTime();
				timeElapsedSinceUpdate += currentTimeReading - lastTimeReading;
				lastTimeReading = currentTimeReading;
				
				int timesPerUpdate = prof.getSpeechFeedbackOnTimeMinutes(); 
				if (timeElapsedSinceUpdate/60 >= timesPerUpdate)
				{
					timeElapsedSinceUpdate = 0;
					voiceSynth = true;
				}
			}
		}
		
		return voiceSynth;
	}

	/**
	 * There are no run-mode specific speech cues
	 * Do nothing
	 */
	public void playModeSpecificFeedback()
	{
		
	}
	
	/**
	 * Each step checks for null and clears its field, so a second call does nothing; the timer is
	 * cancelled and purged before the beep player is released.
	 */
	public void stopBeep() {
		if(task!=null) {
			task.cancel();
			task = null;
		}
		if(mTimer!=null){
			mTimer.cancel();
			mTimer.purge();
			mTimer=null;			
		}
		
		if(beep!=null){
			beep.pause();
			beep.stop();
			beep.release();
			beep=null;
		}
	}
	
	/**
	 * Resetting outOfEarPrev to -1 also holds back heart-rate prompts until the next ear
	 * broadcast.
	 */
	public void clearBeep() {
		stopBeep();
		outOfEarPrev = -1;
	}
	
	/**
	 * Each constant has exactly one case in playMessage's switch, which picks its numbered clip.
	 */
	public enum TtsType { workout_beginning, workout_pausing, workout_resuming, workout_end, reached_goal_distance, reached_goal_time, reached_goal_calorie, goal_distance, goal_time, goal_calorie, pickup_pace, slow_pace,
		pickup_warmingup, slow_warmingup, pickup_burning, slow_burning, pickup_aerobic, slow_aerobic, pickup_anaerobic, slow_custom, entering_warming,  entering_fatburning, entering_aerobic, entering_anaerobic, test_beginning, test_end, sensor_off, sensor_on };


}
