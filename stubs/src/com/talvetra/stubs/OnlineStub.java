package com.talvetra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Stands in for the vendor's online service: OnlineCommand's host www.feedhub.example and the
 * member host that findServiceUrl names, www.feedreader.example (http, and https for login).
 * POST /remoting/*.cmd answers <response version="1.0"><type>INFO|WARN|ERROR</type><message/>
 * <result/></response> as CmdResponse parses it. Sign-in is plain: login gives any account a
 * session cookie (an account's first login sets its password; a later one with another password
 * is refused with WARN); checkAuthStatus and the other commands read it; logout ends it. exportOpml keeps
 * each uploaded OPML per account and folder type, findRestorableFolders lists them and restoreOpml
 * gives one back. The find*Channel / find*Podcast commands list the OPML files of stubs/data per
 * locale (lists.txt); those OPML files and the feeds they name are served here too (/opml/, /feeds/,
 * with one second of silent WAV for each /feeds/media/*.wav enclosure). /share/mshare.jsp answers a
 * page built from its parameters.
 */
class OnlineStub implements HttpHandler {
	static final String MEMBER_HOST = "www.feedreader.example";

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** account -> password of its first login */
	private final Map<String, String> passwords = new HashMap<String, String>();
	/** session id -> account */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** uploaded OPMLs: id, account, folder type, title, OPML document */
	private final List<String[]> backups = new ArrayList<String[]>();

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/remoting/") && path.endsWith(".cmd")) {
			command(ex, path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
		} else if (path.equals("/share/mshare.jsp")) {
			share(ex);
		} else if (path.matches("/feeds/media/[\\w.-]+\\.wav")) {
			Stubs.send(ex, 200, "audio/x-wav", silence());
		} else if (path.matches("/(opml|feeds)/[\\w.-]+") && Files.isRegularFile(Stubs.data(path.substring(1)))) {
			Stubs.send(ex, 200, "text/xml; charset=UTF-8", Files.readAllBytes(Stubs.data(path.substring(1))));
		} else {
			Stubs.send(ex, 404, "text/plain", "not found: " + path);
		}
	}

	private void command(HttpExchange ex, String name) throws IOException {
		Map<String, String> params;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			params = multipart(ex, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		} else {
			params = Stubs.form(ex, "UTF-8");
		}
		String account;
		synchronized (this) {
			account = sessions.get(String.valueOf(Stubs.cookie(ex, "session")));
		}
		switch (name) {
		case "login":
			login(ex, params.get("account"), String.valueOf(params.get("password")));
			break;
		case "checkAuthStatus":
			reply(ex, account == null ? "WARN" : "INFO", account == null ? "Not signed in." : "Signed in as " + account + ".", "");
			break;
		case "logout":
			synchronized (this) {
				sessions.remove(String.valueOf(Stubs.cookie(ex, "session")));
			}
			reply(ex, "INFO", "Signed out.", "");
			break;
		case "findServiceUrl":
			reply(ex, "INFO", "", "<service><memberSvcUrl>" + MEMBER_HOST + "</memberSvcUrl></service>");
			break;
		case "exportOpml":
		case "findRestorableFolders":
		case "restoreOpml":
			if (account == null) {
				reply(ex, "WARN", "Not signed in.", "");
			} else if (name.equals("exportOpml")) {
				export(ex, account, params.get("folderType"), params.get("content"));
			} else if (name.equals("findRestorableFolders")) {
				folders(ex, account, String.valueOf(params.get("folderType")));
			} else {
				restore(ex, account, params.get("folderId"), params.get("folderType"));
			}
			break;
		case "findDefaultChannel":
		case "findDefaultPodcast":
		case "findResCenterChannel":
		case "findMedCenterPodcast":
			lists(ex, name, String.valueOf(params.get("localeId")));
			break;
		default:
			Stubs.send(ex, 404, "text/plain", "unknown command: " + name);
		}
	}

	private void login(HttpExchange ex, String account, String password) throws IOException {
		if (account == null || account.trim().isEmpty()) {
			reply(ex, "WARN", "Account is empty.", "");
			return;
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		synchronized (this) {
			if (!passwords.computeIfAbsent(account, a -> password).equals(password)) {
				reply(ex, "WARN", "Wrong password.", "");
				return;
			}
			sessions.put(session, account);
		}
		ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
		reply(ex, "INFO", "Signed in as " + account + ".", "");
	}

	private void export(HttpExchange ex, String account, String folderType, String opml) throws IOException {
		String doc;
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(opml.getBytes(StandardCharsets.UTF_8)));
			if (folderType == null || folderType.isEmpty() || !d.getDocumentElement().getTagName().equals("opml")) {
				throw new IllegalArgumentException();
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(d.getDocumentElement()), new StreamResult(w));
			doc = w.toString();
		} catch (Exception e) {
			reply(ex, "ERROR", "No OPML file or folder type in the upload.", "");
			return;
		}
		String title = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		synchronized (this) {
			backups.add(new String[] { String.valueOf(backups.size() + 1), account, folderType, title, doc });
		}
		reply(ex, "INFO", "Saved.", "");
	}

	/** The account's uploads whose folder type starts with the asked one (Channel: Channel_Mobile), newest first. */
	private synchronized void folders(HttpExchange ex, String account, String folderType) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int i = backups.size() - 1; i >= 0; i--) {
			String[] f = backups.get(i);
			if (f[1].equals(account) && f[2].startsWith(folderType)) {
				b.append("<folder><id>").append(f[0]).append("</id><name>").append(Stubs.xml(f[2]))
						.append("</name><title>").append(f[3]).append("</title></folder>");
			}
		}
		reply(ex, "INFO", "", b.toString());
	}

	synchronized List<String> backups(String account, String folderType) {
		List<String> docs = new ArrayList<String>();
		for (String[] f : backups) {
			if (f[1].equals(account) && f[2].equals(folderType)) {
				docs.add(f[4]);
			}
		}
		return docs;
	}

	private synchronized void restore(HttpExchange ex, String account, String id, String folderType) throws IOException {
		for (String[] f : backups) {
			if (f[0].equals(id) && f[1].equals(account) && f[2].equals(folderType)) {
				reply(ex, "INFO", "", f[4]);
				return;
			}
		}
		reply(ex, "ERROR", "No such folder.", "");
	}

	/** lists.txt lines of the command for the locale ("all": every locale; none: the 1033 ones). */
	private void lists(HttpExchange ex, String command, String localeId) throws IOException {
		List<String[]> found = new ArrayList<String[]>();
		for (String fallback : new String[] { localeId, "1033" }) {
			for (String line : Files.readAllLines(Stubs.data("lists.txt"), StandardCharsets.UTF_8)) {
				String[] l = line.trim().split("\\s+");
				if (l.length == 3 && l[0].equals(command) && (fallback.equals("all") || l[1].equals(fallback))) {
					found.add(l);
				}
			}
			if (!found.isEmpty()) {
				break;
			}
		}
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
		StringBuilder b = new StringBuilder("<opml_list>");
		for (String[] l : found) {
			b.append("<opml localeId=\"").append(l[1]).append("\"><url>http://").append(Stubs.xml(host)).append("/opml/")
					.append(l[2]).append("</url><title>").append(Stubs.xml(title(Stubs.data("opml/" + l[2]))))
					.append("</title></opml>");
		}
		reply(ex, "INFO", "", b.append("</opml_list>").toString());
	}

	private static String title(Path opml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(opml.toFile())
					.getElementsByTagName("title").item(0).getTextContent();
		} catch (Exception e) {
			return opml.getFileName().toString();
		}
	}

	private void share(HttpExchange ex) throws IOException {
		Map<String, String> q = Stubs.query(ex);
		String title = Stubs.xml(String.valueOf(q.getOrDefault("title", "")));
		String url = Stubs.xml(String.valueOf(q.getOrDefault("url", "")));
		Stubs.send(ex, 200, "text/html", "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
				+ "<h1>" + title + "</h1><p>" + Stubs.xml(String.valueOf(q.getOrDefault("description", ""))) + "</p>"
				+ "<p><a href=\"" + url + "\">" + url + "</a></p>"
				+ "<p>" + Stubs.xml(String.valueOf(q.getOrDefault("mediaType", ""))) + " shared from "
				+ Stubs.xml(String.valueOf(q.getOrDefault("from", ""))) + "</p></body></html>");
	}

	private static void reply(HttpExchange ex, String type, String message, String result) throws IOException {
		Stubs.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response version=\"1.0\"><type>" + type
				+ "</type><message>" + Stubs.xml(message) + "</message><result>" + result + "</result></response>");
	}

	/** Parts of a multipart/form-data body by name; the end marker may lack its last dash (ExportOpmlCmd). */
	private static Map<String, String> multipart(HttpExchange ex, String boundary) throws IOException {
		Map<String, String> parts = new HashMap<String, String>();
		String body = new String(Stubs.body(ex), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher m = NAME.matcher(split < 0 ? "" : part.substring(0, split));
			if (part.startsWith("\r\n") && m.find()) {
				String value = part.substring(split + 4);
				if (value.endsWith("\r\n")) {
					value = value.substring(0, value.length() - 2);
				}
				parts.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return parts;
	}

	/** One second of silence: 8 kHz, 16-bit mono WAV. */
	private static byte[] silence() {
		byte[] wav = new byte[44 + 16000];
		String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
		int[] at = { 0, 8, 12, 36 };
		for (int i = 0; i < 4; i++) {
			System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, wav, at[i], 4);
		}
		int[][] fields = { { 4, 36 + 16000, 4 }, { 16, 16, 4 }, { 20, 1, 2 }, { 22, 1, 2 }, { 24, 8000, 4 },
				{ 28, 16000, 4 }, { 32, 2, 2 }, { 34, 16, 2 }, { 40, 16000, 4 } };
		for (int[] f : fields) {
			for (int i = 0; i < f[2]; i++) {
				wav[f[0] + i] = (byte) (f[1] >> (8 * i));
			}
		}
		return wav;
	}
}
