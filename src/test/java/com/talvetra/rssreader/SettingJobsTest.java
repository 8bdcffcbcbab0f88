/*
 * Drives the Settings screen reached from the RSS tab in two tests. The first changes two
 * checkboxes, the font size and the style, checks their summaries and what the tab shows once
 * Settings is left, then exits and starts again to read the same values back. The second seeds a
 * retain count that the list lacks, then checks both the fallback value and that leaving with
 * nothing changed adds no broadcast. Both tests begin with ToolJobsSupport.freshInstall before
 * anything else is set up.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.view.BgListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Advanced → Settings: each preference kept through RegData, its effect on the tabs, the content counts. */
@RunWith(AppTestRunner.class)
public class SettingJobsTest {

	@Test
	public void settingsReachTheTabsAndAreReadBackAtTheNextStart() throws Exception {
		ToolJobsSupport.freshInstall();
		ToolJobsSupport.Started app = ToolJobsSupport.start();
		// The channel and its two news go in before the tab opens, and no folder is added, so the
		// contents summary should read 0 folders, 1 channels, 2 items.
		RssChannel channel = new RssChannel();
		channel.setTitle("Counted Feed");
		channel.setXmlURL("http://www.feedhub.example/feeds/tech.xml");
		ServiceAgent.getInstance().takeService(8).addChannelAction(channel);
		List<RssNews> news = new ArrayList<RssNews>();
		for (int i = 0; i < 2; i++) {
			news.add(new RssNews());
			news.get(i).setTitle("Counted " + i);
			news.get(i).setHtmlURL("http://www.feedhub.example/counted/" + i);
		}
		ServiceAgent.getInstance().takeService(8).addItemsAction(channel, news);

		TabRss rss = app.rss();
		SettingActivity settings = ToolJobsSupport.openSettings(rss);
		ListView list = settings.getListView();
		// The summary shows "..." until the counts arrive, so waiting for it to change keeps the
		// next assertion from racing that load.
		waitUntil(() -> !"...".equals(ToolJobsSupport.preference(list, "ID_CONTENTS_RSS").getSummary()));
		assertEquals("0 folders , 1 channels , 2 items", ToolJobsSupport.preference(list, "ID_CONTENTS_RSS").getSummary());

		// The two checkboxes flip on a tap; the font-size tap opens a list dialog, and its first
		// item is the one the summary then names Largest.
		ToolJobsSupport.tap(list, "ID_DISPLAY_USE_TAB");
		ToolJobsSupport.tap(list, "ID_DISPLAY_USE_CHANNEL_IMAGE");
		ToolJobsSupport.tap(list, "ID_DISPLAY_LIST_FONT_SIZE");
		ToolJobsSupport.clickDialogItem(0);
		// The style dialog holds a BgListView rather than a plain list; clicking position 1 and
		// confirming with the positive button sets the style that the summary names White.
		ToolJobsSupport.tap(list, "ID_DISPLAY_STYLE");
		AlertDialog styles = ShadowAlertDialog.getLatestAlertDialog();
		BgListView choices = styles.findViewById(R.id.listview);
		choices.performItemClick(null, 1, 1);
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Largest", ToolJobsSupport.preference(list, "ID_DISPLAY_LIST_FONT_SIZE").getSummary());
		assertEquals("White", ToolJobsSupport.preference(list, "ID_DISPLAY_STYLE").getSummary());

		// Leaving Settings hands the changes to the tab: the tab bar is gone and the RSS tab's own
		// tab button shows. containsAll lets other broadcasts be present too; only these four must
		// be among them.
		ToolJobsSupport.back(rss, settings);
		assertEquals(View.GONE, app.tabs.getTabWidget().getVisibility());
		assertEquals(View.VISIBLE, rss.findViewById(R.id.Rss_Button_Tab).getVisibility());
		List<String> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(Intent::getAction).collect(Collectors.toList());
		assertTrue(sent.toString(), sent.containsAll(List.of("NotifyDataSetChanged", "UseTabChange", "ShowFunctionBar", "DisplayStyleChange")));

		// Exit keeps RegData; the next start reads it back.
		ToolJobsSupport.selectMenu(rss, 3004);
		// Accepting the exit prompt and returning the pending results must finish the launcher, so
		// the next start builds new activities.
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_POSITIVE);
		app.returnResults();
		assertTrue(app.startup.isFinishing());
		// The preferences below belong to a new Settings screen, so their states and summaries
		// come from what was kept and not from the first run's views.
		TabRss again = ToolJobsSupport.start().rss();
		ListView reread = ToolJobsSupport.openSettings(again).getListView();
		assertFalse(((CheckBoxPreference) ToolJobsSupport.preference(reread, "ID_DISPLAY_USE_TAB")).isChecked());
		assertTrue(((CheckBoxPreference) ToolJobsSupport.preference(reread, "ID_DISPLAY_USE_CHANNEL_IMAGE")).isChecked());
		assertEquals("Largest", ToolJobsSupport.preference(reread, "ID_DISPLAY_LIST_FONT_SIZE").getSummary());
		assertEquals("White", ToolJobsSupport.preference(reread, "ID_DISPLAY_STYLE").getSummary());
	}

	@Test
	public void unchangedSettingsSendNothingBackAndAKeptCountTheListLacksFallsBackToItsDefault() throws Exception {
		ToolJobsSupport.freshInstall();
		// kept by an earlier version: 75 items, which the retain-count list does not offer
		RuntimeEnvironment.getApplication().getSharedPreferences("talveTra", 0).edit().putInt("RssNewsKeepCount", 75).commit();
		// 75 is not in the retain-count list, so both the summary and RegData give the default of
		// 200 in place of the kept value.
		TabRss rss = ToolJobsSupport.start().rss();
		SettingActivity settings = ToolJobsSupport.openSettings(rss);
		assertEquals("Keep : 200 items", ToolJobsSupport.preference(settings.getListView(), "ID_AUTO_CLEAR_RATAIN_COUNT").getSummary());
		assertEquals(200, RegData.getInstance().getRssAutoClearRetainCount());

		// The count is taken just before leaving; an equal count afterwards shows that leaving
		// with unchanged settings broadcasts nothing.
		int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
		ToolJobsSupport.back(rss, settings);
		assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}
}
