package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static com.talvetra.rssreader.OnlineAccountJobsTest.dialog;
import static com.talvetra.rssreader.OnlineAccountJobsTest.folder;
import static com.talvetra.rssreader.OnlineAccountJobsTest.login;
import static com.talvetra.rssreader.OnlineAccountJobsTest.menu;
import static com.talvetra.rssreader.OnlineAccountJobsTest.returnResult;
import static com.talvetra.rssreader.OnlineAccountJobsTest.signUp;
import static com.talvetra.rssreader.OnlineAccountJobsTest.startTabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.subclass.GoogleFeedSearch;
import com.talvetra.stubs.Stubs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Add channel → Google feed search, and Add channel → Google Reader (ClientLogin and the
 * subscription list from the Google stand-in, GoogleStub).
 */
@RunWith(AppTestRunner.class)
public class GoogleImportJobsTest {

	@After
	public void closeApp() {
		OnlineAccountJobsTest.closeLauncher();
	}

	@Test
	public void feedSearchWritesTheTickedResultsIntoAFolderNamedAfterTheQuery() throws Exception {
		MainTabActivity tabs = startTabs();
		String query = "q" + System.nanoTime() + " \"news\"";
		ImportGoogleFeedSearchActivity search = startSearch(tabs);
		WebView page = search(search, query);
		assertTrue("the page gets the query escaped for its script",
				shadowOf(page).getLastLoadDataWithBaseURL().data.contains(query.replace("\"", "\\u0022")));

		// Robolectric's WebView runs no script: the test does the page's part and hands each result
		// to the bridge, on a thread of its own as the page's script would.
		answer(page, "http://a.example/", "http://www.feedhub.example/feeds/a.xml", "<b>A</b> news",
				"http://b.example/", "http://www.feedhub.example/feeds/b.xml", "B news",
				"http://c.example/", "", "C without a feed");
		ListView list = (ListView) search.findViewById(R.id.ListView1);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		shadowOf(list).performItemClick(0);
		((CheckBox) search.findViewById(R.id.CBAutoRefresh)).setChecked(false);
		search.findViewById(R.id.Button_Ok).performClick();
		waitUntil(search::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		returnResult(tabs, search);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(search.getString(R.string.IDS_CHANNEL_INSERT_SUCCESS)));

		RssFolder folder = folder(8, query);
		assertEquals("only the ticked result", 1, folder.getChannelCount());
		assertEquals("A news", folder.getChannelByIndex(0).getTitle());
		assertEquals("http://www.feedhub.example/feeds/a.xml", folder.getChannelByIndex(0).getXmlURL());
	}

