package com.talvetra.rssreader.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.talvetra.rssreader.SdCardDetectActivity;
import com.talvetra.rssreader.library.model.RegData;

/**
 * Watches the external storage while Main runs. When it goes away and the data is kept there,
 * SdCardDetectActivity is shown.
 */
public class SdCardDetectService extends Service {
	private BroadcastReceiver mReceiver;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// Register Broadcast Receiver
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (RegData.getInstance().getDataStoreLocation() == RegData.DS_EXTERNAL) {
					// One removal sends several of these broadcasts; SINGLE_TOP keeps it to one screen.
					Intent activityStart = new Intent(context, SdCardDetectActivity.class);
					activityStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(activityStart);
				}
			}
		};

		IntentFilter intfil = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
		intfil.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intfil.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI, so the filter matches them only with this scheme.
		intfil.addDataScheme("file");
		registerReceiver(mReceiver, intfil);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel receiver
		unregisterReceiver(mReceiver);

		super.onDestroy();
	}
}
