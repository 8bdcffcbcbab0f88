/*
 * Exercises the ways an item is shared from a channel screen under Robolectric: e-mail through the
 * chooser, SMS through SmsSendingActivity, posting to Twitter and Plurk through
 * NewsPromoteActivity, and a status update from a twitter.com feed's channel. Every test starts
 * with channel(), which puts the host on Wi-Fi, walks first use, stores one subscribed channel
 * with optional credentials and opens it from the RSS tab. refreshed() and longPress() then reach
 * an item's menu, where the choice index picks the path: 0 promote, 1 SMS, 2 e-mail. Posts land in
 * Stubs and are read back per user name.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.talvetra.library.database.service.ServiceAgent;
import com.android.internal.telephony.ISms;
import com.talvetra.library.database.service.AuthManager;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.MD5Utils;
import com.talvetra.stubs.Stubs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sharing an item (e-mail, SMS, promote to Twitter and Plurk) and tweeting to a Twitter feed channel.
 *
 * The host's part: a phone has an SMS service that names the subscription SmsManager sends on;
 * Robolectric has none, so PhoneSms stands in for it (a static method, as the SmsManager that
 * Robolectric made in an earlier test of the same sandbox keeps its own shadow).
 */
@RunWith(AppTestRunner.class)
@Config(shadows = SharingJobsTest.PhoneSms.class)
public class SharingJobsTest {

	/**
	 * Shadows SmsManager so that a send finds an SMS service. The proxy answers only
	 * getPreferredSmsSubscription, with subscription 1, and throws UnsupportedOperationException
	 * for any other method, so an unexpected use of the service fails the test at once.
	 */
	@Implements(android.telephony.SmsManager.class)
	public static class PhoneSms extends ShadowSmsManager {
		/** The phone's SMS service, of which SmsManager asks only the subscription to send on. */
		@Implementation
		protected static ISms getISmsServiceOrThrow() {
			return (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (p, m, a) -> {
				if (m.getName().equals("getPreferredSmsSubscription"))
					return 1;
				throw new UnsupportedOperationException(m.getName());
			});
		}
	}

	/**
	 * Feed of the channel used by every test except the tweet tests; its host is not twitter.com,
	 * so that channel's menu has no item 1008.
	 */
	static final String WORLD = "http://www.feedreader.example/feeds/world.xml";

	@After
	public void exit() {
		// JUnit runs this after every test, even a failed one, so the startup a test began is
		// ended in either case.
		FirstUseJobTest.endStartup();
	}

	/** The host on Wi-Fi, so that no network prompt comes between the steps. */
	static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is set as available and as connected, in both its detailed and its plain
		// state, with type Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A channel as a subscription leaves it in the DB. */
	static RssChannel subscribed(String title, String url) {
		// The type and the file path, an MD5 of the folder-safe title, are set before the add.
		// addChannelAction must answer 101 or the test stops here. channel() reads c.getId()
		// afterwards for the credentials.
		RssChannel c = new RssChannel();
		c.setTitle(title);
		c.setXmlURL(url);
		c.setHtmlURL(url);
		c.setType(520);
		c.setFilePath(MD5Utils.ConvertToMD5(FileUtils.makeFolderNameValid(title)));
		assertEquals(101, ServiceAgent.getInstance().takeService(8).addChannelAction(c));
		return c;
	}

	/** A new install subscribed to one channel (with the credentials a feed's 401 prompt keeps, if user is given), opened from the RSS tab. */
	static RssChannelActivity channel(String title, String url, String user) throws Exception {
		onWifi();
		FirstUseActivity firstUse = FirstUseJobTest.firstUse();
		RssChannel c = subscribed(title, url);
		// The credentials are tagged with the feed URL and carry the channel's id and type. The
		// alice test posts with them, and the carol test, which has none, gets the failure notice.
		if (user != null) {
			AuthInfo auth = new AuthInfo();
			auth.setType(18);
			auth.setTag(url);
			auth.setUsername(user);
			auth.setPassword("secret");
			auth.setChannelId(c.getId());
			auth.setChannelType(c.getType());
			assertTrue(AuthManager.getInstance().addSingleAuthInfoAction(auth));
		}
		((RadioButton) firstUse.findViewById(R.id.RadioButton3)).setChecked(true);
		firstUse.findViewById(R.id.Button_Next).performClick();
		TabRss rss = (TabRss) FirstUseJobTest.tabsAfter(firstUse).getLocalActivityManager().getActivity("RSS");
		ListView list = rss.findViewById(R.id.Rss_ListView);
		// The list loads asynchronously, so the title is awaited before its position is read. A
		// click on that row starts RssChannelActivity, which startNext then builds.
		waitUntil(() -> FirstUseJobTest.listed(list).contains(title));
		int pos = FirstUseJobTest.listed(list).indexOf(title);
		list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
		return startNext(rss, RssChannelActivity.class);
	}