	@Test
	public void feedSearchIgnoresABlankQueryAndWritesNothingWithoutATick() throws Exception {
		MainTabActivity tabs = startTabs();
		ImportGoogleFeedSearchActivity search = startSearch(tabs);
		WebView page = (WebView) search.findViewById(R.id.WebView1);
		int dialogs = ShadowAlertDialog.getShownDialogs().size();
		((EditText) search.findViewById(R.id.EditText_Search)).setText("   ");
		search.findViewById(R.id.Button_Search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a blank query asks nothing", dialogs, ShadowAlertDialog.getShownDialogs().size());
		assertNull("and loads nothing", shadowOf(page).getLastLoadDataWithBaseURL());

		search(search, "nothing" + System.nanoTime());
		answer(page);
		ListView list = (ListView) search.findViewById(R.id.ListView1);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		search.findViewById(R.id.Button_Ok).performClick();
		dialog(R.string.IDS_DLG_IMPORT_NOT_SELECTED);
		assertFalse("the empty-result row cannot be ticked", search.isFinishing());
	}

	@Test
	public void readerImportWritesTheSubscriptions() throws Exception {
		MainTabActivity tabs = startTabs();
		String user = "g" + System.nanoTime();
		Stubs.setReaderSubscriptions("<?xml version=\"1.0\" encoding=\"UTF-8\"?><opml version=\"1.0\"><head><title>"
				+ user + "</title></head><body><outline title=\"Tech\" text=\"Tech\">"
				+ "<outline text=\"One\" type=\"rss\" xmlUrl=\"http://www.feedhub.example/feeds/tech.xml\" htmlUrl=\"http://one.example/\"/>"
				+ "<outline text=\"Two\" type=\"rss\" xmlUrl=\"http://www.feedhub.example/feeds/science.xml\"/></outline>"
				+ "</body></opml>");
		ImportGoogleReaderActivity reader = startReader(tabs);
		login(user, "pw");
		confirmNetwork();
		waitUntil(() -> reader.findViewById(R.id.CBAutoRefresh).getVisibility() == View.VISIBLE);
		menu(reader, Menu.FIRST);
		((CheckBox) reader.findViewById(R.id.CBAutoRefresh)).setChecked(false);
		reader.findViewById(R.id.Button_Ok).performClick();
		waitUntil(reader::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		returnResult(tabs, reader);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(reader.getString(R.string.IDS_CHANNEL_INSERT_SUCCESS)));

		RssFolder folder = folder(8, user + ",Tech");
		assertEquals(2, folder.getChannelCount());
		assertEquals("http://www.feedhub.example/feeds/tech.xml", folder.getChannelByIndex(0).getXmlURL());
	}

	@Test
	public void readerAsksAgainForAnEmptyNameOrARefusedLoginAndThenReusesTheStoredOne() throws Exception {
		MainTabActivity tabs = startTabs();
		String user = "h" + System.nanoTime();
		signUp("https://www.google.com/accounts/ClientLogin", "accountType=HOSTED_OR_GOOGLE&Email=" + user + "&Passwd=right&service=reader");
		Stubs.setReaderSubscriptions("<opml version=\"1.0\"><head><title>S</title></head><body><outline title=\"F\">"
				+ "<outline text=\"T\" type=\"rss\" xmlUrl=\"http://www.feedhub.example/feeds/talk.xml\"/></outline></body></opml>");
		ImportGoogleReaderActivity reader = startReader(tabs);
		login("", "right");
		dialog(R.string.IDS_DLG_IMPORT_GOOGLE_READER_INPUT_USERNAME).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		login(user, "wrong");
		confirmNetwork();
		dialog(R.string.IDS_DLG_IMPORT_GOOGLE_READER_AUTH_FAILED).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		login(user, "right");
		confirmNetwork();
		waitUntil(() -> reader.findViewById(R.id.CBAutoRefresh).getVisibility() == View.VISIBLE);
		reader.findViewById(R.id.Button_Cancel).performClick();
		returnResult(tabs, reader);
		assertEquals(3, accountDialogs());

		ImportGoogleReaderActivity again = startReader(tabs);
		confirmNetwork();
		waitUntil(() -> again.findViewById(R.id.CBAutoRefresh).getVisibility() == View.VISIBLE);
		assertEquals("the stored login is used without asking", 3, accountDialogs());
	}

	private static long accountDialogs() {
		String title = RuntimeEnvironment.getApplication().getString(R.string.IDS_MISC_AUTHINFO);
		return ShadowAlertDialog.getShownDialogs().stream()
				.filter(d -> String.valueOf(shadowOf((AlertDialog) d).getTitle()).equals(title)).count();
	}

	private static ImportGoogleFeedSearchActivity startSearch(MainTabActivity tabs) {
		tabs.getTabHost().setCurrentTabByTag("RSS");
		menu(tabs.getCurrentActivity(), 2018);
		return startNext(tabs, ImportGoogleFeedSearchActivity.class);
	}

	/** Types the query, presses search and confirms the network prompt; returns the hidden page. */
	private static WebView search(ImportGoogleFeedSearchActivity search, String query) {
		((EditText) search.findViewById(R.id.EditText_Search)).setText(query);
		search.findViewById(R.id.Button_Search).performClick();
		confirmNetwork();
		WebView page = (WebView) search.findViewById(R.id.WebView1);
		waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		return page;
	}

	/** The page's script: addFeed(htmlUrl, xmlUrl, title, description) for each result, then finish(). */
	private static void answer(WebView page, String... results) throws InterruptedException {
		GoogleFeedSearch bridge = (GoogleFeedSearch) shadowOf(page).getJavascriptInterface("GoogleFeedSearch");
		Thread script = new Thread(() -> {
			for (int i = 0; i < results.length; i += 3)
				bridge.addFeed(results[i], results[i + 1], results[i + 2], "about " + results[i + 2]);
			bridge.finish();
		});
		script.start();
		script.join();
	}

	private static ImportGoogleReaderActivity startReader(MainTabActivity tabs) {
		tabs.getTabHost().setCurrentTabByTag("RSS");
		menu(tabs.getCurrentActivity(), 2015);
		return startNext(tabs, ImportGoogleReaderActivity.class);
	}

	private static void confirmNetwork() {
		dialog(R.string.IDS_NETWORK_CONNECT_CONFIRM).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
