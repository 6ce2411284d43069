/*
 * Splash screen that plays an intro video full screen and then opens the home screen. On an
 * emulator it first connects the health set SDK through a mock Bluetooth factory. It also sets the
 * default measurement unit from the locale. A background thread polls the view's playComplete
 * flag, which is set by the player's completion listener or when video setup throws. The thread
 * then posts message 1, and the handler stores the screen width, starts HomeViewActivity and
 * finishes the splash.
 */
package com.pribenix.iriveron.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pribenix.iriveron.PribenixOnApplication;
import com.pribenix.iriveron.R;
import com.pribenix.iriveron.utils.CodeUtils;
import com.lantelix.android.healthset.bluetooth.mock.NormalHealthsetBluetoothFactory;
import com.lantelix.android.healthset.sdk.HealthsetInterface;

public class Intro extends Activity {

	private CustomView cv;

	/**
	 * Built when the activity is constructed on the main thread, so message 1 sent by the polling
	 * thread is handled on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

				// Only the width is stored for the rest of the app, read from the real display
				// metrics.
				PribenixOnApplication.DEVICE_WIDTH = displayMetrics.widthPixels;
					
				Intent i = new Intent(Intro.this, HomeViewActivity.class);
				Intro.this.startActivity(i);
				finish();

				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		connectEmulatorHealthset();
		
		cv = new CustomView(this, getPackageName());
		setContentView(cv);
		
		setDefalutType();
		setThread();
	}

	private void connectEmulatorHealthset() {

		boolean emulator = PribenixOnApplication.isEmulator();
		if (emulator) {
			HealthsetInterface healthset = HealthsetInterface.getInstance(PribenixOnApplication.getInstance());
			healthset.setHealthsetBluetoothFactory(new NormalHealthsetBluetoothFactory());
			healthset.connectToHealthset("test");

		}
	}

	private void setThread() {

		// Checks playComplete every 300 ms and sends message 1 once. The switch happens up to
		// about 300 ms after playback ends. It stops when the splash is left or destroyed before
		// that.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				while (!isFinishing() && !isDestroyed()) {
					try {
						Thread.sleep(300);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (cv.playComplete == true) {
						handler.sendEmptyMessage(1);
						break;
					}
				}
			}
		});

		t.start();
	}

	private void setDefalutType() {

		// A non-English locale gets kilometres and an English one gets miles.
		boolean isEng = PribenixOnApplication.isLocaleEng(this);

		if(!isEng) {
			PribenixOnApplication.DEFAULT_MEASURE_UNIT = CodeUtils.MEASURE_UNIT_KM;
		}else{
			PribenixOnApplication.DEFAULT_MEASURE_UNIT = CodeUtils.MEASURE_UNIT_MILES;
		}
	}

	/**
	 * A SurfaceView whose surface creation starts video playback. playComplete is volatile because
	 * it is written by player callbacks and by surfaceCreated but read by the polling thread.
	 */
	static class CustomView extends SurfaceView implements SurfaceHolder.Callback  {

		private SurfaceHolder mHolder;

		private Context context;

		private String sPackage;

		MediaPlayer mp;
		
		volatile boolean playComplete;
		
		public CustomView(Context context, String sPackage) {
			super(context);

			this.context = context;
			this.sPackage = sPackage;


			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push buffers were needed for video display on old Android versions; later versions
			// ignore this setting.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			playComplete = false;
		}
		
		@Override
		public void surfaceCreated(final SurfaceHolder holder) {
			try {
				int height = context.getResources().getDisplayMetrics().heightPixels;
				int width = context.getResources().getDisplayMetrics().widthPixels;

				// intro video resource chosen by screen size
				Uri path = null;
				// Exact pixel sizes pick a matching encoding. Any other size, for example
				// 1080x1920, falls back to the smallest file.
				if(width == 720 && height == 1280){
					path = Uri.parse("android.resource://" + sPackage + "/" + R.raw.run_608x1080_fast);
				}else if(width == 800 && height == 1280){
					path = Uri.parse("android.resource://" + sPackage + "/" + R.raw.run_675x1080_fast);
				}else{
					path = Uri.parse("android.resource://" + sPackage + "/" + R.raw.run_432x720_fast);
				}
				
				Log.d("cha", "width : " + width + " / height : " + height);
				
				mp = new MediaPlayer();

				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						playComplete = true;
					}
				});

				// Playback is started from the prepared callback rather than right after prepare.
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						mp.start();
					}
				});

				mp.setDataSource(context, path);
				// The surface is attached before prepare so the video has somewhere to draw.
				mp.setDisplay(holder);
				mp.prepare();
			} catch (Exception e) {
				// Any setup failure marks playback as complete, so the polling thread still moves
				// on to the home screen instead of waiting.
				playComplete = true;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Leaving the screen ends playback; mp is null when setup failed before creating it.
			if (mp != null) {
				mp.release();
			}
		}
	}
}
