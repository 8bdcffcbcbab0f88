/*
 * Runs a local HttpServer whose feeds are one-item RSS documents named after the request path.
 * slow.xml and any /media/ file are held on a latch, so a task stays running until the test counts
 * it down. Channels are added through ServiceAgent before the launcher chain starts, then
 * refreshed by long-press. TaskReportActivity is opened from the menu or from the notification's
 * saved intent. Tests poll two texts: the current tab's counts, read as
 * total/running/waiting/finished, and a task's status row, found by the title of its item.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskitem.bgTask.BackgroundTaskItem;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.CommonDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Advanced → Task manager (or the task notification): the refresh tasks that a long-press on a
 * channel starts, as MyTaskAgent runs them one at a time, and a podcast download on its own tab;
 * cancel, Clear finished and Cancel all.
 */
@RunWith(AppTestRunner.class)
public class TaskManagerJobsTest {
	/**
	 * Kept in a field so that stop can shut it down after each test.
	 */
	private HttpServer server;
	/**
	 * Set by startWithChannels and used by the download test for the media URL.
	 */
	private String base;
	/** Holds the answer for slow.xml (and the rest of a media file), so its task keeps running. */
	private final CountDownLatch slowAnswer = new CountDownLatch(1);

	@After
	public void stop() {
		// The latch is released first so handlers blocked in await return; stop(1) then waits up
		// to one second for open exchanges.
		slowAnswer.countDown();
		if (server != null)
			server.stop(1);
	}

