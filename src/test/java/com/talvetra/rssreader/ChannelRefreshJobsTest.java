package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static com.talvetra.rssreader.NewsJobsSupport.addChannel;
import static com.talvetra.rssreader.NewsJobsSupport.longPress;
import static com.talvetra.rssreader.NewsJobsSupport.menu;
import static com.talvetra.rssreader.NewsJobsSupport.openChannel;
import static com.talvetra.rssreader.NewsJobsSupport.rssTab;
import static com.talvetra.rssreader.NewsJobsSupport.startMain;
import static com.talvetra.rssreader.NewsJobsSupport.startTabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** Refreshing channels (one, a tag, at start) from the test's own feeds, served on 127.0.0.1. */
@RunWith(AppTestRunner.class)
public class ChannelRefreshJobsTest {

	/**
	 * Supplies feeds.url(name), feeds.base and a gate latch that the first test sets and later
	 * counts down.
	 */
	@Rule
	public NewsJobsSupport.FeedServer feeds = new NewsJobsSupport.FeedServer();

	static int itemCount(RssChannel channel) {
		// Counts the channel's stored items as the database has them, not as the list shows them.
		return ServiceAgent.getInstance().takeService(8).queryItemsCountAction(channel);
	}

	static String newestTitle(RssChannel channel) {
		// A fresh channel carrying only the id receives the loaded items, so the caller's channel
		// is left untouched; item 0 is the newest.
		RssChannel read = new RssChannel();
		read.setId(channel.getId());
		ServiceAgent.getInstance().takeService(8).loadChannelItemsAction(read, 1, "", false, false);
		return read.get(0).getTitle();
	}

	/** Answers the network confirm that comes when the network is not Wi-Fi. */
	static void confirmNetwork(Context context) {
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if the latest dialog is anything other than the network confirm, then accepts it.
		assertEquals(context.getString(R.string.IDS_NETWORK_CONNECT_CONFIRM), shadowOf(confirm).getTitle());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void longPressRefreshFetchesTheFeedIntoTheChannel() throws Exception {
		MainTabActivity tabs = startTabs();
		RssChannel channel = addChannel("Harbour", feeds.url("news.rss"));
		TabRss tab = rssTab(tabs, 1);

		// The gate holds the refresh, so notification 4660 can be checked while the task is still
		// running; counting down lets the task finish.
		feeds.gate = new CountDownLatch(1);
		refreshRow(tab, 0);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) tab.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull("the task notification while the task runs", shadowOf(notifications).getNotification(4660));
		feeds.gate.countDown();

		// The list row's total count is updated in place, so polling it shows when the refresh has
		// stored all three items.
		RssChannel row = (RssChannel) tab.mChannelAdapter.getItem(0);
		waitUntil(() -> row.getTotalCount() == 3);
		assertEquals(3, itemCount(channel));
		assertEquals("newest first, by the feed's dates", "Storm warning lifted", newestTitle(channel));
		// The feed's image is saved as <channel id>-logo.png under the Images folder of RegData
		// path 8.
		assertTrue("the channel image", new File(RegData.getInstance().getPath(8) + "/Images/" + channel.getId() + "-logo.png").isFile());
	}

	@Test
	public void channelScreenRefreshReadsAnAtomFeedAndTitlesAnUntitledEntry() throws Exception {
		MainTabActivity tabs = startTabs();
		RssChannel channel = addChannel("Garden", feeds.url("notes.atom"));
		RssChannelActivity screen = openChannel(rssTab(tabs, 1), "Garden");
		ListView items = screen.findViewById(R.id.RssChannel_ListView01);

		screen.findViewById(R.id.RssChannel_Button_Refresh).performClick();
		confirmNetwork(screen);

		// The second condition waits until the rows are stored items with positive ids.
		waitUntil(() -> items.getAdapter().getCount() == 3 && items.getAdapter().getItemId(0) > 0);
		assertEquals(3, itemCount(channel));
		assertEquals("Pruning roses", newestTitle(channel));
		RssChannel read = new RssChannel();
		read.setId(channel.getId());
		ServiceAgent.getInstance().takeService(8).loadChannelItemsAction(read, 1, "", false, false);
		// Item 2 has an empty title in the feed and takes its summary as title.
		assertEquals("an empty title takes the summary", "Turn the compost heap once a week.", read.get(2).getTitle());
		assertEquals(feeds.base + "/pages/roses.html", read.get(0).getHtmlURL());
		assertEquals("3/3", ((TextView) screen.findViewById(R.id.attribute_text)).getText().toString());
	}

