/*
 * Simulates the loss and return of external storage with ShadowEnvironment's state and real
 * broadcasts. Before that, the app is started to its tabs and the SdCardDetectService that Main
 * started is created. storageGoes marks the storage removed, sends the three media broadcasts,
 * returns the first activity they started and drains the rest. One test follows that screen's
 * dialog to the tabs' exit prompt. The other checks three things: a mount broadcast closes the
 * screen, its receiver is gone after destroy, and a data store in main memory starts nothing.
 */
package com.talvetra.rssreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.services.SdCardDetectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** External storage removed: SdCardDetectService shows SdCardDetectActivity; Exit asks the tabs to quit. */
@RunWith(AppTestRunner.class)
public class StorageRemovalJobsTest {

	/**
	 * Media intent filters match on a data URI, so the intent carries the storage directory's file
	 * URI; idling the main looper delivers the broadcast before the caller reads what it started.
	 */
	private static void systemSends(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromFile(Environment.getExternalStorageDirectory())));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app on its tabs, with the storage watch that Main starts (after the sync service). */
	private static ToolJobsSupport.Started startWithStorageWatch() throws Exception {
		ToolJobsSupport.freshInstall();
		ToolJobsSupport.Started app = ToolJobsSupport.start();
		// The first service Main started is the sync service and is dropped, so the next one is
		// the storage watch, built from Main's own intent.
		shadowOf(app.main).getNextStartedService();
		Robolectric.buildService(SdCardDetectService.class, shadowOf(app.main).getNextStartedService()).create();
		return app;
	}

	/**
	 * The card goes: the system's broadcasts, and the screen they start (null when none; each
	 * broadcast starts it, and the host keeps one as it is single-top).
	 */
	private static Intent storageGoes() {
		// The state is set before the broadcasts so that anything reading it while handling them
		// sees the storage removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		systemSends(Intent.ACTION_MEDIA_EJECT);
		systemSends(Intent.ACTION_MEDIA_UNMOUNTED);
		systemSends(Intent.ACTION_MEDIA_REMOVED);
		// Only the first start is kept; if all three broadcasts each start the screen, the loop
		// drains the other two so a later call begins with an empty queue.
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		return shown;
	}

	@Test
	public void removedStorageShowsTheScreenWhoseExitAsksToQuit() throws Exception {
		startWithStorageWatch();
		Intent shown = storageGoes();
		assertEquals(SdCardDetectActivity.class.getName(), shown.getComponent().getClassName());
		SdCardDetectActivity removed = Robolectric.buildActivity(SdCardDetectActivity.class, shown).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SD card removed", shadowOf(dialog).getTitle());

		// Idling after the click runs whatever the button posted, so the finish and the tabs'
		// prompt are in place before the checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(removed.isFinishing());
		assertEquals("the tabs ask to exit", "Exit the application?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void remountingClosesTheScreenAndDataInMainMemoryNeedsNone() throws Exception {
		startWithStorageWatch();
		ActivityController<SdCardDetectActivity> screen = Robolectric.buildActivity(SdCardDetectActivity.class, storageGoes()).setup();
		SdCardDetectActivity removed = screen.get();
		// The state is mounted again before the broadcast, matching the order used when the
		// storage goes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		systemSends(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(removed.isFinishing());
		// Destroy runs the screen's teardown; the check below then finds no SdCardReceiver among
		// the application's registered receivers.
		screen.destroy();
		assertTrue("the closed screen listens no more", shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.broadcastReceiver instanceof SdCardDetectActivity.SdCardReceiver));

		// With the data store in main memory, removal starts no screen, so storageGoes returns
		// null; its queue was already drained by the first call.
		RegData.getInstance().setDataStoreLocation(RegData.DS_MAIN);
		assertNull(storageGoes());
	}
}
