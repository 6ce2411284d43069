/*
 * Lists an all-music entry followed by the device's playlists and highlights the selected row.
 * Tapping a row, or the power-song button, switches the music service. The static selectedPlaylist
 * is set from the current profile's playlist name, updated on each click, and read by the adapter
 * to choose which row to highlight. An activity helper, passed in or taken from the hosting
 * activity, sets up the music controls when the activity needs music.
 */
package com.pribenix.iriveron.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.activities.BaseFragmentActivity;
import com.pribenix.iriveron.utils.ActivityHelper;
import com.pribenix.iriveron.utils.MusicPlayerService;

import java.util.ArrayList;
import java.util.List;

public class MusicFragment extends Fragment {
	private ListView listView;
	private PlaylistAdapter adapter;
	/**
	 * Switches between the _n icon after a playlist pick and the _f icon after a power-song pick.
	 */
	private ImageView imgPower;
	
	/**
	 * The helper lives only on this instance; a recreated fragment instead takes the activity's
	 * helper in onCreateView.
	 */
	public static Fragment newInstance(ActivityHelper activityHelper)
	{
		MusicFragment instance = new MusicFragment();
		instance.activityHelper = activityHelper;
		
		return instance;
	}
	protected ActivityHelper activityHelper = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_runinprogress_music,null);
		imgPower = (ImageView)contentView.findViewById(R.id.imgPowersongIcon);
		listView = (ListView)contentView.findViewById(R.id.listview);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes the adapter list, where index 0 is the all-music entry.
				selectedPlaylist = position;
				clickButton(buttonType.playlist);
			}
		});
		
		Button btnPower = (Button)contentView.findViewById(R.id.btnPowersong);
		btnPower.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Using the row count, one past the last index, leaves no row highlighted while
				// the power song plays.
				selectedPlaylist = listView.getCount();
				clickButton(buttonType.powersong);
			
			}
		});
		// The power-song button is disabled when the setup_power_song preference is unset or
		// empty.
		if(PribenixOnApplication.getSharedPreferences().getString("setup_power_song", "").equals("")) {
			((Button)contentView.findViewById(R.id.btnPowersong)).setEnabled(false);
		}
		
		List<String> playlists = new ArrayList<String>();
		// Index 0 is the all-music title, followed by the playlist names in order.
		playlists.add(MusicPlayerService.getAllMusicTitle(getActivity()));
		playlists.addAll(MusicPlayerService.getPlaylistNames(getActivity()));
		
		String currentProfilePlaylist = PribenixOnApplication.getInstance().getCurrentProfile().getPlaylist();
		
		selectedPlaylist = -1;
		if(currentProfilePlaylist!=null){
			// The first playlist whose name matches the profile's is selected; with no match or no
			// profile playlist, selection falls back to 0.
			for(String playlist: playlists){
				if(currentProfilePlaylist.equals(playlist)){
					selectedPlaylist = playlists.indexOf(playlist);
					break;
				}
			}
		}
		
		if (selectedPlaylist==-1)
			selectedPlaylist = 0;
		
		adapter = new PlaylistAdapter(getActivity(), R.layout.list_item_music, R.id.title, playlists);
		
		listView.setAdapter(adapter);

		if (activityHelper == null) {
			activityHelper = ((BaseFragmentActivity) getActivity()).activityHelper;
		}
		if (activityHelper != null) {
			if (activityHelper.doesActivityNeedMusic()) {
				activityHelper.setupMusicControls(contentView);
			}

		}
		
		return contentView;
	}
	
	enum buttonType {playlist, powersong};	
	/**
	 * If no helper is held yet, this call only fetches it from the activity, and the music changes
	 * on a later click.
	 */
	private void clickButton(buttonType buttonType){
		
		switch(buttonType){
		
		case playlist:
			if (activityHelper == null){
				activityHelper = ((BaseFragmentActivity) getActivity()).activityHelper;
			}else {
				// Sends the name of the selected row to the music service; the power-song case
				// sends the literal powersong instead.
				activityHelper.changeMusicService(adapter.getItem(selectedPlaylist));
				imgPower.setImageResource(R.drawable.music_play_powersong_icon_n);
			}
			break;
			
		case powersong:
			if (activityHelper == null){
				activityHelper = ((BaseFragmentActivity) getActivity()).activityHelper;
			}else {
				
				activityHelper.changeMusicService("powersong");
				imgPower.setImageResource(R.drawable.music_play_powersong_icon_f);
					
			}
			break;
		}		
		
		// Redraws the rows so the highlight follows selectedPlaylist.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Static, so it is shared by every instance and keeps its value across fragment recreation.
	 */
	public static int selectedPlaylist;	
	public class PlaylistAdapter extends ArrayAdapter<String>{

		LayoutInflater inflater = LayoutInflater.from(getContext());

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
				// Reuses a recycled row view when one is supplied and inflates a new one
				// otherwise.
				if(convertView == null){					
					convertView = inflater.inflate(R.layout.list_item_music, null);
				}				
				
				TextView title = (TextView)convertView.findViewById(R.id.title);
				title.setText(getItem(position));

				ImageView img = (ImageView)convertView.findViewById(R.id.icon);
				
				// Only the row whose position equals selectedPlaylist is shown orange with its
				// icon; every other row uses the default colour with the icon hidden.
				if(position == selectedPlaylist){
					title.setTextColor(getResources().getColor(R.color.orange));
					img.setVisibility(View.VISIBLE); 
				}else{
					title.setTextColor(getResources().getColor(R.color.defaultText));
					img.setVisibility(View.GONE); 
				}

				return convertView;														
		}

		public PlaylistAdapter(Context context, int resource,
				int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}
	}

}