	/** Serves a one-item feed named after the path and media files; slow.xml answers once the test lets it. */
	private String serveFeeds() throws Exception {
		// Port 0 takes a free port, and backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/media/", exchange -> {
			// half of a 20000-byte file, the rest once the test lets it
			exchange.sendResponseHeaders(200, 20000);
			exchange.getResponseBody().write(new byte[10000]);
			exchange.getResponseBody().flush();
			try { slowAnswer.await(); } catch (InterruptedException e) { }
			exchange.getResponseBody().write(new byte[10000]);
			exchange.close();
		});
		// HttpServer picks the longest matching prefix, so /media/ paths go to the handler above
		// and every other path comes here.
		server.createContext("/", exchange -> {
			// The leading slash is cut, so /slow.xml gives the name slow.xml, used as both channel
			// and item title.
			String name = exchange.getRequestURI().getPath().substring(1);
			if (name.equals("slow.xml"))
				try { slowAnswer.await(); } catch (InterruptedException e) { }
			byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + name
					+ "</title><link>http://www.feedhub.example/</link><item><title>News of " + name
					+ "</title><link>http://www.feedhub.example/" + name + "</link><description>d</description></item></channel></rss>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// With the default executor all handlers share one thread, so a held slow.xml would block
		// quick.xml; the cached pool lets them run side by side.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Channels the user already has, then a start to the tabs. */
	private ToolJobsSupport.Started startWithChannels(String... titles) throws Exception {
		ToolJobsSupport.freshInstall();
		base = serveFeeds();
		for (String title : titles) {
			RssChannel channel = new RssChannel();
			channel.setTitle(title);
			// The file name is the title's first word in lower case, so Slow Feed fetches
			// slow.xml, the held one, and Quick Feed fetches quick.xml.
			channel.setXmlURL(base + title.split(" ")[0].toLowerCase() + ".xml");
			// Each add must answer 101, or the test stops before the app starts.
			assertEquals(101, ServiceAgent.getInstance().takeService(8).addChannelAction(channel));
		}
		return ToolJobsSupport.start();
	}

	/** Long-press on the channel → Refresh, confirmed on the network prompt. */
	private static void refresh(TabRss rss, String title) {
		ListView list = rss.findViewById(R.id.Rss_ListView);
		// The channel rows fill asynchronously, so the test polls until the row exists before
		// long-pressing it.
		waitUntil(() -> channelRow(list, title) >= 0);
		ToolJobsSupport.longPress(list, channelRow(list, title));
		// The first entry of the long-press menu, then the positive button of the network prompt
		// it opens.
		ToolJobsSupport.clickDialogItem(0);
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Rows that are not channels are skipped; -1 when no channel has the title, which the poll
	 * above waits past.
	 */
	private static int channelRow(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof RssChannel && title.equals(((RssChannel) list.getAdapter().getItem(i)).getTitle()))
				return i;
		return -1;
	}

	/** total/running/waiting/finished as the current tab shows them. */
	private static String counts(TaskReportActivity tasks) {
		TabHost host = tasks.findViewById(android.R.id.tabhost);
		StringBuilder text = new StringBuilder();
		// The id order gives total, running, waiting and finished, each followed by a slash, for
		// example 2/1/1/0/.
		for (int id : new int[] { R.id.Task_Total, R.id.Task_Ongoing, R.id.Task_Scheduling, R.id.Task_Done })
			text.append(((TextView) host.getCurrentView().findViewById(id)).getText()).append('/');
		return text.toString();
	}

	private static String percent(ListView list) {
		// Only the first row is read; getView builds a fresh row, so the text reflects the current
		// progress.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.DLPersentageTextView)).getText().toString();
	}

	/** The row of the task on the channel with the given title. */
	private static int row(ListView list, String title) {
		// Each adapter item is a BackgroundTaskItem wrapping an RssCommon, matched on its title; a
		// missing title fails the test with that name.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((RssCommon) ((BackgroundTaskItem) list.getAdapter().getItem(i)).getItem()).getTitle()))
				return i;
		throw new AssertionError("no task for " + title);
	}

	private static String status(ListView list, String title) {
		return ((TextView) list.getAdapter().getView(row(list, title), null, list).findViewById(R.id.StatusTextView)).getText().toString();
	}

	@Test
	public void taskManagerFollowsRefreshesCancelsOneAndClearsFinished() throws Exception {
		ToolJobsSupport.Started app = startWithChannels("Slow Feed", "Quick Feed");
		TabRss rss = app.rss();
		refresh(rss, "Slow Feed");
		refresh(rss, "Quick Feed");

		ToolJobsSupport.selectMenu(rss, 1030);
		TaskReportActivity tasks = Robolectric.buildActivity(TaskReportActivity.class, shadowOf(rss).getNextStartedActivity()).setup().get();
		ListView list = tasks.findViewById(R.id.TaskListView);
		// Slow Feed holds the one running slot while Quick Feed waits behind it, giving 2/1/1/0/.
		waitUntil(() -> counts(tasks).equals("2/1/1/0/"));
		assertEquals("Running", status(list, "Slow Feed"));
		assertEquals("Waiting", status(list, "Quick Feed"));

		ToolJobsSupport.longPress(list, row(list, "Quick Feed"));
		ToolJobsSupport.clickDialogItem(0);
		// Cancelling the waiting task moves it to finished, so the counts read 2/1/0/1/.
		waitUntil(() -> counts(tasks).equals("2/1/0/1/"));
		assertEquals("Cancelled", status(list, "Quick Feed"));

		// The latch is one-shot, so slow.xml and any later held request now answer at once; Slow
		// Feed ends and both tasks count as finished.
		slowAnswer.countDown();
		waitUntil(() -> counts(tasks).equals("2/0/0/2/"));
		assertEquals("Done", status(list, "Slow Feed"));
		ToolJobsSupport.selectMenu(tasks, R.id.Menu_Clear_Done);
		// Clear finished removes both finished tasks, so every count goes to zero.
		waitUntil(() -> counts(tasks).equals("0/0/0/0/"));
	}

	@Test
	public void cancelAllStopsWhatWaitsOrRunsAndAFinishedTaskOffersNoCancel() throws Exception {
		// done.xml answers at once, so Done Feed finishes while Slow Feed runs and Quick Feed
		// waits, giving 3/1/1/1/.
		ToolJobsSupport.Started app = startWithChannels("Done Feed", "Slow Feed", "Quick Feed");
		TabRss rss = app.rss();
		refresh(rss, "Done Feed");
		refresh(rss, "Slow Feed");
		refresh(rss, "Quick Feed");

		// opened from the task notification, as a tap on it does
		NotificationManager notifications = (NotificationManager) rss.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's PendingIntent keeps the intent a tap would send, and the screen is
		// built from it.
		Intent intent = shadowOf(shadowOf(notifications).getNotification(0x1234).contentIntent).getSavedIntent();
		ActivityController<TaskReportActivity> controller = Robolectric.buildActivity(TaskReportActivity.class, intent).setup();
		TaskReportActivity tasks = controller.get();
		ListView list = tasks.findViewById(R.id.TaskListView);
		waitUntil(() -> counts(tasks).equals("3/1/1/1/"));

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ToolJobsSupport.longPress(list, row(list, "Done Feed"));
		// A long-press on a finished task opens no dialog, so the latest dialog is still the same
		// object.
		assertSame("a finished task has no cancel", before, ShadowAlertDialog.getLatestAlertDialog());

		ToolJobsSupport.selectMenu(tasks, R.id.Menu_Cancel_All);
		// Cancel all ends the running Slow Feed and the waiting Quick Feed, while Done Feed keeps
		// its status: 3/0/0/3/.
		waitUntil(() -> counts(tasks).equals("3/0/0/3/"));
		assertEquals("Done", status(list, "Done Feed"));
		assertEquals("Cancelled", status(list, "Quick Feed"));

		// Tearing the screen down sends a broadcast with action NotifyDataSetChanged, found among
		// the application's recorded broadcasts.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> sent.getAction().equals("NotifyDataSetChanged")));
	}

	@Test
	public void aDownloadShowsItsProgressOnTheDownloadTab() throws Exception {
		// No channels are added, but the server still starts, so base is set for the media URL.
		ToolJobsSupport.Started app = startWithChannels();
		RssChannel podcast = new RssChannel();
		podcast.setType(528);
		podcast.setTitle("Talk Show");
		podcast.setFilePath("talkshow");
		RssNews episode = podcast.add();
		episode.setTitle("Episode 1");
		episode.setEnclosureURL(base + "media/ep1.wav");
		// playing a podcast item whose file is missing offers its download (PlayPodcastCommand)
		CommonDialog.FileNotFoundDialog(app.rss(), episode, 0);
		// The positive button of the file-not-found dialog starts the episode's download.
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_POSITIVE);

		ToolJobsSupport.selectMenu(app.rss(), 1030);
		TaskReportActivity tasks = Robolectric.buildActivity(TaskReportActivity.class, shadowOf(app.rss()).getNextStartedActivity()).setup().get();
		TabHost host = tasks.findViewById(android.R.id.tabhost);
		// The download task appears on the second tab, and counts then reads that tab's view.
		host.getTabWidget().getChildTabViewAt(1).performClick();
		ListView list = (ListView) host.getCurrentView().findViewById(R.id.TaskListView);
		// Half of the 20000 bytes has arrived, so the task is running at 50%.
		waitUntil(() -> counts(tasks).equals("1/1/0/0/") && percent(list).equals("50%"));
		assertEquals("Running", status(list, "Episode 1"));

		// The latch releases the other 10000 bytes, so the download finishes at 100%.
		slowAnswer.countDown();
		waitUntil(() -> counts(tasks).equals("1/0/0/1/"));
		assertEquals("100%", percent(list));
	}
}
