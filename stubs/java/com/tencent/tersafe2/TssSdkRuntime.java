/*
 * Stand-in for the anti-cheat SDK's runtime: the host hands it the app with setContext.
 */
package com.tencent.tersafe2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class TssSdkRuntime {
	private static Context context = null;

	public static void setContext(Context appContext) {
		context = appContext;
	}

	/** The app's PackageInfo; null before the host has handed the app in, or when it can't be read. */
	public static PackageInfo getPackageInfo() {
		if (context == null) {
			return null;
		}
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
