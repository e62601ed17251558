/*
 * Gathers device, network, carrier and OS details on Android and packs them with account and login
 * data into key/value maps, each sent through SNNetUtil.uploadToServer together with the handler
 * set by setCallback. Every Collect method builds a fresh map whose "type" entry marks the kind of
 * event. The registration event also caches the device values in static fields shared by the
 * singleton. Call setUploadServer and setCallback before collecting, since the upload reads the
 * server address and handler stored there.
 */
package com.peltavan.naruto;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SNDAQUtil {

	private static String appID;
	private static String serverID;
	private static String roleID;
	private static String accountID;
	private static int sex;
	private static String upload_server;

	/////////////////////////////////////////

	private static String deviceID;
	private static String deviceModel;
	private static String systemVersion;
	private static String deviceHp;
	private static String netType;
	private static String deviceOperator;

	private static SNDAQEventHandler callback;
	private static SNDAQUtil instance = null;

	/**
	 * Stores the id in the static field, so it is shared by all callers.
	 */
	private SNDAQUtil(String appid) {
		appID = appid;
	}
	public void setCallback(SNDAQEventHandler eventHandler){
		callback  = eventHandler;	
	}
	
	/**
	 * Lazy singleton. If no id was ever set, the package-name default is used.
	 */
	public static SNDAQUtil getInstance() {
		if (instance == null) {
			if (appID == null) {
				appID = "com.peltavan.naruto";
			}
			instance = new SNDAQUtil(appID);
		}
		return instance;
	}
	
	/**
	 * Reads the address from the manifest's application meta-data. If the lookup fails, including
	 * when no meta-data exists, the exception is caught and null is stored.
	 */
	public static void setUploadServer(Context context)
	{
		String daq_upload_server_ip = null;
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			daq_upload_server_ip = applicationInfo.metaData.getString("DAQUploadServerIP"); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		SNNetUtil.DAQUploadServerIP = daq_upload_server_ip;
	}
	
	public static String getSystemVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Builds width then height in pixels for the current display metrics, e.g. 1080 by 1920 gives
	 * "1080x1920".
	 */
	public static String getScreenHp(Context context)
	{
		String screen = "";
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		screen = screenWidth + "x" + screenHeight;
		
		return screen;
	}

	/**
	 * Returns "NONE" when there is no active network, and also for an active type that is neither
	 * Wi-Fi nor mobile.
	 */
	public static String getNetworkType(Context context){
		String networkType = "NONE";
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null)
		{
			int connectionType = networkInfo.getType();
			if (connectionType == ConnectivityManager.TYPE_WIFI) 
				networkType = "WIFI";   
			else if (connectionType == ConnectivityManager.TYPE_MOBILE ) {//MOBILE
				int networkSubtype = networkInfo.getSubtype();
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Roaming excludes LTE, EVDO_0 and CDMA from their buckets. Roaming LTE, for
				// example, matches no branch and ends as "NO DISPLAY".
				if (networkSubtype == TelephonyManager.NETWORK_TYPE_LTE && !telephonyManager.isNetworkRoaming())
				{
					networkType = "4G";
				}
				else if (networkSubtype == TelephonyManager.NETWORK_TYPE_UMTS || 
						networkSubtype == TelephonyManager.NETWORK_TYPE_HSDPA ||
						(networkSubtype == TelephonyManager.NETWORK_TYPE_EVDO_0 && !telephonyManager.isNetworkRoaming())
				)
				{
					networkType = "3G";
				}
				else if(networkSubtype == TelephonyManager.NETWORK_TYPE_GPRS || networkSubtype == TelephonyManager.NETWORK_TYPE_EDGE ||
						(networkSubtype == TelephonyManager.NETWORK_TYPE_CDMA && !telephonyManager.isNetworkRoaming())
				)
				{
					networkType = "2G";
				}
				else {
					networkType = "NO DISPLAY";
				}
			}
		}
		return networkType;
	}
	/**
	 * Hashes ANDROID_ID followed by the build serial. If MD5 is unavailable, the unhashed
	 * concatenation is returned instead. A null ANDROID_ID concatenates as the text "null".
	 */
	public static String getDeviceID(Context context){
        String androidID=android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String serialID=Build.SERIAL;
        String id = androidID + serialID;
        try {
			id = toMD5(id);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
        return id;
	}
	   /**
	    * Turns the 16-byte digest into 32 lowercase hex characters, using the platform default
	    * charset for the input bytes.
	    */
	   private static String toMD5(String text) throws NoSuchAlgorithmException {
	        //获取摘要器 MessageDigest
	        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
	        //通过摘要器对象获取16位MD5哈希值
	        byte[] digest = messageDigest.digest(text.getBytes());
	        //通过循环，将byte类型的数字0xff与哈希值进行与操作
	        StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < digest.length; i++) {
	            int num = digest[i] & 0xff;
	            //十六进制
	            String str = Integer.toHexString(num);
	            // Pads one-digit values so each byte takes two characters, e.g. 0x0a gives "a",
	            // which becomes "0a".
	            if (str.length() < 2) {
	                sb.append(0);
	            }
	            sb.append(str);
	        }
	        return sb.toString();
	    }
	/**
	 * Without READ_PHONE_STATE the SIM is not queried, and the result falls back to "NULL".
	 */
	public static String getOperator(Context context){
		String simOperator=null;
				if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
		TelephonyManager tm=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		simOperator=tm.getSimOperatorName();
				}
		Log.i("SNDAQUtil", "\u6769\u612f\u60c0\u935f\u55d5\u552c\u942e\ufffd"+simOperator);
		if(simOperator==null){
			simOperator="NULL";
		}
		return simOperator;
	}

	public static String getDeviceModel(){
		String modelName = Build.MANUFACTURER + "_" +Build.MODEL;
		return modelName;
	}

	/**
	 * Registration event of type 1. It refreshes every cached static device field before building
	 * the map.
	 */
	public void CollectRegistEvent(Context context){
        		int type = 1;
        		deviceID = getDeviceID(context);
        		deviceModel = getDeviceModel();
        		deviceHp = getScreenHp(context);
        		systemVersion = getSystemVersion();
        		netType = getNetworkType(context);
        		deviceOperator = getOperator(context);

        		Map<String, Object>map = new HashMap<String, Object>();
        		map.put("type", type);
        		map.put("device_uid", deviceID);
        		map.put("device_type", deviceModel);
        		map.put("device_hp", deviceHp);
        		map.put("sys_version", systemVersion);
        		map.put("net_type", netType);
        		// The key is spelled "opration", and the receiving side reads it under that exact
        		// name.
        		map.put("opration", deviceOperator);      		
				SNNetUtil.uploadToServer(callback, map);
	}

	/**
	 * Login and logout both send type 2. The server can tell them apart only by which timestamp
	 * holds the "0-0-0 0:0:0" placeholder. The String sex parameter hides the static int field of
	 * the same name.
	 */
	public void CollectLoginEvent(Context context, String user, String sex, String old, String profession, String level, 
			String login){
        int type = 2;
        deviceID = getDeviceID(context);
        String log_out = "0-0-0 0:0:0";
        
        Map<String, Object>map = new HashMap<String, Object>();
        map.put("type", type);
        map.put("device_uid", deviceID);
        map.put("user", user);
        map.put("sex", sex);
        map.put("old", old);
        map.put("profession", profession);
        map.put("level", level);
        map.put("login", login);   
        map.put("logout", log_out);    
        
        SNNetUtil.uploadToServer(callback, map);
	}

    public void CollectLogoutEvent(Context context, String user, String sex, String old, String profession, String level, 
        String logout){
        	
        	int type = 2;
        	deviceID = getDeviceID(context);
        	String log_in = "0-0-0 0:0:0";
        	
        	Map<String, Object>map = new HashMap<String, Object>();
            map.put("type", type);
            map.put("device_uid", deviceID);
            map.put("user", user);
            map.put("sex", sex);
            map.put("old", old);
            map.put("profession", profession);
            map.put("level", level);
            map.put("login", log_in);   
            map.put("logout", logout);    
            
            SNNetUtil.uploadToServer(callback, map);
    }
    
    public void CollectActiveFromBackgroundEvent(){
    }
    
    public void CollectToBackgroundEvent(){
    }

    /**
     * Custom events carry no device id. The text is nested under "value" as its own map keyed
     * "custom".
     */
    public void CollectCustomEvent(int type, String custom){
    	Map<String, Object>map = new HashMap<String, Object>();
    	map.put("type", type);	
    	Map<String, Object>valueMap = new HashMap<String, Object>();
    	valueMap.put("custom", custom);
    	
		map.put("value", valueMap);
		
    	SNNetUtil.uploadToServer(callback, map);
    }
}
