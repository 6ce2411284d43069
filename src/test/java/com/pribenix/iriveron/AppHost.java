/*
 * Stands in for the device side of running the app under Robolectric. prepare comes first: it
 * resets the static state an earlier test left behind and grants the permissions. launch then
 * starts Intro, fakes its surface, and follows every activity start through followStarts.
 * HostContext routes bindService and startService through running, which keeps one service per
 * class in the static services map it shares with service(). idle and waitFor drive the main
 * looper that services and activities post to, and assertButtonsShow and visibleTexts inspect the
 * resulting view tree.
 */
package com.pribenix.iriveron;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lantelix.android.healthset.sdk.HealthsetInterface;
import com.pribenix.iriveron.activities.Intro;
import com.pribenix.iriveron.data.LantelixMockLocationProvider;
import com.pribenix.iriveron.data.types.WorkoutType;
import com.pribenix.iriveron.utils.LocationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, as a phone does it and no more: it starts each test
 * as a new process, creates the app's services on the app's first bind or start of each and hands them
 * their binders and starts, grants its permissions, reports an emulator, creates Intro's surface and
 * launches each activity that the app starts.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Prepares the host: a new process, the emulator's identity and the app's permissions. */
	public static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		newProcess();
		ShadowBuild.setFingerprint("generic/sdk/robolectric");
		try {
			// granted at install, as on a phone
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return app;
	}

	/**
	 * Each test is a new process: the statics, headset link, mock route and location helper of an
	 * earlier one are gone.
	 */
	private static void newProcess() {
		// Statics persist across Robolectric tests in one JVM, so each one this app sets is put
		// back by hand.
		PribenixOnApplication.DEFAULT_MEASURE_UNIT = 0;
		// Services created by an earlier test must not be returned by running.
		services.clear();
		try {
			Field instance = HealthsetInterface.class.getDeclaredField("instance");
			instance.setAccessible(true);
			// Shut down before the reference is dropped, since nothing reaches that instance
			// afterwards.
			if (instance.get(null) != null) {
				((HealthsetInterface) instance.get(null)).shutdown();
				instance.set(null, null);
			}
			LantelixMockLocationProvider.stopInstance();
			Field location = LocationHelper.class.getDeclaredField("_instance");
			location.setAccessible(true);
			location.set(null, null);
			// The map is emptied in place; the field itself is not replaced.
			Field goals = WorkoutType.class.getDeclaredField("goalMap");
			goals.setAccessible(true);
			((Map<?, ?>) goals.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The system's part for the app's services, as on a phone: each is created on the app's first bind
	 * or start of it; a bind gets its binder, and a start reaches it on the main thread, so before the
	 * connection of a bind made after it.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class HostContext extends ShadowContextImpl {

		@Implementation
		@Override
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			// Registers the service's onBind result for this intent before super runs, so the
			// connection that super delivers gets that binder; the first bind also creates the
			// service.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
					intent.getComponent(), running(intent).onBind(intent));
			return super.bindService(intent, connection, flags);
		}

		@Implementation
		@Override
		protected ComponentName startService(final Intent intent) {
			final Service service = running(intent);
			// Posted rather than called, so onStartCommand runs when the main looper next idles;
			// every start passes flags 0 and start id 1.
			new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(intent, 0, 1));
			return super.startService(intent);
		}
	}

	/**
	 * One running service per class, filled by running and emptied by newProcess.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	/** The running service the intent names; one not running yet is created first, as the system does. */
	@SuppressWarnings("unchecked")
	private static Service running(Intent intent) {
		return services.computeIfAbsent(getType(intent), type -> {
			// buildService(...).get() does not create the service, so onCreate is called here,
			// once, when the service first enters the map.
			Service service = Robolectric.buildService((Class<? extends Service>) type).get();
			service.onCreate();
			return service;
		});
	}

	/**
	 * The app's service as its earlier screens leave it for the screen under test: created by their bind
	 * when nothing has bound or started it yet.
	 */
	public static <T extends Service> T service(Class<T> type) {
		// The intent names the class directly, so getType resolves it back to type.
		return type.cast(running(new Intent(RuntimeEnvironment.getApplication(), type)));
	}

	/** Runs the main thread's pending work, as the phone's main looper does. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 5 s for the condition, running the main thread's work meanwhile. */
	public static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 5000);
	}

	/**
	 * Waits up to timeoutMs for the condition, running the main thread's work meanwhile: the headset,
	 * the tracker's worker, the workout's saver and the mock route answer from their own threads.
	 */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		// Only the 20 ms sleeps count toward waited, not the time spent in idle, so the real wait
		// can run longer; with 5000, the check at waited 5000 may still pass and the one at 5020
		// fails.
		for (long waited = 0;; waited += 20) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertFalse("timed out", waited > timeoutMs);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Launches the app as the launcher does and returns the screen in front once it settles. */
	public static Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity intro = Robolectric.buildActivity(Intro.class, launcher).setup().get();
		// Takes the first child of Intro's content view to be a SurfaceView.
		SurfaceView surface = (SurfaceView) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric makes no real surface, so the callbacks Intro registered are told that one
		// was created, as a phone would tell them.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		return followStarts(intro, 5000);
	}

	/**
	 * Launches each activity that has been started, waiting up to timeoutMs for the first one, and
	 * returns the last one launched (or from, when none was started).
	 */
	public static Activity followStarts(Activity from, long timeoutMs) {
		Activity front = from;
		long deadline = System.currentTimeMillis() + timeoutMs;
		boolean started = false;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric hands the starts back newest first; they are launched in their order.
			List<Intent> starts = new ArrayList<Intent>();
			// Drains every start queued so far; inserting at index 0 reverses them into the order
			// they were made.
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				starts.add(0, next);
			}
			for (Intent next : starts) {
				front = launch(next);
				started = true;
			}
			// Launched activities may start others at once, so the loop checks again. After a
			// launch, the first round with no new starts ends the wait; otherwise it polls every
			// 50 ms until timeoutMs passes.
			if (!starts.isEmpty()) {
				continue;
			} else if (started || System.currentTimeMillis() > deadline) {
				return front;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt ends the wait with the screen reached so far.
					return front;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity((Class<? extends Activity>) getType(intent), intent).setup().get();
	}

	private static Class<?> getType(Intent intent) {
		try {
			// Needs an explicit component, whose class is loaded by name.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Fails unless each button that shows lies whole inside the window, no lower than its least
	 * height, where a person can see and reach it.
	 */
	public static void assertButtonsShow(Activity activity) {
		idle();
		List<View> buttons = new ArrayList<View>();
		shown(activity.getWindow().getDecorView(), buttons);
		for (View button : buttons) {
			int[] at = new int[2];
			button.getLocationInWindow(at);
			View window = button.getRootView();
			// The message is built for every button, so each shown one needs an id with a resource
			// entry name. A button passes when its window position and size fit inside the root
			// view and it is at least its minimum height tall.
			assertTrue(activity.getResources().getResourceEntryName(button.getId()) + " is cut off",
					at[0] >= 0 && at[1] >= 0 && at[0] + button.getWidth() <= window.getWidth()
							&& at[1] + button.getHeight() <= window.getHeight()
							&& button.getHeight() >= button.getMinimumHeight());
		}
	}

	private static void shown(View view, List<View> buttons) {
		if (view.isShown() && (view instanceof Button || view instanceof ImageButton)) {
			buttons.add(view);
		}
		// Children are searched even under a matched button.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			shown(((ViewGroup) view).getChildAt(i), buttons);
		}
	}

	/** The texts that a person sees on the screen, in order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view hides its whole subtree, so the walk stops here.
		if (!view.isShown()) {
			return;
		}
		// Buttons are TextViews too, so their labels are included; the order is a depth-first walk
		// of the tree.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