	/** An entry link relative to the feed's folder is stored resolved against the feed's URL. */
	@Test
	public void aRelativeEntryLinkResolvesAgainstTheFeedUrl() throws Exception {
		// The expected URL includes /feeds, the folder the feed file is served from, so the link
		// was resolved against the feed's own URL.
		assertEquals(feeds.base + "/feeds/pages/roses.html", firstRefreshedItem("relative.atom", false).getHtmlURL());
	}

	/** A feed in ISO-8859-1 keeps its line breaks, so a description wrapped over two lines reads as written. */
	@Test
	public void aLatin1FeedKeepsItsLineBreaks() throws Exception {
		// withDesc true makes the load fill in descriptions, which getDesc reads here.
		assertEquals("From this week the stalls open at eight\nand close at noon.", firstRefreshedItem("market.rss", true).getDesc());
	}

	/** Subscribes to the feed file, refreshes it from the RSS tab and reads back its first stored item. */
	private RssNews firstRefreshedItem(String file, boolean withDesc) throws Exception {
		MainTabActivity tabs = startTabs();
		RssChannel channel = addChannel(file, feeds.url(file));
		refreshRow(rssTab(tabs, 1), 0);
		// One finished task means this single refresh is done.
		waitUntil(() -> MyTaskAgent.getInstance().getFinishBackGroundTaskItems().size() == 1);
		RssChannel read = new RssChannel();
		read.setId(channel.getId());
		ServiceAgent.getInstance().takeService(8).loadChannelItemsAction(read, 1, "", false, withDesc);
		return read.get(0);
	}

