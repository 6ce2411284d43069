/*
 * Edits the current user profile's height in one of two layouts, chosen by the profile's measure
 * unit: metric shows whole units plus one decimal digit, otherwise feet and inches. Both layouts'
 * views are bound to the same fields, so selection, keypad, stepping, back and range logic are
 * shared and do not depend on the unit. While typing or stepping only 0..max is checked;
 * setSelected applies each field's full inclusive range when the user leaves it. On save the two
 * strings are converted back to a single height, stored through Profiles, made the application's
 * current profile, and the screen closes.
 */
package com.pribenix.iriveron.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.utils.CodeUtils;
import com.pribenix.iriveron.utils.ProfileUtils;

/**
 * Profile view to set the user's height.
 * 
 */
public class ProfileHeightViewActivity extends BaseActivity
{
	Button btnPlus1;
	Button btnMinus1;
	Button btnPlus2;
	Button btnMinus2;

	TextView txtValue1;
	TextView txtValue2;

	/**
	 * 0 edits the whole-unit or feet field, 1 the decimal or inches field.
	 */
	int iSelectedIndex = 0;
	/**
	 * Inclusive [min, max] per field; setDefalutValue sets them according to the unit.
	 */
	int[] iRange1 = new int[2];
	int[] iRange2 = new int[2];
	/**
	 * Makes the next digit press replace the selected text; set by setSelected, cleared by the
	 * first digit press.
	 */
	boolean isClear = false;

