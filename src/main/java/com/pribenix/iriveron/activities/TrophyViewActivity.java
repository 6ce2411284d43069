/*
 * Shows the user's trophy score and a grid of trophies for one of three categories (distance, time
 * or calorie), picked with tab buttons. onCreate selects the distance tab and starts two
 * background threads: getScore loads the totals and sends message 1, and listupTrophy loads one
 * category list and sends message 2 with the tab index. The handler runs on the UI thread. It
 * fills the score views, swaps in the list only when it belongs to the tab still selected, and
 * resets the ListView adapter. ListAdapter draws the list three trophies per row, using the
 * unitText and arrayTrophy fields set along the way.
 */
package com.pribenix.iriveron.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenix.iriveron.R;
import com.pribenix.iriveron.manager.ProgressbarManager;
import com.pribenix.iriveron.manager.TrophyManager;

import java.util.ArrayList;

public class TrophyViewActivity extends BaseActivity {
	
	private TrophyManager trophy;
	private ProgressbarManager progressbarmanager;
	private Button btnDistance;
	private Button btnTime;
	private Button btnCalorie;
	
	
	private ListAdapter adapter;	
	private ListView listView;
	
	// trophy level marks
	private int [] background = {R.drawable.trophy_level_1_mark, R.drawable.trophy_level_2_mark, R.drawable.trophy_level_3_mark};
	
	private ArrayList<TrophyManager.TrophyInfo> arrayTrophy;
	
