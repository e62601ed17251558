/*
 * Shares images to WeChat through one shared instance. regToWeiXin creates and registers the SDK
 * handle with the app id from manifest meta-data. shareImageToWxWithPath then builds an image
 * message with a thumbnail and sends it to the chosen scene. regToWeiXin must run first, since api
 * stays null until it does.
 */
package com.peltavan.naruto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat sharing. The app id is read from manifest meta-data "WXAppId".
 */
public class WRKShareUtil {
	private static final int THUMB_SIZE = 150;
	private static WRKShareUtil instance = null;
	private IWXAPI api;

	public static WRKShareUtil getInstance() {
		if (instance == null) {
			instance = new WRKShareUtil();
		}
		return instance;
	}

	public void regToWeiXin(Context context) {
		String appId = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			appId = appInfo.metaData.getString("WXAppId");
		} catch (Exception e) {
			e.printStackTrace();
		}
		api = WXAPIFactory.createWXAPI(context, appId, true);
		api.registerApp(appId);
	}

	/**
	 * Sends the image file as an image message, with a thumbnail, to the scene
	 * (SendMessageToWX.Req.WXSceneSession, WXSceneTimeline, ...).
	 */
	public void shareImageToWxWithPath(Context context, int scene, String filePath) {
		Bitmap bmp = BitmapFactory.decodeFile(filePath);
		WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bmp));
		// The thumbnail is 150 wide and keeps the source aspect ratio in integer arithmetic,
		// multiplying before dividing: a 300×200 image gives 150 × (150·200/300) = 150×100.
		Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE * bmp.getHeight() / bmp.getWidth(), true);
		msg.setThumbImage(thumb);
		// setThumbImage has already stored the thumbnail as bytes in the message, so the scaled
		// bitmap can be freed here.
		thumb.recycle();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "img" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}
}
