/*
 * Music settings list with a header row, the play-type rows from type_of_music_play, then a second
 * header and a power song row. The fixed positions 0 to 5 line up with this list only when that
 * array has three entries. Row 1 opens the playlist picker and row 5 opens the power song screen.
 * Rows 2 and 3 store shuffle or no-music in "setup_play_type", update the profile's playlist and
 * save the profile. getView reads the preference on every draw to mark the chosen type, and
 * onResume redraws so a choice made in the playlist screen shows up.
 */
package com.pribenix.iriveron.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MusicMainViewActivity extends BaseActivity {

	private ListView listView;
	private MusicMainAdapter listAdapter;
	private List<String> listArray;
	SharedPreferences prefs;
	public LinearLayout header = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_musicmain);

		prefs = PribenixOnApplication.getSharedPreferences();

		String[] playTypes = getResources().getStringArray(R.array.type_of_music_play);

		TextView title = (TextView) findViewById(R.id.commonTopTitle);
		title.setText(getResources().getString(R.string.music_txt));
		ImageView img = (ImageView) findViewById(R.id.commonTopImg);
		img.setImageResource(R.drawable.title_icon_music);

		listView = (ListView) findViewById(R.id.list);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = null;
				switch (position) {
				// Positions 0 and 4 are header rows; taps on them, or on any position not listed,
				// do nothing.
				case 1: // playlist select
					intent = new Intent(MusicMainViewActivity.this, PlaylistViewActivity.class);
					startActivity(intent);
					break;
				case 2:
				case 3:
					String playlist = null;
					int seletedValue = 0;
					if (position == 2) {
						seletedValue = CodeUtils.PLAY_TYPE_SHUFFLE;
						// Shuffle stores the value from getAllMusicTitle as the playlist. No-music
						// leaves playlist null, which clears the saved playlist.
						playlist = MusicPlayerService.getAllMusicTitle(MusicMainViewActivity.this);
					} else if (position == 3) {
						seletedValue = CodeUtils.PLAY_TYPE_NOMUSIC;
					}

					SharedPreferences.Editor ed = PribenixOnApplication.getSharedPreferences().edit();
					ed.putInt("setup_play_type", seletedValue);
					// commit writes synchronously, so the new type is already stored when the list
					// redraws below.
					ed.commit();
					UserProfile profile = PribenixOnApplication.getInstance().getCurrentProfile();
					profile.setPlaylist(playlist);
					// Saves the current profile, which is the same object just changed, and then
					// sets it as current again.
					Profiles.insertOrUpdateProfile(PribenixOnApplication.getInstance().getCurrentProfile());
					PribenixOnApplication.getInstance().setCurrentProfile(profile);

					// Redrawing moves the check mark to the row just chosen.
					listAdapter.notifyDataSetChanged();

					break;

				case 5: // power song select 관련 
					intent = new Intent(MusicMainViewActivity.this, PowerSongViewActivity.class);
					startActivity(intent);
					break;
				}
			}
		});

		listArray = new ArrayList<String>();
		listArray.add(getResources().getString(R.string.select_workout_music));
		for (int i = 0; i < playTypes.length; i++) {
			listArray.add(playTypes[i]);
		}

		listArray.add(getResources().getString(R.string.set_powersongs));
		listArray.add(getResources().getString(R.string.powersong));

		listAdapter = new MusicMainAdapter(this, listArray);
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		listAdapter.notifyDataSetChanged();
	}

	private class MusicMainAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> list;

		public MusicMainAdapter(Context context, List<String> list) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// A view is inflated fresh for every row and convertView is ignored. Header rows and
			// normal rows use different layouts, so a recycled view could have the wrong layout.
			if (position == 0 || position == 4) {
				view = inflater.inflate(R.layout.list_item_subtitle, parent, false);
			} else {
				view = inflater.inflate(R.layout.musicmainview_cell, parent, false);
			}

			String item = list.get(position);

			if (item != null) {

				TextView cellTitle = (TextView) view.findViewById(R.id.textCellTitle);
				ImageView imgView = (ImageView) view.findViewById(R.id.imgRightMenu);

				// Header rows only set lblTitle; the cell title and image lookups above find
				// nothing needed for them.
				if (position == 0 || position == 4) {
					TextView subTitle = (TextView) view.findViewById(R.id.lblTitle);
					subTitle.setText(item);
				} else if (position == 1) {
					cellTitle.setText(item);

					int seletedType = prefs.getInt("setup_play_type", 0);

					// Row 1 shows a play icon while the playlist type is selected, and an enter
					// arrow otherwise.
					if (seletedType == CodeUtils.PLAY_TYPE_PLAYLIST) {
						imgView.setImageResource(R.drawable.music_play_small_icon);
					} else {
						imgView.setImageResource(R.drawable.list_right_menu_enter2_btn);
					}

				} else if (position == 5) {
					cellTitle.setText(item);
					imgView.setImageResource(R.drawable.list_right_menu_enter2_btn);
				} else {
					cellTitle.setText(item);

					// Rows 2 and 3 each map to their play-type constant. The check image shows on
					// the row whose constant equals the stored type.
					int seletedValue = 0;

					if (position == 2) {
						seletedValue = CodeUtils.PLAY_TYPE_SHUFFLE;
					} else if (position == 3) {
						seletedValue = CodeUtils.PLAY_TYPE_NOMUSIC;
					}

					int seletedType = prefs.getInt("setup_play_type", 0);

					if (seletedType == seletedValue) {
						imgView.setImageResource(R.drawable.list_btn_check_2_n);
					} else {
						imgView.setImageResource(R.drawable.list_btn_check_blank);
					}
				}
			}

			return view;
		}
	}
}
