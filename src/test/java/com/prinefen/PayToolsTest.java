/*
 * Checks PayTools' operator lookup, its IMSI and IMEI caching, and its payment answers to Lua.
 * CKPay is a shared singleton whose paid flag a test may set, so the flag is reset after every
 * test. operatorOf clears PayTools' cached IMSI so that each SIM is read afresh.
 */
package com.prinefen;

import static com.prinefen.Game.lua;
import static com.prinefen.Game.luaJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.ck.sdk.plugin.CKPay;
import com.ralnetra.dragonFighter.GameUiActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PayToolsTest {
	private GameUiActivity activity;

	@Before
	public void start() {
		activity = Game.start();
	}

	@After
	public void unpaid() {
		CKPay.getInstance().setPaid(false);
	}

	/** A new SIM, as a new process of the game would read it. */
	private int operatorOf(String imsi) {
		// Clearing the static cache makes the next initGame read the new subscriber id; the return
		// value of setOpConf is the operator the test compares.
		ReflectionHelpers.setStaticField(PayTools.class, "imsi", null);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
		NativeInterFace.initGame();
		return PayTools.setOpConf("", 0, 0, 0, 0, 0);
	}

	@Test
	public void payBeforeTheSdkInitOnlyToasts() {
		// A result with code 2 before any initGame is taken as a failed init. pay then only shows
		// a toast: nothing is logged under CKPay and no Lua function is called.
		new PayTools(activity).onResult(2, "init failed");
		PayTools.pay("p1", 1, 600, "gold", "100 gold", 42, 9);
		assertEquals("初始化失败，请稍后再试。", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag(CKPay.TAG).isEmpty());
		assertNull(lua(9));
	}

	@Test
	public void payAnswersLuaUnpaidUnlessTheSdkSaysPaid() throws Exception {
		NativeInterFace.initGame();
		// Lua ids 9 and 10 differ so that luaJson cannot return the first answer again. Result "1"
		// means unpaid and "0" means paid, and payType and randNum are echoed back.
		PayTools.pay("p1", 1, 600, "gold", "100 gold", 42, 9);
		JSONObject unpaid = luaJson(9);
		assertEquals("1", unpaid.getString("result"));
		assertEquals("p1", unpaid.getString("payType"));
		assertEquals("42", unpaid.getString("randNum"));
		assertEquals("购买物品失败，请重新支付！", ShadowToast.getTextOfLatestToast());

		CKPay.getInstance().setPaid(true);
		PayTools.pay("p2", 1, 600, "gold", "100 gold", 43, 10);
		JSONObject paid = luaJson(10);
		assertEquals("0", paid.getString("result"));
		assertEquals("p2", paid.getString("payType"));
		assertEquals("43", paid.getString("randNum"));
		assertEquals("购买物品成功，请查收！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void operatorFollowsTheImsiPrefix() {
		// Prefix 46007 is expected to give 1, 46001 to give 2 and 46005 to give 3; any other IMSI
		// gives 0 and no IMSI gives -1.
		assertEquals(1, operatorOf("460071234567890"));
		assertEquals(2, operatorOf("460011234567890"));
		assertEquals(3, operatorOf("460051234567890"));
		assertEquals(0, operatorOf("310260000000000"));
		assertEquals(-1, operatorOf(null));
		assertEquals(-1, PayTools.getOperator2());
	}

	@Test
	public void getImsiKeepsTheLastImsiWhenTheSimGivesNone() throws Exception {
		// imei is cached statically as well, so it is cleared before the device id is set.
		ReflectionHelpers.setStaticField(PayTools.class, "imei", null);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("864000000000001");
		operatorOf("460011234567890");
		NativeInterFace.getImsi(3);
		JSONObject first = luaJson(3);
		assertEquals("864000000000001", first.getString("imei"));
		assertEquals("460011234567890", first.getString("imsi"));
		assertEquals("2", first.getString("operator"));
		assertEquals("0", first.getString("operator2"));

		// When the SIM gives no IMSI, the last one is still reported while operator drops to -1.
		operatorOf(null);
		NativeInterFace.getImsi(4);
		JSONObject kept = luaJson(4);
		assertEquals("460011234567890", kept.getString("imsi"));
		assertEquals("-1", kept.getString("operator"));
	}
}
