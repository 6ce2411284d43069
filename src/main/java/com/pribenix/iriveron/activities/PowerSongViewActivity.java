/*
 * Lets the user mark songs from the device's external audio library as power songs, and keeps
 * those marks in shared preferences. onCreate shows a progress dialog and starts a worker thread
 * that runs getMusicList. That method reads the saved ids, flags the matching songs and posts the
 * filled list back to the UI thread. The handler then dismisses the dialog and either refreshes
 * the list or shows the error text. Row taps and the all and clear buttons flip flags in
 * allMusicList, which the adapter draws from, and onDestroy writes the flagged ids back.
 */
package com.pribenix.iriveron.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.utils.MusicPlayerService;

import java.util.ArrayList;
import java.util.List;

public class PowerSongViewActivity extends BaseActivity {
	
	ContentResolver resolver  = null;
	Context context = null;
	/**
	 * Shared by the adapter, the click handlers and onDestroy; the list itself is only changed on
	 * the UI thread.
	 */
	ArrayList<MusicPlayerService.MusicInfo> allMusicList = new ArrayList<MusicPlayerService.MusicInfo>();
	private ListView listView;
	private PowersongAdapter adapter;
	/** Set on the UI thread once the loaded songs are in allMusicList; onDestroy saves only then. */
	private boolean loaded;
	/**
	 * Created along with the activity on the UI thread, so its messages run there. Message 0
	 * carries an error text in obj, and message 1 means the list is filled; either one dismisses
	 * the progress dialog. Nothing runs once the activity is finishing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isFinishing()) {
				activityHelper.dismissProgressDialog();
				switch (msg.what) {
					case 0:
						String strException = (String)msg.obj;
						Toast.makeText(context, strException, Toast.LENGTH_LONG).show();
						break;
					case 1:
						adapter.notifyDataSetChanged();
						break;		
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_powersong);
		context = this;
		
	
        TextView title = ( TextView ) findViewById(R.id.commonTopTitle);
        title.setText(getResources().getString(R.string.powersong));
        
        ImageView img = ( ImageView ) findViewById(R.id.commonTopImg);
        img.setImageResource(R.drawable.title_icon_powersong);
        
		activityHelper.showProgressDialog(getResources().getString(R.string.loading));
		
		// The media store query runs off the UI thread. The runnable posted inside getMusicList is
		// queued before message 1, so allMusicList already holds the songs when the adapter is
		// told to refresh.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getMusicList();
				} catch (Exception e) {
					String strExceptionMessage = e.getMessage();
					if (strExceptionMessage != null) {
						handler.sendMessage(Message.obtain(handler, 0, strExceptionMessage));
					}	
					// Skips message 1, so no refresh is sent after a failure.
					return;
				}
				handler.sendEmptyMessage(1);
			}
		});
		thread.start();
		
		 this.listView = (ListView) findViewById(R.id.listview);
		 this.listView.setDivider(null);
		 
		 // Tapping a row flips that song's flag, and the redraw swaps its check image.
		 this.listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					MusicPlayerService.MusicInfo info = adapter.getItem(position);
					if ( info != null ) {
						boolean flag =  info.getIsPowersong();
						info.setIsPowersong(!flag);						
						adapter.notifyDataSetChanged();
					}
				}
			}
		 );

		// Building the adapter after the thread starts still works, because the handler cannot run
		// until onCreate returns on the UI thread. The adapter wraps allMusicList itself, so
		// changes to that list show after notifyDataSetChanged.
		adapter = new PowersongAdapter(context,  
				R.layout.list_item_check,  
				R.id.title, allMusicList); 

		this.listView.setAdapter(adapter);
		
		
		
		 // Marks every loaded song; before loading ends the list is empty and nothing changes.
		 Button buttonAll = ( Button ) findViewById(R.id.buttonAll);
		 buttonAll.setOnClickListener(
				 new Button.OnClickListener(){  
					 public void onClick(View v) {
						for ( int i = 0; i<allMusicList.size(); i++ ) {
							allMusicList.get(i).setIsPowersong(true);
						}
						adapter.notifyDataSetChanged();
					}
				 }
			);
		  
		 Button buttonClear = ( Button ) findViewById(R.id.buttonClear);
		 buttonClear.setOnClickListener(
				 new Button.OnClickListener(){  
					 public void onClick(View v) {
						for ( int i = 0; i<allMusicList.size(); i++ ) {
							allMusicList.get(i).setIsPowersong(false);
						}
						adapter.notifyDataSetChanged();
					}
				 }
			);

	}

	@Override  
    protected void onDestroy() {  
        super.onDestroy();  
        
       
        // The checked songs' ids are saved as one comma-joined string under the key read by
        // getMusicList. If nothing is checked, the saved value is the empty string. Before the
        // songs are loaded, or when loading failed, the saved picks are kept.
        if (!loaded) {
        	return;
        }
        String POWERSONG_TAG = "setup_power_song";
        String setup_power_song = "";
        
        try {
			// Example: checked songs with ids 12 and 40, in list order, give "12,40"; only later
			// ids get a leading comma.
			for ( int i = 0; i<allMusicList.size(); i++ ) {
				if ( allMusicList.get(i).getIsPowersong() ) {
					if ( setup_power_song.length() == 0 )
						setup_power_song +=  allMusicList.get(i).getId();
					else 
						setup_power_song += "," + allMusicList.get(i).getId();			
				}
			}
			
			SharedPreferences.Editor edit = PribenixOnApplication.getSharedPreferences().edit();
			edit.putString(POWERSONG_TAG, setup_power_song);
			// commit writes to storage before it returns.
			edit.commit();
		} catch (Exception e) {
			 String strException = e.getMessage();
			  if (strException != null)
				  Toast.makeText(context, strException, Toast.LENGTH_LONG).show();
		}
    }
	

	/**
	 * 파워송 환경설정을  shared preference 디비로 부터 읽어오기 
	 * 
	 */
	private void getMusicList() { 
		// This fills a list of its own; the list the adapter wraps takes its songs on the UI
		// thread, before message 1 refreshes the view.
		final List<MusicPlayerService.MusicInfo> songList = MusicPlayerService.getMusiclist(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	
		String POWERSONG_TAG = "setup_power_song";
		String setup_power_song = PribenixOnApplication.getSharedPreferences().getString(POWERSONG_TAG, "");
		// Splitting "12,40" gives "12" and "40"; each song whose id equals one of them is flagged,
		// and the inner loop stops at the first match.
		String[] songs = setup_power_song.split(",");
	
		for ( int i = 0; i<songList.size(); i++ ) {
			for ( int j=0; j<songs.length; j++ ) {
				if ( songList.get(i).getId().equals(songs[j]) ) {
					songList.get(i).setIsPowersong(true);
					break;
				}
			}
		}
		// The swap runs on the UI thread where the adapter reads the list. Setting loaded there
		// means onDestroy only saves once the list is complete.
		handler.post(new Runnable() {
			@Override
			public void run() {
				allMusicList.clear();
				allMusicList.addAll(songList);
				loaded = true;
			}
		});
	}
	
	

    /**
     * Draws each song as its name plus a check image chosen by its power-song flag; list is the
     * same object the activity fills.
     */
    private class PowersongAdapter extends ArrayAdapter<MusicPlayerService.MusicInfo> {  
        private List<MusicPlayerService.MusicInfo> list;  
        private LayoutInflater inflater = LayoutInflater.from(getContext());  
   
        public PowersongAdapter (Context context, int resource, int textViewResourceId,  
                                   ArrayList<MusicPlayerService.MusicInfo> objects) {  
            super(context, resource, textViewResourceId, objects);
            list = objects;  
        }  
   
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {  
        	

            View view = convertView;
           
            // Reuses a recycled row when the list view passes one, and inflates a new row only
            // when none is given.
            if (view == null) {  
                view = inflater.inflate(R.layout.list_item_check, null);
            }  
           
            MusicPlayerService.MusicInfo item = list.get(position); 
           
            if(item != null) {  
                TextView title = (TextView)view.findViewById(R.id.title);  
                title.setText(item.getName());  
               
                ImageView check = (ImageView)view.findViewById(R.id.check); 
                
                if ( item.getIsPowersong() )
                	check.setImageResource(R.drawable.list_btn_check_n);
                else
                	check.setImageResource(R.drawable.list_btn_check_blank);
            }  
           
            return view;  
        }  
   
    } 
	
	

}
