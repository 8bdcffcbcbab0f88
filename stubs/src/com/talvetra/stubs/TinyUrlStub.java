package com.talvetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for TinyURL as TinyURLUtils calls it: GET http://tinyurl.com/api-create.php?url=<long>
 * answers the short URL http://tinyurl.com/<code> as plain text, one code per long URL (asking
 * again gives the same one); GET http://tinyurl.com/<code> redirects (301) to the long URL.
 */
class TinyUrlStub implements HttpHandler {
	/** long URLs; the code of each is its index + 1 in base 36 */
	private final List<String> urls = new ArrayList<String>();

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/api-create.php")) {
			String url = Stubs.query(ex).get("url");
			if (url == null || url.isEmpty()) {
				Stubs.send(ex, 400, "text/plain", "url is empty");
				return;
			}
			if (!urls.contains(url)) {
				urls.add(url);
			}
			Stubs.send(ex, 200, "text/plain", "http://tinyurl.com/" + Integer.toString(urls.indexOf(url) + 1, 36));
			return;
		}
		int index = -1;
		try {
			index = Integer.parseInt(path.substring(1), 36) - 1;
		} catch (NumberFormatException e) {
		}
		if (index >= 0 && index < urls.size()) {
			ex.getResponseHeaders().set("Location", urls.get(index));
			Stubs.send(ex, 301, "text/plain", "");
		} else {
			Stubs.send(ex, 404, "text/plain", "not found");
		}
	}
}
