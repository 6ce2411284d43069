/*
 * Drives the app's first-launch screens under Robolectric. Each test starts from AppHost.prepare,
 * builds one activity, works its views, dialogs and shadows, then checks what the screen shows and
 * what ended up in shared preferences or the profile database. Dialogs are read back through
 * ShadowAlertDialog's latest dialog. Where a click posts work, the test idles the main looper
 * before asserting.
 */
package com.pribenix.iriveron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;

import com.pribenix.iriveron.activities.FirstSetupActivity;
import com.pribenix.iriveron.activities.Intro;
import com.pribenix.iriveron.activities.WelcomeActivity;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/** The first launch: Intro, Home, FirstSetup and Welcome. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		AppHost.prepare();
	}

	@Test
	public void newInstallOpensHomeThenFirstSetupWithWelcomeOnTop() {
		// launch returns whichever activity ends up in front, so a new install must leave the
		// welcome screen above the first-setup one.
		Activity front = AppHost.launch();

		assertTrue(front instanceof WelcomeActivity);
		assertTrue(PribenixOnApplication.getSharedPreferences().getBoolean("firstsetup_call_flag", false));
		assertTrue(AppHost.visibleTexts(front).contains(front.getString(R.string.welcome_button_name)));
		// the profile made on the first launch has the locale's unit: feet, inches and pounds in en-US
		String shown = AppHost.visibleTexts(Robolectric.buildActivity(FirstSetupActivity.class).setup().get()).toString();
		// The pattern needs digits before ft and in and later digits before lb; shown is passed as
		// the message so a failure prints the texts.
		assertTrue(shown, shown.matches(".*\\d+ft\\d+in.*\\d+lb.*"));
	}

	@Test
	public void leavingTheSplashDuringItsClipEndsItsWait() {
		// Every clip is reported as 60 s long, so the splash is still inside its clip when back is
		// pressed.
		ShadowMediaPlayer.setMediaInfoProvider(clip -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		SurfaceView surface = (SurfaceView) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
		// Each surface callback the splash registered is created, then back is pressed, then the
		// surface is destroyed, the order a user leaving mid-clip produces.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			intro.onBackPressed();
			callback.surfaceDestroyed(surface.getHolder());
		}
		// Passes once no live thread has a stack frame from a nested or anonymous class of Intro,
		// whose names contain Intro$; a wait still running would show such a frame.
		AppHost.waitFor(() -> Thread.getAllStackTraces().values().stream()
				.noneMatch(stack -> Arrays.toString(stack).contains("Intro$")));
	}

	@Test
	public void welcomePagesFollowTheIndicatorAndSkipCloses() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
		// Indicator ids in page order; the loop expects the one at the page's index to be the only
		// enabled one.
		int[] indicators = { R.id.img_page1, R.id.img_page2, R.id.img_page4, R.id.img_page5,
				R.id.img_page6, R.id.img_page7, R.id.img_page8 };

		assertEquals(7, pager.getAdapter().getCount());
		for (int page = 0; page < 7; page++) {
			pager.setCurrentItem(page);
			// Idling runs the page-change work posted to the main looper before the indicators are
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < indicators.length; i++) {
				assertEquals(i == page, welcome.findViewById(indicators[i]).isEnabled());
			}
		}
		Button skip = (Button) welcome.findViewById(R.id.btn_Skip);
		// After the loop the pager sits on the last page, where the skip button must read as done.
		assertEquals(welcome.getString(R.string.welcome_done), skip.getText().toString());
		skip.performClick();
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void firstSetupListsTheProfileAndSavesTheGender() {
		FirstSetupActivity setup = Robolectric.buildActivity(FirstSetupActivity.class).setup().get();
		ListView list = (ListView) setup.findViewById(R.id.firstList);
		assertTrue(AppHost.visibleTexts(setup).containsAll(Arrays.asList(
				setup.getString(R.string.birth_txt), setup.getString(R.string.height_txt),
				setup.getString(R.string.weight_txt), setup.getString(R.string.gender_txt))));

		// Position 4 is the gender row; clicking it opens a choice dialog whose item 1 is expected
		// to pick female.
		list.performItemClick(null, 4, 4);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(1);

		// Both the stored default profile and the application's current profile must carry the
		// choice.
		assertEquals("female", Profiles.getDefaultProfile().getUser().getGender());
		assertEquals("female", PribenixOnApplication.getInstance().getCurrentProfile().getUser().getGender());
		setup.findViewById(R.id.btnSave).performClick();
		assertTrue(setup.isFinishing());
	}

	@Test
	public void setUpLaterConfirmsThenResetsTheDatabase() {
		UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
		// A non-default gender is saved first so that the reset shows as a return to male.
		profile.getUser().setGender("female");
		Profiles.insertOrUpdateProfile(profile);
		FirstSetupActivity setup = Robolectric.buildActivity(FirstSetupActivity.class).setup().get();

		setup.findViewById(R.id.btnNoSave).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The later-setup button only asks; the screen stays open until the positive button
		// confirms.
		assertFalse(setup.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(setup.isFinishing());
		// After the reset exactly one profile remains, with male as its gender.
		assertEquals(1, Profiles.getProfileCount());
		assertEquals("male", Profiles.getDefaultProfile().getUser().getGender());
	}
}
