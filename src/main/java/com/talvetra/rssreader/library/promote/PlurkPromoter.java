/*
 * Posts feed items to Plurk over its HTTP API using one HttpClient per instance. login sends the
 * credentials and sets mIsLogin from the JSON reply. promote sends the message only once login has
 * succeeded. parseResult treats a reply without an "error_text" key as success, and otherwise
 * stores that text for getResult.
 */
package com.talvetra.rssreader.library.promote;

import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PlurkPromoter extends BasePromoter {

	protected static String API_KEY = "YOUR_PLURK_API_KEY";

	protected HttpClient httpclient = new DefaultHttpClient();

	/**
	 * Builds an API address from a path. For example, getApiUri("/Users/login", true) gives the
	 * https form, and false gives plain http.
	 */
	public static String getApiUri(String apiUri, boolean https) {
		return https ? "https://www.plurk.com/API" + apiUri
				: "http://www.plurk.com/API" + apiUri;
	}

	/**
	 * Reads the whole response body and parses it as JSON. If the body has "error_text", that text
	 * goes to mResult and the method returns false. If the key is missing, getString throws and
	 * the method returns true. A missing or empty body leaves result as "", and the JSONObject
	 * constructor then throws out of this method.
	 */
	private boolean parseResult(HttpResponse response) throws Exception {

		// 取得網頁原始碼
		HttpEntity resEntity = response.getEntity();
		String result = "";
		if (resEntity != null) {
			// 取得HTTP回應訊息的HTTP內文
			char[] buffer = new char[2048];
			// 取得輸入資料流
			BufferedReader in = new BufferedReader(new InputStreamReader(
					resEntity.getContent()));

			try {
				int len;
				StringBuffer buf = new StringBuffer();
				while ((len = in.read(buffer)) != -1) {
					// Only the first len characters are taken, because the buffer still holds
					// characters from earlier, longer reads.
					buf.append(String.valueOf(buffer)
							.substring(0, len));
				}
				result = buf.toString();
			} finally {
				in.close();
			}
		}

		JSONObject json = new JSONObject(result);

		boolean ret = false;

		try {
			mResult = json.getString("error_text");
		} catch (JSONException e) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Replaces each key in the map (only "," here) before encoding. Keys go through replaceAll, so
	 * they are read as regular expressions. The one-argument URLEncoder.encode uses the platform
	 * default charset, whereas login passes UTF-8.
	 */
	public String URLencoding(String source) throws UnsupportedEncodingException {
		Map<String, String> excodehMap = new HashMap<String, String>();
		excodehMap.put(",", "%2C");
		String ret = source;
		Set<String> keySet = excodehMap.keySet();
		Iterator<String> iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			ret = ret.replaceAll(key, excodehMap.get(key));
		}
		return URLEncoder.encode(ret);
	}

	@Override
	public String getPromoteMessage(RssNews news) {
		StringBuffer buffer = new StringBuffer();

		// RSS news items, and items without an enclosure, link to their HTML page; other items
		// link to their enclosure. Either way the text is "url (title)" plus a newline.
		if (news.getType() == RssType.RT_RSS_NEWS
				|| news.getEnclosureURL() == null || news.getEnclosureURL().equals("")) {
			buffer.append(news.getHtmlURL()).append(" (")
					.append(news.getTitle()).append(")\n");
		} else {
			buffer.append(news.getEnclosureURL()).append(" (")
					.append(news.getTitle()).append(")\n");
		}

		return buffer.toString();
	}

	@Override
	public String getResult() {
		return mResult;
	}

	@Override
	public boolean login(String id, String password) throws Exception {
		// Credentials go as URL-encoded query parameters over https. no_data=1 is sent along with
		// them, and success is judged only by the absence of error_text in the reply.
		HttpGet httpget = new HttpGet(getApiUri(
				"/Users/login?api_key=" + API_KEY + "&username=" + URLEncoder.encode(id, "UTF-8") + "&password="
				+ URLEncoder.encode(password, "UTF-8") + "&no_data=1", true));

		HttpResponse response = httpclient.execute(httpget);
		mIsLogin = parseResult(response);
		return mIsLogin;
	}

	@Override
	public boolean promote(String message) throws Exception {
		// Posting is refused until a login on this instance has returned true.
		if (!mIsLogin) {
			return false;
		}

		HttpGet httpget = null;
		// The post request uses the http form of the address, unlike login.
		httpget = new HttpGet(getApiUri(
				"/Timeline/plurkAdd?api_key=" + API_KEY + "&content="
				+ URLencoding(message) + "&qualifier=shares&lang=tr_ch", false));

		HttpResponse response = httpclient.execute(httpget);

		boolean ret = parseResult(response);

		return ret;
	}

	@Override
	public void release() {
		// Shuts down the connection manager of the client created with this instance. That client
		// is not meant to send requests after this call.
		httpclient.getConnectionManager().shutdown();
	}
}
