package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.talvetra.library.database.controller.DBAgent;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.stubs.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * First use: the starter lists of the online stand-in, RSS then podcasts, written to the DB and
 * listed by the tabs. Also holds the launcher chain that the other job tests of issue 6 begin with.
 */
@RunWith(AppTestRunner.class)
public class FirstUseJobTest {

	static ActivityController<StartupActivity> startupController;
	static Intent firstUseRequest;
	static ActivityController<MainTabActivity> tabsController;

	/** The launcher activity of the install as it is now (the trial gate). */
	static StartupActivity launch() throws Exception {
		Stubs.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.talvetra.rssreader");
		startupController = Robolectric.buildActivity(StartupActivity.class, launch).setup();
		return startupController.get();
	}

	/** A new install with no data yet: the DB that an earlier test left (closed as the app's Exit does) is gone too. */
	static void freshInstall() throws Exception {
		DBAgent.getInstance().release();
		File data = new File("sdcard");
		if (data.exists())
			try (Stream<Path> files = Files.walk(data.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		AppTestSupport.newInstall();
	}

	/** A new install: launcher, Trial, and the first-use screen. */
	static FirstUseActivity firstUse() throws Exception {
		freshInstall();
		StartupActivity startup = launch();
		startup.findViewById(R.id.Button_Trial).performClick();
		waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		firstUseRequest = shadowOf(startup).getNextStartedActivityForResult().intent;
		return startNext(startup, FirstUseActivity.class);
	}

	/** Hands the first-use result to the launcher and goes on to Main and the tab screen. */
	static MainTabActivity tabsAfter(FirstUseActivity firstUse) {
		StartupActivity startup = startupController.get();
		shadowOf(startup).receiveResult(firstUseRequest, Activity.RESULT_CANCELED, null);
		waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		Main main = startNext(startup, Main.class);
		tabsController = Robolectric.buildActivity(MainTabActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		return tabsController.get();
	}

	/** A new install on the tab screen, the first-use offer skipped. */
	static MainTabActivity tabs() throws Exception {
		FirstUseActivity firstUse = firstUse();
		((RadioButton) firstUse.findViewById(R.id.RadioButton3)).setChecked(true);
		firstUse.findViewById(R.id.Button_Next).performClick();
		return tabsAfter(firstUse);
	}

	/**
	 * The host's part: Robolectric's AbsSpinner shadow calls the item-selected listener at once from
	 * setSelection, besides the framework's own call after layout, so the locale list would be fetched
	 * twice at the same time. With this switch the framework selects as on a device, once.
	 */
	@Before
	public void deviceSpinner() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/** The device's exit ends the launcher activity, whose statics say whether the DB is set up. */
	@After
	public void exit() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		endStartup();
	}

	static void endStartup() {
		if (startupController != null)
			startupController.pause().stop().destroy();
		startupController = null;
	}

	/** Starts the import screen that from asked for; with confirm, answers OK to the network prompt. */
	static ImportDefaultOpmlActivity startImport(Activity from, boolean confirm) {
		ImportDefaultOpmlActivity imp = startNext(from, ImportDefaultOpmlActivity.class);
		if (confirm) // the host's network is mobile data: the import asks first
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return imp;
	}

	/** Waits for the import screen to finish and hands its result back. */
	static void returnResult(Activity from, ImportDefaultOpmlActivity imp) {
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		waitUntil(imp::isFinishing);
		shadowOf(from).receiveResult(req.intent, shadowOf(imp).getResultCode(), shadowOf(imp).getResultIntent());
	}

	/** Titles of all channels of a type, as the DB layer reads them. */
	static List<String> titles(int type) {
		RssFolder root = new RssFolder();
		root.setId(0);
		ServiceAgent.getInstance().takeService(type).readChannelsAction(root, 1, null, false);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < root.getChannelCount(); i++)
			titles.add(root.getChannelByIndex(i).getTitle());
		return titles;
	}

	static List<String> listed(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((RssChannel) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	@Test
	public void importAllWritesStarterChannelsAndTheTabsListThem() throws Exception {
		FirstUseActivity firstUse = firstUse();
		((RadioButton) firstUse.findViewById(R.id.RadioButton1)).setChecked(true);
		firstUse.findViewById(R.id.Button_Next).performClick();
		returnResult(firstUse, startImport(firstUse, true));
		ImportDefaultOpmlActivity podcasts = startImport(firstUse, false);
		assertEquals(16, podcasts.getIntent().getIntExtra("type", 0));
		returnResult(firstUse, podcasts);
		assertTrue(firstUse.isFinishing());

		MainTabActivity tabs = tabsAfter(firstUse);
		ListView rss = tabs.getLocalActivityManager().getActivity("RSS").findViewById(R.id.Rss_ListView);
		waitUntil(() -> listed(rss).size() == 2);
		assertTrue(listed(rss).containsAll(List.of("World Desk", "Tech Notes")));
		tabs.getTabHost().setCurrentTab(1);
		ListView pod = tabs.getLocalActivityManager().getActivity("PODCAST").findViewById(R.id.Rss_ListView);
		waitUntil(() -> listed(pod).equals(List.of("Morning Talk")));
	}

	/** Import and choose: only the ticked channel is written; OK with none ticked is refused. */
	@Test
	public void chosenChannelIsWrittenAndAnEmptyChoiceIsRefused() throws Exception {
		FirstUseActivity firstUse = firstUse();
		((RadioButton) firstUse.findViewById(R.id.RadioButton2)).setChecked(true);
		firstUse.findViewById(R.id.Button_Next).performClick();
		ImportDefaultOpmlActivity imp = startImport(firstUse, true);
		ExpandableListView list = imp.findViewById(R.id.ListView);
		waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 1);
		list.getExpandableListAdapter().getChildView(0, 1, false, null, list).performClick(); // "Tech Notes"
		imp.findViewById(R.id.Button_Ok).performClick();
		returnResult(firstUse, imp);
		assertEquals(List.of("Tech Notes"), titles(8));

		ImportDefaultOpmlActivity podcasts = startImport(firstUse, false);
		ExpandableListView podList = podcasts.findViewById(R.id.ListView);
		waitUntil(() -> podList.getExpandableListAdapter() != null && podList.getExpandableListAdapter().getGroupCount() == 1);
		podcasts.findViewById(R.id.Button_Ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(podcasts.getString(R.string.IDS_DLG_IMPORT_NOT_SELECTED), shadowOf(refused).getTitle());
		assertFalse(podcasts.isFinishing());
	}

	/** Declining the network prompt skips both lists and keeps the first-use offer for the next start. */
	@Test
	public void decliningTheNetworkSkipsTheListsAndAsksAgainNextTime() throws Exception {
		FirstUseActivity firstUse = firstUse();
		firstUse.findViewById(R.id.Button_Next).performClick(); // RadioButton1, import all, is the default
		ImportDefaultOpmlActivity imp = startNext(firstUse, ImportDefaultOpmlActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog notConnected = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(imp.getString(R.string.IDS_DLG_IMPORT_NOT_CONNECT), shadowOf(notConnected).getTitle());
		notConnected.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnResult(firstUse, imp);
		assertTrue("no podcast step without the network", firstUse.isFinishing());
		assertTrue(firstUse.getSharedPreferences("talveTra", 0).getBoolean("ShowImportChannel", false));
	}
}
