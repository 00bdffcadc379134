/*
 * Bridges a Cocos2d-x Lua game to a payment SDK. The constructor reads the SIM's IMSI and the
 * device IMEI and classifies the carrier. pay() forwards a purchase on the UI thread, and the
 * listener callbacks report the outcome to a Lua function as a JSON string on the GL thread. All
 * state is static, so every callback uses the latest constructor's activity and the latest pay()
 * call's code, random number and Lua handle. pay() reaches the SDK only after onInitResult sets
 * the init flag, and an init failure in onResult clears it again.
 */
package com.prinefen;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.ck.sdk.ICKSDKListener;
import com.ck.sdk.InitResult;
import com.ck.sdk.LoginResult;
import com.ck.sdk.PayParams;
import com.ck.sdk.PayResult;
import com.ck.sdk.plugin.CKPay;
import com.ralnetra.dragonFighter.GameUiActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class PayTools implements ICKSDKListener {

	private final String TAG = "PayTools";
	/**
	 * Set by the constructor and dereferenced by pay() and every callback, so a PayTools must
	 * exist before pay() is called.
	 */
	public static GameUiActivity activity;

	private static String imei = null;
	private static String imsi = null;
	/**
	 * Carrier id from getOperatorByImsi, sent to Lua as operator; stays -1 before construction or
	 * when no IMSI is available.
	 */
	private static int operator = -1;
	/**
	 * Only ever -1 (no IMSI) or 0, since getCarriersByImsi returns nothing else.
	 */
	private static int operator2 = -1;
	private static int testPay = 0;

	/**
	 * 1 after onInitResult, reset to 0 by onResult code 2; pay() checks it on the UI thread before
	 * calling the SDK.
	 */
	private static int mInit = 0;

	public PayTools(GameUiActivity a) {
		activity = a;

		// getImsi caches the subscriber id in the static field, so the second call reuses it
		// unless it came back null or blank.
		operator = getOperatorByImsi(getImsi(activity));
		operator2 = getCarriersByImsi(getImsi(activity));
		imei = getImei(activity);
		switch (operator) {
		case 0:
		case 1:
		case 2:
		case 3:
			break;
		}
	}

	/**
	 * Reads both SIM slots' subscriber ids through reflection and returns slot 1's id if
	 * non-empty, else slot 2's, else null; any reflective failure, such as a missing class, field
	 * or method on the device, also yields null.
	 */
	private static String checkMtkDoubleSim(Context context) {
		String imsi = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> c = Class.forName("com.android.internal.telephony.Phone");
			Field fields1 = c.getField("GEMINI_SIM_1");
			fields1.setAccessible(true);
			int simId_1 = (Integer) fields1.get(null);

			Field fields2 = c.getField("GEMINI_SIM_2");
			fields2.setAccessible(true);
			int simId_2 = (Integer) fields2.get(null);
			System.out.println("MTK:" + simId_1 + "," + simId_2);

			Method m = TelephonyManager.class.getDeclaredMethod(
					"getSubscriberIdGemini", new Class[] { int.class });
			String imsi1 = (String) m.invoke(tm, simId_1);
			String imsi2 = (String) m.invoke(tm, simId_2);
			System.out.println("MTK:" + imsi1 + "," + imsi2);
			if (imsi1 == null || "".equals(imsi1)) {
				if (imsi2 == null || "".equals(imsi2)) {
					imsi = null;
				} else {
					imsi = imsi2;
				}
			} else {
				imsi = imsi1;
			}

		} catch (Exception exception) {
			imsi = null;
		}
		return imsi;
	}

	/**
	 * Same slot preference as the MTK variant, but reads slots 0 and 1 through getSubscriberId on
	 * the phone_msim service.
	 */
	private static String checkQualcommDoubleSim(Context context) {
		String imsi = null;
		try {
			Class<?> telephonyClass = Class
					.forName("android.telephony.MSimTelephonyManager");
			Object msimTelephonyService = context.getSystemService("phone_msim");
			Method getSubscriberId = telephonyClass.getMethod(
					"getSubscriberId", int.class);
			String imsi1 = (String) getSubscriberId.invoke(
					msimTelephonyService, 0);
			String imsi2 = (String) getSubscriberId.invoke(
					msimTelephonyService, 1);
			System.out.println("GT:" + imsi1 + "," + imsi2);

			if (imsi1 == null || "".equals(imsi1)) {
				if (imsi2 == null || "".equals(imsi2)) {
					imsi = null;
				} else {
					imsi = imsi2;
				}
			} else {
				imsi = imsi1;
			}
		} catch (Exception exception) {
			imsi = null;
		}
		return imsi;
	}

	private static String checkSpreadDoubleSim(Context context) {
		String imsi = null;
		try {
			Class<?> telephonyClass = Class
					.forName("com.android.internal.telephony.PhoneFactory");
			Method getServiceName = telephonyClass.getMethod("getServiceName",
					String.class, int.class);
			// Asks PhoneFactory for the service name of the second SIM's telephony manager, which
			// is then looked up as a system service to read slot 2.
			String spreadTmService = (String) getServiceName.invoke(
					telephonyClass, Context.TELEPHONY_SERVICE, 1);
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			String imsi1 = tm.getSubscriberId();

			tm = (TelephonyManager) context.getSystemService(spreadTmService);

			String imsi2 = tm.getSubscriberId();

			if (imsi1 == null || "".equals(imsi1)) {
				if (imsi2 == null || "".equals(imsi2)) {
					imsi = null;
				} else {
					imsi = imsi2;
				}
			} else {
				imsi = imsi1;
			}

		} catch (Exception exception) {
			imsi = null;
		}
		return imsi;
	}

	private int getCarriersByImsi(String imsi) {
		if (imsi == null) {
			return -1;
		}
		return 0;
	}

	public static String getImei() {
		return imei == null ? "" : imei;
	}

	private static String getImei(Context context) {
		// Queried only while the cached value is null or blank, so later calls return the first
		// non-empty device id.
		if (imei == null || imei.trim().length() <= 0) {
			imei = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		return imei;
	}

	public static String getImsi() {
		return imsi == null ? "" : imsi;
	}

	private static String getImsi(Context context) {
		if (imsi == null || imsi.trim().length() <= 0) {
			imsi = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		}
		return imsi;
	}

	public static int getOperator() {
		return operator;
	}

	public static int getOperator2() {
		return operator2;
	}

	// Maps the IMSI prefix to a carrier id: 1, 2, 3 for known prefixes, 0 otherwise, -1 without IMSI
	private int getOperatorByImsi(String imsi) {
		if (imsi == null) {
			return -1;
		}
		if (imsi.startsWith("46000") || imsi.startsWith("46002")
				|| imsi.startsWith("46007")) {
			return 1;
		} else if (imsi.startsWith("46001")) {
			return 2;
		} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
			return 3;
		} else {
			return 0;
		}
	}

	/**
	 * Builds a flat JSON object by concatenation, writing every value as a quoted string, so
	 * {result=0} becomes {"result":"0"}; keys and values are inserted without escaping. An empty
	 * map leaves no comma, so lastIndexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String hashMapToJson(HashMap<String, Object> map) {
		String string = "{";
		for (Map.Entry<String, Object> e : map.entrySet()) {
			string += "\"" + e.getKey() + "\":";
			string += ("\""
					+ (e.getValue() == null ? "" : e.getValue().toString()) + "\",");
		}
		return string.substring(0, string.lastIndexOf(",")) + "}";
	}

	/**
	 * Captured by pay() and read by both result callbacks, so a second pay() before the first
	 * result arrives replaces the values that result will report.
	 */
	static int mRandNum;
	static String mCode;
	static int mLuaCallback = -1;


	/**
	 * 0 for success, 1 for failure; written by onPayResult and onResult and read by the GL-thread
	 * runnables that build the Lua reply.
	 */
	static int result = 1;
	
	public static void pay(final String code, final int buyNum, final int price,
			final String name, final String des, final int randNum, final int luaCallback) {
		mCode = code;
		mRandNum = randNum;
		mLuaCallback = luaCallback;
		// The SDK call and toasts are posted to the UI thread, so pay() can be invoked from any
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				System.out.println("###SDKPay 开始支付:" + code);
				// Before onInitResult the request goes no further than a toast, and the Lua
				// callback is not called.
				if(mInit == 1){
					PayParams payParams = new PayParams();
					payParams.setProductId(new StringBuilder().append(code)
							.toString());
					payParams.setPrice(price);
					payParams.setProductName(name);
					payParams.setBuyNum(buyNum);
					payParams.setProductDesc(des);
					CKPay.getInstance().pay(payParams);
				}else{
					Toast.makeText(activity, "初始化失败，请稍后再试。", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public static int setOpConf(String opConf, int a1, int a2, int a3, int a4,
			int a5) {
		return operator;
	}

	@Override
	public void onAuthResult(boolean arg0, int arg1, String arg2, String arg3) {
	}

	@Override
	public void onInitResult(InitResult arg0) {
		mInit = 1;
	}

	@Override
	public void onLoginResult(LoginResult arg0) {
	}

	@Override
	public void onLogout() {
		
	}

	@Override
	public void onPayResult(final PayResult payResult) {
		// Defaults to failure; the UI runnable sets 0 when the SDK passes a non-null PayResult.
		result = 1;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (payResult != null) {
					result = 0;
					System.out.println("###支付成功!!!");
					Toast.makeText(activity, "购买物品成功，请查收！", Toast.LENGTH_LONG)
					.show();
				} else {
					result = 1;
					System.out.println("###支付失败...");
					Toast.makeText(activity, "购买物品失败，请重新支付！", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		// Lua receives JSON with result, operator, payType (the product code), randNum and
		// simulation, all as quoted strings.
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				System.out.println("###开始支付回调...");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("result", result);
				map.put("operator", operator);
				map.put("payType", mCode);
				map.put("randNum", mRandNum);
				map.put("simulation", 0); // 模拟点
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback,
						hashMapToJson(map));
				// The handle is released after one call, so each pay() needs a fresh Lua callback.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
			}
		});
	}


	@Override
	public void onResult(int code, String msg) {
		System.out.println("### 失败回调..." + code);
		// Code 5 only logs a login failure, 11 reports a failed payment to Lua the same way
		// onPayResult does, and 2 clears the init flag so later pay() calls are refused.
		switch (code) {
		case 5:
			Log.e(TAG, "login falied code  " + code + "msg " + msg);
			break;
		case 11:
			Log.e(TAG, "pay falied code  " + code + "msg " + msg);
			// Set before posting so the GL runnable reports failure.
			result = 1;
			Toast.makeText(activity, "购买物品失败，请重新支付！", Toast.LENGTH_LONG)
			.show();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					System.out.println("###开始支付失败回调...");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("result", result);
					map.put("randNum", mRandNum);
					map.put("operator", operator);
					map.put("simulation", 0); // 模拟点
					map.put("payType", mCode);
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaCallback,
							hashMapToJson(map));
					Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaCallback);
				}
			});

			break;
		case 2:
			mInit = 0;
			Log.e(TAG, "SDK Init failed, msg : " + msg);
			break;
		default:
			Log.e(TAG, "code  " + code + "msg " + msg);
			break;
		}
	}

	@Override
	public void onSwitchAccount() {
	}

	@Override
	public void onSwitchAccount(LoginResult arg0) {
	}
	

}
