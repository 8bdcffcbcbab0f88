/*
 * These tests drive the podcast features against a local HTTP server: subscribing to a feed, the
 * podcast tab's menus, downloading episodes, playing them through Robolectric's media player
 * shadow, and making, filling, playing and deleting playlists. Each test serves a feed whose title
 * is new on every run, subscribes the app to it, and opens the tabs with an optional seed step
 * that runs before they load. Screens are then opened by tapping or long-pressing rows and
 * building each recorded activity start by hand. Downloads are counted by the DL_Podcast_Done
 * broadcasts and checked as files under the channel's podcast folder.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskitem.bgTask.ChannelRefreshTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.PodcastDLTaskItem;
import com.talvetra.rssreader.library.mediaplayer.controller.MediaPlayerController;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.MD5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Podcast jobs: the podcast tab, downloading and playing episodes, playlists and their tab. */
@RunWith(AppTestRunner.class)
public class PodcastJobsTest {

	private HttpServer server;
	private String base;
	private String feedTitle;

	@Before
	public void serveFeed() throws Exception {
		// Port 0 lets the system choose a free port, and base is built from the port it actually
		// gave.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The databases outlive a run, and a port comes round again: the feed is new each time.
		feedTitle = "Quiet Hour " + Long.toString(System.currentTimeMillis(), 36);
		// Any path under /feed/ gets the same feed, so the name in the subscribed URL only has to
		// start with /feed/.
		server.createContext("/feed/", ex -> send(ex, 200, "text/xml", feed().getBytes(StandardCharsets.UTF_8)));
		server.createContext("/media/", ex -> {
			// Each media file is 2048 zero bytes, matching the length that the feed announces.
			byte[] body = new byte[2048];
			String range = ex.getRequestHeaders().getFirst("Range");
			// A Range header such as "bytes=1024-" gives from 1024, and the answer is 206 with
			// Content-Range "bytes 1024-2047/2048" and the last 1024 bytes; with no header the
			// whole body is sent with 200.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (from > 0)
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			send(ex, from > 0 ? 206 : 200, "audio/x-wav", java.util.Arrays.copyOfRange(body, from, body.length));
		});
		// Serves the item links, which point at /e1 and /e2.
		server.createContext("/e", ex -> send(ex, 200, "text/html", "<html><body>Quiet.</body></html>".getBytes(StandardCharsets.UTF_8)));
		// Redirects every path under /go/ to renamed.wav with a query, so a download that follows
		// it should name the file after the redirect target without the query.
		server.createContext("/go/", ex -> {
			ex.getResponseHeaders().add("Location", base + "/media/renamed.wav?from=feed");
			send(ex, 302, "text/plain", new byte[0]);
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Stops the server at once and resets the app's installed state for the next test.
		AppTestSupport.newInstall();
	}

	/**
	 * The body length is sent with the headers before the body is written, and the try block
	 * closes the response stream, which ends the exchange.
	 */
	private static void send(com.sun.net.httpserver.HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The enclosure paths of the two episodes. */
	private String[] enclosures = { "/media/ep1.wav", "/media/ep2.wav" };

	/**
	 * Builds two items; item i links to base/e{i} and points its enclosure at enclosures[i - 1]
	 * with the 2048-byte length.
	 */
	private String feed() {
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= 2; i++)
			items.append("<item><title>Episode ").append(i).append("</title><link>").append(base).append("/e").append(i)
					.append("</link><description>Quiet.</description><pubDate>Mon, 0").append(i)
					.append(" Jan 2025 06:00:00 GMT</pubDate><enclosure url=\"").append(base).append(enclosures[i - 1])
					.append("\" length=\"2048\" type=\"audio/x-wav\"/></item>");
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + feedTitle
				+ "</title><link>" + base + "</link><description>Silence.</description>" + items + "</channel></rss>";
	}

	private RssChannel channel;

	/** A podcast subscription as ImportFeedUrlActivity adds it, refreshed from the local feed. */
	private void subscribe() {
		channel = new RssChannel();
		channel.setXmlURL(base + "/feed/" + feedTitle.replace(' ', '-') + ".xml");
		channel.setTitle(feedTitle);
		// The MD5 of the title names the channel's folder, which episodeFile also uses to find
		// downloads.
		channel.setFilePath(MD5Utils.ConvertToMD5(feedTitle));
		channel.setType(16 | 512);
		Service service = ServiceAgent.getInstance().takeService(16);
		// The test requires 101 from the add before it refreshes.
		assertEquals(101, service.addChannelAction(channel));
		ChannelRefreshTaskItem refresh = new ChannelRefreshTaskItem("Channel Refresh", 80, 0);
		refresh.setItem(channel);
		refresh.setTargetType(16);
		refresh.startProcess();
		// Waiting for either end status lets a failed refresh end the wait instead of timing out,
		// and the assert then requires 264.
		waitUntil(() -> refresh.getProcessStatus() == 264 || refresh.getProcessStatus() == 272);
		assertEquals(264, refresh.getProcessStatus());
	}

	/** The launcher chain through the trial gate up to the tab screen; the podcast is subscribed (and seeded) before the tabs load. */
	private MainTabActivity openTabs(Runnable seed) throws Exception {
		Main main = AppTestSupport.startMain();
		// Main has started by now, and the channel and any seed are stored before the tab screen
		// loads its lists.
		subscribe();
		seed.run();
		return startNext(main, MainTabActivity.class);
	}

	/**
	 * Shows a tab. The tab screen is the tab activity's parent, as the host sets it on a device;
	 * Robolectric's ShadowActivity answers getParent() from a field of its own, which only the test
	 * can set.
	 */
	private static Activity showTab(MainTabActivity tabs, String tag) {
		tabs.getTabHost().setCurrentTabByTag(tag);
		Activity tab = tabs.getLocalActivityManager().getActivity(tag);
		// The tab menus take their window from getParent(), which longPress is given below.
		shadowOf(tab).setParent(tabs);
		return tab;
	}

	/** Lays the window out as on a screen. */
	private static void layout(Activity window) {
		// Measuring and laying out at an exact 480 by 800 makes the list create its row views,
		// which getChildAt needs.
		View root = window.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** A long press on a list row, laid out as on a screen; gives the dialog it opens. */
	private static AlertDialog longPress(Activity window, ListView list, int position) {
		layout(window);
		// Child views are indexed from the first visible row, so the position is shifted by it.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Every row is cast to RssCommon, and -1 means the title is not listed.
	 */
	private static int positionOf(ListView list, String title) {
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(((RssCommon) list.getItemAtPosition(i)).getTitle()))
				return i;
		return -1;
	}

	/** The tab with the given tag, once its list shows the given title. */
	private Activity tabListing(Runnable seed, String tag, String title) throws Exception {
		MainTabActivity tabs = openTabs(seed);
		Activity tab = showTab(tabs, tag);
		ListView list = tab.findViewById(R.id.Rss_ListView);
		waitUntil(() -> positionOf(list, title) >= 0);
		return tab;
	}

	/**
	 * A seed that does nothing, for tests that need no data before the tabs load.
	 */
	private static final Runnable NOTHING = () -> {
	};

	@Test
	public void podcastTabListsChannelsWithTheirMenus() throws Exception {
		TabPodcast tab = (TabPodcast) tabListing(NOTHING, "PODCAST", feedTitle);
		ListView list = tab.findViewById(R.id.Rss_ListView);
		int position = positionOf(list, feedTitle);

		// The menu opens on the tab screen, the window that showTab set as the parent.
		AlertDialog menu = longPress(tab.getParent(), list, position);
		assertEquals("Properties", menu.getListView().getAdapter().getItem(2));
		shadowOf(menu).clickOnItem(2);
		Intent properties = shadowOf(tab).getNextStartedActivity();
		assertEquals(ChannelPropertiesActivity.class.getName(), properties.getComponent().getClassName());
		assertEquals(16, properties.getIntExtra("type", 0));
		assertEquals(feedTitle, properties.getStringExtra("title"));

		// 2012 is the id of the options item that starts ImportFeedUrlActivity.
		shadowOf(tab).clickMenuItem(2012);
		Intent addFeed = shadowOf(tab).getNextStartedActivity();
		assertEquals(ImportFeedUrlActivity.class.getName(), addFeed.getComponent().getClassName());
		assertEquals(16, addFeed.getIntExtra("type", 0));
	}

	/** A tab's row opened with a tap: the channel (or playlist) screen, once it lists two items. */
	private static RssChannelActivity open(Activity tab, String title) {
		ListView list = tab.findViewById(R.id.Rss_ListView);
		int position = positionOf(list, title);
		// No row view is passed, since the channel screen is opened by position and id.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		RssChannelActivity channel = startNext(tab, RssChannelActivity.class);
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		waitUntil(() -> items.getCount() == 2);
		return channel;
	}

	private RssChannelActivity openChannel(Runnable seed) throws Exception {
		return open(tabListing(seed, "PODCAST", feedTitle), feedTitle);
	}

	private RssChannelActivity openChannel() throws Exception {
		return openChannel(NOTHING);
	}

	/** Long-press → Download on an episode, answering the network confirm; waits for the task to end. */
	private void download(RssChannelActivity channel, String title) {
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		// The long-press menu of an episode that is not downloaded offers Download first.
		AlertDialog menu = longPress(channel, items, positionOf(items, title));
		assertEquals("Download", menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// When Download opens no new dialog, the latest one is still the menu and no confirm is
		// clicked.
		if (confirm != menu)
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the posted steps that start the download task.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Counts every broadcast with the action sent since the test began, so the counts only grow
	 * within a test.
	 */
	private int broadcasts(String action) {
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void downloadedEpisodeLandsWhereThePlayerLooks() throws Exception {
		RssChannelActivity channel = openChannel();
		download(channel, "Episode 1");
		assertNotNull("the task notification", shadowOf((android.app.NotificationManager) channel.getSystemService(Activity.NOTIFICATION_SERVICE)).getNotification(0x1234));
		// The wait is on the done broadcast, after which the start broadcast must have come
		// exactly once.
		waitUntil(() -> broadcasts("DL_Podcast_Done") == 1);
		assertEquals(1, broadcasts("DL_Podcast_Start"));

		File file = episodeFile("ep1.wav");
		assertEquals(2048, file.length());
		// A finished download leaves the full 2048 bytes and no .info file beside it.
		assertFalse(new File(file.getPath() + ".info").exists());
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		RssNews stored = new RssNews();
		stored.setId((int) items.getItemIdAtPosition(positionOf(items, "Episode 1")));
		ServiceAgent.getInstance().takeService(16).loadSingleItemAction(stored);
		// The stored item is marked as downloaded and keeps the file name it was saved under.
		assertTrue(stored.getIsPreload());
		assertEquals("ep1.wav", stored.getEnclosureName());
	}

	/** The file of a downloaded episode, where the player looks for it. */
	private File episodeFile(String name) {
		// With an empty name this gives the folder itself, which startPlayer lists.
		return new File(RegData.getInstance().getBasePath() + "/Podcast/" + MD5Utils.ConvertToMD5(feedTitle), name);
	}

	/**
	 * The host's part of playing: the intent reaches the player as a copy (a device parcels it; the
	 * caller's list is not shared), the player decodes the files that exist (a missing one fails in
	 * setDataSource, as on a device), and the window gives the player activity its surface.
	 */
	private MediaPlayerActivity startPlayer(Activity from) {
		// Files in the episode folder decode as 60 seconds long; any other source gets null, so
		// the player fails on it as on a device.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			for (File file : episodeFile("").listFiles())
				if (source.equals(DataSource.toDataSource(file.getPath())))
					return new ShadowMediaPlayer.MediaInfo(60000, 0);
			return null;
		});
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
		// Writing the intent to a parcel and reading it back gives the player its own copy of the
		// extras.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
		SurfaceView surface = player.findViewById(R.id.MediaSurface);
		SurfaceHolder holder = surface.getHolder();
		// The fake holder does not call its callbacks itself, so each one is told that the surface
		// now exists.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return player;
	}

	private static int state() {
		// Idles first so that state changes posted to the main looper are applied before the code
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return MediaPlayerController.getInstance().getStateCode();
	}

	@Test
	public void downloadedEpisodePlaysPausesSeeksAndStops() throws Exception {
		RssChannelActivity channel = openChannel();
		download(channel, "Episode 1");
		waitUntil(() -> broadcasts("DL_Podcast_Done") == 1);
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		AlertDialog menu = longPress(channel, items, positionOf(items, "Episode 1"));
		assertEquals("Play", menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);

		MediaPlayerActivity player = startPlayer(channel);
		// The test expects 710 while isPlaying is true, 720 after one PlayNPause and 710 again
		// after a second.
		assertEquals(710, state());
		assertTrue(MediaPlayerController.getInstance().isPlaying());
		assertEquals(DataSource.toDataSource(episodeFile("ep1.wav").getPath()), shadowOf(MediaPlayerController.getInstance().getMediaPlayer()).getDataSource());
		assertEquals("Episode 1", ((TextView) player.findViewById(R.id.SongNameText)).getText().toString());

		player.findViewById(R.id.PlayNPause).performClick();
		assertEquals(720, state());
		player.findViewById(R.id.PlayNPause).performClick();
		assertEquals(710, state());

		SeekBar bar = player.findViewById(R.id.ProgressBar01);
		// An up event at half the bar's width seeks to about half of the 60000 ms duration, that
		// is 30000 within 1000 ms.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(30000, MediaPlayerController.getInstance().getCurrentPosition(), 1000);

		player.findViewById(R.id.Stop).performClick();
		// 730 comes with isPlaying false after Stop.
		assertEquals(730, state());
		assertFalse(MediaPlayerController.getInstance().isPlaying());
	}

	/** Download → long-press → Add to playlist: the playlist picker for the episode. */
	private PlaylistSelectionActivity pickPlaylist(RssChannelActivity channel) {
		download(channel, "Episode 1");
		waitUntil(() -> broadcasts("DL_Podcast_Done") == 1);
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		AlertDialog menu = longPress(channel, items, positionOf(items, "Episode 1"));
		// Once downloaded, the episode's menu has Play first and Add to playlist second.
		assertEquals("Add to playlist", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(1);
		return startNext(channel, PlaylistSelectionActivity.class);
	}

	@Test
	public void downloadedEpisodeGoesIntoANewPlaylist() throws Exception {
		PlaylistSelectionActivity picker = pickPlaylist(openChannel());
		Gallery playlists = picker.findViewById(R.id.Playlist_list);
		// The last gallery entry starts a new playlist, which opens PlaylistPropertiesActivity for
		// a result.
		int last = playlists.getCount() - 1;
		playlists.performItemClick(null, last, playlists.getItemIdAtPosition(last));
		Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
		PlaylistPropertiesActivity properties = Robolectric.buildActivity(PlaylistPropertiesActivity.class, request).setup().get();
		((EditText) properties.findViewById(R.id.Playlist_name)).setText("Morning " + feedTitle);
		properties.findViewById(R.id.BtnOk).performClick();
		assertTrue(properties.isFinishing());
		// Robolectric does not return results between activities by itself, so the properties
		// screen's result is handed to the picker.
		shadowOf(picker).receiveResult(request, shadowOf(properties).getResultCode(), shadowOf(properties).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Morning " + feedTitle, ((TextView) picker.findViewById(R.id.Playlist_name)).getText().toString());

		picker.findViewById(R.id.Add_button).performClick();
		assertEquals("Episode 1 added to Morning " + feedTitle, ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isFinishing());
	}

	/** Both episodes downloaded by the app's download task, and an empty playlist made as PlaylistPropertiesActivity makes it. */
	private void downloadAllAndMakePlaylist() {
		// Loads the channel's stored items into the channel object before each one gets a download
		// task.
		ServiceAgent.getInstance().takeService(16).loadChannelItemsAction(channel, 1, "", false, false);
		for (RssNews news : channel.getAllNews()) {
			// Each item gets the channel as its parent before the task takes it.
			news.setParent(channel);
			PodcastDLTaskItem task = new PodcastDLTaskItem("DL Podcast", 80, 0);
			task.setItem(news);
			task.startProcess();
			// Like the refresh wait, either end status stops the wait; no status is asserted here.
			waitUntil(() -> task.getProcessStatus() == 264 || task.getProcessStatus() == 273);
		}
		playlist = new RssChannel();
		// An id of -1 goes with a playlist that is not stored yet; the add must answer 101.
		playlist.setId(-1);
		playlist.setTitle(playlistTitle());
		assertEquals(101, ServiceAgent.getInstance().takeService(64).addChannelAction(playlist));
	}

	private RssChannel playlist;

	/** The episodes put into the playlist as PlaylistSelectionActivity puts them. */
	private void fillPlaylist() {
		downloadAllAndMakePlaylist();
		// Reloads the items, because they must now go to the playlist with new parents.
		ServiceAgent.getInstance().takeService(16).loadChannelItemsAction(channel, 1, "", false, false);
		for (RssNews news : channel.getAllNews()) {
			// Each entry keeps the podcast channel's folder, where its downloaded file lies.
			news.setFilePath(channel.getFilePath());
			news.setParent(playlist);
			news.setSortOrder(-1);
			// Each add must answer 101; both episodes are added to the one playlist.
			assertEquals(101, ServiceAgent.getInstance().takeService(64).addItemAction(news));
		}
	}

	private String playlistTitle() {
		return "Evening " + feedTitle;
	}

	@Test
	public void playlistTabOpensAPlaylistAddsTickedEpisodesAndDeletesIt() throws Exception {
		// The seed downloads both episodes and stores the empty playlist before the tabs load, so
		// the playlist tab lists it.
		TabPlaylist tab = (TabPlaylist) tabListing(this::downloadAllAndMakePlaylist, "PLAYLIST", playlistTitle());
		ListView list = tab.findViewById(R.id.Rss_ListView);
		int position = positionOf(list, playlistTitle());

		AlertDialog menu = longPress(tab.getParent(), list, position);
		assertEquals("Properties", menu.getListView().getAdapter().getItem(0));
		assertEquals("Delete", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(0);
		Intent properties = shadowOf(tab).getNextStartedActivity();
		assertEquals(PlaylistPropertiesActivity.class.getName(), properties.getComponent().getClassName());
		// The properties screen is given the playlist's row id as channel_id.
		assertEquals(list.getItemIdAtPosition(position), properties.getIntExtra("channel_id", 0));

		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		RssChannelActivity playlist = startNext(tab, RssChannelActivity.class);
		assertEquals(64, playlist.getIntent().getIntExtra("type", 0));
		// The Sort button opens PodcastSelectionActivity for a result.
		playlist.findViewById(R.id.RssChannel_Button_Sort).performClick();
		Intent request = shadowOf(playlist).getNextStartedActivityForResult().intent;
		PodcastSelectionActivity picker = Robolectric.buildActivity(PodcastSelectionActivity.class, request).setup().get();
		Gallery channels = picker.findViewById(R.id.Playlist_list);
		// Selects the gallery entry whose id is the subscribed channel, then lays out and idles so
		// the name line shows that channel.
		for (int i = 0; i < channels.getCount(); i++)
			if (channels.getItemIdAtPosition(i) == channel.getId())
				channels.setSelection(i);
		layout(picker);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(feedTitle, ((TextView) picker.findViewById(R.id.Playlist_name)).getText().toString());
		// Options item 0 followed by Add brings in both episodes, as the wait for two rows shows.
		shadowOf(picker).clickMenuItem(0);
		picker.findViewById(R.id.Add_button).performClick();
		shadowOf(playlist).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		ListView items = playlist.findViewById(R.id.RssChannel_ListView01);
		waitUntil(() -> items.getCount() == 2 && positionOf(items, "Episode 1") >= 0);
		assertTrue(positionOf(items, "Episode 2") >= 0);

		// Delete is the second menu item, and its confirm must be accepted.
		shadowOf(longPress(tab.getParent(), list, position)).clickOnItem(1);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Done when the toast names the deleted playlist and its row has left the tab list.
		waitUntil(() -> ("Deleted (" + playlistTitle() + ")").equals(ShadowToast.getTextOfLatestToast())
				&& positionOf(list, playlistTitle()) < 0);
	}

	private static DataSource playing() {
		return shadowOf(MediaPlayerController.getInstance().getMediaPlayer()).getDataSource();
	}

	@Test
	public void playlistPlaysAllWithNextAndPrevious() throws Exception {
		RssChannelActivity playlist = open(tabListing(this::fillPlaylist, "PLAYLIST", playlistTitle()), playlistTitle());
		// The Refresh button on a playlist starts the player, whose intent startPlayer reads next.
		playlist.findViewById(R.id.RssChannel_Button_Refresh).performClick();
		MediaPlayerActivity player = startPlayer(playlist);
		assertEquals(710, state());
		DataSource first = playing();
		// The first episode to play is not fixed, so the other file is chosen as the expected next
		// one.
		String second = first.equals(DataSource.toDataSource(episodeFile("ep1.wav").getPath())) ? "ep2.wav" : "ep1.wav";

		player.findViewById(R.id.Next).performClick();
		assertEquals(710, state());
		assertEquals(DataSource.toDataSource(episodeFile(second).getPath()), playing());
		player.findViewById(R.id.Previous).performClick();
		assertEquals(710, state());
		assertEquals(first, playing());

		// After the next file is deleted, Next fails in setDataSource and shows the same File not
		// found dialog as the channel screen.
		assertTrue(episodeFile(second).delete());
		player.findViewById(R.id.Next).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("File not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void downloadNamesTheFileByItsRedirectAndDropsAFailedOne() throws Exception {
		// Episode 1 goes through the /go/ redirect; /gone/ has no context, so the server answers
		// Episode 2 with 404.
		enclosures = new String[] { "/go/ep1", "/gone/ep2.wav" };
		RssChannelActivity channel = openChannel();
		download(channel, "Episode 2");
		// A failed download still sends the done broadcast.
		waitUntil(() -> broadcasts("DL_Podcast_Done") == 1);
		assertFalse("no partial file is left", episodeFile("ep2.wav").exists());
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		// After the failure the episode's menu still offers Download first.
		assertEquals("Download", longPress(channel, items, positionOf(items, "Episode 2")).getListView().getAdapter().getItem(0));

		download(channel, "Episode 1");
		waitUntil(() -> broadcasts("DL_Podcast_Done") == 2);
		// The redirected download is saved under the target's name, renamed.wav, with the query
		// dropped.
		assertEquals(2048, episodeFile("renamed.wav").length());
		AlertDialog menu = longPress(channel, items, positionOf(items, "Episode 1"));
		shadowOf(menu).clickOnItem(0);
		startPlayer(channel);
		assertEquals(DataSource.toDataSource(episodeFile("renamed.wav").getPath()), playing());
	}

	@Test
	public void downloadGivesUpOnARedirectLoop() throws Exception {
		enclosures = new String[] { "/loop/ep1.wav", "/media/ep2.wav" };
		// Each request is redirected to its own URL, so the download can only end by giving up.
		server.createContext("/loop/", ex -> {
			ex.getResponseHeaders().add("Location", base + ex.getRequestURI());
			send(ex, 302, "text/plain", new byte[0]);
		});
		RssChannelActivity channel = openChannel();
		download(channel, "Episode 1");
		// The loop still ends with a done broadcast and leaves no file behind.
		waitUntil(() -> broadcasts("DL_Podcast_Done") == 1);
		assertFalse("no partial file is left", episodeFile("ep1.wav").exists());
	}

	@Test
	public void missingEpisodeFileOffersToDownloadItAgain() throws Exception {
		RssChannelActivity channel = openChannel();
		download(channel, "Episode 1");
		waitUntil(() -> broadcasts("DL_Podcast_Done") == 1);
		assertTrue(episodeFile("ep1.wav").delete());
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		// Play is item 0 once the episode is marked downloaded, but the missing file stops the
		// player from starting.
		shadowOf(longPress(channel, items, positionOf(items, "Episode 1"))).clickOnItem(0);
		AlertDialog notFound = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("File not found", shadowOf(notFound).getTitle());
		assertEquals(null, shadowOf(channel).getNextStartedActivity());

		// Accepting the dialog downloads the episode again, the second done broadcast of this
		// test.
		notFound.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> broadcasts("DL_Podcast_Done") == 2);
		assertEquals(2048, episodeFile("ep1.wav").length());
	}

	@Test
	public void playlistWantsANameAndTakesAnEpisodeOnce() throws Exception {
		// The seed puts both episodes into the playlist before the channel screen opens.
		RssChannelActivity channel = openChannel(this::fillPlaylist);
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		shadowOf(longPress(channel, items, positionOf(items, "Episode 1"))).clickOnItem(1);
		PlaylistSelectionActivity picker = startNext(channel, PlaylistSelectionActivity.class);
		Gallery playlists = picker.findViewById(R.id.Playlist_list);

		int last = playlists.getCount() - 1;
		playlists.performItemClick(null, last, playlists.getItemIdAtPosition(last));
		PlaylistPropertiesActivity properties = Robolectric.buildActivity(PlaylistPropertiesActivity.class,
				shadowOf(picker).getNextStartedActivityForResult().intent).setup().get();
		// OK with the name left empty shows an alert and keeps the properties screen open.
		properties.findViewById(R.id.BtnOk).performClick();
		assertEquals("Please enter a name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(properties.isFinishing());

		// Selecting the seeded playlist, which already holds Episode 1, makes Add answer with a
		// toast.
		for (int i = 0; i < playlists.getCount(); i++)
			if (playlists.getItemIdAtPosition(i) == playlist.getId())
				playlists.setSelection(i);
		layout(picker);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(playlistTitle(), ((TextView) picker.findViewById(R.id.Playlist_name)).getText().toString());
		picker.findViewById(R.id.Add_button).performClick();
		assertEquals("Already in this playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newsScreenDownloadsAndPlaysTheEpisode() throws Exception {
		// On Wi-Fi the news screen downloads without its network confirm (a dialog that Robolectric
		// prepares before it has made the dialog's views, which a device does the other way round).
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RssChannelActivity channel = openChannel();
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		int position = positionOf(items, "Episode 1");
		layout(channel);
		// Layout creates the rows, so the real row view is passed with the click.
		items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
		RssNewsActivity news = startNext(channel, RssNewsActivity.class);
		View download = news.findViewById(R.id.RssNews_Button_Download);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		waitUntil(() -> broadcasts("DL_Podcast_Done") == 1);
		assertEquals(2048, episodeFile("ep1.wav").length());
		View play = news.findViewById(R.id.RssNews_Button_Play);
		// After the download, the news screen shows its Play button as well.
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		startPlayer(news);
		assertEquals(710, state());
		assertEquals(DataSource.toDataSource(episodeFile("ep1.wav").getPath()), playing());
	}
}
