/*
 * Drives the About screen, opened from the RSS tab's options menu during the trial, under
 * Robolectric. One test checks the button row and the trial-day logo, then checks that Purchase,
 * and Register followed by its own Purchase, each end in a view intent for the store page once the
 * network prompt is answered. The other test checks that ticking "don't ask again" skips the
 * prompt on the next tap.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.talvetra.rssreader.view.StartupLogo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** About from the tab menu while in the trial: the trial days, Purchase (the store page) and Register. */
@RunWith(AppTestRunner.class)
public class AboutJobTest {

	/**
	 * Compared exactly with the view intent's data string, so the store address the app opens must
	 * match it character for character.
	 */
	static final String STORE = "http://www.shop.example/en/buy/store.jsp#androidMobile";

	/**
	 * JUnit runs this after each test, including failing ones.
	 */
	@After
	public void exit() {
		FirstUseJobTest.endStartup();
	}

	/**
	 * Picks the RSS tab's menu item 1029. startNext throws AssertionError unless the tab asked for
	 * AboutActivity, so a wrong item fails here.
	 */
	static AboutActivity about() throws Exception {
		TabRss rss = (TabRss) FirstUseJobTest.tabs().getLocalActivityManager().getActivity("RSS");
		shadowOf(rss).clickMenuItem(1029);
		return startNext(rss, AboutActivity.class);
	}

	/** Answers the network prompt that mobile data (the host's network) brings up; true ticks "don't ask again". */
	static void confirmNetwork(Activity a, boolean dontAsk) {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The title check makes the test fail instead of answering some other dialog that happens
		// to be the latest one.
		assertEquals(a.getString(R.string.IDS_NETWORK_CONNECT_CONFIRM), shadowOf(prompt).getTitle());
		((CheckBox) prompt.findViewById(R.id.CheckBox)).setChecked(dontAsk);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, so that work is done before the caller
		// looks for a started activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertStorePageOpened(Activity a) {
		// getNextStartedActivity takes the intent off the queue, so each call checks one start.
		// The second Purchase tap therefore needs a start of its own.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(STORE, view.getDataString());
	}

	@Test
	public void aboutShowsTrialDaysAndPurchaseAndRegisterLeadToTheStore() throws Exception {
		AboutActivity about = about();
		assertEquals(View.VISIBLE, about.findViewById(R.id.LayoutButton).getVisibility());
		StartupLogo logo = about.findViewById(R.id.startupLogo);
		assertTrue(logo.getShowTrialDay());
		assertEquals(30, logo.getTrialDay());

		about.findViewById(R.id.Button_Purchase).performClick();
		confirmNetwork(about, false);
		assertStorePageOpened(about);

		about.findViewById(R.id.Button_Register).performClick();
		// Peeking leaves the intent queued for startNext; it is kept so the register result can be
		// routed back to About.
		Intent toRegister = shadowOf(about).peekNextStartedActivity();
		RegisterActivity register = startNext(about, RegisterActivity.class);
		Button purchase = register.findViewById(R.id.Button_Trial);
		assertEquals(register.getString(R.string.IDS_PURCHASE), purchase.getText().toString());
		purchase.performClick();
		// Robolectric delivers no result by itself. This hands About the result code that Register
		// set when its Purchase button was tapped.
		shadowOf(about).receiveResult(toRegister, shadowOf(register).getResultCode(), null);
		// still not activated: About sends the user to the store
		confirmNetwork(about, false);
		assertStorePageOpened(about);
	}

	@Test
	public void dontAskAgainOpensTheStoreWithoutThePromptNextTime() throws Exception {
		AboutActivity about = about();
		about.findViewById(R.id.Button_Purchase).performClick();
		confirmNetwork(about, true);
		assertStorePageOpened(about);

		about.findViewById(R.id.Button_Purchase).performClick();
		// There is no confirmNetwork before this check. If the prompt came back, no store start
		// would be queued and the check would fail.
		assertStorePageOpened(about);
	}
}
