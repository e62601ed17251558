/*
 * Stand-in for the anti-cheat SDK's native library: logs what it is sent.
 */
package com.tencent.tersafe2;

import android.util.Log;

public class TssNativeMethod {
	public static void sendStr(String str) {
		Log.i("TssSdk", str);
	}

	public static void logException(Throwable e) {
		Log.e("TssSdk", "exception", e);
	}
}
