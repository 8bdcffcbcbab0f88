/*
 * Robolectric tests of the RSS tab's channel list. Each test opens the tab with its own feeds
 * through openRssTab from RssTabSupport. It then drives the tag spinner, the sort dialog, search
 * mode or the menu, and checks the titles listed. Preferences in "talveTra" are written before the
 * tab is opened, to turn channel images on or tabs off.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Browsing the channels of the RSS tab by tag, by search and in the chosen order (job J6). */
@RunWith(AppTestRunner.class)
public class ChannelBrowseJobTest extends RssTabSupport {

	@Test
	public void browseByTagSearchAndSort() throws Exception {
		TabRss rss = openRssTab(new Feed("Gamma", "Sport").favourite(), new Feed("Alpha", "News"), new Feed("Beta", "News"));
		// The fixed entries come first, then the feeds' tags: Sport before News here, in the order
		// the feeds were passed.
		assertEquals(Arrays.asList("All", "Favorites", "Today's news", "root", "Sport", "News"), spinnerTitles(rss));
		assertTitles(rss, "Alpha", "Beta", "Gamma");
		select(rss, "News");
		assertTitles(rss, "Alpha", "Beta");
		// Gamma is the only feed marked favourite(), so it alone is listed.
		select(rss, rss.getString(R.string.IDS_FAVORITE));
		assertTitles(rss, "Gamma");
		select(rss, "All");

		tap(rss, R.id.Rss_Button_Sort);
		// Picks the dialog's third entry. The next check expects alphabetical titles.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertOrder(rss, "Alpha", "Beta", "Gamma");
		tap(rss, R.id.Rss_Button_Sort);
		// Reopening the dialog finds position 2 still checked, so the choice outlives the dialog.
		// Dismissing it keeps it from covering later taps.
		assertEquals("the sort is kept", 2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		tap(rss, R.id.Rss_Button_Mode);
		assertEquals(View.VISIBLE, rss.findViewById(R.id.Layout_Search).getVisibility());
		AutoCompleteTextView search = rss.findViewById(R.id.Rss_EditText_Search);
		// "et" occurs only in "Beta", so only that channel should be listed.
		search.setText("et");
		tap(rss, R.id.Rss_Button_Search);
		assertTitles(rss, "Beta");
		assertEquals("the search is kept in the history", "et", search.getAdapter().getItem(0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void channelIconComesFromItsImageFile() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("talveTra", Context.MODE_PRIVATE).edit()
				.putBoolean("UseChannelImage", true).commit();
		TabRss rss = openRssTab(new Feed("Alpha", "News"));
		writeIcon(rss, "Alpha", 60, 30);
		ListView list = rss.findViewById(R.id.Rss_ListView);
		// With a null convertView, getView builds a fresh row for position 0.
		ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.image);
		// The icon loads off the main thread, so this polls until the 60-wide bitmap arrives. The
		// height check then shows both sizes came from the written file.
		waitUntil(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 60);
		assertEquals(30, ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void sortFromTheTagMenuWhenTabsAreOff() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("talveTra", Context.MODE_PRIVATE).edit()
				.putBoolean("UseTab", false).commit();
		TabRss rss = openRssTab(new Feed("Gamma", "Sport"), new Feed("Alpha", "News"), new Feed("Beta", "News"));
		// With UseTab false the sort button is gone, so the sort is reached through menu item 2020
		// instead.
		assertEquals(View.GONE, rss.findViewById(R.id.Rss_Button_Sort).getVisibility());
		titles(rss);
		menu(rss, 2020);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertOrder(rss, "Alpha", "Beta", "Gamma");
	}

	@Test
	public void searchStaysInTheTagAndTakesTheTextAsItIs() throws Exception {
		// The titles hold % and an apostrophe. "50%" must not match "500 news", so % matches only
		// itself.
		TabRss rss = openRssTab(new Feed("It's 50% off", "News"), new Feed("500 news", "News"), new Feed("Beta news", "Sport"));
		select(rss, "News");
		tap(rss, R.id.Rss_Button_Mode);
		AutoCompleteTextView search = rss.findViewById(R.id.Rss_EditText_Search);
		tap(rss, R.id.Rss_Button_Search);
		assertTitles(rss, "500 news", "It's 50% off");
		// An empty search lists both News channels and adds nothing to the history, so the field
		// has no adapter yet.
		assertNull("an empty search is not kept", search.getAdapter());
		search.setText("50%");
		tap(rss, R.id.Rss_Button_Search);
		assertTitles(rss, "It's 50% off");
		search.setText("'s");
		tap(rss, R.id.Rss_Button_Search);
		assertTitles(rss, "It's 50% off");
		search.setText("news");
		tap(rss, R.id.Rss_Button_Search);
		// "Beta news" also contains "news", but it is filed under Sport, so the search stays
		// inside the chosen tag.
		assertTitles(rss, "500 news");
		tap(rss, R.id.Rss_Button_Mode);
		assertEquals(View.VISIBLE, rss.findViewById(R.id.Layout_Tag).getVisibility());
		// Leaving search mode shows the tag bar again and the full News list.
		assertTitles(rss, "500 news", "It's 50% off");
	}

	@Test
	public void todaysNewsListsTheChannelsWithNews() throws Exception {
		// Only Alpha gets news(...), so it alone appears under Today's news.
		TabRss rss = openRssTab(new Feed("Alpha", "News").news(2, 1), new Feed("Beta", "News"));
		select(rss, rss.getString(R.string.IDS_TODAYS_NEWS));
		assertTitles(rss, "Alpha");
	}
}
