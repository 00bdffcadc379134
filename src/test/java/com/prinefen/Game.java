/*
 * Test helpers that start GameUiActivity under Robolectric and read what Lua received from the log
 * the bridge writes under Cocos2dxLuaJavaBridge.TAG. They drive the main looper while waiting for
 * asynchronous results.
 */
package com.prinefen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnetra.dragonFighter.GameUiActivity;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Test support: starts the game as Android would and reads what Lua received. */
public final class Game {

	public static GameUiActivity start() {
		// setup() runs the activity through create, start and resume, so onCreate registers the
		// instance and starts the service.
		return Robolectric.buildActivity(GameUiActivity.class).setup().get();
	}

	/** The last value handed to Lua function {@code fn}, or null when it got none. */
	public static String lua(int fn) {
		String value = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
			// The trailing space in the prefix keeps function 1 from matching "call 12 ...". Later
			// entries overwrite earlier ones, so the latest value wins.
			if (item.msg.startsWith("call " + fn + " ")) {
				value = item.msg.substring(("call " + fn + " ").length());
			}
		}
		return value;
	}

	public static JSONObject luaJson(int fn) throws Exception {
		// Returns as soon as any value exists, so an id that was already called returns its old
		// value at once; the tests therefore use a fresh id for each call.
		await(() -> lua(fn) != null);
		return new JSONObject(lua(fn));
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check lets runnables posted to the main looper run. The check
			// repeats every 20 ms until the 10 s deadline passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
