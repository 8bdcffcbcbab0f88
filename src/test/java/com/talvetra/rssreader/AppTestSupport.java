package com.talvetra.rssreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.talvetra.library.database.controller.DBAgent;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.stubs.Stubs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: what the Android host does between activities, which Robolectric leaves to the test. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** The app's data folder, which the licence file names by its absolute path (the host makes it on a device). */
	public static final File DATA_DIR = new File("/data/data/com.talvetra.rssreader");

	/**
	 * A fresh install in a new process, as the host makes it: the singletons that a process makes
	 * afresh are let go (the task pools shut down as Exit does), StartupActivity's static start
	 * state is new (its onDestroy resets it, which a test that leaves the app open never reaches),
	 * the folder of the databases is empty, the data folder holds no licence file yet, and the
	 * card is in.
	 */
	public static void newInstall() {
		DBAgent.getInstance().release();
		MyTaskAgent.getInstance().shutdownTaskAgent();
		MyTaskAgent.release();
		RegData.releaseInstance();
		try {
			Field initial = StartupActivity.class.getDeclaredField("isInitial");
			initial.setAccessible(true);
			initial.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		deleteTree(new File("sdcard"));
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		DATA_DIR.mkdirs();
		new File(DATA_DIR, "talvetraData.dat").delete();
	}

	static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		file.delete();
	}

	/** The launcher of the last startMain, which the host destroys when the app has ended. */
	public static ActivityController<StartupActivity> launcher;
	/** The intent with which that launcher started Main. */
	public static Intent mainIntent;

	/**
	 * A fresh install (stand-ins up) started as a user starts it: the launcher activity that the
	 * manifest names, Trial, and the first-use screen left without an import. Gives Main, which
	 * has asked for the tab screen.
	 */
	public static Main startMain() throws Exception {
		Stubs.start();
		newInstall();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launcher = Robolectric.buildActivity(StartupActivity.class, launch).setup();
		StartupActivity startup = launcher.get();
		startup.findViewById(R.id.Button_Trial).performClick();
		waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		FirstUseActivity firstUse = startNext(startup, FirstUseActivity.class);
		((RadioButton) firstUse.findViewById(R.id.RadioButton3)).setChecked(true);
		firstUse.findViewById(R.id.Button_Next).performClick();
		shadowOf(startup).receiveResult(shadowOf(startup).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		waitUntil(() -> shadowOf(startup).peekNextStartedActivity() != null);
		mainIntent = shadowOf(startup).peekNextStartedActivity();
		return startNext(startup, Main.class);
	}

	/**
	 * No list is being loaded (the lazy-load pool, 12288, is idle): a load that an earlier action
	 * started can no longer finish after the next one and show the older rows.
	 */
	static boolean listsLoaded() {
		return !MyTaskAgent.getInstance().isProcessing(12288);
	}

	/**
	 * Runs the main looper, letting worker threads post to it, until the condition holds with no
	 * list load running (at most 20 s). A condition that throws, as reading a list that a screen's
	 * own worker thread is refilling can, counts as not yet reached.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		RuntimeException thrown = null;
		while (true) {
			// Asked before the looper runs what a load that has just ended posted to it.
			boolean loaded = listsLoaded();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				if (loaded && condition.getAsBoolean())
					return;
			} catch (RuntimeException e) {
				thrown = e;
			}
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in 20 s; last alert: "
						+ (ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), thrown);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the activity that the given one asked for, as the host would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected a start of " + expected.getName() + ", got " + intent);
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
		return controller.get();
	}

	/** Saves a picture of the activity's window into file (drawn with Robolectric's native graphics). */
	public static void savePicture(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
