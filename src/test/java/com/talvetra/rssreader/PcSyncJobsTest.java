/*
 * These tests act as the desktop PC in a sync: each one writes the PC's files into the app's temp
 * folder, sends the PC tool's broadcasts, and checks the answer files, the sync screen and the
 * stored feed. The sync service that Main requests is created by hand first, because its receivers
 * write the answers. A sync runs as request, start, version check, data, then end or cancel. The
 * status file holds an id and an optional version, and the version's major part decides whether
 * the sync goes on.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sync with a desktop PC. The test does the PC's part: it writes the sync files into the temp
 * folder (over USB on a device) and sends the PC tool's broadcasts.
 */
@RunWith(AppTestRunner.class)
public class PcSyncJobsTest {

	/**
	 * One OPML outline with two items, so a finished sync leaves the channel with exactly two
	 * news.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><opml version=\"1.0\"><head><title>PC</title></head><body>"
			+ "<outline text=\"PC Feed\" type=\"RSS\" xmlUrl=\"http://www.feedhub.example/feeds/pc.xml\" htmlUrl=\"http://www.feedhub.example/\">"
			+ "<item><title>Read on the PC</title><link>http://www.feedhub.example/pc/1</link><description>one</description></item>"
			+ "<item><title>Kept for the phone</title><link>http://www.feedhub.example/pc/2</link><description>two</description></item>"
			+ "</outline></body></opml>";

	private static void pcWrites(String name, String text) throws Exception {
		Files.write(new File(RegData.getInstance().getTempPath(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void pcSends(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		// Idling the main looper runs the receivers before this returns, so a test can check
		// answer files right after the call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File temp(String name) {
		return new File(RegData.getInstance().getTempPath(), name);
	}

	/**
	 * Only RssChannel rows with an equal title are counted, so other rows never match and a
	 * duplicated channel gives more than one.
	 */
	private static int rows(ListView list, String title) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof RssChannel && title.equals(((RssChannel) list.getAdapter().getItem(i)).getTitle()))
				n++;
		return n;
	}

	/** The app on its tabs, with the sync service that Main starts. */
	private static ToolJobsSupport.Started startWithSyncService() throws Exception {
		ToolJobsSupport.freshInstall();
		ToolJobsSupport.Started app = ToolJobsSupport.start();
		// Robolectric only records the service start Main asks for, so the service is built and
		// created from that recorded intent.
		Robolectric.buildService(SyncService.class, shadowOf(app.main).getNextStartedService()).create();
		return app;
	}

	/** The PC asks (status.syn with its id and version), then starts; the sync screen that opens. */
	private static SyncDataActivity pcStarts(String status) throws Exception {
		pcWrites("status.syn", status);
		pcSends("Sync_Request");
		pcSends("SyncStart");
		// The sync screen that SyncStart asks for is only recorded as well, so it is built and set
		// up from that intent.
		return Robolectric.buildActivity(SyncDataActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
	}

	private static void pcSendsData() throws Exception {
		pcWrites("syncDataTitle.xml", "<opml><head><title>PC Feed from the desk</title></head></opml>");
		pcWrites("syncData.xml", FEED);
		pcSends("SyncData");
		// The answer file for the data may appear after the broadcast returns, so the wait is for
		// the file and not for the looper.
		waitUntil(() -> temp("syncData.xml.resp").exists());
	}

	/** The news kept for the PC's feed, or -1 when its channel is not kept. */
	private static int storedNews() {
		RssChannel channel = new RssChannel();
		channel.setXmlURL("http://www.feedhub.example/feeds/pc.xml");
		Service rss = ServiceAgent.getInstance().takeService(8);
		// Returns the channel's item count when the lookup finds it by feed URL, or -1 when it
		// does not.
		return rss.queryChannelByXmlUrlAction(channel) ? rss.queryItemsCountAction(channel) : -1;
	}

	@Test
	public void pcSyncWritesItsFeedAndNewsAndAnswers() throws Exception {
		ToolJobsSupport.Started app = startWithSyncService();
		// "7,2.1" gives id 7 and version 2.1; the answer echoes the whole text and the request
		// file is removed.
		pcWrites("status.syn", "7,2.1");
		pcSends("Sync_Request");
		assertFalse(temp("status.syn").exists());
		assertEquals("7,2.1", new String(Files.readAllBytes(temp("status.resp").toPath()), StandardCharsets.UTF_8));

		pcSends("SyncStart");
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(2, start.getIntExtra("SyncMajor", 0));
		SyncDataActivity sync = Robolectric.buildActivity(SyncDataActivity.class, start).setup().get();
		pcSends("SyncVerCheck");
		assertTrue(temp("status_ver_vaild.resp").exists());

		// Every text the message line shows is collected, because later messages replace the sync
		// title before the test can read it.
		List<String> shown = new ArrayList<String>();
		((TextView) sync.findViewById(R.id.messageTextView)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		pcSendsData();
		assertTrue(shown.toString(), shown.contains("PC Feed from the desk"));
		pcSends("SyncEnd");
		waitUntil(() -> sync.isFinishing());
		// Both outline items are kept, and the tabs' channel list then shows the feed in exactly
		// one row.
		assertEquals(2, storedNews());
		ListView channels = app.rss().findViewById(R.id.Rss_ListView);
		waitUntil(() -> rows(channels, "PC Feed") == 1);
	}

	@Test
	public void aRequestOnTheEmptyStatusFileTheTabsMadeIsAnswered() throws Exception {
		startWithSyncService();
		// Starting the tabs leaves an empty status file, and a request on it is still answered and
		// consumed.
		assertEquals(0, temp("status.syn").length());
		pcSends("Sync_Request");
		assertFalse(temp("status.syn").exists());
		assertTrue(temp("status.resp").exists());
	}

	@Test
	public void aCancelRevertsWhatTheSyncWrote() throws Exception {
		startWithSyncService();
		SyncDataActivity sync = pcStarts("7,2.1");
		pcSendsData();
		assertEquals(2, storedNews());

		pcSends("SyncCancel");
		waitUntil(() -> sync.isFinishing());
		// After the cancel, the lookup by feed URL finds no channel, so the data written by
		// SyncData is gone.
		assertEquals(-1, storedNews());
	}

	@Test
	public void aPcOfAnotherMajorVersionIsRefusedWithoutAnAnswer() throws Exception {
		startWithSyncService();
		// Version 1.0 has major 1, which differs from the 2 that a 2.1 request reports.
		SyncDataActivity sync = pcStarts("7,1.0");
		pcSends("SyncVerCheck");
		assertFalse(temp("status_ver_vaild.resp").exists());
		assertEquals("Synchronization failed on the computer.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> sync.isFinishing());
	}

	@Test
	public void whileNotSyncableRequestsAreRejectedOnceAndAVersionlessRequestMeans21() throws Exception {
		startWithSyncService();
		pcWrites("status.syn", "7");
		Intent setup = new Intent("SyncSetup").putExtra("Syncable", false);
		// This broadcast is not idled here; the idle in the next pcSends delivers it before the
		// request.
		RuntimeEnvironment.getApplication().sendBroadcast(setup);
		pcSends("Sync_Request");
		pcSends("Sync_Request");
		// Two requests while not syncable bring a single SyncReject, and the status file stays for
		// a later request.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(sent -> sent.getAction().equals("SyncReject")).count());
		assertTrue(temp("status.syn").exists());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("SyncSetup").putExtra("Syncable", true));
		pcSends("Sync_Request");
		pcSends("SyncStart");
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The status "7" names no version, and the start reports 2.1 as major 2 and minor 1.
		assertEquals(2, start.getIntExtra("SyncMajor", 0));
		assertEquals(1, start.getIntExtra("SyncMinor", 0));
	}
}
