/*
 * Tells whether a process whose name equals the given package is in the foreground, as
 * ActivityManager reports it.
 */
package com.ralnetra.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public class LocaltoolUtils {

	/**
	 * 检查应用是否在前台运行
	 * The service runs in the app's own process, so only a process in the foreground counts.
	 */
	public static boolean checkAppIsRuning(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// The list can be null when no process is reported, and that counts as not running.
		if (processes == null) {
			return false;
		}
		for (RunningAppProcessInfo process : processes) {
			// Both conditions must hold, so a process named "pkg:remote", or a matching process in
			// the background, does not count.
			if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& packageName.equals(process.processName)) {
				return true;
			}
		}
		return false;
	}
}
