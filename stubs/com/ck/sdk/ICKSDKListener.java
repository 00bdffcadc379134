// Stand-in for the channel's billing and sign-in SDK: the listener it answers through.
package com.ck.sdk;

public interface ICKSDKListener {
	void onAuthResult(boolean success, int code, String msg, String token);

	void onInitResult(InitResult result);

	void onLoginResult(LoginResult result);

	void onLogout();

	void onPayResult(PayResult result);

	void onResult(int code, String msg);

	void onSwitchAccount();

	void onSwitchAccount(LoginResult result);
}
