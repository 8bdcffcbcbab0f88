/*
 * Serves as a start-up activity with no UI of its own. It opens MainTabActivity for a result,
 * starts the sync and SD-card services, gives the notification manager to the task agent and turns
 * syncing on. Any result from the tab activity ends Main, and onDestroy then stops both services.
 */
package com.talvetra.rssreader;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.services.SdCardDetectService;
import com.talvetra.rssreader.services.SyncService;

public class Main extends BaseActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);// no ui
		
		
		// start main
		Intent intent = new Intent(Main.this, MainTabActivity.class);
		startActivityForResult(intent, 0);

			// start service
			Intent syncService = new Intent(Main.this, SyncService.class);
			// The same flag is set on both service intents before they are started.
			syncService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(syncService);

			// start service
			Intent sdCardService = new Intent(Main.this, SdCardDetectService.class);
			sdCardService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(sdCardService);
		
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		MyTaskAgent.getInstance().setNotificationManager(nm); 
		
		//set syncable
		RegData.getInstance().setSyncable(true);
	}

	@Override
	public void onDestroy() {
			stopService(new Intent(Main.this, SyncService.class));
			stopService(new Intent(Main.this, SdCardDetectService.class));
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		// Registers this activity as the current context each time it resumes.
		RegData.getInstance().setCurrentContext(this);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		finish();
	}
}
