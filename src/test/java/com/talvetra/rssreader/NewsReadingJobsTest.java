/*
 * Drives the channel screen and the news screen through Robolectric against feeds served by the
 * FeedServer rule. All but the podcast test build the RSS tab with two fetched channels through
 * tabWithNews. They then open a channel with openChannel, wait for its rows with items, and act
 * through clicks, menus and dialogs. Results travel from the news screen to the channel screen,
 * and from there to the tab, through back. Dialogs are always read from ShadowAlertDialog's latest
 * dialog, so each check has to follow the click that shows it.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static com.talvetra.rssreader.NewsJobsSupport.addChannel;
import static com.talvetra.rssreader.NewsJobsSupport.menu;
import static com.talvetra.rssreader.NewsJobsSupport.openChannel;
import static com.talvetra.rssreader.NewsJobsSupport.pause;
import static com.talvetra.rssreader.NewsJobsSupport.rssTab;
import static com.talvetra.rssreader.NewsJobsSupport.startTabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Reading news: a channel's item list, a news item in its view modes, and deleting an item. */
@RunWith(AppTestRunner.class)
@Config(shadows = NewsReadingJobsTest.DeviceShowDialog.class)
public class NewsReadingJobsTest {

	/**
	 * The host's part: Robolectric's own showDialog hands a managed dialog to onPrepareDialog before
	 * the dialog has made its views. The framework's Activity.showDialog creates the dialog first, as
	 * on a device; this shadow lets it run.
	 */
	@Implements(Activity.class)
	public static class DeviceShowDialog extends ShadowActivity {
		/**
		 * The real Activity behind this shadow, which reflector needs in order to reach the
		 * framework's own method.
		 */
		@RealObject
		Activity activity;

		@Override
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Because the reflector method is @Direct, the call runs Activity's real showDialog
			// instead of coming back through this shadow, so it does not recurse.
			return reflector(FrameworkActivity.class, activity).showDialog(id, args);
		}

		/**
		 * Describes Activity for reflector; only showDialog is needed here.
		 */
		@ForType(Activity.class)
		interface FrameworkActivity {
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}

	@Rule
	public NewsJobsSupport.FeedServer feeds = new NewsJobsSupport.FeedServer();

	/**
	 * Set by tabWithNews so that tests can find the channel's row by id and ask the service for
	 * its item counts.
	 */
	RssChannel harbour;
	RssChannel garden;

	/** The RSS tab with two channels that a tag refresh (on Wi-Fi) has filled: Harbour (RSS 2.0) and Garden (Atom). */
	TabRss tabWithNews() throws Exception {
		MainTabActivity tabs = startTabs();
		// Harbour is added before Garden, but the move test still reads the channel position from
		// the record text rather than relying on this order.
		harbour = addChannel("Harbour", feeds.url("news.rss"));
		garden = addChannel("Garden", feeds.url("notes.atom"));
		TabRss tab = rssTab(tabs, 2);
		// The network type is set before the refresh is picked, so the refresh runs under Wi-Fi;
		// the web-mode test later switches to mobile to get the confirm prompt.
		NewsJobsSupport.network(ConnectivityManager.TYPE_WIFI);
		menu(tab, 2001, 2002);
		// The refresh runs in the background, so the method blocks until the task agent lists two
		// finished tasks before any channel is opened.
		waitUntil(() -> MyTaskAgent.getInstance().getFinishBackGroundTaskItems().size() == 2);
		return rssTab(tabs, 2);
	}

	/** The channel screen's list once its items have loaded, laid out so that rows exist. */
	static ListView items(RssChannelActivity screen, int count) {
		ListView list = screen.findViewById(R.id.RssChannel_ListView01);
		// Both conditions are needed because the sort test reaches a state with one row whose id
		// is -1; requiring a first id above zero keeps that row from passing as a loaded item.
		waitUntil(() -> list.getAdapter().getCount() == count && list.getAdapter().getItemId(0) > 0);
		// Without a layout pass the list has no child views, and the getChildAt calls passed to
		// performItemClick would return null.
		NewsJobsSupport.layout(list);
		return list;
	}

	static String title(ListView list, int position) {
		// Casts the adapter item, so the call fails with ClassCastException if the list holds
		// anything but RssNews.
		return ((RssNews) list.getAdapter().getItem(position)).getTitle();
	}

