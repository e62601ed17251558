/*
 * Checks that TssJavaMethod switches to an implementation loaded from an update jar in the app's
 * files folder only when the jar's version.txt is newer. installUpdate compiles a small
 * implementation at test time and packs it into the jar with a version file. The test then reads
 * the TssSdk log to see which implementation handled a command.
 */
package com.tencent.tersafe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TssJavaMethodTest {
	/**
	 * The update's sendCmd prefixes "update ", which is how the log tells it apart from the
	 * built-in implementation, which passes the command on unchanged.
	 */
	private static final String UPDATE = "package com.tencent.tersafe2up;\n"
			+ "public class TssJavaMethodImp implements com.tencent.tersafe2.ITssJavaMethod {\n"
			+ "  public void collectSysInfo() {}\n"
			+ "  public void getCertModulus() {}\n"
			+ "  public void isScreenOn() {}\n"
			+ "  public void sendCmd(String cmd) { com.tencent.tersafe2.TssNativeMethod.sendStr(\"update \" + cmd); }\n"
			+ "}\n";

	/** Writes files/tp2up.jar in the app's data dir, as the SDK's updater would. */
	private static void installUpdate(Application app, String version) throws Exception {
		File src = Files.createTempDirectory("tp2up").toFile();
		File java = new File(src, "com/tencent/tersafe2up/TssJavaMethodImp.java");
		java.getParentFile().mkdirs();
		Files.write(java.toPath(), UPDATE.getBytes("UTF-8"));
		// Compiles against the test classpath so that ITssJavaMethod and TssNativeMethod resolve.
		// 0 is javac's success code, and without -d the class file lands beside the source, where
		// it is read back below.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", System.getProperty("java.class.path"), java.getPath()));
		// Each call rewrites the same jar, so later installs replace the first one.
		File jar = new File(app.getApplicationInfo().dataDir, "files/tp2up.jar");
		jar.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("version.txt"));
		out.write(version.getBytes("UTF-8"));
		out.putNextEntry(new JarEntry("com/tencent/tersafe2up/TssJavaMethodImp.class"));
		out.write(Files.readAllBytes(new File(java.getParentFile(), "TssJavaMethodImp.class").toPath()));
		out.close();
	}

	@Test
	public void onlyNewerUpdateJarImplementationIsUsed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installUpdate(app, "1.6.0.364794");
		TssSdkRuntime.setContext(app);

		TssJavaMethod.sendCmd("ping");
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TssSdk")) {
			sent.add(item.msg);
		}
		assertTrue(sent.toString(), sent.contains("*#06#, use update"));
		assertTrue(sent.toString(), sent.contains("update ping"));

		// The same version with a line end, and an older one, are not taken as newer.
		Method tryUpdate = TssJavaMethod.class.getDeclaredMethod("tryUpdate");
		tryUpdate.setAccessible(true);
		installUpdate(app, "1.6.0.364793\n");
		assertFalse((Boolean) tryUpdate.invoke(null));
		installUpdate(app, "1.6.0.99");
		assertFalse((Boolean) tryUpdate.invoke(null));
	}
}
