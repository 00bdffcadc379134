// Stand-in for the Cocos2d-x engine's Lua bridge: there is no Lua here, so each call is logged
// under the tag "LuaBridge" with the function's id and the value Lua would receive.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static final String TAG = "LuaBridge";

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "call " + luaFunctionId + " " + value);
		// Always 0 here; Cocos2d-x returns the Lua function's result.
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		Log.i(TAG, "release " + luaFunctionId);
		return 0;
	}
}
