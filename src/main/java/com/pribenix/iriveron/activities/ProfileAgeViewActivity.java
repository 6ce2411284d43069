/*
 * Lets the user view and edit the current profile's birthday as three numeric slots, then saves it
 * back to the profile. onCreate fills the slots from the stored birthday, selects the first slot
 * and wires the controls. Slot order, value ranges and which layout views are shown all follow the
 * app's language date format. Plus/minus, digit and backspace buttons edit whichever slot is
 * selected. The save button builds a strict calendar date, stores it as "yyyy/M/d", persists the
 * profile and closes the screen.
 */
package com.pribenix.iriveron.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class ProfileAgeViewActivity extends BaseActivity {
	
	/**
	 * These are entry slots in display order, not fixed year/month/day fields; setDefalutValue
	 * binds them to the physical views that match the active date format.
	 */
	TextView txtValue1;
	TextView txtValue2;
	TextView txtValue3;
	
	/**
	 * Each pair steps its slot by one and is bound together with that slot's text view.
	 */
	Button btnPlus1;
	Button btnMinus1;
	Button btnPlus2;
	Button btnMinus2;
	Button btnPlus3;
	Button btnMinus3;
	
	/**
	 * Kept so the anonymous listeners below can pass this activity to showAlert.
	 */
	Context context;
	
	/**
	 * Index 0 to 2 of the slot that digits, backspace and validation act on; setSelected keeps it
	 * in step with the orange highlight.
	 */
	int iSelectedIndex = 0;
	
	/**
	 * Inclusive minimum and maximum for each slot, in slot order. These defaults fit the
	 * year-first layout, and setDefalutValue replaces them for each format.
	 */
	int iRange1[] = {1930, 2100};
	int iRange2[] = {1, 12};
	int iRange3[] = {1, 31};
	
	/**
	 * When true, the next digit press empties the slot first, so typing replaces the value instead
	 * of appending to it. Every setSelected call sets it, and the first digit clears it.
	 */
	boolean isClear = false;
	
	private UserProfile userProfile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup_profile_age);

		// This profile object is edited in place and written back when the user saves.
		userProfile = PribenixOnApplication.getInstance().getCurrentProfile();
		
		context = this;
	
		((TextView) findViewById(R.id.commonTopTitle)).setText(getResources().getString(R.string.birth_txt));
		((ImageView)findViewById(R.id.commonTopImg)).setImageResource(R.drawable.title_icon_userset);

		// The order matters: setDefalutValue binds the slot views that setSelected and
		// setButtonEvent then dereference.
		setDefalutValue();
		
		setSelected(0);
		
		setButtonEvent();

	}
	
	/**
	 * The stored birthday is split on "/" as year, month, day, the same order the save writes with
	 * "yyyy/M/d". For example, "1985/7/4" gives dt = {"1985", "7", "4"}.
	 */
	private void setDefalutValue(){
		// Any failure, such as a missing birthday or fewer than three parts, ends the fill at that
		// point without a message.
		try {
			String[] dt = userProfile.user.getBirthday().split("/");
			
			// Year-first uses views 1 to 3 and shows layYear1. The other two formats put the year
			// last, so they use views 2 to 4 and show layYear2 instead.
			if(PribenixOnApplication.getLanguageDateFormat().equals("yyyy/MM/dd")){
				iRange1 = new int[]{1930, 2100};
				iRange2 = new int[]{1,12};
				iRange3 = new int[]{1, 31};
				
				((RelativeLayout)findViewById(R.id.layYear1)).setVisibility(View.VISIBLE);
				((RelativeLayout)findViewById(R.id.layYear2)).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imgDot1)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.imgDot2)).setVisibility(View.GONE);
				
				txtValue1 = (TextView) findViewById(R.id.txtValue1);
				btnPlus1 = (Button)findViewById(R.id.btnPlus1);
				btnMinus1 = (Button)findViewById(R.id.btnMinus1);
				
				txtValue2 = (TextView) findViewById(R.id.txtValue2);
				btnPlus2 = (Button)findViewById(R.id.btnPlus2);
				btnMinus2 = (Button)findViewById(R.id.btnMinus2);
				
				txtValue3 = (TextView) findViewById(R.id.txtValue3);
				btnPlus3 = (Button)findViewById(R.id.btnPlus3);
				btnMinus3 = (Button)findViewById(R.id.btnMinus3);
				
				txtValue1.setText(dt[0].trim());
				txtValue2.setText(dt[1].trim());
				txtValue3.setText(dt[2].trim());
			}else if(PribenixOnApplication.getLanguageDateFormat().equals("MM/dd/yyyy")){
				
				iRange1 = new int[]{1,12};
				iRange2 = new int[]{1,31};
				iRange3 = new int[]{1930, 2100};
				
				((RelativeLayout)findViewById(R.id.layYear1)).setVisibility(View.GONE);
				((RelativeLayout)findViewById(R.id.layYear2)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.imgDot1)).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imgDot2)).setVisibility(View.VISIBLE);
				
				// Each slot is shifted onto the next physical view, so slot 1 is view 2 and slot 3
				// is view 4.
				txtValue1 = (TextView) findViewById(R.id.txtValue2);
				btnPlus1 = (Button)findViewById(R.id.btnPlus2);
				btnMinus1 = (Button)findViewById(R.id.btnMinus2);
				
				txtValue2 = (TextView) findViewById(R.id.txtValue3);
				btnPlus2 = (Button)findViewById(R.id.btnPlus3);
				btnMinus2 = (Button)findViewById(R.id.btnMinus3);
				
				txtValue3 = (TextView) findViewById(R.id.txtValue4);
				btnPlus3 = (Button)findViewById(R.id.btnPlus4);
				btnMinus3 = (Button)findViewById(R.id.btnMinus4);
				
				// With "1985/7/4" the slots read 7, 4, 1985.
				txtValue1.setText(dt[1].trim());
				txtValue2.setText(dt[2].trim());
				txtValue3.setText(dt[0].trim());
				
			}else if(PribenixOnApplication.getLanguageDateFormat().equals("dd/MM/yyyy")){
				
				iRange1 = new int[] { 1, 31};
				iRange2 = new int[] { 1, 12 };
				iRange3 = new int[] { 1930, 2100 };
				
				((RelativeLayout)findViewById(R.id.layYear1)).setVisibility(View.GONE);
				((RelativeLayout)findViewById(R.id.layYear2)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.imgDot1)).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.imgDot2)).setVisibility(View.VISIBLE);
	
				txtValue1 = (TextView) findViewById(R.id.txtValue2);
				btnPlus1 = (Button) findViewById(R.id.btnPlus2);
				btnMinus1 = (Button) findViewById(R.id.btnMinus2);
	
				txtValue2 = (TextView) findViewById(R.id.txtValue3);
				btnPlus2 = (Button) findViewById(R.id.btnPlus3);
				btnMinus2 = (Button) findViewById(R.id.btnMinus3);
	
				txtValue3 = (TextView) findViewById(R.id.txtValue4);
				btnPlus3 = (Button) findViewById(R.id.btnPlus4);
				btnMinus3 = (Button) findViewById(R.id.btnMinus4);
				
				// Day first: "1985/7/4" shows 4, 7, 1985.
				txtValue1.setText(dt[2].trim());
				txtValue2.setText(dt[1].trim());
				txtValue3.setText(dt[0].trim());
				
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Before switching, this checks the slot being left against its full range. Any value outside
	 * the range, or any unparsable value, becomes the range minimum.
	 */
	private void setSelected(int idx){
		
		TextView txt = null;
		int[] range = null;
		
		// Before moving the selection, reset the previously selected field if its value is out of range
		try {
			switch (iSelectedIndex) {
			case 0:
				txt = txtValue1;
				range = iRange1;
				break;
			case 1:
				txt = txtValue2;
				range = iRange2;
				break;
			case 2:
				txt = txtValue3;
				range = iRange3;
				break;

			default:
				break;
			}

			// Example: leaving the year slot with "19" fails 1930 to 2100, so it becomes "1930".
			if(txt!=null && range!=null && !rangeCheck(Integer.parseInt(txt.getText().toString()), range)){
				txt.setText(String.valueOf(range[0]));
			}
		} catch (Exception e) {
			// Unparsable text, such as an empty slot after backspace, also falls back to the
			// minimum.
			txt.setText(String.valueOf(range[0]));
		}
		
		// An idx outside 0 to 2, such as the -1 passed on save, only validates: iSelectedIndex and
		// the colors stay unchanged.
		if(idx == 0){
			iSelectedIndex = 0;
			txtValue1.setTextColor(getResources().getColor(R.color.orange));
			txtValue2.setTextColor(getResources().getColor(R.color.defaultText));
			txtValue3.setTextColor(getResources().getColor(R.color.defaultText));
		}else if(idx == 1){
			iSelectedIndex = 1;
			txtValue1.setTextColor(getResources().getColor(R.color.defaultText));
			txtValue2.setTextColor(getResources().getColor(R.color.orange));
			txtValue3.setTextColor(getResources().getColor(R.color.defaultText));
		}else if(idx == 2){
			iSelectedIndex = 2;
			txtValue1.setTextColor(getResources().getColor(R.color.defaultText));
			txtValue2.setTextColor(getResources().getColor(R.color.defaultText));
			txtValue3.setTextColor(getResources().getColor(R.color.orange));
		}
		isClear = true;
	}
	
	
	/**
	 * Both bounds are inclusive.
	 */
	private boolean rangeCheck(int val, int[] range){
		if(val<range[0] || val>range[1])return false;
		return true;
	}
	
	/**
	 * Only the upper bound and non-negativity are checked, so partial entries like "19" for a year
	 * pass while typing. The minimum is enforced later by setSelected.
	 */
	private boolean rangeCheckByMax(int val, int[] range){
		if(val<0 || val>range[1])return false;
		return true;
	}
	
	private void setButtonEvent(){
		
		txtValue1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelected(0);
			}
		});
		
		txtValue2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelected(1);
			}
		});
		
		txtValue3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelected(2);
			}
		});

		// Each step first calls setSelected on its own slot, which corrects an out-of-range value,
		// and only then adds or subtracts. Example: a year at 1930 minus gives 1929, and the next
		// minus resets it to 1930 before stepping back to 1929.
		btnPlus1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					setSelected(0);
					int iVal = Integer.parseInt(txtValue1.getText().toString())+1;
					
					if(rangeCheckByMax(iVal, iRange1)){
						txtValue1.setText(String.valueOf(iVal));
					}
				} catch (Exception e) {
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});

		btnMinus1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					setSelected(0);
					int iVal = Integer.parseInt(txtValue1.getText().toString())-1;
					
					if(rangeCheckByMax(iVal, iRange1)){
						txtValue1.setText(String.valueOf(iVal));
					}
				} catch (Exception e) {
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});
		
		btnPlus2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					setSelected(1);
					int iVal = Integer.parseInt(txtValue2.getText().toString())+1;
					
					if(rangeCheckByMax(iVal, iRange2)){
						txtValue2.setText(String.valueOf(iVal));
					}
				} catch (Exception e) {
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});

		btnMinus2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					setSelected(1);
					int iVal = Integer.parseInt(txtValue2.getText().toString())-1;
					
					if(rangeCheckByMax(iVal, iRange2)){
						txtValue2.setText(String.valueOf(iVal));
					}
				} catch (Exception e) {
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});
		
		btnPlus3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					setSelected(2);
					int iVal = Integer.parseInt(txtValue3.getText().toString())+1;
					
					if(rangeCheckByMax(iVal, iRange3)){
						txtValue3.setText(String.valueOf(iVal));
					}
				} catch (Exception e) {
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});

		btnMinus3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					setSelected(2);
					int iVal = Integer.parseInt(txtValue3.getText().toString())-1;
					
					if(rangeCheckByMax(iVal, iRange3)){
						txtValue3.setText(String.valueOf(iVal));
					}
				} catch (Exception e) {
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});
		
	
		// Each button's digit is taken from its label, so the array order does not matter.
		Button[] btnNumbers ={((Button) findViewById(R.id.btn_Number1)),
									((Button) findViewById(R.id.btn_Number2)),
									((Button) findViewById(R.id.btn_Number3)),
									((Button) findViewById(R.id.btn_Number4)),
									((Button) findViewById(R.id.btn_Number5)),
									((Button) findViewById(R.id.btn_Number6)),
									((Button) findViewById(R.id.btn_Number7)),
									((Button) findViewById(R.id.btn_Number8)),
									((Button) findViewById(R.id.btn_Number9)),
									((Button) findViewById(R.id.btn_Number0))};
		
		for(int i=0; i<btnNumbers.length;i++){
			final Button btnNumber = btnNumbers[i];
			btnNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						
						TextView txt;
						int[] range; 
						
						// The target slot follows the current selection; any index other than 0 or
						// 1 goes to slot 3.
						if(iSelectedIndex == 0){
							txt=txtValue1;
							range = iRange1;
						}else if(iSelectedIndex == 1){
							txt=txtValue2;
							range = iRange2;
						}else{
							txt=txtValue3;
							range = iRange3;
						};
						
						if(isClear){
							txt.setText("");
							isClear = false;
						}
						
						// The digit is appended to the slot's text, and the result is kept only if
						// it stays within the maximum. Example: month "1" plus "3" gives 13, which
						// is over 12, so the slot stays "1". A leading "0" followed by "5" parses
						// to 5 and displays as "5".
						int iVal = Integer.parseInt(txt.getText().toString() + btnNumber.getText().toString());
						if(rangeCheckByMax(iVal, range)){
							txt.setText(String.valueOf(iVal));
						}
					} catch (Exception e) {
						PribenixOnApplication.showAlert("error", context);
					}
				}
			});
		}
	
		((ImageButton) findViewById(R.id.btn_reset)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored birthday is reloaded into the slots, while the selection index and
				// highlight are left as they were.
				setDefalutValue();
			}
		});
		
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					TextView txt; 
					
					if(iSelectedIndex == 0){
						txt=txtValue1;
					}else if(iSelectedIndex == 1){
						txt=txtValue2;
					}else{
						txt=txtValue3;
					};
					
					String sVal = txt.getText().toString();
					int iLength = sVal.length();
					
					// With one character or none the slot becomes empty, which setSelected later
					// resets to the slot minimum.
					if(iLength<=1){
						txt.setText("");
					}else{
						txt.setText(sVal.substring(0,iLength-1));
					}
				} catch (Exception e) {
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});
		
		Button btnSetProfile = (Button)findViewById(R.id.btnSetProfile);
		
		btnSetProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The current slot is validated (out of range becomes the minimum) without
					// moving the highlight, so all three values are in range before they are read.
					setSelected(-1);
					int iYear;
					int iMonth;
					int iDay;
					
					if (PribenixOnApplication.getLanguageDateFormat().equals("yyyy/MM/dd")) {
						iYear = Integer.parseInt(txtValue1.getText().toString());
						// Calendar months are zero-based, so a displayed 7 becomes 6.
						iMonth = Integer.parseInt(txtValue2.getText().toString()) - 1;
						iDay = Integer.parseInt(txtValue3.getText().toString());
					}else if(PribenixOnApplication.getLanguageDateFormat().equals("MM/dd/yyyy")){
						iYear = Integer.parseInt(txtValue3.getText().toString());
						iMonth = Integer.parseInt(txtValue1.getText().toString()) - 1;
						iDay = Integer.parseInt(txtValue2.getText().toString());
					}else {
						// Any format other than the first two, including dd/MM/yyyy, is read as
						// day, month, year.
						iYear = Integer.parseInt(txtValue3.getText().toString());
						iMonth = Integer.parseInt(txtValue2.getText().toString()) - 1;
						iDay = Integer.parseInt(txtValue1.getText().toString());
					}
					
					Date dt;
					GregorianCalendar cal = new GregorianCalendar();
					// Not lenient, so an impossible date such as 2001/2/31 throws in getTime.
					cal.setLenient(false);
					cal.set(iYear, iMonth, iDay);
						
						try {
							// The non-lenient check runs here, so a day that does not exist in its
							// month is rejected and nothing is saved.
							dt = cal.getTime();
							
						}
						catch (IllegalArgumentException iaex) {
							PribenixOnApplication.showAlert(getResources().getString(R.string.invalid_value), context);
							return;
						}
					
					// The unpadded pattern writes, for example, "1985/7/4", the year/month/day
					// order that setDefalutValue splits on load.
					DateFormat f = new SimpleDateFormat("yyyy/M/d");
					userProfile.user.setBirthday(f.format(dt));
		
					// The profile is stored before it is set as current, and the screen closes
					// only after both steps succeed.
					Profiles.insertOrUpdateProfile(userProfile);
					PribenixOnApplication.getInstance().setCurrentProfile(userProfile);
					
					finish();
					
				} catch (Exception e) {
					// Any other failure, such as an unparsable slot, shows the same invalid-value
					// alert and leaves the profile unchanged.
					PribenixOnApplication.showAlert(getResources().getString(R.string.invalid_value), context);
					return;
				}
			}
		});

	}
}
