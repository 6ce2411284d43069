/*
 * Stands in for the device's media library under Robolectric. supply registers this provider at
 * the media store authority and gives every song's content URI a 60 s clip for the media player
 * shadow. query then answers the song list, the playlist list and a playlist's members from the
 * static arrays. The playlists field is static because Robolectric builds the provider instance
 * itself, so supply must run before any query.
 */
package com.pribenix.iriveron;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of the music tests: the device's media library, three songs and the playlists a
 * test gives it, and the player's knowledge of each song.
 */
public class FakeMediaStore extends ContentProvider {
	/** Each song: MediaStore id, title, artist. */
	static final String[][] SONGS = { { "1", "First", "Artist A" }, { "2", "Second", "Artist B" }, { "3", "Third", "Artist C" } };
	/**
	 * Rows of playlist id, name and then member song ids; each supply call replaces the whole
	 * array.
	 */
	private static String[][] playlists = {};

	/** Installs the library with these playlists (id, name, member ids) and the songs' media info. */
	public static void supply(Application app, String[][] playlists) {
		FakeMediaStore.playlists = playlists;
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		for (String[] song : SONGS) {
			Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song[0]);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// Only the three URI kinds below return rows; any other gives an empty cursor with the
		// asked-for columns.
		if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
			for (String[] song : SONGS) {
				addSong(cursor, projection, song);
			}
		} else if (uri.equals(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI)) {
			for (String[] playlist : playlists) {
				// Playlist rows hold just id and name, so the caller's projection must have
				// exactly two columns or MatrixCursor rejects the row.
				cursor.addRow(new Object[] { playlist[0], playlist[1] });
			}
		} else if ("members".equals(uri.getLastPathSegment())) {
			// A members URI ends in the playlist id followed by members, so the id is the
			// second-last segment.
			String id = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			for (String[] playlist : playlists) {
				for (int i = 2; playlist[0].equals(id) && i < playlist.length; i++) {
					// Member ids are 1-based indexes into SONGS: a playlist {"5","Mix","3","1"}
					// yields Third then First; an id outside 1 to 3 throws.
					addSong(cursor, projection, SONGS[Integer.parseInt(playlist[i]) - 1]);
				}
			}
		}
		return cursor;
	}

	private static void addSong(MatrixCursor cursor, String[] projection, String[] song) {
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			// Title and artist columns get those fields; every other column, whatever its name,
			// gets the song's id.
			row[i] = projection[i].equals(MediaStore.Audio.Media.TITLE) ? song[1]
					: projection[i].equals(MediaStore.Audio.Media.ARTIST) ? song[2] : song[0];
		}
		cursor.addRow(row);
	}
}
