// Stand-in for the channel's billing plug-in: every payment answers unpaid (onResult 11)
// unless a test's own call to setPaid(true) has made it answer paid.
package com.ck.sdk.plugin;

import android.util.Log;

import com.ck.sdk.CKSDK;
import com.ck.sdk.PayParams;
import com.ck.sdk.PayResult;

public class CKPay {
	public static final String TAG = "CKPay";
	private static final CKPay instance = new CKPay();
	private boolean paid = false;

	public static CKPay getInstance() {
		return instance;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void pay(PayParams params) {
		Log.i(TAG, "pay " + params);
		if (paid) {
			CKSDK.getInstance().listener.onPayResult(new PayResult());
		} else {
			CKSDK.getInstance().listener.onResult(11, "unpaid");
		}
	}
}
