package com.talvetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Google's ClientLogin and Reader subscriptions as ImportGoogleReaderActivity uses
 * them. POST https://www.google.com/accounts/ClientLogin (form Email, Passwd, ...) is a plain
 * sign-in: any non-empty Email gets a token, answered as "Auth=<token>"; an Email's first sign-in
 * sets its Passwd, and a later one with another Passwd is refused (403 Error=BadAuthentication). GET
 * https://www.google.com/reader/public/subscriptions/ with "Authorization: GoogleLogin auth=<token>"
 * answers the OPML given with Stubs.setReaderSubscriptions (404 while none is given; 401 for an
 * unknown token).
 */
class GoogleStub implements HttpHandler {
	private static final Pattern TOKEN = Pattern.compile("auth=(\\w+)");

	/** account -> Passwd of its first sign-in */
	private final Map<String, String> passwords = new HashMap<String, String>();
	/** token -> account */
	private final Map<String, String> tokens = new HashMap<String, String>();
	private String subscriptions = null;

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/accounts/ClientLogin")) {
			Map<String, String> form = Stubs.form(ex, "ISO-8859-1");
			String email = form.get("Email");
			if (email == null || email.trim().isEmpty()) {
				Stubs.send(ex, 403, "text/plain", "Email is empty.");
				return;
			}
			String passwd = String.valueOf(form.get("Passwd"));
			if (!passwords.computeIfAbsent(email, e -> passwd).equals(passwd)) {
				Stubs.send(ex, 403, "text/plain", "Error=BadAuthentication\n");
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, email);
			Stubs.send(ex, 200, "text/plain", "Auth=" + token + "\n");
		} else if (path.equals("/reader/public/subscriptions/")) {
			Matcher m = TOKEN.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
			if (!m.find() || !tokens.containsKey(m.group(1))) {
				Stubs.send(ex, 401, "text/plain", "Not signed in.");
			} else if (subscriptions == null) {
				Stubs.send(ex, 404, "text/plain", "No subscription list was given.");
			} else {
				Stubs.send(ex, 200, "text/xml", subscriptions);
			}
		} else {
			Stubs.send(ex, 404, "text/plain", "not found");
		}
	}

	synchronized void setSubscriptions(String opml) {
		subscriptions = opml;
	}
}
