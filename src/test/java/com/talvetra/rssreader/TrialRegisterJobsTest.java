/*
 * Checks the launcher's trial gate on later starts and the registration screen, with each test
 * starting from FirstUseJobTest.freshInstall. installedDaysAgo backdates the install by writing a
 * licence data file whose start time is some days in the past and by setting UseCount to 1. Each
 * test launches StartupActivity, then checks button visibility and the StartupLogo trial-day
 * figures. It then either waits for the next activity or idles the main looper to show that none
 * starts. The registration tests click through RegisterActivity and match dialog titles against
 * string resources cut at the full-width colon.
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
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.talvetra.rssreader.library.datafile.talveTraDataFile;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.view.StartupLogo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The trial gate of the launcher on later starts, and registration against the registration
 * stand-in, which always refuses.
 */
@RunWith(AppTestRunner.class)
public class TrialRegisterJobsTest {

	@After
	public void exit() {
		FirstUseJobTest.endStartup();
	}

	/** An install whose trial began days ago (the licence file written as the app writes it) and that was used before. */
	static void installedDaysAgo(int days) throws Exception {
		FirstUseJobTest.freshInstall();
		Context app = RuntimeEnvironment.getApplication();
		talveTraDataFile dat = new talveTraDataFile();
		dat.setIMEI(RegData.getInstance(app).getIMEI());
		// The start time is in seconds: the current epoch second minus days × 86400, so 10 days
		// puts it 864000 seconds back. The L suffix keeps the product in long arithmetic.
		dat.setStartTime(System.currentTimeMillis() / 1000 - days * 86400L);
		// Save's return is checked against 0, which the tests treat as a successful write.
		assertEquals(0, dat.Save());
		// commit() writes synchronously, so the count is in place before the launch reads it.
		app.getSharedPreferences("talveTra", Context.MODE_PRIVATE).edit().putInt("UseCount", 1).commit();
	}

