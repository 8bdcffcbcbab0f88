/*
 * Tests keyword watches on the Watch tab through the WatchLibraryDrive helpers. Before the tabs
 * open, each test serves a three-item feed from a local Site, subscribes to it and waits for the
 * items to be stored. addWatch drives the Add watch menu item through WatchPropertiesActivity, and
 * addListedWatch then waits for the match count in the watch service, hands the result back to the
 * tab and waits for the list. The checks on refresh, clear, research, edit and delete read stored
 * counts straight from service 32. tearDown stops the server and exits the app through the watch
 * tab.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static com.talvetra.rssreader.WatchLibraryDrive.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.rssreader.library.adapter.NewsAdapter;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Keyword watches (Watch tab): add with research, the watch's items, refresh, long-press menu, mistakes. */
@RunWith(AppTestRunner.class)
public class WatchJobsTest {

	private Site site;
	private MainTabActivity tabs;
	private TabWatch watchTab;
	/**
	 * The intent that the tab started WatchPropertiesActivity with; returnResult needs it to
	 * deliver that activity's result.
	 */
	private Intent propsIntent;

	@Before
	public void setUp() throws Exception {
		site = new Site();
		// Two of the three titles contain "Mars", which is where the expected match count of 2
		// comes from.
		site.put("/news.xml", feed("Mars rover lands", "Budget talks", "Dust storm on Mars"));
		// subscribe waits until all three items are stored.
		tabs = startTabs(() -> subscribe("Daily", site.url("/news.xml"), 3));
		watchTab = tab(tabs, "WATCH");
	}

	@After
	public void tearDown() {
		site.stop();
		exit(watchTab);
	}

	private static String feed(String... titles) {
		String[] links = new String[titles.length];
		for (int i = 0; i < titles.length; i++)
			links[i] = "http://news.example/" + i;
		return WatchLibraryDrive.feed(titles, links);
	}

	/** Watch tab → Add watch: the keywords, Next, the tag dialog's OK (research now is checked). */
	private WatchPropertiesActivity addWatch(String... keywords) {
		// 2034 is the Add watch menu id; the tab starts the properties screen for a result.
		menu(watchTab, 2034);
		propsIntent = shadowOf(watchTab).getNextStartedActivityForResult().intent;
		// setup() runs create, start and resume, so the views exist before clicks.
		WatchPropertiesActivity props = Robolectric.buildActivity(WatchPropertiesActivity.class, propsIntent).setup().get();
		for (String keyword : keywords)
			addKeyword(props, keyword);
		props.findViewById(R.id.BtnNext).performClick();
		// Waits past the app's 500 ms double-tap guard so the next tap is not ignored.
		pause();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pause();
		return props;
	}

	private static void addKeyword(WatchPropertiesActivity props, String keyword) {
		((EditText) props.findViewById(R.id.EditText)).setText(keyword);
		props.findViewById(R.id.BtnAdd).performClick();
		pause();
	}

	/**
	 * Adds the watch and waits until the tab lists it with its matches. The result reaches the tab
	 * once the research has stored them: the tab's reload on the result and its reload on the
	 * research's end run as two list loads whose ends may come in either order.
	 */
	private void addListedWatch(String keyword, int matches) {
		WatchPropertiesActivity props = addWatch(keyword);
		// The count is read from storage, so the result is returned only after the research has
		// stored the matches.
		waitUntil(() -> matchesOf(keyword) == matches);
		returnResult(watchTab, propsIntent, props);
		waitUntil(() -> watchList().getAdapter().getItemId(0) > 0 && listedWatch().getTotalCount() == matches);
	}

	/** The stored watch with that title, through the app's watch service; -1 if there is none. */
	private static int matchesOf(String title) {
		// A root folder with id 0 is filled by the service with the stored watches, and the loop
		// then searches them by title.
		RssFolder root = new RssFolder();
		root.setId(0);
		ServiceAgent.getInstance().takeService(32).readChannelsAction(root, 9, "", false);
		for (int i = 0; i < root.getChannelCount(); i++)
			if (title.equals(root.getChannelByIndex(i).getTitle()))
				return root.getChannelByIndex(i).getTotalCount();
		// -1 keeps waitUntil polling until the watch has been stored.
		return -1;
	}

	private ListView watchList() {
		return watchTab.findViewById(R.id.Rss_ListView);
	}

	private RssChannel listedWatch() {
		return (RssChannel) watchList().getAdapter().getItem(0);
	}

	private int storedMatches(RssChannel watch) {
		return ServiceAgent.getInstance().takeService(32).queryItemsCountAction(watch);
	}

