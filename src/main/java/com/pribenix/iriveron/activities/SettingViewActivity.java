/*
 * Shows the settings screen: a list of rows for voice feedback, welcome screen, beginners guide,
 * measure unit, reset all settings and the app version, plus a header with the social-login state
 * and buttons to the profile setup, fitness test, home and history screens. Each row's action
 * depends on its position, so the order of listArray, the cases in the click switch and the arrow
 * positions in SettingAdapter must stay aligned. The measure row saves a new unit to the current
 * profile. The reset row wipes the database, preferences and the power-song playlist and logs out
 * of Facebook when the network is up, then rebuilds the screen by calling onCreate again. onResume
 * refreshes the header through setSNS, and the back button asks for confirmation before shutting
 * the app down and killing the process.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.manager.FacebookManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.weibo.AccessTokenKeeper;

import java.util.ArrayList;
import java.util.List;

public class SettingViewActivity extends BaseActivity {

	/**
	 * Set to this activity in onCreate and used by the list and button listeners to build intents
	 * and dialogs.
	 */
	private Context context;
	private ListView listView;
	/**
	 * The app-wide shared preferences, which the reset row clears completely.
	 */
	private SharedPreferences prefs;
	/**
	 * Assigned in setCommon during onCreate, before onResume calls setSNS to fill in its user name
	 * and photo.
	 */
	public View header = null;
	UserProfile userProfile;
	
	/**
	 * Set back on the list after a unit change so the rows are redrawn.
	 */
	private SettingAdapter listAdapter;
	private List<String> listArray;
	/**
	 * Null until setSNS runs in onResume; the reset row's Facebook logout uses the instance
	 * created there.
	 */
	private FacebookManager facebookManager = null;
	
	/**
	 * The index of each entry is the measure-unit value stored in the profile.
	 */
	private String[] itemsMeasure = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_settings);

	    context = this;
	    prefs = PribenixOnApplication.getSharedPreferences();
	    userProfile = PribenixOnApplication.getInstance().getCurrentProfile();
	    itemsMeasure = getResources().getStringArray(R.array.type_of_measure_unit);
	     
	    setCommon();
	}

	private void setCommon() {
		
		listView = (ListView) findViewById(R.id.setupmainlist);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
            	Intent intent = null;
            	
            	// Position 5, the version row, has no case, so tapping it does nothing.
            	switch(position ){
            	case 0:
                	intent = new Intent(context, SetupVoiceFeedbackActivity.class);
        			startActivity(intent);
        			break;
        			
            	case 1:
                	intent = new Intent(context, WelcomeActivity.class);
        			startActivity(intent);
            		break;

            	case 2:
                	intent = new Intent(context, BeginnersGuideActivity.class);
        			startActivity(intent);
        			break;
            		
            	// measure
            	case 3:
					AlertDialog.Builder measureBuilder = new AlertDialog.Builder(SettingViewActivity.this);
					measureBuilder.setTitle(getResources().getString(R.string.measure_txt));
					// The profile's current unit is pre-checked, and the tapped index becomes the
					// new unit.
					measureBuilder.setSingleChoiceItems(itemsMeasure, userProfile.getMeasureUnit(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							userProfile.setMeasureUnit(whichButton);
							// The profile is saved and set again as the app's current profile so
							// other screens see the new unit.
							Profiles.insertOrUpdateProfile(userProfile);
							PribenixOnApplication.getInstance().setCurrentProfile(userProfile);
							
							listView.setAdapter(listAdapter);
							dialog.dismiss();
						}
					});
					
					measureBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {	}
					});
					measureBuilder.show();
					break;
            		
            	case 4:
			        AlertDialog.Builder resetBuilder = new AlertDialog.Builder(context);
			        resetBuilder.setMessage(getResources().getString(R.string.reset_all_settings_msg));
			        resetBuilder.setPositiveButton(getResources().getString(R.string.ok),
			            new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	
			                	DatabaseHelper databaseHelper = PribenixOnApplication.getInstance().getDatabaseHelper();
			    				// The database is deleted before preferences are cleared, and the
			    				// Facebook logout runs only when a network is available.
			    				databaseHelper.deleteDatabase();

			                	if (PribenixOnApplication.checkingNetwork(context)) {
			                		facebookManager.logout();
			            		}
			                	
			                	SharedPreferences.Editor editor = prefs.edit();
			            		editor.clear();
			        			editor.commit();
			        			dialog.dismiss();
			        			
			        			String[] playlistName = {getResources().getString(R.string.music_powersong)};
			        			ContentResolver resolver = getContentResolver();
			        			Cursor c=null;
			        			
			        			 try {					 
			    				    // Looks up the external playlist whose name equals the
			    				    // power-song string and deletes only the first match by its
			    				    // _ID; a missing playlist leaves the cursor after the last row
			    				    // and deletes nothing.
			    				    c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Playlists.NAME + "=?", playlistName,null);
			    				    if (c != null) {
				        					c.moveToFirst(); 
				        					if (false == c.isAfterLast()) {
				        						int id = c.getInt(0); 
				        						resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists._ID+" = "+id, null); 
				        						}
			    				    		}
			        			 	}catch (SQLException SQLE) {
			        				 SQLE.printStackTrace();
			        			 	}finally{
			        			 		if(c!=null)
			        			 			c.close();
			        			 	}
			        			
			        			Toast.makeText(context, getResources().getString(R.string.reset_all), Toast.LENGTH_LONG).show();
			        			
			        			// Re-running onCreate rebuilds the views and reloads the now-reset
			        			// profile, preferences and list.
			        			onCreate(null);
			                }
			            
			            		}).create();
			        // show() builds a new dialog from the builder, so the cancel button added
			        // after create() is part of it.
			        resetBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);
			        resetBuilder.show();
			        
			        break;
            	} // end switch
            }
        });
		
        listArray = new ArrayList<String>();
    	listArray.add(getString(R.string.voice_feedback));
        listArray.add(getString(R.string.welcome_screen));
        listArray.add(getString(R.string.beginners_guide));
        listArray.add(getString(R.string.measure_txt));
        listArray.add(getString(R.string.reset_all_settings));
        listArray.add(PribenixOnApplication.getInstance().getAppVersion(context));

        // The header's line, title bar and title text are made visible for this screen.
        header = findViewById(R.id.lay_header);
        ((ImageView)header.findViewById(R.id.imgLine)).setVisibility(View.VISIBLE);
        ((RelativeLayout)header.findViewById(R.id.layListTitle)).setVisibility(View.VISIBLE);
        ((TextView)header.findViewById(R.id.lblTitle)).setText(getResources().getString(R.string.additional_settings));      
        
        
		listAdapter = new SettingAdapter(SettingViewActivity.this, listArray);
	    listView.setAdapter(listAdapter);

		Button btnGoSetProfile = (Button) findViewById(R.id.btn_gosetprofile);
		btnGoSetProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SetupProfileViewActivity.class);
				startActivity(intent);
			}
		});

		Button btn_fitnessTest = (Button) findViewById(R.id.btn_fitnesstest);
		btn_fitnessTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FitnessTestActivity.class);
				startActivity(intent);
				
			}
		});
		
		
		// Navigation buttons switch screens without transition animation
		ImageButton btnHome = (ImageButton) findViewById(R.id.btn_home);
		// Home and history reuse an existing screen through FLAG_ACTIVITY_CLEAR_TOP, turn off the
		// transition animation and finish this activity.
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, HomeViewActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(i);  
			    overridePendingTransition( 0, 0);
				finish();
			}
		});
		
		ImageButton btnHistory = (ImageButton) findViewById(R.id.btn_history);
		btnHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, HistoryViewActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(i);  
			    overridePendingTransition( 0, 0);
				finish();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setSNS();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {

		// Confirming exit finishes the activity, calls the application's shutdown and then kills
		// the process; cancel only closes the dialog.
		AlertDialog aDlg = new AlertDialog.Builder(this).setTitle(getString(R.string.confirm_txt))
				.setMessage(getString(R.string.exit_txt)).setCancelable(true)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
								PribenixOnApplication.getInstance().shutdown();
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();

		aDlg.show();
	}


	/**
	 * Shows each row title from the list with a right-arrow image, reusing recycled row views.
	 */
	private class SettingAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<String> list;

		public SettingAdapter(Context context, List<String> lists) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			list = lists;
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
			if (convertView == null) {
				// A row layout is inflated only when no recycled view is passed in.
				convertView = inflater.inflate(R.layout.musicmainview_cell, parent, false);
			}

			String item = list.get(position);
			TextView cellTitle = (TextView) convertView.findViewById(R.id.textCellTitle);
			ImageView imgView = (ImageView) convertView.findViewById(R.id.imgRightMenu);
			imgView.setImageResource(R.drawable.list_right_menu_enter2_btn);
			cellTitle.setText(item);
			
			if (imgView != null) {
				// The arrow is visible only on the voice-feedback and measure rows and hidden on
				// the others, but the recycled view keeps its space.
				if(position == 0 || position == 3)
					imgView.setVisibility(View.VISIBLE);
				else
					imgView.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Creates a new FacebookManager on each resume and reads the stored Weibo token; if neither
	 * session is valid, it shows the prompt text with a transparent photo, otherwise the stored
	 * "auth_name" and the Facebook photo when one exists.
	 */
	private void setSNS(){
		
		try{
			ImageView imgUserPhoto = (ImageView)header.findViewById(R.id.imgUserPhoto);

			facebookManager = new FacebookManager(getApplicationContext());
			Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(this);
			if(facebookManager.isSessionValid() == false && mAccessToken.isSessionValid() == false){
				((TextView)findViewById(R.id.lblUserName)).setText(getResources().getString(R.string.sns_context));
		    	imgUserPhoto.setBackgroundColor(Color.argb(0, 0, 0, 0));
			}else{
				((TextView)findViewById(R.id.lblUserName)).setText(facebookManager.getStringPreferences("auth_name"));
		    	
				Drawable photoDrawable= facebookManager.getFacebookImg();
		    	if( photoDrawable != null )
		    		imgUserPhoto.setBackgroundDrawable(photoDrawable);
			}
  
        }catch(Exception ex){
        	// Any failure is printed and leaves the header as it was.
        	ex.printStackTrace();
        }
    }

 }
