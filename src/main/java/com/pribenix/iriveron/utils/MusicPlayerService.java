/*
 * Plays a MediaStore-backed track list with one MediaPlayer at a time. A playlist name is turned
 * into a list of MusicInfo; position indexes it, and player is non-null only while a track is
 * loaded. Every state change is posted to each registered listener through a Handler on that
 * listener's looper, with the state captured at the moment of the change. Control comes from start
 * intents, from bound clients through MusicPlayerBinder, and from media buttons or unplugged
 * headphones.
 */
package com.pribenix.iriveron.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays a playlist with MediaPlayer. Started with "StartService" and a "playlistName" extra (a
 * MediaStore playlist name, the all-music title, the silence title or "powersong"), stopped with
 * "StopService"; "Pause", "PlayPrevious" and "PlayNext" come from RemoteControlReceiver.
 */
public class MusicPlayerService extends Service implements MediaPlayer.OnCompletionListener {
	private static final String TAG = MusicPlayerService.class.getSimpleName();
	private static final String POWERSONG = "powersong";

	/**
	 * Event codes for post; any code other than these first two is delivered as onPlayCompleted.
	 */
	private static final int TRACK_CHANGED = 0;
	private static final int PLAY_STATE_CHANGED = 1;
	private static final int PLAY_COMPLETED = 2;

	public interface MusicEventListener {
		/** A duration of zero or less means there is no track. */
		void onTrackChanged(String playlist, String artist, String track, long durationMs);
		void onPlayStateChanged(boolean isPlaying);
		void onPlayCompleted();
	}

	/**
	 * Gives bound clients in the same process direct access to the service.
	 */
	public class MusicPlayerBinder extends Binder {
		public MusicPlayerService getService() {
			return MusicPlayerService.this;
		}
	}

	public static class MusicInfo {
		private String id;
		private String name;
		private String artist;
		private boolean isPowersong;

		MusicInfo(String id, String name, String artist) {
			this.id = id;
			this.name = name;
			this.artist = artist;
		}

		/** The MediaStore audio id. */
		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean getIsPowersong() {
			return isPowersong;
		}

		public void setIsPowersong(boolean isPowersong) {
			this.isPowersong = isPowersong;
		}
	}

	private final IBinder binder = new MusicPlayerBinder();
	/**
	 * Registered for the becoming-noisy broadcast in onCreate and unregistered in onDestroy.
	 */
	private final RemoteControlReceiver noisyReceiver = new RemoteControlReceiver();
	/**
	 * Each listener keeps the Handler it was first registered with; every access holds the map's
	 * lock.
	 */
	private final Map<MusicEventListener, Handler> listeners = new HashMap<MusicEventListener, Handler>();

	/**
	 * Null when no track is loaded: before the first play, after the last track completes, after a
	 * failed load, or after a stop.
	 */
	private MediaPlayer player;
	private String playlistName;
	private List<MusicInfo> tracks = new ArrayList<MusicInfo>();
	/**
	 * Index into tracks of the current or next track; reset to 0 when the list ends or is replaced
	 * by an empty one.
	 */
	private int position;
	/**
	 * Gate for the remote-control actions in onStartCommand.
	 */
	private boolean executing;

	public static String getSilenceTitle(Context context) {
		return context.getString(R.string.dont_play_anything);
	}

	public static String getAllMusicTitle(Context context) {
		return context.getString(R.string.all_music);
	}