	/** Long-press refresh of the given row, answering the network confirm. */
	static void refreshRow(TabRss tab, int position) {
		// Item 0 of the row's long-press menu starts the refresh.
		longPress(tab.findViewById(R.id.Rss_ListView), position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirmNetwork(tab);
	}

	@Test
	public void aFeedThatFailsEndsAsFailedInTheTaskReport() throws Exception {
		MainTabActivity tabs = startTabs();
		RssChannel missing = addChannel("Missing", feeds.url("missing.rss"));
		// A missing file and a PNG served as a feed both end with no stored items and a failed
		// task.
		RssChannel picture = addChannel("Picture", feeds.url("logo.png"));
		TabRss tab = rssTab(tabs, 2);

		refreshRow(tab, 0);
		refreshRow(tab, 1);
		waitUntil(() -> MyTaskAgent.getInstance().getFinishBackGroundTaskItems().size() == 2);
		assertEquals(0, itemCount(missing));
		assertEquals(0, itemCount(picture));

		// Menu path 1022 then 1030 opens the task report.
		menu(tab, 1022, 1030);
		TaskReportActivity report = startNext(tab, TaskReportActivity.class);
		ListView rows = report.findViewById(R.id.TaskListView);
		// Laying the list out makes it create the child rows read below.
		NewsJobsSupport.layout(rows);
		assertEquals(2, rows.getChildCount());
		for (int i = 0; i < 2; i++)
			assertEquals(report.getString(R.string.IDS_TASK_FAILED),
					((TextView) rows.getChildAt(i).findViewById(R.id.StatusTextView)).getText().toString());
	}

	@Test
	public void autoClearTrimsToTheRetainCountOnlyWhenTurnedOn() throws Exception {
		MainTabActivity tabs = startTabs();
		RssChannel channel = addChannel("Harbour", feeds.url("news.rss"));
		TabRss tab = rssTab(tabs, 1);
		// A retain count of 2 is set while auto-clear is still off, so the first refresh keeps all
		// three news.
		RegData.getInstance().setRssAutoClearRetainCount(2);

		refreshRow(tab, 0);
		waitUntil(() -> MyTaskAgent.getInstance().getFinishBackGroundTaskItems().size() == 1);
		assertEquals("auto-clear off keeps all", 3, itemCount(channel));

		RegData.getInstance().setRssAutoClear(true);
		refreshRow(tab, 0);
		waitUntil(() -> MyTaskAgent.getInstance().getFinishBackGroundTaskItems().size() == 2);
		// Only after auto-clear is switched on does a refresh trim the channel to two, keeping the
		// newest.
		assertEquals("auto-clear on keeps the retain count", 2, itemCount(channel));
		assertEquals("the newest stay", "Storm warning lifted", newestTitle(channel));
	}

	@Test
	public void refreshCopiesMatchingNewsIntoAWatch() throws Exception {
		MainTabActivity tabs = startTabs();
		addChannel("Harbour", feeds.url("news.rss"));
		RssChannel watch = new RssChannel();
		watch.setTitle("pier");
		watch.setType(544);
		// The watch titled "pier" is added through service 32 with type 544; only the news whose
		// title contains "pier" is copied into it.
		assertEquals(101, ServiceAgent.getInstance().takeService(32).addChannelAction(watch));
		TabRss tab = rssTab(tabs, 1);

		refreshRow(tab, 0);
		waitUntil(() -> MyTaskAgent.getInstance().getFinishBackGroundTaskItems().size() == 1);
		RssChannel watched = new RssChannel();
		watched.setId(watch.getId());
		ServiceAgent.getInstance().takeService(32).loadChannelItemsAction(watched, 1, "", false, false);
		assertEquals(1, watched.size());
		assertEquals("New pier opens", watched.get(0).getTitle());
	}

	@Test
	public void tagMenuRefreshesEveryListedChannel() throws Exception {
		MainTabActivity tabs = startTabs();
		RssChannel harbour = addChannel("Harbour", feeds.url("news.rss"));
		RssChannel garden = addChannel("Garden", feeds.url("notes.atom"));
		TabRss tab = rssTab(tabs, 2);
		// On Wi-Fi the refresh needs no confirm, so none is answered here.
		NewsJobsSupport.network(ConnectivityManager.TYPE_WIFI);

		// Commands 2001 then 2002 refresh every channel listed in the tab.
		menu(tab, 2001, 2002);

		waitUntil(() -> MyTaskAgent.getInstance().getFinishBackGroundTaskItems().size() == 2);
		assertEquals(3, itemCount(harbour));
		assertEquals(3, itemCount(garden));
	}

	@Test
	public void startRefreshesAllChannelsAfterTheNetworkConfirm() throws Exception {
		Main main = startMain();
		RssChannel harbour = addChannel("Harbour", feeds.url("news.rss"));
		RssChannel garden = addChannel("Garden", feeds.url("notes.atom"));

		MainTabActivity tabs = startNext(main, MainTabActivity.class);
		// Both channels exist before the tabs start, so the start refresh covers them once the
		// confirm is accepted.
		confirmNetwork(tabs);

		waitUntil(() -> MyTaskAgent.getInstance().getFinishBackGroundTaskItems().size() == 2);
		assertEquals(3, itemCount(harbour));
		assertEquals(3, itemCount(garden));
	}

	@Test
	public void startRefreshFollowsItsSettingAndTheNetwork() throws Exception {
		Main main = startMain();
		addChannel("Harbour", feeds.url("news.rss"));
		RegData settings = RegData.getInstance();

		settings.setAutoRefreshWhenStart(false);
		startNext(main, MainTabActivity.class);
		// isUpdate shows whether the start refresh ran; it stays false while the setting is off.
		assertFalse("turned off", settings.isUpdate());

		settings.setAutoRefreshWhenStart(true);
		settings.setConnectNetworkConfirm(false);
		NewsJobsSupport.network(null);
		Robolectric.buildActivity(MainTabActivity.class, new Intent(main, MainTabActivity.class)).setup();
		// Without a network and with the confirm off, the start refresh is skipped rather than
		// asked about.
		assertFalse("no network, no confirm: skipped", settings.isUpdate());

		NewsJobsSupport.network(ConnectivityManager.TYPE_WIFI);
		settings.setConnectNetworkConfirm(true);
		Robolectric.buildActivity(MainTabActivity.class, new Intent(main, MainTabActivity.class)).setup();
		// Wi-Fi with the confirm on starts the refresh at once, and its single task is awaited so
		// it does not outlive the test.
		assertTrue("Wi-Fi needs no confirm", settings.isUpdate());
		waitUntil(() -> MyTaskAgent.getInstance().getFinishBackGroundTaskItems().size() == 1);
	}

	@Test
	public void aFeedBehindAPasswordIsReadWithTheStoredCredentials() throws Exception {
		MainTabActivity tabs = startTabs();
		// The served /private path requires these credentials, which are stored for this URL and
		// bound to the channel's id and type.
		String url = feeds.base + "/private/news.rss";
		RssChannel channel = addChannel("Members", url);
		AuthInfo auth = new AuthInfo();
		auth.setType(18);
		auth.setTag(url);
		auth.setUsername("reader");
		auth.setPassword("secret");
		auth.setChannelId(channel.getId());
		auth.setChannelType(channel.getType());
		assertTrue(AuthManager.getInstance().addSingleAuthInfoAction(auth));
		TabRss tab = rssTab(tabs, 1);

		refreshRow(tab, 0);
		waitUntil(() -> MyTaskAgent.getInstance().getFinishBackGroundTaskItems().size() == 1);
		assertEquals(3, itemCount(channel));
	}
}
