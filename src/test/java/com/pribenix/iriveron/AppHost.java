package com.pribenix.iriveron;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.pribenix.iriveron.data.WorkoutTracker;
import com.pribenix.iriveron.data.types.WorkoutType;
import com.pribenix.iriveron.utils.LocationHelper;
import com.pribenix.iriveron.utils.MusicPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, as a phone does it and no more: it starts each test
 * as a new process, hands the app's services their binders and starts and its permissions, reports an
 * emulator, creates Intro's surface and launches each activity that the app starts.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Prepares the host: a new process, the emulator's identity and the services' binders. */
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
		bindOnRequest(app, new Intent(app, WorkoutTracker.class));
		bindOnRequest(app, new Intent(app, MusicPlayerService.class).setAction("StartService"));
		return app;
	}

	/**
	 * Each test is a new process: the statics, headset link, mock route and location helper of an
	 * earlier one are gone.
	 */
	private static void newProcess() {
		PribenixOnApplication.DEFAULT_MEASURE_UNIT = 0;
		try {
			Field instance = HealthsetInterface.class.getDeclaredField("instance");
			instance.setAccessible(true);
			if (instance.get(null) != null) {
				((HealthsetInterface) instance.get(null)).shutdown();
				instance.set(null, null);
			}
			LantelixMockLocationProvider.stopInstance();
			Field location = LocationHelper.class.getDeclaredField("_instance");
			location.setAccessible(true);
			location.set(null, null);
			Field goals = WorkoutType.class.getDeclaredField("goalMap");
			goals.setAccessible(true);
			((Map<?, ?>) goals.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands the app the service's binder when it binds with an intent such as this one. */
	@SuppressWarnings("unchecked")
	private static void bindOnRequest(Application app, Intent intent) {
		Service instance = Robolectric.setupService((Class<? extends Service>) getType(intent));
		services.put(instance.getClass(), instance);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				instance.onBind(intent));
	}

	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	/** The running instance of the app's service, the one its binder hands to the app. */
	public static <T extends Service> T service(Class<T> type) {
		return type.cast(services.get(type));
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

	/**
	 * Hands the service each start of it that carries an action, as the system does (Robolectric
	 * only records them).
	 */
	public static void deliverStartedServices(Service service) {
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (next.getAction() != null && next.getComponent().getClassName().equals(service.getClass().getName())) {
				service.onStartCommand(next, 0, 1);
			}
		}
	}

	/** Launches the app as the launcher does and returns the screen in front once it settles. */
	public static Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity intro = Robolectric.buildActivity(Intro.class, launcher).setup().get();
		SurfaceView surface = (SurfaceView) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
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
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				starts.add(0, next);
			}
			for (Intent next : starts) {
				front = launch(next);
				started = true;
			}
			if (!starts.isEmpty()) {
				continue;
			} else if (started || System.currentTimeMillis() > deadline) {
				return front;
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return front;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) {
		return Robolectric.buildActivity((Class<? extends Activity>) getType(intent), intent).setup().get();
	}

	private static Class<?> getType(Intent intent) {
		try {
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
		if (!view.isShown()) {
			return;
		}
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
