/*
 * Bridges a Unity game and Android: onCreate sets up crash reporting, sharing, analytics and voice
 * SDKs, and public static methods expose device, keyboard, media, notification and metadata
 * features without needing an instance. Results travel back through SendMsg2Unity as one JSON
 * string sent to the game object recorded by init, so init must run before any callback can reach
 * a named target. Most static methods share the static mCurrentActivity and context fields, so
 * onCreate, which sets context, must run before showWebView or playCGVideo. Saving a credentials
 * image checks storage permissions, asks for them with request code 1 (answered in
 * onRequestPermissionsResult), then renders a fixed-size layout to PNG. Photo picking uses request
 * code 2 and returns the picked image as Base64.
 */
package com.peltavan.naruto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class GameMainActivity extends UnityPlayerActivity implements SNDAQEventHandler {
	/**
	 * Refreshed from UnityPlayer.currentActivity in onCreate, setImageWithUserInfo and
	 * playCGVideo; getPhotoLibrary and getHeightOfKeyboard use whatever value it last held.
	 */
	private static Activity mCurrentActivity = null;
	private static String mTag = "Naruto";
	/**
	 * Target of every UnitySendMessage call; it stays empty until init receives a non-empty name.
	 */
	private static String mGameObjectName = "";
	private static String mResourceServerIp = "";
	private static String mResourceBakServerIp = "";
	private static String mChannelName = "";
	private static String mChannelId = "";
	/**
	 * Shown height minus hidden height, where both are the decor view height minus the visible
	 * frame bottom as reported by observeSoftKeyboard.
	 */
	private static int mSoftKeyboardHeight;
	/**
	 * Application context stored in onCreate; showWebView and playCGVideo read it.
	 */
	private static Context context;
	private static int mHiddenKeyboardHeight, mShownKeyboardHeight;
	private static OnSoftKeyboardChangeListener mOnSoftKeyboardChangeListener;
	/**
	 * Touches on the playing video since the last playCGVideo call: the first shows the skip
	 * image, the second and later clear the overlay's parent.
	 */
	public static int count = 0;
	/**
	 * Kept so onRequestPermissionsResult can render the same credentials once the user grants
	 * storage access.
	 */
	private static String mUsername = "";
	private static String mPassword = "";

	/******************** 生命周期 begin ***********************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The context is stored before SDK setup because CrashReport, share registration and voice
        // init all receive it; an exception from the voice engine init is only logged.
        context = this.getApplicationContext();
		CrashReport.initCrashReport(context);
		WRKShareUtil.getInstance().regToWeiXin(context);
		SNDAQUtil.setUploadServer(context);
		// Registers this activity as the SNDAQEventHandler, whose onReq and onResp do nothing
		// here.
		SNDAQUtil.getInstance().setCallback(this);
		mCurrentActivity = UnityPlayer.currentActivity;
		try {
			Log.d(mTag, "++++++++++++++Start+++++++++++++++");
			GCloudVoiceEngine.getInstance().init(context, this);
		} catch (Exception e) {
			Log.e(mTag, "onCreate error", e);
		}
	}

	@Override
	protected void onPause() {
		// Passing 0 for both animations turns off the transition animation.
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/******************** 生命周期 end ***********************/
	public static void setImageWithUserInfo(String username, String password) {
		Context context = AppApplication.getInstance().getContext(); //上下文
		mCurrentActivity = UnityPlayer.currentActivity;
		// Credentials go into static fields before the permission check because the grant path in
		// onRequestPermissionsResult reads them back; both read and write storage must already be
		// granted, otherwise request code 1 is raised on the current activity.
		mUsername = username;
		mPassword = password;
		try {
			if(ActivityCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE")
					== PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")
					== PackageManager.PERMISSION_GRANTED) {
				saveImageWithUserInfo(mUsername, mPassword);
			} else {
				ActivityCompat.requestPermissions(mCurrentActivity, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveImageWithUserInfo(String username, String password) {
		Context context = AppApplication.getInstance().getContext(); //上下文
		LayoutInflater inflater = LayoutInflater.from(context);
		// The login_bg layout and its custom_username and custom_password views are looked up by
		// name through MResource.getIdByName.
		int layoutId = MResource.getIdByName(context, "layout", "login_bg");
		View v = inflater.inflate(layoutId, null);
		TextView usernameTV = v.findViewById(MResource.getIdByName(context, "id", "custom_username"));//获取到布局中的TextView控件
		TextView passwordTV = v.findViewById(MResource.getIdByName(context, "id", "custom_password"));//获取到布局中的TextView控件
		usernameTV.setText(username);//修改TextView控件内容
		passwordTV.setText(password);//修改TextView控件内容
		// 以固定尺寸测量并布局
		v.measure(576, 1024);
		// The inflated view is never attached to a window, so this explicit layout at 576 by 1024
		// pixels is what gives it a size for the drawing cache.
		v.layout(0, 0, 576, 1024);
		v.buildDrawingCache();// 开启DrawingCache在createBitmap之前调用他，否则你获取到是一张黑图
		Bitmap bitmap = v.getDrawingCache();
		saveImageToGallery(context, bitmap);
	}

	/**
	 * 保存图片
	 * @param context
	 * @param bmp
	 */
	public static boolean saveImageToGallery(Context context, Bitmap bmp) {
		// Images go into a peltavan folder at the root of external storage, each named from the
		// current time in milliseconds plus .png.
		String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "peltavan";
		boolean ret = false;
		File appDir = new File(storePath);
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		String fileName = System.currentTimeMillis() + ".png";
		File file = new File(appDir, fileName);
		try {
			boolean isSuccess;
			// try-with-resources closes the stream even if compress throws; PNG is lossless, so
			// the quality value 100 has no effect.
			try (FileOutputStream fos = new FileOutputStream(file)) {
				isSuccess = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			}
			// 通知系统图库更新
			Uri uri = Uri.fromFile(file);
			// The media scanner broadcast runs only if writing did not throw, and ret becomes true
			// only when compress reported success.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			ret = isSuccess;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reports the JVM's free heap in kilobytes, not device memory: freeMemory bytes divided by
	 * 1024, e.g. 2,097,152 free bytes gives 2048.0.
	 */
	public static float getAvailableMemorySize(){
		//what is the system's free heap size,it used to asign the new obj
		float appMemory_free = (float)(Runtime.getRuntime().freeMemory() * 1.0/1024);

		return appMemory_free;
	}

	/**
	 * Adds a global layout listener to the decor view that nothing here removes; each layout pass
	 * takes the decor height minus the visible frame bottom and calls the listener only when that
	 * value changes.
	 */
	public static void observeSoftKeyboard(final Activity activity, final OnSoftKeyboardChangeListener listener){
		final View decorView = activity.getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Starts at -1, so a first measurement of zero or more counts as a change and is
			// reported.
			int previousKeyboardHeight = -1;
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				decorView.getWindowVisibleDisplayFrame(rect);    //测量视图在窗口的可视部分
				int displayHeight = rect.bottom;        //应用区域下边界
				int height = decorView.getHeight(); //视图树根视图的高度，起始就是屏幕高度减去状态栏高度
				int keyboardHeight = height - displayHeight;
				if (previousKeyboardHeight != keyboardHeight) {
					// The keyboard counts as hidden while the visible bottom exceeds 80% of the
					// decor height; e.g. height 1920 with bottom 1200 gives 0.625, so 720 is
					// reported as visible.
					boolean hide = (double) displayHeight / height > 0.8;
					listener.onSoftKeyBoardChange(keyboardHeight, !hide);
				}
				previousKeyboardHeight = keyboardHeight;
			}
		});
	}
	/**
	 * Receives the decor-height-minus-visible-bottom value and the result of the 80% visibility
	 * test.
	 */
	public interface OnSoftKeyboardChangeListener{
		void onSoftKeyBoardChange(int softKeyboardHeight, boolean visible);
	}
	/**
	 * The layout observer stays attached; clearing the field only makes the getHeightOfKeyboard
	 * listener ignore later events through its identity check.
	 */
	public static void removeKeyboardListener() {
		mOnSoftKeyboardChangeListener = null;
	}
	/**
	 * Request code 2 is what onActivityResult routes to selectPic; mCurrentActivity must already
	 * be set.
	 */
	public static void getPhotoLibrary() {
		Intent albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		mCurrentActivity.startActivityForResult(albumIntent, 2);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				selectPic(data);
			}
			break;
		}
	}
	/**
	 * Resolves the picked URI to a file path through the DATA column, decodes that file,
	 * re-encodes it as PNG and sends the Base64 text to Unity under the key imageData.
	 */
	private void selectPic(Intent intent) {
		Bitmap bitmap = null;
		Uri selectImageUri = intent.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(selectImageUri, filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();
		bitmap = BitmapFactory.decodeFile(picturePath);
		if (bitmap == null) {
			return; // no file path, or not an image that can be decoded
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG ignores the quality argument 50; flag 0 is Base64.DEFAULT, which wraps the output
		// with line breaks.
		bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
		String image_str = Base64.encodeToString(baos.toByteArray(), 0);
		Map<String, Object> map = new HashMap<String, Object>();
        map.put("imageData", image_str);
		SendMsg2Unity("OnImageDataCallback", map);
	}
	/**
	 * Joins language and country with a hyphen, e.g. en-US; a locale with no country gives a
	 * trailing hyphen, as in en-.
	 */
	public static String getDeviceLanguage() {
		String lan = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		return lan + "-" + country;
	}

	public static void getHeightOfKeyboard() {

		// Each call installs a new listener and adds another layout observer; older observers keep
		// firing, but their listeners no longer match the static field and return early.
		mOnSoftKeyboardChangeListener = new OnSoftKeyboardChangeListener() {
			@Override
			public void onSoftKeyBoardChange(int softKeyboardHeight, boolean visible) {
				if (this != mOnSoftKeyboardChangeListener) {
					return; // removed by removeKeyboardListener, or replaced by a later call
				}
				if(visible == false) {
					mHiddenKeyboardHeight = softKeyboardHeight;
				}else {
					mShownKeyboardHeight = softKeyboardHeight;
				}
				// The two heights persist between events: e.g. a hidden report of 126 and a later
				// shown report of 966 give 840, and before any hidden report the hidden side is 0.
				mSoftKeyboardHeight = mShownKeyboardHeight - mHiddenKeyboardHeight;
				// The root view height is read at callback time and sent alongside the keyboard
				// value, e.g. {"rootview":1920,"keyboard":840}.
				int rootViewHeight = mCurrentActivity.getWindow().getDecorView().getHeight();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("rootview", rootViewHeight);
				map.put("keyboard", mSoftKeyboardHeight);
				SendMsg2Unity("OnKeyboardHeightCallback", map);
			}
		};
		observeSoftKeyboard(mCurrentActivity, mOnSoftKeyboardChangeListener);
	}
	public static void showWebView(String url){
		Intent intent = new Intent(context, WebActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // started from the application context
		intent.putExtra("url_path", url);
		context.startActivity(intent);
	}
	public static void playCGVideo(String videoPath) {
		mCurrentActivity = UnityPlayer.currentActivity;
		// Reset so the first touch on each new video shows the skip image again.
		count = 0;
		LayoutInflater inflater = LayoutInflater.from(context);
		int layoutId = MResource.getIdByName(context, "layout", "liblayout");
		View v = inflater.inflate(layoutId, null);
		VideoView videoView = v.findViewById(MResource.getIdByName(context, "id", "vv"));
		ImageView img = v.findViewById(MResource.getIdByName(context, "id", "iv_skip"));
		Uri rawUri = Uri.parse(videoPath);
		videoView.setVideoURI(rawUri);
		videoView.start();
		videoView.requestFocus();
		img.setVisibility(View.GONE);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mCurrentActivity.addContentView(v, frameLayoutParams);
		videoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The first touch reveals the skip image; every later touch removes all children
				// of the skip image's parent. Returning false leaves the event to VideoView's own
				// handling.
				count++;
				if(count == 1 ){
					img.setVisibility(View.VISIBLE);
				}
				if (count >= 2) {
					ViewGroup vg = (ViewGroup)img.getParent();
					vg.removeAllViews();
				}
				return false;
			}
		});
	}
	public static void shareImageToWX(int scene, String filePath) {
		WRKShareUtil.getInstance().shareImageToWxWithPath(AppApplication.getInstance().getContext(), scene, filePath);
	}

	/**
	 * Empty implementations required by SNDAQEventHandler.
	 */
	public void onReq(String arg0) {

	}

	public void onResp(String arg0) {

	}
	/******************** SNDAQ SDK begin ***********************/
	public static String collectMobileNetworkType()
	{
		return SNDAQUtil.getNetworkType(AppApplication.getInstance().getContext());
	}

	public static String collectMobileOperator()
	{
		return SNDAQUtil.getOperator(AppApplication.getInstance().getContext());
	}

	public static void collectRegistEvent()
	{
		SNDAQUtil.getInstance().CollectRegistEvent(AppApplication.getInstance().getContext());
	}

	public static void collectLoginEvent(String user, String sex, String old, String profession, String level ,String login)
	{
		SNDAQUtil.getInstance().CollectLoginEvent(AppApplication.getInstance().getContext(), user, sex, old, profession, level, login);
	}

	public static void collectLogoutEvent(String user, String sex, String old, String profession, String level,String logout)
	{
		SNDAQUtil.getInstance().CollectLogoutEvent(AppApplication.getInstance().getContext(), user, sex, old, profession, level, logout);
	}

	public static void collectCustomEvent(int type, String value)
	{
		SNDAQUtil.getInstance().CollectCustomEvent(type, value);
	}
	/******************** 本地通知 begin ***********************/
	public static void localNotification(String identifier, int weekday,int hour, int minute, String title, String content) {
		// Schedule values pass to NotificationService through its static fields, not Intent
		// extras, so the service reads whatever was set last; weekday is matched against
		// Calendar.DAY_OF_WEEK, where Sunday is 1.
		NotificationService.identifier = identifier;
		NotificationService.title = title;
		NotificationService.contentText = content;
		NotificationService.day = weekday;
		NotificationService.hour = hour;
		NotificationService.minute = minute;
		final Intent intent = new Intent(AppApplication.getInstance().getContext(), NotificationService.class);//启动服务
		AppApplication.getInstance().getContext().startService(intent);
	}
	public static void init(String gameObjectName) {
		// A null or empty name is logged and ignored, so any earlier target stays in place.
		if (gameObjectName == null || gameObjectName.equals("")) {
			Log.e(mTag, "Init gameObjectName is null");
		} else {
			mGameObjectName = gameObjectName;
		}
	}

	/**
	 * True only when a running process entry has this pid and a name equal to the package name; a
	 * process named package:suffix does not match.
	 */
	public boolean isMainProcess() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	public static String getResourceServerIp() {
		Context context = AppApplication.getInstance().getContext(); //上下文
		try {
			// The manifest meta-data is read on every call; on any exception, including a null
			// metaData bundle, the previously cached value is returned.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			mResourceServerIp = appInfo.metaData.getString("ResourceServerIp");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mResourceServerIp;
	}

	public static String getResourceBakServerIp() {
		Context context = AppApplication.getInstance().getContext(); //上下文
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// This reads the meta-data key spelled mResourceBakServerIp, with the m prefix, unlike
			// the keys used by the other three getters.
			mResourceBakServerIp = appInfo.metaData.getString("mResourceBakServerIp");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mResourceBakServerIp;
	}

	public static String getChannelName() {
		// The cached value is logged before it is refreshed, so the log shows the previous result,
		// which is empty on the first call.
		Log.d(mTag, "mChannelName:" + mChannelName);
		Context context = AppApplication.getInstance().getContext(); //上下文
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			mChannelName = appInfo.metaData.getString("ChannelName");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mChannelName;
	}

	public static String getChannelId() {
		Log.d(mTag, "mChannelId:" + mChannelId);
		Context context = AppApplication.getInstance().getContext(); //上下文
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			mChannelId = appInfo.metaData.getString("ChannelId");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mChannelId;
	}

	/**
	 * Copies the map into one JSON object; an entry that JSONObject.put rejects is skipped with a
	 * stack trace, and the remaining entries are still sent.
	 */
	public static void SendMsg2Unity(String method, Map<String, Object> map) {
		JSONObject json = new JSONObject();
		Set<Map.Entry<String, Object>> entrySet = map.entrySet();
		for(Map.Entry<String, Object> entry:entrySet){
			try {
				json.put(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		UnityPlayer.UnitySendMessage(mGameObjectName, method, json.toString());
	}

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1, the storage request from setImageWithUserInfo, is handled, and only
		// the first grant result is checked; on a grant the save is retried with the stored
		// credentials.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					try {
						saveImageWithUserInfo(mUsername, mPassword);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}
}
