/*
 * Background service that coordinates a file-based sync handshake through broadcasts. A single
 * receiver is registered in onCreate for three actions and unregistered in onDestroy. Sync_Request
 * reads status.syn from RegData's temp path into a sync id and version, then renames it to
 * status.resp. SyncStart clears status.resp and opens SyncDataActivity with the stored version,
 * and SyncSetup toggles whether requests are accepted. The syncable flag is mirrored in RegData so
 * other components see it; it is set on create and cleared on destroy.
 */
package com.talvetra.rssreader.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.talvetra.rssreader.SyncDataActivity;
import com.talvetra.rssreader.library.model.RegData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class SyncService extends Service {
	private Handler syncHandler = new Handler();
	private BroadcastReceiver mReceiver;
	
	private int mMajorVer = 0;
	private int mMinorVer = 0;
	private int mSyncId = 0;
	private int mRetryCount = 0;
	private boolean mSyncable = true;

	/**
	 * Each run reschedules itself one second later; onDestroy removes any pending run.
	 */
	private Runnable mTask = new Runnable() {
		public void run() {
			syncHandler.postDelayed(mTask, 1000);
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		RegData.getInstance().setSyncable(true);
		mSyncable = true;
		
		// Register Broadcast Receiver
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("SyncStart")) {
					// If get Start Signal, then Invoke SyncDataActivity.
					String resultPath = RegData.getInstance().getTempPath() + "/status.resp";
					File resFile = new File(resultPath);
					if (resFile.exists() == true) {
						resFile.delete();
					}
					
					// Pass the sync version to the activity
					Intent activityStart = new Intent(context, SyncDataActivity.class);
					activityStart.putExtra("SyncMajor", mMajorVer);
					activityStart.putExtra("SyncMinor", mMinorVer);
					activityStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(activityStart);
				} else if (intent.getAction().equals("Sync_Request")) {
					// Sync Receiver
					if (RegData.getInstance().isSyncable() != true) {
						// Reject the request only on the first of every 10 retries
						if (mRetryCount == 0) {
							Intent broadCast = new Intent("SyncReject");
							SyncService.this.sendBroadcast(broadCast);
						}
						
						mRetryCount = (mRetryCount + 1) % 10;
					} else {
						// Version and id are reset so that a missing status.syn leaves version 0.0
						// for the next SyncStart.
						mMajorVer = 0;
						mMinorVer = 0;
						mSyncId = 0;
						
						String resultPath = RegData.getInstance().getTempPath() + "/status_ver_vaild.resp";
						File resFile = new File(resultPath);
						if (resFile.exists() == true) {
							resFile.delete();
						}

						// SyncRequest File Check
						File inFile = new File(RegData.getInstance().getTempPath() + "/status.syn");
						if (inFile.exists() == true) {
							setSyncVersion(inFile);
							
							String outResPath = RegData.getInstance().getTempPath() + "/status.resp";
							File outFile = new File(outResPath);
							if (outFile.exists() == true) {
								outFile.delete();
							}
							
							// Renaming turns the request file into the response file; any old
							// status.resp is deleted first because a rename onto an existing file
							// may not replace it.
							inFile.renameTo(outFile);
						}
					}
				} else if (intent.getAction().equals("SyncSetup")) {
					// A SyncSetup without the extra re-enables sync.
					boolean syncFlag = intent.getBooleanExtra("Syncable", true);
					mSyncable = syncFlag;
					
					RegData.getInstance().setSyncable(syncFlag);
				} else {
					// Sync Sender
					SyncService.this.sendBroadcast(intent);
				}
			}
		};

		registerReceiver(mReceiver, new IntentFilter("SyncStart"));
		registerReceiver(mReceiver, new IntentFilter("Sync_Request"));
		registerReceiver(mReceiver, new IntentFilter("SyncSetup"));
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		RegData.getInstance().setSyncable(false);
		mSyncable = false;

		// Cancel receiver
		syncHandler.removeCallbacks(mTask);
		unregisterReceiver(mReceiver);

		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	/**
	 * Parses the first line of the file as "id,major.minor". "7,3.2" gives id 7 and version 3.2,
	 * while "7" alone or "7,3.2,1" gives id 7 and the default 2.1. An empty file, a non-numeric
	 * field or a version without a dot such as "7,3" is caught and printed, keeping whatever
	 * fields were set before the failure.
	 */
	protected void setSyncVersion (File file) {
		FileReader freader = null;
		
		try {
			freader = new FileReader(file);
			
			BufferedReader breader = new BufferedReader(freader);
			
			String tempStr = breader.readLine().trim();
			String[] values = tempStr.split(",");
			
			// save Sync id
			mSyncId = Integer.valueOf(values[0]);
			
			if ((values.length) == 2) {
				String[] tmp = values[1].split("\\.");
				
				int major = Integer.valueOf(tmp[0]);
				int minor = Integer.valueOf(tmp[1]);

				mMajorVer = major;
				mMinorVer = minor;
			} else {
				// Default sync version 2.1
				mMajorVer = 2;
				mMinorVer = 1;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			if (freader != null) {
				try {
					freader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
