package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/**
 * Helpers for the jobs of the RSS tab: the way in through the launcher, channels put in the DB as
 * the app's import and refresh paths do, and the tab's views, menus and long-press dialogs.
 */
abstract class RssTabSupport {

	/** A channel for the test: its title and tags (created by title), favourite flag and news. */
	static final class Feed {
		final String title;
		final String[] tags;
		boolean favourite;
		int news;
		int daysApart;
		String url;

		Feed(String title, String... tags) {
			this.title = title;
			this.tags = tags;
			this.url = "http://127.0.0.1/" + title + ".xml";
		}

		Feed url(String url) {
			this.url = url;
			return this;
		}

		Feed favourite() {
			favourite = true;
			return this;
		}

		/** count news items, the newest now and each next one daysApart days older. */
		Feed news(int count, int daysApart) {
			this.news = count;
			this.daysApart = daysApart;
			return this;
		}
	}

	/** A feed server that holds each request until it is closed, so a refresh of its channel keeps running. */
	static final class HeldFeed implements AutoCloseable {
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch answer = new CountDownLatch(1);
		final HttpServer server;

		HeldFeed() throws IOException {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				asked.countDown();
				try {
					answer.await();
				} catch (InterruptedException e) {
				}
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			});
			server.start();
		}

		String url() {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
		}

		@Override
		public void close() {
			answer.countDown();
			server.stop(0);
		}
	}

	/** Long-press → Refresh (confirming the network prompt); returns once the feed is being fetched. */
	static void refreshAndHold(Activity tab, String title, HeldFeed feed) {
		shadowOf(longPress(tab, title)).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> feed.asked.getCount() == 0);
	}

	static MainTabActivity tabs;
	static ActivityController<StartupActivity> startup;

	/** Ends the run as the user does (the tab's exit), and the host then destroys the launcher. */
	@After
	public void exit() {
		if (tabs != null)
			((TabCommon) tabs.getCurrentActivity()).exit();
		if (startup != null)
			startup.destroy();
		tabs = null;
		startup = null;
	}

	/**
	 * Through the trial gate and first use to the RSS tab, with the channels put in the DB through
	 * the app's Service as the import screens do, and their news as the refresh task stores them.
	 */
	static TabRss openRssTab(Feed... feeds) throws Exception {
		Main main = AppTestSupport.startMain();
		startup = AppTestSupport.launcher;

		Service service = ServiceAgent.getInstance().takeService(8);
		Map<String, Integer> tagIds = new HashMap<>();
		long now = System.currentTimeMillis() / 1000;
		for (Feed feed : feeds) {
			RssChannel channel = new RssChannel();
			channel.setTitle(feed.title);
			channel.setXmlURL(feed.url);
			channel.setType(8 | 512);
			assertEquals(101, service.addChannelAction(channel));
			ArrayList<Integer> ids = new ArrayList<>();
			for (String tag : feed.tags) {
				if (!tagIds.containsKey(tag)) {
					RssFolder folder = new RssFolder();
					folder.setTitle(tag);
					assertEquals(101, service.addFolderAction(folder));
					tagIds.put(tag, folder.getId());
				}
				ids.add(tagIds.get(tag));
			}
			service.insertTagMappingAction(ids, channel);
			ArrayList<RssNews> news = new ArrayList<>();
			for (int i = 0; i < feed.news; i++) {
				RssNews item = new RssNews();
				item.setTitle(feed.title + " news " + i);
				item.setHtmlURL("http://127.0.0.1/" + feed.title + "/" + i);
				item.setType(8 + 768);
				item.setChannelId(channel.getId());
				item.setLastUpdateTime(now - i * feed.daysApart * 86400L);
				news.add(item);
			}
			if (!news.isEmpty())
				service.addItemsAction(channel, news);
			// stored as the refresh (update time, counts) and the properties screen (favourite) do
			service.loadSingleChannelAction(channel);
			channel.setLastUpdateTime(now);
			channel.setFavorites(feed.favourite ? 1 : 0);
			service.queryAndUpdateItemCountAction(channel);
			service.updateChannelAction(channel);
		}
		tabs = startNext(main, MainTabActivity.class);
		return (TabRss) tabs.getCurrentActivity();
	}

	/** Titles of the channels the list shows, once it has loaded. */
	static List<String> titles(Activity tab) {
		ListView list = tab.findViewById(R.id.Rss_ListView);
		waitUntil(() -> list.getCount() > 0 && list.getItemIdAtPosition(0) != -2);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) > 0)
				titles.add(((RssChannel) list.getItemAtPosition(i)).getTitle());
		return titles;
	}

	/** Waits until the list shows these titles (the loads run on worker threads). */
	static void assertTitles(Activity tab, String... expected) {
		try {
			waitUntil(() -> sorted(titles(tab)).equals(sorted(Arrays.asList(expected))));
		} catch (AssertionError e) {
			assertEquals(sorted(Arrays.asList(expected)), sorted(titles(tab)));
		}
	}

	/** The list shows these titles in this order, once the reload that the last action started is done. */
	static void assertOrder(Activity tab, String... expected) {
		try {
			waitUntil(() -> titles(tab).equals(Arrays.asList(expected)));
		} catch (AssertionError e) {
			assertEquals(Arrays.asList(expected), titles(tab));
		}
	}

	static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<>(list);
		Collections.sort(copy);
		return copy;
	}

	/** Long-presses the row of the channel with this title; returns the menu dialog. */
	static AlertDialog longPress(Activity tab, String title) {
		ListView list = tab.findViewById(R.id.Rss_ListView);
		int position = titles(tab).indexOf(title);
		View row = list.getAdapter().getView(position, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The channel's image file where the refresh saves it (the data path's Images folder, named by the channel id). */
	static File writeIcon(Activity tab, String title, int width, int height) throws IOException {
		ListView list = tab.findViewById(R.id.Rss_ListView);
		RssChannel channel = (RssChannel) list.getItemAtPosition(titles(tab).indexOf(title));
		File images = new File(RegData.getInstance().getPath(8) + "/Images");
		images.mkdirs();
		File icon = new File(images, channel.getId() + "-logo.png");
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", icon);
		return icon;
	}

	/** The "unread/total" the channel's row shows. */
	static String unread(Activity tab, String title) {
		ListView list = tab.findViewById(R.id.Rss_ListView);
		int position = titles(tab).indexOf(title);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.attribute_text)).getText().toString();
	}

	/** The news the DB holds for the channel, as the app counts them. */
	static int count(String title) {
		Service service = ServiceAgent.getInstance().takeService(8);
		RssFolder all = new RssFolder();
		service.readChannelsAction(all, 2, title, false);
		return service.queryItemsCountAction(all.getChannelByIndex(0));
	}

	/** Builds the options menu (the host's MenuBuilder, which finds items in submenus too) and picks the item with this id. */
	static void menu(Activity tab, int id) {
		Menu menu = new MenuBuilder(tab);
		tab.onCreateOptionsMenu(menu);
		tab.onPrepareOptionsMenu(menu);
		tab.onOptionsItemSelected(menu.findItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity the tab asked for with startActivityForResult, as the host would. */
	static <T extends Activity> T startForResult(Activity tab, Class<T> expected) {
		Intent intent = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Hands the finished activity's result to the tab that asked for it, as ActivityGroup does for its children. */
	static void returnResult(TabCommon tab, Activity done, int requestCode) {
		assertTrue("still open; last alert: " + (ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), done.isFinishing());
		tab.onActivityResult(requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/**
	 * Types into the field as a user does, who first taps it, so it takes the focus (Robolectric's
	 * Activity.getCurrentFocus answers what the test sets, not the window's focus).
	 */
	static void type(EditText field, String text) {
		field.requestFocus();
		shadowOf((Activity) field.getContext()).setCurrentFocus(field);
		field.setText(text);
	}

	static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(((RssCommon) list.getItemAtPosition(i)).getTitle());
		return titles;
	}

	static int rowOf(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(((RssCommon) list.getItemAtPosition(i)).getTitle()))
				return i;
		throw new AssertionError("no row " + title);
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** Taps a button of the tab as a user does, a moment after the last tap (the tab ignores taps within 500 ms). */
	static void tap(Activity tab, int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tab.findViewById(id).performClick();
	}

	static String latestTitle() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	static List<String> spinnerTitles(Activity tab) {
		Spinner spinner = tab.findViewById(R.id.Rss_Spinner_Folder);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++)
			titles.add(((RssFolder) spinner.getItemAtPosition(i)).getTitle());
		return titles;
	}

	static void select(Activity tab, String title) {
		Spinner spinner = tab.findViewById(R.id.Rss_Spinner_Folder);
		for (int i = 0; i < spinner.getCount(); i++)
			if (title.equals(((RssFolder) spinner.getItemAtPosition(i)).getTitle())) {
				spinner.setSelection(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no tag " + title);
	}
}
