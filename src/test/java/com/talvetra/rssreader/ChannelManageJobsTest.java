/*
 * Robolectric tests that drive channel management on the RSS tab through the helpers inherited
 * from RssTabSupport. Each test seeds channels with tags, and some with news, then acts through
 * one of two routes: the long-press menu of a row (item 1 clears, 2 opens properties, 3 deletes, 4
 * asks for a QR code) or the tab's menu commands 2004 (clear dialog) and 2005 (delete the listed
 * channels). It then answers the dialog or activity that appears and checks the shown titles, the
 * tag spinner, the stored item counts, toasts and dialog titles. Clearing does not finish by the
 * time the click returns, so those tests poll with waitUntil.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvetra.rssreader.view.TagListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Channel management from the RSS tab: properties, QR code, delete, clear (jobs J16-J18, J22). */
@RunWith(AppTestRunner.class)
public class ChannelManageJobsTest extends RssTabSupport {

	@Test
	public void propertiesSaveTitleFavouriteAndTags() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News"), new Feed("Beta", "Sport"));
		// Item 2 launches the properties screen, and startForResult hands back that launched
		// activity so its views can be edited directly.
		shadowOf(longPress(rss, "Alpha")).clickOnItem(2);
		ChannelPropertiesActivity props = startForResult(rss, ChannelPropertiesActivity.class);
		EditText title = props.findViewById(R.id.ChannelProperties_EditText_Title);
		assertEquals("Alpha", title.getText().toString());
		title.setText("Alpha Two");
		// Ticking the favourite type is what later puts "Alpha Two" alone under the favourites
		// filter.
		props.findViewById(R.id.Favorites_Type).performClick();
		ListView tags = props.findViewById(R.id.ChannelProperties_ListView);
		// Alpha already carries News, so ticking Sport gives it both tags and Sport then lists it
		// beside Beta.
		clickRow(tags, rowOf(tags, "Sport"));
		props.findViewById(R.id.ChannelProperties_Ok).performClick();
		// The properties result only reaches the tab when it is returned under request code 2010;
		// without this step the list would still show "Alpha".
		returnResult(rss, props, 2010);
		assertTitles(rss, "Alpha Two", "Beta");
		select(rss, rss.getString(R.string.IDS_FAVORITE));
		assertTitles(rss, "Alpha Two");
		select(rss, "Sport");
		assertTitles(rss, "Alpha Two", "Beta");
	}

	@Test
	public void qrCodeOfTheChannelUrl() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News"));
		// With activity checking on, a start that no registered activity resolves fails, so the
		// encoder activity and its intent filter are registered first.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName zxing = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.encode.EncodeActivity");
		shadowOf(rss.getPackageManager()).addActivityIfNotPresent(zxing);
		IntentFilter encodes = new IntentFilter("com.google.zxing.client.android.ENCODE");
		encodes.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(rss.getPackageManager()).addIntentFilterForActivity(zxing, encodes);
		shadowOf(longPress(rss, "Alpha")).clickOnItem(4);
		// The tab's starts are recorded on the hosting tabs activity, not on the tab itself.
		Intent encode = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.ENCODE", encode.getAction());
		assertEquals("TEXT_TYPE", encode.getStringExtra("ENCODE_TYPE"));
		// The encoded text is the channel's feed URL as the support seeds it from the title.
		assertEquals("http://127.0.0.1/Alpha.xml", encode.getStringExtra("ENCODE_DATA"));
	}

	@Test
	public void deleteChannelAndTheTagLeftEmpty() throws Exception {
		// Alpha alone carries Solo, while News is shared with Beta, so deleting Alpha can empty
		// only Solo.
		TabRss rss = openRssTab(new Feed("Alpha", "Solo", "News"), new Feed("Beta", "News"));
		// A 16x16 image is stored for Alpha so the last assertion can show that deletion removes
		// it.
		File icon = writeIcon(rss, "Alpha", 16, 16);
		shadowOf(longPress(rss, "Alpha")).clickOnItem(3);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		TagListView tags = confirm.findViewById(R.id.TagListView);
		// The confirm lists only the tags that the deletion would leave empty, which here is Solo
		// alone.
		assertEquals(1, tags.getAdapter().getRecCount());
		// Ticking Solo asks for the empty tag to be removed too, which is why Solo is missing from
		// the spinner afterwards.
		clickRow(tags, rowOf(tags, "Solo"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTitles(rss, "Beta");
		assertEquals(Arrays.asList("All", "Favorites", "Today's news", "root", "News"), spinnerTitles(rss));
		assertFalse("the channel's image is deleted too", icon.exists());
	}

	@Test
	public void deleteAllListedChannels() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News"), new Feed("Beta", "News"), new Feed("Gamma", "Sport"));
		// Filtering by News leaves only Alpha and Beta listed, so command 2005 deletes just those
		// two.
		select(rss, "News");
		assertTitles(rss, "Alpha", "Beta");
		menu(rss, 2005);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		TagListView tags = confirm.findViewById(R.id.TagListView);
		// News becomes empty and is ticked, so it leaves the spinner while Sport stays.
		clickRow(tags, rowOf(tags, "News"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTitles(rss, "Gamma");
		assertEquals(Arrays.asList("All", "Favorites", "Today's news", "root", "Sport"), spinnerTitles(rss));
	}

	/** Delete all after a search inside a tag deletes only the found channels, also once the tag's news were cleared. */
	@Test
	public void deleteAllAfterASearchInTheTag() throws Exception {
		// Each channel starts with two unread news.
		TabRss rss = openRssTab(new Feed("Alpha", "News").news(2, 1), new Feed("Beta", "News").news(2, 1));
		select(rss, "News");
		menu(rss, 2004);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okButton).performClick();
		// The tag's news are cleared before the search, covering a delete-all on a list whose
		// channels show "0/0".
		waitUntil(() -> "0/0".equals(unread(rss, "Alpha")) && "0/0".equals(unread(rss, "Beta")));
		// The mode button shows the search bar here and hides it again before the final check,
		// which then shows the unfiltered News list.
		tap(rss, R.id.Rss_Button_Mode);
		((AutoCompleteTextView) rss.findViewById(R.id.Rss_EditText_Search)).setText("Alpha");
		tap(rss, R.id.Rss_Button_Search);
		assertTitles(rss, "Alpha");
		menu(rss, 2005);
		// No tag is ticked this time, so News survives and Beta remains in it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tap(rss, R.id.Rss_Button_Mode);
		assertTitles(rss, "Beta");
	}

	@Test
	public void clearOneChannel() throws Exception {
		// Alpha starts at three unread of three stored, Beta at two.
		TabRss rss = openRssTab(new Feed("Alpha", "News").news(3, 1), new Feed("Beta", "News").news(2, 1));
		assertEquals("3/3", unread(rss, "Alpha"));
		shadowOf(longPress(rss, "Alpha")).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String cleared = rss.getString(R.string.IDS_CHANNEL_CLEAR_SUCCESS) + " (Alpha)";
		// The success toast carries the channel title in parentheses.
		waitUntil(() -> cleared.equals(ShadowToast.getTextOfLatestToast()) && "0/0".equals(unread(rss, "Alpha")));
		assertEquals(0, count("Alpha"));
		// Clearing one channel leaves the other channel's stored items untouched.
		assertEquals(2, count("Beta"));
	}

	@Test
	public void clearAllNewsOfTheTag() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News").news(3, 1), new Feed("Beta", "Sport").news(2, 1));
		select(rss, "News");
		assertTitles(rss, "Alpha");
		menu(rss, 2004);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The clear dialog opens with clear-all already ticked.
		assertTrue(((CheckBox) dialog.findViewById(R.id.CheckClearAll)).isChecked());
		dialog.findViewById(R.id.okButton).performClick();
		waitUntil(() -> "0/0".equals(unread(rss, "Alpha")));
		assertEquals(0, count("Alpha"));
		assertEquals(2, count("Beta"));
	}

	@Test
	public void clearNewsByAgeAndCount() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News").news(12, 1), new Feed("Beta", "News").news(12, 0));
		assertTitles(rss, "Alpha", "Beta");
		menu(rss, 2004);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.CheckClearAll)).setChecked(false);
		((CheckBox) dialog.findViewById(R.id.byDateCheckBox)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.byNoCheckBox)).setChecked(true);
		((Spinner) dialog.findViewById(R.id.Spinner02)).setSelection(0);
		dialog.findViewById(R.id.okButton).performClick();
		// Polling stops once Alpha is trimmed to seven.
		waitUntil(() -> count("Alpha") == 7);
		assertEquals("1 week keeps 7 of 12 daily news", 7, count("Alpha"));
		assertEquals("10 items keeps the newest 10", 10, count("Beta"));
	}

	@Test
	public void propertiesAskForATitleAndATag() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News"));
		shadowOf(longPress(rss, "Alpha")).clickOnItem(2);
		ChannelPropertiesActivity props = startForResult(rss, ChannelPropertiesActivity.class);
		// A blank title of one space is refused with the input-name alert.
		type(props.findViewById(R.id.ChannelProperties_EditText_Title), " ");
		props.findViewById(R.id.ChannelProperties_Ok).performClick();
		assertEquals(props.getString(R.string.IDS_DLG_CHANNEL_PROPERTIES_INPUT_NAME), latestTitle());
		type(props.findViewById(R.id.ChannelProperties_EditText_Title), "Alpha");
		ListView tags = props.findViewById(R.id.ChannelProperties_ListView);
		// Unticking News leaves no tag, so OK shows the select-folder alert and the screen stays
		// open.
		clickRow(tags, rowOf(tags, "News"));
		props.findViewById(R.id.ChannelProperties_Ok).performClick();
		assertEquals(props.getString(R.string.IDS_DLG_CHANNEL_PROPERTIES_SELECT_FOLDER), latestTitle());
		assertFalse(props.isFinishing());
	}

	@Test
	public void channelMovedToAnotherTagLeavesTheShownTag() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News"), new Feed("Beta", "News"), new Feed("Gamma", "Sport"));
		select(rss, "News");
		assertTitles(rss, "Alpha", "Beta");
		shadowOf(longPress(rss, "Alpha")).clickOnItem(2);
		ChannelPropertiesActivity props = startForResult(rss, ChannelPropertiesActivity.class);
		ListView tags = props.findViewById(R.id.ChannelProperties_ListView);
		clickRow(tags, rowOf(tags, "News"));
		// Unticking News and ticking Sport moves Alpha, so the News list shown afterwards loses
		// it.
		clickRow(tags, rowOf(tags, "Sport"));
		props.findViewById(R.id.ChannelProperties_Ok).performClick();
		returnResult(rss, props, 2010);
		assertTitles(rss, "Beta");
		select(rss, "Sport");
		assertTitles(rss, "Alpha", "Gamma");
	}

	@Test
	public void qrCodeWithoutAnAppForItShowsTheError() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// No encoder is registered here, so the start fails and the QR error dialog appears
		// instead.
		shadowOf(longPress(rss, "Alpha")).clickOnItem(4);
		assertEquals(rss.getString(R.string.IDS_QRCODE_ERROR), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void deleteChannelKeepsTheTagsNotTicked() throws Exception {
		// Beta shares News with Gamma, so deleting Beta would empty no tag and the confirm lists
		// none.
		TabRss rss = openRssTab(new Feed("Alpha", "Solo"), new Feed("Beta", "News"), new Feed("Gamma", "News"));
		shadowOf(longPress(rss, "Beta")).clickOnItem(3);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm's message is the title of the channel to delete.
		assertEquals("Beta", ((TextView) confirm.findViewById(R.id.TextMsg)).getText().toString());
		assertEquals(0, ((TagListView) confirm.findViewById(R.id.TagListView)).getAdapter().getRecCount());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTitles(rss, "Alpha", "Gamma");
		// Alpha is deleted without ticking anything, so its emptied tag Solo stays in the spinner.
		shadowOf(longPress(rss, "Alpha")).clickOnItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTitles(rss, "Gamma");
		assertEquals(Arrays.asList("All", "Favorites", "Today's news", "root", "Solo", "News"), spinnerTitles(rss));
	}

	@Test
	public void channelInUseIsNeitherClearedNorDeleted() throws Exception {
		// The held feed keeps Alpha's refresh running for the whole block and is released when the
		// block ends.
		try (HeldFeed feed = new HeldFeed()) {
			TabRss rss = openRssTab(new Feed("Alpha", "News").news(2, 1).url(feed.url()));
			refreshAndHold(rss, "Alpha", feed);
			String busy = rss.getString(R.string.IDS_TASK_IS_PROCESSING);
			// Delete, single clear and tag clear are each refused with the busy message while
			// Alpha's task runs.
			shadowOf(longPress(rss, "Alpha")).clickOnItem(3);
			assertEquals(busy, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			shadowOf(longPress(rss, "Alpha")).clickOnItem(1);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The busy dialog of the single clear is posted to the main looper and only shows once
			// it is idled.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(busy, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			menu(rss, 2004);
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okButton).performClick();
			assertEquals(busy, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// Nothing was removed: the channel and both its news are still stored.
			assertEquals(Arrays.asList("Alpha"), titles(rss));
			assertEquals(2, count("Alpha"));
		}
	}

	@Test
	public void clearSettingsNeedACriterion() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News").news(3, 1));
		assertTitles(rss, "Alpha");
		menu(rss, 2004);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.CheckClearAll)).setChecked(false);
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals(rss.getString(R.string.IDS_DLG_CLEAR_SETTING_ALERT), latestTitle());
		assertTrue(dialog.isShowing());
		assertEquals(3, count("Alpha"));
	}

	@Test
	public void emptyListHasNothingToClearOrDelete() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News"));
		// Alpha is not a favourite, so the favourites list is empty.
		select(rss, rss.getString(R.string.IDS_FAVORITE));
		assertTitles(rss);
		String noData = rss.getString(R.string.IDS_CHANNEL_DELETE_NO_DATA);
		menu(rss, 2004);
		assertEquals(noData, ShadowToast.getTextOfLatestToast());
		// The toast is reset so the second assertion cannot pass on the first toast.
		ShadowToast.reset();
		menu(rss, 2005);
		assertEquals(noData, ShadowToast.getTextOfLatestToast());
	}
}