	static void idle(int millis) {
		// Advances Robolectric's main-looper clock by that many milliseconds, running every task
		// that falls due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static int visibility(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** The title the registration shows for a status code (AppRegister splits its text at the full-width colon). */
	static String title(Context c, int stringId) {
		// Keeps the text before the first "：", trimmed; "Title：detail" gives "Title", and a text
		// without the colon is kept whole.
		return c.getString(stringId).split("：")[0].trim();
	}

	@Test
	public void laterStartWithMoreThanAWeekLeftGoesOnWithoutAsking() throws Exception {
		// The 25-day test expects about 5 days left, so 10 days back leaves about 20, more than a
		// week.
		installedDaysAgo(10);
		StartupActivity startup = FirstUseJobTest.launch();
		// INVISIBLE, not GONE: the expired case is the one that removes the Trial button from the
		// layout.
		assertEquals(View.INVISIBLE, visibility(startup, R.id.Button_Trial));
		assertEquals(View.INVISIBLE, visibility(startup, R.id.Button_Register));
		assertFalse(((StartupLogo) startup.findViewById(R.id.startupLogo)).getShowTrialDay());
		// startNext then asserts that the activity started is FirstUseActivity.
		waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		startNext(startup, FirstUseActivity.class);
	}

	@Test
	public void lastWeekOfTheTrialAsksAgain() throws Exception {
		installedDaysAgo(25);
		StartupActivity startup = FirstUseJobTest.launch();
		assertEquals(View.VISIBLE, visibility(startup, R.id.Button_Trial));
		assertEquals(View.VISIBLE, visibility(startup, R.id.Button_Register));
		int left = ((StartupLogo) startup.findViewById(R.id.startupLogo)).getTrialDay();
		// Allows one day either way, because the trial day is counted in calendar days.
		assertTrue("about 5 days left: " + left, Math.abs(left - 5) <= 1); // whole calendar days, a leap day or clock change aside
		// After 3 seconds with nothing started, the launcher is shown to be waiting for the user's
		// choice.
		idle(3000);
		assertNull(shadowOf(startup).peekNextStartedActivity());
	}

	/** No trial day left: only Register or Exit, on the launcher and on the registration screen. */
	@Test
	public void expiredTrialOffersOnlyRegisterOrExit() throws Exception {
		// 40 days back lies past the trial's end, so the trial day reads 0.
		installedDaysAgo(40);
		StartupActivity startup = FirstUseJobTest.launch();
		assertEquals(View.GONE, visibility(startup, R.id.Button_Trial));
		assertEquals(View.VISIBLE, visibility(startup, R.id.Button_Exit));
		assertEquals(0, ((StartupLogo) startup.findViewById(R.id.startupLogo)).getTrialDay());

		startup.findViewById(R.id.Button_Register).performClick();
		RegisterActivity register = startNext(startup, RegisterActivity.class);
		assertEquals(View.GONE, visibility(register, R.id.Button_Trial));
		register.findViewById(R.id.Button_Exit).performClick();
		// Robolectric does not route results between activities, so the register screen's result
		// code is handed to the launcher here, keyed by the intent it started RegisterActivity
		// with.
		shadowOf(startup).receiveResult(shadowOf(startup).getNextStartedActivityForResult().intent,
				shadowOf(register).getResultCode(), null);
		assertTrue(startup.isFinishing());
		assertNull(shadowOf(startup).peekNextStartedActivity());
	}

	@Test
	public void damagedLicenceFileAsksToRecreateItAndNoEnds() throws Exception {
		FirstUseJobTest.freshInstall();
		// Overwrites the licence file with bytes that are not in its format.
		try (FileOutputStream out = new FileOutputStream(new File(AppTestSupport.DATA_DIR, "talvetraData.dat"))) {
			out.write("not a licence file".getBytes());
		}
		StartupActivity startup = FirstUseJobTest.launch();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(startup.getString(R.string.IDS_RECREATE_DATFILE_CONFIRM), shadowOf(ask).getTitle());
		// The negative button answers No to recreating the file; the short idle lets the posted
		// finish run.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertTrue(startup.isFinishing());
	}

	/** Register from the launcher: the stand-in refuses, its message shows, nothing is activated. */
	@Test
	public void registrationRefusedShowsTheMessageAndActivatesNothing() throws Exception {
		FirstUseJobTest.freshInstall();
		StartupActivity startup = FirstUseJobTest.launch();
		startup.findViewById(R.id.Button_Register).performClick();
		RegisterActivity register = startNext(startup, RegisterActivity.class);
		((EditText) register.findViewById(R.id.EditText_Email)).setText("reader@example.com");
		((EditText) register.findViewById(R.id.EditText_License)).setText("abcd-1234");
		register.findViewById(R.id.Button_Submit).performClick();

		// The answer comes from an asynchronous request, so the test waits for a dialog with this
		// exact title rather than just any dialog.
		String refused = title(register, R.string.IDS_MSG_TXT_REG_010);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// Confirming the refusal leaves the register screen open for another try.
		assertFalse(register.isFinishing());
		talveTraDataFile dat = RegData.getInstance().getDataFile(); // what AppRegister would mark and save
		assertFalse(dat.getIsActivated());
		assertFalse(dat.getIsRegistered());
	}

	/** An empty or malformed e-mail gets its message at once, before any request. */
	@Test
	public void emptyOrMalformedEmailIsRefusedWithoutARequest() throws Exception {
		FirstUseJobTest.freshInstall();
		StartupActivity startup = FirstUseJobTest.launch();
		startup.findViewById(R.id.Button_Register).performClick();
		RegisterActivity register = startNext(startup, RegisterActivity.class);
		((EditText) register.findViewById(R.id.EditText_License)).setText("abcd-1234");

		// With the e-mail empty, the dialog appears synchronously, with no wait and before any
		// request.
		register.findViewById(R.id.Button_Submit).performClick();
		assertEquals(title(register, R.string.IDS_MSG_TXT_REG_050),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		((EditText) register.findViewById(R.id.EditText_Email)).setText("reader.example.com");
		register.findViewById(R.id.Button_Submit).performClick();
		assertEquals(title(register, R.string.IDS_MSG_TXT_REG_051),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
