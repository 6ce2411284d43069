/*
 * Checks which voice clips the workout tracker's speech manager plays. It covers start, pause,
 * resume and stop in each language, the half and full calorie goal, silence when voice feedback is
 * off, players released after playing, and the out-of-ear beep timer cancelled by a new workout.
 * Every MediaPlayer's shadow is kept when the player is created. heard() idles the main looper,
 * names the players still started through the clip map built from R.raw, and clears the list.
 * setUp sets the goal before preparing the host and creating the tracker, then registers the
 * speech manager for its own events.
 */
package com.pribenix.iriveron.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.PribenixOnApplication.VoiceFeedbackLanguage;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.data.types.WorkoutType;
import com.lantelix.android.healthset.sdk.HealthsetInterface.HealthsetReadableParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/** Voice prompts as the workout tracker triggers them, with a goal of 100 calories (goal type 8) in the profile. */
@RunWith(RobolectricTestRunner.class)
public class RunModeSpeechManagerTest {
	/**
	 * Shadows of the players created since the last heard(), which empties it.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private final Map<DataSource, String> clips = new HashMap<DataSource, String>();
	private Application app;
	private WorkoutTracker tracker;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the host's part: the player knows each clip as a 0.2 s sound
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		for (Field f : R.raw.class.getFields()) {
			// This android.resource URI with the numeric id must match the data source the code
			// sets; otherwise clips.get gives null for that clip.
			clips.put(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + f.getInt(null)), f.getName());
		}
		UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
		profile.setCurrentGoalType(8);
		profile.setGoalCalories(100);
		AppHost.prepare();
		tracker = AppHost.service(WorkoutTracker.class);
		// Runs what the tracker posted while starting, before the listener is added.
		shadowOf(Looper.getMainLooper()).idle();
		// as RunInProgressActivity joins them
		tracker.registerListener(tracker.getSpeechManager(), Looper.getMainLooper(), tracker.getSpeechManager().required_events());
	}

	@After
	public void tearDown() {
		tracker.onDestroy();
	}

	private void settings(int voiceFeedback, VoiceFeedbackLanguage language) {
		// As these tests use it, 0 turns voice feedback on and 1 turns it off. The language is
		// stored by ordinal, so reordering the enum changes its stored value.
		PribenixOnApplication.getSharedPreferences().edit().putInt("setting_voice_feedback_yn", voiceFeedback)
				.putInt("setting_language", language.ordinal()).commit();
	}

	private void start() {
		tracker.startWorkout(true, true, WorkoutType.getWorkoutType(3));
		// the tracker gets the start it asked for
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The clips started since the last call, by resource name. */
	private List<String> heard() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (ShadowMediaPlayer player : players) {
			// idle() does not move the clock, so a 0.2 s clip started in this step is still
			// STARTED.
			if (player.getState() == ShadowMediaPlayer.State.STARTED) {
				names.add(clips.get(player.getDataSource()));
			}
		}
		players.clear();
		return names;
	}

	/** The band's reading, as its SDK hands it to the tracker: worn, with the calories burnt so far. */
	private List<String> heardAtCalories(int calories) {
		Map<HealthsetReadableParam, String> reading = new HashMap<HealthsetReadableParam, String>();
		// IN_EAR 0 means worn here; the last test sends 1 for out of the ear.
		reading.put(HealthsetReadableParam.IN_EAR, "0");
		reading.put(HealthsetReadableParam.DISTANCE, "0");
		reading.put(HealthsetReadableParam.CALORIES, Integer.toString(calories));
		tracker.onHealthsetGetParametersComplete(reading);
		return heard();
	}

	@Test
	public void startPauseResumeAndStopSpeakTheChosenLanguage() {
		// Rows follow the enum's ordinal order. Clips 01 to 04 answer start, pause, resume and
		// stop.
		String[][] expected = { { "kor_01", "kor_02", "kor_03", "kor_04" }, { "eng_01", "eng_02", "eng_03", "eng_04" },
				{ "jp_01", "jp_02", "jp_03", "jp_04" }, { "cn_01", "cn_02", "cn_03", "cn_04" } };
		for (VoiceFeedbackLanguage language : VoiceFeedbackLanguage.values()) {
			settings(0, language);
			List<String> names = new ArrayList<String>();
			// The same tracker starts again each round, after the previous round's stop.
			start();
			names.addAll(heard());
			tracker.pauseWorkout();
			names.addAll(heard());
			tracker.resumeWorkout();
			names.addAll(heard());
			tracker.stopWorkout();
			names.addAll(heard());
			assertEquals(language.name(), Arrays.asList(expected[language.ordinal()]), names);
		}
	}

	@Test
	public void halfAndFullGoalSpeakTheChosenLanguage() {
		settings(0, VoiceFeedbackLanguage.English);
		start();
		assertEquals(Arrays.asList("eng_01"), heard());
		// two worn readings confirm the band is in; the first data event only sets the prompts up
		heardAtCalories(0);
		assertEquals(Arrays.asList(), heardAtCalories(0));
		// 60 of the 100-calorie goal is past half, and 110 passes the goal.
		assertEquals(Arrays.asList("eng_07"), heardAtCalories(60));
		assertEquals(Arrays.asList("eng_10"), heardAtCalories(110));
	}

	@Test
	public void nothingPlaysWithVoiceFeedbackOff() {
		settings(1, VoiceFeedbackLanguage.Korean);
		start();
		tracker.pauseWorkout();
		tracker.resumeWorkout();
		List<String> names = new ArrayList<String>(heard());
		for (int calories : new int[] { 0, 0, 60, 110 }) {
			names.addAll(heardAtCalories(calories));
		}
		tracker.stopWorkout();
		names.addAll(heard());
		assertEquals(Arrays.asList(), names);
	}

	@Test
	public void eachPromptReleasesItsPlayerOnceItHasPlayed() {
		settings(0, VoiceFeedbackLanguage.English);
		start();
		tracker.pauseWorkout();
		tracker.resumeWorkout();
		// One second lets all three 0.2 s clips, from start, pause and resume, finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, players.size());
		for (ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void aNewWorkoutStopsTheOutOfEarBeepTimer() {
		settings(0, VoiceFeedbackLanguage.English);
		start();
		heardAtCalories(0);
		heardAtCalories(0);
		Map<HealthsetReadableParam, String> out = new HashMap<HealthsetReadableParam, String>();
		out.put(HealthsetReadableParam.IN_EAR, "1");
		tracker.onHealthsetGetParametersComplete(out);
		tracker.onHealthsetGetParametersComplete(out);
		shadowOf(Looper.getMainLooper()).idle();
		// The static task is taken before clearWorkout so it can still be checked afterwards.
		TimerTask beeping = RunModeSpeechManager.task;
		// TimerTask.cancel returns false for a task that is already cancelled, so the check below
		// shows clearWorkout stopped it.
		tracker.clearWorkout();
		// already cancelled
		assertFalse(beeping.cancel());
	}
}
