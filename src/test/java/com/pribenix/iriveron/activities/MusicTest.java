/*
 * Exercises the music features under Robolectric: choosing how a run plays music, picking power
 * songs, the music page of a running workout, and media-button and headphone broadcasts. setUp
 * gives the media store two playlists, enables GPS and fetches the app's music and tracker
 * services. Each test then drives activities or broadcasts and reads the outcome from shared
 * preferences, the stored profile, list rows redrawn from their adapters, and the actions of the
 * service starts the shadow application recorded. The helpers idle the main looper after each
 * action so posted work finishes before the assertions run.
 */
package com.pribenix.iriveron.activities;

import static com.pribenix.iriveron.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.AppHost;
import com.pribenix.iriveron.FakeMediaStore;
import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.utils.MusicPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Music (issue 9): the music setup, power songs, the music page of a run, and media buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * The app's music service, queried directly through isPlaying and isExecuteMusicPlayer and
	 * given a listener in playing().
	 */
	private MusicPlayerService service;
	/**
	 * Kept only so tearDown can destroy it after every test, whether or not that test started a
	 * run.
	 */
	private WorkoutTracker tracker;

	@Before
	public void setUp() {
		app = AppHost.prepare();
		prefs = PribenixOnApplication.getSharedPreferences();
		// The list tests expect these two playlists as Evening then Morning; one test replaces
		// this supply with an empty one.
		FakeMediaStore.supply(app, new String[][] { { "10", "Evening", "1" }, { "11", "Morning", "2", "3" } });
		// the run needs its location; the music and the tracker are the app's services
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service = AppHost.service(MusicPlayerService.class);
		tracker = AppHost.service(WorkoutTracker.class);
		// Idles so that work the two services posted while starting is finished before a test
		// begins.
		idle();
	}

	@After
	public void tearDown() {
		tracker.onDestroy();
	}

	// ---- job 1: music setup ----

	@Test
	public void musicSetupSavesThePlayTypeAndPlaylistAndMarksTheChoice() {
		Activity home = Robolectric.buildActivity(HomeSetupViewActivity.class).setup().get();
		// Row 2 of the setup list leads to the music screen, which followStarts reaches by
		// following the started activities.
		click((ListView) home.findViewById(R.id.list), 2);
		MusicMainViewActivity music = (MusicMainViewActivity) AppHost.followStarts(home, 1000);
		ListView list = (ListView) music.findViewById(R.id.list);
		assertTrue(AppHost.visibleTexts(music).containsAll(Arrays.asList("Music", "Workout music", "Playlist", "Shuffle all music",
				"No music", "Set power songs", "Power songs")));

		// The rows map to play types. Row 2 saves type 1 with the playlist "All music", row 3
		// saves type 2 and clears the playlist, and a device playlist chosen through row 1 saves
		// type 0.
		click(list, 2);
		assertEquals(1, prefs.getInt("setup_play_type", -1));
		assertEquals("All music", Profiles.getDefaultProfile().getPlaylist());
		// Row 1 keeps its enter arrow while another choice is active, and only the active row
		// carries the check.
		assertEquals(R.drawable.list_right_menu_enter2_btn, image(list, 1, R.id.imgRightMenu));
		assertEquals(R.drawable.list_btn_check_2_n, image(list, 2, R.id.imgRightMenu));
		assertEquals(R.drawable.list_btn_check_blank, image(list, 3, R.id.imgRightMenu));

		click(list, 3);
		assertEquals(2, prefs.getInt("setup_play_type", -1));
		assertNull(Profiles.getDefaultProfile().getPlaylist());
		assertEquals(R.drawable.list_btn_check_blank, image(list, 2, R.id.imgRightMenu));
		assertEquals(R.drawable.list_btn_check_2_n, image(list, 3, R.id.imgRightMenu));

		// the device's playlists, none of them chosen yet; a tap chooses one and closes the list
		click(list, 1);
		PlaylistViewActivity playlists = (PlaylistViewActivity) AppHost.followStarts(music, 1000);
		ListView names = (ListView) playlists.findViewById(R.id.listview);
		assertEquals(Arrays.asList("Evening", "Morning"), titles(names, R.id.textCellTitle));
		assertEquals(R.drawable.list_btn_check_blank, image(names, 1, R.id.imgRightMenu));
		click(names, 1);
		// Choosing a playlist finishes the picker, sets play type 0 and swaps row 1's arrow for
		// the play icon.
		assertTrue(playlists.isFinishing());
		assertEquals(0, prefs.getInt("setup_play_type", -1));
		assertEquals("Morning", Profiles.getDefaultProfile().getPlaylist());
		assertEquals(R.drawable.music_play_small_icon, image(list, 1, R.id.imgRightMenu));
		assertEquals(R.drawable.list_btn_check_blank, image(list, 2, R.id.imgRightMenu));

		// A fresh picker reads the saved choice back, so Morning at position 1 is now the checked
		// row.
		names = (ListView) Robolectric.buildActivity(PlaylistViewActivity.class).setup().get().findViewById(R.id.listview);
		assertEquals(R.drawable.list_btn_check_blank, image(names, 0, R.id.imgRightMenu));
		assertEquals(R.drawable.list_btn_check_2_n, image(names, 1, R.id.imgRightMenu));
	}

	@Test
	public void withoutPlaylistsTheListSaysSoAndItsRowChoosesNothing() {
		// The empty supply replaces the one from setUp, so the picker has only its placeholder
		// row.
		FakeMediaStore.supply(app, new String[0][]);
		prefs.edit().putInt("setup_play_type", 1).commit();
		PlaylistViewActivity playlists = Robolectric.buildActivity(PlaylistViewActivity.class).setup().get();
		ListView names = (ListView) playlists.findViewById(R.id.listview);
		assertEquals(Arrays.asList("There are no playlists on this device"), titles(names, R.id.textCellTitle));
		assertEquals(View.GONE, row(names, 0).findViewById(R.id.imgRightMenu).getVisibility());

		// Tapping the placeholder neither closes the picker nor changes the play type set before
		// it opened.
		click(names, 0);
		assertFalse(playlists.isFinishing());
		assertEquals(1, prefs.getInt("setup_play_type", -1));
	}

	// ---- job 2: power songs ----

	@Test
	public void powerSongsAreToggledSavedAndShownCheckedAgain() {
		MusicMainViewActivity music = Robolectric.buildActivity(MusicMainViewActivity.class).setup().get();
		// Row 5 opens the power-song picker. The intent is kept so the picker can be opened twice
		// from it.
		click((ListView) music.findViewById(R.id.list), 5);
		Intent open = shadowOf(music).getNextStartedActivity();
		assertEquals(PowerSongViewActivity.class.getName(), open.getComponent().getClassName());

		ActivityController<PowerSongViewActivity> songs = openPowerSongs(open);
		ListView list = (ListView) songs.get().findViewById(R.id.listview);
		assertEquals(Arrays.asList("First", "Second", "Third"), titles(list, R.id.title));
		assertEquals(Arrays.asList(false, false, false), checks(list));
		// Row 0 is tapped twice, so it ends unchecked and only rows 1 and 2 stay checked.
		click(list, 0);
		click(list, 1);
		click(list, 0);
		click(list, 2);
		assertEquals(Arrays.asList(false, true, true), checks(list));
		// The preference is read only after pause, stop and destroy, by which point the picker has
		// saved the checked songs as 2,3.
		songs.pause().stop().destroy();
		assertEquals("2,3", prefs.getString("setup_power_song", null));

		songs = openPowerSongs(open);
		list = (ListView) songs.get().findViewById(R.id.listview);
		assertEquals(Arrays.asList(false, true, true), checks(list));
	}

	@Test
	public void allAndClearSetEverySong() {
		// Clear leaves an empty string in the preference rather than removing the key, since the
		// default null is never returned.
		prefs.edit().putString("setup_power_song", "2").commit();
		ActivityController<PowerSongViewActivity> songs = openPowerSongs(new Intent(app, PowerSongViewActivity.class));
		ListView list = (ListView) songs.get().findViewById(R.id.listview);
		songs.get().findViewById(R.id.buttonAll).performClick();
		assertEquals(Arrays.asList(true, true, true), checks(list));
		songs.pause().stop().destroy();
		assertEquals("1,2,3", prefs.getString("setup_power_song", null));

		songs = openPowerSongs(new Intent(app, PowerSongViewActivity.class));
		list = (ListView) songs.get().findViewById(R.id.listview);
		songs.get().findViewById(R.id.buttonClear).performClick();
		assertEquals(Arrays.asList(false, false, false), checks(list));
		songs.pause().stop().destroy();
		assertEquals("", prefs.getString("setup_power_song", null));
	}

	// ---- job 3: music during a run ----

	@Test
	public void theRunPlaysTheChosenPlaylistTheMusicPageControlsItAndStoppingStopsIt() throws Exception {
		PribenixOnApplication.getInstance().getCurrentProfile().setPlaylist("Morning");
		// Play type 0 with Morning makes the run play that playlist. Song 3 as the only power song
		// enables the power-song button.
		prefs.edit().putInt("setup_play_type", 0).putString("setup_power_song", "3").commit();
		RunInProgressActivity run = startRun();
		// Play starts as soon as the run is set up, before the music page is touched.
		assertTrue(service.isPlaying());
		View page = page(run);
		TextView track = (TextView) page.findViewById(R.id.artist_name);
		assertEquals("Artist B - Second", track.getText().toString());
		ListView list = (ListView) page.findViewById(R.id.listview);
		// The page's list puts All music ahead of the device playlists, and the icon marks the
		// playlist now playing.
		assertEquals(Arrays.asList("All music", "Evening", "Morning"), titles(list, R.id.title));
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.icon).getVisibility());

		// Choosing All music restarts from its first track and moves the playing icon to row 0.
		click(list, 0);
		assertEquals("Artist A - First", track.getText().toString());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.icon).getVisibility());
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.icon).getVisibility());

		page.findViewById(R.id.music_forward_button).performClick();
		idle();
		assertEquals("Artist B - Second", track.getText().toString());
		page.findViewById(R.id.music_back_button).performClick();
		idle();
		assertEquals("Artist A - First", track.getText().toString());
		View playPause = page.findViewById(R.id.music_play_pause_button);
		playPause.performClick();
		idle();
		assertFalse(service.isPlaying());
		// While paused the button shows the play drawable, and once playing again it shows the
		// pause drawable.
		assertEquals(R.drawable.toggle_player_play_button, resId(playPause.getBackground()));
		playPause.performClick();
		idle();
		assertTrue(service.isPlaying());
		assertEquals(R.drawable.toggle_player_pause_button, resId(playPause.getBackground()));

		assertTrue(page.findViewById(R.id.btnPowersong).isEnabled());
		// The power-song button jumps to the saved power song, Third, and lights its icon.
		page.findViewById(R.id.btnPowersong).performClick();
		idle();
		assertEquals("Artist C - Third", track.getText().toString());
		assertEquals(R.drawable.music_play_powersong_icon_f, resId(((ImageView) page.findViewById(R.id.imgPowersongIcon)).getDrawable()));

		// Sliding to stop ends the run. Its last service start asks the music service to stop,
		// which leaves no player running or playing.
		run.findViewById(R.id.slide_to_stop).performClick();
		idle();
		assertEquals("StopService", last());
		assertFalse(service.isExecuteMusicPlayer() || service.isPlaying());
	}

	@Test
	public void withNoMusicNothingPlaysUntilAButtonStartsAllMusic() throws Exception {
		PribenixOnApplication.getInstance().getCurrentProfile().setPlaylist(null);
		// Play type 2 with no power songs: no player is created, the power-song button is disabled
		// and the track label is empty.
		prefs.edit().putInt("setup_play_type", 2).putString("setup_power_song", "").commit();
		RunInProgressActivity run = startRun();
		assertFalse(service.isExecuteMusicPlayer());
		View page = page(run);
		assertFalse(page.findViewById(R.id.btnPowersong).isEnabled());
		assertEquals("", ((TextView) page.findViewById(R.id.artist_name)).getText().toString());

		// with no player yet, a control starts all music
		page.findViewById(R.id.music_play_pause_button).performClick();
		idle();
		assertTrue(service.isPlaying());
		assertEquals("Artist A - First", ((TextView) page.findViewById(R.id.artist_name)).getText().toString());
	}

	// ---- job 4: media buttons and unplugged headphones ----

	@Test
	public void mediaButtonsAndUnpluggedHeadphonesReachTheService() {
		// Each media key becomes a service start whose action press returns. PlayNext and
		// PlayPrevious move through All music, and play/pause pauses it while it plays.
		startMusic("All music");
		assertEquals("PlayNext", press(KeyEvent.KEYCODE_MEDIA_NEXT));
		assertEquals("Artist B - Second", playing());
		assertEquals("PlayPrevious", press(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		assertEquals("Artist A - First", playing());
		assertEquals("Pause", press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		assertFalse(service.isPlaying());

		service.play();
		// Clearing the recorded starts leaves only what the noisy broadcast causes, which must be
		// exactly one Pause.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle();
		assertEquals(Arrays.asList("Pause"), starts());
		assertFalse(service.isPlaying());
	}

	@Test
	public void keyUpsOtherKeysAndButtonsWithoutMusicPlayNothing() {
		// A key release and a volume key both go through the receiver but must start nothing.
		broadcastKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
		broadcastKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(starts().isEmpty());

		// The media key still reaches the service as PlayNext, yet with no music set up nothing
		// plays.
		assertEquals("PlayNext", press(KeyEvent.KEYCODE_MEDIA_NEXT));
		assertFalse(service.isExecuteMusicPlayer() || service.isPlaying());
	}

	// ---- the host's part and helpers ----

	private RunInProgressActivity startRun() throws Exception {
		// the host's part: the player knows the voice prompts' clips as short sounds
		for (Field clip : R.raw.class.getFields()) {
			// Every raw resource is registered with the shadow player as a 200 ms clip with no
			// preparation delay. Each is addressed by the android.resource URI of its id, which
			// clip.getInt(null) reads from the static field.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
					+ clip.getInt(null)), new ShadowMediaPlayer.MediaInfo(200, 0));
		}
		// The run starts from an explicit intent, goes through full setup, and is then idled so
		// the services finish starting.
		RunInProgressActivity run = Robolectric.buildActivity(RunInProgressActivity.class, new Intent(app, RunInProgressActivity.class))
				.setup().get();
		idle();
		return run;
	}

	private static View page(RunInProgressActivity run) {
		// FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>, so
		// this finds the pager's first page, the music page these tests drive.
		return run.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
	}

	private ActivityController<PowerSongViewActivity> openPowerSongs(Intent intent) {
		ActivityController<PowerSongViewActivity> songs = Robolectric.buildActivity(PowerSongViewActivity.class, intent).setup();
		// the songs load on a thread of their own
		for (int waited = 0; ShadowDialog.getLatestDialog().isShowing(); waited += 20) {
			// Relies on the activity having shown a dialog during setup. The loop polls every 20
			// ms while that dialog shows and fails the test after 5 seconds.
			assertTrue("timed out", waited < 5000);
			sleep(20);
			idle();
		}
		return songs;
	}

	private void startMusic(String playlist) {
		// Starts the service with the StartService action and the playlist name as an extra.
		app.startService(new Intent(app, MusicPlayerService.class).setAction("StartService").putExtra("playlistName", playlist));
		idle();
	}

	/** The starts the music service got, by action: the host hands each to it. */
	private List<String> starts() {
		List<String> actions = new ArrayList<String>();
		// The shadow application records every startService since setUp in order, unless a test
		// clears them.
		for (Intent start : shadowOf(app).getAllStartedServices()) {
			actions.add(start.getAction());
		}
		return actions;
	}

	/** The last start the music service got. */
	private String last() {
		List<String> actions = starts();
		// On an empty record this index is -1 and get throws, so a caller must have caused at
		// least one start.
		return actions.get(actions.size() - 1);
	}

	/** A media button pressed, as the system hands it to the registered receiver. */
	private String press(int keyCode) {
		// Only the down event is sent; the other test shows the receiver ignores releases.
		broadcastKey(KeyEvent.ACTION_DOWN, keyCode);
		return last();
	}

	private void broadcastKey(int action, int keyCode) {
		// setPackage limits the broadcast to this app's receivers.
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName());
		app.sendBroadcast(intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		idle();
	}

	private String playing() {
		final String[] now = new String[1];
		MusicPlayerService.MusicEventListener listener = new MusicPlayerService.MusicEventListener() {
			@Override public void onTrackChanged(String playlist, String artist, String track, long durationMs) { now[0] = artist + " - " + track; }
			@Override public void onPlayStateChanged(boolean isPlaying) { }
			@Override public void onPlayCompleted() { }
		};
		// The track comes from the onTrackChanged callback delivered while idling. The listener is
		// removed right after, and null comes back if no callback arrived.
		service.registerListener(listener, Looper.getMainLooper());
		idle();
		service.unregisterListener(listener);
		return now[0];
	}

	private static void click(ListView list, int position) {
		// Passes a freshly drawn row rather than the on-screen child, with the adapter's id for
		// that position, then idles so the handler's posted work finishes.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The row as the list's adapter draws it now. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a new row, so it reflects the adapter's
		// current state even for rows not laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> titles(ListView list, int id) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) row(list, i).findViewById(id)).getText().toString());
		}
		return titles;
	}

	private static List<Boolean> checks(ListView list) {
		List<Boolean> checks = new ArrayList<Boolean>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A row counts as checked only when its check image came from list_btn_check_n.
			checks.add(image(list, i, R.id.check) == R.drawable.list_btn_check_n);
		}
		return checks;
	}

	private static int image(ListView list, int position, int id) {
		return resId(((ImageView) row(list, position).findViewById(id)).getDrawable());
	}

	private static int resId(Drawable drawable) {
		// Robolectric's shadow remembers which resource id a drawable was created from, so
		// drawables are compared by resource.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Turns an interruption into a test failure so callers need not declare
			// InterruptedException.
			throw new AssertionError(e);
		}
	}
}
