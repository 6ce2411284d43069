/*
 * Drives the social sign-in and sharing screens under Robolectric and checks what they leave in
 * the "facebook-session" preferences and in the Weibo token store. Each test builds its screens
 * from an activity and taps views. It then idles the main looper through await until the expected
 * text, visibility or toast appears. Facebook tests seed the preferences file directly through
 * signedInToFacebook, while Weibo tests write an Oauth2AccessToken through AccessTokenKeeper. The
 * share tests store a fully populated workout row with saveFullWorkout and compare the exact
 * multi-line message the summary or detail screen sends.
 */
package com.pribenix.iriveron.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.weibo.AccessTokenKeeper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/** Facebook and Weibo: signing in, the share settings and sharing a workout. */
@RunWith(RobolectricTestRunner.class)
public class SnsTest {

	/**
	 * The prepared application, used to read string resources and as the context for token writes.
	 */
	private Context app;
	/**
	 * The "facebook-session" preferences. Besides the Facebook token and account keys, the tests
	 * read the share message, the auto-share flag and the per-item share toggles from this file.
	 */
	private SharedPreferences session;

	@Before
	public void setUp() {
		// Must run before any activity is built; the context it returns opens the session file
		// below.
		app = AppHost.prepare();
		PribenixOnApplication.getSharedPreferences().edit().putBoolean("firstsetup_call_flag", true).commit();
		session = app.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
	}

