/*
 * Runs the start-up sequence the host would, then the first Lua calls, and prints the log to
 * standard output as it goes. It uses the Robolectric runner only to get an Android environment
 * and has no assertions.
 */
package com.ralnetra.dragonFighter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.prinefen.NativeInterFace;
import com.ralnetra.server.GameServer;
import com.ralnetra.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): does the host's part, then what the Lua scripts call first, and prints
 * what Lua receives. Not a test: the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() throws Exception {
		// Sends every Android log line, including the Lua bridge's, to standard output.
		ShadowLog.stream = System.out;
		// Port 18080 is the port in SysConstant.UPDATE_URL and in the notice URL, so the service's
		// requests land here.
		GameServer server = new GameServer(18080);
		GameUiActivity activity = Robolectric.buildActivity(GameUiActivity.class).setup().get();
		Intent service = shadowOf(activity).getNextStartedService();
		// Robolectric records the service start but does not run the service, so it is built from
		// the recorded intent and started by hand.
		Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);

		NativeInterFace.initGame();
		NativeInterFace.getAppInfo(1);

		// the notice service's first check comes 10 s after it is created
		for (int i = 0; i < 120 && server.forms.size() < 2; i++) {
			// The loop allows at most 120 rounds of 100 ms, 12 s in all, which covers that 10 s
			// delay. It stops early once two forms have arrived.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop();
	}
}
