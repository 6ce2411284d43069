/*
 * An activity that shows an indeterminate progress dialog on creation. A static dismiss() closes
 * that dialog and finishes the activity. Both are held in static fields so other code can end them
 * without a reference.
 */
package com.pribenix.iriveron.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.pribenix.iriveron.R;

public class DialogView extends Activity{

	static ProgressDialog dialog = null;
	static Activity act = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String msg = getResources().getString(R.string.sensor_optimizing);
		
		act = this;
		dialog = ProgressDialog.show(DialogView.this, "", msg, true);
	}
	public static void dismiss(){
		
		// Each field is reset to null after use, so calling dismiss again, or before onCreate,
		// does nothing.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		
		if (act != null){
			act.finish();
			act = null;
		}
		
		
	}

}
