/*
 * Runs the startup screen: it loads a per-device data file, uses its activation and trial state to
 * decide which of the Exit, Trial and Register buttons to show or whether to start on its own,
 * then prepares the database on a background thread before opening the main screen. Control moves
 * mostly through messages posted to onMessageHandler. ID_START calls startProgram, which either
 * routes through createDbFile (posting ID_CREATE_DB or ID_SHOW_MOUNT_DIALOG) or starts mThread
 * directly. StartupThread posts ID_START_ACT when done, which closes the progress dialog and
 * launches FirstUseActivity or Main. The static mThread and isInitial are shared across instances,
 * and a Thread can be started only once.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.talvetra.library.database.controller.DBAgent;
import com.talvetra.rssreader.library.datafile.talveTraDataFile;
import com.talvetra.rssreader.library.ebook.epub.epubUtils;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.network.UpdaterCheck;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.view.StartupLogo;

import java.io.File;

public class StartupActivity extends BaseActivity {

	/**
	 * One int space serves three roles: request codes, result codes returned by RegisterActivity,
	 * and handler message codes. ID_START and ID_EXIT each play more than one role.
	 */
	private static final int ID_EXIT = 3;
	private static final int ID_REGISTER = 4;
	private static final int ID_START = 5;
	private static final int ID_START_ACT = 6;
	private static final int ID_DAT_FILE_ERROR = 7;
	private static final int ID_FIRST_USE = 8;
	private static final int ID_SHOW_MOUNT_DIALOG = 9;
	private static final int ID_CREATE_DB = 10;
	private static final int ID_Activated = 11;
	
	/**
	 * Passed to showProgressDialog to pick which message the progress dialog shows.
	 */
	private static final int CREATE_DATABASE = 0;
	private static final int CHECK_DATABASE = 1;
	
	/**
	 * Static, replaced in each onCreate and set to null in onDestroy. A second start() on the same
	 * thread throws IllegalThreadStateException, so callers either catch it or check isInitial and
	 * isAlive first.
	 */
	private static StartupThread mThread = null;
	/**
	 * Set by StartupThread once the database work is done, and reset in onDestroy so a new
	 * instance starts over.
	 */
	private static boolean isInitial = false;

	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Once true, Back no longer asks for exit confirmation.
	 */
	private boolean mIsStart = false;

	private View.OnClickListener OnBtnExitClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
	}

	private View.OnClickListener OnBtnRegisterClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(StartupActivity.this, RegisterActivity.class);
				startActivityForResult(intent, ID_REGISTER);
			}
		};
	}

	private View.OnClickListener OnBtnTrialClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// Trial start: the buttons are hidden, then a short thread waits 250 ms off the UI
				// thread and posts ID_START. The post sits in finally, so it is still sent if the
				// sleep is interrupted.
				mIsStart = true;
				changeButtonEnabled(false);

				new Thread() {

					@Override
					public void run() {
						try {
							sleep(250);
						} catch (Exception e) {
						} finally {
							Message message = onMessageHandler.obtainMessage(ID_START, null);
							onMessageHandler.sendMessage(message);
						}
					}

				}.start();
			}
		};
	}
	
	private void changeButtonEnabled(boolean enable) {
		// Disabled icons are drawn at 100 of 255 alpha.
		int alpha = enable ? 255 : 100;
		
		Button Button_Trial = (Button) findViewById(R.id.Button_Trial);
		Button_Trial.setEnabled(enable);
		Drawable drawable_trial = getResources().getDrawable(R.drawable.icon);
		// setCompoundDrawables draws using the drawable's own bounds, so these must be set first
		// or the icon will not show.
		drawable_trial.setBounds(RegData.getInstance().getButtonIconSize(this));
		drawable_trial.setAlpha(alpha);
		Button_Trial.setCompoundDrawables(drawable_trial, null, null, null);	
		
		// A button already set to GONE stays GONE when re-enabled, so buttons hidden for a given
		// registration state are not brought back.
		if (!enable)
			Button_Trial.setVisibility(View.INVISIBLE);
		else if (Button_Trial.getVisibility() != View.GONE)
			Button_Trial.setVisibility(View.VISIBLE);
		
		Button Button_Register = (Button) findViewById(R.id.Button_Register);
		Button_Register.setEnabled(enable);
		Drawable drawable_register = getResources().getDrawable(R.drawable.edit);	
		drawable_register.setBounds(RegData.getInstance().getButtonIconSize(this));
		drawable_register.setAlpha(alpha);
		Button_Register.setCompoundDrawables(drawable_register, null, null, null);	
		
		if (!enable)
			Button_Register.setVisibility(View.INVISIBLE);
		else if (Button_Register.getVisibility() != View.GONE)
			Button_Register.setVisibility(View.VISIBLE);
	}
	
	/* Initialises and upgrades the database, then asks the UI to start the program */
	private class StartupThread extends Thread {
		/**
		 * Runs off the UI thread. It posts ID_START_ACT only after both initial() and upgrade()
		 * have returned, so the next screen never opens against a database that is still being set
		 * up.
		 */
		public void run() {
			DBAgent.getInstance().initial();
			DBAgent.getInstance().upgrade();
			
			isInitial = true;
			
			Message message = new Message();
			message.what = ID_START_ACT;
			onMessageHandler.sendMessage(message);
		}
	}

	/*******************/
	/*UI-eventhandler*/
	/*******************/
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ID_REGISTER:
			// These resultCode values come from RegisterActivity and are compared against this
			// class's own constants.
			if (resultCode == ID_START)
				startProgram();
			else if (resultCode == ID_EXIT)
				finish();
			else if (resultCode == ID_Activated) {
				// Registration just succeeded, so the screen is set up the same way as the
				// activated path in onCreate before starting.
				StartupLogo logo = (StartupLogo) findViewById(R.id.startupLogo);
				Button Button_Exit = (Button) findViewById(R.id.Button_Exit);
				Button Button_Trial = (Button) findViewById(R.id.Button_Trial);
				Button Button_Register = (Button) findViewById(R.id.Button_Register);

				logo.setShowTrialDay(false);
				Button_Exit.setVisibility(View.GONE);
				Button_Trial.setVisibility(View.GONE);
				Button_Register.setVisibility(View.GONE);

				startProgram();
			}
			break;
		case ID_EXIT:
			// ID_EXIT is the request code Main is launched with, so this cleanup runs whatever
			// result Main returns. RegData is saved before its instance is released.
			epubUtils.deleteTempEbookPath();
			RegData.save(this);
			RegData.releaseInstance();
			finish();
			break;
		case ID_FIRST_USE:
			// Returning from FirstUseActivity opens Main through a message delayed by 100 ms
			// rather than directly.
			Message message = new Message();
			message.what = ID_FIRST_USE;
			onMessageHandler.sendMessageDelayed(message, 100);
			break;
		default:
			break;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, 1, R.layout.startup);

		// A fresh thread is created on each create, so this instance never holds a thread an
		// earlier instance already started.
		mThread = new StartupThread();
		

		Button Button_Exit = (Button) findViewById(R.id.Button_Exit);
		Button_Exit.setOnClickListener(OnBtnExitClick());
		Drawable drawable_exit = getResources().getDrawable(R.drawable.cancel);
		drawable_exit.setBounds(RegData.getInstance().getButtonIconSize(this));
		Button_Exit.setCompoundDrawables(drawable_exit, null, null, null);

		Button Button_Trial = (Button) findViewById(R.id.Button_Trial);
		Button_Trial.setOnClickListener(OnBtnTrialClick());

		Button Button_Register = (Button) findViewById(R.id.Button_Register);
		Button_Register.setOnClickListener(OnBtnRegisterClick());

		UpdaterCheck.init();
		// RegData must be initialised before its IMEI is handed to the data file.
		RegData.getInstance().init();

		talveTraDataFile dat = new talveTraDataFile();
		dat.setIMEI(RegData.getInstance(this).getIMEI());

		// Load returns 0 for success and 4096 for a file that must be created. Any other value is
		// handled as an error.
		int rtnValue = dat.Load();
		
		boolean hasError = true;
		
		// 4096: the dat file has to be created
		if(rtnValue == 4096) {
			dat.Save();
			// Save's return value is not read here; rtnValue becomes 0 either way.
			rtnValue = 0;
		}
		
		if (rtnValue == 0)
			hasError = false;		
		
		StartupLogo logo = (StartupLogo) findViewById(R.id.startupLogo);
		if (hasError == false) {
			// RegData is loaded from storage only after the data file loaded without error.
			RegData.load(this);

			if(RegData.getInstance().getDataFile().getIsActivated()) {
				// Activated: every button is hidden and ID_START is posted after 1500 ms, so the
				// logo stays visible meanwhile.
				logo.setShowTrialDay(false);
				
				Button_Exit.setVisibility(View.GONE);
				Button_Trial.setVisibility(View.GONE);
				Button_Register.setVisibility(View.GONE);
				
				mIsStart = true;
				Message message = onMessageHandler.obtainMessage(ID_START);
				onMessageHandler.sendMessageDelayed(message, 1500);
				
			} else {
				logo.setTrialDay(RegData.getInstance().getTrialDay());

				// Example: useCount 3 and trialDay 10 start automatically after 1.5 s, while
				// trialDay 5 or a first run shows the Trial and Register buttons. A trialDay of 0
				// hides Trial (GONE survives changeButtonEnabled) and keeps Exit visible.
				if (RegData.getInstance().getTrialDay() != 0) {
					Button_Exit.setVisibility(View.GONE);

					if (RegData.getInstance().getUseCount() != 0
							&& RegData.getInstance().getTrialDay() > 7) {
						logo.setShowTrialDay(false);

						changeButtonEnabled(false);
						
						mIsStart = true;
						Message message = onMessageHandler.obtainMessage(ID_START);
						onMessageHandler.sendMessageDelayed(message, 1500);
					} else {
						changeButtonEnabled(true);					
					}
				} else {
					Button_Trial.setVisibility(View.GONE);
					changeButtonEnabled(true);
				}
			}
		} else {
			// Data-file error: Exit is hidden and the recreate prompt is posted to run after
			// onCreate returns.
			logo.setTrialDay(RegData.getInstance().getTrialDay());
			changeButtonEnabled(true);

			Button_Exit.setVisibility(View.GONE);

			Message message = new Message();
			message.what = ID_DAT_FILE_ERROR;
			onMessageHandler.sendMessage(message);
		}

		// The temp directory is created on every launch if it is missing.
		String strPath = RegData.getInstance().getTempPath();
		File dir = new File(strPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
	
	protected void onDestroy() {
		// Clears the static state so the next instance does not see this run's thread or
		// initialised flag.
		mThread = null;
		StartupActivity.isInitial = false;
		StartupLogo logo = (StartupLogo) findViewById(R.id.startupLogo);
				
		logo.release();
		
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed. The exit prompt appears only before startup has begun.
			if (!mIsStart) {
				new AlertDialog.Builder(StartupActivity.this)
						.setTitle(R.string.IDS_EXIT_CONFIRM)
						.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						})
						.setNegativeButton(R.string.IDS_CANCEL, null)
						.show();
			}
			returnValue = true;
		}
		else {
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}
	
	Handler onMessageHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case ID_START:
				startProgram();
				break;
			case ID_START_ACT:
				// The dialog is dismissed before the next activity is launched.
				closeProgressDialog();
				startProgramAct();
				break;
			case ID_DAT_FILE_ERROR:
				new AlertDialog.Builder(StartupActivity.this)
					.setTitle(R.string.IDS_RECREATE_DATFILE_CONFIRM)
					.setPositiveButton(R.string.IDS_YES,
						new 	DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								talveTraDataFile dat = new talveTraDataFile();
								String strShowMessage = "";

								dat.setIMEI(RegData.getInstance(StartupActivity.this).getIMEI());
								
								// A Save result of 0 counts as success. RegData is reloaded
								// whether or not the save worked.
								if (dat.Save() == 0) {
									strShowMessage = getString(R.string.IDS_RECREATE_DATFILE_SUCCESS);
								} else {
									strShowMessage = getString(R.string.IDS_RECREATE_DATFILE_FAILED);
								}
								
								Toast.makeText(StartupActivity.this, strShowMessage, Toast.LENGTH_LONG).show();
								RegData.load(StartupActivity.this);
							}
						}
					).setNegativeButton(R.string.IDS_NO,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							}		
					).show();
				break;
			case ID_FIRST_USE:
				// Main is started with the ID_EXIT request code so its return runs the cleanup in
				// onActivityResult. This screen is hidden, not finished.
				Intent intent = new Intent(StartupActivity.this, Main.class);
				startActivityForResult(intent, ID_EXIT);
				setVisible(false);
				break;
			case ID_SHOW_MOUNT_DIALOG:
				showMountMessage();
				break;
			case ID_CREATE_DB:
				// Data-store location 0 checks the base path for existing files. If counting
				// throws, fileCount stays 0 and a new database is created.
				if (RegData.getInstance().getDataStoreLocation() == 0) {
					long fileCount = 0;
					try {
						fileCount = FileUtils.getFileCount(new File(RegData.getInstance().getBasePath()));
					} catch (Exception _se) {
					}
					
					if (fileCount == 0) {
						showProgressDialog(CREATE_DATABASE);
						mThread.start();							
					} else {
						try {
							LayoutInflater inflater = LayoutInflater.from(StartupActivity.this);
							View ConfigView = inflater.inflate(R.layout.data_exists_action_choose, null);
								  
							final RadioButton rb1 = (RadioButton) ConfigView.findViewById(R.id.RadioButton1);
							final RadioButton rb2 = (RadioButton) ConfigView.findViewById(R.id.RadioButton2);
								  
							rb1.setText(R.string.IDS_DS_EXTERNAL_DATA_KEEP);
							rb2.setText(R.string.IDS_DS_EXTERNAL_DATA_CREATE); 
	
							new AlertDialog.Builder(StartupActivity.this)
								  .setCancelable(false)
									.setView(ConfigView)
									.setTitle(R.string.IDS_DS_EXTERNAL_DATA_EXISTS_ACTION_CHOOSE)
									.setPositiveButton(R.string.IDS_OK,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										if (rb2.isChecked()) {
											showProgressDialog(CREATE_DATABASE);
											// A local copy keeps the background thread on this
											// thread object even if mThread is replaced or nulled
											// later. The directory is deleted off the UI thread
											// before startup begins.
											final StartupThread startupThread = mThread;
											new Thread() {
												public void run() {
													FileUtils.deleteDir(new File(RegData.getInstance().getBasePath()));
													startupThread.start();	
												}
											}.start();
										} else {
											showProgressDialog(CHECK_DATABASE);
											mThread.start();							
										}
									}
								}).show();									
						} catch (Exception e) {
						}
					}
				} else {
					// The isInitial and isAlive checks keep a repeated ID_CREATE_DB from starting
					// the same thread twice.
					showProgressDialog(CREATE_DATABASE);
					
					if (!isInitial) {
						if (!mThread.isAlive()) {
							mThread.start();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Without the SD flag this leads to the mount dialog, which keeps asking until the flag is set
	 * and then posts ID_CREATE_DB.
	 */
	private void createDbFile() {
		Message message = new Message();
		
		if (RegData.getInstance().getHasSD()) {
			message.what = ID_CREATE_DB;
		} else {
			message.what = ID_SHOW_MOUNT_DIALOG;
		}
		
		onMessageHandler.sendMessage(message);		
	}
	
	/**
	 * Returns false only when the SD flag is set and free space is under 3*1024*1024 = 3,145,728
	 * bytes. If the size lookup throws, AvailableSize stays 0 and space counts as insufficient.
	 * Without SD it posts the mount dialog and returns true.
	 */
	private boolean haveAvailableSize() {
		long   AvailableSize = 0;
		boolean isSufficient = true;
		Message message = new Message();
		RegData reg = RegData.getInstance();
		
		if (RegData.getInstance().getHasSD()) {
			try {
				AvailableSize = FileUtils.getAvailableSize(reg.getBasePath());
			} catch (Exception _se) {
			}
					
			if (AvailableSize < 3*1024*1024) {
				isSufficient = false;					
			}
		} else {
			message.what = ID_SHOW_MOUNT_DIALOG;
			onMessageHandler.sendMessage(message);				
		}
		return isSufficient;
	}
	
	private void showMountMessage() {
		new AlertDialog.Builder(StartupActivity.this)
			.setCancelable(false)
			.setTitle(R.string.IDS_DS_EXTERNAL_UNMOUNT_MESSAGE)
			.setPositiveButton(R.string.IDS_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK re-posts ID_SHOW_MOUNT_DIALOG while the SD flag is still unset, so
						// the dialog repeats until the flag is set or the user cancels.
						Message message = new Message();
						if (!RegData.getInstance().getHasSD()) {
							message.what = ID_SHOW_MOUNT_DIALOG;
						} else {
							message.what = ID_CREATE_DB;
						}
						onMessageHandler.sendMessage(message);		
					}
			}).setNegativeButton(R.string.IDS_CANCEL,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					}).show();		
	}
	
	private void showProgressDialog(int nType) {
		int ID_MESSAGE = 0;
		
		if (nType == CREATE_DATABASE) {
			ID_MESSAGE = R.string.IDS_PROCESS_CREATE_DATABASE; 
		} else {
			ID_MESSAGE = R.string.IDS_PROCESS_CHECK_DATABASE;
		}
		// Kept in a field so closeProgressDialog can dismiss it when ID_START_ACT arrives.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.IDS_PROCESS), getString(ID_MESSAGE));
	}
	
	private void startProgram() {
		mIsStart = true;
		// Counted on every start. onCreate's automatic start requires a nonzero count once RegData
		// has been saved and loaded again.
		RegData.getInstance().incUseCount();						

		// Location 0 always goes through createDbFile. Other locations do so only when the
		// database is missing or the SD flag is unset.
		if (RegData.getInstance().getDataStoreLocation() == 0) {
			createDbFile();
		} else {
			if (!RegData.getInstance().getDbExists() || !RegData.getInstance().getHasSD()) {
				createDbFile();								
			} else {
				if (!haveAvailableSize()) {
					// When space is low, the user can still continue, which starts the thread, or
					// cancel, which finishes the activity.
					new AlertDialog.Builder(StartupActivity.this)
						.setCancelable(false)
						.setTitle(R.string.IDS_DS_AVAILABLESIZE_MESSAGE)
						.setPositiveButton(R.string.IDS_OK,
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									// Wrapped in try because the thread may already have been
									// started.
									mThread.start();
								} catch (Exception _se) {
								}
							}
						}).setNegativeButton(R.string.IDS_CANCEL,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which)
									{
										finish();
									}
								}).show();
				} else {
					try {
						mThread.start();
					} catch (Exception _se) {
					}
				}
			}
		}						
	}
	
	private void startProgramAct() {
		mIsStart = true;		
		RegData.save(this);
		
		// Called on the UI thread. Because ID_START_ACT is the thread's last action, join waits
		// only for run() to return.
		waitForStartupThread();
		
		// The import-channel flag sends the user through FirstUseActivity first. Its return
		// (ID_FIRST_USE) then leads to Main.
		if (RegData.getInstance().getShowImportChannel()) {
			Intent intent = new Intent(this, FirstUseActivity.class);
			startActivityForResult(intent, ID_FIRST_USE);
		} else {
			Intent intent = new Intent(this, Main.class);
			startActivityForResult(intent, ID_EXIT);
			setVisible(false);
		}
	}
	
	private void waitForStartupThread() {
		try {
			mThread.join();
		} catch (Exception _se) {
		}	
	}

}