	public static List<String> getPlaylistNames(Context context) {
		List<String> names = new ArrayList<String>();
		Cursor cursor = queryPlaylists(context);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 1 is NAME in queryPlaylists' projection, so the names come out sorted by
				// name. A failed query gives an empty list.
				names.add(cursor.getString(1));
			}
			cursor.close();
		}
		return names;
	}

	/** The music in uri: the audio media, or a playlist's members. */
	public static List<MusicInfo> getMusiclist(Context context, Uri uri) {
		List<MusicInfo> list = new ArrayList<MusicInfo>();
		// Playlist members have their own row ids; the audio id is in AUDIO_ID.
		boolean members = "members".equals(uri.getLastPathSegment());
		// Column 0 is always the audio id that playTrack appends to the media URI.
		String[] projection = { members ? MediaStore.Audio.Playlists.Members.AUDIO_ID : MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST };
		String order = members ? MediaStore.Audio.Playlists.Members.PLAY_ORDER : MediaStore.Audio.Media.TITLE;
		Cursor cursor = context.getContentResolver().query(uri, projection,
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null, order);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(new MusicInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
			}
			cursor.close();
		}
		return list;
	}

	private static Cursor queryPlaylists(Context context) {
		return context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME },
				null, null, MediaStore.Audio.Playlists.NAME);
	}

	/**
	 * Checked in order: null or silence, the power-song list, all music, then a playlist looked up
	 * by name. A name that matches nothing gives an empty list.
	 */
	private List<MusicInfo> loadPlaylist(String name) {
		if (name == null || name.equals(getSilenceTitle(this))) {
			return new ArrayList<MusicInfo>();
		}
		if (name.equals(POWERSONG)) {
			// The power songs keep the all-music order.
			List<String> ids = Arrays.asList(PribenixOnApplication.getSharedPreferences().getString("setup_power_song", "").split(","));
			List<MusicInfo> songs = new ArrayList<MusicInfo>();
			for (MusicInfo info : getMusiclist(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
				if (ids.contains(info.getId())) {
					songs.add(info);
				}
			}
			return songs;
		}
		if (name.equals(getAllMusicTitle(this))) {
			return getMusiclist(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		}
		long playlistId = -1;
		Cursor cursor = queryPlaylists(this);
		if (cursor != null) {
			// Stops at the first playlist with that name.
			while (playlistId < 0 && cursor.moveToNext()) {
				if (name.equals(cursor.getString(1))) {
					playlistId = cursor.getLong(0);
				}
			}
			cursor.close();
		}
		if (playlistId < 0) {
			return new ArrayList<MusicInfo>();
		}
		return getMusiclist(this, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Media buttons and unplugged headphones reach this service through RemoteControlReceiver.
		((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// StartService and StopService are checked before the executing gate, so only they can
		// change it.
		if ("StartService".equals(action)) {
			executing = true;
			changePlaylist(intent.getStringExtra("playlistName"));
		} else if ("StopService".equals(action)) {
			executing = false;
			releasePlayer();
			// Stops regardless of other pending starts; the player is released first so playback
			// halts at once.
			stopSelf();
		} else if (!executing) {
			// A remote control button started a service that plays nothing.
			stopSelf(startId);
		} else if ("Pause".equals(action)) {
			pause();
		} else if ("PlayPrevious".equals(action)) {
			skipToPreviousTrack();
		} else if ("PlayNext".equals(action)) {
			skipToNextTrack();
		}
		// The service is not restarted after being killed, so a null intent is rare; if one does
		// come, it is treated like an unknown action.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executing = false;
		releasePlayer();
		// Undoes both registrations made in onCreate.
		unregisterReceiver(noisyReceiver);
		((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));
		super.onDestroy();
	}

	/** True between "StartService" and "StopService". */
	public boolean isExecuteMusicPlayer() {
		return executing;
	}

	/** False for silence and for an empty or unknown playlist. */
	public boolean canPlay() {
		return !tracks.isEmpty();
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public void changePlaylist(String name) {
		// Stops the old track before the list changes, so position never indexes the wrong list.
		releasePlayer();
		playlistName = name;
		tracks = loadPlaylist(name);
		if (canPlay()) {
			playTrack(0);
		} else {
			position = 0;
			// Listeners get a track change with no track, which lets them clear what they show.
			notifyListeners(TRACK_CHANGED);
		}
	}

	public void play() {
		// With no player, after the list ended or a track failed, it starts the track at position
		// from its beginning; a paused player resumes instead.
		if (player == null) {
			if (canPlay()) {
				playTrack(position);
			}
		} else if (!player.isPlaying()) {
			player.start();
			notifyListeners(PLAY_STATE_CHANGED);
		}
	}

	public void pause() {
		if (isPlaying()) {
			player.pause();
			notifyListeners(PLAY_STATE_CHANGED);
		}
	}

	public void skipToNextTrack() {
		if (canPlay()) {
			// Wraps around: with 3 tracks, next from position 2 goes to 0.
			playTrack((position + 1) % tracks.size());
		}
	}

	public void skipToPreviousTrack() {
		if (canPlay()) {
			// Adding the size keeps the value non-negative: with 3 tracks, previous from 0 gives
			// (0 + 3 - 1) % 3 = 2.
			playTrack((position + tracks.size() - 1) % tracks.size());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// After the last track the list rewinds and waits for play().
		if (position + 1 < tracks.size()) {
			playTrack(position + 1);
		} else {
			releasePlayer();
			position = 0;
			notifyListeners(PLAY_COMPLETED);
		}
	}

	/**
	 * index must be within tracks. prepare blocks the calling thread until the file is ready.
	 */
	private void playTrack(int index) {
		releasePlayer();
		// Set before loading, so after a failure, next and previous still step from this track.
		position = index;
		MusicInfo info = tracks.get(position);
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(this, Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, info.getId()));
			player.prepare();
			player.start();
		} catch (Exception e) {
			// The track is reported without a duration, as no track.
			Log.e(TAG, "Cannot play " + info.getName(), e);
			releasePlayer();
		}
		// Sent on success and on failure alike, so listeners always learn which track is current.
		notifyListeners(TRACK_CHANGED);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Callbacks run on the looper given here. The listener is sent the current track at once. */
	public void registerListener(MusicEventListener listener, Looper looper) {
		if (listener == null) {
			return;
		}
		synchronized (listeners) {
			// Registering again reuses the first Handler, so the looper given the first time stays
			// in force.
			Handler handler = listeners.get(listener);
			if (handler == null) {
				handler = new Handler(looper != null ? looper : getMainLooper());
				listeners.put(listener, handler);
			}
			// The current track and play state are sent at once, so a new listener need not wait
			// for the next change.
			post(listener, handler, TRACK_CHANGED);
			post(listener, handler, PLAY_STATE_CHANGED);
		}
	}

	public void unregisterListener(MusicEventListener listener) {
		synchronized (listeners) {
			Handler handler = listeners.remove(listener);
			if (handler != null) {
				// Drops callbacks already posted but not yet run, so a removed listener gets no
				// late events.
				handler.removeCallbacksAndMessages(null);
			}
		}
	}

	private void notifyListeners(int what) {
		synchronized (listeners) {
			for (Map.Entry<MusicEventListener, Handler> entry : listeners.entrySet()) {
				// Runs on the caller's thread while holding the lock; only the Handler posts reach
				// the listeners' loopers.
				post(entry.getKey(), entry.getValue(), what);
			}
		}
	}

	private void post(final MusicEventListener listener, Handler handler, final int what) {
		// The state is read now; the listener gets it later on its own looper.
		final String playlist = playlistName;
		// Reads the track only while a player exists, so a track that failed to load is reported
		// with null names and a duration of 0.
		final MusicInfo info = player != null ? tracks.get(position) : null;
		final long duration = player != null ? player.getDuration() : 0;
		final boolean playing = isPlaying();
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (what) {
				case TRACK_CHANGED:
					listener.onTrackChanged(playlist, info != null ? info.artist : null, info != null ? info.getName() : null, duration);
					break;
				case PLAY_STATE_CHANGED:
					listener.onPlayStateChanged(playing);
					break;
				default:
					listener.onPlayCompleted();
					break;
				}
			}
		});
	}
}
