package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.talvetra.stubs.Stubs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


/** Helpers of the tool jobs' tests (task manager, passwords, settings, exit, sync, storage). */
final class ToolJobsSupport {

	private ToolJobsSupport() {
	}

	static void freshInstall() throws Exception {
		Stubs.start();
		AppTestSupport.newInstall();
	}

	/** The activities of a start through the launcher chain. */
	static final class Started {
		ActivityController<StartupActivity> startupController;
		StartupActivity startup;
		Main main;
		MainTabActivity tabs;

		/** The RSS tab, which is in front after a start. */
		TabRss rss() {
			return (TabRss) tabs.getCurrentActivity();
		}

		/**
		 * Hands each finished activity's result back to the one that started it, as the host does;
		 * a finished tab finishes the tab screen (Activity.finishFromChild, which ShadowActivity.finish leaves out).
		 */
		void returnResults() {
			if (rss().isFinishing())
				tabs.finish();
			if (tabs.isFinishing())
				shadowOf(main).receiveResult(new Intent(main, MainTabActivity.class), Activity.RESULT_CANCELED, null);
			if (main.isFinishing())
				shadowOf(startup).receiveResult(new Intent(startup, Main.class), Activity.RESULT_CANCELED, null);
			if (startup.isFinishing())
				startupController.pause().stop().destroy();
		}
	}

	/** The launcher chain: trial, first use without an import, Main and the tab screen (the RSS tab in front). */
	static Started start() {
		Started started = new Started();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (shadowOf(app).getNextStartedActivity() != null)
			; // starts of an earlier run of the app
		started.startupController = Robolectric.buildActivity(StartupActivity.class, launch).setup();
		StartupActivity startup = started.startupController.get();
		started.startup = startup;
		if (startup.findViewById(R.id.Button_Trial).getVisibility() == View.VISIBLE)
			startup.findViewById(R.id.Button_Trial).performClick();
		waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		if (shadowOf(startup).peekNextStartedActivity().getComponent().getClassName().equals(FirstUseActivity.class.getName())) {
			FirstUseActivity firstUse = startNext(startup, FirstUseActivity.class);
			((RadioButton) firstUse.findViewById(R.id.RadioButton3)).setChecked(true);
			firstUse.findViewById(R.id.Button_Next).performClick();
			shadowOf(startup).receiveResult(new Intent(startup, FirstUseActivity.class), Activity.RESULT_CANCELED, null);
			waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		}
		started.main = startNext(startup, Main.class);
		started.tabs = startNext(started.main, MainTabActivity.class);
		// The host's part: a tab's activity has the tab screen as its parent (TabCommon reads it);
		// Robolectric's ShadowActivity.getParent answers only what setParent gave it.
		shadowOf(started.rss()).setParent(started.tabs);
		return started;
	}

	/** Builds the activity's options menu and selects the item with the given id (in a submenu too). */
	static void selectMenu(Activity activity, int id) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = find(menu, id);
		if (item == null)
			throw new AssertionError("no menu item " + id);
		activity.onOptionsItemSelected(item);
	}

	private static MenuItem find(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == id)
				return item;
			MenuItem inSubMenu = item.hasSubMenu() ? find(item.getSubMenu(), id) : null;
			if (inSubMenu != null)
				return inSubMenu;
		}
		return null;
	}

	/** Clicks the given entry of the latest list dialog (a long-press menu). */
	static void clickDialogItem(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		list.performItemClick(list.getAdapter().getView(which, null, list), which, list.getAdapter().getItemId(which));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button (DialogInterface.BUTTON_...) of the latest dialog. */
	static void clickButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the row at the given position of the list. */
	static void longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list,
				list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** The preference with the given key on the settings screen's list. */
	static Preference preference(ListView list, String key) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				return (Preference) list.getAdapter().getItem(i);
		throw new AssertionError("no preference " + key);
	}

	/** Taps the preference with the given key. */
	static void tap(ListView list, String key) {
		int i = 0;
		while (list.getAdapter().getItem(i) != preference(list, key))
			i++;
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advanced → Settings on the tab. */
	static SettingActivity openSettings(TabRss rss) {
		ToolJobsSupport.selectMenu(rss, 1023);
		return Robolectric.buildActivity(SettingActivity.class, shadowOf(rss).peekNextStartedActivityForResult().intent).setup().get();
	}

	/** Back on the settings screen, its result handed to the tab that asked for it. */
	static void back(TabRss rss, SettingActivity settings) {
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowActivity.IntentForResult asked = shadowOf(rss).getNextStartedActivityForResult();
		shadowOf(rss).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
