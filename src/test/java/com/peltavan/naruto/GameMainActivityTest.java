/*
 * Robolectric tests of the GameMainActivity bridge that the game's scripts call through static
 * methods. Each test starts from a freshly launched activity with the Unity object name set. It
 * reads what the bridge sent to Unity back out of the log under the Unity tag, as
 * "UnitySendMessage object.method json" lines. Other effects are checked through Robolectric
 * shadows: started activities and their results, broadcasts, permission requests, files saved
 * under external storage, a test media provider and an installed WeChat package.
 */
package com.peltavan.naruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest {
	/**
	 * Both storage permissions, granted together or reported in this order to
	 * onRequestPermissionsResult.
	 */
	private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
	private Application app;
	private GameMainActivity activity;

	@Before
	public void launch() {
		app = RuntimeEnvironment.getApplication();
		// setup() runs the whole create, start and resume sequence, so the launch-time wiring
		// checked in the first test is already in place.
		activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();
		GameMainActivity.init("GameRoot");
		// Drops anything logged during launch and init, so each test's Unity messages start from
		// zero; the keyboard test counts them.
		ShadowLog.clear();
	}

	/** The messages the Unity stand-in was sent since the last clear, as "object.method json". */
	private static List<ShadowLog.LogItem> unityMessages() {
		return ShadowLog.getLogsForTag("Unity");
	}

	/**
	 * Takes the newest message and strips the expected prefix. With no messages the index is -1
	 * and the call throws. For example, UnitySendMessage GameRoot.OnLevel {"level":3} gives the
	 * object {"level":3}.
	 */
	private static JSONObject lastMessage(String method) throws Exception {
		List<ShadowLog.LogItem> logs = unityMessages();
		String msg = logs.get(logs.size() - 1).msg;
		String prefix = "UnitySendMessage GameRoot." + method + " ";
		// The message text doubles as the assertion message, so a wrong method or object name
		// shows what was actually sent.
		assertTrue(msg, msg.startsWith(prefix));
		return new JSONObject(msg.substring(prefix.length()));
	}

	/**
	 * Cards saved in the peltavan folder of external storage; listFiles gives null when the folder
	 * doesn't exist yet, and that counts as none.
	 */
	private static File[] savedCards() {
		File[] files = new File(Environment.getExternalStorageDirectory(), "peltavan").listFiles();
		return files == null ? new File[0] : files;
	}

	private File writePng(String name, int width, int height) throws Exception {
		File file = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so decoding the file gives back exactly this width and height; the
		// quality argument doesn't matter for PNG.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Launching alone must point Unity at this activity and set the analytics server address.
	 */
	@Test
	public void launchWiresAnalyticsServerAndUnityActivity() {
		assertSame(activity, UnityPlayer.currentActivity);
		assertEquals("127.0.0.1:8765", SNNetUtil.DAQUploadServerIP);
	}

	@Test
	public void sendMsg2UnityReachesNamedGameObjectAndEmptyNameKeepsIt() throws Exception {
		// Neither an empty nor a null name may replace the GameRoot name set in launch, because
		// lastMessage accepts only messages addressed to GameRoot.
		GameMainActivity.init("");
		GameMainActivity.init(null);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("level", 3);
		GameMainActivity.SendMsg2Unity("OnLevel", map);
		// The map goes over as JSON, so the int 3 comes back as a JSON number.
		assertEquals(3, lastMessage("OnLevel").getInt("level"));
	}

	@Test
	public void loginCardSavedAtOnceWhenStorageGranted() {
		// With storage already granted, the card is written without any permission request.
		shadowOf(app).grantPermissions(STORAGE);
		GameMainActivity.setImageWithUserInfo("naruto", "secret");
		File[] saved = savedCards();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		Bitmap card = BitmapFactory.decodeFile(saved[0].getPath());
		// The saved card must decode at 576 by 1024 pixels.
		assertEquals(576, card.getWidth());
		assertEquals(1024, card.getHeight());
		// The first broadcast must ask the media scanner to index exactly the saved file.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
	}

	@Test
	public void loginCardWithoutStorageIsRequestedThenSavedOnGrant() {
		GameMainActivity.setImageWithUserInfo("naruto", "secret");
		// The save waits behind a storage request with request code 1, so nothing is on disk yet.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(0, savedCards().length);

		// A denial saves nothing, but the pending card is kept: a later grant with the same code 1
		// still writes it.
		activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(0, savedCards().length);
		activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals(1, savedCards().length);
	}

	/** The media store's part: the picked image's row, with its file in the DATA column. */
	public static class PickedImages extends ContentProvider {
		/**
		 * Each test sets this before the provider is registered; every query answers with this one
		 * path.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Each row has one value, so only a one-column projection such as DATA fits; a wider
			// projection makes addRow throw.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pickedPhotoIsSentAsBase64Png() throws Exception {
		File picked = writePng("picked.png", 30, 20);
		PickedImages.path = picked.getPath();
		// The authority matches the content URI handed back below as the picked image.
		Robolectric.setupContentProvider(PickedImages.class, "picked.images");

		GameMainActivity.getPhotoLibrary();
		// getPhotoLibrary must start a pick for images in external media storage and wait for a
		// result.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// Delivers a successful result as if the user chose row 1 of the provider above, whose
		// DATA column gives the file path.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.images/1")));

		// Flag 0 is Base64.DEFAULT. The decoded bytes must form a PNG of the original 30 by 20
		// size, so the image is sent unscaled.
		byte[] png = Base64.decode(lastMessage("OnImageDataCallback").getString("imageData"), 0);
		Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(30, image.getWidth());
		assertEquals(20, image.getHeight());
	}

	@Test
	public void keyboardHeightSentOnLayoutUntilListenerRemoved() throws Exception {
		View decor = activity.getWindow().getDecorView();
		// A listener that is removed before any layout pass must send nothing.
		GameMainActivity.getHeightOfKeyboard();
		GameMainActivity.removeKeyboardListener();
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		assertTrue(unityMessages().isEmpty());

		// Registered again, one global layout pass must yield exactly one message, with the decor
		// view's height as rootview and a keyboard value.
		GameMainActivity.getHeightOfKeyboard();
		decor.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(1, unityMessages().size());
		JSONObject heights = lastMessage("OnKeyboardHeightCallback");
		assertEquals(decor.getHeight(), heights.getInt("rootview"));
		assertTrue(heights.has("keyboard"));
	}

	/**
	 * Sends a lone ACTION_DOWN at (10, 10), with the down time and event time both set to now.
	 */
	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void cgVideoShowsSkipOnFirstTouchAndCloses() {
		// count is static, so it is reset before playing. The steps below expect the skip view
		// hidden at first, shown after one touch, and both views removed after a second touch.
		GameMainActivity.count = 0;
		GameMainActivity.playCGVideo("file:///sdcard/cg.mp4");
		View video = activity.findViewById(R.id.vv);
		View skip = activity.findViewById(R.id.iv_skip);
		assertEquals(View.GONE, skip.getVisibility());
		touch(video);
		assertEquals(View.VISIBLE, skip.getVisibility());
		touch(video);
		assertNull(activity.findViewById(R.id.vv));
		assertNull(activity.findViewById(R.id.iv_skip));
	}

	@Test
	public void webViewShowsUrlAndCloses() {
		app.getApplicationInfo().targetSdkVersion = 28; // as a game built for Android 9 or later
		// showWebView must start WebActivity; that intent then builds the activity, so its
		// url_path extra reaches loadUrl.
		GameMainActivity.showWebView("https://example.com/notice");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView webView = web.findViewById(R.id.webview);
		assertEquals("https://example.com/notice", shadowOf(webView).getLastLoadedUrl());
		web.findViewById(R.id.closeweb).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void imageSharedToWeChatThroughRegisteredSdk() throws Exception {
		// WeChat isn't here: the test installs a package that the SDK accepts as WeChat, so its
		// request to WeChat's entry activity can be seen.
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.signatures = new Signature[] {new Signature(WECHAT_CERT)};
		shadowOf(app.getPackageManager()).installPackage(weChat);
		// A 300 by 200 image gives a 150 by 100 thumbnail in WRKShareUtil.
		File image = writePng("share.png", 300, 200);

		GameMainActivity.shareImageToWX(SendMessageToWX.Req.WXSceneTimeline, image.getPath());
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		// Rebuilds the request from the extras the SDK put on the intent sent to WeChat, then
		// checks the scene, the message type and the thumbnail.
		SendMessageToWX.Req req = new SendMessageToWX.Req(sent.getExtras());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(WXMediaMessage.IMediaObject.TYPE_IMAGE, req.message.getType());
		assertTrue(req.message.thumbData.length > 0);
	}

	@Test
	public void deviceAndSettingsQueries() {
		Locale before = Locale.getDefault();
		// getDeviceLanguage must join language and country with a hyphen; the default locale is
		// restored before the other checks.
		Locale.setDefault(new Locale("zh", "CN"));
		assertEquals("zh-CN", GameMainActivity.getDeviceLanguage());
		Locale.setDefault(before);
		assertTrue(GameMainActivity.getAvailableMemorySize() > 0);
		assertTrue(activity.isMainProcess());
		assertEquals("127.0.0.1", GameMainActivity.getResourceServerIp());
		assertEquals("127.0.0.1", GameMainActivity.getResourceBakServerIp());
		assertEquals("official", GameMainActivity.getChannelName());
		assertEquals("ch1001", GameMainActivity.getChannelId());
	}

	/** WeChat's signing certificate, as the SDK's signature check compares it. */
	private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b3009060355040613023836"
			+ "31123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c"
			+ "54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a30380603"
			+ "55040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e74204365"
			+ "6e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d343130313131313433"
			+ "3933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713"
			+ "085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e292043"
			+ "6f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f752052657365617263"
			+ "6820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a"
			+ "864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d6"
			+ "0cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8ba"
			+ "d12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e9302"
			+ "03010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce5458"
			+ "42d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9"
			+ "d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b8914"
			+ "99";
}
