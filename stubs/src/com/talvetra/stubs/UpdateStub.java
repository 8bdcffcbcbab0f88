package com.talvetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the update ping that UpdaterCheck sends: GET http://updates.example/u2/utm.jsp with
 * its values in one "talvetra" header. Answers 200 (UpdaterCheck reads only the status) and keeps
 * each header for Stubs.pings().
 */
class UpdateStub implements HttpHandler {
	private final List<String> pings = new ArrayList<String>();

	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/u2/utm.jsp")) {
			Stubs.send(ex, 404, "text/plain", "not found");
			return;
		}
		synchronized (this) {
			pings.add(String.valueOf(ex.getRequestHeaders().getFirst("talvetra")));
		}
		Stubs.send(ex, 200, "text/plain", "");
	}

	synchronized List<String> pings() {
		return new ArrayList<String>(pings);
	}
}
