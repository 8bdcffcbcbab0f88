package com.talvetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stands in for the registration (licence) server that AppRegister posts to:
 * POST https://reg.vendor.example/clientreg/membermailact.jsp. A licence server is not had here, so
 * it always refuses: 200 with the status code "x010" (licence key not valid), the first token that
 * AppRegister reads; only "x000" would register.
 */
class RegisterStub implements HttpHandler {
	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/clientreg/membermailact.jsp")) {
			Stubs.send(ex, 404, "text/plain", "not found");
			return;
		}
		Stubs.body(ex);
		Stubs.send(ex, 200, "text/plain", "x010");
	}
}
