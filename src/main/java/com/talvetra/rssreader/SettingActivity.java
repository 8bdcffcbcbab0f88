/*
 * Shows the app's settings as a preference screen built in code, copies each value from the
 * RegData singleton into its widget on resume, and writes user changes back to RegData through a
 * shared-preferences listener that is registered only while the activity is resumed. Two worker
 * threads query per-category content counts and storage size and post them to onMessageHandler,
 * which fills the read-only summary rows on the main thread. A change of data store location runs
 * a chain of handler steps, S1 to S7, that checks, sizes, copies and switches the data folder.
 * Pressing back returns flags saying which display settings differ from those seen in onCreate.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.db.DBUtil;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.view.BgListView;

import java.io.File;

/**
 * The activity is its own shared-preferences listener; onResume registers it only after every
 * widget has been set and onPause removes it, so the programmatic setChecked and setValue calls in
 * onResume happen while it is not listening.
 */
public class SettingActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Preference keys: each is the key a widget is found by and, for the standard preferences, the
	 * SharedPreferences entry it is stored under; onSharedPreferenceChanged dispatches on them.
	 * The string value, not the constant name, is what is stored, so changing a value orphans
	 * settings saved under the old one.
	 */
	private static final String ID_GENERAL_DATA_STORE_LOCATION = "ID_GENERAL_DATA_STORE_LOCATION";
	private static final String ID_GENERAL_TOTAL_SIZE = "ID_GENERAL_TOTAL_SIZE";
	private static final String ID_GENERAL_FREE_SIZE = "ID_GENERAL_FREE_SIZE";
	private static final String ID_DISPLAY_USE_CHANNEL_IMAGE = "ID_DISPLAY_USE_CHANNEL_IMAGE";
	private static final String ID_DISPLAY_USE_TAB = "ID_DISPLAY_USE_TAB";
	private static final String ID_DISPLAY_STYLE = "ID_DISPLAY_STYLE";
	private static final String ID_DISPLAY_USE_KEEP_SCREEN_ON = "ID_DISPLAY_USE_KEEP_SCREEN_ON";
	private static final String ID_DISPLAY_EXT_FUNCTION = "ID_DISPLAY_EXT_FUNCTION";
	private static final String ID_DISPLAY_LIST_FONT_SIZE = "ID_DISPLAY_LIST_FONT_SIZE";
	private static final String ID_DISPLAY_BROWSER_FONT_SIZE = "ID_DISPLAY_BROWSER_FONT_SIZE";
	private static final String ID_CONTENTS_RSS = "ID_CONTENTS_RSS";
	private static final String ID_CONTENTS_PODCAST = "ID_CONTENES_PODCAST";
	private static final String ID_CONTENTS_WATCH = "ID_CONTENES_WATCH";
	private static final String ID_CONTENTS_PLAYLIST = "ID_CONTENTS_PLAYLIST";
	private static final String ID_CONTENTS_LIBRARY = "ID_CONTENTS_LIBRARY";
	private static final String ID_AUTO_CLEAR = "ID_AUTO_CLEAE";
	private static final String ID_AUTO_CLEAR_RETAIN_COUNT = "ID_AUTO_CLEAR_RATAIN_COUNT";
	private static final String ID_AUTO_CLEAR_RETAIN_DAY = "ID_AUTO_CLEAR_RETAIN_DAY";
	private static final String ID_AUTO_REFRESH_WHEN_START = "ID_AUTO_REFRESH_WHEN_START";
	private static final String ID_AUTO_REFRESH_WHEN_ADD = "ID_AUTO_REFRESH_WHEN_ADD";
	private static final String ID_DB_REORGANIZE_THISTIME = "ID_DB_REORGANIZE_THISTIME";
	private static final String ID_AUTO_DB_REORGANIZE = "ID_AUTO_DB_REORGANIZE";
	private static final String ID_NEWS_READ_GESTURE = "ID_NEWS_READ_GESTURE";
	private static final String ID_NEWS_READ_SHAKE = "ID_NEWS_READ_SHAKE";
	/**
	 * What codes for onMessageHandler: 1001 to 1005 carry one content category's counts from
	 * CalcInfoThread, 1006 carries the disk sizes from CalcSizeThread.
	 */
	private static final int ID_CONTENTS_RSS_CHANGE = 1001;
	private static final int ID_CONTENTS_PODCAST_CHANGE = 1002;
	private static final int ID_CONTENTS_WATCH_CHANGE = 1003;
	private static final int ID_CONTENTS_PLAYLIST_CHANGE = 1004;
	private static final int ID_CONTENTS_LIBRARY_CHANGE = 1005;
	private static final int ID_DISK_SIZE = 1006;

	/**
	 * Bundle keys for the data those messages carry; a key missing from a message's bundle reads
	 * as 0 in handleMessage.
	 */
	private static final String KEY_CHANNEL_COUNT = "ChannelCount";
	private static final String KEY_NEWS_COUNT = "NewsCount";
	private static final String KEY_TAG_COUNT = "TagCount";
	private static final String KEY_TOTAL_SIZE = "TotalSize";
	private static final String KEY_AVAILABLE_SIZE = "AvailableSize";
	private static final String KEY_NEEDED_SIZE = "NeededSize";

	/**
	 * Snapshot of four RegData display values taken in onCreate; onKeyDown compares them with the
	 * current values to report what changed.
	 */
	private boolean mOrgUseTab;
	private boolean mOrgUseChannelImage;
	private int mOrgListFontSize;
	private int mOrgDisplayStyle;

	private final String KEY_ADVANCE_IMPORT_DEFAULT = "AdvanceImportDefault";

	/**
	 * One progress dialog shared by all move steps: showProgressDialog creates it or only swaps
	 * its message, and closeProgressDialog dismisses and clears it.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Folders set when the user confirms a location change and read later by the worker threads of
	 * the move steps.
	 */
	private String sourceBasePath, targetBasePath;

	/**
	 * Handler codes for the seven data-move steps; each step ends by posting the code of the next,
	 * so the order is kept by the handler queue: S1 leads to S2 or S3, S2 to S3 or S7, S3 to S4 or
	 * S5, S5 to S6 or S7.
	 */
	private static final int ID_MOVE_DATA_S1 = 1011;
	private static final int ID_MOVE_DATA_S2 = 1012;
	private static final int ID_MOVE_DATA_S3 = 1013;
	private static final int ID_MOVE_DATA_S4 = 1014;
	private static final int ID_MOVE_DATA_S5 = 1015;
	private static final int ID_MOVE_DATA_S6 = 1016;
	private static final int ID_MOVE_DATA_S7 = 1017;

	/**
	 * Written by CalcInfoThread, which replaces it with a new service for each content category.
	 */
	protected com.talvetra.library.database.service.core.Service service;

	/**
	 * Raised while code sets the store-location list back to the stored RegData value, so
	 * onSharedPreferenceChanged skips that change instead of treating it as a new move request.
	 */
	private boolean inActionMode = false;

	/**
	 * Does nothing when no dialog is open; clearing the field makes the next showProgressDialog
	 * create a new dialog.
	 */
	private void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Builds the whole screen in code, category by category, without setting any values: onResume
	 * fills them from RegData, and the read-only rows shown as '...' wait for the worker threads
	 * to post their results.
	 */
	private PreferenceScreen createPreferenceHierarchy() {

		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);
		PreferenceCategory cat;
		BgListPreference bgList;
		CheckBoxPreference check;
		ListPreference list;
		Preference pref;

		cat = new PreferenceCategory(this);
		cat.setTitle(R.string.IDS_DLG_SETTING_DISPLAY);
		root.addPreference(cat);

		// Display use chanel image
		check = new CheckBoxPreference(this);
		check.setKey(ID_DISPLAY_USE_CHANNEL_IMAGE);
		check.setTitle(R.string.IDS_DLG_SETTING_DISPLAY_USE_CHANNEL_IMAGE);
		check.setSummary(R.string.IDS_DLG_SETTING_DISPLAY_USE_CHANNEL_IMAGE_SUMMARY);
		cat.addPreference(check);

		// Display use tab
		if (RegData.getTabCount() > 1) {
			check = new CheckBoxPreference(this);
			check.setKey(ID_DISPLAY_USE_TAB);
			check.setTitle(R.string.IDS_DLG_SETTING_DISPLAY_USE_TAB);
			check.setSummary(R.string.IDS_DLG_SETTING_DISPLAY_USE_TAB_SUMMARY);
			cat.addPreference(check);
		}

		// Display use keep screen on
		check = new CheckBoxPreference(this);
		check.setKey(ID_DISPLAY_USE_KEEP_SCREEN_ON);
		check.setTitle(R.string.IDS_DLG_SETTING_DISPLAY_USE_KEEP_SCREEN_ON);
		cat.addPreference(check);

		// List font size
		list = new ListPreference(this);
		list.setKey(ID_DISPLAY_LIST_FONT_SIZE);
		list.setTitle(R.string.IDS_DLG_SETTING_DISPLAY_LIST_FONT_SIZE);
		list.setDialogTitle(R.string.IDS_DLG_SETTING_DISPLAY_LIST_FONT_SIZE);
		list.setEntries(R.array.IDR_ACTIVITY_FONT_SIZE);
		list.setEntryValues(R.array.IDR_ACTIVITY_FONT_SIZE_VALUE);
		cat.addPreference(list);

		// Display stype
		bgList = new BgListPreference(this);
		// Custom dialog preference: the chosen style index reaches RegData through the listener
		// below rather than through a persisted value.
		bgList.setKey(ID_DISPLAY_STYLE);
		bgList.setTitle(R.string.IDS_DLG_SETTING_DISPLAY_STYLE);
		bgList.setDialogTitle(R.string.IDS_DLG_SETTING_DISPLAY_STYLE);
		bgList.setDialogLayoutResource(R.layout.setting_bg_preference);
		bgList.setPositiveButtonText(R.string.IDS_OK);
		bgList.setNegativeButtonText(R.string.IDS_CANCEL);

		// Called directly by BgListPreference.onDialogClosed with the selected index as an
		// Integer. It stores the style in RegData and shows the matching IDR_DISPLAY_STYLE entry,
		// so index 1 shows the second entry; the false result is discarded by that caller.
		bgList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				RegData.getInstance().setDisplayStyle((Integer) newValue);
				preference.setSummary(getResources().getStringArray(
						R.array.IDR_DISPLAY_STYLE)[(Integer) newValue]);

				return false;
			}
		});

		cat.addPreference(bgList);

		// News font size
		list = new ListPreference(this);
		list.setKey(ID_DISPLAY_BROWSER_FONT_SIZE);
		list.setTitle(R.string.IDS_DLG_SETTING_DISPLAY_BROWSER_FONT_SIZE);
		list.setDialogTitle(R.string.IDS_DLG_SETTING_DISPLAY_BROWSER_FONT_SIZE);
		list.setEntries(R.array.IDR_NEWS_FONT_SIZE);
		list.setEntryValues(R.array.IDR_NEWS_FONT_SIZE_VALUE);
		cat.addPreference(list);

		// ======================================================

		cat = new PreferenceCategory(this);
		cat.setTitle(R.string.IDS_DLG_SETTING_UPDATE);
		root.addPreference(cat);

		// refresh news when start
		check = new CheckBoxPreference(this);
		check.setKey(ID_AUTO_REFRESH_WHEN_START);
		check.setTitle(R.string.IDS_DLG_SETTING_UPDATE_START);
		check.setSummary(R.string.IDS_DLG_SETTING_UPDATE_START_SUMMARY);
		cat.addPreference(check);

		// ======================================================

		cat = new PreferenceCategory(this);
		cat.setTitle(R.string.IDS_DLG_SETTING_AUTO_CLEAR_CATEGORY);
		root.addPreference(cat);

		// retain count
		list = new ListPreference(this);
		list.setEntries(R.array.IDA_SETTING_AUTO_CLEAR_RETAIN_COUNT);
		list.setEntryValues(R.array.IDA_SETTING_AUTO_CLEAR_RETAIN_COUNT_VALUE);
		list.setDialogTitle(R.string.IDS_DLG_SETTING_AUTO_CLEAR_RETAIN_COUNT);
		list.setKey(ID_AUTO_CLEAR_RETAIN_COUNT);
		list.setTitle(R.string.IDS_DLG_SETTING_AUTO_CLEAR_RETAIN_COUNT);
		list.setSummary("");
		cat.addPreference(list);

		// ======================================================

		cat = new PreferenceCategory(this);
		cat.setTitle(R.string.IDS_SETTING_OPERATION);
		root.addPreference(cat);

		// news read gesture
		check = new CheckBoxPreference(this);
		check.setKey(ID_NEWS_READ_GESTURE);
		check.setTitle(R.string.IDS_NEWS_READ_GESTURE);
		check.setSummary(R.string.IDS_NEWS_READ_GESTURE_SUMMARY);
		cat.addPreference(check);

		// news read shake
		check = new CheckBoxPreference(this);
		check.setKey(ID_NEWS_READ_SHAKE);
		check.setTitle(R.string.IDS_NEWS_READ_SHAKE);
		check.setSummary(R.string.IDS_NEWS_READ_SHAKE_SUMMARY);
		cat.addPreference(check);

		// ======================================================

		cat = new PreferenceCategory(this);
		cat.setTitle(R.string.IDS_DLG_SETTING_DB_COMPRESSING);
		root.addPreference(cat);

		// this time
		check = new CheckBoxPreference(this);
		check.setKey(ID_DB_REORGANIZE_THISTIME);
		check.setTitle(R.string.IDS_DLG_SETTING_DB_COMPRESSING_THISTIME_TITLE);
		check.setSummary(R.string.IDS_DLG_SETTING_DB_COMPRESSING_THISTIME);
		cat.addPreference(check);

		// auto
		list = new ListPreference(this);
		list.setKey(ID_AUTO_DB_REORGANIZE);
		list.setTitle(R.string.IDS_DLG_SETTING_DB_COMPRESSING_END);
		list.setDialogTitle(R.string.IDS_DLG_SETTING_DB_COMPRESSING_LISTTITLE);
		list.setEntries(R.array.IDA_SETTING_AUTO_DB_REORGANIZE);
		list.setEntryValues(R.array.IDA_SETTING_AUTO_DB_REORGANIZE_VALUE);
		list.setSummary("...");
		cat.addPreference(list);

		// ======================================================

		cat = new PreferenceCategory(this);
		cat.setTitle(R.string.IDS_DLG_SETTING_GENERAL);
		root.addPreference(cat);

		// Data store
		list = new ListPreference(this);
		// Without external storage only the main-memory choice is offered.
		if (RegData.getInstance().getHasSD()) {
			list.setEntries(R.array.IDA_SETTING_GENERAL_STORE_LOCATION);
			list.setEntryValues(R.array.IDA_SETTING_GENERAL_STORE_LOCATION_VALUE);
		} else {
			list.setEntries(R.array.IDA_SETTING_GENERAL_STORE_LOCATION_MAIN_ONLY);
			list.setEntryValues(R.array.IDA_SETTING_GENERAL_STORE_LOCATION_MAIN_ONLY_VALUE);
		}
		list.setDialogTitle(R.string.IDS_DLG_SETTING_GENERAL_STORE_LOCATION);
		list.setKey(ID_GENERAL_DATA_STORE_LOCATION);
		list.setTitle(R.string.IDS_DLG_SETTING_GENERAL_STORE_LOCATION);

		// Location 1 is shown as main memory and any other value as external memory; moveData_s7
		// uses the same coding when it flips the location.
		if (RegData.getInstance().getDataStoreLocation() == 1) {
			list.setSummary(R.string.IDS_DS_MAIN_MEMORY);
		} else {
			list.setSummary(R.string.IDS_DS_EXTERNAL_MEMORY);
		}
		cat.addPreference(list);
		// The row only shows the location; while disabled it cannot be opened to pick another.
		list.setEnabled(false);

		// Total space
		pref = new Preference(this);
		pref.setEnabled(false);
		pref.setKey(ID_GENERAL_TOTAL_SIZE);
		pref.setTitle(R.string.IDS_DLG_SETTING_GENERAL_TOTAL_SPACE);
		pref.setSummary("...");
		cat.addPreference(pref);

		// Available space
		pref = new Preference(this);
		pref.setEnabled(false);
		pref.setKey(ID_GENERAL_FREE_SIZE);
		pref.setTitle(R.string.IDS_DLG_SETTING_GENERAL_AVAILABLE_SPCAE);
		pref.setSummary("...");
		cat.addPreference(pref);

		// ======================================================

		cat = new PreferenceCategory(this);
		cat.setTitle(R.string.IDS_DLG_SETTING_CONTENTS);
		root.addPreference(cat);

		// RSS
		pref = new Preference(this);
		pref.setEnabled(false);
		pref.setKey(ID_CONTENTS_RSS);
		pref.setTitle(R.string.IDS_DLG_SETTING_CONTENTS_RSS);
		pref.setSummary("...");
		cat.addPreference(pref);

		// podcast
		pref = new Preference(this);
		pref.setEnabled(false);
		pref.setKey(ID_CONTENTS_PODCAST);
		pref.setTitle(R.string.IDS_DLG_SETTING_CONTENTS_PODCAST);
		pref.setSummary("...");
		cat.addPreference(pref);

		// watch
		pref = new Preference(this);
		pref.setEnabled(false);
		pref.setKey(ID_CONTENTS_WATCH);
		pref.setTitle(R.string.IDS_DLG_SETTING_CONTENTS_WATCH);
		pref.setSummary("...");
		cat.addPreference(pref);

		// playlist
		pref = new Preference(this);
		pref.setEnabled(false);
		pref.setKey(ID_CONTENTS_PLAYLIST);
		pref.setTitle(R.string.IDS_DLG_SETTING_CONTENTS_PLAYLIST);
		pref.setSummary("...");
		cat.addPreference(pref);

		// library
		pref = new Preference(this);
		pref.setEnabled(false);
		pref.setKey(ID_CONTENTS_LIBRARY);
		pref.setTitle(R.string.IDS_DLG_SETTING_CONTENTS_LIBRARY);
		pref.setSummary("...");
		cat.addPreference(pref);

		return root;
	}

	/**
	 * First move step: counts the files already in the target folder on a worker thread. A count
	 * above zero closes the progress dialog and posts S2 to ask what to do with them; zero, or a
	 * count that threw, posts S3 with the dialog left open for the size check.
	 */
	private void moveData_s1() {

		final ListPreference list = (ListPreference) getPreferenceScreen()
				.findPreference(ID_GENERAL_DATA_STORE_LOCATION);

		showProgressDialog(R.string.IDS_PROCESS_CHECK_TARGET_FILE_EXISTS);

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				long count = 0;

				try {

					count = FileUtils.getFileCount(new File(targetBasePath));

				} catch (Exception ex) {

					// an unreadable target counts as empty

				} finally {

					if (count > 0) {

						closeProgressDialog();

						Message msg = new Message();
						msg.what = ID_MOVE_DATA_S2;
						onMessageHandler.sendMessage(msg);

					} else {

						Message msg = new Message();
						msg.what = ID_MOVE_DATA_S3;
						onMessageHandler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Second move step, on the main thread: asks whether to overwrite the data already at the
	 * target or keep it. The texts follow the current location: at location 1 they refer to
	 * external data, otherwise to main data. Cancel sets the list back to the stored location and
	 * ends the move.
	 */
	private void moveData_s2() {

		final ListPreference list = (ListPreference) getPreferenceScreen()
				.findPreference(ID_GENERAL_DATA_STORE_LOCATION);

		String exist = "", delete = "", title = "";

		if (RegData.getInstance().getDataStoreLocation() == 1) {

			exist = getString(R.string.IDS_DS_EXTERNAL_DATA_OVERRIDE);
			delete = getString(R.string.IDS_DS_EXTERNAL_DATA_KEEP);
			title = getString(R.string.IDS_DS_EXTERNAL_DATA_EXISTS_ACTION_CHOOSE);

		} else {

			exist = getString(R.string.IDS_DS_MAIN_DATA_OVERRIDE);
			delete = getString(R.string.IDS_DS_MAIN_DATA_KEEP);
			title = getString(R.string.IDS_DS_MAIN_DATA_EXISTS_ACTION_CHOOSE);
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.data_exists_action_choose,
				null);

		final RadioButton r1 = (RadioButton) layout
				.findViewById(R.id.RadioButton1);
		final RadioButton r2 = (RadioButton) layout
				.findViewById(R.id.RadioButton2);

		r1.setText(exist);
		r2.setText(delete);

		new AlertDialog.Builder(SettingActivity.this)
				.setView(layout)
				.setTitle(title)
				.setPositiveButton(R.string.IDS_OK,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								if (r1.isChecked()) {

									showProgressDialog(R.string.IDS_PROCESS_CHECK_AVAILABLE_SIZE);

									new Thread() {
										@Override
										public void run() {

											// Clearing the target first means S3 measures free
											// space without the old data and S5 copies into an
											// empty folder.
											FileUtils.deleteDir(new File(
													targetBasePath));

											Message msg = new Message();
											msg.what = ID_MOVE_DATA_S3;
											onMessageHandler.sendMessage(msg);
										}
									}.start();

								} else {

									// Reached whenever r1 is not checked, even with no button
									// chosen: the target data is kept, the database is repaired
									// and S7 switches the location without copying anything.
									showProgressDialog(R.string.IDS_PROCESS_CHECK_AVAILABLE_SIZE);

									new Thread() {
										@Override
										public void run() {

											DBUtil.repair();

											Message msg = new Message();
											msg.what = ID_MOVE_DATA_S7;

											onMessageHandler.sendMessage(msg);
										}
									}.start();
								}
							}
						}).setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Setting the list back writes the stored location again; the flag keeps
						// onSharedPreferenceChanged from reading that write as a new request.
						inActionMode = true;

						list.setValue(String.valueOf(RegData.getInstance()
								.getDataStoreLocation()));

						inActionMode = false;

					}
				}).show();
	}

	/**
	 * Third step: compares the byte size of the source folder with the space free at the target,
	 * on a worker thread. Needing 120 MB with 80 MB free resets the list, closes the dialog and
	 * posts S4 with both sizes; with 200 MB free it posts S5. A free-space lookup that throws
	 * leaves available at 0, so any non-empty source fails, while an empty source (0 < 0 is false)
	 * still goes on.
	 */
	private void moveData_s3() {

		final ListPreference list = (ListPreference) getPreferenceScreen()
				.findPreference(ID_GENERAL_DATA_STORE_LOCATION);

		showProgressDialog(R.string.IDS_PROCESS_CHECK_AVAILABLE_SIZE);

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				long needed = 0;
				long available = 0;

				needed = FileUtils.getDirSize(new File(sourceBasePath));

				try {

					available = FileUtils.getAvailableSize(targetBasePath);

				} catch (Exception ex) {

					// an unknown available size counts as zero

				} finally {

					if (available < needed) {

						inActionMode = true;

						list.setValue(String.valueOf(RegData.getInstance()
								.getDataStoreLocation()));

						inActionMode = false;

						closeProgressDialog();

						// The sizes travel in the message bundle because moveData_s4 runs later,
						// on the handler's thread.
						Bundle data = new Bundle();
						data.putLong(KEY_AVAILABLE_SIZE, available);
						data.putLong(KEY_NEEDED_SIZE, needed);

						Message msg = new Message();
						msg.what = ID_MOVE_DATA_S4;
						msg.setData(data);

						onMessageHandler.sendMessage(msg);

					} else {

						Message msg = new Message();
						msg.what = ID_MOVE_DATA_S5;
						onMessageHandler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Failure dialog for too little space: the not-enough message, a blank line, then a needed
	 * line and an available line, each size formatted by RssUtils.sizeFormat.
	 */
	private void moveData_s4(Bundle bundle) {
		String info = "";

		info = String
				.format("%s\n\n%s : %s\n%s : %s\n",
						getString(R.string.IDS_DS_NOT_ENOUGH_AVAILABLE_SIZE),
						getString(R.string.IDS_DS_NEEDED_SIZE),
						sizeToString(bundle.getLong(KEY_NEEDED_SIZE)),
						getString(R.string.IDS_DS_AVAILABLE_SIZE),
						sizeToString(bundle.getLong(KEY_AVAILABLE_SIZE)));

		new AlertDialog.Builder(SettingActivity.this)
				.setTitle(R.string.IDS_DS_MOVE_DATA_FAILED).setMessage(info)
				.setPositiveButton(R.string.IDS_OK, null).show();
	}

	/**
	 * Fifth step: copies the source folder to the target and then deletes the source. Success
	 * posts S7 with the progress dialog still open; an exception from either call resets the list,
	 * closes the dialog and posts S6, so a delete that throws after a finished copy is also
	 * reported as a failure.
	 */
	private void moveData_s5() {

		final ListPreference list = (ListPreference) getPreferenceScreen()
				.findPreference(ID_GENERAL_DATA_STORE_LOCATION);

		showProgressDialog(R.string.IDS_PROCESS_COPY_FILE);

		new Thread() {
			@Override
			public void run() {

				Looper.prepare();
				boolean isSuccess = true;

				try {

					FileUtils.copyDir(new File(sourceBasePath), new File(
							targetBasePath));
					FileUtils.deleteDir(new File(sourceBasePath));

				} catch (Exception ex) {

					isSuccess = false;

				} finally {

					if (isSuccess) {

						Message msg = new Message();
						msg.what = ID_MOVE_DATA_S7;
						onMessageHandler.sendMessage(msg);

					} else {

						inActionMode = true;

						list.setValue(String.valueOf(RegData.getInstance()
								.getDataStoreLocation()));

						inActionMode = false;

						closeProgressDialog();

						Message msg = new Message();
						msg.what = ID_MOVE_DATA_S6;
						onMessageHandler.sendMessage(msg);
					}
				}

			}
		}.start();

	}

	/**
	 * Failure dialog after S5 caught an exception; S5 has already set the list back to the stored
	 * location.
	 */
	private void moveData_s6() {

		new AlertDialog.Builder(SettingActivity.this)
				.setTitle(R.string.IDS_DS_MOVE_DATA_FAILED)
				.setMessage(R.string.IDS_DS_COPY_FILE_FAILED)
				.setPositiveButton(R.string.IDS_OK, null).show();

	}

	/**
	 * Last step, reached after a copy or after keeping the existing target data: flips the stored
	 * location (1 becomes 2, any other value becomes 1), updates the row summary, refreshes the
	 * disk sizes, saves RegData and shows a success toast.
	 */
	private void moveData_s7() {

		/**
		 * Modfied data_store_location and finish move data
		 */

		ListPreference list = (ListPreference) getPreferenceScreen()
				.findPreference(ID_GENERAL_DATA_STORE_LOCATION);

		if (RegData.getInstance().getDataStoreLocation() == 1) {

			RegData.getInstance().setDataStoreLocation(2);

			list.setSummary(R.string.IDS_DS_EXTERNAL_MEMORY);

		} else {

			RegData.getInstance().setDataStoreLocation(1);

			list.setSummary(R.string.IDS_DS_MAIN_MEMORY);
		}

		// Runs a new size thread and waits for it on the main thread. Its ID_DISK_SIZE message is
		// queued on this same handler, so the size rows change only after this method returns.
		CalcSizeThread calcThread = new CalcSizeThread();

		calcThread.start();

		try {

			calcThread.join();

		} catch (Exception e) {

		}

		// The dialog opened by an earlier step, through S3 and S5 or through the repair branch,
		// stays up until here.
		closeProgressDialog();

		// The new location is saved only after the data has been moved or kept.
		RegData.save(this);

		Toast.makeText(SettingActivity.this,
				getString(R.string.IDS_DS_MOVE_DATA_SUCCESS), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * The first call creates the dialog with the given message; later calls only change the
	 * message, so consecutive steps share one dialog until closeProgressDialog.
	 */
	private void showProgressDialog(int idString) {

		if (mProgressDialog == null) {

			mProgressDialog = ProgressDialog.show(SettingActivity.this,
					getString(R.string.IDS_PROCESS),
					getString(idString));

		} else {

			mProgressDialog.setMessage(getString(idString));
		}
	}

	private String sizeToString(long size) {

		return RssUtils.sizeFormat(size);
	}

	/**
	 * Made with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the activity, the main thread; every summary update and every move step runs there,
	 * while the worker threads only send messages. Each bundle is read in full up front, and keys
	 * a message lacks give 0.
	 */
	Handler onMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int channelCount = msg.getData().getInt(KEY_CHANNEL_COUNT);
			int newsCount = msg.getData().getInt(KEY_NEWS_COUNT);
			int tagCount = msg.getData().getInt(KEY_TAG_COUNT);

			long totalSize = msg.getData().getLong(KEY_TOTAL_SIZE);
			long availableSize = msg.getData().getLong(KEY_AVAILABLE_SIZE);

			String strChannel = SettingActivity.this
					.getString(R.string.IDS_CHANNEL);
			String strNews = SettingActivity.this.getString(R.string.IDS_ITEM);
			String strTag = SettingActivity.this.getString(R.string.IDS_TAGS);

			switch (msg.what) {
			case ID_CONTENTS_RSS_CHANGE:
				Preference pref_rss = getPreferenceScreen().findPreference(
						ID_CONTENTS_RSS);

				if (pref_rss != null) {

					// With 3 tags, 12 channels and 480 items the summary is 3, the IDS_TAGS text,
					// 12, the IDS_CHANNEL text, 480 and the IDS_ITEM text, joined as ' , ' pairs;
					// the null check covers a row absent from the screen.
					pref_rss.setSummary(String.format("%d %s , %d %s , %d %s",
							tagCount, strTag, channelCount, strChannel,
							newsCount, strNews));
				}

				break;

			case ID_CONTENTS_PODCAST_CHANGE:
				Preference pref_podcast = getPreferenceScreen().findPreference(
						ID_CONTENTS_PODCAST);

				if (pref_podcast != null) {

					pref_podcast.setSummary(String.format(
							"%d %s , %d %s , %d %s", tagCount, strTag,
							channelCount, strChannel, newsCount, strNews));
				}

				break;

			case ID_CONTENTS_WATCH_CHANGE:
				Preference pref_watch = getPreferenceScreen().findPreference(
						ID_CONTENTS_WATCH);

				if (pref_watch != null) {

					pref_watch.setSummary(String.format(
							"%d %s , %d %s , %d %s", tagCount, strTag,
							channelCount, strChannel, newsCount, strNews));
				}

				break;

			case ID_CONTENTS_PLAYLIST_CHANGE:
				Preference pref_playlist = getPreferenceScreen()
						.findPreference(ID_CONTENTS_PLAYLIST);

				if (pref_playlist != null) {

					pref_playlist.setSummary(String.format(
							"%d %s , %d %s , %d %s", tagCount, strTag,
							channelCount, strChannel, newsCount, strNews));
				}

				break;

			case ID_CONTENTS_LIBRARY_CHANGE:
				Preference pref_library = getPreferenceScreen()
						.findPreference(ID_CONTENTS_LIBRARY);

				if (pref_library != null) {

					// The library row leaves out the channel count and shows only tags and items.
					pref_library.setSummary(String.format("%d %s , %d %s",
							tagCount, strTag, newsCount, strNews));
				}

				break;

			case ID_DISK_SIZE:

				// Both rows are looked up without a null check, so these keys must stay in
				// createPreferenceHierarchy.
				getPreferenceScreen()
						.findPreference(ID_GENERAL_TOTAL_SIZE)
						.setSummary(
								String.format(
										"%s : %s",
										getString(R.string.IDS_DLG_SETTING_GENERAL_TOTAL_SPACE),
										sizeToString(totalSize)));
				getPreferenceScreen()
						.findPreference(ID_GENERAL_FREE_SIZE)
						.setSummary(
								String.format(
										"%s : %s",
										getString(R.string.IDS_DLG_SETTING_GENERAL_AVAILABLE_SPCAE),
										sizeToString(availableSize)));
				break;

			// Each move step runs here on the main thread, in the order set by the message the
			// previous step posted.
			case ID_MOVE_DATA_S1:
				moveData_s1();
				break;

			case ID_MOVE_DATA_S2:
				moveData_s2();
				break;

			case ID_MOVE_DATA_S3:
				moveData_s3();
				break;

			case ID_MOVE_DATA_S4:
				moveData_s4(msg.getData());
				break;

			case ID_MOVE_DATA_S5:
				moveData_s5();
				break;

			case ID_MOVE_DATA_S6:
				moveData_s6();
				break;

			case ID_MOVE_DATA_S7:
				moveData_s7();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Queries channel, item and tag totals from five services in turn, writing each into the
	 * shared service field, and posts one message per service as soon as its counts are ready, so
	 * the rows fill one after another. The takeService ids pair with message codes in order: 8
	 * with RSS, 16 with podcast, 32 with watch, 64 with playlist and 128 with library.
	 */
	private class CalcInfoThread extends Thread {
		@Override
		public void run() {

			service = ServiceAgent.getInstance().takeService(8);
			int channelCount = service.queryTotalChannelCountAction();
			int newsCount = service.queryTotalItemsCountAction();
			int tagCount = service.queryTotalTagCountAction();

			Bundle bundle = new Bundle();
			bundle.putInt(KEY_CHANNEL_COUNT, channelCount);
			bundle.putInt(KEY_NEWS_COUNT, newsCount);
			bundle.putInt(KEY_TAG_COUNT, tagCount);

			Message msg = new Message();
			msg.setData(bundle);
			msg.what = ID_CONTENTS_RSS_CHANGE;
			onMessageHandler.sendMessage(msg);

			service = ServiceAgent.getInstance().takeService(16);
			channelCount = service.queryTotalChannelCountAction();
			newsCount = service.queryTotalItemsCountAction();
			tagCount = service.queryTotalTagCountAction();

			bundle = new Bundle();
			bundle.putInt(KEY_CHANNEL_COUNT, channelCount);
			bundle.putInt(KEY_NEWS_COUNT, newsCount);
			bundle.putInt(KEY_TAG_COUNT, tagCount);

			msg = new Message();
			msg.setData(bundle);
			msg.what = ID_CONTENTS_PODCAST_CHANGE;
			onMessageHandler.sendMessage(msg);

			service = ServiceAgent.getInstance().takeService(32);
			channelCount = service.queryTotalChannelCountAction();
			newsCount = service.queryTotalItemsCountAction();
			tagCount = service.queryTotalTagCountAction();

			bundle = new Bundle();
			bundle.putInt(KEY_CHANNEL_COUNT, channelCount);
			bundle.putInt(KEY_NEWS_COUNT, newsCount);
			bundle.putInt(KEY_TAG_COUNT, tagCount);

			msg = new Message();
			msg.setData(bundle);
			msg.what = ID_CONTENTS_WATCH_CHANGE;
			onMessageHandler.sendMessage(msg);

			service = ServiceAgent.getInstance().takeService(64);
			channelCount = service.queryTotalChannelCountAction();
			newsCount = service.queryTotalItemsCountAction();
			tagCount = service.queryTotalTagCountAction();

			bundle = new Bundle();
			bundle.putInt(KEY_CHANNEL_COUNT, channelCount);
			bundle.putInt(KEY_NEWS_COUNT, newsCount);
			bundle.putInt(KEY_TAG_COUNT, tagCount);

			msg = new Message();
			msg.setData(bundle);
			msg.what = ID_CONTENTS_PLAYLIST_CHANGE;
			onMessageHandler.sendMessage(msg);

			service = ServiceAgent.getInstance().takeService(128);
			channelCount = service.queryTotalChannelCountAction();
			newsCount = service.queryTotalItemsCountAction();
			tagCount = service.queryTotalTagCountAction();

			bundle = new Bundle();
			bundle.putInt(KEY_CHANNEL_COUNT, channelCount);
			bundle.putInt(KEY_NEWS_COUNT, newsCount);
			bundle.putInt(KEY_TAG_COUNT, tagCount);

			msg = new Message();
			msg.setData(bundle);
			msg.what = ID_CONTENTS_LIBRARY_CHANGE;
			onMessageHandler.sendMessage(msg);
		}
	}

	/**
	 * Reads block counts for the file system holding RegData's base path through StatFs and posts
	 * total and free bytes. The message is sent from finally, with both sizes left at 0 when
	 * StatFs throws.
	 */
	private class CalcSizeThread extends Thread {
		@Override
		public void run() {

			long total = 0;
			long available = 0;

			try {

				StatFs fs = new StatFs(RegData.getInstance().getBasePath());

				int blockCount = fs.getBlockCount();
				int blockSize = fs.getBlockSize();
				int blockAvailable = fs.getAvailableBlocks();

				// Widen before multiplying: 2,000,000 blocks of 4096 bytes is 8,192,000,000, past
				// the int limit of 2,147,483,647.
				total = (long) blockCount * (long) blockSize;
				available = (long) blockAvailable * (long) blockSize;

			} catch (Exception ex) {

				// sizes stay zero when the path cannot be read

			} finally {

				Message msg = new Message();

				Bundle bundle = new Bundle();
				bundle.putLong(KEY_TOTAL_SIZE, total);
				bundle.putLong(KEY_AVAILABLE_SIZE, available);

				msg.setData(bundle);
				msg.what = ID_DISK_SIZE;

				onMessageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Initial instances; onResume replaces each with a new one before starting it, because a
	 * Thread object can be started only once.
	 */
	private CalcInfoThread calcInfoThread = new CalcInfoThread();
	private CalcSizeThread calcSizeThread = new CalcSizeThread();

	/**
	 * Builds the screen and records the display values that onKeyDown compares on back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen ps = createPreferenceHierarchy();
		setPreferenceScreen(ps);

		mOrgUseTab = RegData.getInstance().getUseTab();
		mOrgUseChannelImage = RegData.getInstance().getUseChannelImage();
		mOrgListFontSize = RegData.getInstance().getListFontSize();
		mOrgDisplayStyle = RegData.getInstance().getDisplayStyle();
	}

	/**
	 * Back finishes with RESULT_OK and four boolean extras telling the caller which display
	 * settings differ from the onCreate snapshot; ChangeUseTab is true after the tab setting was
	 * flipped once, and false after it was flipped and flipped back. Other keys get the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			Intent intent = getIntent();
			intent.putExtra("ChangeUseTab", RegData.getInstance().getUseTab() != mOrgUseTab);
			intent.putExtra("ChangeUseChannelImage", RegData.getInstance().getUseChannelImage() != mOrgUseChannelImage);
			intent.putExtra("ChangeListFontSize", RegData.getInstance().getListFontSize() != mOrgListFontSize);
			intent.putExtra("ChangeDisplayStyle", RegData.getInstance().getDisplayStyle() != mOrgDisplayStyle);
			setResult(RESULT_OK, intent);

			finish();
			return true;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Unregisters the listener, then waits for both worker threads, blocking the main thread until
	 * their queries end; the messages they posted are still handled afterwards.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		if (calcInfoThread.isAlive()) {
			try {
				calcInfoThread.join();
			} catch (Exception ex) {

			}
		}

		if (calcSizeThread.isAlive()) {
			try {
				calcSizeThread.join();
			} catch (Exception ex) {

			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		RegData pInst = RegData.getInstance();
		pInst.setCurrentContext(this);

		// After onPause joined both threads they have ended, so new instances are made here.
		if (calcInfoThread == null || !calcInfoThread.isAlive()) {
			calcInfoThread = new CalcInfoThread();
		}
		if (calcSizeThread == null || !calcSizeThread.isAlive()) {
			calcSizeThread = new CalcSizeThread();
		}

		// Started before the widgets are filled; their results reach the screen through
		// onMessageHandler.
		calcInfoThread.start();
		calcSizeThread.start();

		// Data store location
		ListPreference list = (ListPreference) getPreferenceScreen()
				.findPreference(ID_GENERAL_DATA_STORE_LOCATION);
		if (list != null) {
			// Writes the stored location into the list; the listener is registered only at the end
			// of this method, so this write starts no move.
			list.setValue(String.valueOf(pInst.getDataStoreLocation()));
		}

		// Display use channel image
		CheckBoxPreference check = (CheckBoxPreference) getPreferenceScreen()
				.findPreference(ID_DISPLAY_USE_CHANNEL_IMAGE);
		if (check != null) {
			check.setChecked(pInst.getUseChannelImage());
		}

		// Display use tab
		check = (CheckBoxPreference) getPreferenceScreen().findPreference(
				ID_DISPLAY_USE_TAB);
		if (check != null) {
			check.setChecked(pInst.getUseTab());
		}

		// Display style
		BgListPreference bgList = (BgListPreference) getPreferenceScreen()
				.findPreference(ID_DISPLAY_STYLE);
		if (bgList != null) {
			// The index goes into mSelectIndex, while the dialog itself preselects from RegData in
			// onBindDialogView.
			bgList.setValue(RegData.getInstance().getDisplayStyle());
			bgList.setSummary(getResources().getStringArray(
					R.array.IDR_DISPLAY_STYLE)[pInst.getDisplayStyle()]);
		}

		// Display use keep screen on
		check = (CheckBoxPreference) getPreferenceScreen().findPreference(
				ID_DISPLAY_USE_KEEP_SCREEN_ON);
		if (check != null) {
			check.setChecked(pInst.getKeepScreenOn());
		}

		// list font size
		list = (ListPreference) getPreferenceScreen().findPreference(
				ID_DISPLAY_LIST_FONT_SIZE);
		if (list != null) {
			// Font sizes are stored as entry indexes: a size of 2 selects and shows the third
			// entry.
			list.setValueIndex(RegData.getInstance().getListFontSize());
			list.setSummary(getResources().getStringArray(
					R.array.IDR_NEWS_FONT_SIZE)[pInst.getListFontSize()]);
		}

		// News font size
		list = (ListPreference) getPreferenceScreen().findPreference(
				ID_DISPLAY_BROWSER_FONT_SIZE);
		if (list != null) {
			list.setValueIndex(RegData.getInstance().getBrowserFontSize());
			list.setSummary(getResources().getStringArray(
					R.array.IDR_NEWS_FONT_SIZE)[pInst.getBrowserFontSize()]);
		}

		// Advance import default
		check = (CheckBoxPreference) getPreferenceScreen().findPreference(
				KEY_ADVANCE_IMPORT_DEFAULT);
		if (check != null) {
			check.setChecked(pInst.getAdvanceImportDefault());
		}

		// Enable extend function
		check = (CheckBoxPreference) getPreferenceScreen().findPreference(
				ID_DISPLAY_EXT_FUNCTION);
		if (check != null) {
			check.setChecked(pInst.getExtFunction());
		}

		// RSS auto clear
		check = (CheckBoxPreference) getPreferenceScreen().findPreference(
				ID_AUTO_CLEAR);
		if (check != null) {
			check.setChecked(pInst.getRssAutoClear());
		}

		// RSS auto clear retain count
		list = (ListPreference) getPreferenceScreen().findPreference(
				ID_AUTO_CLEAR_RETAIN_COUNT);
		if (list != null) {

			// findIndexOfValue gives -1 when the stored count is not one of the list's values;
			// then the third entry is chosen and its value is written back to RegData, so the two
			// agree before setValue below.
			if (list.findIndexOfValue(String.valueOf(pInst
					.getRssAutoClearRetainCount())) == -1) {

				list.setValueIndex(2);
				pInst.setRssAutoClearRetainCount(Integer.valueOf(list
						.getValue()));
			}

			// getEntry gives the label for the stored value, shown as 'count : label'.
			list.setValue(String.valueOf(pInst.getRssAutoClearRetainCount()));
			list.setSummary(String.format("%s : %s",
					getString(R.string.IDS_DLG_SETTING_COUNT),
					list.getEntry()));
		}

		// refresh news when start
		check = (CheckBoxPreference) getPreferenceScreen().findPreference(
				ID_AUTO_REFRESH_WHEN_START);
		if (check != null) {
			check.setChecked(pInst.getAutoRefreshWhenStart());
		}

		// refresh news when add
		check = (CheckBoxPreference) getPreferenceScreen().findPreference(
				ID_AUTO_REFRESH_WHEN_ADD);
		if (check != null) {
			check.setChecked(pInst.getAutoRefreshWhenAdd());
		}

		// DB compress this time
		check = (CheckBoxPreference) getPreferenceScreen().findPreference(
				ID_DB_REORGANIZE_THISTIME);
		if (check != null) {
			check.setChecked(pInst.isDBReorganizeThisTime());
		}

		// DB compress Auto
		list = (ListPreference) getPreferenceScreen().findPreference(
				ID_AUTO_DB_REORGANIZE);
		if (list != null) {

			// Same fallback as the retain count, using the second entry.
			if (list.findIndexOfValue(String.valueOf(pInst
					.getAutoDBReorganizeFrequency())) == -1) {

				list.setValueIndex(1);
				pInst.setAutoDBReorganizeFrequency(Integer.valueOf(list
						.getValue()));
			}

			list.setValue(String.valueOf(pInst.getAutoDBReorganizeFrequency()));
			list.setSummary(String.format("%s : %s",
					getString(R.string.IDS_DLG_SETTING_DB_COMPRESSING_FREQUENCY),
					list.getEntry().toString()));
		}

		// news read gesture
		check = (CheckBoxPreference) getPreferenceScreen().findPreference(
				ID_NEWS_READ_GESTURE);
		if (check != null) {
			check.setChecked(pInst.isGustureNewsEnable());
		}

		// news read shake
		check = (CheckBoxPreference) getPreferenceScreen().findPreference(
				ID_NEWS_READ_SHAKE);
		if (check != null) {
			check.setChecked(pInst.isShakeNewsEnbale());
		}

		// Registered last, so the writes above do not reach onSharedPreferenceChanged; onPause
		// removes it.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Copies each changed key back into RegData, reading it with a default used when the key is
	 * absent, and refreshes the list summaries. List values arrive as strings and are parsed, so
	 * '3' for a font size becomes index 3.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
			final String key) {

		RegData regData = RegData.getInstance();

		// A new store location is not stored directly: it is compared with RegData, confirmed in a
		// dialog and applied only through the move steps, with RegData changed at S7.
		if (key.equals(ID_GENERAL_DATA_STORE_LOCATION)) {
			if (inActionMode) {
				// Do nothing
			} else {
				final ListPreference list = (ListPreference) getPreferenceScreen()
						.findPreference(key);

				// Check if current data store location change
				int orgStoreLocation = regData.getDataStoreLocation();
				// The current location is the default, so a missing key reads as no change.
				int newStoreLocation = Integer.parseInt(sharedPreferences
						.getString(key,
								String.valueOf(regData.getDataStoreLocation())));

				// A write that sets the list back to the stored value also ends here.
				if (newStoreLocation == orgStoreLocation) {

					// Do nothing
					return;
				}

				String message = "";

				// The confirmation text follows the current location: at 1 the main-memory message
				// is used.
				if (regData.getDataStoreLocation() == 1) {
					message = getString(R.string.IDS_DS_MAIN_MOVE_DATA_CONFIRM);
				} else {
					message = getString(R.string.IDS_DS_EXTERNAL_MOVE_DATA_CONFIRM);
				}

				new AlertDialog.Builder(SettingActivity.this)
						.setTitle(message)
						.setPositiveButton(R.string.IDS_OK,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										RegData regData = RegData.getInstance();

										// Both paths are stored in fields before S1 is posted,
										// because the later steps read them from their worker
										// threads.
										sourceBasePath = regData.getBasePath();

										if (regData.getDataStoreLocation() == 1) {
											targetBasePath = regData
													.getBasePath();
										} else {
											targetBasePath = regData
													.getBasePath();
										}

										// The move starts through the handler, like every later
										// step.
										Message msg = new Message();
										msg.what = ID_MOVE_DATA_S1;
										onMessageHandler.sendMessage(msg);
									}
								})
						.setNegativeButton(R.string.IDS_CANCEL,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										// Puts the list back to the stored location under the same
										// guard the move steps use.
										inActionMode = true;

										list.setValue(String
												.valueOf(RegData.getInstance()
														.getDataStoreLocation()));

										inActionMode = false;

									}
								}).show();
			}
		}
		if (key.equals(ID_DISPLAY_USE_CHANNEL_IMAGE)) {
			regData.setUseChannelImage(sharedPreferences.getBoolean(key, false));
		}

		if (key.equals(ID_DISPLAY_USE_TAB)) {
			regData.setUseTab(sharedPreferences.getBoolean(key, true));
		}

		// Read as an int, unlike the string-valued lists; the summary index is the style just
		// stored.
		if (key.equals(ID_DISPLAY_STYLE)) {
			regData.setDisplayStyle(sharedPreferences.getInt(key, 0));
			BgListPreference bgList = (BgListPreference) getPreferenceScreen()
					.findPreference(key);
			bgList.setSummary(getResources().getStringArray(
					R.array.IDR_DISPLAY_STYLE)[regData.getDisplayStyle()]);
		}

		if (key.equals(ID_DISPLAY_USE_KEEP_SCREEN_ON)) {
			regData.setKeepScreenOn(sharedPreferences.getBoolean(key, true));
		}

		// Default '2' applies when the key is absent; the parsed number is both the stored size
		// and the index of the summary entry.
		if (key.equals(ID_DISPLAY_LIST_FONT_SIZE)) {
			regData.setListFontSize(Integer.parseInt(sharedPreferences.getString(
					key, "2")));
			ListPreference list = (ListPreference) getPreferenceScreen()
					.findPreference(key);
			list.setSummary(getResources().getStringArray(R.array.IDR_NEWS_FONT_SIZE)[regData
					.getListFontSize()]);
		}

		if (key.equals(ID_DISPLAY_BROWSER_FONT_SIZE)) {
			regData.setBrowserFontSize(Integer.parseInt(sharedPreferences.getString(
					key, "2")));
			ListPreference list = (ListPreference) getPreferenceScreen()
					.findPreference(key);
			list.setSummary(getResources().getStringArray(R.array.IDR_NEWS_FONT_SIZE)[regData
					.getBrowserFontSize()]);
		}

		if (key.equals(KEY_ADVANCE_IMPORT_DEFAULT)) {
			regData.setAdvanceImportDefault(sharedPreferences.getBoolean(key, false));
		}

		if (key.equals(ID_DISPLAY_EXT_FUNCTION)) {
			regData.setExtFunction(sharedPreferences.getBoolean(key, false));
		}

		if (key.equals(ID_AUTO_CLEAR)) {
			regData.setRssAutoClear(sharedPreferences.getBoolean(key, false));
		}

		// Default 50 when the key is absent; the summary shows the label of the chosen entry, as
		// in onResume.
		if (key.equals(ID_AUTO_CLEAR_RETAIN_COUNT)) {
			regData.setRssAutoClearRetainCount(Integer.parseInt(sharedPreferences
					.getString(key, "50")));

			ListPreference list = (ListPreference) getPreferenceScreen()
					.findPreference(key);

			if (list != null) {
				list.setSummary(String.format("%s : %s",
						getString(R.string.IDS_DLG_SETTING_COUNT),
						list.getEntry().toString()));
			}
		}

		if (key.equals(ID_AUTO_REFRESH_WHEN_START)) {
			regData.setAutoRefreshWhenStart(sharedPreferences.getBoolean(key, true));
		}

		if (key.equals(ID_AUTO_REFRESH_WHEN_ADD)) {
			regData.setAutoRefreshWhenAdd(sharedPreferences.getBoolean(key, false));
		}

		if (key.equals(ID_DB_REORGANIZE_THISTIME)) {
			regData.setDBReorganizeThisTime(sharedPreferences.getBoolean(key, false));
		}

		// Default 10 when the key is absent; the summary format matches the one onResume builds.
		if (key.equals(ID_AUTO_DB_REORGANIZE)) {
			regData.setAutoDBReorganizeFrequency(Integer
					.parseInt(sharedPreferences.getString(key, "10")));

			ListPreference list = (ListPreference) getPreferenceScreen()
					.findPreference(key);

			if (list != null) {
				list.setSummary(String.format("%s : %s",
						getString(R.string.IDS_DLG_SETTING_DB_COMPRESSING_FREQUENCY),
						list.getEntry().toString()));
			}
		}

		// news read gesture
		if (key.equals(ID_NEWS_READ_GESTURE)) {
			regData.setGustureNewsEnable(sharedPreferences.getBoolean(key, false));
		}

		// news read shake
		if (key.equals(ID_NEWS_READ_SHAKE)) {
			regData.setShakeNewsEnbale(sharedPreferences.getBoolean(key, false));
		}
	}

	/**
	 * Dialog preference whose layout holds a BgListView of display styles. It persists nothing
	 * itself: closing with OK hands the selected index to the change listener, which must be set
	 * beforehand, as createPreferenceHierarchy does.
	 */
	public class BgListPreference extends DialogPreference {

		/**
		 * Index set by setValue and returned by getValue; the dialog does not read it.
		 */
		int mSelectIndex;

		Context mContext;

		BgListView listView;

		public BgListPreference(Context context) {
			// Passes a null attribute set, since the preference is created in code.
			super(context, null);

			mContext = context;
		}

		public int getValue() {
			return mSelectIndex;
		}

		@Override
		protected void onBindDialogView(View view) {
			super.onBindDialogView(view);

			listView = (BgListView) view.findViewById(R.id.listview);
			// Preselects the style stored in RegData each time the dialog opens.
			listView.setSelectIndex(RegData.getInstance().getDisplayStyle());
		}

		@Override
		protected void onDialogClosed(boolean positiveResult) {

			// Only OK reports a choice; cancel leaves RegData and mSelectIndex unchanged. The
			// listener's result is not checked, and mSelectIndex is not updated here.
			if (positiveResult) {

				final OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
				listener.onPreferenceChange(this, listView.getSelectedIndex());
			}

			super.onDialogClosed(positiveResult);
		}

		/**
		 * Changes only the stored index; nothing is persisted and no listener is called.
		 */
		public void setValue(int value) {
			if (mSelectIndex != value) {

				mSelectIndex = value;

			}
		}
	}
}
