/*
 * Exercises NotificationService against a GameServer on port 18080 and the service's
 * "noticeService" preferences. It covers the server check and the stored configs, online reminders
 * with their count and interval, offline reminders by checkpoint and hours offline, and timer
 * cancellation. Replies arrive asynchronously, so the tests wait on the preferences or on the
 * forms the server received. The service is only created through Robolectric, never started.
 */
package com.ralnetra.service;

import static com.prinefen.Game.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnetra.server.GameServer;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("noticeService", 0);
	/**
	 * In seconds, the unit of the reminders' start and end times.
	 */
	private final long now = System.currentTimeMillis() / 1000;
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer(18080);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String reminder(int maxTime, int interval) {
		// The window opened a minute ago and closes in an hour, so the reminder is current; id 4
		// identifies it in later requests.
		return "{\"type\":1,\"id\":4,\"msg\":\"come back\",\"startTime\":" + (now - 60) + ",\"endTime\":" + (now + 3600)
				+ ",\"maxTime\":" + maxTime + ",\"interval\":" + interval + ",\"showInRunning\":true,\"points\":\"\"}";
	}

	private NotificationService create() {
		return Robolectric.buildService(NotificationService.class).create().get();
	}

	private CharSequence shown() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reminders are expected under notification id 0; if there is none, the method returns
		// null.
		Notification n = shadowOf(nm).getNotification(0);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private void gameRunning(boolean running) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		// Cached importance stands for a game that is not in the foreground.
		process.importance = running ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	/** Lets the replies of requests the server has answered reach the service. */
	private void settle(int requests) throws InterruptedException {
		await(() -> server.forms.size() >= requests);
		// There is no state to wait on here, so the main looper is idled 25 times, 20 ms apart,
		// about half a second, while the replies are handled.
		for (int i = 0; i < 25; i++) {
			await(() -> true);
			Thread.sleep(20);
		}
	}

	@Test
	public void checkKeepsTheServerConfigAndPostsTheReminder() throws Exception {
		server.setReply("0", "{\"type\":0,\"ver\":2,\"checkPoints\":[],\"msgList\":[]}");
		server.setReply("1", reminder(3, 0));
		NotificationService service = create();
		// The first check, with nothing stored, requests type 1 with id 0 and type 0 with ver 0,
		// and both replies are stored.
		service.new ServerMessageCheckTask().run();
		await(() -> prefs.contains("OnLineMsg") && prefs.contains("OFFLineMsg"));
		assertEquals(2, new JSONObject(prefs.getString("OFFLineMsg", "")).getInt("ver"));

		// The second check shows the stored reminder and asks again with the stored id 4 and ver
		// 2, which makes four forms in all.
		service.new ServerMessageCheckTask().run();
		assertEquals("come back", shown().toString());
		await(() -> server.forms.size() == 4);
		assertTrue(server.forms.containsAll(List.of(Map.of("type", "1", "id", "0"), Map.of("type", "0", "ver", "0"),
				Map.of("type", "1", "id", "4"), Map.of("type", "0", "ver", "2"))));

		Timer timer = ReflectionHelpers.getField(service, "messageCheckTimer");
		service.onDestroy();
		// Timer.schedule throws IllegalStateException on a cancelled timer, so this proves
		// onDestroy cancelled the timer.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void onlineReminderWaitsItsIntervalStopsAfterMaxTimeAndKeepsItsCountOverARestart() {
		prefs.edit().putString("OnLineMsg", reminder(5, 3600)).commit();
		NotificationService service = create();
		// With maxTime 5 but an interval of 3600 s, the first call shows the reminder and the
		// second comes too soon.
		assertTrue(service.showOnLineNotice());
		assertFalse(service.showOnLineNotice());

		prefs.edit().putString("OnLineMsg", reminder(2, 0)).commit();
		service = create();
		// With interval 0 and maxTime 2, the reminder shows twice and then stops, and a new
		// instance still refuses, so the count survives a restart.
		assertTrue(service.showOnLineNotice());
		assertTrue(service.showOnLineNotice());
		assertFalse(service.showOnLineNotice());
		assertFalse(create().showOnLineNotice());
	}

	private CharSequence offlineCheck(int t1, int t2, boolean running) {
		prefs.edit().putString("OFFLineMsg", "{\"type\":0,\"ver\":3,\"checkPoints\":[{\"t1\":" + t1 + ",\"t2\":" + t2
				+ "}],\"msgList\":[{\"min\":0,\"max\":6,\"msg\":\"soon\"},{\"min\":7,\"max\":10,\"msg\":\"eight\"}]}")
				.putLong("LAST_ONLINE_TIME", System.currentTimeMillis() - 8 * 3600 * 1000 - 60000).commit();
		gameRunning(running);
		create().new ServerMessageCheckTask().run();
		return shown();
	}

	@Test
	public void offlineReminderOnlyWhileTheGameIsNotRunningInsideACheckpoint() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Checkpoints are HHMM. At 13:xx this gives 1500 to 1530, a window not yet reached; at
		// 22:xx it wraps to 0 to 30, which is still outside the current time.
		int later = (hour + 2) % 24 * 100;
		// The window 0 to 2359 covers the whole day, so only the running game suppresses the
		// reminder here.
		assertNull(offlineCheck(0, 2359, true));
		assertNull(offlineCheck(later, later + 30, false));
		assertEquals("eight", offlineCheck(0, 2359, false).toString());
	}

	@Test
	public void sameVerLeavesTheConfigAndAReplyWithoutIdDropsTheReminder() throws Exception {
		prefs.edit().putString("OnLineMsg", reminder(9, 0)).commit();
		server.setReply("0", "{\"type\":0,\"ver\":0,\"checkPoints\":[],\"msgList\":[]}");
		server.setReply("1", "{\"type\":1}");
		NotificationService service = create();
		service.checkServerMessage(0);
		service.checkServerMessage(1);
		// Nothing observable changes, so the test waits for both requests and then lets their
		// replies settle.
		settle(2);
		// The reply's ver 0 matches the ver 0 sent when nothing is stored, so OFFLineMsg is not
		// saved. The type 1 reply without an id removes the stored reminder.
		assertFalse(prefs.contains("OFFLineMsg"));
		assertFalse(service.showOnLineNotice());
	}
}
