package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskitem.bgTask.ChannelRefreshTaskItem;
import com.talvetra.rssreader.library.model.RssChannel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Drives the watch and library jobs as a user does: the launcher chain, tabs, menus, list rows and dialogs. */
final class WatchLibraryDrive {

	private static ActivityController<StartupActivity> startupController;
	private static Intent mainIntent;

	private WatchLibraryDrive() {
	}

	/** A fresh install with no data left from an earlier test, then the launcher through the trial gate to the tabs. */
	static MainTabActivity startTabs() throws Exception {
		return startTabs(() -> {
		});
	}

	/** As startTabs(), with data the user had before this start (run once the databases are set up). */
	static MainTabActivity startTabs(Runnable before) throws Exception {
		Main main = AppTestSupport.startMain();
		startupController = AppTestSupport.launcher;
		mainIntent = AppTestSupport.mainIntent;
		before.run();
		return startNext(main, MainTabActivity.class);
	}

	/**
	 * The user's RSS subscription to the feed, stored and refreshed as the app does when it subscribes
	 * (ImportFeedUrlActivity with its refresh box checked); waits until the feed's items are stored.
	 */
	static RssChannel subscribe(String title, String url, int items) {
		RssChannel channel = new RssChannel();
		channel.setTitle(title);
		channel.setXmlURL(url);
		channel.setType(520);
		assertEquals(101, ServiceAgent.getInstance().takeService(8).addChannelAction(channel));
		ChannelRefreshTaskItem task = new ChannelRefreshTaskItem("Channel Refresh", 80, 0);
		task.setItem(channel);
		task.setTargetType(8);
		task.startProcess();
		waitUntil(() -> ServiceAgent.getInstance().takeService(8).queryItemsCountAction(channel) == items);
		return channel;
	}

	/** An RSS 2.0 feed whose items have the titles, the links and descriptions made from the titles. */
	static String feed(String[] titles, String[] links) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < titles.length; i++)
			items.append("<item><title>").append(titles[i]).append("</title><link>").append(links[i])
					.append("</link><description>").append(titles[i]).append(" story</description></item>");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"2.0\"><channel><title>Daily</title>"
				+ "<link>http://news.example/</link><description>d</description>" + items + "</channel></rss>";
	}

	/**
	 * Ends the app as its Exit menu does (databases and task agent released), then the startup screen
	 * gets Main's end and is destroyed, so the next test starts the app anew.
	 */
	static void exit(TabCommon tab) {
		// the refresh, research and save workers first end their work, which would otherwise go on in the next test
		waitUntil(() -> !MyTaskAgent.getInstance().isProcessing(20480) && !MyTaskAgent.getInstance().isProcessing(24576));
		tab.exit();
		shadowOf(startupController.get()).receiveResult(mainIntent, Activity.RESULT_CANCELED, null);
		startupController.pause().stop().destroy();
	}

	/**
	 * Shows the tab and gives its activity. The host's part: on a device LocalActivityManager makes the
	 * tab screen each tab activity's parent; Robolectric's ShadowActivity answers getParent() from a
	 * field of its own that stays null, so the parent is given to it here, as soon as the tab host has
	 * made the activity and before any message (a broadcast, say) reaches it.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(MainTabActivity tabs, String tag) {
		tabs.getTabHost().setCurrentTabByTag(tag);
		for (String each : new String[] { "RSS", "PODCAST", "WATCH", "PLAYLIST", "LIBRARY" })
			if (tabs.getLocalActivityManager().getActivity(each) != null)
				shadowOf(tabs.getLocalActivityManager().getActivity(each)).setParent(tabs);
		return (T) tabs.getLocalActivityManager().getActivity(tag);
	}

	/** Builds the activity's options menu as the window does and selects the item with that id (also in a sub menu). */
	static void menu(Activity activity, int id) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("menu item " + id, item);
		assertTrue("menu item " + id + " visible", item.isVisible());
		activity.onOptionsItemSelected(item);
	}

	/** The row view that the list's adapter gives for the position, as the list shows it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	static void longClick(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, list.getAdapter().getItemId(position));
	}

	/** A user's pause between two taps: the app ignores a second tap within 500 ms. */
	static void pause() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogTitle() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Gives the caller the result that the started activity finished with, as the host does. */
	static void returnResult(Activity caller, Intent started, Activity finished) {
		assertTrue("not finished; last dialog: " + dialogTitle(), finished.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** A local web server for the test's own files: path to bytes; the content type follows the extension. */
	static final class Site {
		final Map<String, byte[]> files = new ConcurrentHashMap<>();
		final HttpServer server;

		Site() throws Exception {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				byte[] body = files.get(exchange.getRequestURI().getPath());
				String path = exchange.getRequestURI().getPath();
				exchange.getResponseHeaders().add("Content-Type", path.endsWith(".css") ? "text/css"
						: path.endsWith(".png") ? "image/png" : path.endsWith(".xml") ? "application/rss+xml" : "text/html; charset=utf-8");
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null)
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				exchange.close();
			});
			server.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		void put(String path, String text) {
			files.put(path, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}

		void stop() {
			server.stop(0);
		}
	}
}
