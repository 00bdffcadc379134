// Stand-in for the channel's SDK game-flow calls: each logs its name and arguments under "CKUser".
package com.ck.sdk.plugin;

import android.util.Log;

public class CKUser {
	public static final String TAG = "CKUser";
	private static final CKUser instance = new CKUser();

	public static CKUser getInstance() {
		return instance;
	}

	public void toLevel(String level) {
		Log.i(TAG, "toLevel " + level);
	}

	public void exitLevel(String level, boolean isSuccess) {
		Log.i(TAG, "exitLevel " + level + " " + isSuccess);
	}

	public void toMainView() {
		Log.i(TAG, "toMainView");
	}

	public void exitMainView() {
		Log.i(TAG, "exitMainView");
	}

	public void toSettlement() {
		Log.i(TAG, "toSettlement");
	}

	public void exitSettlement() {
		Log.i(TAG, "exitSettlement");
	}

	public void toStore() {
		Log.i(TAG, "toStore");
	}

	public void exitStore() {
		Log.i(TAG, "exitStore");
	}

	public void popupSale(String msg) {
		Log.i(TAG, "popupSale " + msg);
	}

	public void getEquipment(String msg, int isSuccess) {
		Log.i(TAG, "getEquipment " + msg + " " + isSuccess);
	}

	public void consumeEquipment(String msg, int isSuccess) {
		Log.i(TAG, "consumeEquipment " + msg + " " + isSuccess);
	}
}
