/*
 * Persists a workout while it is recorded. The constructor starts a thread that inserts the
 * workout row and then waits on a latch that each tracker callback counts down. Each wake-up
 * inserts only the staged events, sensor samples and GPS readings added since the previous pass,
 * tracked by per-list counters. stopTrackingWorkout ends the loop after a final pass and the
 * workout is then marked loaded, while saveReceivedWorkout stores a complete workout in one
 * synchronous call.
 */
package com.pribenix.iriveron.data;

import android.os.Looper;
import android.util.Log;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.models.GPSReading;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class WorkoutSaver implements WorkoutListener {
	protected static final String TAG = WorkoutSaver.class.getSimpleName();

	/**
	 * Cleared only by stopTrackingWorkout; volatile because the saver thread reads it.
	 */
	private volatile boolean saving = true;
	/**
	 * These counters index the workout's staged lists; items below them are already in the
	 * database.
	 */
	private int gpsReadingsSeen = 0;
	private int sensorDataSeen = 0;
	private int workoutEventsSeen = 0;
	/**
	 * Replaced after every wake-up; reads and swaps happen under this object's monitor.
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	private WorkoutTracker tracker;

	private WorkoutSaver(final Workout workout, final WorkoutTracker tracker) {
		this.tracker = tracker;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// -1 minus 1 is -2, which sets every bit except the elapsed-time bit, so clock
				// ticks alone never wake the saver.
				tracker.registerListener(WorkoutSaver.this, Looper.getMainLooper(), ALL_EVENTS - WORKOUT_PARAMETER_ELAPSED_TIME);
				DatabaseHelper helper = PribenixOnApplication.getInstance().getDatabaseHelper();
				Dao<Workout, Integer> workoutDao = helper.getWorkoutDao();
				try {
					// If this insert fails the thread ends before saving anything else.
					workoutDao.create(workout);
				}catch (SQLException e) {
					e.printStackTrace();
					return;
				}
				Dao<WorkoutEvent, Integer> workoutEventDao = helper.getWorkoutEventDao();
				Dao<SensorData, Integer> sensorDataDao = helper.getSensorDataDao();
				Dao<GPSReading, Integer> gpsReadingDao = helper.getGpsReadingDao();
				helper.getHeartrateReadingDao();
				// A wake-up still pending when saving is cleared gets its pass, so a stop that comes
				// during a pass is saved too.
				while(saving || latch.getCount() == 0) {
					try {
						try {
							latch.await();
						}catch (InterruptedException e) {
						}
						// The fresh latch is installed before draining, so data staged during the
						// drain is caught either now or by the next countdown.
						synchronized (WorkoutSaver.this) {
							latch = new CountDownLatch(1);
						}
						if (workout.getStagedWorkoutEvents() != null) {
							while (workoutEventsSeen < workout.getStagedWorkoutEvents().size()) {
								WorkoutEvent event = workout.getStagedWorkoutEvents().get(workoutEventsSeen++);
								if (event.getType() == WorkoutEvent.Type.Stop) {
									// a stop replaces a pause that no resume has followed
									for (int i = workoutEventsSeen-2; i >= 0; i--) {
										WorkoutEvent test = workout.getStagedWorkoutEvents().get(i);
										if (test.getType() == WorkoutEvent.Type.Resume) {
											break;
										}
										if (test.getType() == WorkoutEvent.Type.Pause) {
											workout.getStagedWorkoutEvents().remove(test);
											// the events after it moved down by one
											workoutEventsSeen--;
											workoutEventDao.delete(test);
											break;
										}
									}
								}
								workoutEventDao.create(event);
							}
						}
						if (workout.getStagedSensorData() != null) {
							while (sensorDataSeen < workout.getStagedSensorData().size()) {
								sensorDataDao.create(workout.getStagedSensorData().get(sensorDataSeen++));
							}
						}
						if (workout.getStagedGPSReadings() != null) {
							while (gpsReadingsSeen < workout.getStagedGPSReadings().size()) {
								gpsReadingDao.create(workout.getStagedGPSReadings().get(gpsReadingsSeen++));
							}
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				try {
					workout.setWorkoutDataLoaded(true);
					workoutDao.update(workout);
				}catch (SQLException e) {
					e.printStackTrace();
				}
				Log.v(TAG, "Saver exiting");
			}
		});
		t.setName(WorkoutSaver.class.getSimpleName());
		t.start();
	}


	@Override
	public void workoutDataChanged(int event) {
		// The event code is ignored; any callback triggers a full drain of new staged data.
		synchronized (WorkoutSaver.this) {
			if (latch != null) {
				latch.countDown();
			}
		}
	}

	@Override
	public void healthsetConnected(String macAddress) {
	}

	@Override
	public void healthsetDisconnected() {
	}

	@Override
	public void healthsetCommandFailed() {
	}

	public void stopTrackingWorkout() {
		// The flag is cleared before the countdown so the woken thread sees it false after its
		// last pass instead of waiting again.
		saving = false;
		workoutDataChanged(0);
		if (tracker != null) tracker.unregisterListener(this);
		tracker = null;
	}

	public static WorkoutSaver startTrackingWorkout(Workout workout, WorkoutTracker tracker) {
		return new WorkoutSaver(workout, tracker);
	}

	/**
	 * Writes the workout row first, then its children, folding each sensor sample into the cadence
	 * and speed extremes and each GPS altitude into the elevation extremes, starting from the
	 * workout's current values; the final update stores those extremes.
	 */
	public static Workout saveReceivedWorkout(Workout workout) {
		try {
			DatabaseHelper helper = PribenixOnApplication.getInstance().getDatabaseHelper();
			Dao<Workout, Integer> workoutDao = helper.getWorkoutDao();
			workoutDao.createOrUpdate(workout);
			Dao<WorkoutEvent, Integer> workoutEventDao = helper.getWorkoutEventDao();
			Dao<SensorData, Integer> sensorDataDao = helper.getSensorDataDao();
			Dao<GPSReading, Integer> gpsReadingDao = helper.getGpsReadingDao();
			helper.getHeartrateReadingDao();
			for (WorkoutEvent event : workout.getStagedWorkoutEvents()) {
				workoutEventDao.create(event);
			}
			for (SensorData data : workout.getStagedSensorData()) {
				workout.setMaxCadence(Math.max(workout.getMaxCadence(), data.getSpm()));
				workout.setMinCadence(Math.min(workout.getMinCadence(), data.getSpm()));
				workout.setMaxSpeed(Math.max(workout.getMaxSpeed(), data.getMph()));
				workout.setMinSpeed(Math.min(workout.getMinSpeed(), data.getMph()));
				sensorDataDao.create(data);
			}
			for (GPSReading reading : workout.getStagedGPSReadings()) {
				workout.setMaxElevation(Math.max(workout.getMaxElevation(), reading.getAltitude()));
				workout.setMinElevation(Math.min(workout.getMinElevation(), reading.getAltitude()));
				gpsReadingDao.create(reading);
			}
			workoutDao.update(workout);
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return workout;
	}
}
