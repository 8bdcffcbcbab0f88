package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.stubs.Stubs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Backup of the channel list to the online account (a tab's Advanced → Export online) and its
 * restore (Add channel → Online), against the online stand-in (OnlineStub). The service host comes
 * from NetworkUtils.checkServerAddress; login is https.
 */
@RunWith(AppTestRunner.class)
public class OnlineAccountJobsTest {

	@Test
	public void exportOnlineUploadsTheChannelsOfTheRssTab() throws Exception {
		MainTabActivity tabs = startTabs();
		String account = "b" + System.nanoTime();
		seed(8, account, "http://www.feedhub.example/feeds/" + account + ".xml");

		OnlineActivity online = startOnline(tabs, "RSS", 7010);
		login(account, "secret");
		waitUntil(online::isFinishing);
		String failed = online.getString(R.string.IDS_FAILED);
		assertTrue("no Failed dialog after a successful upload", ShadowAlertDialog.getShownDialogs().stream()
				.noneMatch(d -> String.valueOf(shadowOf((AlertDialog) d).getTitle()).equals(failed)));

		List<String> backups = Stubs.backups(account, "Channel_Mobile");
		assertEquals(1, backups.size());
		assertTrue(backups.get(0).contains("<outline title=\"" + account + "\">"));
		assertTrue(backups.get(0).contains("xmlUrl=\"http://www.feedhub.example/feeds/" + account + ".xml\""));
		AuthInfo stored = storedLogin();
		assertEquals(account, stored.getUsername());
		assertEquals("secret", stored.getPassword());
	}

	@Test
	public void restoreOnlineWritesTheBackedUpPodcastsAgain() throws Exception {
		MainTabActivity tabs = startTabs();
		String account = "r" + System.nanoTime();
		List<RssChannel> podcasts = seed(16, account, "http://www.feedhub.example/feeds/" + account + "a.xml",
				"http://www.feedhub.example/feeds/" + account + "b.xml");
		OnlineActivity backup = startOnline(tabs, "PODCAST", 7010);
		login(account, "secret");
		waitUntil(backup::isFinishing);
		returnResult(tabs, backup);
		Service service = ServiceAgent.getInstance().takeService(16);
		for (RssChannel podcast : podcasts)
			assertTrue(service.deleteChannelAction(podcast));

		OnlineActivity restore = startOnline(tabs, "PODCAST", 7011);
		dialog(R.string.IDS_NEXT).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(restore::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
		returnResult(tabs, restore);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(restore.getString(R.string.IDS_CHANNEL_INSERT_SUCCESS)));

		RssFolder folder = folder(16, "talveTra," + account);
		assertEquals(2, folder.getChannelCount());
		for (int i = 0; i < 2; i++) {
			RssChannel podcast = folder.getChannelByIndex(i);
			assertEquals("restored as a podcast", 528, podcast.getType());
			assertEquals(32, podcast.getFilePath().length());
		}
	}

	@Test
	public void loginAsksAgainAfterEmptyFieldsOrARefusedPassword() throws Exception {
		MainTabActivity tabs = startTabs();
		String account = "l" + System.nanoTime();
		signUp("https://www.feedreader.example/remoting/login.cmd", "account=" + account + "&password=right");

		OnlineActivity online = startOnline(tabs, "RSS", 7011);
		int answers = ShadowToast.shownToastCount();
		login("", "");
		dialog(R.string.IDS_MISC_AUTHINFO);
		assertEquals("empty fields ask again without asking the server", answers, ShadowToast.shownToastCount());
		login(account, "wrong");
		AlertDialog again = dialog(R.string.IDS_MISC_AUTHINFO);
		assertEquals("the refused account is filled in", account,
				((EditText) again.findViewById(R.id.EditText_Username)).getText().toString());
		login(account, "right");

		AlertDialog none = dialog(R.string.IDS_FAILED);
		assertEquals(online.getString(R.string.IDS_ONLINE_NOT_FOUND_DATA), shadowOf(none).getMessage());
		none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(online::isFinishing);
		assertEquals("right", storedLogin().getPassword());
	}

	// ---- helpers (also used by GoogleImportJobsTest) ----

	private static ActivityController<StartupActivity> launcher;
	private static Intent main;
	private static MainTabActivity tabs;

	/** Goes from the launcher through the trial gate and the first-use screen to the tab screen. */
	static MainTabActivity startTabs() throws Exception {
		Main started = AppTestSupport.startMain();
		launcher = AppTestSupport.launcher;
		main = AppTestSupport.mainIntent;
		tabs = startNext(started, MainTabActivity.class);
		return tabs;
	}

	/**
	 * Leaves the app as its Exit does (TabCommon.exit: session cookies, databases and task agent
	 * released; the launcher gets Main's result and saves and drops RegData), then destroys the
	 * launcher, whose onDestroy resets the static start-up state: Robolectric keeps the app's static
	 * fields from test to test, where a device would start a new process.
	 */
	@After
	public void closeApp() {
		closeLauncher();
	}

	static void closeLauncher() {
		if (tabs != null)
			((TabCommon) tabs.getCurrentActivity()).exit();
		if (launcher != null) {
			shadowOf(launcher.get()).receiveResult(main, Activity.RESULT_CANCELED, null);
			launcher.pause().stop().destroy();
		}
		tabs = null;
		launcher = null;
	}

	/**
	 * The host's part: hands the result of the finished activity to the tab that started it, as
	 * ActivityThread does, through the tab screen's ActivityGroup.dispatchActivityResult with the
	 * tab's id. (Robolectric's receiveResult names no tab and calls Activity's older signature,
	 * which ActivityGroup of SDK 35 no longer overrides.)
	 */
	static void returnResult(MainTabActivity tabs, Activity finished) {
		ShadowActivity parent = Shadow.extract(tabs);
		ShadowActivity.IntentForResult started = parent.getNextStartedActivityForResult();
		assertEquals(finished.getIntent().getComponent(), started.intent.getComponent());
		ReflectionHelpers.callInstanceMethod(ActivityGroup.class, tabs, "dispatchActivityResult",
				ClassParameter.from(String.class, tabs.getLocalActivityManager().getCurrentId()),
				ClassParameter.from(int.class, started.requestCode),
				ClassParameter.from(int.class, shadowOf(finished).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(finished).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
	}

	/** Picks an item of the activity's options menu, or of one of its submenus, as the user does. */
	static void menu(Activity activity, int id) {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertTrue(item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** Waits for a shown dialog whose title, or else whose positive button, starts with the string. */
	static AlertDialog dialog(int text) {
		String start = RuntimeEnvironment.getApplication().getString(text);
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			Button b = d == null ? null : d.getButton(DialogInterface.BUTTON_POSITIVE);
			return d != null && d.isShowing() && (String.valueOf(shadowOf(d).getTitle()).startsWith(start)
					|| b != null && String.valueOf(b.getText()).startsWith(start));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Fills in the account dialog and presses OK. */
	static void login(String user, String password) {
		AlertDialog login = dialog(R.string.IDS_MISC_AUTHINFO);
		((EditText) login.findViewById(R.id.EditText_Username)).setText(user);
		((EditText) login.findViewById(R.id.EditText_Password)).setText(password);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** An earlier sign-in of the account elsewhere (a form POST to the stand-in), which sets its password. */
	static void signUp(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/** Picks the item on the tab's menu and confirms the network prompt of the OnlineActivity it starts. */
	private static OnlineActivity startOnline(MainTabActivity tabs, String tab, int item) {
		tabs.getTabHost().setCurrentTabByTag(tab);
		menu(tabs.getLocalActivityManager().getActivity(tab), item);
		OnlineActivity online = startNext(tabs, OnlineActivity.class);
		dialog(R.string.IDS_NETWORK_CONNECT_CONFIRM).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return online;
	}

	private static AuthInfo storedLogin() {
		AuthInfo info = new AuthInfo();
		info.setTag("talveTra_Online");
		info.setId(-1);
		assertTrue(AuthManager.getInstance().loadSingleAuthInfoAction(info));
		return info;
	}

	/** Channels already on the device: one folder with a channel per URL, written through the app's service. */
	private static List<RssChannel> seed(int type, String folderTitle, String... urls) {
		Service service = ServiceAgent.getInstance().takeService(type);
		RssFolder folder = new RssFolder();
		folder.setTitle(folderTitle);
		service.addFolderAction(folder);
		List<RssChannel> channels = new ArrayList<RssChannel>();
		for (String url : urls) {
			RssChannel channel = new RssChannel();
			channel.setTitle(url.substring(url.lastIndexOf('/') + 1));
			channel.setXmlURL(url);
			channel.setType(type + 512);
			service.addChannelAction(channel);
			service.insertTagMappingAction(new ArrayList<Integer>(Collections.singletonList(folder.getId())), channel);
			channels.add(channel);
		}
		return channels;
	}

	/** The stored folder with the title, with its channels. */
	static RssFolder folder(int type, String title) {
		Service service = ServiceAgent.getInstance().takeService(type);
		RssFolder root = new RssFolder();
		service.readFoldersAction(root, false, false);
		for (int i = 0; i < root.getFolderCount(); i++) {
			RssFolder folder = root.getFolderByIndex(i);
			if (title.equals(folder.getTitle())) {
				service.readChannelsAction(folder, 9, "", false);
				return folder;
			}
		}
		throw new AssertionError("no folder " + title);
	}
}
