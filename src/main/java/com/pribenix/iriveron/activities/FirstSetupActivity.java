/*
 * Runs the first-time profile setup screen. In onCreate it records that setup was reached in
 * shared preferences, loads the current profile and builds a list with four rows (birthday,
 * height, weight, gender) below an account header. Tapping a row opens an editor screen, or a
 * dialog in the case of gender. The gender dialog saves the profile itself and re-sets the adapter
 * so the rows redraw. Each onResume re-binds the list and refreshes the header from the Facebook
 * and Weibo session state. The two bottom buttons either just close the screen, or delete the
 * database and log out of Facebook before closing.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.databases.DatabaseHelper;
import com.pribenix.iriveron.manager.FacebookManager;
import com.pribenix.iriveron.models.User;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.ProfileUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.weibo.AccessTokenKeeper;

import java.util.ArrayList;

/**
 * First setup screen for the user profile
 */
public class FirstSetupActivity extends BaseActivity {
	/**
	 * Built once in setCommon and attached again on each resume, so getView re-reads the profile
	 * values after an editor screen returns.
	 */
	private FirstSetupAdaper adapter;
	private SharedPreferences prefs;
	// List view instance
	private ListView listView = null;
	// List header view instance
	private LinearLayout header = null;

	// Intent
	private Intent intent;
	/**
	 * Both are read again after setDefaultSharedPreferences in onCreate; the adapter's getView and
	 * the gender dialog use these fields.
	 */
	User user;
	UserProfile userProfile;
	/**
	 * Display names for the gender choices; the code treats index 0 as male and index 1 as female.
	 */
	private String[] itemsGender = null;

