/*
 * Posts one analytics event per call. The map becomes JSON on the caller's thread, and a new
 * thread then sends it by HTTP POST and reads the whole reply. The optional callback sees the JSON
 * before the request and the reply text after a successful read. An I/O failure is printed and
 * ends that upload without onResp.
 */
package com.peltavan.naruto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts analytics events as JSON to http://DAQUploadServerIP/ off the main thread.
 */
public class SNNetUtil {
	public static String DAQUploadServerIP;

	/**
	 * Nested maps become JSON objects. The callback gets the JSON in onReq and the server's reply in onResp.
	 */
	public static void uploadToServer(final SNDAQEventHandler callback, Map<String, Object> map) {
		// The JSON text is fixed here, so changes made to the map after this call don't reach the
		// request.
		final String json = new JSONObject(map).toString();
		// Read once per call, so changing DAQUploadServerIP later affects only later uploads.
		final String server = DAQUploadServerIP;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onReq(json);
				}
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL("http://" + server + "/").openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream os = conn.getOutputStream();
					os.write(json.getBytes("UTF-8"));
					os.close();
					// For an error status HttpURLConnection throws IOException here, so onResp is
					// skipped.
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						reply.write(buffer, 0, len);
					}
					is.close();
					if (callback != null) {
						callback.onResp(reply.toString("UTF-8"));
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs after success and failure alike and releases the connection.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
