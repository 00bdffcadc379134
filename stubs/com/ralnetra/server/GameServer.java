// Stand-in for the game's server (notice, log and update server), on the JDK's HTTP server on
// loopback: each POST is answered with the body set for its form's "type" (empty when none is
// set), and each request's form is logged and kept.
package com.ralnetra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	private final HttpServer server;
	private final Map<String, String> replies = new ConcurrentHashMap<String, String>();
	/** The forms received, oldest first. */
	public final List<Map<String, String>> forms = new CopyOnWriteArrayList<Map<String, String>>();

	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public void setReply(String type, String body) {
		replies.put(type, body);
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		System.out.println("GameServer " + exchange.getRequestURI() + " " + form);
		forms.add(form);
		String type = form.get("type");
		String reply = type == null || !replies.containsKey(type) ? "" : replies.get(type);
		byte[] out = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}
}