	@Test
	public void addedWatchGathersMatchingItemsAndListsThem() {
		addListedWatch("Mars", 2);
		assertEquals("Mars", listedWatch().getTitle());

		// Clicking the row opens the watch's item list, where both Mars items should appear.
		click(watchList(), 0);
		RssChannelActivity items = startNext(watchTab, RssChannelActivity.class);
		ListView news = items.findViewById(R.id.RssChannel_ListView01);
		waitUntil(() -> ((NewsAdapter) news.getAdapter()).getRecCount() == 2);
	}

	@Test
	public void refreshOfTheRssTagAddsNewMatchesToTheWatch() {
		addListedWatch("Mars", 2);
		RssChannel watch = listedWatch();
		// The fourth title also contains "Mars", so a refresh should raise the watch to 3 matches.
		site.put("/news.xml", feed("Mars rover lands", "Budget talks", "Dust storm on Mars", "Mars sample return"));

		TabRss rss = tab(tabs, "RSS");
		// Waits for the RSS tab to list its one subscription before the refresh menu (2002) is
		// used.
		waitUntil(() -> rss.mChannelAdapter.getRecCount() == 1);
		menu(rss, 2002);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // connect over the mobile network
		pause();
		// Only the watch's stored count is checked; the watch is not researched by hand here.
		waitUntil(() -> storedMatches(watch) == 3);
	}

	@Test
	public void longPressClearsResearchesEditsAndDeletesAWatch() {
		addListedWatch("Mars", 2);
		RssChannel watch = listedWatch();

		longClick(watchList(), 0);
		// Long-press item 1 clears the watch after its confirmation, leaving 0 stored matches.
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> storedMatches(watch) == 0);

		longClick(watchList(), 0);
		// Item 0 researches the watch again, bringing the count back to 2.
		shadowOf(dialog()).clickOnItem(0);
		waitUntil(() -> storedMatches(watch) == 2);

		longClick(watchList(), 0);
		// Item 2 opens the properties screen for editing.
		shadowOf(dialog()).clickOnItem(2);
		propsIntent = shadowOf(watchTab).getNextStartedActivityForResult().intent;
		WatchPropertiesActivity props = Robolectric.buildActivity(WatchPropertiesActivity.class, propsIntent).setup().get();
		addKeyword(props, "Budget");
		props.findViewById(R.id.BtnOk).performClick();
		returnResult(watchTab, propsIntent, props);
		// Keywords are joined with ";", and the 3 matches are the two Mars items plus "Budget
		// talks".
		waitUntil(() -> "Mars;Budget".equals(listedWatch().getTitle()) && storedMatches(listedWatch()) == 3);

		longClick(watchList(), 0);
		// Item 3 deletes the watch, but only after a confirmation dialog.
		shadowOf(dialog()).clickOnItem(3);
		assertEquals(watchTab.getString(R.string.IDS_WATCH_DELETE_CONFIRM), dialogTitle());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> watchList().getAdapter().getItemId(0) <= 0);
		// Checks the watch object read before the edit, showing its matches are gone from storage.
		assertEquals(0, storedMatches(watch));
	}

	@Test
	public void keywordMistakesAndADuplicateWatchAreRefused() {
		addListedWatch("Mars", 2);

		menu(watchTab, 2034);
		Intent started = shadowOf(watchTab).getNextStartedActivityForResult().intent;
		WatchPropertiesActivity props = Robolectric.buildActivity(WatchPropertiesActivity.class, started).setup().get();
		// Next with no keyword yet gives the no-data dialog.
		props.findViewById(R.id.BtnNext).performClick();
		assertEquals(props.getString(R.string.IDS_WATCH_ITEM_NO_DATA), dialogTitle());
		pause();
		// A keyword of spaces only is refused as empty input.
		addKeyword(props, "  ");
		assertEquals(props.getString(R.string.IDS_WATCH_INPUT_TEXT), dialogTitle());
		addKeyword(props, "Mars");
		// The same keyword added twice is refused on the second add.
		addKeyword(props, "Mars");
		assertEquals(props.getString(R.string.IDS_WATCH_TEXT_DUPLICATION), dialogTitle());

		// This watch has the same keywords as the stored one, so the tag dialog's OK gives the
		// duplicate warning. The screen stays open and only one watch remains stored.
		props.findViewById(R.id.BtnNext).performClick();
		pause();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pause();
		assertEquals(props.getString(R.string.IDS_WATCH_UPDATE_DUPLICATE), dialogTitle());
		assertFalse(props.isFinishing());
		assertEquals(1, ServiceAgent.getInstance().takeService(32).queryTotalChannelCountAction());
	}
}