	/** The channel's options menu as the framework builds it. */
	static Menu menu(RssChannelActivity channel) {
		// RoboMenu keeps whatever onCreateOptionsMenu adds, so findItem(1008) returns null
		// whenever the channel leaves that item out.
		Menu menu = new RoboMenu(channel);
		channel.onCreateOptionsMenu(menu);
		return menu;
	}

	/** The channel refreshed from its feed, its item list shown. */
	static ListView refreshed(RssChannelActivity channel) {
		channel.findViewById(R.id.RssChannel_Button_Refresh).performClick();
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		// The wait needs a row and a positive id at position 0, so a list that is empty or not yet
		// filled does not pass it.
		waitUntil(() -> items.getAdapter().getCount() > 0 && items.getAdapter().getItemId(0) > 0);
		return items;
	}

	/** Long-press on an item and a choice of its menu. */
	static RssNews longPress(RssChannelActivity channel, ListView items, int pos, int choice) {
		// The item is read before the press so that the test can compare what was shared against
		// it. The listener gets a null view; clickOnItem picks from the dialog the press opened,
		// and idling the main looper lets the chosen action run.
		RssNews item = (RssNews) items.getAdapter().getItem(pos);
		items.getOnItemLongClickListener().onItemLongClick(items, null, pos, items.getAdapter().getItemId(pos));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
		return item;
	}

	@Test
	public void emailSharesTitleTextAndLinkThroughTheChooser() throws Exception {
		RssChannelActivity channel = channel("World Desk", WORLD, null);
		assertNull("Twitter only for twitter.com feeds", menu(channel).findItem(1008));
		ListView items = refreshed(channel);
		RssNews item = longPress(channel, items, 0, 2);
		// The send intent is wrapped in a chooser; the inner intent carries the item title as
		// subject, and its text must end with the item link followed by a newline.
		Intent chooser = shadowOf(channel).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(item.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(item.getHtmlURL() + "\n"));
	}

