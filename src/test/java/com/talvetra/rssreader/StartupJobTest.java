/*
 * Drives a fresh install from the manifest's launch intent to the tab screen, building each
 * activity with Robolectric from the intent the one before it recorded. A trial click on
 * StartupActivity starts FirstUseActivity, and Next with the third radio button checked finishes
 * it. The test then hands a cancelled result back, after which StartupActivity starts Main. Main
 * starts MainTabActivity and two services, sync first and storage watch second.
 */
package com.talvetra.rssreader;

import static com.talvetra.rssreader.AppTestSupport.startNext;
import static com.talvetra.rssreader.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.talvetra.rssreader.services.SdCardDetectService;
import com.talvetra.rssreader.services.SyncService;
import com.talvetra.stubs.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start job: the launcher that the manifest names, the trial gate of a new licence file, the
 * database setup, the first-use screen, Main and the tab screen. Saves a picture of the screen it
 * reaches to screen.png in the working directory (target/).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupJobTest {

	@Test
	public void launcherLeadsThroughTrialAndMainToTheTabs() throws Exception {
		// Both must run before the launcher is built, since the trial button's visibility checked
		// below depends on the new install.
		Stubs.start();
		AppTestSupport.newInstall();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StartupActivity.class.getName(), launch.getComponent().getClassName());

		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
		View trial = startup.findViewById(R.id.Button_Trial);
		assertEquals("a new licence file begins the trial", View.VISIBLE, trial.getVisibility());
		assertEquals(View.VISIBLE, startup.findViewById(R.id.Button_Register).getVisibility());

		trial.performClick();
		// The click records its start asynchronously, so the test polls until a start is queued
		// before building the next activity.
		waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		FirstUseActivity firstUse = startNext(startup, FirstUseActivity.class);

		((RadioButton) firstUse.findViewById(R.id.RadioButton3)).setChecked(true);
		firstUse.findViewById(R.id.Button_Next).performClick();
		assertTrue(firstUse.isFinishing());
		// Robolectric does not deliver results itself, so the cancelled result for the recorded
		// request is handed back here; only then does StartupActivity start Main.
		shadowOf(startup).receiveResult(shadowOf(startup).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);

		waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		Main main = startNext(startup, Main.class);
		MainTabActivity tabs = startNext(main, MainTabActivity.class);
		assertEquals(5, tabs.getTabHost().getTabWidget().getChildCount());
		assertTrue(tabs.getTabHost().getCurrentView() != null);

		// Services are read in the order Main started them, so swapping the starts in Main fails
		// these assertions.
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
		service = shadowOf(main).getNextStartedService();
		assertEquals(SdCardDetectService.class.getName(), service.getComponent().getClassName());
		// Under Robolectric a started service is only recorded, so creating both here runs their
		// onCreate, and a failure there fails the test.
		Robolectric.buildService(SyncService.class).create();
		Robolectric.buildService(SdCardDetectService.class).create();

		AppTestSupport.savePicture(tabs, new File("screen.png"));
	}
}
