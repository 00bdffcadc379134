// Stand-in for the channel's billing and sign-in SDK: init answers its listener at once;
// there is no channel server, so there is no personal config.
package com.ck.sdk;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

public class CKSDK {
	public static final String TAG = "CKSDK";
	private static final CKSDK instance = new CKSDK();

	/** The listener handed to init; the billing plug-in answers through it. */
	public ICKSDKListener listener;

	public static CKSDK getInstance() {
		return instance;
	}

	public void init(Activity activity, ICKSDKListener listener) {
		this.listener = listener;
		listener.onInitResult(new InitResult());
	}

	public String getCarriersSubfix() {
		return "";
	}

	public String getCurrChannel() {
		return "default";
	}

	public JSONObject getGamePersonalCfg() {
		return null;
	}

	public void moreGame() {
		Log.i(TAG, "moreGame");
	}
}