	/** The back key, and its result as the host hands it to the caller: through a parcel. */
	static void back(Activity from, Activity to) {
		from.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Fails the test if the screen handled the back key without finishing.
		assertTrue(from.isFinishing());
		Parcel parcel = Parcel.obtain();
		// The screen must have set a result intent; a null one fails here with a
		// NullPointerException.
		shadowOf(from).getResultIntent().writeToParcel(parcel, 0);
		// Rewinds the parcel so that createFromParcel reads from the start of what was just
		// written.
		parcel.setDataPosition(0);
		Intent result = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// getNextStartedActivityForResult pops the entry recorded when 'to' started 'from', so
		// each call to back uses up one started-for-result record.
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), result);
	}

	@Test
	public void channelScreenListsTheItemsAndMarksTheReadOnesOnReturn() throws Exception {
		TabRss tab = tabWithNews();
		RssChannelActivity screen = openChannel(tab, "Harbour");
		ListView list = items(screen, 3);
		assertEquals("Harbour", ((TextView) screen.findViewById(R.id.RssChannel_TextView01)).getText().toString());
		assertEquals("Storm warning lifted", title(list, 0));
		// Before any item is read the counter shows 3/3; after one item is read below it drops to
		// 2/3.
		assertEquals("3/3", ((TextView) screen.findViewById(R.id.attribute_text)).getText().toString());

		// Taps the second row, which startNext turns into the news screen.
		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		RssNewsActivity news = startNext(screen, RssNewsActivity.class);
		back(news, screen);
		// The counter updates after the result arrives, so the test waits: one of the three items
		// is now read, giving 2/3.
		waitUntil(() -> "2/3".equals(((TextView) screen.findViewById(R.id.attribute_text)).getText().toString()));
		assertTrue(((RssNews) list.getAdapter().getItem(1)).getIsRead());

		back(screen, tab);
		RssChannel row = (RssChannel) tab.mChannelAdapter.getItemById(harbour.getId());
		// Back on the tab, Harbour's row in the channel adapter reports the one item read.
		waitUntil(() -> row.getReadCount() == 1);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void channelScreenMovesToTheNextChannelAndSearchesItsItems() throws Exception {
		TabRss tab = tabWithNews();
		RssChannelActivity screen = openChannel(tab, "Harbour");
		items(screen, 3);
		String rec = text(screen, R.id.RssChannel_TextView_Rec);
		// The record text is the channel's position out of two; it decides whether Next or Prior
		// reaches Garden.
		boolean harbourFirst = rec.equals("1/2");

		screen.findViewById(harbourFirst ? R.id.RssChannel_Button_Next : R.id.RssChannel_Button_Prior).performClick();
		waitUntil(() -> text(screen, R.id.RssChannel_TextView01).equals("Garden"));
		ListView list = items(screen, 3);
		assertEquals("Pruning roses", title(list, 0));
		assertEquals(harbourFirst ? "2/2" : "1/2", text(screen, R.id.RssChannel_TextView_Rec));

		screen.findViewById(R.id.RssChannel_Button_Mode).performClick();
		((TextView) screen.findViewById(R.id.RssChannel_EditText_Search)).setText("roses");
		pause();
		screen.findViewById(R.id.RssChannel_Button_Search).performClick();
		// Only one of Garden's three items matches "roses".
		list = items(screen, 1);
		assertEquals("Pruning roses", title(list, 0));
	}

	@Test
	public void sortDialogAndReadMenusShapeTheList() throws Exception {
		TabRss tab = tabWithNews();
		RssChannelActivity screen = openChannel(tab, "Harbour");
		items(screen, 3);

		screen.findViewById(R.id.RssChannel_Button_Sort).performClick();
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		// With the second sort option picked, the titles sort alphabetically: "Ferry…" before
		// "New…" before "Storm…".
		shadowOf(sort).clickOnItem(1);
		sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView list = items(screen, 3);
		waitUntil(() -> title(list, 0).equals("Ferry timetable changes"));
		assertEquals("by title", "New pier opens", title(list, 1));

		// After this menu item the counter reads 0/3 while the service counts 3 read items, so the
		// counter's first number is the items not yet read.
		menu(screen, 1011);
		waitUntil(() -> text(screen, R.id.attribute_text).equals("0/3"));
		assertEquals(3, ServiceAgent.getInstance().takeService(8).queryReadItemsCountAction(harbour));

		pause();
		screen.findViewById(R.id.RssChannel_Button_Sort).performClick();
		sort = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) sort.findViewById(R.id.CheckBox)).setChecked(true);
		sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getAdapter().getItemId(0) == -1 && list.getAdapter().getCount() == 1);

		pause();
		screen.findViewById(R.id.RssChannel_Button_Sort).performClick();
		sort = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) sort.findViewById(R.id.CheckBox)).setChecked(false);
		sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		items(screen, 3);
		// After the box is unchecked the three items return; menu item 1012 then puts the counter
		// back to 3/3 with no read items stored.
		menu(screen, 1012);
		waitUntil(() -> text(screen, R.id.attribute_text).equals("3/3"));
		assertEquals(0, ServiceAgent.getInstance().takeService(8).queryReadItemsCountAction(harbour));
	}

	@Test
	public void viewModeBrowserOpensTheLinkOrSaysThereIsNone() throws Exception {
		TabRss tab = tabWithNews();
		RssChannelActivity screen = openChannel(tab, "Garden");
		ListView list = items(screen, 3);

		menu(screen, 1005);
		// The fourth entry of the view-mode dialog makes a row tap start an ACTION_VIEW intent for
		// the item's link.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(feeds.base + "/pages/roses.html", browser.getDataString());

		// Garden's third item has no link, so the tap shows a dialog and queues no activity.
		list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
		assertEquals("an entry without a link", screen.getString(R.string.IDS_NEWS_NOT_PROVIDE_LINK),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	/** Taps the item; the channel screen starts the news screen with its extras. */
	static RssNewsActivity openNews(RssChannelActivity screen, ListView list, int position) {
		pause();
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		return startNext(screen, RssNewsActivity.class);
	}

	/** The HTML that the news screen last gave its web view. */
	static String shown(RssNewsActivity news) {
		// Only loadDataWithBaseURL calls show up here; a page loaded by URL is checked through
		// getLastLoadedUrl instead.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) news.findViewById(R.id.RssNews_WebView01)).getLastLoadDataWithBaseURL();
		// Returns an empty string before any load, so callers' contains checks fail with their
		// message instead of a NullPointerException.
		return page == null ? "" : page.data;
	}

	@Test
	public void newsScreenShowsTheDescriptionAndMovesOnWithItsStyleAndFontSize() throws Exception {
		TabRss tab = tabWithNews();
		RssChannelActivity screen = openChannel(tab, "Harbour");
		RssNewsActivity news = openNews(screen, items(screen, 3), 0);
		// The first of Harbour's three items gives the record text 1/3.
		assertEquals("1/3", text(news, R.id.RssNews_TextView_Rec));
		String page = shown(news);
		// The default style renders on a black background; the style button below switches it to
		// white while keeping the same item.
		assertTrue(page, page.contains("<span id=\"ES_Info01\">Harbour<") && page.contains("Storm warning lifted")
				&& page.contains("<p>Boats may leave the harbour again.</p>") && page.contains("background-color: black"));

		news.findViewById(R.id.RssNews_Button_Next).performClick();
		assertEquals("2/3", text(news, R.id.RssNews_TextView_Rec));
		assertTrue(shown(news).contains("New pier opens"));

		news.findViewById(R.id.RssNews_Button_ChangeStyle).performClick();
		assertTrue("white style", shown(news).contains("background-color: white") && shown(news).contains("New pier opens"));

		news.findViewById(R.id.RssNews_Button_FontSize).performClick();
		// The font-size dialog's first entry sets the web view to LARGEST.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(WebSettings.TextSize.LARGEST, ((WebView) news.findViewById(R.id.RssNews_WebView01)).getSettings().getTextSize());

		// After Next, the current item is the pier story, so this menu item opens pier.html.
		menu(news, 1003);
		Intent browser = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(feeds.base + "/pages/pier.html", browser.getDataString());
	}

	/** A word in the description that holds "table" is shown as written. */
	@Test
	public void newsScreenKeepsAWordThatHoldsTable() throws Exception {
		TabRss tab = tabWithNews();
		RssChannelActivity screen = openChannel(tab, "Harbour");
		// Position 2 is Harbour's third item, whose description holds "timetable".
		RssNewsActivity news = openNews(screen, items(screen, 3), 2);
		String page = shown(news);
		assertTrue(page, page.contains("<p>The winter timetable starts on Monday.</p>"));
	}

	@Test
	public void webModeLoadsThePageAfterTheConfirmOrSaysThereIsNoLink() throws Exception {
		TabRss tab = tabWithNews();
		// Switched after the tab is filled, so only the news screen's later loads see a mobile
		// network.
		NewsJobsSupport.network(ConnectivityManager.TYPE_MOBILE);
		RssChannelActivity screen = openChannel(tab, "Garden");
		RssNewsActivity news = openNews(screen, items(screen, 3), 2);

		news.findViewById(R.id.RssNews_Button_ViewMode).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Garden's third item has no link, so the first view mode shows the no-link text instead
		// of loading a page.
		assertTrue("an entry without a link", shown(news).contains(news.getString(R.string.IDS_NEWS_NOT_PROVIDE_LINK)));

		// Moving to the second item under the same view mode asks for the network confirmation
		// before loading.
		news.findViewById(R.id.RssNews_Button_Prior).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(news.getString(R.string.IDS_NETWORK_CONNECT_CONFIRM), shadowOf(confirm).getTitle());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the load posted after the confirmation has run before the URL
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(feeds.base + "/pages/tomatoes.html", shadowOf((WebView) news.findViewById(R.id.RssNews_WebView01)).getLastLoadedUrl());
	}

	@Test
	public void fullTextModeExtractsTheArticleFromItsPage() throws Exception {
		TabRss tab = tabWithNews();
		RssChannelActivity screen = openChannel(tab, "Harbour");
		RssNewsActivity news = openNews(screen, items(screen, 3), 2);

		news.findViewById(R.id.RssNews_Button_ViewMode).performClick();
		// The third view-mode entry fetches the item's page and extracts the article in the
		// background, so the test waits for the text to appear.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitUntil(() -> shown(news).contains("last crossing of the day"));
		assertTrue(shown(news).contains("Ferry timetable changes"));
	}

	@Test
	public void deleteTakesTheItemOutOfTheListAndTheCounts() throws Exception {
		TabRss tab = tabWithNews();
		RssChannelActivity screen = openChannel(tab, "Harbour");
		ListView list = items(screen, 3);

		NewsJobsSupport.longPress(list, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The long-press menu has five entries; the fifth asks to delete the item.
		assertEquals(5, menu.getListView().getCount());
		shadowOf(menu).clickOnItem(4);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.IDS_NEWS_DELETE_CONFIRM), shadowOf(confirm).getTitle());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Two items remain and neither is read, giving 2/2.
		waitUntil(() -> "2/2".equals(text(screen, R.id.attribute_text)));
		items(screen, 2);
		// The list object is the same one the test held before; with the first item gone, the pier
		// story heads it.
		assertEquals("New pier opens", title(list, 0));
		assertEquals(2, ServiceAgent.getInstance().takeService(8).queryItemsCountAction(harbour));
	}

	@Test
	public void podcastItemsShowTheirEnclosureThroughThePodcastTemplate() throws Exception {
		MainTabActivity tabs = startTabs();
		// The channel is added under the same service number, 16, that the item count below
		// queries.
		RssChannel talks = addChannel(16, "Talks", feeds.url("talks.rss"));
		NewsJobsSupport.network(ConnectivityManager.TYPE_WIFI);
		tabs.getTabHost().setCurrentTabByTag("PODCAST");
		TabPodcast tab = (TabPodcast) tabs.getLocalActivityManager().getActivity("PODCAST");
		// loadData is called directly so that the podcast adapter holds the channel before the
		// long press.
		tab.loadData();
		waitUntil(() -> tab.mChannelAdapter.getRecCount() == 1);
		NewsJobsSupport.longPress(tab.findViewById(R.id.Rss_ListView), 0);
		// The first entry of the row's long-press menu fetches the feed; the test waits until the
		// service stores its one item.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> ServiceAgent.getInstance().takeService(16).queryItemsCountAction(talks) == 1);

		RssChannelActivity screen = openChannel(tab, "Talks");
		RssNewsActivity news = openNews(screen, items(screen, 1), 0);
		String page = shown(news);
		// The podcast page carries the item's title, the enclosure URL and its MIME type, and an
		// <hr>.
		assertTrue(page, page.contains("The lighthouse keeper") && page.contains(feeds.base + "/media/lighthouse.mp3")
				&& page.contains("audio/mpeg") && page.contains("<hr>"));
	}
}
