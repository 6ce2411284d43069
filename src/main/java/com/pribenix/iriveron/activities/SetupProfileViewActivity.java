/*
 * Shows the current profile's birthday, height, weight and gender as a list under a header that
 * holds the social sign-in summary, and sends taps to editors. onCreate fetches the profile and
 * its user from the application object, and the click handlers and adapter read those same two
 * fields. Birthday, height and weight open their own activities. Gender is edited in place through
 * a dialog that saves the profile and rebuilds the list. onResume reattaches the adapter and
 * refills the header from the stored Facebook and Weibo sign-in state each time the screen comes
 * back.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.manager.FacebookManager;
import com.pribenix.iriveron.models.User;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.ProfileUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.weibo.AccessTokenKeeper;

import java.util.ArrayList;
import java.util.List;

public class SetupProfileViewActivity extends BaseActivity {

	private LinearLayout header = null;
	private ListView listView; 
	private List<String> listArray;
	private SetupProfileAdapter adapter;
	/**
	 * Localized gender labels: index 0 is shown for male and index 1 for any other value, both in
	 * the dialog and in the gender row.
	 */
	private String[] itemsGender = null;
	private Intent intent;

	UserProfile userProfile;
	User user;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_profile);

		// setCommon, the dialog and the adapter all dereference these fields, so they must be set
		// before setCommon runs.
		userProfile = PribenixOnApplication.getInstance().getCurrentProfile();
		user = userProfile.getUser();
		itemsGender = getResources().getStringArray(R.array.type_of_gender); 
		setCommon();
	}

	private void setCommon() {
		listView = (ListView) findViewById(R.id.profilelist);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// position 0 is the header view
				switch(position) {
				// The header shifts list positions by one, so position 1 is adapter item 0
				// (birthday) and position 4 is adapter item 3 (gender).
				case 1:
					intent = new Intent(SetupProfileViewActivity.this,ProfileAgeViewActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(SetupProfileViewActivity.this,ProfileHeightViewActivity.class);
					startActivity(intent);
					break;
				case 3:
					intent = new Intent(SetupProfileViewActivity.this,ProfileWeightViewActivity.class);
					startActivity(intent);
					break;
				case 4:
					// Pre-selects the current gender: "male" in any letter case selects 0, and any
					// other value selects 1.
					int selectedIndex=0;
					if (user.getGender().equalsIgnoreCase("male"))
						selectedIndex=0;
					else
						selectedIndex=1;
					
					AlertDialog.Builder ab = new AlertDialog.Builder(SetupProfileViewActivity.this);				
					ab.setTitle(getResources().getString(R.string.gender_txt));					
					ab.setSingleChoiceItems(itemsGender, selectedIndex,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Dialog item 0 is stored as "male" and every other index as
									// "female".
									String gender = whichButton == 0 ? "male" : "female";
									
									userProfile.user.setGender(gender);
									// Persists the profile first, then publishes it again to the
									// application object so later reads of the current profile see
									// the new gender.
									Profiles.insertOrUpdateProfile(userProfile);
									PribenixOnApplication.getInstance().setCurrentProfile(userProfile);
									
									// Setting the adapter again rebuilds the rows, so the gender
									// row shows the new label.
									listView.setAdapter(adapter);
									dialog.dismiss();
								}
							}

							).setNegativeButton(getResources().getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
					ab.show();
					break;		
				}
			}
		});

		// 2. 아답터 생성
		listArray = new ArrayList<String>();
		// The order matters: getView picks each row's subtitle by adapter position 0 to 3 in this
		// same order.
		String[] items = {getResources().getString(R.string.birth_txt),getResources().getString(R.string.height_txt),
				getResources().getString(R.string.weight_txt),getResources().getString(R.string.gender_txt)};
		for (int i=0; i < items.length; i++) {
			listArray.add(items[i]);
		}

		header = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_setup_profile, null);	
		// The header is added before the adapter is first set in onResume. It is selectable, which
		// is why row clicks arrive one position higher than adapter positions.
		listView.addHeaderView(header, null, true);		
		adapter = new SetupProfileAdapter(this, listArray);
		
		//btnGoSetShare
		Button btnGoSetShare = (Button) header.findViewById(R.id.btnGoSetShare);
		btnGoSetShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(SetupProfileViewActivity.this, FacebookSignInBeforeActivity.class);
				startActivity(intent);
			}
		});

	}	

	@Override
	protected void onResume() {
		super.onResume();

		// Setting the adapter on every resume rebuilds all rows, so each row reads the user's
		// values again when the screen returns.
		listView.setAdapter(adapter);
		setSNS();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

	}
	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Fills the header from the stored sign-in state. Any exception is printed and leaves the rest
	 * of the header as it was.
	 */
	private void setSNS()	{
		try	{
			
		final ImageView imgUserPhoto = (ImageView) header.findViewById(R.id.imgUserPhoto);
		
		FacebookManager fbManager = new FacebookManager(getApplicationContext());
		Oauth2AccessToken mAccessToken = AccessTokenKeeper.readAccessToken(this);			

		// A valid Facebook session or a valid Weibo token is enough to show the signed-in header.
		// In both cases the name and share flag come from the Facebook manager's preferences.
		if(fbManager.isSessionValid() || mAccessToken.isSessionValid())	{
			String name = fbManager.getStringPreferences("auth_name");	 
			((TextView)header.findViewById(R.id.lblUserName)).setText(name);
			
			boolean value = fbManager.getStringPreferencesBoolean("share_flag");
			if (value==true)
			{
				((TextView)header.findViewById(R.id.lblUserID)).setText(getString(R.string.setup_autoshare) + " " + getString(R.string.on));
				
			}
			else
			{
				((TextView)header.findViewById(R.id.lblUserID)).setText(getString(R.string.setup_autoshare) + " " + getString(R.string.off));
			}			
			
			Drawable fbimg = fbManager.getFacebookImg();
			if(fbimg != null)		{				
				imgUserPhoto.setBackgroundDrawable(fbimg);
			}
		}
		else	{		
			((TextView)header.findViewById(R.id.lblUserName)).setText(getResources().getString(R.string.sns_subtxt));
			((TextView)header.findViewById(R.id.lblUserID)).setText(getResources().getString(R.string.sns_context));
			// A fully transparent background clears any photo drawn while the user was signed in.
			imgUserPhoto.setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private class SetupProfileAdapter extends BaseAdapter	{		
		private LayoutInflater inflater;
		private List<String> items;

		// 생성자. ArrayList 객체를 전달받는다.
		public SetupProfileAdapter(Context context, List<String> items) {
			this.inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null) {
				convertView = inflater.inflate(R.layout.list_2depth_btn_cell, parent, false);
			}

			// Positions here are adapter positions 0 to 3, without the header offset.
			final String item = items.get(position);			

			TextView title = (TextView) convertView.findViewById(R.id.textCellTitle);
			title.setText(item);						

			ImageView  iv = (ImageView) convertView.findViewById(R.id.imgRightMenu);
			if(position == 3 || position ==4){
				iv.setImageResource(R.drawable.list_btn_enter_n);   
			} else	{
				iv.setImageResource(R.drawable.list_right_menu_enter2_btn);      	
			}

			TextView txt = (TextView) convertView.findViewById(R.id.txt_subtitle);	

			switch(position)	{
			case 0:
				// Shows the birthday formatted with the "yyyy/M/d" pattern.
				txt.setText(PribenixOnApplication.changeLanguageDateString(user.getBirthday(), "yyyy/M/d"));
				break;
			case 1:				
				// Metric units show the rounded height with "cm". Otherwise the centimeters become
				// an int pair of feet then inches, so an array {5, 9} renders as "5ft9in".
				if (userProfile.getMeasureUnit()==CodeUtils.MEASURE_UNIT_KM)	{
					txt.setText(String.valueOf(PribenixOnApplication.roundValue(user.getHeight())) + "cm");	
				}
				else		{
					int[] inch = ProfileUtils.changeCentemeterToFeetInch(user.getHeight());
					txt.setText(String.valueOf(inch[0]) + "ft" + String.valueOf(inch[1]) + "in");	
				}
				break;
			case 2:
				if(userProfile.getMeasureUnit()==CodeUtils.MEASURE_UNIT_KM)	{
					txt.setText(String.valueOf(PribenixOnApplication.roundValue(user.getWeight())) + "kg");	
				} else	{
					// Weight is held in kilograms and multiplied by the conversion constant before
					// rounding for the "lb" display.
					txt.setText(String.valueOf(PribenixOnApplication.roundValue(user.getWeight() * ProfileUtils.KilogramsToPounds)) + "lb");
				}
				break;
			case 3:								
				txt.setText(user.getGender().equalsIgnoreCase("male") == true? itemsGender[0] : itemsGender[1]);					
				break;			
			}			

			return convertView;
		}
	}
}
