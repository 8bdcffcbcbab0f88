/*
 * Exercises the password screen reached from the RSS tab's menu item 1024. Accounts are written
 * directly through AuthManager. The screen's list is then driven by clicking rows to check them
 * and by the Update and Delete buttons with their dialogs. Results are read back from AuthManager,
 * the toasts, and the adapter's rows.
 */
package com.talvetra.rssreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RssChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Advanced → Manage password: the accounts kept in Auth.db, listed, updated and deleted. */
@RunWith(AppTestRunner.class)
public class PasswordJobsTest {

	/**
	 * Every account gets the password "secret"; type, tag, channel type and channel id are set as
	 * each test passes them, and the caller stores the result.
	 */
	private static AuthInfo account(int type, String tag, String user, int channelType, int channelId) {
		AuthInfo info = new AuthInfo();
		info.setType(type);
		info.setTag(tag);
		info.setUsername(user);
		info.setPassword("secret");
		info.setChannelType(channelType);
		info.setChannelId(channelId);
		return info;
	}

	private static PasswordActivity openPasswords(TabRss rss) {
		ToolJobsSupport.selectMenu(rss, 1024);
		// Builds the screen from the intent the tab started and runs its lifecycle through setup.
		return Robolectric.buildActivity(PasswordActivity.class, shadowOf(rss).getNextStartedActivity()).setup().get();
	}

	private static ArrayList<AuthInfo> stored() {
		ArrayList<AuthInfo> list = new ArrayList<AuthInfo>();
		AuthManager.getInstance().loadAllAuthInfoAction(list);
		return list;
	}

	/**
	 * Joins each row's channel title with a trailing ';', so two rows give "Google;Members Feed;"
	 * and an empty list gives "".
	 */
	private static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			text.append(((AuthInfo) list.getAdapter().getItem(i)).getChannelTitle()).append(';');
		return text.toString();
	}

	private static void check(ListView list, int position) {
		// The list is never laid out, so a fresh row view is built for the click; the click is
		// what checks the row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void storedAccountsAreListedUpdatedAndDeleted() throws Exception {
		ToolJobsSupport.freshInstall();
		TabRss rss = ToolJobsSupport.start().rss();
		// A Google Reader login (kept by that import) and a feed's own login (kept by MyHttpClient on a 401).
		RssChannel channel = new RssChannel();
		channel.setTitle("Members Feed");
		channel.setXmlURL("http://www.feedhub.example/feeds/members.xml");
		// addChannelAction returns the new channel's id, which the test expects to be 101.
		assertEquals(101, ServiceAgent.getInstance().takeService(8).addChannelAction(channel));
		AuthManager.getInstance().addSingleAuthInfoAction(account(31, "GoogleReader", "reader@example.com", -100, 31));
		// The feed login takes the channel's URL as tag and its id, and the list shows it under
		// the channel's title.
		AuthManager.getInstance().addSingleAuthInfoAction(account(18, channel.getXmlURL(), "member", 520, channel.getId()));
		PasswordActivity passwords = openPasswords(rss);
		ListView list = passwords.findViewById(R.id.ListView);
		assertEquals("Google;Members Feed;", rows(list));

		check(list, 0);
		passwords.findViewById(R.id.BtnUpdate).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("reader@example.com", ((EditText) edit.findViewById(R.id.EditText_Username)).getText().toString());
		((EditText) edit.findViewById(R.id.EditText_Password)).setText(" changed ");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the toast posted by the update is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Account updated (Google)", ShadowToast.getTextOfLatestToast());
		assertEquals("changed", stored().get(0).getPassword());

		check(list, 1);
		passwords.findViewById(R.id.BtnDelete).performClick();
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Google;", rows(list));
		assertEquals(1, stored().size());
	}

	@Test
	public void updateOrDeleteWithoutACheckedRowAsksForOneAndTheLastDeletedLeavesTheNoAccountRow() throws Exception {
		ToolJobsSupport.freshInstall();
		TabRss rss = ToolJobsSupport.start().rss();
		AuthManager.getInstance().addSingleAuthInfoAction(account(34, "Plurk", "plurker", -100, 34));
		PasswordActivity passwords = openPasswords(rss);
		ListView list = passwords.findViewById(R.id.ListView);

		passwords.findViewById(R.id.BtnUpdate).performClick();
		// Update with no checked row only shows a dialog asking for a selection.
		assertEquals("Select an item to update first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		check(list, 0);
		passwords.findViewById(R.id.BtnDelete).performClick();
		ToolJobsSupport.clickButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Account deleted (Plurk)", ShadowToast.getTextOfLatestToast());
		// Once the last account is gone, the adapter shows a single "No saved accounts" row.
		// Checking that row and pressing Delete asks for a selection again, so the row is not
		// treated as an account.
		assertEquals("No saved accounts", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
		check(list, 0);
		passwords.findViewById(R.id.BtnDelete).performClick();
		assertEquals("Select an item to delete first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(0, stored().size());
	}
}
