/*
 * Checks GameUiActivity's own duties: it registers itself and starts NotificationService, forwards
 * connectivity broadcasts to the registered Lua function, and lets the log sender post the game
 * status.
 */
package com.ralnetra.dragonFighter;

import static com.prinefen.Game.await;
import static com.prinefen.Game.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prinefen.Game;
import com.prinefen.NativeInterFace;
import com.ralnetra.server.GameServer;
import com.ralnetra.service.NotificationService;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameUiActivityTest {

	@Test
	public void startBecomesTheInstanceAndStartsTheNotificationService() {
		GameUiActivity activity = Game.start();
		assertSame(activity, NativeInterFace.s_instance);
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void connectionChangeReachesLuaOnlyWhenRegistered() throws Exception {
		GameUiActivity activity = Game.start();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Sets the type name directly so that getTypeName returns "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);

		// Id 0 means no handler, so the broadcast must not reach Lua; idling the looper gives it
		// the chance to do so.
		NativeInterFace.onConnectionChange(0);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(activity.getMainLooper()).idle();
		assertNull(lua(0));

		// Registering id 7 lets the next broadcast through.
		NativeInterFace.onConnectionChange(7);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		JSONObject state = Game.luaJson(7);
		assertEquals("true", state.getString("connected"));
		assertEquals("WIFI", state.getString("type"));

		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// lua(7) already holds the connected state, so the test waits on the content of the value
		// rather than on a value existing.
		await(() -> lua(7).contains("\"false\""));
		assertEquals("", new JSONObject(lua(7)).getString("type"));
		// The id is static, and resetting it keeps it from reaching into other tests.
		NativeInterFace.onConnectionChange(0);
	}

	@Test
	public void logSenderPostsTheGameStatusEveryCycle() throws Exception {
		GameServer server = new GameServer(18081);
		try {
			Game.start();
			NativeInterFace.setGameMsg(100, 20, 5);
			// Uses a cycle of 1 s with api_cmd 3, sk 4 and time 5; these go out as given, while
			// coin, diamond and vit come from setGameMsg.
			NativeInterFace.startLogSender("http://127.0.0.1:18081/log", 1, 3, 4, 5);
			await(() -> server.forms.size() > 0);
			assertEquals(Map.of("api_cmd", "3", "sk", "4", "time", "5", "coin", "100", "diamond", "20", "vit", "5"),
					server.forms.get(0));

			NativeInterFace.setGameMsg(150, 21, 6);
			// The new values appear on a later cycle because the sender reads the activity each
			// time.
			await(() -> "150".equals(server.forms.get(server.forms.size() - 1).get("coin")));
			assertEquals("6", server.forms.get(server.forms.size() - 1).get("vit"));
		} finally {
			// Finishing the activity ends the sender's loop before the server stops.
			NativeInterFace.s_instance.finish();
			server.stop();
		}
	}
}