	private Context context;
	/**
	 * Taken from the application when the screen is created; its user height is overwritten on
	 * save.
	 */
	private UserProfile profile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_profile_height);
		this.profile = PribenixOnApplication.getInstance().getCurrentProfile();
		this.context = this;

		// Title update
		TextView title = (TextView) findViewById(R.id.commonTopTitle);
		title.setText(getResources().getString(R.string.height_txt));
		ImageView hImg = (ImageView) findViewById(R.id.commonTopImg);
		hImg.setImageResource(R.drawable.title_icon_userset);

		// The order is required: the unit-specific views must be bound before they are coloured
		// and given listeners.
		setDefalutValue();
		setSelected(0);
		setButtonEvent();
	}

	/**
	 * Also the reset action. It rebinds the same views for the unit and reloads the saved height,
	 * which discards unsaved edits. Exceptions are swallowed, so a failed load leaves whatever
	 * text the layout holds.
	 */
	private void setDefalutValue() {
		try {
			if (this.profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
				// The whole part allows 1..200; the decimal field holds a single digit.
				iRange1 = new int[]{1, 200};
				iRange2 = new int[]{0, 9};// Height decimal digit range

				((LinearLayout) findViewById(R.id.layKm)).setVisibility(LinearLayout.VISIBLE);
				((LinearLayout) findViewById(R.id.layMile)).setVisibility(LinearLayout.GONE);

				txtValue1 = (TextView) findViewById(R.id.txtValue1);
				btnPlus1 = (Button) findViewById(R.id.btnPlus1);
				btnMinus1 = (Button) findViewById(R.id.btnMinus1);

				txtValue2 = (TextView) findViewById(R.id.txtValue2);
				btnPlus2 = (Button) findViewById(R.id.btnPlus2);
				btnMinus2 = (Button) findViewById(R.id.btnMinus2);

				// Splits the rounded height at the decimal point; a string such as "172.5" would
				// give "172" and "5".
				String[] newValue = PribenixOnApplication.roundValue(this.profile.user.getHeight()).split("\\.");

				txtValue1.setText(newValue[0]);
				txtValue2.setText(newValue[1]);
			} else {
				// An inches maximum of 11 means 12 inches can never be typed or stepped to.
				iRange1 = new int[]{1, 10};// Feet range
				iRange2 = new int[]{0, 11};// Inch range

				((LinearLayout) findViewById(R.id.layKm)).setVisibility(LinearLayout.GONE);
				((LinearLayout) findViewById(R.id.layMile)).setVisibility(LinearLayout.VISIBLE);

				// The imperial views go into the same fields, so no later code needs to know the
				// unit.
				txtValue1 = (TextView) findViewById(R.id.txtValue3);
				btnPlus1 = (Button) findViewById(R.id.btnPlus3);
				btnMinus1 = (Button) findViewById(R.id.btnMinus3);

				txtValue2 = (TextView) findViewById(R.id.txtValue4);
				btnPlus2 = (Button) findViewById(R.id.btnPlus4);
				btnMinus2 = (Button) findViewById(R.id.btnMinus4);

				// Index 0 fills the feet field and index 1 the inches field.
				int[] newValue = ProfileUtils.changeCentemeterToFeetInch(this.profile.user.getHeight());

				txtValue1.setText(Integer.toString(newValue[0]));
				txtValue2.setText(Integer.toString(newValue[1]));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Normalises the field being left. Text that does not parse or lies outside [min, max] becomes
	 * min, e.g. feet "0" becomes "1" and an empty inches field becomes "0". Then idx 0 or 1
	 * selects and highlights that field; -1 only runs the check. It always ends by setting
	 * isClear.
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

			// Reset the previously selected value to its minimum when it is out of range
			if (txt != null && range != null) {
				if (!rangeCheck(Integer.parseInt(txt.getText().toString()), range)) {
					txt.setText(Integer.toString(range[0]));
				}
			}
		} catch (Exception e) {
			txt.setText(Integer.toString(range[0]));
		}

		if (idx == 0) {
			iSelectedIndex = 0;
			txtValue1.setTextColor(getResources().getColor(R.color.orange));
			txtValue2.setTextColor(getResources().getColor(R.color.defaultText));
		} else if (idx == 1) {
			iSelectedIndex = 1;
			txtValue1.setTextColor(getResources().getColor(R.color.defaultText));
			txtValue2.setTextColor(getResources().getColor(R.color.orange));
		}

		isClear = true;
	}

	private boolean rangeCheck(int val, int[] range) {
		if (val >= range[0] && val <= range[1]) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Typing "0" into the feet field is accepted here and raised to 1 only when the field is left.
	 */
	private boolean rangeCheckByMax(int val, int[] range) {
		if (val >= 0 && val <= range[1]) {
			return true;
		} else {
			return false;
		}
	}

	private void setButtonEvent() {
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

		btnPlus1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					setSelected(0);

					int iVal = Integer.parseInt(txtValue1.getText().toString()) + 1;
					// Above max is dropped, e.g. 11 inches + 1 = 12 is ignored, so inches never
					// roll over into feet.
					if (rangeCheckByMax(iVal, iRange1)) {
						txtValue1.setText(Integer.toString(iVal));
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

					// 0 - 1 = -1 fails, so stepping down stops at zero rather than at the field's
					// minimum.
					int iVal = Integer.parseInt(txtValue1.getText().toString()) - 1;
					if (rangeCheckByMax(iVal, iRange1)) {
						txtValue1.setText(Integer.toString(iVal));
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

					int iVal = Integer.parseInt(txtValue2.getText().toString()) + 1;
					if (rangeCheckByMax(iVal, iRange2)) {
						txtValue2.setText(Integer.toString(iVal));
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

					int iVal = Integer.parseInt(txtValue2.getText().toString()) - 1;
					if (rangeCheckByMax(iVal, iRange2)) {
						txtValue2.setText(Integer.toString(iVal));
					}
				} catch (Exception e) {
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});

		// Each listener appends its button's label text; the zero key is stored last.
		Button[] btnNumbers = new Button[10];
		btnNumbers[0] = (Button) findViewById(R.id.btn_Number1);
		btnNumbers[1] = (Button) findViewById(R.id.btn_Number2);
		btnNumbers[2] = (Button) findViewById(R.id.btn_Number3);
		btnNumbers[3] = (Button) findViewById(R.id.btn_Number4);
		btnNumbers[4] = (Button) findViewById(R.id.btn_Number5);
		btnNumbers[5] = (Button) findViewById(R.id.btn_Number6);
		btnNumbers[6] = (Button) findViewById(R.id.btn_Number7);
		btnNumbers[7] = (Button) findViewById(R.id.btn_Number8);
		btnNumbers[8] = (Button) findViewById(R.id.btn_Number9);
		btnNumbers[9] = (Button) findViewById(R.id.btn_Number0);

		for (int i = 0; i < btnNumbers.length; i++) {
			final Button btnNumber = btnNumbers[i];

			btnNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						TextView txt;
						int[] range;
						if (iSelectedIndex == 0) {
							txt = txtValue1;
							range = ProfileHeightViewActivity.this.iRange1;
						} else {
							txt = txtValue2;
							range = ProfileHeightViewActivity.this.iRange2;
						}
						if (isClear) {
							txt.setText("");
							isClear = false;
						}
						// The decimal field's max of 9 keeps it to one digit: after "7", pressing
						// "3" gives 73, which is dropped. In the whole-unit field, "20" + "1" =
						// 201 exceeds 200 and is dropped.
						int iVal = Integer.parseInt(txt.getText().toString() + btnNumber.getText().toString());
						if (rangeCheckByMax(iVal, range)) {
							txt.setText(Integer.toString(iVal));
						}
					} catch (Exception e) {
						PribenixOnApplication.showAlert("error", context);
					}
				}
			});
		}
