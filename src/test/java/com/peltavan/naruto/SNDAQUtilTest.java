/*
 * Robolectric tests of the analytics bridge in GameMainActivity. One test runs a local JDK HTTP
 * server, points SNNetUtil at it and checks the JSON body of each event type as it arrives. The
 * others set the active network and the phone state through shadows and check the strings the
 * bridge returns.
 */
package com.peltavan.naruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SNDAQUtilTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eventsArePostedAsJsonToAnalyticsServer() throws Exception {
		final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		// Port 0 lets the system pick a free loopback port, which is read back below; a backlog of
		// 0 means the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request body is parsed and queued for the test thread. The test thread waits on the
		// queue because uploads run on their own thread.
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			try {
				// The \A delimiter makes next() return the whole body at once.
				received.add(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Status 200 with a length of 2, the byte count of the ok reply.
			exchange.sendResponseHeaders(200, 2);
			OutputStream out = exchange.getResponseBody();
			out.write("ok".getBytes());
			out.close();
		});
		server.start();
		try {
			Robolectric.buildActivity(GameMainActivity.class).setup();
			// Set after setup, because launching the activity sets DAQUploadServerIP itself and
			// would overwrite this value.
			SNNetUtil.DAQUploadServerIP = "127.0.0.1:" + server.getAddress().getPort();

			GameMainActivity.collectRegistEvent();
			// poll returns null if no request arrives within 10 seconds, and the next line then
			// fails.
			JSONObject regist = received.poll(10, TimeUnit.SECONDS);
			assertEquals(1, regist.getInt("type"));
			// device_uid must be 32 lowercase hex digits.
			assertTrue(regist.getString("device_uid").matches("[0-9a-f]{32}"));

			GameMainActivity.collectLoginEvent("u1", "m", "18", "ninja", "7", "2026-12-18 10:00:00");
			JSONObject login = received.poll(10, TimeUnit.SECONDS);
			assertEquals(2, login.getInt("type"));
			assertEquals("2026-12-18 10:00:00", login.getString("login"));
			// A login event fills login with the given time and logout with the zero placeholder;
			// the logout event below does the reverse. Both use type 2.
			assertEquals("0-0-0 0:0:0", login.getString("logout"));

			GameMainActivity.collectLogoutEvent("u1", "m", "18", "ninja", "7", "2026-12-18 11:00:00");
			JSONObject logout = received.poll(10, TimeUnit.SECONDS);
			assertEquals(2, logout.getInt("type"));
			assertEquals("0-0-0 0:0:0", logout.getString("login"));
			assertEquals("2026-12-18 11:00:00", logout.getString("logout"));

			GameMainActivity.collectCustomEvent(9, "boss");
			JSONObject custom = received.poll(10, TimeUnit.SECONDS);
			assertEquals(9, custom.getInt("type"));
			// A custom event carries its type as given and its string under value.custom.
			assertEquals("boss", custom.getJSONObject("value").getString("custom"));
		} finally {
			// Waits at most one second for open exchanges before stopping.
			server.stop(1);
		}
	}

	/**
	 * Makes a connected network of the given type and subtype the active one, and sets whether the
	 * phone reports roaming.
	 */
	private void network(int type, int subtype, boolean roaming) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(roaming);
	}

	@Test
	public void networkTypeByConnectionSubtypeAndRoaming() {
		// The mapping checked here: Wi-Fi gives WIFI and LTE gives 4G, or NO DISPLAY when roaming.
		// HSDPA gives 3G even when roaming, and EDGE gives 2G. EVDO_0 and CDMA while roaming give
		// NO DISPLAY. Any other type, or no active network, gives NONE.
		network(ConnectivityManager.TYPE_WIFI, 0, false);
		assertEquals("WIFI", GameMainActivity.collectMobileNetworkType());
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, false);
		assertEquals("4G", GameMainActivity.collectMobileNetworkType());
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
		assertEquals("NO DISPLAY", GameMainActivity.collectMobileNetworkType());
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSDPA, true);
		assertEquals("3G", GameMainActivity.collectMobileNetworkType());
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EVDO_0, true);
		assertEquals("NO DISPLAY", GameMainActivity.collectMobileNetworkType());
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, false);
		assertEquals("2G", GameMainActivity.collectMobileNetworkType());
		network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_CDMA, true);
		assertEquals("NO DISPLAY", GameMainActivity.collectMobileNetworkType());
		network(ConnectivityManager.TYPE_BLUETOOTH, 0, false);
		assertEquals("NONE", GameMainActivity.collectMobileNetworkType());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("NONE", GameMainActivity.collectMobileNetworkType());
	}

	@Test
	public void operatorNeedsPhoneStatePermission() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Leaf Mobile");
		// Without READ_PHONE_STATE the operator comes back as the string NULL rather than null;
		// once the permission is granted, it is the SIM operator name.
		assertEquals("NULL", GameMainActivity.collectMobileOperator());
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		assertEquals("Leaf Mobile", GameMainActivity.collectMobileOperator());
	}
}
