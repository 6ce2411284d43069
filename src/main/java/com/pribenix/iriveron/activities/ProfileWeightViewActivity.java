/*
 * Lets the user edit the current profile's weight in two text fields, one for the whole part and
 * one for a single decimal digit, and saves it back as kilograms. setDefalutValue fills both
 * fields from the stored weight, converting it to pounds when the profile does not use kilograms.
 * setSelected checks the field being left and highlights the field being entered. The plus, minus,
 * digit and backspace buttons edit whichever field iSelectedIndex points at, and isClear makes the
 * first digit after a selection replace the field instead of adding to it. The save button joins
 * both fields into one number, converts pounds back to kilograms, stores the profile and closes
 * the screen.
 */
package com.pribenix.iriveron.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.ProfileUtils;

public class ProfileWeightViewActivity extends BaseActivity {
	private UserProfile profile;
	private Context context;
	/**
	 * Which field the keypad and backspace edit: 0 for the whole part, 1 for the decimal digit.
	 */
	int iSelectedIndex = 0;
	/**
	 * Allowed inclusive [min, max] of the whole part; setDefalutValue replaces it with 1..220 for
	 * kilograms or 1..440 for pounds.
	 */
	int[] iRange1 = new int[2];
	int[] iRange2 = new int[2];
	TextView txtValue1;
	TextView txtValue2;
	/**
	 * Every setSelected call sets this so the next digit press clears the field first; the first
	 * digit press then resets it.
	 */
	boolean isClear = false;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_profile_weight);
		profile = PribenixOnApplication.getInstance().getCurrentProfile();
		context = this;
		TextView title = (TextView)findViewById(R.id.commonTopTitle);
		title.setText(getResources().getString(R.string.weight_txt));
		ImageView img = (ImageView)findViewById(R.id.commonTopImg);
		img.setImageResource(R.drawable.title_icon_userset);
		
		txtValue1 = (TextView)findViewById(R.id.txtValue1);
		txtValue2 = (TextView)findViewById(R.id.txtValue2);
		
		// Order matters: the fields must hold the stored weight before setSelected(0) checks field
		// 0 against iRange1.
		setDefalutValue();
		setSelected(0);
		setButtonEvent();
	}

	private void setDefalutValue()
	{
		try
		{
			String[] str;
			// measure unit 0 is kilograms, otherwise pounds
			if(profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM)
			{
				iRange1 = new int[]{1,220};
				iRange2 = new int[]{0,9};
				// roundValue's text is split on a literal dot, so a result such as "70.5" gives
				// "70" and "5". A result without a dot makes str[1] throw; the empty catch
				// swallows that, and the second field keeps its old text.
				str = PribenixOnApplication.roundValue(profile.user.getWeight()).split("\\.");
				txtValue1.setText(str[0]);
				txtValue2.setText(str[1]);
			}
			else
			{
				iRange1 = new int[]{1,440};
				iRange2 = new int[]{0,9};
				// The stored weight is in kilograms; it is converted to pounds here for display
				// and converted back on save.
				str = PribenixOnApplication.roundValue(profile.user.getWeight()*ProfileUtils.KilogramsToPounds).split("\\.");
				txtValue1.setText(str[0]);
				txtValue2.setText(str[1]);
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * idx 0 or 1 selects a field. Any other value, which the save button passes, only checks the
	 * current field and leaves the selection and colours unchanged.
	 */
	private void setSelected(int idx)
	{
		TextView txt = null;
		int[] range = null;
		try
		{
			// Switches on the field selected before this call, not on idx, so the field being left
			// is the one checked. A value outside its range, or text that is not a number such as
			// an empty field, is reset to the range minimum: leaving the whole part at 250 kg
			// resets it to 1.
			switch (iSelectedIndex)
			{
			case 0: 
					txt = txtValue1; 
					range = iRange1; 
					break;
			case 1: 
					txt = txtValue2; 
					range = iRange2; 
					break;
			}	
			if(txt != null && range != null)
			{
				if(rangeCheck(Integer.parseInt(txt.getText().toString()),range) == false)
				{
					txt.setText(""+range[0]);
				}
				
			}
		}
		catch(Exception e)
		{
			txt.setText(""+range[0]);
		}			

		if(idx == 0)
		{
			iSelectedIndex = 0;
			txtValue1.setTextColor(getResources().getColor(R.color.orange));
			txtValue2.setTextColor(getResources().getColor(R.color.defaultText));
		}
		else if(idx == 1)
		{
			iSelectedIndex = 1;
			txtValue1.setTextColor(getResources().getColor(R.color.defaultText));
			txtValue2.setTextColor(getResources().getColor(R.color.orange));
		}
		
		isClear = true;
	}
	
	/**
	 * Inclusive check against both bounds; here it is used only when a field is left.
	 */
	private boolean rangeCheck(int val1, int[] range)
	{
		if(val1 < range[0] || val1 > range[1])
			return false;
		
		return true;
	}
	
	/**
	 * Checks only the upper bound and uses 0 as the lower one, so typing can pass through values
	 * below the minimum, such as a first digit 0. The minimum is enforced later by setSelected.
	 */
	private boolean rangeCheckByMax(int val1, int[] range)
	{
		if(val1 < 0 || val1 > range[1])
			return false;
		
		return true;
	}
	
	
	private void setButtonEvent()
	{
		
		txtValue1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				setSelected(0);
			}
		});	
		
		txtValue2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				setSelected(1);
			}
		});	
		
		Button btnPlus1 = (Button)findViewById(R.id.btnPlus1);
		btnPlus1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Selecting first checks the field being left; a step that would go outside
					// 0..max is dropped, so plus stops at the maximum.
					setSelected(0);
					int iVal = Integer.parseInt(txtValue1.getText().toString());
					iVal++;
					
					if(rangeCheckByMax(iVal,iRange1))
						txtValue1.setText(""+iVal);
				}
				catch(Exception e)
				{
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});		
		
		Button btnMinus1 = (Button)findViewById(R.id.btnMinus1);
		btnMinus1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					setSelected(0);
					int iVal = Integer.parseInt(txtValue1.getText().toString());
					iVal--;
					
					// Minus can take the whole part to 0; setSelected resets it to 1 when the
					// field is later left or saved.
					if(rangeCheckByMax(iVal,iRange1))
						txtValue1.setText(""+iVal);
				}
				catch(Exception e)
				{
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});		
		
		Button btnPlus2 = (Button)findViewById(R.id.btnPlus2);
		btnPlus2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					setSelected(1);
					int iVal = Integer.parseInt(txtValue2.getText().toString());
					iVal++;
					
					// The decimal field does not wrap: plus stops at 9 and minus stops at 0.
					if(rangeCheckByMax(iVal,iRange2))
						txtValue2.setText(""+iVal);
				}
				catch(Exception e)
				{
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});		
		
		Button btnMinus2 = (Button)findViewById(R.id.btnMinus2);
		btnMinus2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					setSelected(1);
					int iVal = Integer.parseInt(txtValue2.getText().toString());
					iVal--;
					
					if(rangeCheckByMax(iVal,iRange2))
						txtValue2.setText(""+iVal);
				}
				catch(Exception e)
				{
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});
		
		Button[] btnNumbers =
		{
			(Button)findViewById(R.id.btn_Number1 ),
			(Button)findViewById(R.id.btn_Number2 ),
			(Button)findViewById(R.id.btn_Number3 ),
			(Button)findViewById(R.id.btn_Number4 ),
			(Button)findViewById(R.id.btn_Number5 ),
			(Button)findViewById(R.id.btn_Number6 ),
			(Button)findViewById(R.id.btn_Number7 ),
			(Button)findViewById(R.id.btn_Number8 ),
			(Button)findViewById(R.id.btn_Number9 ),
			(Button)findViewById(R.id.btn_Number0 )
		};
	
		for (int i = 0; i < btnNumbers.length; i++)
		{
			final Button btnNumber = btnNumbers[i];
			btnNumber.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						TextView txt = null;
						int[] range = null;
						if(iSelectedIndex == 0) {txt = txtValue1;range = iRange1;}
						else {txt = txtValue2;range = iRange2;}

						// The first digit after a selection replaces the field instead of being
						// added to it.
						if(isClear)
						{
							txt.setText("");
							isClear = false;
						}
						
						// Digits are added to the end: with "7" in the kilogram whole part,
						// pressing 2 gives 72, which is accepted. Pressing 3 then gives 723, which
						// is over 220, so the field stays "72". Parsing also drops a leading zero,
						// so "0" followed by 5 shows "5".
						String sVal = txt.getText().toString() + btnNumber.getText().toString();
						int iVal = Integer.parseInt(sVal);
						if(rangeCheckByMax(iVal,range))
							txt.setText(""+iVal);
					}
					catch(Exception e)
					{
						PribenixOnApplication.showAlert("error", context);
					}
				}
			});
		}
		ImageButton btnReset = (ImageButton)findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setDefalutValue();
			}
		});
		
		ImageButton btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					TextView txt = null;
					if(iSelectedIndex == 0) txt = txtValue1;
					else txt = txtValue2;

					String sVal = txt.getText().toString();
					int iLength = sVal.length();
					// Removing the last character leaves an empty field, which setSelected later
					// treats as invalid and resets to the minimum.
					if(iLength <= 1) txt.setText("");
					else txt.setText(sVal.substring(0,iLength-1));
				}
				
				catch(Exception e)
				{
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});
		
		Button setProfile = (Button)findViewById(R.id.btnSetProfile);
		setProfile.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Checks the field currently being edited without changing the selection, so
					// the save never uses an out-of-range value from that field.
					setSelected(-1);
					StringBuilder str = new StringBuilder();
					str.append(txtValue1.getText().toString());
					str.append(".");
					str.append(txtValue2.getText().toString());
					
					// "72" and "5" join to "72.5", which parses as 72.5. An empty decimal field
					// gives "72.", which Float.parseFloat still reads as 72.0.
					float result = Float.parseFloat((str.toString()));
					if(result == 0)
					{
						PribenixOnApplication.showAlert(getResources().getString(R.string.enter_value), context);
					}
					else
					{
						if(profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM)
							profile.user.setWeight(result);
						else
							profile.user.setWeight(result * ProfileUtils.PoundsToKilograms);
						
						// The profile is stored before it is set as current, and the screen closes
						// only after both steps. Any exception shows the invalid-value alert and
						// keeps the screen open.
						Profiles.insertOrUpdateProfile(profile);
						
						PribenixOnApplication.getInstance().setCurrentProfile(profile);
						finish();
					}
				}
				catch(Exception e)
				{
					PribenixOnApplication.showAlert(getResources().getString(R.string.invalid_value), context);
				}
			}
		});		
	}
}
