/*
 * Runs a workout as an Android foreground service. It keeps the elapsed-time clock, merges
 * readings from a Bluetooth healthset band and from GPS fixes into a Workout and its SensorData
 * samples, and passes changes to registered WorkoutListeners on their own loopers. A bound client
 * calls startWorkout(useHealthset, useGPS, goal), which saves those choices and sends
 * START_FOREGROUND back to the service; onStartCommand then runs the private startWorkout, posts
 * the ongoing notification and takes a partial wake lock. A worker thread calls poll about once a
 * second while running, and every 100 seconds while paused unless it is interrupted, while band
 * callbacks and Bluetooth broadcasts arrive on the main looper. Both threads read and write the
 * same clock, counter and workout fields, and only the listener map is guarded by a lock.
 */
package com.pribenix.iriveron.data;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.types.WorkoutType;
import com.pribenix.iriveron.manager.CalorieManager;
import com.pribenix.iriveron.manager.HeartrateManager;
import com.pribenix.iriveron.manager.WorkoutManager;
import com.pribenix.iriveron.models.GPSReading;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.LocationHelper;
import com.pribenix.iriveron.utils.RunModeSpeechManager;
import com.pribenix.iriveron.utils.RunModeSpeechManager.TtsType;
import com.pribenix.iriveron.utils.WorkoutUtils;
import com.j256.ormlite.dao.Dao;
import com.lantelix.android.healthset.sdk.HealthsetInterface;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetListener;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetReadableParam;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetWriteableParam;
import com.lantelix.android.healthset.sdk.HealthsetInterface.NoHealthsetConnected;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Besides being the service, the class is the band's listener and the location listener, so band
 * results and GPS fixes both land on this one object and share its counters.
 */
