/*
 * Gives one activity shared plumbing for two bound services and a progress dialog. It binds the
 * WorkoutTracker service and queues connection listeners until the binder arrives. Through the
 * tracker it attaches a healthset listener that swaps the sync icon and runs or stops a one-second
 * blink loop. For music it creates a ServiceConnection on demand, starts and binds the music
 * player service on the first button press, and routes service events to the play/pause button,
 * the artist label and the music fragment's playlist list, all on the main looper.
 */
package com.pribenix.iriveron.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.fragments.MusicFragment;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provides common functionality for an activity that needs to connect to Healthsets.
 *
 */
public class ActivityHelper {
  private static final String TAG = ActivityHelper.class.getSimpleName();
  
  Activity activity = null;
  /**
   * Created with the constructing thread's Looper, so the helper must be built on a thread that
   * has one; the blink loop posts to it.
   */
  Handler handler = new Handler();
  
  /**
   * True between bindService and onServiceConnected; it keeps bindWorkoutTracker from issuing a
   * second bind while one is pending.
   */
  private boolean binding;

  private ActivityHelper(Activity activity) {
    this.activity = activity;
  }

  /**
   * Returns a fresh helper on every call, so tracker, listeners and music state belong to each
   * instance and are not shared between activities.
   */
  public static ActivityHelper getInstance(Activity activity) {
    return  new ActivityHelper(activity);
  }

  HealthsetInterface.HealthsetListener listener; 

  /**
   * The healthset listener is built once and reused, and only its connect and disconnect callbacks
   * do anything. Registration waits for the tracker: if the tracker is already bound, the callback
   * below runs at once; otherwise it runs after the bind completes. It also reads the current
   * connection state, so the icon is right without waiting for an event.
   */
  public void registerForHealthsetConnections() {
    if (this.listener == null) {
      this.listener = new HealthsetInterface.HealthsetListener() {
        @Override public void onHealthsetSetParametersComplete() { }
        @Override public void onHealthsetGetParametersComplete(Map<HealthsetInterface.HealthsetReadableParam, String> params) {}
        @Override public void onHealthsetWorkoutStarted() {}
        @Override public void onHealthsetWorkoutStopped() {}
        @Override public void onHealthsetWorkoutPaused() {}
        @Override public void onHealthsetWorkoutResumed() {}
        @Override public void onHealthsetCommandFailed(HealthsetInterface.HealthsetListener.FailureType type) {}

        @Override
        public void onHealthsetConnected(String deviceAddress) {
          updateHealthsetIndicator(true);
        }

        @Override
        public void onHealthsetDisconnected() {
          updateHealthsetIndicator(false);
        }
      };
    }
    
    this.addWorkoutTrackerConnectionListener(new OnWorkoutTrackerConnectionListener() {
		@Override
		public void onWorkoutTrackerConnected(WorkoutTracker tracker) {
			try {
				tracker.getHealthset().registerListener(listener, activity.getMainLooper());
				updateHealthsetIndicator(tracker.getHealthset().isHealthsetConnected());
			} catch (Exception e) {
				Log.e(TAG, "registering the healthset listener failed", e);
			}
		}
	});
  }

  public boolean activityUsesMusic = false; 
  
  public boolean doesActivityNeedMusic() {
	 return activityUsesMusic; 
  }
  
  /**
   * Connected stops blinking and shows the on icon; disconnected starts blinking and shows the off
   * icon. An activity whose layout lacks imgSync only gets the blink change.
   */
  protected void updateHealthsetIndicator(boolean isConnected) {
    Log.v(TAG, "updating healthset for " +activity.getClass().getSimpleName() + "[" + isConnected + "]");
    if (isConnected) {
      stopBlinking();
    } else {
      startBlinking();
    }

    ImageView indicator = (ImageView) activity.findViewById(R.id.imgSync);
    if (indicator != null) {
      if (isConnected) {
    	  indicator.setImageResource(R.drawable.device_sync_icon_on);
      } else {
          indicator.setImageResource(R.drawable.device_sync_icon_off);
      }
    }
  }

  boolean blinkToggle;
  Runnable blinkerRunnable;

  private void stopBlinking() {
    if (handler != null) {
      handler.removeCallbacks(blinkerRunnable); 
      blinkerRunnable = null;
    }
  }
  
