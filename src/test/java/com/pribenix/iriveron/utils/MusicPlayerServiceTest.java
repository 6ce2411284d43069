/*
 * Drives MusicPlayerService with a fake media store. The start intent names a playlist, and a
 * listener logs every track change as playlist, artist and track. A change whose duration is not
 * positive is logged as none, and each completion is logged too. Listener calls arrive on the main
 * looper, so each step idles it before the last log entry is read. Advancing the looper's clock
 * lets a playing track end by itself.
 */
package com.pribenix.iriveron.utils;

import static com.pribenix.iriveron.AppHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pribenix.iriveron.FakeMediaStore;
import com.pribenix.iriveron.PribenixOnApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {
	/**
	 * The listener's log; tests read only its last entry.
	 */
	private final List<String> tracks = new ArrayList<String>();
	private MusicPlayerService service;

	@Before
	public void setUp() {
		FakeMediaStore.supply(RuntimeEnvironment.getApplication(), new String[0][]);
		service = Robolectric.setupService(MusicPlayerService.class);
		service.registerListener(new MusicPlayerService.MusicEventListener() {
			@Override
			public void onTrackChanged(String playlist, String artist, String track, long durationMs) {
				tracks.add(durationMs > 0 ? playlist + ": " + artist + " - " + track : "none");
			}
			@Override public void onPlayStateChanged(boolean isPlaying) { }
			@Override public void onPlayCompleted() { tracks.add("completed"); }
		}, Looper.getMainLooper());
	}

	private void start(String playlist) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayerService.class);
		intent.setAction("StartService");
		intent.putExtra("playlistName", playlist);
		// Called directly rather than through startService, with the action and playlist extra set
		// above; flags 0, start id 1.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	@Test
	public void allMusicPlaysTheLibraryInOrder() {
		// The title comes from the service, so the test does not hard-code its text.
		String all = MusicPlayerService.getAllMusicTitle(service);
		start(all);
		assertTrue(service.isExecuteMusicPlayer() && service.canPlay() && service.isPlaying());
		assertEquals(all + ": Artist A - First", tracks.get(tracks.size() - 1));

		service.skipToNextTrack();
		idle();
		assertEquals(all + ": Artist B - Second", tracks.get(tracks.size() - 1));

		// The finished track moves on by itself; after the last one the list has completed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(all + ": Artist C - Third", tracks.get(tracks.size() - 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("completed", tracks.get(tracks.size() - 1));
		assertTrue(!service.isPlaying());
	}

	@Test
	public void powersongPlaysOnlyTheStoredSongs() {
		PribenixOnApplication.getSharedPreferences().edit().putString("setup_power_song", "3,1").commit();
		start("powersong");
		// With 3,1 stored, First still plays before Third, so the stored order does not set the
		// play order.
		assertEquals("powersong: Artist A - First", tracks.get(tracks.size() - 1));

		service.skipToNextTrack();
		idle();
		assertEquals("powersong: Artist C - Third", tracks.get(tracks.size() - 1));
	}

	@Test
	public void silencePlaysNothing() {
		start(MusicPlayerService.getSilenceTitle(service));
		assertTrue(!service.canPlay() && !service.isPlaying());
		// Silence reports a track change with no duration, which the listener logs as none.
		assertEquals("none", tracks.get(tracks.size() - 1));
	}
}
