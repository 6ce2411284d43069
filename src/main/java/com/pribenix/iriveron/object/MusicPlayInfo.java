/*
 * Mutable value holder for a music playback position: which playlist and track, how many
 * milliseconds in, and whether it is playing. The constructor sets all four fields together, and
 * the setters change them one at a time.
 */
package com.pribenix.iriveron.object;

public class MusicPlayInfo {
	
	String playlist;
	int track;
	long millisecondsFromBeginning;
	boolean isPlaying;
	
	public MusicPlayInfo(String playlist, int track, long millisecondsFromBeginning, boolean isPlaying) {
		this.playlist = playlist;
		this.track = track;
		this.millisecondsFromBeginning = millisecondsFromBeginning;
		this.isPlaying = isPlaying;
	}
	public boolean isPlaying() {
		return isPlaying;
	}
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	public String getPlaylist() {
		return playlist;
	}
	public void setPlaylist(String playlist) {
		this.playlist = playlist;
	}
	public int getTrack() {
		return track;
	}
	public void setTrack(int track) {
		this.track = track;
	}
	public long getMillisecondsFromBeginning() {
		return millisecondsFromBeginning;
	}
	public void setMillisecondsFromBeginning(long millisecondsFromBeginning) {
		this.millisecondsFromBeginning = millisecondsFromBeginning;
	}
}
