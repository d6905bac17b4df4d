/*
 * Static helpers that ask Android about the running app or another package: whether the app's own
 * process is in the foreground, whether a package is installed, the secure Android ID, and opening
 * an image picker.
 */
package com.ixroria.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.List;

public class AppUtils {

	private static String TAG = AppUtils.class.getSimpleName();

	public static boolean isForeground(Context context) {
		boolean isForeground = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		// With no process list the method reports false instead of failing.
		if (procInfos == null || procInfos.size() == 0) {
			return isForeground;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			// The process name must equal the package name exactly, so a process named
			// "pkg:remote" does not count as this app.
			if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && procInfo.processName.equals(packageName)) {
				isForeground = true;
				break;
			}
		}
		return isForeground;
	}

	public static boolean existPackage(Context context, String packageName) {
		boolean isExisted = false;
		// A null name skips the lookup and gives false; any other name counts as present unless
		// getApplicationInfo throws NameNotFoundException.
		if(packageName != null) {
			isExisted = true;
			PackageManager packageManager = context.getPackageManager();
			try {
				packageManager.getApplicationInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				isExisted = false;
			}
		}
		return isExisted;
	}

	public static void gotoPhoto(Activity activity,int requestCode){
		if(activity !=null){
			Intent photoIntent = new Intent(Intent.ACTION_PICK);
			photoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// If no app handles ACTION_PICK, startActivityForResult throws; the exception is
			// printed and nothing is started.
			try {
				activity.startActivityForResult(photoIntent,requestCode);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public static String getDeviceId(Context context) {
		// Callers get this empty string when the settings lookup throws.
		String deviceId = "";
		try {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}

		return deviceId;
	}

}
