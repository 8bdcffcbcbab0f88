/*
 * Drives the app's exit from the RSS tab and checks what it does on the way out: optional database
 * compaction, removal of the sync status file, replacement of the task agent and the use count
 * kept in preferences. One test grows and shrinks the database by hand and expects the file to
 * shrink on exit; the other checks the question asked before compacting and that declining it
 * still exits.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** Exit (menu or Back) → the exit dialog; the database compacted when asked; the task agent shut down. */
@RunWith(AppTestRunner.class)
public class ExitJobsTest {

	/**
	 * A listEntry of -1 means the tapped preference opens no list dialog; otherwise that entry of
	 * the dialog is picked before Back returns to the tab.
	 */
	private static void setInSettings(TabRss rss, String key, int listEntry) {
		SettingActivity settings = ToolJobsSupport.openSettings(rss);
		ToolJobsSupport.tap(settings.getListView(), key);
		if (listEntry >= 0)
			ToolJobsSupport.clickDialogItem(listEntry);
		ToolJobsSupport.back(rss, settings);
	}

	@Test
	public void exitCompactsTheDatabaseWhenCompactOnExitIsSet() throws Exception {
		ToolJobsSupport.freshInstall();
		ToolJobsSupport.Started app = ToolJobsSupport.start();
		TabRss rss = app.rss();
		// A database kept without SQLite's auto-vacuum (Android builds SQLite with it on), so
		// deleted rows leave free pages that only a compaction gives back.
		File db = new File("sdcard/talveTra/talveTra2/RSS/Rss.db");
		try (SQLiteDatabase own = SQLiteDatabase.openDatabase(db.getPath(), null, 0)) {
			own.execSQL("PRAGMA auto_vacuum = NONE");
			// Setting auto_vacuum on an existing database takes effect only after a VACUUM, so
			// both statements are needed.
			own.execSQL("VACUUM");
		}
		RssChannel channel = new RssChannel();
		channel.setTitle("Big Feed");
		channel.setXmlURL("http://www.feedhub.example/feeds/big.xml");
		ServiceAgent.getInstance().takeService(8).addChannelAction(channel);
		ArrayList<RssNews> news = new ArrayList<RssNews>();
		// 300 items with 2000-character descriptions give about 600,000 characters, and deleting
		// the channel afterwards leaves their pages free in the file.
		for (int i = 0; i < 300; i++) {
			news.add(new RssNews());
			news.get(i).setTitle("Item " + i);
			news.get(i).setHtmlURL("http://www.feedhub.example/big/" + i);
			news.get(i).setDesc(new String(new char[2000]).replace('\0', 'x'));
		}
		ServiceAgent.getInstance().takeService(8).addItemsAction(channel, news);
		ServiceAgent.getInstance().takeService(8).deleteChannelAction(channel);
		long before = db.length();
		// Only "compact this time" is set, so the exit must compact without asking.
		setInSettings(rss, "ID_DB_REORGANIZE_THISTIME", -1);
		MyTaskAgent agent = MyTaskAgent.getInstance();
		File syncStatus = new File(RegData.getInstance().getTempPath(), "status.syn");
		assertTrue(syncStatus.exists());

		// Menu item 3004 is Exit, and its dialog's positive button confirms it.
		ToolJobsSupport.selectMenu(rss, 3004);
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> rss.isFinishing());
		// The file must drop below a quarter of its size before compaction.
		assertTrue("compacted: " + before + " → " + db.length(), db.length() < before / 4);
		assertFalse(syncStatus.exists());
		assertNotSame(agent, MyTaskAgent.getInstance());
		app.returnResults();
		assertTrue(app.startup.isFinishing());
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("talveTra", 0).getInt("UseCount", 0));
	}

	@Test
	public void theUseCountAsksBeforeCompactingAndCancelKeepsTheAppOpen() throws Exception {
		ToolJobsSupport.freshInstall();
		TabRss rss = ToolJobsSupport.start().rss();
		// Entry 0 makes the exit ask about compaction at every exit.
		setInSettings(rss, "ID_AUTO_DB_REORGANIZE", 0); // every time

		ToolJobsSupport.selectMenu(rss, 3004);
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(rss.isFinishing());

		// Back opens the same exit dialog as the menu item.
		rss.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Compact the database now?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Declining the compaction still exits, and the missing progress dialog shows that no
		// compaction ran.
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(rss.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