  /**
   * The null check keeps repeated disconnect events from starting a second loop. The runnable
   * flips blinkToggle and reposts itself every 1000 ms until stopBlinking removes it and clears
   * the field, which lets the next start build a new one.
   */
  private void startBlinking() {
    if (blinkerRunnable == null) {
      blinkerRunnable =  new Runnable() {
        public void run() {
          blinkToggle = ! blinkToggle;
          handler.postDelayed(this, 1000);
        }
      };
      handler.post(blinkerRunnable);
    }
  }

  /**
   * Stops blinking and detaches the healthset listener when a tracker is held; it does not unbind
   * the tracker or drop queued connection listeners.
   */
  public void unregisterForHealthsetConnections() {
    Log.v(TAG, "unregistering " + activity.getClass().getSimpleName());
    stopBlinking();
    if (tracker != null) {
      HealthsetInterface healthset = tracker.getHealthset();
      if (healthset != null) {
        healthset.unregisterListener(listener);
      }
    }
  }
  
  
  /*****************************************************************
   * Here is music stuff
   ****************************************************************/

  // Defines callbacks for service binding, passed to bindService()
  public ServiceConnection mMusicServiceConnection;

  // Music service connection
  protected MusicPlayerService musicPlayer;

  // Flag indicating whether the music service is bound
  protected boolean mMusicServiceBound;
  
