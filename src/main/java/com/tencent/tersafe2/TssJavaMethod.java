/*
 * Chooses, once, when the class loads, which ITssJavaMethod implementation handles the static
 * calls. It uses the class from a downloaded jar if that jar is newer, and otherwise the built-in
 * TssJavaMethodImp. Any exception during that choice is logged and leads to the built-in fallback.
 * Each public method forwards to the chosen object.
 */
package com.tencent.tersafe2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;

public class TssJavaMethod {
	private static ITssJavaMethod m_methodImp = null;
	@SuppressWarnings("UnusedDeclaration")
	public static String runtime_sdk_version = "1.6.0.364793";

	static {
		init();
	}

	public static void collectSysInfo() {
		if (m_methodImp != null) {
			m_methodImp.collectSysInfo();
		}
	}

	public static void getCertModulus() {
		if (m_methodImp != null) {
			m_methodImp.getCertModulus();
		}
	}

	private static void init() {
		if (m_methodImp == null) {
			try {
				if (!tryUpdate()) {
					TssNativeMethod.sendStr("*#06#, no update");
					m_methodImp = null;
				} else {
					TssNativeMethod.sendStr("*#06#, use update");
					Class<?> clazz = EasyJNI
							.loadClass("com.tencent.tersafe2up.TssJavaMethodImp");
					if (clazz == null) {
						throw new Exception(
								"com.tencent.tersafe2up.TssJavaMethodImp not found");
					}
					// The update class must have a public no-argument constructor and implement
					// ITssJavaMethod. Otherwise the exception is caught below and the fallback
					// applies.
					m_methodImp = (ITssJavaMethod) clazz.newInstance();
				}
			} catch (Exception e) {
				TssNativeMethod.logException(e);
			}

			if (m_methodImp == null) {
				m_methodImp = new TssJavaMethodImp();
			}
		}
	}

	public static void isScreenOn() {
		if (m_methodImp != null) {
			m_methodImp.isScreenOn();
		}
	}

	public static void sendCmd(String cmd) {
		// Null or empty commands are dropped without forwarding.
		if (m_methodImp != null && cmd != null && cmd.length() > 0) {
			m_methodImp.sendCmd(cmd);
		}
	}

	private static boolean tryUpdate() {
		// Returns false whenever the class has been renamed, so the update path runs only under
		// this exact name.
		if (!TssJavaMethod.class.getName().equals(
				"com.tencent.tersafe2.TssJavaMethod")) {
			return false;
		}

		if (TssSdkRuntime.getPackageInfo() == null) {
			return false;
		}

		String dataDir = TssSdkRuntime.getPackageInfo().applicationInfo.dataDir;
		File jarFile = new File(dataDir + "/files/tp2up.jar");

		if (!jarFile.exists()) {
			return false;
		}

		String newVer = "";
		try (JarFile jar = new JarFile(jarFile.getAbsoluteFile(), true)) {
			InputStream versionIn = jar.getInputStream(jar
					.getJarEntry("version.txt"));
			byte[] verBuff = new byte[128];
			// Takes the version from a single read of at most 128 bytes.
			int len = versionIn.read(verBuff);
			newVer = new String(verBuff, 0, len).trim();
		} catch (IOException e) {
			return false;
		}

		// Compared part by part as numbers. The jar is used only when its version is newer than this
		// one; an equal version keeps the built-in class.
		String[] oldParts = runtime_sdk_version.split("\\.");
		String[] newParts = newVer.split("\\.");
		int cmp = 0;
		// Missing parts count as 0, e.g. "1.6.0.364793" against "1.6.1" differs at index 2 (0 vs
		// 1), so cmp is negative and the jar is used. A non-numeric part throws
		// NumberFormatException, which init catches and logs before falling back.
		for (int i = 0; cmp == 0 && i < Math.max(oldParts.length, newParts.length); i++) {
			cmp = Long.compare(i < oldParts.length ? Long.parseLong(oldParts[i]) : 0,
					i < newParts.length ? Long.parseLong(newParts[i]) : 0);
		}
		if (cmp < 0) {
			// The jar is registered with EasyJNI here, before init asks EasyJNI.loadClass for the
			// update class.
			EasyJNI.newDexClassLoader(jarFile.getAbsolutePath(), null);
			return true;
		}
		return false;
	}
}
