package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.talvetra.rssreader.library.model.RegData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** Switching the content type: the tab bar, the type dialog when tabs are off, the landscape function bar. */
@RunWith(AppTestRunner.class)
public class ContentTypeJobTest {

	@After
	public void exit() {
		FirstUseJobTest.endStartup();
	}

	static Activity current(TabHost host) {
		return FirstUseJobTest.tabsController.get().getLocalActivityManager().getActivity(host.getCurrentTabTag());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Settings from the tab's menu: a tap on "use tabs", then Back, whose result goes to the tab. */
	static void toggleUseTabInSettings(Activity tab) {
		shadowOf(tab).clickMenuItem(1023);
		Intent request = shadowOf(tab).peekNextStartedActivity();
		SettingActivity settings = startNext(tab, SettingActivity.class);
		ListView list = settings.getListView();
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i) instanceof Preference && "ID_DISPLAY_USE_TAB".equals(((Preference) items.getItem(i)).getKey()))
				list.performItemClick(null, i, items.getItemId(i));
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(tab).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		idle();
	}

	@Test
	public void tabBarAndTheTypeDialogBringUpTheChosenType() throws Exception {
		MainTabActivity tabs = FirstUseJobTest.tabs();
		TabHost host = tabs.getTabHost();
		host.getTabWidget().getChildAt(2).performClick();
		assertEquals("WATCH", host.getCurrentTabTag());
		assertEquals(32, RegData.getInstance().getCurrentDataType());

		toggleUseTabInSettings(current(host));
		assertEquals(View.GONE, host.getTabWidget().getVisibility());
		current(host).findViewById(R.id.Rss_Button_Tab).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		idle();
		assertEquals("LIBRARY", host.getCurrentTabTag());
		assertEquals(128, RegData.getInstance().getCurrentDataType());

		toggleUseTabInSettings(current(host));
		assertEquals(View.VISIBLE, host.getTabWidget().getVisibility());
		assertEquals(View.GONE, current(host).findViewById(R.id.Rss_Button_Tab).getVisibility());
	}

	/** Landscape hides the tab bar and shows the function bar, whose buttons switch the type. */
	@Test
	public void landscapeFunctionBarSwitchesTheType() throws Exception {
		MainTabActivity tabs = FirstUseJobTest.tabs();
		TabHost host = tabs.getTabHost();
		Configuration land = new Configuration(tabs.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE; // a turn of the device (the manifest keeps the activity)
		// the host's part: the system hands the new configuration to the embedded tab activity as well
		current(host).getResources().updateConfiguration(land, null);
		FirstUseJobTest.tabsController.configurationChange(land);
		idle();
		assertEquals(View.GONE, host.getTabWidget().getVisibility());
		View bar = current(host).findViewById(R.id.Layout_Function);
		assertEquals(View.VISIBLE, bar.getVisibility());

		current(host).findViewById(R.id.Button2).performClick();
		idle();
		assertEquals("PODCAST", host.getCurrentTabTag());
		assertEquals(16, RegData.getInstance().getCurrentDataType());
	}
}
