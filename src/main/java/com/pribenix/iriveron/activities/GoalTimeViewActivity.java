/*
 * Shows an Android screen for editing a time goal as hours and minutes, each held in its own text
 * field. onCreate loads the current profile, fills both fields from its stored goal seconds,
 * selects the hours field and wires the buttons. All handlers share the selected-field index and
 * the isClear flag. Selecting a field first checks the range of the field that was selected before
 * it, then arms isClear so the next digit key replaces the text instead of appending to it. Saving
 * converts both fields to seconds, stores them on the profile as a time goal and returns to the
 * setup home screen.
 */
package com.pribenix.iriveron.activities;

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
import com.pribenix.iriveron.utils.WorkoutUtils;

public class GoalTimeViewActivity extends BaseActivity
{
	Button btnMinus1;
	Button btnMinus2;
	Button btnPlus1;
	Button btnPlus2;
	Context context;
	private UserProfile profile;
	int iSelectedIndex = 0;
	/**
	 * Allowed hours run from 0 to 24 inclusive, and allowed minutes from 0 to 59.
	 */
	int[] iRange1 = new int[] { 0, 24};
	int[] iRange2 = new int[] { 0, 59};
	/**
	 * Every setSelected call sets this, and the first digit press afterwards clears it.
	 */
	boolean isClear = false;
	TextView txtValue1;
	TextView txtValue2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goaltime);

		profile = PribenixOnApplication.getInstance().getCurrentProfile();

		((TextView) this.findViewById(R.id.commonTopTitle)).setText(getResources().getString(R.string.time));
		((ImageView) this.findViewById(R.id.commonTopImg)).setImageResource(R.drawable.title_icon_setup);

		context = this;

		txtValue1 = (TextView) this.findViewById(R.id.txtValue1);
		txtValue2 = (TextView) this.findViewById(R.id.txtValue2);

		setDefalutValue();
		setSelected(0);
		setButtonEvent();
	}

	/**
	 * Splits the formatted goal on colons and uses the first two parts as hours and minutes. Any
	 * exception, such as a null profile, falls back to the default goal time. The reset button
	 * also calls this, so reset restores the stored goal rather than zeros.
	 */
	private void setDefalutValue()
	{
		try
		{
			String[] time = WorkoutUtils.changeSecondsToTime(profile.getGoalTime()).split(":");
			txtValue1.setText(time[0]);
			txtValue2.setText(time[1]);
		}
		catch (Exception e)
		{
			String[] time = WorkoutUtils.changeSecondsToTime(UserProfile.DEFAULT_GOAL_TIME).split(":");
			txtValue1.setText(time[0]);
			txtValue2.setText(time[1]);
		}
	}

	/**
	 * Checks the field at the old iSelectedIndex before switching to idx. A value outside its
	 * range, or text that does not parse, is replaced with the range minimum.
	 */
	private void setSelected(int idx)
	{
		TextView txt = null;
		int[] range = null;
		try
		{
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
			// For example, hours "30" is outside 0–24 and becomes "0". Empty text makes parseInt
			// throw, and the catch also writes "0".
			if (txt != null && range != null && !rangeCheck(Integer.parseInt(txt.getText().toString()), range))
			{
				txt.setText("" + range[0]);
			}
		}
		catch (Exception e)
		{
			txt.setText("" + range[0]);
		}

		// An idx of -1, as passed by save, changes neither the selection nor the colours, but the
		// check above and the isClear arming still happen.
		if (idx == 0)
		{
			iSelectedIndex = 0;
			txtValue1.setTextColor(getResources().getColor(R.color.orange));
			txtValue2.setTextColor(getResources().getColor(R.color.defaultText));
		}
		else if (idx == 1)
		{
			iSelectedIndex = 1;
			txtValue1.setTextColor(getResources().getColor(R.color.defaultText));
			txtValue2.setTextColor(getResources().getColor(R.color.orange));
		}
		isClear = true;
	}

	private boolean rangeCheck(int val, int[] range)
	{
		return val >= range[0] && val <= range[1];
	}

	/**
	 * Ignores range[0] and tests 0 to the maximum. With both ranges starting at 0, it gives the
	 * same result as rangeCheck.
	 */
	private boolean rangeCheckByMax(int val, int[] range)
	{
		return val >= 0 && val <= range[1];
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

		((Button) findViewById(R.id.btnPlus1)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// This calls setSelected, which arms isClear, so a digit typed after plus or
					// minus replaces the field. At "24", adding one gives 25, which fails the
					// check, so the text stays "24".
					setSelected(0);
					int iVal = Integer.parseInt(txtValue1.getText().toString()) + 1;

					if (rangeCheckByMax(iVal, iRange1))
					{
						txtValue1.setText("" + iVal);
					}
				}
				catch (Exception e)
				{
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});

		((Button) findViewById(R.id.btnMinus1)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					setSelected(0);
					// At "0", subtracting one gives -1, which is rejected, so the value never goes
					// below zero.
					int iVal = Integer.parseInt(txtValue1.getText().toString()) - 1;

					if (rangeCheckByMax(iVal, iRange1))
					{
						txtValue1.setText("" + iVal);
					}
				}
				catch (Exception e)
				{
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});

		((Button) findViewById(R.id.btnPlus2)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					setSelected(1);
					int iVal = Integer.parseInt(txtValue2.getText().toString()) + 1;

					if (rangeCheckByMax(iVal, iRange2))
					{
						txtValue2.setText("" + iVal);
					}
				}
				catch (Exception e)
				{
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});

		((Button) findViewById(R.id.btnMinus2)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					setSelected(1);
					int iVal = Integer.parseInt(txtValue2.getText().toString()) - 1;

					if (rangeCheckByMax(iVal, iRange2))
					{
						txtValue2.setText("" + iVal);
					}
				}
				catch (Exception e)
				{
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});

		Button[] btnNumbers = new Button[] {
			(Button) findViewById(R.id.btn_Number1),
			(Button) findViewById(R.id.btn_Number2),
			(Button) findViewById(R.id.btn_Number3),
			(Button) findViewById(R.id.btn_Number4),
			(Button) findViewById(R.id.btn_Number5),
			(Button) findViewById(R.id.btn_Number6),
			(Button) findViewById(R.id.btn_Number7),
			(Button) findViewById(R.id.btn_Number8),
			(Button) findViewById(R.id.btn_Number9),
			(Button) findViewById(R.id.btn_Number0)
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
						TextView txt;
						int[] range;
						if (iSelectedIndex == 0)
						{
							txt = txtValue1;
							range = iRange1;
						}
						else
						{
							txt = txtValue2;
							range = iRange2;
						}

						// The first digit after a selection overwrites the field instead of
						// appending to it.
						if (isClear)
						{
							txt.setText("");
							isClear = false;
						}

						// Appends the pressed digit. For hours, "2" then "3" gives 23 and is
						// accepted. A further "5" would give 235, which exceeds 24, so the text
						// stays "23". Going through parseInt drops a leading zero, so "0" followed
						// by "5" shows "5".
						int iVal = Integer.parseInt(txt.getText().toString() + btnNumber.getText().toString());

						if (rangeCheckByMax(iVal, range))
						{
							txt.setText(iVal + "");
						}
					}
					catch (Exception e)
					{
						PribenixOnApplication.showAlert("error", context);
					}
				}
			});
		}

		ImageButton btnReset = (ImageButton) findViewById(R.id.btn_reset);
		btnReset.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setDefalutValue();
			}
		});

		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					TextView txt;
					if (iSelectedIndex == 0)
					{
						txt = txtValue1;
					}
					else
					{
						txt = txtValue2;
					}
					String sVal = txt.getText().toString();
					int iLength = sVal.length();

					// Deleting the last character leaves the field empty. The next setSelected
					// call turns an empty field into "0".
					if (iLength <= 1)
					{
						txt.setText("");
					}
					else
					{
						txt.setText(sVal.substring(0, iLength - 1));
					}
				}
				catch (Exception e)
				{
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});

		((Button) findViewById(R.id.btnSetProfile)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Checks the field being edited, so an out-of-range or empty value becomes "0"
					// before it is read.
					setSelected(-1);
					// Both fields go through lPad with width 2 and fill "0", and the results form
					// an hh:mm:00 string for conversion.
					String hour = PribenixOnApplication.lPad(txtValue1.getText().toString(), 2, "0");
					String min = PribenixOnApplication.lPad(txtValue2.getText().toString(), 2, "0");
					int seconds = WorkoutUtils.changeTimeToSeconds(hour + ":" + min + ":" + "00");
					// A goal of 0 hours and 0 minutes is refused with the enter_value prompt, and
					// the screen stays open.
					if (seconds == 0)
					{
						PribenixOnApplication.showAlert(getResources().getString(R.string.enter_value), context);
					}
					else
					{
						profile.setCurrentGoalType(CodeUtils.GOAL_TYPE_TIME);
						profile.setGoalTime(seconds);

						Profiles.insertOrUpdateProfile(PribenixOnApplication.getInstance().getCurrentProfile());
						PribenixOnApplication.getInstance().setCurrentProfile(profile);

						Intent homeIntent = new Intent(context, HomeSetupViewActivity.class);
						// If HomeSetupViewActivity is already in the task, CLEAR_TOP removes the
						// activities above it instead of stacking a new copy.
						homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(homeIntent);
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

						finish();
					}
				}
				catch (Exception e)
				{
					PribenixOnApplication.showAlert(
						getResources().getString(R.string.invalid_value),
						context
					);
				}
			}
		});

	}
}
