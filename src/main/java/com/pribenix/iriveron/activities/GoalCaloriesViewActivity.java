/*
 * Edits the current profile's calorie goal using a digit keypad, plus and minus steps, backspace
 * and reset, then saves it. The value exists only as the text of txtValue1: each handler parses
 * that text, changes it, and writes it back only if the result stays within 0 to 50000.
 * setSelected validates the text and sets isClear, which makes the next digit press replace the
 * shown number instead of appending to it. Saving a nonzero value sets the calorie goal type and
 * amount, stores the profile and returns to the home setup screen.
 */
package com.pribenix.iriveron.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class GoalCaloriesViewActivity extends Activity {
	
	Button btnMinus1, btnPlus1;
	TextView txtValue1;
	Context context;
	
	/**
	 * Index of the field being edited; only 0, meaning txtValue1, is ever used.
	 */
	int iSelectedIndex = 0;
	/**
	 * Inclusive lower and upper bounds for the calorie value.
	 */
	int[] iRange1 =  { 0, 50000 };
	boolean isClear = false;
	
	private UserProfile profile;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goalcalories);
		
		profile = PribenixOnApplication.getInstance().getCurrentProfile();
		
		((TextView) findViewById(R.id.commonTopTitle)).setText( getResources().getString(R.string.calorie) );
		((ImageView) findViewById(R.id.commonTopImg)).setImageResource(R.drawable.title_icon_setup);
		
		context = this;
		
		txtValue1 = (TextView) this.findViewById(R.id.txtValue1);

        setDefalutValue();
        setSelected(0);
        setButtonEvent();
	}
	
	private void setDefalutValue()
    {
    	try {
    		// Any exception while reading the goal falls back to showing "500".
    		int iCalories =  profile.getGoalCalories();
    		txtValue1.setText( iCalories + "");
    	}catch(Exception ex){
    		txtValue1.setText( "500" );
    	}
    }
	
	/**
	 * Validates the field chosen by iSelectedIndex, not by idx, resetting it to the range minimum
	 * when it is out of range or unparsable. Only idx 0 highlights the field; save passes -1 to
	 * validate without highlighting.
	 */
	private void setSelected(int idx)
    {
		TextView txt = null;
		int[] range = null;
    	try {
    		switch(iSelectedIndex)
        	{
        		case 0 : txt = txtValue1; range = iRange1; break;
        	}
    		if( txt != null && range != null)
    		{
    			if(!rangeCheck( Integer.parseInt(txt.getText().toString()), range ) )
    			{
    				txt.setText( range[0] + "" );
    			}
    		}
    	}catch(Exception ex){
    		// Reached when the text does not parse, e.g. empty text, so it becomes "0".
    		txt.setText( range[0]  + "");
    	}

    	if( idx == 0 )
    	{
    		iSelectedIndex = 0;
    		txtValue1.setTextColor(this.getResources().getColor(R.color.orange));
    	}

    	isClear = true;// next digit press replaces the value
	}
	
	private boolean rangeCheck( int val, int[] range ) 
    {
		return  val >= range[0] && val <= range[1];
    }
	
	/**
	 * Unlike rangeCheck, the lower bound is always 0; with iRange1 both checks give the same
	 * answer.
	 */
	private boolean rangeCheckByMax( int val, int[] range ) 
    {
		return  val >= 0 && val <= range[1];
    }
	
	/**
	 * Chooses the step from the number of characters in the current text: up to 2 gives 10, 3
	 * gives 50, 4 gives 100, 5 gives 1000, longer gives 10. E.g. "500" steps by 50 and "1200" by
	 * 100.
	 */
	private int addValue( String val )
	{
		int iPlus = 10;
		
		if( val.length() <= 2 )
		{
			iPlus = 10;
		}
		else if (val.length() <= 3 )
		{
			iPlus = 50;
		}
		else if (val.length() <= 4 )
		{
			iPlus = 100;
		}
		else if (val.length() <= 5 )
		{
			iPlus = 1000;
		}
		
		return iPlus;
	}
	
	private void setButtonEvent()
    {
		txtValue1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setSelected(0);
            }
        });

        ((Button) findViewById(R.id.btnPlus1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try {
            		// setSelected runs first, so a digit pressed after plus or minus starts a new
            		// number rather than extending this one.
            		setSelected(0);
            		String sVal = txtValue1.getText().toString();
            		// E.g. "500" becomes 550; at "50000" the result 51000 fails the check and the
            		// text stays.
            		int iVal = Integer.parseInt(sVal) + addValue( sVal );
            		if(  rangeCheckByMax( iVal, iRange1 ) )
            		{
            			txtValue1.setText( iVal + "");
            		}
            	}catch( Exception ex ) {
            		PribenixOnApplication.showAlert( "error", context);
            	}
            }
        });
        ((Button) findViewById(R.id.btnMinus1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try {
            		setSelected(0);
            		String sVal = txtValue1.getText().toString();
            		// E.g. "5" gives -5, which fails the check, so the value stays at 5.
            		int iVal = Integer.parseInt(sVal) - addValue( sVal );
            		if(  rangeCheckByMax( iVal, iRange1 ))
            		{
            			txtValue1.setText( iVal + "");
            		}
            	}catch( Exception ex ) {
            		PribenixOnApplication.showAlert( "error", context);
            	}
            }
        });
        
        // Each index matches its digit, and every key gets the same handler, which appends the
        // digit read from the button's label.
        Button[] btnNumbers = new Button[10];
        btnNumbers[1] = (Button) findViewById(R.id.btn_Number1);
        btnNumbers[2] = (Button) findViewById(R.id.btn_Number2);
        btnNumbers[3] = (Button) findViewById(R.id.btn_Number3);
        btnNumbers[4] = (Button) findViewById(R.id.btn_Number4);
        btnNumbers[5] = (Button) findViewById(R.id.btn_Number5);
        btnNumbers[6] = (Button) findViewById(R.id.btn_Number6);
        btnNumbers[7] = (Button) findViewById(R.id.btn_Number7);
        btnNumbers[8] = (Button) findViewById(R.id.btn_Number8);
        btnNumbers[9] = (Button) findViewById(R.id.btn_Number9);
        btnNumbers[0] = (Button) findViewById(R.id.btn_Number0);

        for(int i=0; i< btnNumbers.length; i++)
        {
        	final Button btnNumber = btnNumbers[i];

        	btnNumber.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			TextView txt = null;
        			int[] range = null;
        			try {
	        			if( iSelectedIndex == 0 )
		            	{
	        				txt = txtValue1;
	        				range = iRange1;
		            	}
	        			// E.g. with "500" shown and isClear set, pressing 7 gives "7", then 5
	        			// gives "75". Parsing drops a leading zero, so "0" plus 3 gives 3, and
	        			// 5000 plus 1 gives 50001, which is rejected.
	        			if( isClear )
	        			{
	        				txt.setText("");
	        				isClear = false;
	        			}

	        			int iVal = Integer.parseInt( txt.getText().toString() + btnNumber.getText().toString() );

	        			if( rangeCheckByMax( iVal, range ) )
	        			{
	        				txt.setText( iVal + "" );
	        			}

        			}catch(Exception ex) {
        				PribenixOnApplication.showAlert( "error", context);
        			}
        		}
	        });
        }

        ((ImageButton) findViewById(R.id.btn_reset)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	setDefalutValue();
            }
        });

        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	TextView txt = null;
        		try {
        			if( iSelectedIndex == 0 )
	            	{
        				txt = txtValue1;
	            	}

        			String sVal = txt.getText().toString();
            		int iLength  = sVal.length();
            		// Deleting the last character leaves "0" instead of empty text, so the next
            		// parse still succeeds.
            		if(iLength <= 1)
            		{
            			txt.setText( "0" );
            		}else{
            			txt.setText( sVal.substring(0,iLength-1) );
            		}

        		}catch(Exception ex) {
        			PribenixOnApplication.showAlert( "error", context);
        		}
            }
        });
        
        

        ((Button) findViewById(R.id.btnSetProfile)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	try {
            		
            		setSelected(-1);
            		
	            	int iCalories = Integer.parseInt( txtValue1.getText().toString() );
	
	            	// Zero is treated as no value entered, so a prompt is shown and nothing is
	            	// saved.
	            	if( iCalories == 0 ) {
		            	PribenixOnApplication.showAlert(getResources().getString(R.string.enter_value), context);
	            	}else{
	            	
		            	// 8: calorie goal
		            	profile.setCurrentGoalType(CodeUtils.GOAL_TYPE_CALORIE);
	            		profile.setGoalCalories(iCalories);
	            		
	            		Profiles.insertOrUpdateProfile( PribenixOnApplication.getInstance().getCurrentProfile() );
	            		
	            		PribenixOnApplication.getInstance().setCurrentProfile(profile);
	            		
		            	// FLAG_ACTIVITY_CLEAR_TOP brings back an existing home setup screen in
		            	// this task and closes the activities above it.
		            	Intent intent = new Intent(GoalCaloriesViewActivity.this, HomeSetupViewActivity.class); 
		    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(intent);
		    			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	        			finish();
		    			
	            	}
            	}catch( Exception ex ) {
            		// An unparsable value shows the invalid-value alert and nothing is saved.
            		PribenixOnApplication.showAlert(getResources().getString(R.string.invalid_value), context);
            	}

            }
        });
        
    }
}
