/*
 * Lets the user edit a heart-rate band as two whole numbers, a lower and an upper bound, loaded
 * from shared preferences as strings with defaults of 87 and 105. Only one field is selected at a
 * time. The digit keypad and the back key edit only that field, and each plus/minus pair first
 * selects its own field. Typing and stepping check only 0..max; setSelected checks the full
 * inclusive range of the field being left and falls back to its minimum. The set button validates
 * both values, writes them back under the same keys, returns result code 1 and closes the screen.
 */
package com.pribenix.iriveron.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;

public class ProfileHRViewActivity extends Activity {
	Button btnPlus1;
	Button btnMinus1;
	Button btnPlus2;
	Button btnMinus2;

	TextView txtValue1;
	TextView txtValue2;

	/**
	 * Field the keypad and back key act on: 0 for the lower bound, 1 for the upper. Only
	 * setSelected with 0 or 1 changes it.
	 */
	int iSelectedIndex = 0;
	/**
	 * Inclusive [min, max] bounds per field; setDefalutValue replaces both with 0..500.
	 */
	int[] iRange1 = new int[2];
	int[] iRange2 = new int[2];
	/**
	 * When true, the next digit press replaces the selected field's text instead of appending to
	 * it. setSelected sets it on every call, including the calls made by plus/minus, and the first
	 * digit press clears it.
	 */
	boolean isClear = false;

	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_profile_hr);
		this.context = this;

		// Title update
		TextView title = (TextView) findViewById(R.id.commonTopTitle);
		title.setText(getResources().getString(R.string.hr_txt));
		ImageView hImg = (ImageView) findViewById(R.id.commonTopImg);
		hImg.setImageResource(R.drawable.title_icon_userset);

		// The order is required: setDefalutValue looks up the views that setSelected colours and
		// setButtonEvent attaches listeners to.
		setDefalutValue();
		setSelected(0);
		setButtonEvent();
	}

	/**
	 * Also the reset action. It re-reads the stored strings, so unsaved edits are lost. Stored
	 * text is shown without range checking, and any exception is swallowed.
	 */
	private void setDefalutValue() {
		try {
			iRange1 = new int[]{0, 500};//HR Min
			iRange2 = new int[]{0, 500};//HR Max

			txtValue1 = (TextView) findViewById(R.id.txtValue1);
			btnPlus1 = (Button) findViewById(R.id.btnPlus1);
			btnMinus1 = (Button) findViewById(R.id.btnMinus1);

			txtValue2 = (TextView) findViewById(R.id.txtValue2);
			btnPlus2 = (Button) findViewById(R.id.btnPlus2);
			btnMinus2 = (Button) findViewById(R.id.btnMinus2);

			String stxt1 = PribenixOnApplication.getSharedPreferences().getString("custom_min_value", "87");
			String stxt2 = PribenixOnApplication.getSharedPreferences().getString("custom_max_value", "105");

			txtValue1.setText(stxt1);
			txtValue2.setText(stxt2);
		} catch (Exception e) {
		}
	}

	/**
	 * Normalises the field being left before switching. If its text does not parse (for example
	 * after the back key empties it) or lies outside [min, max], it becomes min, so an empty field
	 * shows "0" and "650" shows "0". For idx 0 or 1 it then selects and highlights that field; any
	 * other idx, such as -1, only runs the check. It ends by setting isClear.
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
	 * Ignores the lower bound so that partial entries are accepted while typing; the real minimum
	 * is enforced later by setSelected.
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
					// Selecting first normalises the other field and sets isClear, so a digit
					// typed after stepping starts a fresh value.
					setSelected(0);

					int iVal = Integer.parseInt(txtValue1.getText().toString()) + 1;
					// A result above max is dropped without a message, e.g. 500 + 1 = 501 leaves
					// "500".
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

					int iVal = Integer.parseInt(txtValue1.getText().toString()) - 1;
					// 0 - 1 = -1 fails the check, so stepping down stops at zero.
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

		// The zero key is last; each listener appends its button's label text, not its array
		// index.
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
							range = ProfileHRViewActivity.this.iRange1;
						} else {
							txt = txtValue2;
							range = ProfileHRViewActivity.this.iRange2;
						}
						// The first digit after a selection overwrites the old value rather than
						// extending it.
						if (isClear) {
							txt.setText("");
							isClear = false;
						}
						// Concatenates, then parses: "8" + "7" gives 87. "50" + "1" gives 501,
						// which is over 500, so the text stays "50". A leading zero disappears:
						// "0" + "5" shows "5".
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
				// Selection and isClear stay as they were.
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

					// Removing the last character leaves an empty field, which setSelected later
					// turns into the field's minimum.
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
					// -1 normalises the selected field without moving the selection, so an empty
					// or out-of-range entry becomes min before it is read.
					setSelected(-1);
					String sVal1 = txtValue1.getText().toString();
					String sVal2 = txtValue2.getText().toString();
					// Both fields exactly "0" counts as nothing entered.
					if ("0".equals(sVal1) && "0".equals(sVal2)) {
						PribenixOnApplication.showAlert(getResources().getString(R.string.enter_value), context);
					} else {
						// A lower bound above the upper one is refused and nothing is saved, e.g.
						// 120 and 100.
						if (Integer.parseInt(sVal1) > Integer.parseInt(sVal2)) {
							PribenixOnApplication.showAlert(getResources().getString(R.string.invalid_value), context);
						} else {
							SharedPreferences.Editor ed = PribenixOnApplication.getSharedPreferences().edit();
							ed.putString("custom_min_value", sVal1);
							ed.putString("custom_max_value", sVal2);
							// commit writes synchronously, so the stored values are in place
							// before the result is returned.
							ed.commit();

							setResult(1);
							ProfileHRViewActivity.this.finish();
						}
					}
				} catch (Exception e) {
					// Catches parse failures, e.g. a stored value that is not a number in a field
					// that was never selected and so never normalised.
					PribenixOnApplication.showAlert(getResources().getString(R.string.invalid_value), context);
				}
			}
		});
	}
}
