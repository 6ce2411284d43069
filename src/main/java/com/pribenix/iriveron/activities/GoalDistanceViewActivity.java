/*
 * Lets the user edit a distance goal as a whole-number part (0 to 100) and a single fractional
 * digit (0 to 9), each in its own text field, and saves it to the current profile. onCreate loads
 * the stored goal into the two fields, then setSelected and setButtonEvent wire up highlighting
 * and input. The digit and back buttons act on whichever field iSelectedIndex names, while the
 * plus and minus buttons first select their own field. isClear makes the first digit after a
 * selection replace the field instead of appending to it. Saving joins the fields into a decimal,
 * converts kilometres to miles when needed, stores it and returns to the setup screen.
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
import com.pribenix.iriveron.utils.WorkoutUtils;

public class GoalDistanceViewActivity extends Activity {

	Context context;
	TextView txtValue1;
	TextView txtValue2;

	Button btnMinus1, btnPlus1, btnMinus2, btnPlus2;

	int iMeasureUnit = 0;
	/**
	 * 0 means the whole-number field is being edited and 1 the fractional digit; the keypad and
	 * back button write to the field it names.
	 */
	int iSelectedIndex = 0;
	/**
	 * Inclusive [min, max] bounds for the whole-number field, filled in by setDefalutValue before
	 * any check runs.
	 */
	int[] iRange1 = new int[2];
	int[] iRange2 = new int[2];
	/**
	 * Set by every selection so the next digit press starts a fresh value; cleared once that digit
	 * has been typed.
	 */
	boolean isClear = false;
	private UserProfile profile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goaldistance);

		profile = PribenixOnApplication.getInstance().getCurrentProfile();
		iMeasureUnit = profile.getMeasureUnit();

		TextView textTitle = (TextView) findViewById(R.id.commonTopTitle);
		textTitle.setText(getResources().getString(
				R.string.distance));
		((ImageView) findViewById(R.id.commonTopImg))
				.setImageResource(R.drawable.title_icon_setup);

		context = this;
		txtValue1 = (TextView) findViewById(R.id.txtValue1);
		txtValue2 = (TextView) findViewById(R.id.txtValue2);

		// Values and ranges must be loaded before setSelected(0), because setSelected validates
		// the selected field against iRange1.
		setDefalutValue();

		setSelected(0);
		setButtonEvent();

	}

	/**
	 * The profile keeps the goal in miles, so it is multiplied by the miles-to-kilometres factor
	 * when the profile uses kilometres; the ranges are reset on every call.
	 */
	private void setDefalutValue() {
		String sValue[] = new String[] { "0", "0" };
		float fValue = 0;
		float fRatio = 1;
		if (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
			fRatio = WorkoutUtils.MilesToKilometer;
		}
		try {
			float value = profile.getGoalDistance() * fRatio;
			String saValue = PribenixOnApplication.roundValue(value);
			// Splitting the rounded text at the dot gives the whole part and the fraction; with no
			// dot, sValue[1] throws and the catch below shows the default goal instead.
			sValue = saValue.split("\\.");
			txtValue1.setText(sValue[0]);
			txtValue2.setText(sValue[1]);
		} catch (Exception e) {
			fValue = UserProfile.DEFAULT_GOAL_DISTANCE * fRatio;
			String saValue = PribenixOnApplication.roundValue(fValue);
			sValue = saValue.split("\\.");
			txtValue1.setText(sValue[0]);
			// Here a missing fraction is shown as 0 rather than throwing again.
			txtValue2.setText(sValue.length > 1 ? sValue[1] : "0");
		}
		this.iRange1 = new int[] { 0, 100 }; // 0~100
		this.iRange2 = new int[] { 0, 9 }; // 0~9
	}

	/**
	 * First checks the field selected before this call (iSelectedIndex, not idx): out-of-range
	 * text, or text that is not a number such as the empty string left by the back button, becomes
	 * the range's lower bound. Then idx 0 or 1 moves the orange highlight; any other idx, such as
	 * the save button's -1, only validates.
	 */
	private void setSelected(int idx) {
		TextView txt = null;
		int[] range = null;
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
			}
			if (txt != null && range != null) {
				int ts = Integer.parseInt(txt.getText().toString());
				if (!rangeCheck(ts, range))
					txt.setText("" + range[0]);
			}
		} catch (Exception e) {
			txt.setText("" + range[0]);
		}
		if (idx == 0) {
			iSelectedIndex = 0;
			txtValue1.setTextColor(getResources().getColor(R.color.orange));
			txtValue2.setTextColor(getResources().getColor(R.color.defaultText));
		} else if (idx == 1) {
			iSelectedIndex = 1;
			txtValue1.setTextColor(getResources()
					.getColor(R.color.defaultText));
			txtValue2.setTextColor(getResources().getColor(R.color.orange));
		}
		isClear = true;
	}

	private boolean rangeCheck(int val, int[] range) {
		return val >= range[0] && val <= range[1];
	}

	/**
	 * Lower bound is fixed at 0 rather than range[0], which is the same for both ranges here.
	 * Minus on 0 gives -1, which fails, so the field stays 0.
	 */
	private boolean rangeCheckByMax(int val, int[] range) {
		return val >= 0 && val <= range[1];
	}

	private void setButtonEvent() {
		txtValue1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setSelected(0);
			}
		});
		txtValue2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setSelected(1);
			}
		});
		((Button) findViewById(R.id.btnPlus1))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						try {
							// Selecting first validates the field and sets isClear, so a digit
							// typed right after plus replaces the value.
							setSelected(0);
							int iVal = Integer.parseInt(txtValue1.getText()
									.toString());
							iVal++;
							// Plus on 100 gives 101, which fails the check, so the value stays
							// 100.
							if (rangeCheckByMax(iVal, iRange1))
								txtValue1.setText("" + iVal);
						} catch (Exception e) {
							PribenixOnApplication.showAlert("error", context);
						}
					}
				});
		((Button) findViewById(R.id.btnMinus1))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						try {
							setSelected(0);
							int iVal = Integer.parseInt(txtValue1.getText()
									.toString());
							iVal--;
							if (rangeCheckByMax(iVal, iRange1))
								txtValue1.setText("" + iVal);
						} catch (Exception e) {
							PribenixOnApplication.showAlert("error", context);
						}
					}
				});
		((Button) findViewById(R.id.btnPlus2))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						try {
							setSelected(1);
							int iVal = Integer.parseInt(txtValue2.getText()
									.toString());
							iVal++;
							if (rangeCheckByMax(iVal, iRange2))
								txtValue2.setText("" + iVal);
						} catch (Exception e) {
							PribenixOnApplication.showAlert("error", context);
						}
					}
				});
		((Button) findViewById(R.id.btnMinus2))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						try {
							setSelected(1);
							int iVal = Integer.parseInt(txtValue2.getText()
									.toString());
							iVal--;
							if (rangeCheckByMax(iVal, iRange2))
								txtValue2.setText("" + iVal);
						} catch (Exception e) {
							PribenixOnApplication.showAlert("error", context);
						}
					}
				});
		final Button btnNumbers[] = {
				(Button) findViewById(R.id.btn_Number1),
				(Button) findViewById(R.id.btn_Number2),
				(Button) findViewById(R.id.btn_Number3),
				(Button) findViewById(R.id.btn_Number4),
				(Button) findViewById(R.id.btn_Number5),
				(Button) findViewById(R.id.btn_Number6),
				(Button) findViewById(R.id.btn_Number7),
				(Button) findViewById(R.id.btn_Number8),
				(Button) findViewById(R.id.btn_Number9),
				(Button) findViewById(R.id.btn_Number0) };
		for (int i = 0; i < btnNumbers.length; i++) {
			final Button btnNumber = btnNumbers[i];
			btnNumber.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					try {
						TextView txt;
						int[] range;
						if (iSelectedIndex == 0) {
							txt = txtValue1;
							range = iRange1;
						} else {
							txt = txtValue2;
							range = iRange2;
						}
						// First digit after a selection replaces the text: 12 with 5 pressed
						// becomes 5, not 125.
						if (isClear) {
							txt.setText("");
							isClear = false;
						}
						String sVal = txt.getText().toString()
								+ btnNumber.getText().toString();
						// Parsing drops leading zeros, so 0 then 7 shows 7; a digit that passes
						// the maximum, such as 53 then 7 giving 537 in the whole-number field, is
						// ignored.
						int iVal = Integer.parseInt(sVal);
						if (rangeCheckByMax(iVal, range))
							txt.setText("" + iVal);
					} catch (Exception e) {
						PribenixOnApplication.showAlert("error", context);
					}
				}
			});
		}
		((ImageButton) findViewById(R.id.btn_reset))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Reloads the value saved in the profile, not the default, and leaves the
						// selection and isClear as they are.
						setDefalutValue();
					}
				});
		((ImageButton) findViewById(R.id.btn_back))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						try {
							TextView txt;
							if (iSelectedIndex == 0) {
								txt = txtValue1;
							} else {
								txt = txtValue2;
							}
							String sVal = txt.getText().toString();
							int iLength = sVal.length();
							// Removing the last digit can leave the field empty; the next
							// setSelected turns that empty text into 0.
							if (iLength <= 1)
								txt.setText("");
							else
								txt.setText(sVal.substring(0, iLength - 1));
						} catch (Exception e) {
							PribenixOnApplication.showAlert("error", context);
						}
					}
				});
		((Button) findViewById(R.id.btnSetProfile))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						try {
							// Normalizes the selected field before both are read, so an empty or
							// out-of-range field becomes 0.
							setSelected(-1);
							String sTemp = txtValue1.getText().toString() + "."
									+ txtValue2.getText().toString();
							// For example 12 and 5 give 12.5; 0 and 0 give 0.0 and trigger the
							// message below.
							float fDistance = Float.parseFloat(sTemp);
							if (fDistance == 0.0) { // zero distance, show message
								PribenixOnApplication.showAlert(getResources()
										.getString(R.string.enter_value),
										context);
							} else {
								// goal distance is stored in miles
								if (profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
									fDistance *= WorkoutUtils.KilometerToMiles;
								}
								// The profile is updated before it is persisted and set back as
								// the current profile.
								profile.setCurrentGoalType(CodeUtils.GOAL_TYPE_DISTANCE);
								profile.setGoalDistance(fDistance);

								Profiles.insertOrUpdateProfile(PribenixOnApplication
										.getInstance().getCurrentProfile());
								PribenixOnApplication.getInstance()
										.setCurrentProfile(profile);

								Intent intent2 = new Intent(
										GoalDistanceViewActivity.this,
										HomeSetupViewActivity.class);
								// With CLEAR_TOP, an existing setup screen in the back stack is
								// brought forward and the screens above it are removed.
								intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent2);
								overridePendingTransition(
										R.anim.push_right_in,
										R.anim.push_right_out);
								finish();
							}
						} catch (Exception e) { // unparsable value
							PribenixOnApplication.showAlert(
									getResources().getString(
											R.string.invalid_value), context);
						}
					}
				});
	}

}
