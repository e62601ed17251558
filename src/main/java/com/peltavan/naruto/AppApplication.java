/*
 * Holds the running Application in a static field for code that has no Context; getInstance
 * returns null until onCreate has run.
 */
package com.peltavan.naruto;

import android.app.Application;
import android.content.Context;

public class AppApplication extends Application {
	private static AppApplication instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static AppApplication getInstance() {
		return instance;
	}

	public Context getContext() {
		return getApplicationContext();
	}
}