	/**
	 * Reaches the sign-in screen from the profile setup button. Logging in must fill the account
	 * name later and store the account id and a default share message built from that name.
	 * Logging out must restore the generic title and remove the account keys.
	 */
	@Test
	public void facebookSignInShowsTheAccountAndLogoutShowsTheLoginAgain() throws Exception {
		SetupProfileViewActivity profile = Robolectric.buildActivity(SetupProfileViewActivity.class).setup().get();
		profile.findViewById(R.id.btnGoSetShare).performClick();
		// The screen reached from the profile button must be the sign-in screen, shown in its
		// logged-out layout.
		final Activity screen = AppHost.followStarts(profile, 2000);
		assertTrue(screen instanceof FacebookSignInBeforeActivity);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loginBefore).getVisibility());

		screen.findViewById(R.id.btnLogin).performClick();
		// The account name arrives after the login click, not during it, so the test idles until
		// the name label has text before checking anything else.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return text(screen, R.id.lblUserName).length() > 0;
			}
		});
		assertEquals("Stand-in User", text(screen, R.id.lblUserName));
		assertEquals("Facebook", text(screen, R.id.commonTopTitle));
		assertEquals(View.GONE, screen.findViewById(R.id.loginBefore).getVisibility());
		assertEquals("100000000000001", session.getString("auth_id", null));
		// The default share message is derived from the account name as "Workout update from " +
		// name + ":".
		assertEquals("Workout update from Stand-in User:", session.getString("share_msg", null));

		screen.findViewById(R.id.btnLogout).performClick();
		// Logout takes effect only after queued work runs, so the test waits for loginBefore to
		// show before checking the rest.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.loginBefore).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, screen.findViewById(R.id.loginAfter).getVisibility());
		assertEquals(screen.getString(R.string.sns_title_txt), text(screen, R.id.commonTopTitle));
		// Passes whether access_token was removed or stored empty, because the default read here
		// is the empty string.
		assertEquals("", session.getString("access_token", ""));
		// Neither key may survive logout: the share message is removed with the account rather
		// than kept.
		assertFalse(session.contains("auth_name") || session.contains("share_msg"));
	}

	/**
	 * Reaches the sign-in screen through the first row of the first-setup list and switches the
	 * service to Weibo. Login must write a valid token at once and keep it when the later
	 * user-info request fails, and logout must invalidate it.
	 */
	@Test
	public void weiboSignInKeepsItsTokenAndLogoutClearsIt() throws Exception {
		FirstSetupActivity first = Robolectric.buildActivity(FirstSetupActivity.class).setup().get();
		ListView firstList = (ListView) first.findViewById(R.id.firstList);
		// The row is clicked as a view, not through performItemClick, so the row's own click
		// listener is what starts the next screen.
		firstList.getAdapter().getView(0, null, firstList).performClick();
		final Activity screen = AppHost.followStarts(first, 2000);
		assertTrue(screen instanceof FacebookSignInBeforeActivity);

		ListView services = (ListView) screen.findViewById(R.id.lvSNS);
		// Position 1 with id 1 picks the second service row; the "Weibo" title asserted below
		// confirms which service it selected.
		services.performItemClick(services.getAdapter().getView(1, null, services), 1, 1);
		screen.findViewById(R.id.btnLogin).performClick();

		// Read right after the click, without idling: the Weibo login completes synchronously
		// here, so the store already holds a valid session with its uid.
		Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(screen);
		assertTrue(token.isSessionValid());
		assertEquals("1000000001", token.getUid());
		assertEquals("Weibo", text(screen, R.id.commonTopTitle));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loginAfter).getVisibility());
		// the user-info request has no network here: it ends in the failure toast, signed in still
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// The session must still be valid after the failed user-info request, so that failure does
		// not sign the user out.
		assertTrue(AccessTokenKeeper.readAccessToken(screen).isSessionValid());

		screen.findViewById(R.id.btnLogout).performClick();
		// Logout clears the stored token immediately; no idling is needed before this check.
		assertFalse(AccessTokenKeeper.readAccessToken(screen).isSessionValid());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loginBefore).getVisibility());
	}

	@Test
	public void anExpiredWeiboTokenSignsInAgain() throws Exception {
		Oauth2AccessToken expired = new Oauth2AccessToken();
		expired.setToken("old-weibo-token");
		// An expiry one second before now makes the stored token invalid, so the screen built next
		// must open logged out although a token exists.
		expired.setExpiresTime(System.currentTimeMillis() - 1000L);
		AccessTokenKeeper.writeAccessToken(app, expired);
		Activity screen = Robolectric.buildActivity(FacebookSignInBeforeActivity.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loginBefore).getVisibility());

		ListView services = (ListView) screen.findViewById(R.id.lvSNS);
		services.performItemClick(services.getAdapter().getView(1, null, services), 1, 1);
		screen.findViewById(R.id.btnLogin).performClick();
		// The new login replaces the expired token with a valid one.
		assertTrue(AccessTokenKeeper.readAccessToken(screen).isSessionValid());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loginAfter).getVisibility());
	}

	/**
	 * Opens the share settings, edits the message and turns off all eight items one by one. Going
	 * back must save the trimmed message. Then auto-share is toggled on and off.
	 */
	@Test
	public void shareSettingsSaveTheTrimmedMessageTheEightTogglesAndAutoShare() throws Exception {
		signedInToFacebook("Old message");
		Activity signIn = Robolectric.buildActivity(FacebookSignInBeforeActivity.class).setup().get();
		ListView lower = (ListView) signIn.findViewById(R.id.facebooklist);
		// Row 0 of the lower list opens the share settings; row 1, used at the end, is the
		// auto-share switch.
		lower.performItemClick(lower.getAdapter().getView(0, null, lower), 0, 0);
		Activity settings = AppHost.followStarts(signIn, 2000);
		assertTrue(settings instanceof FacebookShareSettingActivity);

		ListView list = (ListView) settings.findViewById(R.id.sharelist);
		EditText message = (EditText) settings.findViewById(R.id.txtMessage);
		// The field is filled from the share_msg written by signedInToFacebook.
		assertEquals("Old message", message.getText().toString());
		message.performClick();
		message.setText("  My morning run  ");
		// each row turns off its own item, in the order the shared post lists them
		String[] titles = { "Distance", "Time", "Calories", "Heart Rate", "Pace", "Speed", "Elevation", "Cadence" };
		String[] keys = PribenixOnApplication.facebookShareSetting;
		// Adapter rows 1 to 8 are the items, so the item id passed to performItemClick is row - 1.
		for (int row = 1; row <= 8; row++) {
			View view = list.getAdapter().getView(row, null, list);
			assertEquals(titles[row - 1], ((TextView) view.findViewById(R.id.lblTitle)).getText().toString());
			list.performItemClick(view, row, row - 1);
			view.findViewById(R.id.btnOnOff).performClick();
			assertEquals(R.drawable.controller_btn_off,
					shadowOf(view.findViewById(R.id.btnOnOff).getBackground()).getCreatedFromResId());
			for (int i = 0; i < keys.length; i++) {
				// After row r is turned off, the first r keys must read false and the rest still
				// true; true is the default, so an unwritten key passes. Example: after row 3,
				// Calories, keys 0 to 2 are false and keys 3 to 7 true. This needs
				// facebookShareSetting to list its keys in row order.
				assertEquals(keys[i], i >= row, session.getBoolean(keys[i], true));
			}
		}
		// Leaving the screen is what saves the message: the stored value is checked only after
		// onBackPressed, and it must have lost the surrounding spaces.
		settings.onBackPressed();

		assertTrue(settings.isFinishing());
		assertEquals("My morning run", session.getString("share_msg", null));

		// The lower list belongs to the sign-in screen, which is still alive; a fresh row view is
		// built for the auto-share switch.
		View autoShare = lower.getAdapter().getView(1, null, lower);
		lower.performItemClick(autoShare, 1, 1);
		// Each tap flips share_flag. The default in each read is the opposite of the expected
		// value, so a missing key fails both checks.
		autoShare.findViewById(R.id.btnOnOff).performClick();
		assertTrue(session.getBoolean("share_flag", false));
		autoShare.findViewById(R.id.btnOnOff).performClick();
		assertFalse(session.getBoolean("share_flag", true));
	}

	/**
	 * With Time and Cadence switched off, the Facebook share from the summary must post exactly
	 * the remaining six lines, and a second share of the same workout must report a duplicate.
	 */
	@Test
	public void summaryPostsTheEnabledItemsToTheFeedThenReportsTheDuplicate() throws Exception {
		signedInToFacebook("Summary share");
		// Turning off these two items removes their lines from the expected message; the other
		// toggles stay at their true default.
		session.edit().putBoolean("share_time", false).putBoolean("share_cadence", false).commit();
		int id = saveFullWorkout(1800, 3.5f, 300, 140);
		WorkoutSummaryActivity summary = Robolectric.buildActivity(WorkoutSummaryActivity.class,
				new Intent(app, WorkoutSummaryActivity.class).putExtra("workout_id", id)).setup().get();
		// The stored Facebook token makes the button read as the Facebook share action.
		assertEquals(app.getString(R.string.setup_fitnesstest_shareonfacebook), text(summary, R.id.sharebutton));

		shareAndConfirm(summary, R.string.facebook_share);
		awaitToast(R.string.share_success);
		// Pace 514 s is 8 min 34 s, shown as 08:34/km. The heart-rate line shows the 140 average,
		// not either of the other heart-rate values saved with the row.
		String expected = "Summary share\nDistance : 3.5km\nCalories : 300kcal\nHeart Rate : avg 140bpm"
				+ "\nPace : avg 08:34/km\nSpeed : avg 7.0km/h\nElevation : avg 12.5m";
		// Posting the same text again is answered with the duplicate code, which shows the summary
		// posted exactly this text to the feed.
		assertTrue("the feed already holds " + expected, postToFeed(expected).contains("#506"));

		// Resetting the toast record makes the wait below see only the toast of the second share.
		ShadowToast.reset();
		shareAndConfirm(summary, R.string.facebook_share);
		awaitToast(R.string.share_duplicate);
	}

	/**
	 * With no Facebook token, the detail screen asks for login. Once a valid Weibo token exists,
	 * the same button offers the Weibo share and sends all nine lines, since no item was turned
	 * off.
	 */
	@Test
	public void detailSharesThroughWeiboOnlyWithAWeiboSessionAndAsksForLoginWithNone() throws Exception {
		session.edit().putString("share_msg", "Detail share").commit();
		int id = saveFullWorkout(600, 1.2f, 90, 120);
		SummaryDetailActivity detail = Robolectric.buildActivity(SummaryDetailActivity.class,
				new Intent(app, SummaryDetailActivity.class).putExtra("workout_id", id)).setup().get();
		// The label is read before the Weibo token is written, so it shows the login prompt.
		assertEquals(app.getString(R.string.setup_fitnesstest_sharelogin), text(detail, R.id.sharebutton));

		detail.findViewById(R.id.sharebutton).performClick();
		assertEquals(app.getString(R.string.login_check), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setToken("weibo-token");
		token.setExpiresTime(System.currentTimeMillis() + 3600000L);
		// The token is written after the screen is built, yet the next tap already offers the
		// Weibo share, so the service is chosen on each tap rather than at setup.
		AccessTokenKeeper.writeAccessToken(app, token);
		shareAndConfirm(detail, R.string.weibo_share);

		// The sent request is read from the screen's private mWeiboShareAPI field through
		// reflection; the cast holds only when that field is a WeiboShareAPIImpl.
		Field api = SummaryDetailActivity.class.getDeclaredField("mWeiboShareAPI");
		api.setAccessible(true);
		final List<SendMessageToWeiboRequest> sent = ((WeiboShareAPIImpl) api.get(detail)).sentRequests;
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !sent.isEmpty();
			}
		});
		// 600 s shows as 00:10:00, and the 160 written to averageCadence shows as 160.0spm. Time
		// and Cadence appear because all toggles keep their true default.
		assertEquals("Detail share\nDistance : 1.2km\nTime : 00:10:00\nCalories : 90kcal\nHeart Rate : avg 120bpm"
				+ "\nPace : avg 08:34/km\nSpeed : avg 7.0km/h\nElevation : avg 12.5m\nCadence : avg 160.0spm",
				sent.get(0).message.mediaObject.text);
	}

	@Test
	public void afterARunTheSummaryAutoSharesItsWorkoutOnce() throws Exception {
		signedInToFacebook("Auto share");
		// This earlier workout gives the summary a previous entry to page to with imgPrev.
		saveFullWorkout(900, 2.0f, 150, 130);
		int id = saveFullWorkout(1200, 2.5f, 200, 135);
		Intent afterRun = new Intent(app, WorkoutSummaryActivity.class).putExtra("workout_id", id)
				.putExtra("facebookAutoShare", true);
		// auto-share is off until it is switched on
		Robolectric.buildActivity(WorkoutSummaryActivity.class, afterRun).setup();
		// The shown-dialog count accumulates over the whole test, so the later checks also count
		// this first build.
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		session.edit().putBoolean("share_flag", true).commit();
		WorkoutSummaryActivity summary = Robolectric.buildActivity(WorkoutSummaryActivity.class, afterRun).setup().get();

		awaitToast(R.string.share_success);
		// Exactly one dialog across both builds, since the first build showed none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		summary.findViewById(R.id.imgPrev).performClick();
		assertEquals("2.0", text(summary, R.id.textSummaryDis));
		// The real sleep gives any delayed share started by paging time to post, and the idle then
		// runs it before the counts are checked.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	// ---- helpers

	/** The Facebook session as sign-in leaves it: its token and the share message. */
	private void signedInToFacebook(String shareMessage) {
		// Both keys are written in one commit before any screen is built, so the screen starts
		// with a signed-in session.
		session.edit().putString("access_token", "facebook-token").putString("share_msg", shareMessage).commit();
	}

	/**
	 * A workout row with every shared value: pace 514 s, 7.0 km/h, 12.5 m and 160 spm on average;
	 * its last heart-rate reading 20 bpm above its average.
	 */
	private static int saveFullWorkout(int seconds, float distance, int calories, int bpm) throws Exception {
		// Inserts the row through the home-screen test's helper, then overwrites the averages on
		// the newest row, MAX(id), which is the one just inserted.
		HomeViewActivityTest.saveWorkout(3, 9, seconds, distance, calories, bpm, bpm + 30);
		PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao().updateRaw(
				"UPDATE workout SET averagePace = ?, averageSpeed = ?, averageElevation = ?, averageCadence = ?,"
						+ " currentBPM = ? WHERE id = (SELECT MAX(id) FROM workout)", "514", "7.0", "12.5", "160", "" + (bpm + 20));
		// queryRawValue answers a long; the id is narrowed to int for the workout_id extra.
		return (int) PribenixOnApplication.getInstance().getDatabaseHelper().getWorkoutDao()
				.queryRawValue("SELECT MAX(id) FROM workout");
	}

	/** Taps the share button and confirms the dialog that asks. */
	private static void shareAndConfirm(Activity screen, int question) {
		// Checking the dialog's message shows which service the tap chose before the positive
		// button confirms it.
		screen.findViewById(R.id.sharebutton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(question), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the confirmation posts to the main looper before the caller starts
		// waiting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts a message as the stand-in account: answers "#506" when the feed already holds it. */
	private static String postToFeed(String message) throws Exception {
		// The token matches the one signedInToFacebook stores, so this post goes to the same
		// account as the screen's share.
		Facebook facebook = new Facebook("test");
		facebook.setAccessToken("facebook-token");
		Bundle params = new Bundle();
		params.putString("message", message);
		return facebook.request("me/feed", params, "POST");
	}

	private void awaitToast(final int text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Comparing from the resource text means a null latest toast simply reads as not
				// yet shown.
				return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Idles the main looper until the condition holds, for up to five seconds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checks after each idle, and sleeps between rounds so work running off the main
			// thread has time to post its results.
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// One last check after the final sleep; it fails with "timed out" if the condition still
		// does not hold.
		assertTrue("timed out", condition.call());
	}

	private static String text(Activity screen, int id) {
		// Throws ClassCastException if the view is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
