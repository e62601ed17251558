/*
 * Stand-in for the GCloud voice SDK's engine (a service SDK not to be had here): init only logs.
 */
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GCloudVoiceEngine {
	private static GCloudVoiceEngine instance = new GCloudVoiceEngine();

	public static GCloudVoiceEngine getInstance() {
		return instance;
	}

	public int init(Context context, Activity activity) {
		Log.i("GCloudVoice", "init for " + activity.getClass().getName());
		return 0;
	}
}
