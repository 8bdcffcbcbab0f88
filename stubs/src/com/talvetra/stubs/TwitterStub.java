package com.talvetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for Twitter as twitter4j 2.1.11 reaches it from new Twitter(user, password)
 * .updateStatus(text): POST http://api.twitter.com/1/statuses/update.json (twitter4j's default REST
 * base URL) with basic auth and the form field "status". Sign-in is plain (any non-empty user); each
 * status is recorded for its account and answered as the JSON status that twitter4j's StatusJSONImpl
 * reads (id, text, created_at, user); a refusal is 401 (403 for an empty status) with an <error> body,
 * whose '<' ends the text that TwitterPromoter cuts from twitter4j's exception. The channel side
 * (feeds whose URL starts with http://twitter.com) is GET http://twitter.com/<account>.rss: an RSS
 * feed of that account's statuses, behind basic auth like the feed the app asks credentials for.
 */
class TwitterStub implements HttpHandler {
	/** account, id, text, time */
	private final List<Object[]> statuses = new ArrayList<Object[]>();

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String user = user(ex);
		if (path.equals("/1/statuses/update.json") && ex.getRequestMethod().equals("POST")) {
			String text = Stubs.form(ex, "UTF-8").get("status");
			if (user == null || text == null || text.isEmpty()) {
				Stubs.send(ex, user == null ? 401 : 403, "text/xml", "<error>" + (user == null ? "Not signed in." : "Status is empty.") + "</error>");
				return;
			}
			Object[] s = { user, (long) statuses.size() + 1, text, new Date() };
			statuses.add(s);
			Stubs.send(ex, 200, "application/json", "{\"id\":" + s[1] + ",\"text\":" + Stubs.json(text)
					+ ",\"created_at\":" + Stubs.json(date("EEE MMM dd HH:mm:ss Z yyyy", s[3]))
					+ ",\"source\":\"web\",\"truncated\":false,\"favorited\":false"
					+ ",\"user\":{\"id\":" + Math.abs(user.hashCode()) + ",\"name\":" + Stubs.json(user)
					+ ",\"screen_name\":" + Stubs.json(user) + "}}");
		} else if (path.matches("/[^/]+\\.rss")) {
			if (user == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"twitter\"");
				Stubs.send(ex, 401, "text/plain", "Not signed in.");
				return;
			}
			String account = path.substring(1, path.length() - 4);
			String self = "http://twitter.com/" + account + ".rss";
			StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
					.append(Stubs.xml(account)).append("</title><link>").append(Stubs.xml(self))
					.append("</link><description>Statuses of ").append(Stubs.xml(account)).append("</description>");
			for (int i = statuses.size() - 1; i >= 0; i--) {
				Object[] s = statuses.get(i);
				if (s[0].equals(account)) {
					b.append("<item><title>").append(Stubs.xml((String) s[2])).append("</title><description>")
							.append(Stubs.xml((String) s[2])).append("</description><link>").append(Stubs.xml(self)).append('#')
							.append(s[1]).append("</link><pubDate>").append(date("EEE, dd MMM yyyy HH:mm:ss Z", s[3]))
							.append("</pubDate></item>");
				}
			}
			Stubs.send(ex, 200, "text/xml", b.append("</channel></rss>").toString());
		} else {
			Stubs.send(ex, 404, "text/plain", "not found");
		}
	}

	synchronized List<String> statuses(String account) {
		List<String> list = new ArrayList<String>();
		for (Object[] s : statuses) {
			if (s[0].equals(account)) {
				list.add((String) s[2]);
			}
		}
		return list;
	}

	/** The user of a basic-auth header with a non-empty user name, or null. */
	private static String user(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		String user = pair.substring(0, Math.max(pair.indexOf(':'), 0));
		return user.isEmpty() ? null : user;
	}

	private static String date(String pattern, Object date) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format((Date) date);
	}
}
