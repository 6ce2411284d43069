/*
 * Shows a checkable list made of a silence entry, an all-music entry and the device's playlist
 * names, and saves the tapped title as the current profile's playlist. onResume rebuilds the list
 * and adapter each time, looking up the stored playlist by name to choose the checked row.
 * PlaylistAdapter ticks only the row whose position equals selectedPlaylist, so a tap updates that
 * index and then redraws. A separate button opens an external music player, or shows a toast when
 * none can be started.
 */
package com.pribenix.iriveron.fragments;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.utils.MusicPlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment listing the phone's playlists allowing
 * the user to select one.
 */
public class MusicSelectionFragment extends Fragment
{
	private ListView listView;
	private PlaylistAdapter adapter;
	/**
	 * Index of the checked row, read by PlaylistAdapter.getView; after changing it the adapter
	 * must be notified, or the old checkbox stays ticked.
	 */
	private int selectedPlaylist;

	public static Fragment newInstance ()
	{
		return new MusicSelectionFragment();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_playlist_selection, null);

		listView = (ListView)view.findViewById(R.id.listview);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick (AdapterView<?> parent, View v, int position, long id)
			{
				selectedPlaylist = position;
				adapter.notifyDataSetChanged();
				// The title string is stored, not the position, so onResume can find the row again
				// by name even if playlists are added or removed.
				PribenixOnApplication.getInstance().getCurrentProfile().setPlaylist(adapter.getItem(position));
			}
		});

		View launchView = view.findViewById(R.id.launch_media_player);
		launchView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				Intent i;
				// Above API level 7 the player is reached through the generic action string;
				// otherwise the intent names a fixed activity component directly.
				if(Build.VERSION.SDK_INT > 7)
				{
					i = new Intent("android.intent.action.MUSIC_PLAYER");
				}
				else
				{
					i = new Intent();
					ComponentName cn = new ComponentName("com.android.music", "com.android.music.MusicBrowserActivity");
					i.setComponent(cn);
				}
				// startActivity throws when nothing handles the intent; catching it turns that
				// into a toast instead of a crash.
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					Toast toast = Toast.makeText(getActivity(), R.string.no_music_player_found, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		List<String> playlists = new ArrayList<String>();

		playlists.add(MusicPlayerService.getSilenceTitle(getActivity()));
		playlists.add(MusicPlayerService.getAllMusicTitle(getActivity()));
		playlists.addAll(MusicPlayerService.getPlaylistNames(getActivity()));

		String playlist = PribenixOnApplication.getInstance().getCurrentProfile().getPlaylist();
		// Defaults to index 1, the all-music entry, when the stored playlist is null or matches no
		// title; for example, a stored title at list index 3 gives 3.
		selectedPlaylist = 1;
		
		if(playlist != null)
		{
			for(String aPlaylist: playlists)
			{
				if(playlist.equals(aPlaylist))
				{
					// indexOf returns the first equal title, which is the element the loop just
					// matched, so duplicate names resolve to the earliest one.
					selectedPlaylist = playlists.indexOf(aPlaylist);
					break;
				}
			}
		}

		// A fresh adapter on every resume picks up playlists changed while the fragment was
		// hidden.
		adapter = new PlaylistAdapter(getActivity(), R.layout.list_item_playlist, R.id.title, playlists);
		listView.setAdapter(adapter);
	}

	private class PlaylistAdapter extends ArrayAdapter<String>
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());

		public PlaylistAdapter(Context context, int resource,
				int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			if(null == convertView)
			{
				convertView = inflater.inflate(R.layout.list_item_playlist, null);
			}
			TextView title = (TextView)convertView.findViewById(R.id.title);
			title.setText(this.getItem(position));

			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);

			// Rows are recycled through convertView, so the checkbox is set in both branches to
			// clear state left by an earlier position.
			if(position == selectedPlaylist)
			{
				checkBox.setChecked(true);
			}
			else
			{
				checkBox.setChecked(false);
			}

			return convertView;
		}
	}
}
