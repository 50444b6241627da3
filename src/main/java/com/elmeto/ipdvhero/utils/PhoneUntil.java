/*
 * Static helpers for phone and screen facts: navigation bar presence, status bar and bottom bar
 * heights, whether the app or an activity is in front, and phone number parsing. Several methods
 * reach hidden platform classes such as SystemProperties and ActivityThread by reflection. Phone
 * parsing uses libphonenumber with the region from CountryDetector, and getCpuntryCode stores the
 * parsed country code through PreferencesUtil so later calls reuse it. Methods without a Context
 * parameter use MainApplication's context.
 */
package com.elmeto.ipdvhero.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elmeto.ipdvhero.MainActivity;
import com.elmeto.ipdvhero.MainApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class PhoneUntil {

	public static boolean isLocked;
	private final static int TITLE_HEIGHT = 0;

	/**
	 * Starts from the framework's config_showNavigationBar flag, then lets the qemu.hw.mainkeys
	 * property override it. When that resource is absent, a device without a permanent menu key is
	 * assumed to have a navigation bar.
	 */
	public static boolean hasNavBar(Context context) {
		Resources res = context.getResources();
		int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
		if (resourceId != 0) {
			boolean hasNav = res.getBoolean(resourceId);
			// check override flag
			String sNavBarOverride = getNavBarOverride();
			if ("1".equals(sNavBarOverride)) {
				hasNav = false;
			} else if ("0".equals(sNavBarOverride)) {
				hasNav = true;
			}
			return hasNav;
		} else { // fallback
			return !ViewConfiguration.get(context).hasPermanentMenuKey();
		}
	}

	/**
	 * Returns the stored country code when one is saved, with -1 meaning none. Otherwise it parses
	 * the number with the current country as default region and saves the result. If parsing
	 * fails, -1 is returned and nothing is saved, so the next call tries again. Long.toString
	 * drops any leading zero or plus sign of the dialled form.
	 */
	public static int getCpuntryCode(long phone) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		int countryCode = PreferencesUtil.getCountryCode();
		if (countryCode == -1) {
			Phonenumber.PhoneNumber structedNumber = getStructedNumber(phoneUtil, Long.toString(phone));
			if (structedNumber != null) {
				countryCode = structedNumber.getCountryCode();
				PreferencesUtil.setUserCountryCode(countryCode);
			}
		}
		return countryCode;
	}

	// Private method that will return the navbar override
	// "1" -> no navbar, "0" -> navbar, null otherwise
	private static String getNavBarOverride() {
		String sNavBarOverride = null;
		// The property is read only on API 19 and above; any reflection failure leaves null, which
		// means no override.
		if (Build.VERSION.SDK_INT >= 19) {
			try {
				Class c = Class.forName("android.os.SystemProperties");
				Method m = c.getDeclaredMethod("get", String.class);
				m.setAccessible(true);
				sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
			} catch (Throwable e) {
			}
		}
		return sNavBarOverride;
	}

	/**
	 * Returns 0 when the framework has no status_bar_height dimension.
	 */
	public static int getStatusBarHeight(Context c) {
		int result = 0;
		int resourceId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = c.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Full physical height minus the usable height. For example, a real height of 1920 and a
	 * window height of 1794 with content at top 0 give 126 pixels for the bottom bar.
	 */
	public static int getBottomStatusHeight(Context context) {
		int totalHeight = getDpi(context);

		int contentHeight = getScreenHeight(context);

		return totalHeight - contentHeight;
	}

	/**
	 * Returns heightPixels of the display's real metrics, which include system bars, fetched by
	 * reflection; it returns 0 if that call fails.
	 */
	public static int getDpi(Context context) {
		int dpi = 0;
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		@SuppressWarnings("rawtypes")
		Class c;
		try {
			c = Class.forName("android.view.Display");
			@SuppressWarnings("unchecked")
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, displayMetrics);
			dpi = displayMetrics.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dpi;
	}

	/**
	 * Window height from getMetrics, which excludes system bars, minus the content view's top
	 * offset when the context is an Activity; for other contexts nothing is subtracted.
	 */
	public static int getScreenHeight(Context context) {
		int titleY = 0;
		int contentY = 0;

		if (context instanceof Activity) {
			Activity activty = (Activity) context;
			View v = activty.getWindow().findViewById(android.R.id.content);
			contentY = v.getTop();
			titleY = contentY == 0 ? (int) (getScreenDensity(context) * TITLE_HEIGHT) : 0;
		}
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(dm);
		return dm.heightPixels - contentY;
	}

	public static float getScreenDensity(Context context) {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	/**
	 * Checks only the top activity of the most recent task, comparing its full class name; a null
	 * context or empty name gives false.
	 */
	public static boolean isForeground(Context context, String activityName) {
		if (context == null || TextUtils.isEmpty(activityName)) {
			return false;
		}

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);

		if (list != null && list.size() > 0) {
			ComponentName cpn = list.get(0).topActivity;
			if (activityName.equals(cpn.getClassName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True only when a process with foreground importance has this app's process name.
	 */
	public static boolean isForeGroundProcess() {
		ActivityManager mActivityManager = (ActivityManager) MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {

			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				if (appProcess.processName.equals(MainApplication.getContext().getApplicationInfo().processName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Brings the first of up to 100 tasks whose top activity is in this package to the front and
	 * stops; if there is none, it starts MainActivity. NEW_TASK is needed because the start comes
	 * from the application context, and SINGLE_TOP reuses an instance already on top.
	 */
	public static void changeForeGround(){
		ActivityManager mActivityManager = (ActivityManager) MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(100);
		for (int i = 0; i < taskInfo.size(); i++) {
			if (taskInfo.get(i).topActivity.getPackageName().equals(MainApplication.getContext().getPackageName())) {
				mActivityManager.moveTaskToFront(taskInfo.get(i).id, 0);
				return;
			}
		}
		Intent intent = new Intent(MainApplication.getContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		MainApplication.getContext().startActivity(intent);
	}

	/**
	 * Reads ActivityThread's mActivities map by reflection and returns the activity of the first
	 * record found not paused. Below API 19, or when every record is paused, it returns null;
	 * reflection errors are rethrown as RuntimeException.
	 */
	public static Activity getTopActivity() {
		Class activityThreadClass;
		try {
			activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			if (Build.VERSION.SDK_INT >= 19) {
				ArrayMap activities = (ArrayMap) activitiesField.get(activityThread);
				for (Object activityRecord : activities.values()) {
					Class activityRecordClass = activityRecord.getClass();
					Field pausedField = activityRecordClass.getDeclaredField("paused");
					pausedField.setAccessible(true);
					if (!pausedField.getBoolean(activityRecord)) {
						Field activityField = activityRecordClass.getDeclaredField("activity");
						activityField.setAccessible(true);
						Activity activity = (Activity) activityField.get(activityRecord);
						return activity;
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	/**
	 * Parses with the given ISO region and returns libphonenumber's validity check; an unparsable
	 * number gives false instead of an exception.
	 */
	public static boolean checkPhoneNumber(String mobileNumber, String isoCode) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(mobileNumber, isoCode);
			return phoneUtil.isValidNumber(phoneNumberProto);
		} catch (NumberParseException e) {
			return false;
		}
	}

	/**
	 * Uses the detected current country as the default region, so numbers without a country prefix
	 * are read as local; returns null when parsing fails.
	 */
	public static Phonenumber.PhoneNumber getStructedNumber(PhoneNumberUtil phoneUtil, String mobileNumber) {
		Phonenumber.PhoneNumber phoneNumber;
		try {
			phoneNumber = phoneUtil.parse(mobileNumber, getCurrentCountryIso(MainApplication.getContext()));
			return phoneNumber;
		} catch (NumberParseException e) {
			return null;
		}
	}

	public static String getCurrentCountryIso(Context context) {
		CountryDetector detector = CountryDetector.getInstance(context);
		return detector.getCurrentCountryIso();
	}

	/**
	 * Returns the installed versionName, or null if the package lookup fails.
	 */
	public static String getLocalVersion(Context ctx) {
		String localVersion = null;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			localVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return localVersion;
	}


}