@SuppressLint("NewApi")
public class WorkoutTracker extends Service implements HealthsetListener,
		LocationListener {

	private static final String TAG = WorkoutTracker.class.getSimpleName();
	/**
	 * One private preferences file holds the goal type, the two use flags, the last connected band
	 * address and the id of the workout in progress, so a restarted service instance can pick the
	 * same workout back up.
	 */
	private static final String WORKOUT_TRACKER_PREFS = "workoutTracker";
	private static final String HEALTHSET_ID = "healthsetId";
	/**
	 * These three values are the intent actions that onStartCommand tells apart. A null intent
	 * counts as START_FOREGROUND.
	 */
	private static final String START_FOREGROUND = "StartForeground";
	private static final String STOP_FOREGROUND = "StopForeground";
	public static final String STOP_SERVICE = "StopService";

	private static final String USE_HEALTHSET = "useHealthset";
	private static final String USE_GPS = "useGPS";
	private static final String WORKOUT_GOAL = "goal";
	private static final String WORKOUT_ID = "workoutId";

	/**
	 * Broadcast carries a boolean "VISIBLE" extra. It is true only while startWorkout waits for
	 * the band to begin the workout, and every other send of this action hides the dialog again.
	 */
	public static final String ACTION_DIALOG_INFO = "com.pribenix.iriveron.data.WorkoutTracker.action.DIALOG_INFO";

	private static final int NOTIFICATION_ID = 2;
	/**
	 * Shortest gap, in ms, between two band parameter requests made by poll while a workout is
	 * prepared.
	 */
	private static final long HEALTHSET_POLLING_FREQUENCY = 3000;
	/**
	 * Ten seconds, used for two things: how long poll waits for the band to begin a prepared
	 * workout before it starts the clock itself, and how often it resends the profile to the band
	 * while idle.
	 */
	private static final long HEALTHSET_IDLE_POLLING_FREQUENCY = 10000;
	/**
	 * Worker sleep in ms while paused; an interrupt from startWorkout or resumeWorkout ends it
	 * early.
	 */
	private static final long HEALTHSET_IDLE_FREQUENCY = 100000;
	/**
	 * Worker sleep in ms while running, so elapsed time and listeners refresh about once per
	 * second.
	 */
	private static final long HEALTHSET_POLLING_INTERVAL = 1000;

	/**
	 * Broadcast carries a boolean "InEar" extra and is sent only after two matching IN_EAR
	 * readings in a row.
	 */
	public static final String ACTION_OUTOFEAR_INFO = "com.pribenix.iriveron.data.WorkoutTracker.action.OUTOFEAR_INFO";

	/**
	 * Requested from the band in every poll while it is running. IN_EAR must stay in the list,
	 * because the result handler parses that entry before anything else.
	 */
	private static final List<HealthsetReadableParam> activeParams;
	static {
		List<HealthsetReadableParam> params = new ArrayList<HealthsetReadableParam>();
		params.add(HealthsetReadableParam.IN_EAR);
		params.add(HealthsetReadableParam.BPM);
		params.add(HealthsetReadableParam.BPM_AVERAGE);
		params.add(HealthsetReadableParam.BPM_PERCENT_MAX);
		params.add(HealthsetReadableParam.CALORIE_RATE);
		params.add(HealthsetReadableParam.CALORIES);
		params.add(HealthsetReadableParam.DISTANCE);
		params.add(HealthsetReadableParam.SPEED_MILES_PER_HOUR);
		params.add(HealthsetReadableParam.SPM);
		params.add(HealthsetReadableParam.VO2_MAX);
		params.add(HealthsetReadableParam.VO2);
		activeParams = Collections.unmodifiableList(params);
	}

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_DISCONNECTING = 3;
	public static final int STATE_PLAYING = 4;

	/**
	 * Loaded from preferences in onCreate and in startWorkout. The workout registers for location
	 * fixes only when this is set.
	 */
	private boolean useGPS;
	/**
	 * Set from preferences at start, and cleared once the band path is given up: no band at start,
	 * a start timeout, a lost band or a failed command.
	 */
	public boolean useHealthset;

	private enum State {
		Paused, Running
	};

	/**
	 * Running from startWorkout or resumeWorkout until pauseWorkout or stopWorkout. It picks the
	 * worker's sleep time and decides whether location fixes are used.
	 */
	private State state = State.Paused;
	private final IBinder mBinder = new WorkoutTrackerBinder();
	/**
	 * Keyed by listener, so registering the same listener again keeps its first transport. Every
	 * access synchronizes on the map, because the worker thread and the main thread both walk it.
	 */
	private Map<WorkoutListener, WorkoutListenerTransport> listeners;
	private Workout workout;
	private RunModeSpeechManager speechManager = null;
	private UserProfile profile;

	/**
	 * Time the current workout was prepared, or 0 when none is. poll treats any value above 0 as a
	 * workout in progress.
	 */
	private long preparedAt = 0;
	/**
	 * Start of the current running stretch in ms, or 0 while paused, stopped, or still waiting for
	 * the band or an in-ear reading.
	 */
	private long startedAt = 0;
	/**
	 * Milliseconds run in earlier stretches, added to by pauseWorkout and cleared by stopWorkout.
	 */
	private long priorElapsed = 0;
	/**
	 * Time of the last band request or idle resend made by poll. Set to 0 at start so the first
	 * poll asks at once.
	 */
	private long lastHealthsetUpdate = 0;
	private long lastNotificationUpdate = 0;
	/**
	 * True once the workout really runs: right away without a band, after the band reports it has
	 * started, or after poll's timeout fallback. It gates stopWorkout and poll's band requests.
	 */
	private boolean workoutStarted = false;

	// running totals and sample counts
	private double cumulativeDistance;
	/**
	 * Band speed readings and GPS samples both add to this sum, and each path divides by its own
	 * count.
	 */
	private double cumulativeSpeed;
	private double cumulativeCalorie;
	private double cumulativeElevation;
	private double cumulativeCadence;
	/**
	 * Counts GPS samples. It divides the speed sum and the calorie sum in
	 * onGpsGetParametersComplete.
	 */
	private int numSamples;
	/**
	 * Counts band cadence readings for the average cadence.
	 */
	private int spmSamples;
	/**
	 * Counts band speed readings for the band's average speed and pace.
	 */
	private int numSpeedSamples;
	private int numElevationSamples;

	private Thread thread = null;
	private WorkoutTrackerWorker worker = null;
	private HealthsetInterface healthset = null;
	private Notification notification;
	private WorkoutType goal;
	private PowerManager pm;
	private WakeLock wakeLock;
	private CalorieManager calorieManager = null;
	private HeartrateManager heartrateManager = null;
	private WorkoutSaver saver;

	/**
	 * Holds -2 until the first BPM reading of a workout, then -1 until a zone has been worked out,
	 * and after that the last zone class (0, 1, 2 or 4) that the BPM handler compared against.
	 */
	int lastHeartrateZone = -2;
	/**
	 * Last GPS fix used. It is the start point of the next distance step and the position stamped
	 * on heart rate events. A null timestamp means no fix yet in this workout.
	 */
	float gpsLatitude = 0;
	float gpsLongitude = 0;
	float gpsAltitude = 0;
	Date gpsTimestamp = null;

	/**
	 * Candidate Bluetooth devices, null until the Bluetooth setup or the receiver supplies a list.
	 * connectingDevices removes entries from it as it tries them.
	 */
	List<BluetoothDevice> connectedDevices;
	/**
	 * Address handed to the last connectToHealthset call. onHealthsetCommandFailed uses it to drop
	 * that device when the attempt times out while paused.
	 */
	private String healthsetDeviceId = null;

	public Workout getCurrentWorkout() {
		return workout;
	}

	/**
	 * Keeps the speech manager pointed at the same Workout. speechManager must already exist, so
	 * onCreate builds it before the first call.
	 */
	private void setWorkout(Workout workout) {
		this.workout = workout;
		speechManager.setWorkout(this.workout);
	}

	public RunModeSpeechManager getSpeechManager() {
		return speechManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "WorkoutTracker onCreate()");

		// The service starts with no foreground notification; onStartCommand posts one when a
		// workout begins.
		stopForeground(true);

		speechManager = new RunModeSpeechManager(null);

		SharedPreferences prefs = this.getSharedPreferences(
				WORKOUT_TRACKER_PREFS, Context.MODE_PRIVATE);
		useGPS = prefs.getBoolean(USE_GPS, true);
		useHealthset = prefs.getBoolean(USE_HEALTHSET, true);

		healthset = HealthsetInterface
				.getInstance(PribenixOnApplication.getInstance());
		// The band's callbacks are delivered on the main looper, not on the worker thread.
		healthset.registerListener(this, Looper.getMainLooper());

		pm = (PowerManager) PribenixOnApplication.getInstance().getSystemService(
				Context.POWER_SERVICE);

		listeners = new HashMap<WorkoutListener, WorkoutListenerTransport>();

		// Needs speechManager, which is created above, because setWorkout passes the workout on to
		// it.
		setWorkout(new Workout());

		// The worker's first polls see preparedAt at 0, so until a workout starts they only do
		// idle work.
		worker = new WorkoutTrackerWorker(this);
		thread = new Thread(worker);
		thread.setName(WorkoutTrackerWorker.class.getSimpleName());
		thread.start();

		/*** Bluetooth States ***/

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The legacy headset action and the current connection-state action both go to the one
		// receiver, bluetoothState.
		IntentFilter intent = new IntentFilter();
		intent.addAction("android.bluetooth.headset.action.STATE_CHANGED");
		intent.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(bluetoothState, intent);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// API level below 11: no profile proxies available
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				List<BluetoothDevice> pairedList = new ArrayList<BluetoothDevice>();
				// Before API 11, the address saved by onHealthsetConnected is searched among
				// bonded devices and put first, so connectingDevices tries it before the rest. The
				// full bonded list follows, so that device appears twice.
				String connectedAddress = prefs.getString(HEALTHSET_ID, null);
				if (connectedAddress != null) {
					for (BluetoothDevice device : mBluetoothAdapter
							.getBondedDevices()) {
						if (device.getAddress().equals(connectedAddress)) {
							pairedList.add(device);
							break;
						}
					}
				}
				// 페어링 된 새로운 디바이스 추가
				pairedList.addAll(mBluetoothAdapter.getBondedDevices());

				setConnectedDevices(pairedList);
			}
		} else {
			// API level 11 and above
			BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
				// The headset proxy supplies the devices that are connected now and starts a
				// connection attempt. The A2DP proxy is only kept so that disconnects and
				// onDestroy can use it.
				public void onServiceConnected(int profile,
						BluetoothProfile proxy) {
					if (profile == BluetoothProfile.HEADSET) {
						mBluetoothHeadset = (BluetoothHeadset) proxy;

						setConnectedDevices(mBluetoothHeadset
								.getConnectedDevices());
					}
					if (profile == BluetoothProfile.A2DP) {
						mBluetoothA2dp = (BluetoothA2dp) proxy;
					}
				}

				// The band is disconnected only once both the headset proxy and the A2DP proxy are
				// gone.
				public void onServiceDisconnected(int profile) {
					if (profile == BluetoothProfile.HEADSET) {
						mBluetoothHeadset = null;

						if (mBluetoothA2dp == null) {
							disconnectFromHealthset();
						}
					}
					if (profile == BluetoothProfile.A2DP) {
						mBluetoothA2dp = null;

						if (mBluetoothHeadset == null) {
							disconnectFromHealthset();
						}
					}
				}
			};

			// getDefaultAdapter gives null on a device without Bluetooth, and then no proxy is
			// asked for.
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.getProfileProxy(getApplicationContext(),
						mProfileListener, BluetoothProfile.HEADSET);
				mBluetoothAdapter.getProfileProxy(getApplicationContext(),
						mProfileListener, BluetoothProfile.A2DP);
			}
		}
	}

	public List<BluetoothDevice> getConnectedDevices() {
		return connectedDevices;
	}

	/**
	 * Replacing the list starts a connection attempt at once.
	 */
	public void setConnectedDevices(List<BluetoothDevice> _connectedDevices) {
		connectedDevices = _connectedDevices;
		connectingDevices();
	}

	/**
	 * connectedDevices must be non-null here. The loop stops right after the one removal, so it
	 * never keeps iterating a list it has changed, and the next candidate is then tried.
	 */
	public void removeConnectedDevices(String address) {
		if (connectedDevices.size() > 0) {
			for (BluetoothDevice device : connectedDevices) {
				if (device.getAddress().equals(address)) {
					connectedDevices.remove(device);
					break;
				}
			}
		}
		connectingDevices();
	}

	/**
	 * Does nothing while a band is connected or when no candidates are left. Example: for [phone,
	 * earbuds, band], the phone is removed, which calls back into this method; the earbuds go the
	 * same way, and the band then gets connectToHealthset. Any exception ends the attempt quietly.
	 */
	private void connectingDevices() {
		try {
			if (!healthset.isHealthsetConnected() && connectedDevices.size() > 0) {
				// The loop runs over a copy because removeConnectedDevices changes
				// connectedDevices. The first device whose name contains "pribenixOn" is tried, and
				// earlier ones are removed.
				List<BluetoothDevice> tempDevices = new ArrayList<BluetoothDevice>();
				tempDevices.addAll(connectedDevices);
				for (BluetoothDevice device : tempDevices) {
					if (device.getName() != null && device.getName().contains("pribenixOn")) {
						connectToHealthset(device.getAddress());
						break;
					} else {
						// this call goes on with the devices left
						removeConnectedDevices(device.getAddress());
						break;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A null intent means the system restarted the service, and it is handled as a start. Because
	 * of the notification check, repeated start commands do nothing while a workout runs.
	 * START_NOT_STICKY asks the system not to recreate the service on its own after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction().equals(START_FOREGROUND)) {
			if (notification == null) {
				startWorkout();

				// filled here before the worker, which updates the field's notification, sees it
				Notification notification = new Notification();
				notification.icon = R.drawable.shortcut;
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

				// Test workout types let the goal object fill in the notification. Other types
				// show either goal progress or the heart rate zone label.
				if (CodeUtils.isWorkoutTypeTest(goal.getGoalWorkoutType())) {
					goal.updateNotification(notification, getCurrentWorkout());
				} else {
					// For goals other than heart rate, the title reads like "<goal_percent> 40%
					// <goal_achieve>" and the text is the formatted elapsed time.
					if (workout.getGoalType() != CodeUtils.GOAL_TYPE_HEART_RATE) {
						WorkoutManager wm = new WorkoutManager(WorkoutTracker.this);
						int iPercent = wm
								.getGoalPercent(workout);

						String[] sTime = wm.getFormatValue(
								WorkoutManager.WorkoutVal.time, workout);

						PendingIntent pending = goal
								.getGoalNotificationIntent();
						notification.setLatestEventInfo(
								PribenixOnApplication.getInstance(), PribenixOnApplication
										.getInstance()
										.getString(R.string.goal_percent)
										+ " "
										+ iPercent
										+ "% "
										+ PribenixOnApplication.getInstance()
												.getString(R.string.goal_achieve),
								sTime[0], pending);
						notification.contentIntent = pending;
					} else {

						// Heart rate goals show the label at the profile's zone-text index in the
						// type_of_heart_rate_zone array instead of a percentage.
						WorkoutManager wm = new WorkoutManager(WorkoutTracker.this);
						String[] sTime = wm.getFormatValue(
								WorkoutManager.WorkoutVal.time, workout);

						String[] exerciseType = getResources().getStringArray(
								R.array.type_of_heart_rate_zone);

						PendingIntent pending = goal
								.getGoalNotificationIntent();
						notification
								.setLatestEventInfo(
										PribenixOnApplication.getInstance(),
										exerciseType[profile
												.getHeartRateZoneTextIndex()],
										sTime[0], pending);
						notification.contentIntent = pending;
					}
				}

				// Goes foreground before the field is set. Once the field is set, poll starts
				// refreshing this same notification.
				startForeground(NOTIFICATION_ID, notification);
				this.notification = notification;

				// A partial wake lock keeps the CPU running so the worker keeps polling with the
				// screen off. It is released by stopWorkout, STOP_SERVICE or onDestroy.
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						WorkoutTracker.class.getSimpleName());
				wakeLock.acquire();
			}
		} else if (intent.getAction().equals(STOP_FOREGROUND)) {
			stopForeground(true);
		} else if (intent.getAction().equals(STOP_SERVICE)) {
			Log.v(TAG, "WorkoutTracker onStartCommand() STOP_SERVICE");

			// The lock is released only once, because the field is set to null right after.
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}

			stopForeground(true);
			stopSelf();
			notification = null;

			// remove workout id from preferences to force a new instance to be
			// created
			SharedPreferences prefs = getSharedPreferences(
					WORKOUT_TRACKER_PREFS, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(WORKOUT_ID);
			editor.commit();
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Releases the speech manager, the band interface, the receiver and the profile proxies. The
	 * worker is only flagged done and not interrupted, so its thread ends after its current sleep.
	 */
	@Override
	public void onDestroy() {
		Log.v(TAG, "WorkoutTracker onDestroy()");

		speechManager.close();
		speechManager = null;

		healthset.shutdown();
		healthset.unregisterListener(this);
		healthset = null;

		if (worker != null) {
			worker.done = true;
			worker = null;
		}
		thread = null;

		if (notification != null) {
			stopForeground(true);
			stopSelf();
			notification = null;
		}

		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		unregisterReceiver(bluetoothState);

		// Profile proxies exist only from API 11 on, the same condition under which onCreate asked
		// for them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mBluetoothAdapter != null) {
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET,
					mBluetoothHeadset);
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP,
					mBluetoothA2dp);
		}

		super.onDestroy();
	}

	public void clearWorkout() {
		setWorkout(new Workout());
	}

	/**
	 * Records the address first, so that a timeout reported while paused can drop this device. It
	 * returns what the band interface's connect call returns.
	 */
	public boolean connectToHealthset(String deviceId) {
		healthsetDeviceId = deviceId;
		// a stop without a band unregistered the tracker; it hears this band again
		healthset.registerListener(this, Looper.getMainLooper());
		return healthset.connectToHealthset(deviceId);
	}

	/**
	 * Clearing the address stops a later timeout from being read as a failed attempt on this
	 * device.
	 */
	public boolean disconnectFromHealthset() {
		healthsetDeviceId = null;
		Log.d("devtrace", "disconnectFromHealthset");
		return healthset.disconnectFromHealthset();
	}

	/**
	 * Resets the counters and clock fields, reloads the flags, restores the goal and workout if
	 * the service was restarted, fills in a new workout, and then either waits for the band or
	 * starts the clock at once. It runs only from onStartCommand.
	 */
	private void startWorkout() {
		profile = PribenixOnApplication.getInstance().getCurrentProfile();

		// Zeroing this makes poll send its first band request on its first pass.
		lastHealthsetUpdate = 0;
		numSamples = 0;
		spmSamples = 0;
		numSpeedSamples = 0;
		numElevationSamples = 0;
		cumulativeCadence = 0;
		cumulativeElevation = 0;
		cumulativeSpeed = 0;
		cumulativeCalorie = 0;
		cumulativeDistance = 0;
		preparedAt = System.currentTimeMillis();
		_previousTime = 0;

		gpsLatitude = 0;
		gpsLongitude = 0;
		gpsAltitude = 0;
		gpsTimestamp = null;
		lastHeartrateZone = -2;
		calorieManager = null;
		heartrateManager = new HeartrateManager();

		// Setting Running now makes the worker use the one-second sleep once the interrupt below
		// wakes it.
		state = State.Running;

		// genereate default values unless they are set by explicit intent
		// action
		SharedPreferences prefs = this.getSharedPreferences(
				WORKOUT_TRACKER_PREFS, Context.MODE_PRIVATE);
		// The public startWorkout has just saved these values; after a restart they are the last
		// saved ones.
		useGPS = prefs.getBoolean(USE_GPS, true);
		useHealthset = prefs.getBoolean(USE_HEALTHSET, true);

		// BPM STEP METER
		if (profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_CYCLING
				|| profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_MOUNTAIN_BIKING) {
			// Cycling and mountain biking keep the latest GPS sample in a holder, so the band
			// handler can use GPS values for calories, distance and speed.
			if (gpsDataBackup == null) {
				gpsDataBackup = new GPSDataBackup();
			}
		}

		// 목표설정화면에서 입력한 목표값 및 목표유형을 불러온다.
		if (goal == null) {
			// goal is null only when the public startWorkout did not run first in this instance,
			// for example after a restart. Then the goal type and workout id are read back; both
			// default to 0.
			int goalType = prefs.getInt(WORKOUT_GOAL, 0);
			goal = WorkoutType.getWorkoutType(goalType);

			int workoutId = prefs.getInt(WORKOUT_ID, 0);
			Dao<Workout, Integer> workoutDao = PribenixOnApplication.getInstance()
					.getDatabaseHelper().getWorkoutDao();
			try {
				// A failed query leaves the workout as it was. A lookup that finds no row leaves
				// it null, and a new Workout is made below.
				setWorkout(workoutDao.queryForId(workoutId));
			} catch (SQLException e) {
			}

			if (workout == null) {
				setWorkout(new Workout());
			}
		}

		// Id 0 marks a workout not yet saved, which gets a start event, start time, user, type and
		// the goals from the profile. A restored workout keeps its own values.
		if (workout.getWorkoutId() == 0) {
			workout.addWorkoutEvent(new WorkoutEvent(getCurrentWorkout(),
					WorkoutEvent.Type.Start));
			workout.setStartTime(new Date());
			workout.setUserId(profile.getUser().getId());
			workout.setType(goal.getGoalWorkoutType());
			workout.setHeartRateZoneIndex(profile.getHeartRateZoneIndex()); // 심박존 가져옴
			workout.setGoalTime(profile.getGoalTime());
			workout.setGoalDistance(profile.getGoalDistance());
			workout.setGoalCalories(profile.getGoalCalories());
			workout.setGoalType(profile.getCurrentGoalType());
			workout.setMeasureUnit(profile.getMeasureUnit());
			workout.setProfileHeartrate(heartrateManager.profileHeartrate);
		}

		goal.onWorkoutStarted();

		// The saver is stopped again in stopWorkout.
		saver = WorkoutSaver.startTrackingWorkout(workout, this);

		// With a band, the clock does not start yet. The dialog is shown, the profile is sent, and
		// onHealthsetSetParametersComplete then asks the band to begin; onHealthsetWorkoutStarted
		// sets workoutStarted, and the first confirmed in-ear reading sets startedAt. If none of
		// this happens within 10 s, poll starts the clock itself.
		if (useHealthset && healthset.isHealthsetConnected()) {
			workout.setHealthsetConnected(1);

			Intent i = new Intent(ACTION_DIALOG_INFO);
			i.putExtra("VISIBLE", true);
			sendBroadcast(i);
			setHealthsetParams();
		} else {
			// Without a band, the clock counts from the time the workout was prepared.
			startedAt = preparedAt;
			workout.setHealthsetConnected(0);
			useHealthset = false;
			workoutStarted = true;
		}

		// Wakes the worker from its long paused sleep, so poll picks up the new workout straight
		// away.
		thread.interrupt();

		if (useGPS) {
			LocationHelper.getInstance().register(this);
		}

		if (CodeUtils.isWorkoutTypeTest(goal.getGoalWorkoutType())) {
			speechManager.playMessage(TtsType.test_beginning);
		} else {
			speechManager.playMessage(TtsType.workout_beginning);
		}
	}

	/**
	 * Ignored while a workout is already running. The choices must be saved before the intent goes
	 * out, because the private startWorkout reads them back from preferences.
	 */
	public void startWorkout(boolean useHealthset, boolean useGPS,
			WorkoutType goal) {
		if (!workoutStarted) {
			this.goal = goal;
			// Makes poll save the id of the coming workout once it has one.
			workoutIdSaved = false;

			// store the chosen settings for the service start
			SharedPreferences prefs = this.getSharedPreferences(
					WORKOUT_TRACKER_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(WORKOUT_GOAL, goal.getGoalWorkoutType());

			editor.putBoolean(USE_HEALTHSET, useHealthset);
			editor.putBoolean(USE_GPS, useGPS);

			editor.commit();

			// Start the Service
			Intent startIntent = new Intent(this, WorkoutTracker.class);
			// The start work happens in onStartCommand, so it runs as a service start that can go
			// foreground.
			startIntent.setAction(WorkoutTracker.START_FOREGROUND);
			startService(startIntent);
		}
	}

	/**
	 * Builds the band's profile map from the current profile. Age is sent in months. Any gender
	 * other than "male" is sent as FEMALE. Weight is cut to whole units before being multiplied by
	 * 10, so 70.6 becomes "700". Height is rounded, so 175.4 becomes "175". If sending fails, the
	 * band is disconnected.
	 */
	private void setHealthsetParams() {
		profile = PribenixOnApplication.getInstance().getCurrentProfile();

		Map<HealthsetWriteableParam, String> setParams = new HashMap<HealthsetWriteableParam, String>();

		setParams.put(HealthsetWriteableParam.AGE,
				Integer.toString(profile.user.getAgeInMonths()));
		setParams
				.put(HealthsetWriteableParam.GENDER, profile.user.getGender()
						.equals("male") ? HealthsetWriteableParam.MALE : HealthsetWriteableParam.FEMALE);
		setParams
				.put(HealthsetWriteableParam.WEIGHT,
						Integer.toString((int) profile.user.getWeight() * 10));
		setParams.put(HealthsetWriteableParam.HEIGHT,
				Integer.toString(Math.round(profile.user.getHeight())));
		// With no goal set yet, the activity mode "1" is sent.
		setParams.put(HealthsetWriteableParam.ACTIVITY_MODE, goal != null ? goal
				.getActivityMode().toString() : "1");
		if (goal != null
				&& !CodeUtils
						.isWorkoutTypeTest(goal.getGoalWorkoutType())) {
			if (profile.getRestingHeartrate() > 0) {
				setParams.put(HealthsetWriteableParam.HEARTRATE_REST,
						Integer.toString(profile.getRestingHeartrate()));
			}

			// Scale values are sent multiplied by 8192 and cut to an int, so 1.25 becomes "10240".
			// Values of 0 or less are left out.
			if (profile.getRunScale() > 0) {
				setParams.put(HealthsetWriteableParam.RUN_SCALE, Integer
						.toString((int) (profile.getRunScale() * 8192.0f)));
			}

			if (profile.getWalkScale() > 0) {
				setParams.put(HealthsetWriteableParam.WALK_SCALE, Integer
						.toString((int) (profile.getWalkScale() * 8192.0f)));
			}
		}

		try {
			Log.d("TEST", "devuser " + setParams.toString());
			healthset.setParameters(setParams);
		} catch (Exception e) {
			e.printStackTrace();

			healthset.disconnectFromHealthset();
		}
	}

	/**
	 * Always hides the dialog and clears the beep. Everything else runs only once the workout has
	 * really started, so a stop during the band wait does nothing more.
	 */
	public void stopWorkout() {
		Intent i = new Intent(ACTION_DIALOG_INFO);
		i.putExtra("VISIBLE", false);
		sendBroadcast(i);

		speechManager.clearBeep();

		if (workoutStarted) {

			if (CodeUtils.isWorkoutTypeTest(goal.getGoalWorkoutType())) {
				speechManager.playMessage(TtsType.test_end);
			} else {
				speechManager.playMessage(TtsType.workout_end);
			}

			// Only the last in-ear bit is reset, so the next workout needs a new pair of readings
			// before it counts as out of ear.
			outOfEarPrev = -1;
			workoutStarted = false;
			state = State.Paused;
			this.preparedAt = 0;
			this.startedAt = 0;
			this.priorElapsed = 0;

			// STOP_FOREGROUND removes the notification but keeps the service alive for bound
			// clients.
			Intent service = new Intent(this, WorkoutTracker.class);
			service.setAction(WorkoutTracker.STOP_FOREGROUND);
			startService(service);

			goal.onWorkoutStopped();

			Workout workout = getCurrentWorkout();
			workout.setStopTime(new Date());

			// Average BPM times elapsed minutes; for example 150 bpm over 1800 s gives 150 * 30 =
			// 4500.
			workout.setTotalHeartBeats((int) (workout.getAverageHeartRate() * (workout
					.getWorkoutElapsedTime() / 60)));

			workout.addWorkoutEvent(new WorkoutEvent(getCurrentWorkout(),
					WorkoutEvent.Type.Stop));
			notifyListenersOfWorkoutUpdates(WorkoutListener.WORKOUT_STOPPED);

			// The saver exists only after startWorkout has run.
			if (saver != null)
				saver.stopTrackingWorkout();

			if (gpsDataBackup != null) {
				gpsDataBackup = null;
			}

			if (useGPS) {
				LocationHelper.getInstance().unregister(this);
			}

			// The stop call is tried at most five times, with a 2 s sleep after each failure,
			// before the band session is shut down. This can hold the calling thread for about 10
			// s. After a successful stop the listener stays registered; it is removed only on an
			// exception or when no band is connected.
			if (healthset.isHealthsetConnected()) {
				int retries = 0;
				try {
					while (healthset.stopWorkout() == false) {
						// sleep for a couple seconds to allow band to catch
						// up
						Thread.sleep(2000);

						// after several failed retries, kill the band session
						if (retries > 3) {
							healthset.shutdown();
							break;
						}

						retries++;
					}
				} catch (Exception e) {
					healthset.shutdown();
					healthset.unregisterListener(this);
					e.printStackTrace();
				}
			} else {
				healthset.shutdown();
				healthset.unregisterListener(this);
			}

			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}

			// Clearing the field lets the next START_FOREGROUND build a fresh notification, and
			// stops poll from updating the old one.
			notification = null;

			// remove workout id from preferences to force a new instance to be
			// created
			SharedPreferences prefs = getSharedPreferences(
					WORKOUT_TRACKER_PREFS, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(WORKOUT_ID);
			editor.commit();
		}
	}

	/**
	 * Adds the current stretch to priorElapsed and sets startedAt to 0. Example: priorElapsed
	 * 60000 ms, and the stretch started 15000 ms ago, so priorElapsed becomes 75000.
	 */
	public void pauseWorkout() {
		if (getCurrentWorkout() != null) {
			Intent i = new Intent(ACTION_DIALOG_INFO);
			i.putExtra("VISIBLE", false);
			sendBroadcast(i);

			state = State.Paused;

			// startedAt is 0 while the clock has not started, and then nothing is added.
			if (startedAt > 0) {
				priorElapsed += (System.currentTimeMillis() - startedAt);
			}

			startedAt = 0;

			goal.onWorkoutPaused();

			if (healthset.isHealthsetConnected()) {
				try {
					healthset.pauseWorkout();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			getCurrentWorkout().addWorkoutEvent(
					new WorkoutEvent(getCurrentWorkout(),
							WorkoutEvent.Type.Pause));
			notifyListenersOfWorkoutUpdates(WorkoutListener.WORKOUT_PAUSED);
			if (!CodeUtils.isWorkoutTypeTest(goal.getGoalWorkoutType())) {
				speechManager.playMessage(TtsType.workout_pausing);
			}
		}
	}

	public boolean isWorkoutPaused() {
		return state == State.Paused;
	}

	/**
	 * Opens a new stretch from now. Earlier stretches are already in priorElapsed.
	 */
	public void resumeWorkout() {
		startedAt = System.currentTimeMillis();

		state = State.Running;

		// Ends the worker's 100 s paused sleep, so updates start again within about a second.
		thread.interrupt();

		goal.onWorkoutResumed();

		if (healthset.isHealthsetConnected()) {
			try {
				healthset.resumeWorkout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		getCurrentWorkout().addWorkoutEvent(
				new WorkoutEvent(getCurrentWorkout(), WorkoutEvent.Type.Resume));
		notifyListenersOfWorkoutUpdates(WorkoutListener.WORKOUT_RESUMED);

		if (!CodeUtils.isWorkoutTypeTest(goal.getGoalWorkoutType())) {
			speechManager.playMessage(TtsType.workout_resuming);
		}
	}

	/**
	 * A listener that is already registered keeps its existing transport, so a new looper or event
	 * mask passed here is ignored for it.
	 */
	public void registerListener(WorkoutListener listener, Looper looper,
			int eventMask) {
		synchronized (listeners) {
			WorkoutListenerTransport transport = listeners.get(listener);

			if (transport == null) {
				transport = new WorkoutListenerTransport(listener, looper,
						eventMask);
			}

			listeners.put(listener, transport);
		}
	}

	public void unregisterListener(WorkoutListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Runs on the worker thread. While a workout is prepared it may start the clock, updates
	 * elapsed time, asks the band for values, refreshes the notification, notifies listeners and
	 * saves the workout id. While idle it only resends the profile to the band every 10 s.
	 */
	private void poll() {
		int mask = 0;
		long current = System.currentTimeMillis();

		// Example: prepared at t with a band connected at start that has not begun the workout; at
		// t + 10.5 s the second test passes, the dialog is hidden, and the clock runs from now.
		// The first test covers the band path being dropped before the clock started.
		if (preparedAt > 0) {
			// Workout was started from a synchronous method call, this must
			// auto transition to start the timer when conditions are satisified
			if ((!useHealthset && !workoutStarted)
					|| (useHealthset && workout.isHealthsetConnected() && !workoutStarted && current
							- preparedAt > HEALTHSET_IDLE_POLLING_FREQUENCY)) {
				Intent i = new Intent(ACTION_DIALOG_INFO);
				i.putExtra("VISIBLE", false);
				sendBroadcast(i);

				workout.setHealthsetConnected(0);

				useHealthset = false;
				workoutStarted = true;
				startedAt = current;
			}

			// Elapsed time comes from getImmediateWorkoutTime, so it stays fixed while paused.
			// Every poll reports the elapsed time and distance bits.
			workout.setWorkoutElapsedTime(getImmediateWorkoutTime());

			mask |= WorkoutListener.WORKOUT_PARAMETER_ELAPSED_TIME;
			mask |= WorkoutListener.WORKOUT_PARAMETER_TOTAL_DISTANCE;

			// Band requests are spaced at least 3 s apart. The answers arrive in
			// onHealthsetGetParametersComplete on the main looper.
			if (current - lastHealthsetUpdate > HEALTHSET_POLLING_FREQUENCY
					&& useHealthset) {
				lastHealthsetUpdate = current;

				if (healthset.isHealthsetConnected() && workoutStarted) {
					List<HealthsetReadableParam> keys = activeParams;
					try {
						healthset.getParameters(keys);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (!healthset.isHealthsetConnected()
						&& workout.isHealthsetConnected() && workoutStarted) {
					// The band was lost partway through a band workout: the service carries on
					// without it, and each listener hears of a command failure.
					Intent i = new Intent(ACTION_DIALOG_INFO);
					i.putExtra("VISIBLE", false);
					sendBroadcast(i);

					useHealthset = false;

					synchronized (listeners) {
						for (WorkoutListenerTransport transport : listeners
								.values()) {
							transport.onHealthsetCommandFailed();
						}
					}
				}
			}

			// The notification is refreshed only with the screen on, and no more often than the
			// goal allows. It is read once, as stopWorkout clears the field on the main thread.
			Notification notification = this.notification;
			// goal must be non-null here, since it is set before preparedAt becomes non-zero.
			if (pm.isScreenOn()
					&& current - lastNotificationUpdate > goal
							.getNotificationUpdateFrequency() && notification != null) {

				lastNotificationUpdate = current;

				// For test types, the notification is posted again only when updateNotification
				// returns true.
				if (CodeUtils.isWorkoutTypeTest(goal.getGoalWorkoutType())) {
					if (goal.updateNotification(notification,
							getCurrentWorkout())) {
						startForeground(NOTIFICATION_ID, notification);
					}
				} else {
					// Unlike onStartCommand, these updates put the elapsed time, as h:m:s text, in
					// the title and the goal percent in the content text.
					if (workout.getGoalType() != CodeUtils.GOAL_TYPE_HEART_RATE) {
						WorkoutManager wm = new WorkoutManager(WorkoutTracker.this);
						int iPercent = wm.getGoalPercent(workout);
						String sTime = WorkoutUtils
								.changeSecondsToTime(workout
										.getWorkoutElapsedTime());

						PendingIntent pending = goal
								.getGoalNotificationIntent();
						notification.setLatestEventInfo(
								PribenixOnApplication.getInstance(),
								sTime,
								PribenixOnApplication.getInstance()
										.getString(R.string.goal_percent)
										+ " "
										+ iPercent
										+ "% "
										+ PribenixOnApplication.getInstance()
												.getString(R.string.goal_achieve),
								pending);
					} else {
						String sTime = WorkoutUtils
								.changeSecondsToTime(workout
										.getWorkoutElapsedTime());
						String[] exerciseType = getResources().getStringArray(
								R.array.type_of_heart_rate_zone);

						PendingIntent pending = goal
								.getGoalNotificationIntent();
						notification
								.setLatestEventInfo(
										PribenixOnApplication.getInstance(),
										sTime,
										exerciseType[profile
												.getHeartRateZoneTextIndex()],
										pending);
					}
					// Calling startForeground again with the same id replaces the posted
					// notification.
					startForeground(NOTIFICATION_ID, notification);
				}
			}

			// mask always holds the two bits set above, so listeners hear from every prepared
			// poll.
			if (mask != 0) {
				notifyListenersOfWorkoutUpdates(mask);
			}

			// save workout id in case service is restarted
			if (workout.getWorkoutId() != 0 && !workoutIdSaved) {
				// The id is written once, after it becomes non-zero, so a restarted service
				// reloads this same workout in startWorkout.
				SharedPreferences prefs = getSharedPreferences(
						WORKOUT_TRACKER_PREFS, MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(WORKOUT_ID, workout.getWorkoutId());
				editor.commit();
				workoutIdSaved = true;
			}
		} else {
			// while idle, periodically resend the profile parameters to a
			// connected healthset
			if (current - lastHealthsetUpdate > HEALTHSET_IDLE_POLLING_FREQUENCY
					&& useHealthset) {
				lastHealthsetUpdate = current;
				if (healthset.isHealthsetConnected()) {
					setHealthsetParams();
				}
			}
		}
	}

	/**
	 * Last elapsed seconds worked out while running. It is returned unchanged while paused and set
	 * to 0 by startWorkout.
	 */
	private int _previousTime = 0;

	/**
	 * Returns whole seconds: the earlier stretches plus the current one. Example: priorElapsed
	 * 65000 ms and 4500 ms since startedAt give 69500 / 1000 = 69.
	 */
	private int getImmediateWorkoutTime() {
		int seconds = 0;

		if (startedAt == 0) {
			// this implies the user has paused the run, so the time to be
			// displayed should be the
			// elapsed time unless no workout data has been recorded, in which
			// case 0 is returned.
			seconds = _previousTime;
		} else {
			long delta = System.currentTimeMillis() - startedAt;

			seconds = (int) ((priorElapsed + delta) / 1000);
			_previousTime = seconds;
		}

		return seconds;
	}

	/**
	 * Each transport gets only the overlap of its mask with the event bits. A listener that asked
	 * only for elapsed time gets just that bit from a poll that reports elapsed time and distance.
	 */
	private void notifyListenersOfWorkoutUpdates(int eventMask) {
		synchronized (listeners) {
			for (WorkoutListenerTransport transport : listeners.values()) {
				if ((transport.eventMask & eventMask) != 0) {
					transport
							.onWorkoutUpdated(transport.eventMask & eventMask);
				}
			}
		}
	}

	/**
	 * Static class, so the thread holds only the tracker reference it was given. onDestroy ends
	 * the loop through done.
	 */
	private static class WorkoutTrackerWorker implements Runnable {
		WorkoutTracker tracker;
		boolean done = false;

		public WorkoutTrackerWorker(WorkoutTracker owner) {
			tracker = owner;
		}

		public void run() {
			// Gives the worker thread a Looper, which Handler construction on this thread needs.
			Looper.prepare();

			while (!done) {
				long interval = 0;
				tracker.poll();

				// interval starts at 0 each pass, so a paused worker sleeps 100 s and a running
				// one sleeps 1 s.
				switch (tracker.state) {
				case Paused:
					interval = interval == 0 ? HEALTHSET_IDLE_FREQUENCY
							: interval;
					break;
				case Running:
					interval = HEALTHSET_POLLING_INTERVAL;
					break;
				default:
					break;
				}

				// An interrupt just ends the sleep early, and the loop polls again at once.
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Bound clients in this process get the service object itself through getService.
	 */
	public class WorkoutTrackerBinder extends Binder {
		public WorkoutTracker getService() {
			return WorkoutTracker.this;
		}
	}

	/**
	 * Moves each callback onto the listener's looper by a Handler message. The message type picks
	 * the WorkoutListener method, and arg1 or obj carries its argument.
	 */
	private class WorkoutListenerTransport {
		private static final int TYPE_WORKOUT_UPDATED = 0;
		private static final int TYPE_HEALTHSET_CONNECTED = 1;
		private static final int TYPE_HEALTHSET_DISCONNECTED = 2;
		private static final int TYPE_HEALTHSET_COMMAND_FAILED = 3;

		private final Handler listenerHandler;

		private WorkoutListener listener;
		private int eventMask;

		public WorkoutListenerTransport(WorkoutListener listener,
				Looper looper, int eventMask) {
			this.eventMask = eventMask;
			this.listener = listener;

			// With no looper given, the Handler binds to the looper of the thread that calls
			// registerListener, and that thread must have one.
			if (looper == null) {
				this.listenerHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						_handleMessage(msg);
					}
				};
			} else {
				this.listenerHandler = new Handler(looper) {
					@Override
					public void handleMessage(Message msg) {
						_handleMessage(msg);
					}
				};
			}
		}

		public void onWorkoutUpdated(int mask) {
			Message msg = Message.obtain();
			msg.what = TYPE_WORKOUT_UPDATED;
			msg.arg1 = mask;
			this.listenerHandler.sendMessage(msg);
		}

		public void onHealthsetConnected(String deviceId) {
			Message msg = Message.obtain();
			msg.what = TYPE_HEALTHSET_CONNECTED;
			msg.obj = deviceId;
			this.listenerHandler.sendMessage(msg);
		}

		public void onHealthsetDisconnected() {
			Message msg = Message.obtain();
			msg.what = TYPE_HEALTHSET_DISCONNECTED;
			this.listenerHandler.sendMessage(msg);
		}

		public void onHealthsetCommandFailed() {
			Message msg = Message.obtain();
			msg.what = TYPE_HEALTHSET_COMMAND_FAILED;
			this.listenerHandler.sendMessage(msg);
		}

		/**
		 * Runs on the listener's looper, never on the thread that raised the event.
		 */
		protected void _handleMessage(Message msg) {
			switch (msg.what) {
			case TYPE_WORKOUT_UPDATED:
				listener.workoutDataChanged(msg.arg1);
				break;
			case TYPE_HEALTHSET_CONNECTED:
				listener.healthsetConnected((String) msg.obj);
				break;
			case TYPE_HEALTHSET_DISCONNECTED:
				listener.healthsetDisconnected();
				break;
			case TYPE_HEALTHSET_COMMAND_FAILED:
				listener.healthsetCommandFailed();
				break;
			}
		}
	}

	/**
	 * Makes a new interface and registers again after onDestroy has set the field to null.
	 */
	public HealthsetInterface getHealthset() {
		if (healthset == null) {
			healthset = HealthsetInterface.getInstance(PribenixOnApplication
					.getInstance());
			healthset.registerListener(this, Looper.getMainLooper());
		}

		return healthset;
	}

	/**
	 * Saves the address for the pre-Honeycomb start-up path. It waits 2 s before sending the
	 * profile and telling listeners; the Handler is made on the main looper this callback runs on.
	 */
	@Override
	public void onHealthsetConnected(final String deviceId) {
		SharedPreferences prefs = this.getSharedPreferences(
				WORKOUT_TRACKER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(HEALTHSET_ID, deviceId);
		editor.commit();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setHealthsetParams();

				synchronized (listeners) {
					for (WorkoutListenerTransport transport : listeners
							.values()) {
						transport.onHealthsetConnected(deviceId);
					}
				}
			}
		}, 2000);
	}

	@Override
	public void onHealthsetDisconnected() {
		synchronized (listeners) {
			for (WorkoutListenerTransport transport : listeners.values()) {
				transport.onHealthsetDisconnected();
			}
		}
	}

	/**
	 * Only a prepared workout makes the band start, one second after the profile is accepted. The
	 * band answers with onHealthsetWorkoutStarted. An idle resend does nothing more.
	 */
	@Override
	public void onHealthsetSetParametersComplete() {
		if (preparedAt > 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						healthset.startWorkout();
					} catch (NoHealthsetConnected e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, 1000);
		}
	}

	/**
	 * Last two IN_EAR bits, newest first, where -1 means no reading yet. Together they make a
	 * value count only after two matching readings in a row.
	 */
	int outOfEarPrev = -1;
	int outOfEarPrevBefore = -1;
	int sensorid = -1;

	/**
	 * Each band reply first passes an in-ear check. Only while the band is in the ear does it
	 * become one SensorData sample plus workout updates, with cycling modes taking calories,
	 * distance and speed from the GPS sample instead.
	 */
	@Override
	public void onHealthsetGetParametersComplete(
			Map<HealthsetReadableParam, String> params) {
		Log.d("TEST", "devuser " + params.toString());
		String value;
		int intValue;

		value = params.get(HealthsetReadableParam.IN_EAR);
		intValue = Integer.parseInt(value);
		int outOfEar;

		// Only bit 0 of IN_EAR is used; 1 means out of ear.
		outOfEar = (byte) (intValue & 0x01);

		if (outOfEar == 1) {// 반드시 2번 연속 들어와야 인식한다.
			// Readings 0, 1, 1, 1 send the out-of-ear broadcast once, on the second 1, and a third
			// 1 sends nothing. Every reading of 1 returns without recording a sample.
			if (outOfEarPrev == 1 && outOfEarPrevBefore != 1) {
				Intent i = new Intent(ACTION_OUTOFEAR_INFO);
				i.putExtra("InEar", false);
				sendBroadcast(i);
			}

			outOfEarPrevBefore = outOfEarPrev;
			outOfEarPrev = outOfEar;
			return;
		} else if (outOfEar == 0 && outOfEarPrev == 0
				&& outOfEarPrevBefore != 0) {
			// in-ear confirmed by two consecutive readings
			if (!workout.isInEar()) {
				// The first in-ear confirmation of a workout starts the clock and resets its start
				// time. Later ones only send the in-ear broadcast.
				workout.setInEar(true);

				Intent i = new Intent(ACTION_DIALOG_INFO);
				i.putExtra("VISIBLE", false);
				sendBroadcast(i);
				startedAt = System.currentTimeMillis();
				workout.setStartTime(new Date());
			}

			Intent i = new Intent(ACTION_OUTOFEAR_INFO);
			i.putExtra("InEar", true);
			sendBroadcast(i);
		} else if (outOfEar != 0 || outOfEarPrev != 0) {
			// Reached for a single 0 after a 1, or the first 0 ever. The bits are shifted and
			// nothing is recorded until a second 0 arrives.
			Log.d(TAG, "inear but diagnosis");
			outOfEarPrevBefore = outOfEarPrev;
			outOfEarPrev = outOfEar;
			return;
		}

		// Here the reading is 0 and the one before was 0, whether this is the confirming pair or a
		// steady in-ear run, so the sample is recorded.
		outOfEarPrevBefore = outOfEarPrev;
		outOfEarPrev = outOfEar;

		int mask = 0;

		SensorData sensorData = new SensorData(getCurrentWorkout());

		// The duration is the clock's elapsed seconds when the reply arrives.
		sensorData.setDuration(getImmediateWorkoutTime());
		sensorData.setRecordedAt(new Date());

		// IN_EAR is handled above and falls to the default case here.
		for (HealthsetReadableParam param : params.keySet()) {
			value = params.get(param);
			intValue = Integer.parseInt(value);

			switch (param) {

			case BPM_AVERAGE:
				mask |= WorkoutListener.WORKOUT_PARAMETER_HEART_RATE_AVG;
				sensorData.setBpmav(intValue);
				workout.setAverageHeartRate(intValue);

				break;
			case BPM_PERCENT_MAX:
				mask |= WorkoutListener.WORKOUT_PARAMETER_HEART_PERCENT_MAX;
				sensorData.setBpmmax(intValue);
				workout.setPercentOfMaximumHeartRate(intValue);

				break;
			case BPM:
				mask |= WorkoutListener.WORKOUT_PARAMETER_HEART_RATE;
				sensorData.setBpm(intValue);
				workout.setCurrentBPM(intValue);

				// The workout's starting minimum and maximum values decide whether the first
				// reading replaces them.
				if (intValue < workout.getMinimumHeartRate()) {
					workout.setMinimumHeartRate(intValue);
				}

				if (intValue > workout.getMaximumHeartRate()) {
					workout.setMaximumHeartRate(intValue);
				}

				// Zone tracking is skipped for test workouts.
				if (!CodeUtils
						.isWorkoutTypeTest(goal.getGoalWorkoutType())) {

					// The first BPM reading of a workout only moves the marker from -2 to -1, and
					// no zone is worked out for it.
					if (lastHeartrateZone == -2) {
						lastHeartrateZone = -1;
						break;
					}

					// For a custom zone setting, the value stays the custom marker and the BPM is
					// checked against that setting's low and high bounds. Otherwise rangeBpm maps
					// the BPM to a zone.
					int heartRateZone = (workout.getHeartRateZoneIndex() == CodeUtils.HEART_RATE_TYPE_CUSTOM) ? CodeUtils.HEART_RATE_TYPE_CUSTOM
							: heartrateManager.rangeBpm(intValue);
					int realHeartRateZone = -1;

					// Custom zone: below the low bound gives 0, up to and including the high bound
					// gives 1, above it gives 2.
					if (workout.getHeartRateZoneIndex() == CodeUtils.HEART_RATE_TYPE_CUSTOM) {
						if (intValue < heartrateManager
								.getLowBpmByZone(workout
										.getHeartRateZoneIndex())) {
							realHeartRateZone = 0;
						} else if (intValue <= heartrateManager
								.getHighBpmByZone(workout
										.getHeartRateZoneIndex())) {
							realHeartRateZone = 1;
						} else {
							realHeartRateZone = 2;
						}
					} else {
						// Heart rate goal: 0, 1 or 2 for a zone below, at or above the workout's
						// zone index. Other goals use only the red zone, as 4, and otherwise keep
						// -1.
						if (workout.getGoalType() == CodeUtils.GOAL_TYPE_HEART_RATE) {
							if (heartRateZone < workout.getHeartRateZoneIndex())
							{
								realHeartRateZone = 0;
							} else if (heartRateZone == workout
									.getHeartRateZoneIndex())
							{
								realHeartRateZone = 1;
							} else if (heartRateZone > workout
									.getHeartRateZoneIndex())
							{
								realHeartRateZone = 2;
							} else
							{
								realHeartRateZone = 4;
							}
						} else if (heartRateZone == CodeUtils.HEART_RATE_TYPE_RED_ZONE) {
							realHeartRateZone = 4;
						}
					}

					// Example with a heart rate goal on zone 3: after the skipped first reading, a
					// zone 3 reading gives class 1, and since the previous class was -1 no event
					// is written. A following zone 4 reading gives class 2, so an "H" event is
					// written. Class 4 always writes a "W" event when the class changes.
					if (lastHeartrateZone != realHeartRateZone) {
						if ((workout.getGoalType() == CodeUtils.GOAL_TYPE_HEART_RATE && lastHeartrateZone != -1)
								|| realHeartRateZone == 4) {

							List<SensorData> sensorDatas = workout
									.getStagedSensorData();
							// The event's sensor id is one past the id of the last staged sample,
							// because this reading's sample is added only after the loop.
							int sensordataid = sensorDatas.get(
									sensorDatas.size() - 1).getId();
							String _eventCode = null;

							if (realHeartRateZone == 4) {
								_eventCode = "W";
							} else if (realHeartRateZone == 2
									|| lastHeartrateZone == 2) {// 심박 금지존 이탈후,
																// 금지존 진입, 추천[H]
								_eventCode = "H";
							} else if (realHeartRateZone == 0
									|| lastHeartrateZone == 0) {// 러닝모드 : 심박
																// 하한치 이탈후,
																// 구간 재진입, 추천[L]
								_eventCode = "L";
							}

							HeartrateReading hr = new HeartrateReading();
							hr.setWorkoutId(getCurrentWorkout().getWorkoutId());
							// The event holds the BPM, the zone from rangeBpm or the custom
							// marker, the distance so far and the last GPS position.
							hr.setSensorId(sensordataid + 1);
							hr.setBpm(intValue);
							hr.setHeartrate(heartRateZone);
							hr.setDist(workout.getDistanceInMiles());
							hr.setLatitude(gpsLatitude);
							hr.setLongitude(gpsLongitude);
							hr.setAltitude(gpsAltitude);
							hr.setEventcode(_eventCode);

							// createOrUpdate writes the reading through the database helper, and a
							// failed write is ignored.
							try {
								PribenixOnApplication.getInstance()
										.getDatabaseHelper()
										.getHeartrateReadingDao()
										.createOrUpdate(hr);
							} catch (Exception e) {
							}
						}
						// The class is stored only when it changes, so the event test above
						// compares against the last different class.
						lastHeartrateZone = realHeartRateZone;
					}
				}
				break;
			case CALORIES:
				// In cycling modes the band's calories are not used. The GPS sample's values fill
				// the band sample, if one exists yet, and the workout keeps the GPS totals.
				if ((profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_CYCLING || profile
						.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_MOUNTAIN_BIKING)) {
					if (gpsDataBackup != null && gpsDataBackup.sensorData != null) {
						mask |= WorkoutListener.WORKOUT_PARAMETER_CALORIES;

						sensorData.setCal(gpsDataBackup.sensorData.getCal());
					}
				} else {
					mask |= WorkoutListener.WORKOUT_PARAMETER_CALORIES;
					workout.setCurrentCalories(intValue);
					sensorData.setCal(intValue);
				}

				break;
			case CALORIE_RATE:
				if ((profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_CYCLING || profile
						.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_MOUNTAIN_BIKING)) {
					if (gpsDataBackup != null && gpsDataBackup.sensorData != null) {
						mask |= WorkoutListener.WORKOUT_PARAMETER_CALORIES_RATE;

						sensorData.setCalr(gpsDataBackup.sensorData.getCalr());
					}
				} else {
					mask |= WorkoutListener.WORKOUT_PARAMETER_CALORIES_RATE;
					workout.setCurrentCalorieRate(intValue);
					sensorData.setCalr(intValue);
				}
				break;
			case DISTANCE: // 거리
				if ((profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_CYCLING || profile
						.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_MOUNTAIN_BIKING)) {
					if (gpsDataBackup != null && gpsDataBackup.sensorData != null) {
						mask |= WorkoutListener.WORKOUT_PARAMETER_TOTAL_DISTANCE;

						sensorData.setDist(gpsDataBackup.sensorData.getDist());
					}
				} else {
					// The band sends whole meters. The workout field named in miles holds the
					// profile's unit: 2500 gives 2.5 km, or 1.55 in miles mode.
					mask |= WorkoutListener.WORKOUT_PARAMETER_TOTAL_DISTANCE;

					float distanceInMiles = 0f;

					if (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
						distanceInMiles = intValue * 0.001F;
					} else {
						distanceInMiles = intValue * 0.000621F;
					}

					sensorData.setDist(intValue);
					workout.setDistanceInMiles(distanceInMiles);
					// The band's total replaces the running distance rather than adding to it.
					cumulativeDistance = distanceInMiles;
				}
				break;
			case SPEED_MILES_PER_HOUR: // 페이스
										// 초로 바꾸기
				if ((profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_CYCLING || profile
						.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_MOUNTAIN_BIKING)) {
					if (gpsDataBackup != null && gpsDataBackup.sensorData != null) {
						mask |= WorkoutListener.WORKOUT_PARAMETER_PACE;
						Log.d("dev", "SPEED_MILES_PER_HOUR / " + intValue);
						sensorData.setMph(gpsDataBackup.sensorData.getMph());
					}
				} else {
					mask |= WorkoutListener.WORKOUT_PARAMETER_PACE;
					Log.d("dev", "SPEED_MILES_PER_HOUR / " + intValue);

					// The band sends speed in thousandths of a mile per hour; 6500 gives 6.5 mph.
					float fSpeed = (float) ((intValue) * 0.001); // miles per hour

					// In km mode 6.5 mph becomes about 10.46 km/h, stored as 10460, and the pace
					// becomes 3600 / 10.46, about 344 seconds per km.
					if (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
						fSpeed = fSpeed
								* 1.609344F;
					}

					sensorData.setMph((int) (1000 * fSpeed));
					if (fSpeed < workout.getMinSpeed()) {
						workout.setMinSpeed(fSpeed);
					}

					if (fSpeed > workout.getMaxSpeed()) {
						workout.setMaxSpeed(fSpeed);
					}

					// The average divides this sum by the band speed count.
					cumulativeSpeed += fSpeed;
					++numSpeedSamples;
					workout.setAverageSpeed((float) (cumulativeSpeed / (float) numSpeedSamples));

					// A zero reading gives pace 0 instead of dividing by zero.
					workout.setCurrentPace((intValue == 0) ? 0
							: (int) ((3600f / fSpeed)));
					workout.setAveragePace((cumulativeSpeed == 0) ? 0
							: (int) (3600 / (cumulativeSpeed / numSpeedSamples)));
				}
				break;
			case SPM:
				mask |= WorkoutListener.WORKOUT_PARAMETER_STEPS_PER_MINUTE;
				sensorData.setSpm(intValue);
				workout.setCurrentCadence(intValue);

				if (intValue < workout.getMinCadence()) {
					workout.setMinCadence(intValue);
				}

				if (intValue > workout.getMaxCadence()) {
					workout.setMaxCadence(intValue);
				}

				// Example: cadence readings 160 and 170 give an average of 330 / 2 = 165.
				++spmSamples;
				cumulativeCadence += intValue;
				workout.setAverageCadence((int) (cumulativeCadence / (float) spmSamples));

				break;
			case VO2_MAX:
				mask |= WorkoutListener.WORKOUT_PARAMETER_VO2_MAX;
				workout.setVo2Max(intValue);
				sensorData.setVo2Max(intValue);

				break;
			case VO2:
				mask |= WorkoutListener.WORKOUT_PARAMETER_VO2;
				sensorData.setVo2(intValue);
				break;
			default:
				break;
			}

		}

		// One sample is added per band reply. Listeners get every bit collected in the loop, even
		// a mask of 0.
		getCurrentWorkout().addSensorData(sensorData);

		notifyListenersOfWorkoutUpdates(mask);
	}

	/**
	 * Turns one GPS fix into a SensorData sample: the distance step from the last fix, speed in
	 * the profile's unit, pace, and calories from CalorieManager. onLocationChanged calls it
	 * before updating the last-fix fields.
	 */
	public void onGpsGetParametersComplete(float fSpeed, Location location,
			GPSReading reading) {

		int duration = getImmediateWorkoutTime();

		SensorData sensorData = new SensorData(getCurrentWorkout());

		sensorData.setDuration(duration);
		sensorData.setRecordedAt(new Date());

		// Counted before use, so the averages below always divide by at least 1.
		++numSamples;

		Log.d("dev",
				"===== start gps information ===============================================");
		Log.d("dev", "이전 Latitude : " + gpsLatitude + " / 이전 Logitude: "
				+ gpsLongitude);

		float deltaDistance;
		// The first fix of a workout adds no distance, because there is no earlier point.
		if (gpsTimestamp == null) {
			deltaDistance = 0;
		} else {
			float[] results = new float[2];
			Location.distanceBetween(gpsLatitude, gpsLongitude,
					(float) location.getLatitude(),
					(float) location.getLongitude(), results);
			deltaDistance = results[0];
		}

		// Kept in meters. The sample stores the whole-meter total and the workout stores it
		// converted.
		cumulativeDistance = cumulativeDistance + deltaDistance;
		sensorData.setDist((int) cumulativeDistance);// int :
														// 미터단위
														// 거리

		Log.d("dev", "지금 Latitude : " + (float) location.getLatitude()
				+ " / 지금 Logitude: " + (float) location.getLongitude());

		float resultDistance = 0;

		// 1234 m gives 1.234 in km mode and about 0.766 in miles mode.
		if (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
			resultDistance = (float) cumulativeDistance
					* 0.001F;

			Log.d("dev", "GPS - 계산거리 (km) -> 미터 : " + deltaDistance
					+ "/ 키로미터 : " + resultDistance);
		} else {
			resultDistance = (float) cumulativeDistance
					* 0.000621F;

			Log.d("dev", "GPS - 계산거리 (mile) -> 미터 : " + deltaDistance
					+ "/ 마일 : " + resultDistance);
		}
		workout.setDistanceInMiles(resultDistance); // float : 마일(km)단위
													// 거리

		// Speed Calculation
		if (fSpeed <= 0 && deltaDistance > 0 && gpsTimestamp != null) {
			// When the fix has no speed, it is worked out from the step. Example: 12 m over 4000
			// ms gives 12000 / 4000 = 3 m/s.
			long deltaSec = (new Date().getTime() - gpsTimestamp.getTime());
			fSpeed = (1000.0f * deltaDistance) / deltaSec; // meter/sec
		}

		float fSpeed2;

		// 3 m/s gives 10.8 km/h, stored as 10800, with a pace of 3600 / 10.8, about 333 seconds
		// per km.
		if (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
			fSpeed2 = fSpeed * 3.6F; // m/s -> km/h
		} else {
			fSpeed2 = fSpeed * 2.236936F; // m/s -> mph
		}

		int iSpeed2 = (int) (1000 * fSpeed2);

		sensorData.setMph(iSpeed2);
		if (fSpeed2 < workout.getMinSpeed()) {
			workout.setMinSpeed(fSpeed2);
		}

		if (fSpeed2 > workout.getMaxSpeed()) {
			workout.setMaxSpeed(fSpeed2);
		}

		// Average speed divides this shared sum by the GPS sample count.
		cumulativeSpeed += fSpeed2;
		workout.setAverageSpeed((float) (cumulativeSpeed / (float) numSamples));

		workout.setCurrentPace((iSpeed2 == 0) ? 0
				: (int) ((3600f / fSpeed2)));
		workout.setAveragePace((cumulativeSpeed == 0) ? 0
				: (int) (3600 / (cumulativeSpeed / numSamples)));

		// Built once per workout from the profile, with age in whole years from months / 12;
		// startWorkout clears it.
		if (calorieManager == null) {
			calorieManager = new CalorieManager(profile.getCurrentRunMode(),
					profile.getMeasureUnit(), profile.user.getGender(),
					profile.user.getHeight(), profile.user.getWeight(),
					(profile.user.getAgeInMonths() / 12));
		}
		// The calories for this fix are added to the running total.
		float realcal = calorieManager.calculateCalorie(fSpeed2, duration);

		cumulativeCalorie += realcal;
		sensorData.setCal((int) cumulativeCalorie);
		workout.setCurrentCalories((float) cumulativeCalorie);

		// The calorie rate is the average calories per GPS sample so far; 30 calories over 12
		// samples gives 2.
		sensorData.setCalr((int) (cumulativeCalorie / numSamples));
		workout.setCurrentCalorieRate((int) (cumulativeCalorie / numSamples));

		// With a band in cycling modes, the sample is only kept for the band handler, and nothing
		// is added here. Otherwise it is added and listeners get four separate updates.
		if (workout.isHealthsetConnected()
				&& (profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_CYCLING || profile
						.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_MOUNTAIN_BIKING)) {
			gpsDataBackup.sensorData = sensorData;
		} else {
			getCurrentWorkout().addSensorData(sensorData);
			notifyListenersOfWorkoutUpdates(WorkoutListener.WORKOUT_PARAMETER_TOTAL_DISTANCE);
			notifyListenersOfWorkoutUpdates(WorkoutListener.WORKOUT_PARAMETER_PACE);
			notifyListenersOfWorkoutUpdates(WorkoutListener.WORKOUT_PARAMETER_CALORIES);
			notifyListenersOfWorkoutUpdates(WorkoutListener.WORKOUT_PARAMETER_CALORIES_RATE);
		}

		Log.d("dev", "/////");
		Log.d("dev", "GPS 저장:시간 - 경과시간 (초단위) : " + duration);
		Log.d("dev", "/////");
		Log.d("dev", "GPS 저장:거리 - 거리 REAL (GPS km/mile별 거리) : " + resultDistance);
		Log.d("dev", "GPS 저장:거리 - sensordata.setDist (누계) : " + "(int)"
				+ "(" + cumulativeDistance + ")" + " = " + (int) cumulativeDistance);
		Log.d("dev", "GPS 저장:거리 - workout.setDistanceInMiles (누계) : "
				+ resultDistance);
		Log.d("dev", "/////");
		Log.d("dev", "GPS 저장:속도 - 속도 REAL (GPS 초당 미터): " + fSpeed);
		Log.d("dev", "GPS 저장:속도 - 계산 kmh / mph : " + fSpeed2);
		Log.d("dev", "GPS 저장:속도 - sensorData.setMph : " + "(int)" + "(" + fSpeed2
				+ " * 1000)" + " = " + iSpeed2);
		Log.d("dev", "GPS 저장:속도 - workout.setCurrentPace : " + "(int)"
				+ "(3600 / " + fSpeed2 + ")" + " = "
				+ workout.getCurrentPaceInSeconds());
		Log.d("dev", "/////");
		Log.d("dev", "GPS 저장:칼로리 - 칼로리 REAL : " + realcal);
		Log.d("dev", "GPS 저장:칼로리 - sensorData.setCal : "
				+ (int) cumulativeCalorie);
		Log.d("dev", "GPS 저장:칼로리 - workout.setCurrentCalories : "
				+ (float) cumulativeCalorie);

	}

	/**
	 * The band has begun the workout. The clock itself starts on the first confirmed in-ear
	 * reading, and the values are requested at once instead of waiting for poll.
	 */
	@Override
	public void onHealthsetWorkoutStarted() {
		workoutStarted = true;
		try {
			healthset.getParameters(activeParams);
		} catch (NoHealthsetConnected e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onHealthsetWorkoutPaused() {
	}

	@Override
	public void onHealthsetWorkoutResumed() {
	}

	@Override
	public void onHealthsetWorkoutStopped() {
	}

	/**
	 * A timeout while paused with an attempt pending counts as a failed connection: that device is
	 * dropped and the next candidate is tried.
	 */
	@Override
	public void onHealthsetCommandFailed(FailureType ftype) {

		Log.e(TAG, "command failed [" + ftype + "]");
		Log.d("devtrace", "onHealthsetCommandFailed");
		if (ftype == FailureType.TIMEOUT && state == State.Paused
				&& healthsetDeviceId != null) {
			String _healthsetDeviceId = healthsetDeviceId;
			healthsetDeviceId = null;
			removeConnectedDevices(_healthsetDeviceId);

		} else {
			// Otherwise the dialog is hidden. Only a NACK or timeout during a running band workout
			// drops the band; a timeout also disconnects it, and each listener hears of the
			// failure.
			Intent i = new Intent(ACTION_DIALOG_INFO);
			i.putExtra("VISIBLE", false);
			sendBroadcast(i);

			// Workout이 없거나, Workout이 recording중이 아닌경우에는 이후로 진행이 안된다.
			if ((ftype == HealthsetListener.FailureType.NACK || ftype == HealthsetListener.FailureType.TIMEOUT)
					&& workout.isHealthsetConnected() && startedAt > 0) {
				if (ftype == HealthsetListener.FailureType.TIMEOUT) {
					healthset.disconnectFromHealthset();
				}
				useHealthset = false;

				synchronized (listeners) {
					for (WorkoutListenerTransport transport : listeners
							.values()) {
						transport.onHealthsetCommandFailed();
					}
				}
			}
		}
	}

	/**
	 * Fixes are ignored while paused or once the worker is gone.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (worker != null && state != State.Paused) {
			GPSReading reading = new GPSReading(getCurrentWorkout());
			reading.setAltitude((float) location.getAltitude());
			reading.setHorizontalAccuracy(location.getAccuracy());
			reading.setId(0);
			reading.setLatitude((float) location.getLatitude());
			reading.setLongitude((float) location.getLongitude());
			reading.setSpeed(location.getSpeed());
			reading.setTimestamp(new Date());
			reading.setVerticalAccuracy(location.getAccuracy());

			// The fix's duration is the clock's elapsed seconds.
			reading.setDuration(getImmediateWorkoutTime());

			getCurrentWorkout().setLastGPSReading(reading);

			// Elevation minimum, maximum and average come from every fix taken while running.
			if (location.getAltitude() < getCurrentWorkout()
					.getMinElevation()) {
				getCurrentWorkout().setMinElevation(
						(float) location.getAltitude());
			}

			if (location.getAltitude() > getCurrentWorkout()
					.getMaxElevation()) {
				getCurrentWorkout().setMaxElevation(
						(float) location.getAltitude());
			}

			// Example: altitudes 100 m and 110 m give an average of 210 / 2 = 105 m.
			cumulativeElevation += location.getAltitude();
			getCurrentWorkout().setAverageElevation(
					(float) (cumulativeElevation / (float) ++numElevationSamples));

			notifyListenersOfWorkoutUpdates(WorkoutListener.WORKOUT_PARAMETER_LOCATION);

			// Distance, speed and calories come from GPS when no band is used, and also in cycling
			// modes with a band, where they only fill the band's samples.
			if (workout.isHealthsetConnected()
					&& (profile.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_CYCLING || profile
							.getCurrentRunMode() == CodeUtils.WORKOUT_TYPE_MOUNTAIN_BIKING)) {
				this.onGpsGetParametersComplete(location.getSpeed(), location,
						reading);

			} else if (!workout.isHealthsetConnected()) {

				this.onGpsGetParametersComplete(location.getSpeed(), location,
						reading);
			}
			reading.setReadingpoint(0);

			// The last-fix fields change only after the sample is built, so the distance step runs
			// from the previous fix to this one.
			gpsLatitude = (float) location.getLatitude();
			gpsLongitude = (float) location.getLongitude();
			gpsAltitude = (float) location.getAltitude();
			gpsTimestamp = reading.getTimestamp();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// latest GPS-derived sensor data, used while a healthset is connected in
	// run modes 5 and 6
	class GPSDataBackup {
		SensorData sensorData;
	}

	/**
	 * Created in startWorkout for cycling modes and cleared in stopWorkout.
	 */
	GPSDataBackup gpsDataBackup = null;

	/**
	 * Handles both the legacy headset action and the current one. Only devices whose names contain
	 * the band marker string count: a connect with no band connected becomes the single candidate,
	 * and a disconnect with a band connected drops it.
	 */
	BroadcastReceiver bluetoothState = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle paramBundle = intent.getExtras();
			BluetoothDevice device = (BluetoothDevice) paramBundle
					.getParcelable(BluetoothDevice.EXTRA_DEVICE);

			// The legacy action carries its state in the legacy extra key, and the current action
			// uses EXTRA_STATE.
			if (intent.getAction().equals("android.bluetooth.headset.action.STATE_CHANGED")) {
				if (device.getName() != null && device.getName().contains("pribenixOn")) {
					int state = paramBundle
							.getInt("android.bluetooth.headset.extra.STATE");

					// BLUETOOTH HEADSET PROFILE
					if (state == BluetoothHeadset.STATE_CONNECTED
							&& !getHealthset().isHealthsetConnected()) {
						Log.d("WorkoutTracker",
								"bluetoothConnected ACTION_CONNECTION_STATE_CHANGED");
						List<BluetoothDevice> connectedList = new ArrayList<BluetoothDevice>();
						connectedList.add(device);
						setConnectedDevices(connectedList);

					} else if (state == BluetoothHeadset.STATE_DISCONNECTED
							&& getHealthset().isHealthsetConnected()) {
						Log.d("WorkoutTracker",
								"bluetoothDisconnected ACTION_CONNECTION_STATE_CHANGED");
						disconnectFromHealthset();
					}
				}
			} else if (intent
					.getAction()
					.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				if (device.getName() != null && device.getName().contains("pribenixOn")) {
					int state = paramBundle.getInt(BluetoothProfile.EXTRA_STATE);

					// BLUETOOTH HEADSET PROFILE
					if (state == BluetoothHeadset.STATE_CONNECTED
							&& !getHealthset().isHealthsetConnected()) {
						Log.d("WorkoutTracker",
								"bluetoothConnected ACTION_CONNECTION_STATE_CHANGED");
						List<BluetoothDevice> connectedList = new ArrayList<BluetoothDevice>();
						connectedList.add(device);
						setConnectedDevices(connectedList);

					} else if (state == BluetoothHeadset.STATE_DISCONNECTED
							&& getHealthset().isHealthsetConnected()) {
						Log.d("WorkoutTracker",
								"bluetoothDisconnected ACTION_CONNECTION_STATE_CHANGED");
						disconnectFromHealthset();
					}
				}
			}
		}
	};

	Handler handler = new Handler();

	Runnable runnable;
	private boolean workoutIdSaved = false;

	/**
	 * Null on a device without Bluetooth. The two proxies stay null until onServiceConnected gives
	 * them, and go back to null when their service disconnects.
	 */
	BluetoothAdapter mBluetoothAdapter;
	BluetoothHeadset mBluetoothHeadset;
	BluetoothA2dp mBluetoothA2dp;
}
