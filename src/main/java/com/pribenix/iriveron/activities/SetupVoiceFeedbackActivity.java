/*
 * Lists two voice settings, an on/off flag and a language, both stored in the application's shared
 * preferences. The adapter reads the preferences each time it builds a row. The click handlers
 * write with commit and then redraw, so the rows reflect what is stored. Row 0 toggles the flag
 * through its button. Row 1 opens a single-choice dialog whose selected index is saved as the
 * language value.
 */
package com.pribenix.iriveron.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;

import java.util.ArrayList;
import java.util.List;

public class SetupVoiceFeedbackActivity extends BaseActivity {

	private ListView listView;
	private List<String> listArray;
	private VoiceFeedbackAdapter listAdapter;

	SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_voicefeedback);
		
		// The click handlers and the adapter share this field, so it must be set before the list
		// is built.
		prefs = PribenixOnApplication.getSharedPreferences();

		TextView t1 = (TextView) this.findViewById(R.id.commonTopTitle);
		t1.setText(getResources().getString(R.string.voice_feedback));
		
		ImageView  iv = (ImageView) this.findViewById(R.id.commonTopImg);
		iv.setImageResource(R.drawable.title_icon_voice);   
		
		listView = (ListView) findViewById(R.id.voicefeedlist);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Tapping row 0 toggles the value and attaches the listener, so a later tap on the
				// button itself toggles it too. A button without it passes its tap to the row.
				if(position == 0)	{
					ImageView btnOnOff = (ImageView)v.findViewById(R.id.btnOnOff);
					btnOnOff.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int newValue;
							// A missing key counts as 0. Each tap flips the value between 0 and 1
							// and commits it synchronously before the image changes.
							int voice_feedback = prefs.getInt("setting_voice_feedback_yn", 0);
							if(voice_feedback==0)	{
								newValue = 1;
							}
							else		{
								newValue = 0;
							}
							
							SharedPreferences.Editor ed = prefs.edit();
							ed.putInt("setting_voice_feedback_yn", newValue);
							ed.commit();	
							
							// Uses the same mapping as getView (0 draws controller_btn_on), so the
							// button agrees with what a rebuilt row would show.
							if (newValue==0)		{
								((ImageView)v.findViewById(R.id.btnOnOff)).setBackgroundResource(R.drawable.controller_btn_on);
							}
							else		{
								((ImageView)v.findViewById(R.id.btnOnOff)).setBackgroundResource(R.drawable.controller_btn_off);
							}
						}			
					});
					btnOnOff.performClick();
				}
				
				else		{
					listView.setAdapter(listAdapter);
					
					// With no stored choice, the system language's ordinal is the preselected
					// index.
					int type = prefs.getInt("setting_language", PribenixOnApplication.getSystemLanguage(v.getContext()).ordinal());
					// The chosen dialog index is saved unchanged and later read as an ordinal of
					// VoiceFeedbackLanguage. This order must match that enum's declaration order
					// for the subtitle to name the chosen language.
					String[] items = {"", "", "", ""};
					items[0] = getResources().getString(R.string.korean);
					items[1] = getResources().getString(R.string.english);
					items[2] = getResources().getString(R.string.japanese);
					items[3] = getResources().getString(R.string.chinese);
					AlertDialog.Builder ab = new AlertDialog.Builder(SetupVoiceFeedbackActivity.this);				
					ab.setTitle(getString(R.string.language));					
					ab.setSingleChoiceItems(items, type,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences.Editor edit = prefs.edit();
							edit.putInt("setting_language", whichButton);
							edit.commit();
							 
							// notifyDataSetChanged makes getView read the language key again and
							// redraw the subtitle.
							listAdapter.notifyDataSetChanged();
							dialog.dismiss();									
						}
					}
							).setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							});
					ab.show();
				}	
			}
		});

		// 2. 아답터 생성
		listArray = new ArrayList<String>();

		listArray.add(getString(R.string.voice_feedback));
		listArray.add(getString(R.string.language));

		// 3. 리스트 뷰의 아답터 지정
		listAdapter = new VoiceFeedbackAdapter(this, listArray);
		listView.setAdapter(listAdapter);    

		
	}

	private class VoiceFeedbackAdapter extends BaseAdapter	{
		private LayoutInflater inflater;
		private List<String> list;

		// 생성자. ArrayList 객체를 전달받는다.
		public VoiceFeedbackAdapter(Context context, List<String> list) {
			this.inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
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

			// Views are never reused: the two rows use different layouts, so each call inflates a
			// fresh view.
			View view = null;
			if (position==0)	{
				view =  inflater.inflate(R.layout.list_item_facebooksharesetting, parent, false);
			}			
			else
			{
				view =  inflater.inflate(R.layout.list_2depth_btn_cell, parent, false);
			}			

			String item = list.get(position);

			if(position == 0)	{
				// Voice feedback on/off button
				TextView title = (TextView) view.findViewById(R.id.lblTitle);
				title.setText(item);

				int voice_feedback = prefs.getInt("setting_voice_feedback_yn", 0);				

				if (voice_feedback==0)		{
					((ImageView)view.findViewById(R.id.btnOnOff)).setBackgroundResource(R.drawable.controller_btn_on);
				}
				else		{
					((ImageView)view.findViewById(R.id.btnOnOff)).setBackgroundResource(R.drawable.controller_btn_off);
					
				}

			} else {

				//Language Item
				TextView title = (TextView) view.findViewById(R.id.textCellTitle);
				title.setText(item);
				TextView subTitle = (TextView) view.findViewById(R.id.txt_subtitle);

				int languageID = prefs.getInt("setting_language", PribenixOnApplication.getSystemLanguage(view.getContext()).ordinal());

				// A stored value outside the enum's range throws here.
				PribenixOnApplication.VoiceFeedbackLanguage language = PribenixOnApplication.VoiceFeedbackLanguage.values()[languageID];
				switch(language)
				{
					case Korean:
					subTitle.setText(getString(R.string.korean));
					break;
					
					case Japanese:
					subTitle.setText(getString(R.string.japanese));
					break;
					
					case Chinese:
					subTitle.setText(getString(R.string.chinese));
					break;
					
					// English also covers any constant that has no case of its own.
					case English:
					default:
					subTitle.setText(getString(R.string.english));
					break;
				}

				ImageView  iv = (ImageView) view.findViewById(R.id.imgRightMenu);      	
				iv.setImageResource(R.drawable.list_right_menu_enter2_btn);      	

			}
			return view;		
		}
	}
}
