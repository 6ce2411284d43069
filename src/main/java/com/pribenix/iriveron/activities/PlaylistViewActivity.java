/*
 * Lists the playlist names from MusicPlayerService and checks the one that matches the profile's
 * saved playlist. Tapping a name stores the playlist play type, saves that name into the profile
 * and closes the screen. The list is rebuilt in onResume, so playlists added meanwhile appear on
 * return. When there are none, a single placeholder row is shown with no check image, and tapping
 * it does nothing.
 */
package com.pribenix.iriveron.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.MusicPlayerService;

import java.util.ArrayList;
import java.util.List;

public class PlaylistViewActivity extends BaseActivity {

	private ListView listView;
	private PlaylistAdapter adapter;
	/**
	 * Index of the checked row, or -1 when no row is checked. It is reset in every onResume before
	 * the match is looked up.
	 */
	private int selectedPlaylist;

	UserProfile profile = null;
	String noPlaylistString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_playlist);

		profile = PribenixOnApplication.getInstance().getCurrentProfile();
		noPlaylistString = getResources().getString(R.string.no_playlist);

		TextView title = (TextView) findViewById(R.id.commonTopTitle);
		title.setText(getResources().getString(R.string.playlist));
		ImageView img = (ImageView) findViewById(R.id.commonTopImg);
		img.setImageResource(R.drawable.title_icon_music);

		listView = (ListView) findViewById(R.id.listview);
		listView.setDivider(null);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The placeholder row is told apart from real playlists only by its text.
				if (!adapter.getItem(position).equals(noPlaylistString)) {
					selectedPlaylist = position;

					SharedPreferences.Editor ed = PribenixOnApplication.getSharedPreferences().edit();
					ed.putInt("setup_play_type", CodeUtils.PLAY_TYPE_PLAYLIST);
					ed.commit();

					UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
					profile.setPlaylist(adapter.getItem(position));
					Profiles.insertOrUpdateProfile(PribenixOnApplication.getInstance().getCurrentProfile());
					PribenixOnApplication.getInstance().setCurrentProfile(profile);

					// Finishing returns to the screen that opened this one. The music settings
					// screen redraws in its onResume, so its check marks update.
					finish();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		List<String> playlists = new ArrayList<String>();
		playlists.addAll(MusicPlayerService.getPlaylistNames(this));
		// Cleared before matching, so a saved playlist that no longer exists leaves no row
		// checked.
		selectedPlaylist = -1;

		if (playlists.size() <= 0) {
			playlists.add(noPlaylistString);
			adapter = new PlaylistAdapter(this, R.layout.musicmainview_cell, R.id.title, playlists);
			listView.setAdapter(adapter);
		} else {
			String playlist = PribenixOnApplication.getInstance().getCurrentProfile().getPlaylist();

			if (playlist != null) {
				// The first name equal to the saved playlist sets the check. For example,
				// playlists A, B, C with "B" saved gives index 1.
				for (String aPlaylist : playlists) {
					if (playlist.equals(aPlaylist)) {
						selectedPlaylist = playlists.indexOf(aPlaylist);
						break;
					}
				}
			}

			adapter = new PlaylistAdapter(this, R.layout.musicmainview_cell, R.id.title, playlists);
			listView.setAdapter(adapter);
		}
	}

	private class PlaylistAdapter extends ArrayAdapter<String> {
		/**
		 * Field initializers run after the super constructor, so getContext already returns the
		 * context given to the adapter.
		 */
		LayoutInflater inflater = LayoutInflater.from(getContext());

		public PlaylistAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.musicmainview_cell, null);
			}
			TextView title = (TextView) view.findViewById(R.id.textCellTitle);
			title.setText(getItem(position));
			ImageView radio = (ImageView) view.findViewById(R.id.imgRightMenu);

			// The placeholder row hides the check image entirely.
			if (getItem(position).equals(noPlaylistString)) {
				radio.setVisibility(View.GONE);
			} else {
				if (position == selectedPlaylist) {
					radio.setImageResource(R.drawable.list_btn_check_2_n);
				} else {
					radio.setImageResource(R.drawable.list_btn_check_blank);
				}
			}

			return view;
		}
	}
}