	@Test
	public void tweetGoesOutWithTheFeedsCredentialsAndTheRefreshShowsIt() throws Exception {
		// This feed is on twitter.com and has kept credentials, so item 1008 exists and the post
		// goes through. With the refresh box ticked the channel reloads, and the tweet then shows
		// as its first item.
		RssChannelActivity channel = channel("alice", "http://twitter.com/alice.rss", "alice");
		channel.onOptionsItemSelected(menu(channel).findItem(1008));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.Twitter_EditText_Message)).setText("Reading the news");
		((CheckBox) dialog.findViewById(R.id.Twitter_CheckBox_Refresh)).setChecked(true);
		dialog.findViewById(R.id.Twitter_Button_Ok).performClick();
		ListView items = channel.findViewById(R.id.RssChannel_ListView01);
		waitUntil(() -> items.getAdapter().getCount() > 0 && items.getAdapter().getItemId(0) > 0);
		assertEquals(List.of("Reading the news"), Stubs.tweets("alice"));
		assertEquals("Reading the news", ((RssNews) items.getAdapter().getItem(0)).getTitle());
	}

	/** An empty message is not sent; a feed with no kept credentials gets the failure notice. */
	@Test
	public void tweetNeedsAMessageAndTheFeedsCredentials() throws Exception {
		RssChannelActivity channel = channel("carol", "http://twitter.com/carol.rss", null);
		channel.onOptionsItemSelected(menu(channel).findItem(1008));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With the message left empty, OK leaves the dialog open.
		dialog.findViewById(R.id.Twitter_Button_Ok).performClick();
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.Twitter_EditText_Message)).setText("Hello");
		// With a message but no kept credentials the post fails. The toast is awaited because it
		// appears only after the attempt ends, and carol's stub list stays empty.
		dialog.findViewById(R.id.Twitter_Button_Ok).performClick();
		String failed = channel.getString(R.string.IDS_TWITTER_UPDATE_STATUS_FAILED);
		waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Stubs.tweets("carol").isEmpty());
	}

	@Test
	public void smsSendsTheShortenedLinkAndComment() throws Exception {
		RssChannelActivity channel = channel("World Desk", WORLD, null);
		// Choice 1 opens SmsSendingActivity with a tinyurl.com link. Opening that link without
		// following redirects shows a Location header that equals the item's own link.
		RssNews item = longPress(channel, refreshed(channel), 0, 1);
		SmsSendingActivity sms = startNext(channel, SmsSendingActivity.class);
		String link = ((EditText) sms.findViewById(R.id.SMSRssLink)).getText().toString();
		assertTrue(link, link.startsWith("http://tinyurl.com/"));
		HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(item.getHtmlURL(), c.getHeaderField("Location"));

		((EditText) sms.findViewById(R.id.SMSPhoneNum)).setText("555-123-4567");
		((EditText) sms.findViewById(R.id.SMSComment)).setText("Worth a read");
		sms.findViewById(R.id.SMSOkBtn).performClick();
		// With PhoneSms in place the shadow SmsManager records the send: the number as typed, and
		// a text made of link, a space and the comment. The screen then finishes.
		ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("555-123-4567", sent.getDestinationAddress());
		assertEquals(link + " Worth a read", sent.getText());
		assertTrue(sms.isFinishing());
	}

	/** An empty recipient is refused; a message over 70 characters is sent only after the notice. */
	@Test
	public void smsRefusesAnEmptyRecipientAndAsksBeforeALongMessage() throws Exception {
		RssChannelActivity channel = channel("World Desk", WORLD, null);
		longPress(channel, refreshed(channel), 0, 1);
		SmsSendingActivity sms = startNext(channel, SmsSendingActivity.class);
		ShadowSmsManager manager = shadowOf(android.telephony.SmsManager.getDefault());
		// With no number, OK shows the failed dialog with the invalid-number message, and nothing
		// is sent.
		sms.findViewById(R.id.SMSOkBtn).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sms.getString(R.string.IDS_FAILED), shadowOf(refused).getTitle());
		assertEquals(sms.getString(R.string.IDS_SMS_INVALID_NUM), shadowOf(refused).getMessage());
		assertNull(manager.getLastSentTextMessageParams());

		((EditText) sms.findViewById(R.id.SMSPhoneNum)).setText("555-123-4567");
		((EditText) sms.findViewById(R.id.SMSComment)).setText("A comment long enough to take the message past seventy characters");
		// Link, space and this comment come to more than 70 characters, so OK first shows the
		// notice. The message goes out only after its positive button is pressed and the looper
		// idles.
		sms.findViewById(R.id.SMSOkBtn).performClick();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sms.getString(R.string.IDS_NOTICE), shadowOf(notice).getTitle());
		assertNull(manager.getLastSentTextMessageParams());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.getLastSentTextMessageParams().getText().endsWith("seventy characters"));
	}

	/** Promote: the share page, then Twitter and Plurk with the credentials typed at their prompts, which are kept. */
	@Test
	public void promotePostsToTwitterAndPlurkAndKeepsTheCredentials() throws Exception {
		RssChannelActivity channel = channel("World Desk", WORLD, null);
		// Choice 0 opens NewsPromoteActivity; its WebView must load a share page whose address
		// starts with the mshare.jsp link query and which answers 200.
		RssNews item = longPress(channel, refreshed(channel), 0, 0);
		NewsPromoteActivity promote = startNext(channel, NewsPromoteActivity.class);
		String page = shadowOf((WebView) promote.findViewById(R.id.Promote_WebView01)).getLastLoadedUrl();
		assertTrue(page, page.startsWith("http://www.feedreader.example/share/mshare.jsp?mediaType=Link&title="));
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		assertEquals(200, c.getResponseCode());

		((EditText) promote.findViewById(R.id.EditText)).setText("Good read");
		// With both targets ticked, OK prompts for Twitter first and then, once the tweet has
		// landed, for Plurk; both prompts get bob with the password secret.
		promote.findViewById(R.id.Button_Ok).performClick();
		answerPrompt("bob");
		waitUntil(() -> Stubs.tweets("bob").size() == 1);
		answerPrompt("bob");
		waitUntil(promote::isFinishing);
		// The tweet holds title, link and comment on three lines with "(Reader Mobile)" appended,
		// while the Plurk post puts the link first and the title in parentheses.
		assertEquals(item.getTitle() + "\n" + item.getHtmlURL() + "\nGood read(Reader Mobile)", Stubs.tweets("bob").get(0));
		assertEquals(List.of(item.getHtmlURL() + " (" + item.getTitle() + ")\nGood read(Reader Mobile)"), Stubs.plurks("bob"));
		// Both logins are kept: each is loaded with its service name as tag and an id of -1, and
		// must give back the user bob.
		for (String service : new String[] { "Twitter", "Plurk" }) {
			AuthInfo kept = new AuthInfo();
			kept.setTag(service);
			kept.setId(-1);
			assertTrue(AuthManager.getInstance().loadSingleAuthInfoAction(kept));
			assertEquals("bob", kept.getUsername());
		}
	}

	/** Plurk alone, signed in with a password that holds spaces. */
	@Test
	public void promoteToPlurkWithAPasswordHoldingSpaces() throws Exception {
		RssChannelActivity channel = channel("World Desk", WORLD, null);
		RssNews item = longPress(channel, refreshed(channel), 0, 0);
		NewsPromoteActivity promote = startNext(channel, NewsPromoteActivity.class);
		((ListView) promote.findViewById(R.id.ListView)).performItemClick(null, 0, 0); // Twitter off
		// With Twitter off, only the Plurk prompt appears. dave's post, which has no comment,
		// carries the tag straight after the newline, and it is stored only if the password with
		// spaces and an ampersand gets through.
		promote.findViewById(R.id.Button_Ok).performClick();
		answerPrompt("dave", "salt & pepper");
		waitUntil(promote::isFinishing);
		assertEquals(List.of(item.getHtmlURL() + " (" + item.getTitle() + ")\n(Reader Mobile)"), Stubs.plurks("dave"));
	}

	/** Types a user name (and a password) at the promote screen's credentials prompt. */
	static void answerPrompt(String user) {
		answerPrompt(user, "secret");
	}

	static void answerPrompt(String user, String password) {
		// The wait is for a dialog that is showing and holds the username field, so that an
		// earlier notice or error dialog is never answered by mistake.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditText_Username) != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.EditText_Username)).setText(user);
		((EditText) prompt.findViewById(R.id.EditText_Password)).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work started by the click run before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Nothing ticked is refused; a Plurk refusal (no user name) shows Plurk's own error text. */
	@Test
	public void promoteRefusesNoTargetAndShowsPlurksError() throws Exception {
		RssChannelActivity channel = channel("World Desk", WORLD, null);
		longPress(channel, refreshed(channel), 0, 0);
		NewsPromoteActivity promote = startNext(channel, NewsPromoteActivity.class);
		ListView targets = promote.findViewById(R.id.ListView);
		// Each click toggles a target; with both targets off, OK shows the select-a-target dialog
		// and posts nothing.
		targets.performItemClick(null, 0, 0); // Twitter off
		targets.performItemClick(null, 1, 0); // Plurk off
		promote.findViewById(R.id.Button_Ok).performClick();
		assertEquals(promote.getString(R.string.IDS_DLG_NEWS_PROMOTE_SELECT_EXTCOMM),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		targets.performItemClick(null, 1, 0); // Plurk on
		promote.findViewById(R.id.Button_Ok).performClick();
		// An empty user name is refused, and Plurk's error text arrives as the message of the
		// failed dialog, while the promote screen stays open.
		answerPrompt("");
		waitUntil(() -> promote.getString(R.string.IDS_FAILED).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertEquals("Username is empty.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(promote.isFinishing());
	}
}
