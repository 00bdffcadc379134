/*
 * Drives NativeInterFace's static entry points against a started GameUiActivity and checks what
 * reaches Lua, Android or the SDK. Callbacks are read through Game.lua and Game.luaJson, and each
 * test uses its own function id so that an earlier value cannot answer for a later call. The HTTP
 * case runs a GameServer on loopback.
 */
package com.prinefen;

import static com.prinefen.Game.lua;
import static com.prinefen.Game.luaJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.ck.sdk.CKSDK;
import com.ck.sdk.plugin.CKUser;
import com.ralnetra.dragonFighter.GameUiActivity;
import com.ralnetra.dragonFighter.SysConstant;
import com.ralnetra.server.GameServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class NativeInterFaceTest {
	private GameUiActivity activity;

	@Before
	public void start() {
		activity = Game.start();
	}

	@Test
	public void checkAvailableBlockComparesTheFreeSpaceOfEachStorage() {
		int block = ShadowStatFs.BLOCK_SIZE;
		// Gives the data directory 100 blocks, 10 free and 10 available. The test expects exactly
		// 10 blocks' worth of bytes to pass and one byte more to fail.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
		// The second argument 0 is expected to select data storage; 1 below selects external
		// storage.
		assertEquals(1, NativeInterFace.checkAvailableBlock(10 * block, 0));
		assertEquals(0, NativeInterFace.checkAvailableBlock(10 * block + 1, 0));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 20);
		assertEquals(1, NativeInterFace.checkAvailableBlock(20 * block, 1));
		assertEquals(0, NativeInterFace.checkAvailableBlock(20 * block + 1, 1));
		// With external storage removed, even a 1-byte request is expected to be refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(0, NativeInterFace.checkAvailableBlock(1, 1));
	}

	@Test
	public void getAppInfoGivesThePackageVersionAndUpdateUrl() throws Exception {
		NativeInterFace.getAppInfo(1);
		JSONObject info = luaJson(1);
		// These values come from the test build's manifest, and channelId must equal whatever the
		// SDK reports as its current channel.
		assertEquals("com.ralnetra.dragonFighterck", info.getString("packageName"));
		assertEquals("1.0", info.getString("versionName"));
		assertEquals("1", info.getString("versionCode"));
		assertEquals(SysConstant.UPDATE_URL, info.getString("updateUrl"));
		assertEquals(CKSDK.getInstance().getCurrChannel(), info.getString("channelId"));
		assertEquals(activity.getApplicationInfo().sourceDir, info.getString("apkPath"));
	}

	@Test
	public void getNativeInfoGivesTheDeviceAndTheManifestMetaData() throws Exception {
		// The model contains a double quote, so the assertion holds only if the JSON sent to Lua
		// escapes it.
		ShadowBuild.setModel("Tab 10.1\"");
		NativeInterFace.getNativeInfo(2);
		JSONObject info = luaJson(2);
		assertEquals(Build.MODEL, info.getString("model"));
		assertEquals(Build.VERSION.RELEASE, info.getString("systemVersion"));
		assertEquals("com.ralnetra.dragonFighterck", info.getString("packageName"));
		assertEquals("Game", info.getString("appName"));
		assertEquals("http://127.0.0.1:18080/notice", info.getString("NoticeFetchURL"));
	}

	@Test
	public void getSwitchInfoGivesTheDefaultConfigWithoutOneFromTheSdk() throws Exception {
		NativeInterFace.getSwitchInfo(3);
		// With no personal config from the SDK, the defaults are expected, with IS_zhifu at 0.
		assertEquals(0, luaJson(3).getInt("IS_zhifu"));
	}

	@Test
	public void copyFromClipboardHandsLuaTheText() {
		ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
		// Plain text is placed on the clipboard first, so lua(4) is expected to be the raw text
		// rather than JSON.
		cm.setPrimaryClip(ClipData.newPlainText("label", "gift code 42"));
		NativeInterFace.copyFromClipboard(4);
		assertEquals("gift code 42", lua(4));
	}

	@Test
	public void doHttpPostSendsTheFormAndHandsLuaTheReplyOrTheError() throws Exception {
		GameServer server = new GameServer(18082);
		try {
			server.setReply("7", "{\"ok\":1}");
			// The test expects pairs to be split on ';' and keys from values on ','. "broken" has
			// no comma and must be left out, as the form check below shows. The server answers
			// type 7 with the reply set above, and that reply reaches Lua function 5.
			NativeInterFace.doHttpPost("http://127.0.0.1:18082/post", "type,7;name,x;broken", 5);
			assertEquals(1, luaJson(5).getInt("ok"));
			assertEquals(Map.of("type", "7", "name", "x"), server.forms.get(0));
		} finally {
			server.stop();
		}
		// The server has stopped by this point, so the post fails and Lua function 6 is expected
		// to get result "1" with a non-empty error.
		NativeInterFace.doHttpPost("http://127.0.0.1:18082/post", "", 6);
		JSONObject failed = luaJson(6);
		assertEquals("1", failed.getString("result"));
		assertFalse(failed.getString("error").isEmpty());
	}

	@Test
	public void exitOpenLinkAndUpdateAppVersionReachAndroid() throws Exception {
		NativeInterFace.openLink("http://127.0.0.1/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/news"), view.getData());

		// A path to a file that does not exist is expected to start nothing.
		NativeInterFace.updateAppVersion(new File(activity.getCacheDir(), "missing.apk").getPath());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		File apk = new File(activity.getCacheDir(), "new.apk");
		assertTrue(apk.createNewFile());
		NativeInterFace.updateAppVersion(apk.getPath());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.parse("file://" + apk), install.getData());

		// exitGame is expected to leave the activity finishing.
		NativeInterFace.exitGame(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gameFlowCallsReachTheSdk() {
		NativeInterFace.toLevel("1-2");
		NativeInterFace.exitLevel("1-2", true);
		NativeInterFace.toMainView();
		NativeInterFace.exitMainView();
		NativeInterFace.toSettlement();
		NativeInterFace.exitSettlement();
		NativeInterFace.toStore();
		NativeInterFace.exitStore();
		NativeInterFace.popupSale("sale");
		NativeInterFace.getEquipment("sword", 1);
		NativeInterFace.consumeEquipment("potion", 0);
		NativeInterFace.moreGame();
		// CKUser logs the game-flow calls under its tag in call order, so the list checks their
		// order as well as their arguments; moreGame is logged by CKSDK instead.
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CKUser.TAG)) {
			calls.add(item.msg);
		}
		assertEquals(List.of("toLevel 1-2", "exitLevel 1-2 true", "toMainView", "exitMainView", "toSettlement",
				"exitSettlement", "toStore", "exitStore", "popupSale sale", "getEquipment sword 1",
				"consumeEquipment potion 0"), calls);
		assertEquals("moreGame", ShadowLog.getLogsForTag(CKSDK.TAG).get(0).msg);
	}
}