// Reset
		((ImageButton) findViewById(R.id.btn_reset)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reloads the saved height; selection and isClear are kept.
				setDefalutValue();
			}
		});

		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					TextView txt;
					if (iSelectedIndex == 0) {
						txt = txtValue1;
					} else {
						txt = txtValue2;
					}
					String str = txt.getText().toString();
					int iLength = str.length();

					// An empty result is later set to the field's minimum by setSelected.
					if (iLength <= 1) {
						txt.setText("");
					} else {
						txt.setText(str.substring(0, iLength - 1));
					}

				} catch (Exception e) {
					PribenixOnApplication.showAlert("error", context);
				}
			}
		});

		((Button) findViewById(R.id.btnSetProfile)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// -1 normalises the selected field without moving the selection, so its text
					// is numeric and in range before it is read.
					setSelected(-1);
					String sVal1 = txtValue1.getText().toString();
					String sVal2 = txtValue2.getText().toString();
					// Both parts exactly "0" counts as nothing entered.
					if ("0".equals(sVal1) && "0".equals(sVal2)) {
						PribenixOnApplication.showAlert(getResources().getString(R.string.enter_value), context);
					} else {
						if (ProfileHeightViewActivity.this.profile.getMeasureUnit() == CodeUtils.MEASURE_UNIT_KM) {
							// Joins the parts as decimal text, e.g. "172" and "5" give 172.5.
							ProfileHeightViewActivity.this.profile.user.setHeight(Float.parseFloat(sVal1 + "." + sVal2));
						} else {
							// Converts feet and inches back to centimetres, the unit used by the
							// profile loader above.
							ProfileHeightViewActivity.this.profile.user.setHeight(ProfileUtils.changeFeetInchToCentemeter(
									Integer.parseInt(sVal1), Integer.parseInt(sVal2)));
						}
						// Stores the profile first, then publishes it as the current profile; no
						// result code is set before closing.
						Profiles.insertOrUpdateProfile(ProfileHeightViewActivity.this.profile);
						PribenixOnApplication.getInstance().setCurrentProfile(ProfileHeightViewActivity.this.profile);
						ProfileHeightViewActivity.this.finish();
					}
				} catch (Exception e) {
					// Catches parse failures, for example a field that was never selected and so
					// never normalised.
					PribenixOnApplication.showAlert(getResources().getString(R.string.invalid_value), context);
				}
			}
		});
	}
}
