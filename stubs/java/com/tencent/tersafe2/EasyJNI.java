/*
 * Stand-in for the anti-cheat SDK's class loading helper: a class loader over the given jar that runs
 * on this JVM, where the device would use a DexClassLoader.
 */
package com.tencent.tersafe2;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class EasyJNI {
	private static ClassLoader loader = null;

	public static void newDexClassLoader(String jarPath, String libraryPath) {
		try {
			loader = new URLClassLoader(new URL[] {new File(jarPath).toURI().toURL()}, EasyJNI.class.getClassLoader());
		} catch (Exception e) {
			TssNativeMethod.logException(e);
			loader = null;
		}
	}

	/** The class from the jar given last; null when there is none or it can't be loaded. */
	public static Class<?> loadClass(String name) {
		if (loader == null) {
			return null;
		}
		try {
			return loader.loadClass(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
