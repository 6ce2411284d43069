/*
 * Edits the automatic-share settings: a header holds an editable share message, and a list below
 * it shows eight statistics, each with an on/off toggle. Each toggle is stored through
 * FacebookManager as a boolean preference keyed by the matching entry of
 * PribenixOnApplication.facebookShareSetting. The message comes from the "share_msg" preference,
 * or from a default built around the "auth_name" preference when that is empty, and it is saved
 * again on back press. Because the header takes list position 0, the click handler uses position -
 * 1, while the adapter, whose positions exclude the header, uses position directly.
 */
package com.pribenix.iriveron.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.manager.FacebookManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.weibo.AccessTokenKeeper;

import java.util.ArrayList;
import java.util.List;

public class FacebookShareSettingActivity extends BaseActivity {
	private ListView listView;
	private FacebookAutoAdapter listAdapter;
	private List<String> listArray;	
	private EditText txtMessage = null;
	private LinearLayout header = null;
	/**
	 * Runs parallel to listArray: keys[i] is the preference key for the i-th row added in
	 * onCreate, so the two orders must agree.
	 */
	private String [] keys = PribenixOnApplication.facebookShareSetting;
	private Oauth2AccessToken mAccessToken;	
	FacebookManager facebookManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_facebook_share);
		
		facebookManager = new FacebookManager(this);
		mAccessToken = AccessTokenKeeper.readAccessToken(this);
		
		TextView txt;
		txt = (TextView) findViewById(R.id.commonTopTitle);
		txt.setText(getString(R.string.share_notification));
		((ImageView) findViewById(R.id.commonTopImg)).setImageResource(R.drawable.title_icon_share);
		
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		header = (LinearLayout) li.inflate(R.layout.header_facebooksharesetting, null);
		
		TextView txtHeaderTitle;
		txtHeaderTitle = (TextView) header.findViewById(R.id.lblTitle);
		txtHeaderTitle.setText(getResources().getString(R.string.setup_autoshare));
		
		txtMessage = (EditText)header.findViewById(R.id.txtMessage);
		
		String sMsg = facebookManager.getStringPreferences("share_msg");
		// The default message joins the two resource strings around the auth name with spaces;
		// trim removes only the outer spaces, so an empty name still leaves two spaces in the
		// middle.
		if(sMsg.equals("")) {
			txtMessage.setText(new StringBuilder().append(getResources().getString(R.string.facebook_message1))
					.append(" ").append(facebookManager.getStringPreferences("auth_name"))
					.append(" ").append(getResources().getString(R.string.facebook_message2)).toString().trim());
		}else {
			txtMessage.setText(sMsg);		
		}

		// Tapping the field makes it focusable again and opens the soft keyboard through
		// setFocusable.
		txtMessage.setOnClickListener(new View.OnClickListener() {
			 
	        @Override
	        public void onClick(View v) {
	            setFocusable(txtMessage);
	        }
	    });
		
		listView = (ListView) findViewById(R.id.sharelist);
		listView.setDivider(null);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,final int position, long id) {
				// The toggle gets its listener only when the row itself is clicked, so it does not
				// respond until its row has been tapped; each tap replaces the listener.
				ImageView imgOnOff = (ImageView) v.findViewById(R.id.btnOnOff);
				imgOnOff.setOnClickListener(new View.OnClickListener() {
		    
					boolean isKeyValue;
					String sKey;
				    
			        @Override
			        public void onClick(View v) {
			        	// list positions are shifted by one because of the header view
			        	sKey = keys[position - 1];
				    	// Reads the stored flag, inverts it, writes it back, then redraws: a
				    	// stored false becomes true and shows controller_btn_on.
				    	isKeyValue = !facebookManager.getStringPreferencesBoolean(sKey);
				    	facebookManager.setStringPreferencesBoolean(sKey, isKeyValue);
			        	if(isKeyValue)
			        		v.setBackgroundResource(R.drawable.controller_btn_on);
			        	else 
			        		v.setBackgroundResource(R.drawable.controller_btn_off);
			        }
			    });
			}
		});
		
		listArray = new ArrayList<String>();
		
		// Indices 1, 3, 2 and 0 of the information array followed by four strings give eight rows,
		// each matched to keys by position.
		listArray.add(getResources().getStringArray(R.array.type_of_information)[1]);
     	listArray.add(getResources().getStringArray(R.array.type_of_information)[3]);
     	listArray.add(getResources().getStringArray(R.array.type_of_information)[2]);
     	listArray.add(getResources().getStringArray(R.array.type_of_information)[0]);
     	listArray.add( getString(R.string.pace) );
     	listArray.add(getString(R.string.speed) );
     	listArray.add(getString(R.string.elevation) );
     	listArray.add(getString(R.string.cadence) );

		// The header is added before setAdapter, the order that older ListView versions require.
		listView.addHeaderView(header, null, true);

		listAdapter = new FacebookAutoAdapter(this, listArray);
		listView.setAdapter(listAdapter);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Runs after super.onBackPressed, so the message is saved as trimmed text when the screen
		// is left with the back key.
		facebookManager.setStringPreferences("share_msg", txtMessage.getText().toString().trim());
	}
	
	/**
	 * Clears focusability, then enables it in both modes, requests focus and asks the input method
	 * to show the keyboard.
	 */
	protected void setFocusable(EditText editText) {
        otherFocusable();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }
     
    /**
     * Used by setFocusable to reset the message field before focus is granted again.
     */
    private void otherFocusable() {
    	txtMessage.setFocusable(false);
    	txtMessage.setFocusableInTouchMode(false);
    }
    	
    private class FacebookAutoAdapter extends BaseAdapter {
		private List<String> list;
		private LayoutInflater inflater;

		public FacebookAutoAdapter(Context context, List<String> list) {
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
			View v = convertView;
			if (v == null)
				v = inflater.inflate(R.layout.list_item_facebooksharesetting, parent, false);

			String item = list.get(position);

			TextView txtMenuTitle = (TextView) v.findViewById(R.id.lblTitle);
			txtMenuTitle.setText(item);

			boolean value;
			ImageView imgOnOff = (ImageView) v.findViewById(R.id.btnOnOff);
			// A recycled row drops the toggle listener that its earlier item's click attached.
			imgOnOff.setOnClickListener(null);
			// Leaves the toggle unclickable until a row click attaches a new listener, since
			// setOnClickListener makes a view clickable again.
			imgOnOff.setClickable(false);
			// Adapter position 0 is the first statistic, so it reads keys[0], the same key the
			// click handler reaches with list position 1.
			value = facebookManager.getStringPreferencesBoolean(keys[position]);
			
			if(value) imgOnOff.setBackgroundResource(R.drawable.controller_btn_on);
			else imgOnOff.setBackgroundResource(R.drawable.controller_btn_off);

			return v;
		}
	}
}
