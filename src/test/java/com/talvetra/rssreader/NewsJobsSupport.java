package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.MD5Utils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** Helpers of the news tests: the test's own feed server, the way to the tab screen, channels added as the import screens add them. */
final class NewsJobsSupport {

	private NewsJobsSupport() {
	}

	/**
	 * Serves src/test/resources/feeds/NAME for any path ending in /NAME on 127.0.0.1 (404 for
	 * others), with @BASE@ in text files replaced by the server's own http://127.0.0.1:port. Paths
	 * under /private/ need the Basic credentials reader:secret.
	 */
	static class FeedServer extends ExternalResource {
		HttpServer server;
		String base;
		/** Requests wait until this opens, so a test can see what the app shows while a task runs. */
		volatile CountDownLatch gate = new CountDownLatch(0);

		@Override
		protected void before() throws Exception {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			base = "http://127.0.0.1:" + server.getAddress().getPort();
			server.createContext("/", exchange -> {
				try {
					gate.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				String path = exchange.getRequestURI().getPath();
				if (path.contains("/private/") && !("Basic " + Base64.getEncoder().encodeToString("reader:secret".getBytes()))
						.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"feeds\"");
					exchange.sendResponseHeaders(401, -1);
					exchange.close();
					return;
				}
				InputStream in = NewsJobsSupport.class.getResourceAsStream("/feeds" + path.substring(path.lastIndexOf('/')));
				byte[] body = in == null ? new byte[0] : in.readAllBytes();
				if (!path.endsWith(".png"))
					body = new String(body, StandardCharsets.UTF_8).replace("@BASE@", base).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}

		@Override
		protected void after() {
			server.stop(0);
			AppTestSupport.newInstall();
		}

		String url(String name) {
			return base + "/feeds/" + name;
		}
	}

	/** The launcher chain to Main, which asks for the tab screen, on a card without the app's data (no channels of an earlier test). */
	static Main startMain() throws Exception {
		return AppTestSupport.startMain();
	}

	static MainTabActivity startTabs() throws Exception {
		return startNext(startMain(), MainTabActivity.class);
	}

	/** Sets the network the app sees: Wi-Fi, or none (null); Robolectric's default is a mobile network. */
	static void network(Integer type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Adds an RSS channel as ImportFeedUrlActivity does. */
	static RssChannel addChannel(String title, String url) {
		return addChannel(8, title, url);
	}

	/** Adds a channel of the type (8 RSS, 16 podcast) as ImportFeedUrlActivity does. */
	static RssChannel addChannel(int type, String title, String url) {
		RssChannel channel = new RssChannel();
		channel.setTitle(title);
		channel.setXmlURL(url);
		channel.setFilePath(MD5Utils.ConvertToMD5(FileUtils.makeFolderNameValid(title)));
		channel.setType(type | 512);
		Service service = ServiceAgent.getInstance().takeService(type);
		assertEquals(101, service.addChannelAction(channel));
		return channel;
	}

	/** The RSS tab once it shows the given number of channels (loaded as after an import), laid out so that rows exist. */
	static TabRss rssTab(MainTabActivity tabs, int rows) {
		TabRss tab = (TabRss) tabs.getLocalActivityManager().getActivity("RSS");
		tab.loadData();
		waitUntil(() -> tab.mChannelAdapter.getRecCount() == rows);
		layout(tab.findViewById(R.id.Rss_ListView));
		return tab;
	}

	static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** What the list view does on a long press of a row. */
	static void longPress(AdapterView<?> list, int position) {
		layout(list);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
				list.getAdapter().getItemId(position));
	}

	/** Taps the row of the channel with that title; the tab starts the channel screen with its extras. */
	static RssChannelActivity openChannel(TabCommon tab, String title) {
		ListView list = tab.findViewById(R.id.Rss_ListView);
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (title.equals(((RssChannel) list.getAdapter().getItem(i)).getTitle())) {
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				return startNext(tab, RssChannelActivity.class);
			}
		throw new AssertionError("no row " + title);
	}

	/** A user's pace: the screens take a second tap only 500 ms after the first. */
	static void pause() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Picks an options-menu entry, through its submenus, at a user's pace. */
	static void menu(Activity activity, int... path) {
		pause();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(path[0]);
		for (int i = 1; i < path.length; i++)
			item = item.getSubMenu().findItem(path[i]);
		activity.onOptionsItemSelected(item);
	}
}