	/**
	 * Labels for the adapter rows, in the order that the click switch and getView both rely on.
	 */
	private ArrayList<String> listArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firstsetup);

		userProfile = PribenixOnApplication.getInstance().getCurrentProfile();
		user = userProfile.getUser();

		itemsGender = getResources().getStringArray(R.array.type_of_gender);

		// The flag is committed before setDefaultSharedPreferences runs, so it is already stored
		// when that call executes.
		prefs = PribenixOnApplication.getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("firstsetup_call_flag", true);
		editor.commit();

		PribenixOnApplication.getInstance().setDefaultSharedPreferences();
		// The profile and user are fetched a second time so that they reflect the current profile
		// after setDefaultSharedPreferences.
		userProfile = PribenixOnApplication.getInstance().getCurrentProfile();
		user = userProfile.getUser();

		setCommon();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Setting the same adapter again forces every row to be rebuilt, which picks up values
		// changed on the age, height and weight screens.
		listView.setAdapter(adapter);
		setSNS();
	}
	
	
	
	
	/**
	 * Left empty so the back key does nothing; the screen closes only through the Save or No-Save
	 * buttons.
	 */
	@Override
	public void onBackPressed() {
		
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Set the views for basic settings
	 */
	private void setCommon() {

		listArray = new ArrayList<String>();
		String[] items = {
				getResources().getString(R.string.birth_txt),
				getResources().getString(R.string.height_txt),
				getResources().getString(R.string.weight_txt),
				getResources().getString(R.string.gender_txt)
				};
		for (int i = 0; i < items.length; i++) {
			listArray.add(items[i]);
		}

		adapter = new FirstSetupAdaper(this, R.layout.list_item_firstsetup, listArray);
		
		// Profile list; position 0 is the header view
		listView = (ListView) findViewById(R.id.firstList);
		listView.setDivider(null);
		// Click positions count the header as 0, so positions 1 to 4 match adapter rows 0 to 3
		// (birthday, height, weight, gender).
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				switch (position) {
				case 1:
					intent = new Intent(FirstSetupActivity.this, ProfileAgeViewActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(FirstSetupActivity.this, ProfileHeightViewActivity.class);
					startActivity(intent);
					break;
				case 3:
					intent = new Intent(FirstSetupActivity.this, ProfileWeightViewActivity.class);
					startActivity(intent);
					break;
				case 4:
					// Any gender other than "male" (case-insensitive) preselects the second
					// choice.
					int selected = user.getGender().equalsIgnoreCase("male") ? 0 : 1;
					AlertDialog.Builder builder = new AlertDialog.Builder(FirstSetupActivity.this);
					builder.setTitle(getResources().getString(R.string.gender_txt));
					builder.setSingleChoiceItems(itemsGender, selected, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {									
							String gender = "male";
							// Choice 0 stores "male" and any other index stores "female", which
							// matches the order of itemsGender.
							if (whichButton == 0) {
								gender = "male";
							}else {
								gender = "female";
							}
								
							userProfile.user.setGender(gender);
							// The change is saved and published as the current profile right away,
							// so a later Cancel or No-Save does not undo it.
							Profiles.insertOrUpdateProfile(userProfile);
							PribenixOnApplication.getInstance().setCurrentProfile(userProfile);
							// Re-setting the adapter redraws the gender row with the new value.
							listView.setAdapter(adapter);
							dialog.dismiss();
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					builder.show();
					break;
				}
			}

		});
		
		// Inflated without a parent because addHeaderView below attaches it; its TextViews and
		// ImageViews are filled later by setSNS.
		header = (LinearLayout) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_firstsetup, null);

		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intent = new Intent(FirstSetupActivity.this, FacebookSignInBeforeActivity.class);
				startActivity(intent);
			}
		});
		// Passing true makes the header selectable, so it shifts every row position in the click
		// listener by one.
		listView.addHeaderView(header, null, true);

		// Register buttons
	    final Button btnNoSave = (Button) findViewById(R.id.btnNoSave);
	    btnNoSave.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(FirstSetupActivity.this)
							.setMessage(FirstSetupActivity.this.getResources().getString(R.string.created_later))
							.setTitle(FirstSetupActivity.this.getResources().getString(R.string.information_txt))
							.setCancelable(true)
		                    .setPositiveButton(FirstSetupActivity.this.getResources().getString(R.string.continue_txt),
		                        new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int whichButton) {
		                            	dialog.dismiss();
		                            	
		                            	
		                            	// Confirming deletes the whole database and logs out of
		                            	// Facebook before the screen closes, so any data entered
		                            	// here is discarded.
		                            	DatabaseHelper databaseHelper = PribenixOnApplication.getInstance().getDatabaseHelper(); 
		                            	databaseHelper.deleteDatabase();
		                            	
		            					FacebookManager facebookManager = new FacebookManager(FirstSetupActivity.this);
		            					facebookManager.logout();
		            					
		                                FirstSetupActivity.this.finish();
		                            }
		                        }
		                    )
		                    .setNegativeButton(FirstSetupActivity.this.getResources().getString(R.string.cancel), 
		                    	new DialogInterface.OnClickListener() {
		                    		public void onClick(DialogInterface dialog, int whichButton) {
		                    			dialog.dismiss();
		                    		}
		                    	}
		                    )
		                    .create();
				alertDialog.show();
				
	        }
	    });

	    // Save only finishes the screen; the edits were already stored by the editor screens and
	    // by the gender dialog.
	    final Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Set social network service information
	 */
	private void setSNS() {
		try {
			
			FacebookManager facebookManager = new FacebookManager(getApplicationContext());
			ImageView imgIcon = (ImageView) header.findViewById(R.id.imgFacebookIcon);
			ImageView imgUserPhotoFrame = (ImageView) header.findViewById(R.id.imgUserPhotoFrame);
			ImageView imgUserPhoto = (ImageView) header.findViewById(R.id.imgUserPhoto);
			
			Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(this);

			// The sign-in prompt appears only when neither the Facebook nor the Weibo session is
			// valid; if either one is valid, the else branch fills in the name and share flag from
			// the Facebook manager's preferences.
			if (facebookManager.isSessionValid() == false && mAccessToken.isSessionValid() == false) {
				((TextView) header.findViewById(R.id.lblUserName)).setText(getResources().getString(R.string.facebook_title));
				((TextView) header.findViewById(R.id.lblUserID)).setText(getResources().getString(R.string.sns_context));
				imgIcon.setVisibility(View.VISIBLE);
				imgUserPhotoFrame.setVisibility(View.VISIBLE);
				imgUserPhoto.setBackgroundResource(R.drawable.profile_frame_effect);
				imgUserPhoto.setVisibility(View.VISIBLE);
			} else {
				// Set name
				String name = facebookManager
						.getStringPreferences("auth_name");
				((TextView) header.findViewById(R.id.lblUserName)).setText(name);
				
				// Set share flag
				boolean value = facebookManager
						.getStringPreferencesBoolean("share_flag");
				
				// The second line reads "<autoshare label> on" or "<autoshare label> off",
				// depending on the stored share_flag.
				if(value) {
					((TextView) header.findViewById(R.id.lblUserID)).setText(getString(R.string.setup_autoshare)+" "+getString(R.string.on));
				} else {
					((TextView) header.findViewById(R.id.lblUserID)).setText(getString(R.string.setup_autoshare)+" "+getString(R.string.off));
				}

				imgIcon.setVisibility(View.GONE);
				imgUserPhotoFrame.setVisibility(View.VISIBLE);
				imgUserPhoto.setVisibility(View.VISIBLE);

				// Set facebook photo
				Drawable photoDrawable = facebookManager.getFacebookImg();
				// If there is no Facebook image, the photo view keeps whatever background it had
				// before.
				if (photoDrawable != null) {
					imgUserPhoto.setBackgroundDrawable(photoDrawable);
				}

			}
			
		} catch (Exception e) {
			// Any failure while reading a session or a view is only printed, which leaves the
			// header as it was.
			e.printStackTrace();
		}

	}

	/**
	 * @class FirstSetupAdaper
	 *
	 */
	private class FirstSetupAdaper extends ArrayAdapter<String> {
		/**
		 * Adapter for the four setup rows. Each row shows a label and the current value from the
		 * activity's user, formatted for the profile's measure unit.
		 */
		private LayoutInflater inflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		private ArrayList<String> items;
		private int rsrc;

		public FirstSetupAdaper(Context ctx, int rsrcId, ArrayList<String> data) {
			super(ctx, rsrcId, data);
			items = data;
			rsrc = rsrcId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			/*
			 * 0 : Your age 1 : Your Height 2 : Your Weight 3 : Your Gender
			 */
			
			if (view == null) {
				view = inflater.inflate(rsrc, null);
			}
			
			// Title
			((TextView) view.findViewById(R.id.setup_menu_title)).setText(items.get(position));
			// Rows 0 to 3 are the only adapter positions, so in practice only the gender row gets
			// the enter icon.
			if (position == 3 || position == 4) {
				((ImageView) view.findViewById(R.id.imgRightMenu)).setImageDrawable(getResources().getDrawable(R.drawable.list_right_menu_enter_btn));
			} 
			
			TextView txt = ((TextView) view.findViewById(R.id.setup_menu_sub));

			switch (position) {
			case 0:
			// Shows the birthday in the year/month/day pattern, for example 1990/3/7, passed
			// through the app's language conversion.
			txt.setText(PribenixOnApplication.changeLanguageDateString(user.getBirthday(), "yyyy/M/d"));
				break;
			case 1:
				if (userProfile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
					txt.setText(PribenixOnApplication.roundValue(user.getHeight()) + "cm");
				} else {
					// The helper returns {feet, inches}, so an array such as {5, 7} is shown as
					// "5ft7in".
					int[] height = ProfileUtils.changeCentemeterToFeetInch(user.getHeight());
					txt.setText(height[0] + "ft" + height[1] + "in");
				}

				break;
			case 2:
				if (userProfile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
					txt.setText(PribenixOnApplication.roundValue(user.getWeight()) + "kg");
				} else {
					// In non-metric mode the stored kilograms are multiplied by the pounds factor
					// and rounded before "lb" is appended.
					txt.setText(PribenixOnApplication.roundValue(user.getWeight() * ProfileUtils.KilogramsToPounds) + "lb");
				}
				break;
			case 3:
				// Same rule as the dialog: "male" in any letter case shows itemsGender[0], and
				// anything else shows itemsGender[1].
				txt.setText((user.getGender().equalsIgnoreCase("male")) ? itemsGender[0] : itemsGender[1]);
				break;
			}
			
			return view;
		}
	}

}
