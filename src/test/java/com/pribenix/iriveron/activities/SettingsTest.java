/*
 * Covers the settings screen reached from Home, the measure-unit and reset dialogs, the
 * voice-feedback screen together with the speech it controls, and the beginner's guide pager.
 * Every test starts from AppHost.prepare() with the first-setup flag stored, then builds
 * activities with start(), taps list rows with clickRow, answers list dialogs with
 * chooseInLatestDialog and reads which screen was opened with started(). Results are checked in
 * the shared preferences, the database and the profiles, as well as on screen.
 */
package com.pribenix.iriveron.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.HealthsetDevice;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.data.Workout;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.utils.RunModeSpeechManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Settings, voice feedback and the beginner's guide. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The app's shared preferences, read by the tests to check what the screens stored.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		AppHost.prepare();
		prefs = PribenixOnApplication.getSharedPreferences();
		// Stores the first-setup flag before any screen is built.
		prefs.edit().putBoolean("firstsetup_call_flag", true).commit();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs whatever the activity posted during setup before the test looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Clicks a list row as a tap does, with the row's view when it is on screen. */
	private static void clickRow(ListView list, int position) {
		// The row is null when off screen; performItemClick still dispatches with the position and
		// id.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String started(Activity activity) {
		// Each call takes the next started intent off the shadow's queue, so consecutive calls see
		// successive launches, and null means nothing was started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static AlertDialog chooseInLatestDialog(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Passes no view and uses the item index as its id, enough for a dialog's single-choice
		// list.
		dialog.getListView().performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void settingsFromHomeOpenTheirScreens() {
		Activity home = start(HomeViewActivity.class, null);
		home.findViewById(R.id.btnSettings).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingViewActivity.class.getName(), intent.getComponent().getClassName());

		SettingViewActivity settings = start(SettingViewActivity.class, intent);
		ListView list = (ListView) settings.findViewById(R.id.setupmainlist);
		// Six rows; the last shows the version "1.0" and opens nothing when tapped.
		assertEquals(6, list.getCount());
		assertEquals("1.0", list.getItemAtPosition(5));
		assertEquals(settings.getString(R.string.additional_settings),
				((TextView) settings.findViewById(R.id.lblTitle)).getText().toString());

		// Rows 0 to 2 open these screens in this order; rows 3 and 4 open dialogs and are covered
		// by their own tests.
		String[] rows = { SetupVoiceFeedbackActivity.class.getName(), WelcomeActivity.class.getName(),
				BeginnersGuideActivity.class.getName() };
		for (int i = 0; i < rows.length; i++) {
			clickRow(list, i);
			assertEquals(rows[i], started(settings));
		}
		clickRow(list, 5);
		assertNull(started(settings));

		settings.findViewById(R.id.btn_gosetprofile).performClick();
		assertEquals(SetupProfileViewActivity.class.getName(), started(settings));
		settings.findViewById(R.id.btn_fitnesstest).performClick();
		assertEquals(FitnessTestActivity.class.getName(), started(settings));
		settings.findViewById(R.id.btn_history).performClick();
		assertEquals(HistoryViewActivity.class.getName(), started(settings));
		settings.findViewById(R.id.btn_home).performClick();
		assertEquals(HomeViewActivity.class.getName(), started(settings));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void measureUnitDialogSavesTheProfilesUnit() {
		SettingViewActivity settings = start(SettingViewActivity.class, null);
		ListView list = (ListView) settings.findViewById(R.id.setupmainlist);

		clickRow(list, 3);
		AlertDialog dialog = chooseInLatestDialog(1);
		// Picking an item closes the dialog and stores the unit on both the current profile and
		// the default profile.
		assertFalse(dialog.isShowing());
		assertEquals(1, PribenixOnApplication.getInstance().getCurrentProfile().getMeasureUnit());
		assertEquals(1, Profiles.getDefaultProfile().getMeasureUnit());

		// the dialog opens on the unit now set, and km goes back as well
		clickRow(list, 3);
		// The dialog's checked item reflects the stored unit, here 1.
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		chooseInLatestDialog(0);
		assertEquals(0, Profiles.getDefaultProfile().getMeasureUnit());
	}

	@Test
	public void resetAsksThenEmptiesTheDatabaseAndPreferences() throws Exception {
		DatabaseHelper db = PribenixOnApplication.getInstance().getDatabaseHelper();
		UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
		profile.setMeasureUnit(1);
		profile.getUser().setGender("female");
		Profiles.insertOrUpdateProfile(profile);
		// Seeds one workout, one device and a custom preference so the reset has something to
		// remove.
		db.getWorkoutDao().create(new Workout());
		db.getHealthsetDeviceDao().create(new HealthsetDevice());
		prefs.edit().putString("custom_min_value", "120").commit();

		SettingViewActivity settings = start(SettingViewActivity.class, null);
		clickRow((ListView) settings.findViewById(R.id.setupmainlist), 4);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.reset_all_settings_msg), shadowOf(ask).getMessage().toString());
		// nothing is touched before the answer
		assertEquals(1, db.getWorkoutDao().countOf());
		assertEquals("120", prefs.getString("custom_min_value", null));

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, db.getWorkoutDao().countOf());
		assertEquals(0, db.getHealthsetDeviceDao().countOf());
		// Reset empties workouts and devices but leaves 15 distance rows and one profile, back at
		// unit 0 and gender "male", and clears every preference.
		assertEquals(15, db.getDistanceDao().countOf());
		assertTrue(prefs.getAll().isEmpty());
		assertEquals(1, db.getUserProfileDao().countOf());
		UserProfile reset = PribenixOnApplication.getInstance().getCurrentProfile();
		assertEquals(0, reset.getMeasureUnit());
		assertEquals("male", reset.getUser().getGender());
		assertEquals("male", Profiles.getDefaultProfile().getUser().getGender());
		assertEquals(settings.getString(R.string.reset_all), ShadowToast.getTextOfLatestToast());
		// the screen is rebuilt and still works
		ListView list = (ListView) settings.findViewById(R.id.setupmainlist);
		assertEquals(6, list.getCount());
		clickRow(list, 0);
		assertEquals(SetupVoiceFeedbackActivity.class.getName(), started(settings));
	}

	@Test
	public void voiceFeedbackSettingsAreSavedShownAndSpoken() {
		List<DataSource> clips = new ArrayList<DataSource>();
		// Records every clip the player is asked to load, reporting each as a 200 ms sound.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			clips.add(ds);
			return new ShadowMediaPlayer.MediaInfo(200, 0);
		});
		SetupVoiceFeedbackActivity voice = start(SetupVoiceFeedbackActivity.class, null);
		ListView list = (ListView) voice.findViewById(R.id.voicefeedlist);
		assertEquals(voice.getString(R.string.english), subtitle(list));
		View onOff = list.getChildAt(0).findViewById(R.id.btnOnOff);
		assertEquals(R.drawable.controller_btn_on, shadowOf(onOff.getBackground()).getCreatedFromResId());

		// a tap on the row turns voice feedback off, and arms its switch
		clickRow(list, 0);
		// Stored value 1 means feedback is off; the getInt default of 0 makes sure the 1 was
		// actually written.
		assertEquals(1, prefs.getInt("setting_voice_feedback_yn", 0));
		assertEquals(R.drawable.controller_btn_off, shadowOf(onOff.getBackground()).getCreatedFromResId());
		// Built with a null argument; with feedback off its message loads no clip.
		RunModeSpeechManager speech = new RunModeSpeechManager(null);
		speech.playMessage(RunModeSpeechManager.TtsType.workout_beginning);
		assertEquals(0, clips.size());

		onOff.performClick();
		// The default of 1 proves the switch wrote 0, turning feedback back on.
		assertEquals(0, prefs.getInt("setting_voice_feedback_yn", 1));

		clickRow(list, 1);
		assertEquals(PribenixOnApplication.VoiceFeedbackLanguage.English.ordinal(),
				ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		// The chosen list index is the language's ordinal, and that ordinal is what gets stored in
		// "setting_language".
		chooseInLatestDialog(PribenixOnApplication.VoiceFeedbackLanguage.Japanese.ordinal());
		assertEquals(PribenixOnApplication.VoiceFeedbackLanguage.Japanese.ordinal(), prefs.getInt("setting_language", -1));
		assertEquals(voice.getString(R.string.japanese), subtitle(list));

		speech.playMessage(RunModeSpeechManager.TtsType.workout_beginning);
		speech.close();
		assertEquals(1, clips.size());
		// With feedback on and Japanese chosen, the beginning message loads exactly one clip, the
		// raw resource jp_01.
		assertEquals(DataSource.toDataSource("android.resource://" + voice.getPackageName() + "/" + R.raw.jp_01), clips.get(0));
	}

	private static String subtitle(ListView list) {
		// Measures and lays out the list at 480 by 800 so the rows exist and show the adapter's
		// current data before row 1's subtitle is read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return ((TextView) list.getChildAt(1).findViewById(R.id.txt_subtitle)).getText().toString();
	}

	@Test
	public void beginnersGuidePagesWithItsIndicatorAndSkipCloses() {
		BeginnersGuideActivity guide = start(BeginnersGuideActivity.class, null);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
		int[] indicators = { R.id.img_page1, R.id.img_page2, R.id.img_page3, R.id.img_page4, R.id.img_page5, R.id.img_page6 };
		TextView skip = (TextView) guide.findViewById(R.id.btn_Skip);
		assertEquals(6, pager.getAdapter().getCount());

		for (int page = 0; page < 6; page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < indicators.length; i++) {
				// On every page only the matching indicator is enabled; the skip button reads the
				// done text on the last page, index 5, and the button name on the others.
				assertEquals("page " + page + " indicator " + i, i == page, guide.findViewById(indicators[i]).isEnabled());
			}
			assertEquals(guide.getString(page == 5 ? R.string.welcome_done : R.string.welcome_button_name),
					skip.getText().toString());
		}
		assertTrue(AppHost.visibleTexts(guide).contains(guide.getString(R.string.beginners4_subcontents2)));

		pager.setCurrentItem(2);
		// Skip finishes the guide from a middle page too.
		skip.performClick();
		assertTrue(guide.isFinishing());
	}
}
