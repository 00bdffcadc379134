/*
 * Holds a single constant, the update address; GameStart and NotificationServiceTest run their
 * server on its port, 18080.
 */
package com.ralnetra.dragonFighter;

public class SysConstant {
	// 版本更新服务器地址, handed to Lua by getAppInfo: the game's server on this machine
	public static final String UPDATE_URL = "http://127.0.0.1:18080/update";
}