  /**
   * Passing true creates a new connection each time; passing false only clears the flag and leaves
   * any earlier connection in place. On connect, the event listener is registered only when the
   * player reports canPlay. That listener comes from setupMusicControls, so that method should
   * have run before the service connects.
   */
  public void setNeedsMusic(boolean needsMusic) {
    activityUsesMusic = needsMusic;
    if (needsMusic) {
      mMusicServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          // Cast the IBinder and get the music player service instance
          MusicPlayerService.MusicPlayerBinder binder = (MusicPlayerService.MusicPlayerBinder)service;
          musicPlayer = binder.getService();
          mMusicServiceBound = true;
          
          // To register for updates!
          if (musicPlayer.canPlay()) {
        	  musicPlayer.registerListener(musicEventListener, activity.getMainLooper());
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
          mMusicServiceBound = false;
          musicPlayer = null;
        }
      };
    }
  }

	//	things for the music play back control. back, forward, pause/resume
	Button music_play_pause_button;
	TextView artist_name_view;
	public MusicPlayerService.MusicEventListener musicEventListener;
	private String playInfo = "";
	
	View musicfragment = null;
  
	/**
	 * The container must hold all three control buttons, the artist label, the playlist ListView
	 * and the powersong icon, because each lookup result is used without a null check.
	 */
	public void setupMusicControls(View quickTouchContainer) {
		  
		musicfragment = quickTouchContainer;
		View.OnClickListener musicButtonHandler = new View.OnClickListener() {

		  	@Override
		  	public void onClick(View v) {
		  		// Until the service is bound, any of the three buttons starts it with the
		  		// all-music title instead of acting, and the press itself is not replayed.
		  		if (musicPlayer == null) {
			  		changeMusicService(MusicPlayerService.getAllMusicTitle(activity));
		  		} else {
	  				switch (v.getId()) {
			          // Clicked on previous button
			          case R.id.music_back_button:
			        	  musicPlayer.skipToPreviousTrack();
			            break;
			          case R.id.music_play_pause_button:
			        	  if(musicPlayer.isPlaying()) {
			        		  musicPlayer.pause();
			        	  } else {
			        		  musicPlayer.play();
			        	  }
			            break;
			          case R.id.music_forward_button:
			        	  musicPlayer.skipToNextTrack();
			            break;
			          default:
			          	break;
		  			}
		  		}
		  	}
	  	};
	  	
		int[] musicControlButtons = new int[] {R.id.music_back_button, R.id.music_forward_button, R.id.music_play_pause_button }; 
		for(int button : musicControlButtons) {
			View v = quickTouchContainer.findViewById(button);
			v.setOnClickListener(musicButtonHandler);

		}
		
		music_play_pause_button = (Button) quickTouchContainer.findViewById(R.id.music_play_pause_button);		
		artist_name_view = (TextView) quickTouchContainer.findViewById(R.id.artist_name);
		
		musicEventListener = new MusicPlayerService.MusicEventListener(){

			@Override
			public void onTrackChanged(String PlayListName, String ArtistName, String TrackName,
					long duration) {
				
				Log.v(TAG,"kssaboo ActivityHelper onTrackChanged");
				
				 // A positive duration means a track is loaded: for artist A and track B the label
				 // reads "A - B" and the button shows pause. Zero or less clears the label and
				 // shows play.
				 if ( duration > 0) {
					 playInfo = ArtistName + " - "+ TrackName;
				 } else {
					 playInfo = "";
				 }

				 Log.v(TAG,"kssaboo ActivityHelper onTrackChanged :"+playInfo);
				 artist_name_view.setText(playInfo);

				
		        if ( duration > 0) {
		        	music_play_pause_button.setBackgroundResource(R.drawable.toggle_player_pause_button); 		              
		        } else {
		        	music_play_pause_button.setBackgroundResource(R.drawable.toggle_player_play_button); 		        	
		        }
		        
				
				// Keeps the fragment's highlighted playlist in step with the service, skipping the
				// powersong list. When the adapter position of the new list differs from
				// MusicFragment.selectedPlaylist, the powersong icon is reset, the shared
				// selection is moved and the list is redrawn.
				if (PlayListName != null && !PlayListName.equals("powersong")) {
					
					ListView listview = ((ListView)musicfragment.findViewById(R.id.listview));
					MusicFragment.PlaylistAdapter adapter = (MusicFragment.PlaylistAdapter) listview.getAdapter();

					if(MusicFragment.selectedPlaylist != adapter.getPosition(PlayListName)) {
						ImageView powersongIcon = ((ImageView)musicfragment.findViewById(R.id.imgPowersongIcon));
						powersongIcon.setImageResource(R.drawable.music_play_powersong_icon_n);

						MusicFragment.selectedPlaylist = adapter.getPosition(PlayListName);
						adapter.notifyDataSetChanged();
					}
			    }
				
			}

			@Override
			public void onPlayStateChanged(boolean isPlaying) {
				Log.v(TAG,"kssaboo ActivityHelper onPlayStateChanged "+isPlaying);
		        // The button shows the action a tap will take: pause while playing, play
		        // otherwise.
		        if (isPlaying) {
		        	music_play_pause_button.setBackgroundResource(R.drawable.toggle_player_pause_button); 		              
		        } else {
		        	music_play_pause_button.setBackgroundResource(R.drawable.toggle_player_play_button); 		        	
		        }

				
			}

			@Override
			public void onPlayCompleted() {
				Log.v(TAG,"kssaboo ActivityHelper onPlayCompleted ");
		    	music_play_pause_button.setBackgroundResource(R.drawable.toggle_player_play_button); 		        	

		    	ImageView powersongIcon = ((ImageView)musicfragment.findViewById(R.id.imgPowersongIcon));
				powersongIcon.setImageResource(R.drawable.music_play_powersong_icon_n);

	
			    
			}
			
		};
	}
	
	/**
	 * This and pauseMusicUpdates do nothing before the music service has connected and stored its
	 * reference.
	 */
	public void resumeMusicUpdates() {
		if (musicPlayer != null) {
			musicPlayer.registerListener(musicEventListener, activity.getMainLooper());
		}
	}

	public void pauseMusicUpdates() {
		if (musicPlayer != null) {
			musicPlayer.unregisterListener(musicEventListener);
		}
	}

  private WorkoutTracker tracker = null;
  
  /**
   * Binding is asynchronous, so this returns null on the first call and until onServiceConnected
   * stores the service; code that needs the tracker should go through
   * addWorkoutTrackerConnectionListener.
   */
  public WorkoutTracker getWorkoutTracker() {
    if (tracker == null) {
      bindWorkoutTracker();
    }
    
    return tracker;
  }
  
  public void bindWorkoutTracker() {
    synchronized(activity) {
  		if (tracker == null && !binding) {
  			Log.v(TAG, "No tracker... binding");
  			Intent i = new Intent(activity, WorkoutTracker.class);
        binding = true;
  			activity.bindService(i, workoutTrackerConnection, Context.BIND_AUTO_CREATE);
  		}
    }
  }
  
  public void unbindWorkoutTracker() {
	synchronized(activity) {
	  activity.unbindService(workoutTrackerConnection);
	}
  }

	/**
	 * On connect, the pending flag is cleared, the service is stored and every queued listener is
	 * called once before the queue is emptied. A disconnect only drops the reference, so the next
	 * getWorkoutTracker binds again.
	 */
	private final ServiceConnection workoutTrackerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder localService) {
			Log.v(TAG, "Workout tracker connected");
			WorkoutTracker.WorkoutTrackerBinder b = (WorkoutTracker.WorkoutTrackerBinder) localService;
			binding = false;
			tracker = b.getService();
			for (OnWorkoutTrackerConnectionListener listener : listeners) {
				listener.onWorkoutTrackerConnected(tracker);
			}
			listeners.clear();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.v(TAG, "Workout tracker disconnected");
			tracker = null;
		}
	};
  
  public void unbindMusicService() {
	  // Unregisters the event listener before unbinding so no more events reach the views. An
	  // IllegalArgumentException from unbindService, thrown when the connection is not registered,
	  // is ignored.
	  try {  
       synchronized(activity) {
	      // Only when the music service is bound
	      if (mMusicServiceBound) {
		    // Stop listening and unbind
			musicPlayer.unregisterListener(musicEventListener);
		    activity.unbindService(mMusicServiceConnection);
		    mMusicServiceBound = false;
		  }
		}
	  } catch (IllegalArgumentException e) {
		// Service was not registered
	  }
  }
  
  public boolean musicServiceIsBound () {
	  return mMusicServiceBound;
  }
	  
  private ProgressDialog progressDialog;

  /**
   * The message is applied only when the dialog is created: showing "Saving" and then "Loading"
   * without a dismiss in between still shows "Saving".
   */
  public void showProgressDialog(String msg) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(activity);
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(msg);
    }
    
    if (!progressDialog.isShowing()) {
      progressDialog.show();
    }

  }
  
  public void dismissProgressDialog() {
    if (progressDialog != null) { 
      try {
        progressDialog.dismiss();
      } catch (Exception e) { /* do nothing*/ } finally {
        // Clearing the field even when dismiss throws makes the next show build a fresh dialog
        // with the new message.
        progressDialog = null;
      }
    }
  }
  
  public void stopMusicService() {
		// Stopping goes through startService with a StopService action, which leaves the service
		// to act on that command.
		Intent intent = new Intent(activity.getApplicationContext(), MusicPlayerService.class);
		intent.setAction("StopService");
		activity.startService(intent);
  }
  
  public void changeMusicService(String ListName) {
	  // A running player only switches lists. Otherwise the service is started with the list in
	  // the playlistName extra, so it outlives the binding, and is then bound through the
	  // connection made by setNeedsMusic(true).
	  if (musicPlayer != null && musicPlayer.isExecuteMusicPlayer()) {
		  musicPlayer.changePlaylist(ListName);

		  Log.v(TAG,"kssaboo changeMusicService : changePlaylist ("+ListName+")");

	  } else {
		  Log.v(TAG,"kssaboo changeMusicService : startService ("+ListName+")");
		  Intent intent = new Intent(activity, MusicPlayerService.class);
		  intent.setAction("StartService");
		  intent.putExtra("playlistName", ListName);
		  activity.startService(intent);
		  activity.bindService(intent, mMusicServiceConnection, Context.BIND_AUTO_CREATE);
	  }
  }
  
  /**
   * When a tracker is already held, the listener runs at once but also stays queued, so it runs
   * again at the next onServiceConnected, which then empties the queue.
   */
  public void addWorkoutTrackerConnectionListener(OnWorkoutTrackerConnectionListener listener) {
	  listeners.add(listener);
	  if (tracker == null) {
		  bindWorkoutTracker();
	  } else {
		  listener.onWorkoutTrackerConnected(tracker);
	  }
  }
  
  public void removeWorkoutTrackerConnectedListener(OnWorkoutTrackerConnectionListener listener) {
	  if (listeners.contains(listener)) {
		  listeners.remove(listener);
	  }
  }
  
  /**
   * Callbacks waiting for the tracker; filled by addWorkoutTrackerConnectionListener and cleared
   * after each connection.
   */
  private List<OnWorkoutTrackerConnectionListener> listeners = new ArrayList<OnWorkoutTrackerConnectionListener>();
  
}
