/*
 * Exercises FolderPropertiesActivity, which the RSS tab's menu item 2006 starts for a result, over
 * feeds created with given tags. The tests follow several paths: appending, renaming and deleting
 * tags; the error dialogs for blank, duplicate or unselected input; and a refused delete while a
 * channel with that tag is refreshing. Each test reads the tag list, the dialogs' titles and,
 * after the result is returned, the tab's spinner and channel titles.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.talvetra.rssreader.view.ChannelListView;
import com.talvetra.rssreader.view.TagListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Managing the tags of the RSS tab: add, rename, delete with the choice for its channels (job J19). */
@RunWith(AppTestRunner.class)
public class TagManageJobTest extends RssTabSupport {

	@Test
	public void addRenameAndDeleteTags() throws Exception {
		// Alpha holds News and Sport, Gamma and Delta only Sport, so deleting Sport leaves Gamma
		// and Delta with no tag, which is what the confirmation lists.
		TabRss rss = openRssTab(new Feed("Alpha", "News", "Sport"), new Feed("Gamma", "Sport"), new Feed("Delta", "Sport"));
		assertTitles(rss, "Alpha", "Delta", "Gamma");
		menu(rss, 2006);
		FolderPropertiesActivity tags = startForResult(rss, FolderPropertiesActivity.class);
		TagListView list = tags.findViewById(R.id.TagListView);
		EditText title = tags.findViewById(R.id.FolderProperties_EditText_Title);

		type(title, "Travel");
		tags.findViewById(R.id.FolderProperties_Button_Append).performClick();
		// An appended tag goes to the end of the list.
		assertEquals(Arrays.asList("News", "Sport", "Travel"), rowTitles(list));

		// Clicking a row selects it and copies its name into the title field; Update then renames
		// it in place, keeping its position first.
		clickRow(list, rowOf(list, "News"));
		assertEquals("News", title.getText().toString());
		type(title, "World");
		tags.findViewById(R.id.FolderProperties_Button_Update).performClick();
		assertEquals(Arrays.asList("World", "Sport", "Travel"), rowTitles(list));

		clickRow(list, rowOf(list, "Sport"));
		tags.findViewById(R.id.FolderProperties_Button_Delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		ChannelListView channels = confirm.findViewById(R.id.ChannelListView);
		// Alpha is absent because it keeps News; the rows are sorted since the dialog's order is
		// not relied on.
		assertEquals("the channels only this tag holds", Arrays.asList("Delta", "Gamma"), sorted(rowTitles(channels)));
		clickRow(channels, rowOf(channels, "Gamma"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete finishes asynchronously, so the test polls until the list shows it.
		waitUntil(() -> rowTitles(list).equals(Arrays.asList("World", "Travel")));

		tags.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back finishes the screen; returnResult hands its result to the tab for request 2006 so
		// the tab reloads tags and channels.
		returnResult(rss, tags, 2006);
		// Fixed entries and root come first, then the tags in list order.
		assertEquals(Arrays.asList("All", "Favorites", "Today's news", "root", "World", "Travel"), spinnerTitles(rss));
		// Gamma, chosen in the dialog, was deleted with the tag, while unchosen Delta stays and
		// now sits under root, as the next check shows.
		assertTitles(rss, "Alpha", "Delta");
		select(rss, "root");
		assertTitles(rss, "Delta");
	}

	@Test
	public void tagNamesMustBeGivenAndNew() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News"), new Feed("Gamma", "Sport"));
		menu(rss, 2006);
		FolderPropertiesActivity tags = startForResult(rss, FolderPropertiesActivity.class);
		TagListView list = tags.findViewById(R.id.TagListView);
		EditText title = tags.findViewById(R.id.FolderProperties_EditText_Title);
		// Two spaces count as no title, so Append shows the input prompt.
		type(title, "  ");
		tags.findViewById(R.id.FolderProperties_Button_Append).performClick();
		assertEquals(tags.getString(R.string.IDS_DLG_FOLDER_PROPERTIES_MSG_INPUT_TITLE), latestTitle());
		type(title, "Sport");
		tags.findViewById(R.id.FolderProperties_Button_Append).performClick();
		assertEquals(tags.getString(R.string.IDS_FOLDER_INSERT_DUPLICATE), latestTitle());
		clickRow(list, rowOf(list, "News"));
		type(title, "Sport");
		tags.findViewById(R.id.FolderProperties_Button_Update).performClick();
		assertEquals(tags.getString(R.string.IDS_FOLDER_UPDATE_DUPLICATE), latestTitle());
		// No failed append or update changed the list.
		assertEquals(Arrays.asList("News", "Sport"), rowTitles(list));
	}

	@Test
	public void renameAndDeleteNeedAChosenTag() throws Exception {
		TabRss rss = openRssTab(new Feed("Alpha", "News"));
		menu(rss, 2006);
		FolderPropertiesActivity tags = startForResult(rss, FolderPropertiesActivity.class);
		type(tags.findViewById(R.id.FolderProperties_EditText_Title), "World");
		tags.findViewById(R.id.FolderProperties_Button_Update).performClick();
		assertEquals(tags.getString(R.string.IDS_SELECT_UPDATE_ITEM), latestTitle());
		tags.findViewById(R.id.FolderProperties_Button_Delete).performClick();
		assertEquals(tags.getString(R.string.IDS_SELECT_DELETE_ITEM), latestTitle());
		assertEquals(Arrays.asList("News"), rowTitles(tags.findViewById(R.id.TagListView)));
	}

	@Test
	public void tagOfAChannelInUseIsNotDeleted() throws Exception {
		// HeldFeed keeps Alpha's refresh running until the block closes it.
		try (HeldFeed feed = new HeldFeed()) {
			TabRss rss = openRssTab(new Feed("Alpha", "News").url(feed.url()));
			refreshAndHold(rss, "Alpha", feed);
			menu(rss, 2006);
			FolderPropertiesActivity tags = startForResult(rss, FolderPropertiesActivity.class);
			TagListView list = tags.findViewById(R.id.TagListView);
			clickRow(list, rowOf(list, "News"));
			tags.findViewById(R.id.FolderProperties_Button_Delete).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			ChannelListView channels = confirm.findViewById(R.id.ChannelListView);
			clickRow(channels, rowOf(channels, "Alpha"));
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			String busy = tags.getString(R.string.IDS_TASK_IS_PROCESSING);
			// The busy message appears after the confirm, so the test polls for it; the tag and
			// the channel both remain.
			waitUntil(() -> busy.equals(latestTitle()));
			assertEquals(Arrays.asList("News"), rowTitles(list));
			assertEquals(Arrays.asList("Alpha"), titles(rss));
		}
	}
}
