/*
 * Hosts the Cocos2d-x game and is the object NativeInterFace reaches through s_instance. On
 * creation it starts NotificationService and listens for connectivity changes. Each change goes as
 * JSON to the Lua function whose id NativeInterFace.connectionChangeLuaFun holds, and onDestroy
 * undoes the registration. initGame hands the SDK a PayTools listener. LogSenderThread reads the
 * coin, diamond and vit values set from outside on its own thread each cycle.
 */
package com.ralnetra.dragonFighter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.ck.sdk.CKSDK;
import com.prinefen.NativeInterFace;
import com.prinefen.PayTools;
import com.ralnetra.service.NotificationService;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

//游戏主界面
public class GameUiActivity extends Cocos2dxActivity {
	private int coin;
	private int diamond;
	private int vit;

	//网络变化时通知lua
	private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Copied into a final local so the queued runnable uses the id seen when the broadcast
			// arrived. An id of 0 means no handler is registered, and the change is dropped.
			final int luaFun = NativeInterFace.connectionChangeLuaFun;
			if (luaFun == 0) {
				return;
			}
			NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			final HashMap<String, Object> map = new HashMap<String, Object>();
			// When there is no active network, Lua gets connected false and type "".
			map.put("connected", info != null && info.isConnected());
			map.put("type", info == null ? "" : info.getTypeName());
			// Lua state lives on the GL thread, so the call is queued there instead of being made
			// on the main thread that delivers broadcasts.
			runOnGLThread(new Runnable() {
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFun, NativeInterFace.hashMapToJson(map));
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate so that static callers see an activity that has already been
		// created.
		NativeInterFace.s_instance = this;
		startService(new Intent(this, NotificationService.class));
		registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(connectionReceiver);
		super.onDestroy();
	}

	public void initGame() {
		CKSDK.getInstance().init(this, new PayTools(this));
	}

	/**
	 * exitCode is not used; the activity only finishes.
	 */
	public void onExit(int exitCode) {
		finish();
	}

	public int getCoin() {
		return coin;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	public int getVit() {
		return vit;
	}

	public void setVit(int vit) {
		this.vit = vit;
	}
}
