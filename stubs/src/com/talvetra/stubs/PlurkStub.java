package com.talvetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the Plurk API as PlurkPromoter calls it. GET https://www.plurk.com/API/Users/login
 * (api_key, username, password, no_data) is a plain sign-in: any non-empty username gets a session
 * cookie and "{}". GET http://www.plurk.com/API/Timeline/plurkAdd (api_key, content, qualifier,
 * lang) records the post for the session's account and answers it as JSON. Failures answer 400
 * with {"error_text": ...}, the one key that PlurkPromoter reads.
 */
class PlurkStub implements HttpHandler {
	/** session id -> account */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** account, content */
	private final List<String[]> posts = new ArrayList<String[]>();

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = Stubs.query(ex);
		if (path.equals("/API/Users/login")) {
			String user = q.get("username");
			if (user == null || user.isEmpty()) {
				error(ex, "Username is empty.");
				return;
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(session, user);
			ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
			Stubs.send(ex, 200, "application/json", "{}");
		} else if (path.equals("/API/Timeline/plurkAdd")) {
			String account = sessions.get(String.valueOf(Stubs.cookie(ex, "session")));
			String content = q.get("content");
			if (account == null) {
				error(ex, "Not signed in.");
			} else if (content == null || content.isEmpty()) {
				error(ex, "Content is empty.");
			} else {
				posts.add(new String[] { account, content });
				Stubs.send(ex, 200, "application/json", "{\"id\":" + posts.size() + ",\"content\":" + Stubs.json(content)
						+ ",\"qualifier\":" + Stubs.json(String.valueOf(q.get("qualifier"))) + ",\"lang\":"
						+ Stubs.json(String.valueOf(q.get("lang"))) + "}");
			}
		} else {
			Stubs.send(ex, 404, "application/json", "{\"error_text\":\"not found\"}");
		}
	}

	synchronized List<String> posts(String account) {
		List<String> list = new ArrayList<String>();
		for (String[] p : posts) {
			if (p[0].equals(account)) {
				list.add(p[1]);
			}
		}
		return list;
	}

	private static void error(HttpExchange ex, String text) throws IOException {
		Stubs.send(ex, 400, "application/json", "{\"error_text\":" + Stubs.json(text) + "}");
	}
}
