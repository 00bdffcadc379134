/*
 * Static bridge that Lua scripts in the Cocos2d-x game call to reach Android. It forwards screen
 * and level events to the CKUser singleton, reports device, app, storage and SIM details, reads
 * the clipboard, posts HTTP forms, and starts links, APK installs and a log sender thread. Every
 * method relies on s_instance, the GameUiActivity that must be assigned before any call; only
 * initGame checks it for null. Results go back as one string to a Lua function handle passed as an
 * int, which is called on the GL thread and then released, so each handle is used once. Result
 * maps are turned into JSON text by hashMapToJson.
 */
package com.prinefen;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ck.sdk.CKSDK;
import com.ck.sdk.plugin.CKUser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralnetra.dragonFighter.GameUiActivity;
import com.ralnetra.dragonFighter.LogSenderThread;
import com.ralnetra.dragonFighter.SysConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

//java与lua之间通信的接口类
public class NativeInterFace {
	public static String TAG = "NativeInterFace";
	
	/**
	 * Shared activity used for threads, system services and startActivity; all methods except
	 * initGame dereference it without a null check.
	 */
	public static GameUiActivity s_instance;
	/**
	 * Only stored by onConnectionChange; nothing in this class invokes or releases this Lua
	 * handle.
	 */
	public static int connectionChangeLuaFun = 0;

	/**
	 * 检查可用的存储空间是否足够
	 * @param need 需要的空间
	 * @param fileType 1 写进SD卡  其他 写进手机存储 
	 * @return 0 空间不足 1 空间充足
	 */
	public static int checkAvailableBlock(int need, int fileType){
		// Both helpers return free bytes (blockSize * availableBlocks), so need is compared in
		// bytes. Example: 4096-byte blocks with 1000 free give 4,096,000, so a need of 5,000,000
		// returns 0.
		long availableBlocks = 0;
		if(fileType == 1){ //SD
			// readSDCard returns 0 when external storage is not mounted, so an SD request then
			// fails unless need is 0 or less.
			availableBlocks = readSDCard();
		}else{ //ROM
			availableBlocks = readSystem();
		}
		if(availableBlocks < need){
			return 0;
		}
		return 1;
	}
	
	/**
	 * 消耗道具方法
	 */
	public static void consumeEquipment(String msg, int isSuccess){
		CKUser.getInstance().consumeEquipment(msg, isSuccess);
	}
	
