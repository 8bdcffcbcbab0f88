package com.talvetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for Google's ClientLogin and Reader subscriptions as ImportGoogleReaderActivity uses
 * them. POST https://www.google.com/accounts/ClientLogin (form Email, Passwd, ...) is a plain
 * sign-in: any non-empty Email gets a token, answered as "Auth=<token>"; an Email's first sign-in
 * sets its Passwd, and a later one with another Passwd is refused (403 Error=BadAuthentication). GET
 * https://www.google.com/reader/public/subscriptions/ with "Authorization: GoogleLogin auth=<token>"
 * answers the OPML given with Stubs.setReaderSubscriptions (404 while none is given; 401 for an
 * unknown token). GET http://www.google.com/uds/GfindFeeds?q=<query>&callback=<name> is the feed
 * search that res/raw/google_feed_search.html asks: it answers <name>({"responseData":{"entries":
 * [{"url","title","contentSnippet","link"}]}}) with each feed of stubs/data/feeds whose title or
 * description holds every word of the query, the words in <b> in the title.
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
		} else if (path.equals("/uds/GfindFeeds")) {
			Map<String, String> query = Stubs.query(ex);
			String answer = "{\"responseData\":{\"query\":" + Stubs.json(query.getOrDefault("q", ""))
					+ ",\"entries\":[" + findFeeds(query.getOrDefault("q", "")) + "]},\"responseDetails\":null,\"responseStatus\":200}";
			String callback = query.getOrDefault("callback", "");
			Stubs.send(ex, 200, "text/javascript", callback.matches("[\\w.]+") ? callback + "(" + answer + ");" : answer);
		} else {
			Stubs.send(ex, 404, "text/plain", "not found");
		}
	}

	/** The find entries, as JSON, of the feeds whose title or description holds each word of the query. */
	private static String findFeeds(String query) throws IOException {
		StringBuilder entries = new StringBuilder();
		List<String> words = query.trim().isEmpty() ? Collections.emptyList() : Arrays.asList(query.trim().split("\\s+"));
		String bold = "(?i)(" + words.stream().map(Pattern::quote).collect(Collectors.joining("|")) + ")";
		try (Stream<Path> feeds = Files.list(Stubs.data("feeds"))) {
			for (Path feed : (Iterable<Path>) feeds.sorted()::iterator) {
				Element channel;
				try {
					channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed.toFile())
							.getElementsByTagName("channel").item(0);
				} catch (Exception e) {
					continue;
				}
				if (channel == null)
					continue;
				String title = child(channel, "title"), description = child(channel, "description");
				String text = (title + "\n" + description).toLowerCase();
				boolean found = !words.isEmpty();
				for (String word : words)
					found &= text.contains(word.toLowerCase());
				if (found) {
					entries.append(entries.length() == 0 ? "" : ",").append("{\"url\":")
							.append(Stubs.json("http://www.feedreader.example/feeds/" + feed.getFileName()))
							.append(",\"title\":").append(Stubs.json(title.replaceAll(bold, "<b>$1</b>"))).append(",\"contentSnippet\":")
							.append(Stubs.json(description)).append(",\"link\":").append(Stubs.json(child(channel, "link"))).append('}');
				}
			}
		}
		return entries.toString();
	}

	/** The text of the element's first child of that name, or "". */
	private static String child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (name.equals(n.getNodeName()))
				return n.getTextContent().trim();
		return "";
	}

	synchronized void setSubscriptions(String opml) {
		subscriptions = opml;
	}
}