	/**
	 * Tab indices; they also travel as arg1 of message 2 and are the values held by selectedTab.
	 */
	private final int tabDist = 0, tabTime = 1, tabCalorie = 2;
	private String unitText = "";
	/** The tab last chosen; only its list is shown. */
	private int selectedTab = tabDist;
  
	
	/**
	 * Shared by all three tab buttons: every button is first reset to its plain drawable and grey
	 * text, then the tapped one gets the focused drawable, white text and a fresh list load.
	 */
	View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			btnDistance.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_menu_btn_left));
			btnTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_menu_btn_center));
			btnCalorie.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_menu_btn_right));
			
			btnDistance.setTextColor(Color.rgb(100, 102, 106));
			btnTime.setTextColor(Color.rgb(100, 102, 106));
			btnCalorie.setTextColor(Color.rgb(100, 102, 106));
			
			switch (v.getId()) {
			case R.id.btn_distance:
				btnDistance.setBackgroundDrawable(getResources().getDrawable(R.drawable.tap_menu_btn_left_f));
				btnDistance.setTextColor(Color.rgb(240, 240, 240));
				listupTrophy(tabDist);
				break;
			case R.id.btn_time:
				btnTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.tap_menu_btn_center_f));
				btnTime.setTextColor(Color.rgb(240, 240, 240));
				listupTrophy(tabTime);
				break;
			case R.id.btn_calorie:
				btnCalorie.setBackgroundDrawable(getResources().getDrawable(R.drawable.tap_menu_btn_right_f));
				btnCalorie.setTextColor(Color.rgb(240, 240, 240));
				listupTrophy(tabCalorie);
				break;
			default:
				break;
			}			
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trophyview);

		trophy = new TrophyManager(this);
		
		TextView commonTopTitle = (TextView)findViewById(R.id.commonTopTitle);
		commonTopTitle.setText(getResources().getString(R.string.trophies));
		ImageView commonTopImg = (ImageView)findViewById(R.id.commonTopImg);
		commonTopImg.setImageResource(R.drawable.title_icon_trophy);
		
	
		// tabs
	      btnDistance = (Button)findViewById(R.id.btn_distance);
	      btnTime = (Button)findViewById(R.id.btn_time);
	      btnCalorie = (Button)findViewById(R.id.btn_calorie);
	      
		// Tab labels come from one string array by index; the distance, calorie and time entries
		// sit at 1, 2 and 3.
		btnDistance.setText(getResources().getStringArray(R.array.type_of_information)[1]);
		btnTime.setText(getResources().getStringArray(R.array.type_of_information)[3]);
		btnCalorie.setText(getResources().getStringArray(R.array.type_of_information)[2]);
				
		btnDistance.setOnClickListener(btnClick);
		btnTime.setOnClickListener(btnClick);
		btnCalorie.setOnClickListener(btnClick);
		
		
		// progress bar
		LinearLayout progressbar = (LinearLayout)findViewById(R.id.progress);
		// Its percent is set from trophy.getPercent both when the score arrives and whenever the
		// window regains focus.
		progressbarmanager = new ProgressbarManager(this, progressbar, ProgressbarManager.PROGRESS_TYPE_BIG);
		
		listView = (ListView)findViewById(R.id.list_trophies);
		listView.setDivider(null);
		// The adapter reads the arrayTrophy field on each call, so after the handler assigns a new
		// list, calling setAdapter again is enough to show it.
		adapter = new ListAdapter();
		
		arrayTrophy = new ArrayList<TrophyManager.TrophyInfo>();

		
		btnDistance.setBackgroundDrawable(getResources().getDrawable(R.drawable.tap_menu_btn_left_f));
		btnDistance.setTextColor(Color.rgb(240, 240, 240));
		// This and getScore each start a thread, and their messages can arrive in either order.
		// Only this one carries a list, so the score never replaces the list of the tab shown.
		listupTrophy(tabDist);
		
		getScore();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		if(hasFocus) {
			try
			{
				// Any exception while redrawing the bar on focus is swallowed.
				progressbarmanager.setNormalPercent(trophy.getPercent(), 0);
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Pending score and list messages are dropped so the handler does not touch a destroyed
		// activity's views; handleMessage also returns early once the activity is finishing.
		handler.removeMessages(1);
		handler.removeMessages(2);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(isFinishing()) {
				return;
			}
			
			// dismissProgressDialog is called for every message, whether it carries the score or a
			// list.
			dismissProgressDialog();

			// A list is kept only if its tab is still selected. After a quick switch from distance
			// to time, for example, the distance result arrives with arg1 0 while selectedTab is
			// 1, and it is dropped. clear empties the old list before the reference is replaced.
			if (msg.what == 2 && msg.arg1 == selectedTab) {
				arrayTrophy.clear();
				arrayTrophy = (ArrayList<TrophyManager.TrophyInfo>) msg.obj;
			}
			
			switch (msg.what) {
			// score and list loaded
			case 1:
				// score
				((TextView)findViewById(R.id.lbl_myScore)).setText(new StringBuilder().append(trophy.getMyScore()).toString());
				((TextView)findViewById(R.id.lbl_totalScore)).setText("/" + trophy.getTotalScore());
				// trophy name
				((TextView)findViewById(R.id.lbl_trophyName)).setText(trophy.getTrophiesName());
				// trophy image
				trophy.setTrophyResource((ImageView)findViewById(R.id.img_trophy));
				// Progressbar
				progressbarmanager.setNormalPercent(trophy.getPercent(), 0);
				
				// setAdapter is called again so the ListView picks up whatever arrayTrophy now
				// holds.
				listView.setAdapter(adapter);
				break;
				
			case 2:
				// With an empty list, a toast is shown as well.
				listView.setAdapter(adapter);
				// This check also runs after a dropped stale list, so it reflects the list that
				// was kept, not the one just received.
				if(arrayTrophy.size() == 0) {
					Toast.makeText(TrophyViewActivity.this, "데이터가 없습니다.", Toast.LENGTH_LONG).show();
				}
				break;
			}
		};
	};
	
	/**
	 * Runs trophy.getScore off the UI thread, then sends code 1 so the score views are filled in.
	 */
	private void getScore() {
		showProgressDialog(getResources().getString(R.string.loading));
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The score is loaded on this worker thread and read back from trophy in the
				// handler, so message 1 carries no data.
				trophy.getScore();
				handler.sendEmptyMessage(1);
			}
		});
		thread.start();
	}
	
	
	private void listupTrophy(final int tabIdx) {
		// selectedTab is set before the thread starts, so a list still loading for an earlier tab
		// is ignored when it arrives.
		selectedTab = tabIdx;
		switch (tabIdx) {
		// Distance
		case tabDist:
			// unitText changes at once on the UI thread, and every row drawn afterwards uses it,
			// even before the new list has arrived.
			unitText = trophy.UNIT_DIST;
			break;
		// Time
		case tabTime:
			unitText = trophy.UNIT_HOUR;
			break;
		// Calorie
		case tabCalorie:
			unitText = trophy.UNIT_CALORIE;
			break;
		}

		showProgressDialog(getResources().getString(R.string.loading));
		
		// ListView
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				switch (tabIdx) {
				// distance
				case tabDist:
					// Each list is fetched on the worker thread and sent as obj of message 2, with
					// the tab index in arg1.
					handler.sendMessage(Message.obtain(handler,  2, tabIdx, 0, trophy.getDistanceList()));
					break;
				// time
				case tabTime:
					handler.sendMessage(Message.obtain(handler,  2, tabIdx, 0, trophy.getTimeList()));
					break;
				// calorie
				case tabCalorie:
					handler.sendMessage(Message.obtain(handler,  2, tabIdx, 0, trophy.getCalorieList()));
					break;
				}
			}
		});
		thread.start();
	}
	
	public class ListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = 
				(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {

			// Each row holds three trophies, so the count is the size divided by 3, rounded up: 7
			// trophies give 3 rows, 6 give 2, and none give 0.
			int x = arrayTrophy.size();
			
			if(x==0) {
				return 0;
			}
			if(x%3 == 0) {
				return x/3;
			} else {
				return x/3+1;
			}
		}

		@Override
		public Object getItem(int position) {
			// Rows are drawn straight from arrayTrophy in getView, so getItem and getItemId carry
			// no data.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				// A recycled row is reused as is; each slot that is drawn sets its visibility,
				// background, texts and colours again, so nothing from the previous row remains.
				v = inflater.inflate(R.layout.list_item_trophy, null);
			}

			try {
				// each row shows up to three trophies
				int idx = (position * 3);

				// This is the last valid index. Slots past it are hidden, so with 7 trophies row 2
				// shows only slot 0 (index 6), also in a recycled row.
				int lastIdx = arrayTrophy.size()-1;
				
				for (int i=0; i<3; i++) {
					if (lastIdx < (idx+i)) {
						// Since getCount rounds up, the first slot of every row is in range and
						// only the second or third slot can reach this branch.
						v.findViewById(i == 1 ? R.id.lay_trophy2 : R.id.lay_trophy3).setVisibility(View.INVISIBLE);
						continue;
					}

					RelativeLayout layTrophy = null;
					TextView lblScore = null;
					TextView lblUnit = null;
					TextView lblPlus = null;
					
					switch (i) {
					case 0:
						layTrophy = (RelativeLayout)v.findViewById(R.id.lay_trophy1);
						lblScore = (TextView)v.findViewById(R.id.lbl_trophy1);
						lblUnit = (TextView)v.findViewById(R.id.lbl_achivementYn1);
						lblPlus = (TextView)v.findViewById(R.id.lbl_plus1);
						break;

					case 1:
						layTrophy = (RelativeLayout)v.findViewById(R.id.lay_trophy2);
						lblScore = (TextView)v.findViewById(R.id.lbl_trophy2);
						lblUnit = (TextView)v.findViewById(R.id.lbl_achivementYn2);
						lblPlus = (TextView)v.findViewById(R.id.lbl_plus2);
						break;

					case 2:
						layTrophy = (RelativeLayout)v.findViewById(R.id.lay_trophy3);
						lblScore = (TextView)v.findViewById(R.id.lbl_trophy3);
						lblUnit = (TextView)v.findViewById(R.id.lbl_achivementYn3);
						lblPlus = (TextView)v.findViewById(R.id.lbl_plus3);
						break;
					}
				
					// Slot i of a row shows arrayTrophy[position*3+i]; for row 1 that is indices
					// 3, 4 and 5.
					TrophyManager.TrophyInfo data = arrayTrophy.get(idx+i);
					layTrophy.setVisibility(View.VISIBLE);
					
					lblUnit.setText(unitText);

					// "T" marks an achieved trophy, which shows its exp in white with the plus
					// label and one of three marks chosen by exp (up to 150, up to 400, above
					// 400). Other trophies show their value with the unit text and the mission
					// mark.
					if(data.getAchivementYN().equals("T")) {
						
						if(data.getExp() <= 150) {
							layTrophy.setBackgroundResource(background[1]);
						}
						else if(data.getExp() <= 400) {
							layTrophy.setBackgroundResource(background[0]);
						} else {
							layTrophy.setBackgroundResource(background[2]);
						}
						
						lblScore.setText(new StringBuilder().append(data.getExp()).toString());
						lblScore.setTextColor(Color.WHITE);
						lblUnit.setVisibility(View.GONE);
						lblPlus.setVisibility(View.VISIBLE);
					} 
					else {
						layTrophy.setBackgroundResource(R.drawable.trophy_mission_mark);
						lblScore.setText(data.getValue());
						lblScore.setTextColor(getResources().getColor(R.color.defaultTextTop));
						lblUnit.setVisibility(View.VISIBLE);
						lblPlus.setVisibility(View.GONE);
					}
				}

			} catch(Exception e) {
				// A failure while drawing a row is shown as a toast when it has a message, and the
				// row is returned as far as it was filled.
				String message = e.getMessage();
				if(message!=null) {
					Toast.makeText(TrophyViewActivity.this, "listup : " + message, Toast.LENGTH_LONG).show();
				}
			}			
			
			return v;
		}
	}
}
