/*
 * Posts the game status to a server on a fixed cycle until the activity finishes. setParams must
 * come before start, because run reads the fields for every request. api_cmd, sk and time go out
 * unchanged each time, while coin, diamond and vit are read fresh from the activity.
 */
package com.ralnetra.dragonFighter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

//定时把游戏状态发送到日志服务器
public class LogSenderThread extends Thread {
	private final GameUiActivity activity;
	private String url;
	private int cycle;
	private int api_cmd;
	private int sk;
	private int time;

	public LogSenderThread(GameUiActivity activity) {
		this.activity = activity;
		// A daemon, so a sender that is still sleeping does not keep the process alive.
		setDaemon(true);
	}

	public void setParams(String url, int cycle, int api_cmd, int sk, int time) {
		this.url = url;
		this.cycle = cycle;
		this.api_cmd = api_cmd;
		this.sk = sk;
		this.time = time;
	}

	@Override
	public void run() {
		AsyncHttpClient client = new AsyncHttpClient();
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler();
		while (!activity.isFinishing()) {
			RequestParams params = new RequestParams();
			params.put("api_cmd", String.valueOf(api_cmd));
			params.put("sk", String.valueOf(sk));
			params.put("time", String.valueOf(time));
			params.put("coin", String.valueOf(activity.getCoin()));
			params.put("diamond", String.valueOf(activity.getDiamond()));
			params.put("vit", String.valueOf(activity.getVit()));
			client.post(url, params, handler);
			try {
				// Converts seconds to milliseconds in long arithmetic: a cycle of 1 sleeps 1000
				// ms, and a cycle of 0 posts with no pause. An interrupt ends the thread.
				Thread.sleep(cycle * 1000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
