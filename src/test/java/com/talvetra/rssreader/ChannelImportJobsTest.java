package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.deleteTree;
import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talvetra.library.database.service.AuthManager;
import com.talvetra.rssreader.library.adapter.ChannelAdapter;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.stubs.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Adding channels from the RSS tab's "Add channel" menu (by feed URL, recommended, OPML URL, OPML
 * file) and exporting them to an OPML file. Feeds come from a local server with the test's own
 * files (src/test/resources/feeds/import; under /private/ only with ann:secret); the recommended
 * lists from the online stand-in.
 */
@RunWith(AppTestRunner.class)
public class ChannelImportJobsTest {

	private static final String ANN = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes());

	private HttpServer server;
	private String base;
	private final AtomicInteger signedIn = new AtomicInteger();
	private MainTabActivity tabs;
	private ActivityController<StartupActivity> startup;

	@Before
	public void serveFeeds() throws Exception {
		// The host's part: Robolectric's spinner shadow calls the selection listener at once on
		// setSelection, and the framework calls it again after layout; a device has only the
		// framework's call. This flag turns the shadow's call off (else a locale choice on the
		// recommended screen would start two list loads at once).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Stubs.start();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = new byte[0];
			int code = 404;
			if (path.startsWith("/private/") && !ANN.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"feeds\"");
				code = 401;
			} else {
				String name = path.substring(path.lastIndexOf('/'));
				try (InputStream in = getClass().getResourceAsStream("/feeds/import" + name)) {
					if (in != null) {
						body = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("@BASE@", base)
								.getBytes(StandardCharsets.UTF_8);
						code = 200;
						if (path.startsWith("/private/"))
							signedIn.incrementAndGet();
					}
				}
			}
			ex.getResponseHeaders().add("Content-Type", "text/xml");
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Ends the app as its Exit does (databases and task agent closed) and ends the launcher activity,
	 * whose statics tell a later start its state, so the next start begins as in a new process.
	 */
	@After
	public void stop() {
		exitApp();
		server.stop(0);
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private void exitApp() {
		if (tabs != null)
			((TabCommon) tabs.getLocalActivityManager().getActivity("RSS")).exit();
		if (startup != null)
			startup.pause().stop().destroy();
		tabs = null;
		startup = null;
	}

	/** A new install, with no data from an earlier test, started by the launcher up to the RSS tab. */
	private TabRss openRssTab() {
		AppTestSupport.newInstall();
		deleteTree(new File("sdcard"));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		this.startup = Robolectric.buildActivity(StartupActivity.class, launch).setup();
		StartupActivity startup = this.startup.get();
		click(startup, R.id.Button_Trial);
		waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		FirstUseActivity firstUse = startNext(startup, FirstUseActivity.class);
		((RadioButton) firstUse.findViewById(R.id.RadioButton4)).setChecked(true);
		click(firstUse, R.id.Button_Next);
		shadowOf(startup).receiveResult(shadowOf(startup).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		Main main = startNext(startup, Main.class);
		tabs = startNext(main, MainTabActivity.class);
		TabRss tab = (TabRss) tabs.getCurrentActivity();
		assertTrue("a new install lists no channel", listed(tab).isEmpty());
		return tab;
	}

	/** Picks an item of the activity's options menu (its submenus included), as the menu panel does. */
	private static void menu(Activity activity, int itemId) {
		// The activities answer false after handling an item, so the panel's answer says nothing.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
		waitUntil(() -> true);
	}

	private static <T extends Activity> T pick(TabCommon tab, int itemId, Class<T> next) {
		menu(tab, itemId);
		return startNext(tab, next);
	}

	/**
	 * Gives the tab the result of the activity it started, as the host does for an activity inside
	 * a tab screen: the tab screen hands it on by the tab's embedded id.
	 */
	private void returnTo(TabCommon tab, Activity done) {
		int requestCode = shadowOf(tab).getNextStartedActivityForResult().requestCode;
		ReflectionHelpers.callInstanceMethod(Activity.class, tabs, "dispatchActivityResult",
				ClassParameter.from(String.class, ReflectionHelpers.getField(tab, "mEmbeddedID")),
				ClassParameter.from(int.class, requestCode),
				ClassParameter.from(int.class, shadowOf(done).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(done).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		waitUntil(() -> true);
	}

	/** Taps a button, then lets time pass as between a user's taps (the screens ignore taps within 500 ms). */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/**
	 * Answers OK to the dialog on screen (the network confirmation on a mobile connection, say),
	 * once the screen under it has been drawn, as a user can only answer then.
	 */
	private static void confirm() {
		waitUntil(() -> true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
	}

	private static String latestTitle() {
		return shadowOf((Dialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	/** Lays out a window's views on a tall screen, as the host does before showing them. */
	private static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 8000);
		waitUntil(() -> true);
	}

	/** The channels that an import list offers, folder by folder. */
	private static List<String> offered(Activity activity, int listId) {
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(listId))
				.getExpandableListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				titles.add(((RssChannel) adapter.getChild(g, c)).getTitle());
		return titles;
	}

	/** Taps the row showing text in a list under root (laid out on a tall screen first). */
	private static void tap(View root, String text) {
		layout(root);
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertFalse("no row shows " + text, found.isEmpty());
		View row = found.get(0);
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		if (row.hasOnClickListeners())
			row.performClick();
		else {
			int position = list.getPositionForView(row);
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
		waitUntil(() -> true);
	}

	/** The channel titles that the tab lists (an empty list shows one row without a channel). */
	private static List<String> listed(TabCommon tab) {
		List<String> titles = ((ChannelAdapter) ((ListView) tab.findViewById(R.id.Rss_ListView)).getAdapter())
				.getTitleArrayList();
		titles.removeIf(t -> t == null);
		return titles;
	}

	private static List<String> tags(TabCommon tab) {
		Spinner spinner = (Spinner) tab.findViewById(R.id.Rss_Spinner_Folder);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			titles.add(((RssFolder) spinner.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	/** Picks a tag in the tab's tag spinner. */
	private void showTag(TabCommon tab, String tag) {
		((Spinner) tab.findViewById(R.id.Rss_Spinner_Folder)).setSelection(tags(tab).indexOf(tag));
		layout(tabs.getWindow().getDecorView());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** By feed URL up to the title and tag step; the network confirmation is answered. */
	private ImportFeedUrlActivity feedStep2(TabRss tab, String url) {
		ImportFeedUrlActivity add = pick(tab, 2012, ImportFeedUrlActivity.class);
		((EditText) add.findViewById(R.id.ImportOmlUrl_EditText_URL)).setText(url);
		click(add, R.id.ImportOmlUrl_Button_Ok);
		confirm();
		return add;
	}

	/** Subscribes the tab to the feed at url, as suggested (title and tag), and comes back to it. */
	private void subscribe(TabRss tab, String url) {
		ImportFeedUrlActivity add = feedStep2(tab, url);
		waitUntil(() -> add.findViewById(R.id.ImportOmlUrl_EditText_Title).getVisibility() == View.VISIBLE);
		click(add, R.id.ImportOmlUrl_Button_Ok);
		waitUntil(add::isFinishing);
		returnTo(tab, add);
	}

	@Test
	public void subscribeByFeedUrl() {
		TabRss tab = openRssTab();
		ImportFeedUrlActivity add = feedStep2(tab, base + "garden.xml");
		waitUntil(() -> add.findViewById(R.id.ImportOmlUrl_EditText_Title).getVisibility() == View.VISIBLE);
		assertEquals("Garden Diary", text(add, R.id.ImportOmlUrl_EditText_Title));
		assertTrue(((RadioButton) add.findViewById(R.id.RadioButton_Rss)).isChecked());
		click(add, R.id.ImportOmlUrl_Button_Ok);
		waitUntil(add::isFinishing);
		returnTo(tab, add);
		waitUntil(() -> listed(tab).equals(List.of("Garden Diary")));
		showTag(tab, tab.getString(R.string.IDS_FAVORITE));
		waitUntil(() -> listed(tab).isEmpty());
		showTag(tab, "root"); // the tag it was filed under
		waitUntil(() -> listed(tab).equals(List.of("Garden Diary")));
	}

	@Test
	public void sameFeedTwiceIsRefusedAsDuplicate() {
		TabRss tab = openRssTab();
		subscribe(tab, base + "garden.xml");

		ImportFeedUrlActivity again = feedStep2(tab, base + "garden.xml");
		waitUntil(() -> again.findViewById(R.id.ImportOmlUrl_EditText_Title).getVisibility() == View.VISIBLE);
		click(again, R.id.ImportOmlUrl_Button_Ok);
		waitUntil(() -> latestTitle().equals(again.getString(R.string.IDS_DLG_IMPORT_FEEDURL_SAME_URL)));
		assertFalse(again.isFinishing());
		waitUntil(() -> listed(tab).equals(List.of("Garden Diary")));
	}

	/** An empty URL, a missing feed and an OPML body all leave the user on the URL step. */
	@Test
	public void urlStepRefusesEmptyMissingAndOpml() {
		TabRss tab = openRssTab();
		ImportFeedUrlActivity add = pick(tab, 2012, ImportFeedUrlActivity.class);
		click(add, R.id.ImportOmlUrl_Button_Ok);
		assertEquals(add.getString(R.string.IDS_DLG_INPUT_CHANNEL_URL), latestTitle());

		String refused = add.getString(R.string.IDS_DLG_IMPORT_FEEDURL_STATIC_STATUS) + " : "
				+ add.getString(R.string.IDS_FEED_URL_FAILED);
		for (String file : new String[] { "none.xml", "list.opml" }) {
			((EditText) add.findViewById(R.id.ImportOmlUrl_EditText_URL)).setText(base + file);
			click(add, R.id.ImportOmlUrl_Button_Ok);
			confirm();
			waitUntil(() -> text(add, R.id.ImportOmlUrl_TextView_Status).equals(refused));
			assertEquals(View.GONE, add.findViewById(R.id.ImportOmlUrl_EditText_Title).getVisibility());
			// cleared, so the next round's message is its own
			((TextView) add.findViewById(R.id.ImportOmlUrl_TextView_Status)).setText("");
		}
	}

	/**
	 * An Atom feed is read as RSS; a feed with enclosures is typed Podcast, cannot be filed as RSS,
	 * and goes to the podcast tab.
	 */
	@Test
	public void atomIsReadAndEnclosuresMakeAPodcast() {
		TabRss tab = openRssTab();
		ImportFeedUrlActivity add = feedStep2(tab, base + "birds.atom");
		waitUntil(() -> add.findViewById(R.id.ImportOmlUrl_EditText_Title).getVisibility() == View.VISIBLE);
		assertEquals("Bird Calls", text(add, R.id.ImportOmlUrl_EditText_Title));
		assertTrue(((RadioButton) add.findViewById(R.id.RadioButton_Rss)).isChecked());
		click(add, R.id.ImportOmlUrl_Button_Cancel); // back to the URL step

		((EditText) add.findViewById(R.id.ImportOmlUrl_EditText_URL)).setText(base + "calls.xml");
		click(add, R.id.ImportOmlUrl_Button_Ok);
		confirm();
		waitUntil(() -> add.findViewById(R.id.ImportOmlUrl_EditText_Title).getVisibility() == View.VISIBLE);
		assertEquals("Bird Call Podcast", text(add, R.id.ImportOmlUrl_EditText_Title));
		assertTrue(((RadioButton) add.findViewById(R.id.RadioButton_Podcast)).isChecked());
		assertFalse(add.findViewById(R.id.RadioButton_Rss).isEnabled());
		click(add, R.id.ImportOmlUrl_Button_Ok);
		waitUntil(add::isFinishing);
		assertEquals(16, shadowOf(add).getResultIntent().getIntExtra("type", 0));
		returnTo(tab, add);
		assertTrue(listed(tab).isEmpty());
		tabs.getTabHost().setCurrentTab(1);
		TabPodcast podcasts = (TabPodcast) tabs.getCurrentActivity();
		waitUntil(() -> listed(podcasts).equals(List.of("Bird Call Podcast")));
	}

	/** A 401 asks for credentials; they are kept in Auth.db for the channel and used by its refresh. */
	@Test
	public void feedBehindBasicAuthAsksForCredentials() {
		TabRss tab = openRssTab();
		ImportFeedUrlActivity add = feedStep2(tab, base + "private/garden.xml");
		waitUntil(() -> latestTitle().equals(add.getString(R.string.IDS_NETWORK_HTTP_AUTH)));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.EditText_Username)).setText("ann");
		((EditText) prompt.findViewById(R.id.EditText_Password)).setText("secret");
		confirm();
		waitUntil(() -> add.findViewById(R.id.ImportOmlUrl_EditText_Title).getVisibility() == View.VISIBLE);
		click(add, R.id.ImportOmlUrl_Button_Ok);
		waitUntil(add::isFinishing);
		returnTo(tab, add);
		waitUntil(() -> listed(tab).contains("Garden Diary"));

		ArrayList<AuthInfo> kept = new ArrayList<AuthInfo>();
		AuthManager.getInstance().loadAllAuthInfoAction(kept);
		assertEquals(1, kept.size());
		assertEquals("ann", kept.get(0).getUsername());
		assertEquals(shadowOf(add).getResultIntent().getIntExtra("id", 0), kept.get(0).getChannelId());
		waitUntil(() -> signedIn.get() == 2); // the auto-refresh after the add signed in too
	}

	@Test
	public void addRecommendedChannels() {
		TabRss tab = openRssTab();
		ImportCommendActivity add = pick(tab, 2016, ImportCommendActivity.class);
		confirm();
		waitUntil(() -> add.findViewById(R.id.CBAutoRefresh).getVisibility() == View.VISIBLE);
		tap(add.getWindow().getDecorView(), "Tech Notes");
		click(add, R.id.Button_Ok);
		waitUntil(add::isFinishing);
		returnTo(tab, add);
		waitUntil(() -> listed(tab).equals(List.of("Tech Notes")));
		assertTrue(tags(tab).contains("Recommended channels,Science and technology")); // the OPML title, then the outline
	}

	/** The recommended list follows the locale chosen on the screen. */
	@Test
	public void recommendedListFollowsTheLocale() {
		TabRss tab = openRssTab();
		ImportCommendActivity add = pick(tab, 2016, ImportCommendActivity.class);
		confirm();
		waitUntil(() -> offered(add, R.id.ListView).equals(List.of("Lab Log", "Tech Notes")));
		((Spinner) add.findViewById(R.id.Spinner_Locale)).setSelection(5); // Chinese (Traditional), 1028
		layout(add.getWindow().getDecorView());
		waitUntil(() -> offered(add, R.id.ListView).equals(List.of("每日新聞")));
	}

	/** OPML from a URL: nothing ticked is refused; all ticked writes the channels and their folders. */
	@Test
	public void importOpmlFromUrl() {
		TabRss tab = openRssTab();
		ImportOpmlUrlActivity add = pick(tab, 2014, ImportOpmlUrlActivity.class);
		((EditText) add.findViewById(R.id.ImportOmlUrl_EditText_URL)).setText(base + "list.opml");
		click(add, R.id.Button_Ok);
		confirm();
		waitUntil(() -> offered(add, R.id.ListView1).equals(List.of("Garden Diary", "Bird Calls")));
		menu(add, Menu.FIRST + 1); // Select none
		click(add, R.id.Button_Ok);
		assertEquals(add.getString(R.string.IDS_DLG_IMPORT_NOT_SELECTED), latestTitle());
		menu(add, Menu.FIRST); // Select all
		click(add, R.id.Button_Ok);
		waitUntil(add::isFinishing);
		returnTo(tab, add);
		waitUntil(() -> listed(tab).size() == 2 && listed(tab).containsAll(List.of("Garden Diary", "Bird Calls")));
		assertTrue(tags(tab).containsAll(List.of("Friends' feeds,Home", "Friends' feeds,Nature")));
	}

	/** A folder of the test's own on the card, which the file browsers show under /sdcard (made as a device has it). */
	private File cardFolder() {
		File folder = new File("/sdcard", "import-export-" + server.getAddress().getPort());
		folder.mkdirs();
		return folder;
	}

	/** Import OPML file: the file browser picks the file from the card, the ticked channel is written. */
	@Test
	public void importOpmlFile() throws Exception {
		File folder = cardFolder();
		try (InputStream in = getClass().getResourceAsStream("/feeds/import/list.opml")) {
			Files.write(new File(folder, "friends.opml").toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("@BASE@", base).getBytes(StandardCharsets.UTF_8));
		}
		try {
			TabRss tab = openRssTab();
			ImportOpmlFileActivity add = pick(tab, 2017, ImportOpmlFileActivity.class);
			tap(add.getWindow().getDecorView(), folder.getName());
			tap(add.getWindow().getDecorView(), "friends.opml");
			click(add, R.id.Button_Ok);
			waitUntil(() -> offered(add, R.id.ListView1).equals(List.of("Garden Diary", "Bird Calls")));
			tap(add.getWindow().getDecorView(), "Friends' feeds,Nature"); // opens the second folder
			tap(add.getWindow().getDecorView(), "Bird Calls");
			click(add, R.id.Button_Ok);
			confirm(); // the auto-refresh after it asks before a mobile connection
			waitUntil(add::isFinishing);
			returnTo(tab, add);
			waitUntil(() -> listed(tab).equals(List.of("Bird Calls")));
			assertTrue(tags(tab).contains("Friends' feeds,Nature"));
		} finally {
			deleteTree(folder);
		}
	}

	/**
	 * Export OPML writes the ticked channels by folder to a file in the folder picked on the card;
	 * importing that file on a new install gives them back.
	 */
	@Test
	public void exportOpmlFileAndImportItBack() throws Exception {
		File folder = cardFolder();
		try {
			TabRss tab = openRssTab();
			subscribe(tab, base + "garden.xml");

			ExportToOpmlFileActivity export = pick(tab, 1025, ExportToOpmlFileActivity.class);
			assertEquals(List.of("Garden Diary"), offered(export, R.id.ListView1));
			menu(export, 0); // Select all
			((EditText) export.findViewById(R.id.ExportFileName)).setText("mine");
			click(export, R.id.OkBtn);
			AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
			tap(picker.getWindow().getDecorView(), folder.getName());
			confirm();
			assertTrue(export.isFinishing());
			File file = new File(folder, "mine.xml");
			assertEquals(file.getPath(), shadowOf(export).getResultIntent().getStringExtra("result"));

			exitApp();
			TabRss fresh = openRssTab();
			ImportOpmlFileActivity back = pick(fresh, 2017, ImportOpmlFileActivity.class);
			tap(back.getWindow().getDecorView(), folder.getName());
			tap(back.getWindow().getDecorView(), "mine.xml");
			click(back, R.id.Button_Ok);
			waitUntil(() -> offered(back, R.id.ListView1).equals(List.of("Garden Diary")));
			menu(back, Menu.FIRST); // Select all
			click(back, R.id.Button_Ok);
			confirm();
			waitUntil(back::isFinishing);
			returnTo(fresh, back);
			waitUntil(() -> listed(fresh).equals(List.of("Garden Diary")));
			// its folder came back too, under the export's title
			assertTrue(tags(fresh).contains("talveTra," + fresh.getString(R.string.IDS_UNCLASSIFIED)));
		} finally {
			deleteTree(folder);
		}
	}
}
