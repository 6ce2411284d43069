/*
 * Application singleton that holds app-wide state: a lazily built DatabaseHelper, the current user
 * profile and the default settings. It also offers static helpers for formatting, locale, fonts,
 * dialogs and network checks. onCreate stores the instance, so getSharedPreferences and the font
 * helpers work only after the application has been created. The settings written by
 * setDefaultSharedPreferences are the same keys other parts of the app read back, such as
 * setup_power_song in MusicPlayerService.
 */
package com.pribenix.iriveron;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.TextView;

import com.lantelix.android.healthset.sdk.HealthsetInterface;
import com.pribenix.iriveron.data.Profiles;
import com.pribenix.iriveron.data.UserProfile;
import com.pribenix.iriveron.databases.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PribenixOnApplication extends Application {

	/**
	 * Ordinals of this enum are stored under setting_language, so reordering it changes the
	 * meaning of saved settings.
	 */
	public enum VoiceFeedbackLanguage { Korean, English, Japanese, Chinese }

	/**
	 * Preference keys of the share settings, in the order of FacebookManager's values: distance,
	 * time, calories, heart rate, pace, speed, elevation, cadence.
	 */
	public static String[] facebookShareSetting = { "share_distance", "share_time", "share_calories",
			"share_heartrate", "share_pace", "share_speed", "share_elevation", "share_cadence" };

	/** 0 = km, 1 = miles. */
	public static int DEFAULT_MEASURE_UNIT = 0;
	public static int DEVICE_WIDTH;

	/**
	 * Null until onCreate runs.
	 */
	private static PribenixOnApplication instance;

	private DatabaseHelper databaseHelper;
	private UserProfile currentProfile;

	public static PribenixOnApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Synchronized so that two threads asking at once cannot build two helpers.
	 */
	public synchronized DatabaseHelper getDatabaseHelper() {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(this);
		}
		return databaseHelper;
	}

	public UserProfile getCurrentProfile() {
		// The first read without a set profile falls back to Profiles' default, and that result is
		// then kept.
		if (currentProfile == null) {
			currentProfile = Profiles.getDefaultProfile();
		}
		return currentProfile;
	}

	public void setCurrentProfile(UserProfile profile) {
		currentProfile = profile;
	}

	/** Puts a new default profile in place and stores it. */
	public void setDefaultProfile() {
		UserProfile profile = new UserProfile();
		profile.setToDefaults();
		// Stored before it becomes current, so the saved copy and the in-memory one start out
		// equal.
		Profiles.insertOrUpdateProfile(profile);
		currentProfile = profile;
	}

	/** Sets the settings that the screens read back to their defaults; first setup stays done. */
	public void setDefaultSharedPreferences() {
		// commit writes at once and returns only when done, so code that runs right after sees the
		// defaults. The language is saved as the enum ordinal from the system locale.
		getSharedPreferences().edit()
				.putInt("setup_play_type", 0)
				.putString("setup_power_song", "")
				.putInt("setting_voice_feedback_yn", 0)
				.putInt("setting_language", getSystemLanguage(this).ordinal())
				.putInt("statistics_type_of_statistics", 0)
				.putInt("statistics_type_of_information", 0)
				.putInt("statistics_type_of_duration", 0)
				.putString("custom_min_value", "87")
				.putString("custom_max_value", "105")
				.commit();
	}

	public static SharedPreferences getSharedPreferences() {
		// Needs instance, so it fails if called before the application's onCreate.
		return PreferenceManager.getDefaultSharedPreferences(instance);
	}

	/** Ends the headset link, the part that outlives the screens. */
	public void shutdown() {
		HealthsetInterface.getInstance(this).shutdown();
	}

	public String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty version string means the package lookup failed.
			return "";
		}
	}

	public Typeface getApplicationTypeface() {
		return Typeface.SERIF;
	}

	public static void showAlert(String message, Context context) {
		// The context must be able to show a window, such as an Activity; OK only closes the
		// dialog.
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/** One decimal, with "." whatever the locale. */
	public static String roundValue(float value) {
		// For example, 12.345f gives "12.3"; there is no digit grouping.
		return String.format(Locale.US, "%.1f", value);
	}

	/**
	 * Prepends whole copies of pad until the total reaches length, so lPad("7", 3, "0") gives
	 * "007". A multi-character pad can overshoot: lPad("7", 4, "ab") gives "abab7". A str already
	 * that long comes back unchanged.
	 */
	public static String lPad(String str, int length, String pad) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() + str.length() < length) {
			sb.append(pad);
		}
		return sb.append(str).toString();
	}

	/**
	 * Converts with the screen density and truncates: 10 dp at density 1.5 gives 15 px.
	 */
	public static int PixelFromDP(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	/** "yyyy/MM/dd" for Korean, Japanese and Chinese, "MM/dd/yyyy" for the US, else "dd/MM/yyyy". */
	public static String getLanguageDateFormat() {
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		// Language is tested before country, so Korean in the US still gets "yyyy/MM/dd", while
		// English in Britain gets "dd/MM/yyyy".
		if (language.equals("ko") || language.equals("ja") || language.equals("zh")) {
			return "yyyy/MM/dd";
		} else if (locale.getCountry().equals("US")) {
			return "MM/dd/yyyy";
		}
		return "dd/MM/yyyy";
	}

	/** Rewrites a date given in pattern in the locale's date format; an unreadable one stays. */
	public static String changeLanguageDateString(String date, String pattern) {
		try {
			// Both formats use Locale.US, so parsing and digits do not change with the device
			// locale; only the chosen pattern does.
			return new SimpleDateFormat(getLanguageDateFormat(), Locale.US)
					.format(new SimpleDateFormat(pattern, Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	public static void setFontStyle(boolean isList, TextView txt, Context context) {
		setFontStyleNonColor(isList, txt, context);
		txt.setTextColor(context.getResources().getColor(R.color.defaultTextTop));
	}

	public static void setFontStyleNonColor(boolean isList, TextView txt, Context context) {
		txt.setTypeface(instance.getApplicationTypeface(), Typeface.BOLD_ITALIC);
	}

	public static VoiceFeedbackLanguage getSystemLanguage(Context context) {
		// Reads the resources' configuration locale, not Locale.getDefault, and any language other
		// than the three listed falls back to English.
		String language = context.getResources().getConfiguration().locale.getLanguage();
		if (language.equals("ko")) {
			return VoiceFeedbackLanguage.Korean;
		} else if (language.equals("ja")) {
			return VoiceFeedbackLanguage.Japanese;
		} else if (language.equals("zh")) {
			return VoiceFeedbackLanguage.Chinese;
		}
		return VoiceFeedbackLanguage.English;
	}

	public static boolean isLocaleEng(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage().equals("en");
	}

	public static boolean isEmulator() {
		// Checks fingerprint and product strings that emulator builds usually carry.
		return Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk");
	}

	public static boolean checkingNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// False when there is no active network or it is not yet connected.
		return info != null && info.isConnected();
	}
}
