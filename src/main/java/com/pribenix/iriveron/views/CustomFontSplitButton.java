/*
 * A toggle button that uses the application's shared typeface and, once checked, stays checked.
 * Every constructor applies the font, and toggle() only ever switches the button on.
 */
package com.pribenix.iriveron.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.pribenix.iriveron.PribenixOnApplication;

public class CustomFontSplitButton extends ToggleButton {
	public CustomFontSplitButton(Context context) {
		super(context);
		setFont();
	}

	public CustomFontSplitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont();
	}

	public CustomFontSplitButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont();
	}

	private void setFont() {
		// In the layout editor the application singleton lookup is skipped, so previews keep the
		// default typeface.
		if (!isInEditMode()) {
			PribenixOnApplication application = PribenixOnApplication.getInstance();
			setTypeface(application.getApplicationTypeface());
		}
	}

	@Override
	public void toggle() {
		// A tap on a checked button does nothing, so only a direct setChecked(false) call can
		// uncheck it.
		if (!isChecked()) {
			setChecked(true);
		}
	}
}