	/**
	 * 从粘贴板复制文字
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void copyFromClipboard(final int luaCallbackFunction){
		// Clipboard access runs on the UI thread. The ret field of this Runnable is shared with
		// the inner GL-thread Runnable, which reads it after this method finishes.
		s_instance.runOnUiThread(new Runnable() {
            String ret = "";
            public void run() {
			    try {
			    	// Strictly greater than HONEYCOMB, so API level 11 itself takes the legacy
			    	// android.text branch.
			    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			    		ClipboardManager cm = (ClipboardManager)s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
			    		if (cm.hasPrimaryClip()) {  
			    			ClipData cd = cm.getPrimaryClip();
			    			// Takes the last item of the primary clip; coerceToText also turns URI
			    			// or intent items into text.
			    			ClipData.Item item = cd.getItemAt(cd.getItemCount()-1);
			    			ret = item.coerceToText(s_instance).toString();
			    	    }
			    	}else{
		    			// 旧版本使用 android.text.ClipboardManager
			    		android.text.ClipboardManager cm = (android.text.ClipboardManager)s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
			    		// If getText() is null the NullPointerException is caught below and ret
			    		// stays "", so Lua still receives an empty string.
			    		ret = cm.getText().toString();
			    	}
			    } catch (Exception e) {
			      e.printStackTrace();

			    }
			    	
			    	// call back
					s_instance.runOnGLThread(new Runnable() {
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, ret);
							Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
						}
					});
		  };
		});
	}
		
	/**
	 * Posts a form to url with a 4-second timeout and passes the raw response body, or an error
	 * JSON, to the Lua handle exactly once.
	 */
	public static void doHttpPost(String url, String postContent, final int luaCallbackFunction){
		AsyncHttpClient client = new AsyncHttpClient();
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			private void callback(final String jsonStr) {
				s_instance.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, jsonStr);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
					}
				});
			}
			public void onSuccess (String content){
				System.out.println("send success");
				callback(content);
			}
			public void onFailure(Throwable error){
				System.out.println("send failed");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("error", error.toString());
				map.put("result", 1);
				// Failure yields e.g. {"error":"java.net.SocketTimeoutException","result":"1"};
				// HashMap order is not fixed and every value becomes a quoted string.
				callback(hashMapToJson(map));
			}
		};
		RequestParams params = new RequestParams();
		// postContent is "key,value" pairs joined by ';'. Example: "a,1;b,2;c,3,4;d" sends a=1 and
		// b=2; "c,3,4" and "d" are skipped because they do not split into exactly two parts, so
		// keys and values cannot contain ',' or ';'.
		if(!"".equals(postContent)){
			//需要设置post参数
			String[] lines= postContent.split(";");
			String key,value;
			for(int i=0;i<lines.length;i++){
				String line = lines[i];
				String[] pair = line.split(",");
				if(pair.length == 2){
					key = pair[0];
					value = pair[1];
					params.put(key, value);
				}
			}
		}
		client.setTimeout(4000);
		client.post(url, params, handler);
	}
	
	//退出游戏
	public static void exitGame(int exitCode){
		s_instance.onExit(exitCode);
	}
	
	/**
	 * @param level 关卡名称
	 * @param isSuccess true为进入，false为退出
	 */
	public static void exitLevel(String level, boolean isSuccess){
		CKUser.getInstance().exitLevel(level, isSuccess);
	}
	
	/**
	 * 退出主界面
	 */
	public static void exitMainView(){
		CKUser.getInstance().exitMainView();
	}
	
	/**
	 * 退出结算界面
	 */
	public static void exitSettlement(){
		CKUser.getInstance().exitSettlement();
	}
	/**
	 * 退出商店界面
	 */
	public static void exitStore(){
		CKUser.getInstance().exitStore();
	}
	
	public static void gamePause(){
	}
	
	//获取App信息
	public static void getAppInfo(final int luaCallbackFunction){
		// Built on the GL thread, so the Lua callback runs directly at the end of run().
		s_instance.runOnGLThread(new Runnable() {
			public void run() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				//路径信息
				boolean hasSDCard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
				// Without mounted external storage basePath is left out, so Lua should check
				// hasSDCard first.
				if(hasSDCard == false) {
					//没有SD卡信息
					map.put("hasSDCard", false);
				} else {
				    String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
					map.put("hasSDCard", true);
					map.put("basePath", basePath);            
				}
				
				//App信息
				try {
					// Every value from here to apkPath is inside the try; an exception skips the
					// rest, but the partial map is still sent to Lua.
					PackageInfo pkg = s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(),
							PackageManager.GET_META_DATA);
					map.put("versionName", pkg.versionName);
					map.put("versionCode", pkg.versionCode);
					map.put("packageName", pkg.packageName);
					System.out.println("<<<<<<<<<>>>>>>>>>>>>>>"+pkg.versionName);
					map.put("stroperator", CKSDK.getInstance().getCarriersSubfix());
					map.put("channelId", CKSDK.getInstance().getCurrChannel());
					System.out.println("<<<<<<<<<>>>>>>>>>>>>>>"+pkg.versionCode);
					
					map.put("updateUrl", SysConstant.UPDATE_URL);
					map.put("appID", "YOUR_APP_ID");

					//App apk文件路径
					String apkPath = s_instance.getApplicationInfo().sourceDir;
					System.out.println("<<<<<<<<<>>>>>>>>>>>>>>"+apkPath);
					map.put("apkPath", apkPath);

				} catch (Exception e) {
						e.printStackTrace();
				}
				
				final String nativeInfo = hashMapToJson(map);
				Log.d(TAG, "------------------------------------------------return nativeInfo:" + nativeInfo);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, nativeInfo);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
			}
		});
	}
	
	/**
	 * 获道具方法
	 */
	public static void getEquipment(String msg, int isSuccess){
		CKUser.getInstance().getEquipment(msg, isSuccess);
	}
	
	
	/**
	 * 获取imei、imsi
	 * 通过回调返回一个json字符串，主要包括【 imei, imsi, operator, operator2 】
	 * imsi获取到不为空时保存到SharedPreferences，为空时读取上次保存的值。
	 * @param luaCallbackFunction
	 */
	public static void getImsi(final int luaCallbackFunction){
		// Returns imei, imsi, operator and operator2 as JSON; all values are strings once
		// hashMapToJson runs.
		s_instance.runOnGLThread(new Runnable() {
			public void run() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String imei = PayTools.getImei();
				String imsi = PayTools.getImsi();
				SharedPreferences prefs = s_instance.getSharedPreferences(
						"gameConf", Context.MODE_PRIVATE);
				// An empty IMSI falls back to the last non-empty value saved in the "gameConf"
				// preferences, or "" if none was ever saved.
				if ("".equals(imsi)) {
					imsi = prefs.getString("imsi", "");
				} else {
					// commit() writes synchronously, so the value is stored before the callback
					// runs.
					prefs.edit().putString("imsi", imsi).commit();
				}
				map.put("imei", imei);
				map.put("imsi", imsi);
				Log.d(TAG, "------------------------------------------------imei:" + imei);
				Log.d(TAG, "------------------------------------------------imsi:" + imsi);
				map.put("operator", PayTools.getOperator());
				map.put("operator2", PayTools.getOperator2());
				final String nativeInfo = hashMapToJson(map);
				Log.d(TAG, "------------------------------------------------return nativeInfo:" + nativeInfo);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, nativeInfo);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
			}
		});
	}
	//获取手机硬件信息
	public static void getNativeInfo(final int luaCallbackFunction){
        s_instance.runOnGLThread(new Runnable() {
            public void run() {
            	HashMap<String, Object> map = new HashMap<String, Object>();
            	TelephonyManager tm = (TelephonyManager) s_instance.getSystemService(Context.TELEPHONY_SERVICE);
            	// pkg stays null if the lookup throws, which skips the version and meta-data keys
            	// below.
            	PackageInfo pkg = null;
            	try {
            		pkg = s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(),
            				PackageManager.GET_META_DATA);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            	
            	//get cpu info
            	String[] cpu = {"", "" };
            	try {
            		// Reads the first two lines of /proc/cpuinfo. Example: "Processor : ARMv7 rev
            		// 1" splits into 5 fields, and fields 2..4 give "ARMv7 rev 1 " with a trailing
            		// space. The second line contributes only its third field.
            		FileReader fr = new FileReader("/proc/cpuinfo");
            		BufferedReader br = new BufferedReader(fr, 8192);
            		String[] fields = br.readLine().split("\\s+");
            		for (int i = 2; i < fields.length; i++) {
            			cpu[0] = cpu[0] + fields[i] + " ";
            		}
            		fields = br.readLine().split("\\s+");
            		cpu[1] += fields[2];
            		br.close();
            	} catch (Exception e) {}
            	
            	//get memory
            	ActivityManager am = (ActivityManager) s_instance.getSystemService(Context.ACTIVITY_SERVICE);
            	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            	am.getMemoryInfo(mi);
            	
            	//get storage
            	// 取得数据目录路径
            	File pathFile = Environment.getDataDirectory();
            	StatFs statFs = new StatFs(pathFile.getPath());
            	long blockSize = statFs.getBlockSize();
            	long availableBlocks = statFs.getAvailableBlocks();
            	long blockCount = statFs.getBlockCount();

            	// Byte counts from the data partition, the same product readSystem returns.
            	map.put("freeROM", blockSize * availableBlocks);
            	map.put("freeRAM", mi.availMem);
            	map.put("cpu", cpu[0] + " " + cpu[1]);
            	map.put("totalROM", blockCount * blockSize);
            	map.put("brand", Build.BRAND);
            	map.put("model", Build.MODEL);
            	map.put("serviceName", tm.getSimOperatorName());
            	// getLine1Number may return null; hashMapToJson writes null values as "".
            	map.put("telephone", tm.getLine1Number());
            	map.put("systemVersion", Build.VERSION.RELEASE);
            	if(pkg != null){
            		map.put("versionName", pkg.versionName);
            		map.put("versionCode", pkg.versionCode);
            		map.put("packageName", pkg.packageName);
            		Bundle metaData = pkg.applicationInfo.metaData;
            		if(metaData != null){
            			// Meta-data entries are put last, so a key such as "model" in the manifest
            			// overwrites the device value already in the map.
            			for(String key: metaData.keySet()){
            				map.put(key, metaData.get(key));
            			}
            		}
            	}
            	
				final String nativeInfo = hashMapToJson(map);
				Log.d(TAG, "------------------------------------------------return nativeInfo:" + nativeInfo);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, nativeInfo);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
            }
        });
	}
	/**
	 * 获取开关配置数据
	 */
	public static void getSwitchInfo(final int luaCallbackFunction) {
		s_instance.runOnGLThread(new Runnable() {
			public void run() {
	  // When the SDK has no config, Lua gets the default JSON below with every switch set to 0, so
	  // the callback always gets valid JSON.
	  JSONObject gpObject = CKSDK.getInstance().getGamePersonalCfg();
	  String gamePersonalCfg = "{\"IS_libao\":0,\"IS_dianji\":0,\"IS_tuisong\":0,\"IS_guoguan\":0,\"IS_xitong\":0,\"IS_shiyong\":0,\"IS_zhifu\":0}";
	  if (gpObject != null) {
		  gamePersonalCfg = gpObject.toString();
	  }
	  System.out.println("###结束调用SDK getGamePersonalCfg()" + gamePersonalCfg);
	  Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
				luaCallbackFunction, gamePersonalCfg);
		Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);

			}
		});

}
		
	/**
	 * Builds a flat JSON object in which every value is a quoted string; only backslashes and
	 * double quotes in values are escaped. Example: {a=x"y, n=5} gives {"a":"x\"y","n":"5"} in
	 * HashMap order. The map must be non-empty: otherwise lastIndexOf returns -1 and substring
	 * throws.
	 */
	public static String hashMapToJson(HashMap<String, Object> map) {
		String string = "{";
		for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> pair = it.next();
			string += "\"" + pair.getKey() + "\":";
			Object objValue = pair.getValue();
			String strValue = (objValue == null) ? "" : objValue.toString();
			string += '"' + strValue.replace("\\", "\\\\").replace("\"", "\\\"") + '"' + ",";
		}
		// Cuts off the comma after the last value and closes the object.
		string = string.substring(0, string.lastIndexOf(",")) + "}";
		return string;
	}

    /**
     * 初始化游戏
     */
	public static void initGame() {
		// The only entry point that tolerates s_instance being null; the call is then silently
		// skipped.
		if (s_instance != null) {
			s_instance.initGame();
		}
	}


	// 更多游戏
	public static void moreGame() {
		// The SDK call is made on the UI thread.
		s_instance.runOnUiThread(new Runnable() {
			public void run() {
				System.out.println("###开始调用SDK moreGame()");
				CKSDK.getInstance().moreGame();
				System.out.println("###结束调用SDK moreGame()");
			}
		});
	}
	
	public static void openLink(String url){
	    Intent intent=new Intent();  
	    intent.setAction(Intent.ACTION_VIEW);  
	    Uri content_url=Uri.parse(url);     
	    intent.setData(content_url);
	    // startActivity throws ActivityNotFoundException when no app can handle the URI; it is not
	    // caught here.
	    s_instance.startActivity(intent);
	}
	
	public static void onConnectionChange(int luaFun){
		// A later call replaces the stored handle.
		connectionChangeLuaFun = luaFun;
	}
	/**
	 * 弹出消费框
	 */
	public static void popupSale(String msg){
		CKUser.getInstance().popupSale(msg);
	}
	
	//读取SD卡可用空间大小
	public static long readSDCard(){
		String state = Environment.getExternalStorageState();
		long blockCount = 0;
		long blockSize = 0;
		// Returns 0 unless external storage state is MEDIA_MOUNTED; blockCount is only used for
		// the log lines.
		if(Environment.MEDIA_MOUNTED.equals(state)){
				//获取sdcard的路径
				File externalStorageDirectory = Environment.getExternalStorageDirectory();
				StatFs statFs = new StatFs(externalStorageDirectory.getPath());
				blockSize = statFs.getBlockSize();
				long availableBlocks = statFs.getAvailableBlocks();
				blockCount = statFs.getBlockCount();
				String str = "可用的block数目：:"+availableBlocks+",剩余空间:"+availableBlocks*blockSize/1024+"KB";
				Log.d("", str);
				String str2 = "block大小:"+blockSize+",block数目:"+blockCount+",总大小:"+blockCount*blockSize/1024+"KB";
				Log.d("", str2);
				return blockSize * availableBlocks;
		}
		return 0;
	}
	//获取手机存储（数据分区）可用空间大小
	public static long readSystem(){
			File dataDirectory = Environment.getDataDirectory();
			StatFs statFs = new StatFs(dataDirectory.getPath());
			long blockCount = statFs.getBlockCount();
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			String str = "可用的block数目：:"+availableBlocks+",可用大小:"+availableBlocks*blockSize/1024+"KB";
			Log.d("", str);
			String str2 = "block大小:"+blockSize+",block数目:"+blockCount+",总大小:"+blockCount*blockSize/1024+"KB";
			Log.d("", str2);
			// Free bytes on the data partition; unlike readSDCard there is no mount check.
			return blockSize * availableBlocks;
	}
	public static void setGameMsg(int coin, int diamond, int vit){
		// Pushes the three values from Lua into the activity in this order.
		s_instance.setCoin(coin);
		s_instance.setDiamond(diamond);
		s_instance.setVit(vit);
	}
	
	public static void startLogSender(String url, int cycle, int api_cmd, int sk, int time){
		// Each call starts a new thread; earlier ones are not stopped here.
		LogSenderThread logSenderThread = new LogSenderThread(s_instance);
		logSenderThread.setParams(url, cycle, api_cmd, sk, time);
		logSenderThread.start();
	}
	/**
	 * @param msg 直接进入关卡，如去1-2,则传参（"1-2"）
	 */
	public static void toLevel(String msg){
		// Forwards the level name to CKUser unchanged.
		CKUser.getInstance().toLevel(msg);
	}
	
	/**
	 * 直接进入主界面
	 */
	public static void toMainView(){
		CKUser.getInstance().toMainView();
	}

	/**
	 * 直接进入结算界面
	 */
	public static void toSettlement(){
		CKUser.getInstance().toSettlement();
	}
	/**
	 * 直接进入商店界面
	 */
	public static void toStore(){
		CKUser.getInstance().toStore();
	}
	
	public static void updateAppVersion(String apkPath){
	
		Log.d(TAG, apkPath);
		File file = new File(apkPath);
		if (!file.exists()) {
			Log.d(TAG, "file not exists");
		} else {
			// Opens the APK with the package-archive MIME type so the system installer handles it;
			// a missing file is only logged.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file.toString()),"application/vnd.android.package-archive");
			// Needed because the activity is started from the base context rather than from an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			s_instance.getBaseContext().startActivity(intent);
			Log.d(TAG, "---------------------------------------------------ExitGame!");
		}
	}
}
