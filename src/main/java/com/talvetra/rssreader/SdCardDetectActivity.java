/*
 * Shows a non-cancelable dialog saying external storage was removed, and waits for the user or the
 * system to resolve it. Pressing Exit broadcasts "Exit_talveTra" so other activities can close,
 * then finishes. Meanwhile SdCardReceiver, registered in onCreate and unregistered in onDestroy,
 * finishes the activity as soon as a media-mounted broadcast arrives.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;

import com.talvetra.rssreader.library.model.RegData;

/**
 * SD card detect, if out it will receive message.
 * 
 * 
 */
public class SdCardDetectActivity extends BaseActivity {
	private SdCardReceiver mReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver must exist before registerReceiver below. It is kept in a field so that
		// onDestroy can unregister the same instance.
		mReceiver = new SdCardReceiver();
		(new AlertDialog.Builder(this)).setCancelable(false).setTitle(
				R.string.IDS_EXTERNAL_MEMORY_REMOVE).setMessage(
				R.string.IDS_DS_EXTERNAL_UNMOUNT_MESSAGE).setPositiveButton(R.string.IDS_EXIT,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/*
						 * Notify the other activities to close.
						 */
						sendBroadcast(new Intent("Exit_talveTra"));

						finish();
					}
				}).show();
		IntentFilter intfil = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file-scheme data URI, so without this scheme the filter would
		// never match ACTION_MEDIA_MOUNTED.
		intfil.addDataScheme("file");
		this.registerReceiver(mReceiver, intfil);	
	}

	@Override
	protected void onDestroy() {
		// Matches the registerReceiver call in onCreate. The receiver holds a reference to this
		// activity through its enclosing instance.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/*
	 * SDCard Exception Event.
	 */
	private void externalMemoryRemove() {
		// The dialog appears only when getDataStoreLocation returns 2. It uses RegData's current
		// context rather than this activity.
		if(RegData.getInstance().getDataStoreLocation() == 2) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(RegData.getInstance().getCurrentContext());
			dlg.setCancelable(false);
			dlg.setTitle(R.string.IDS_EXTERNAL_MEMORY_REMOVE);
			dlg.setItems(R.array.IDR_EXTERNAL_MEMORY_REMOVE_ACTION, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choice 0 shows the dialog again while the card is still not mounted. Choices
					// 1 and 2 both finish this activity.
					switch(which) {
				        case 0:
				    		if(!isSdCardMounted()) {
				    			externalMemoryRemove();
				    		}
							break;
				    	case 1:
				    		finish();
				    		break;
				    	case 2:
				    		finish();
				    		break;
					}
				}
			});
			dlg.show();
		}
	}
	
	/**
	 * Check whether the SD card is mounted.
	 * 
	 * @return True if the SD card is mounted, read-write or read-only.
	 */
	private boolean isSdCardMounted()
	{
	   String state = Environment.getExternalStorageState();
	   // Read-only media counts as mounted here, so only states such as removed or unmounted
	   // return false.
	   return Environment.MEDIA_MOUNTED.equals(state) || 
	   Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	
	/**
	 * SD card sate change receiver, it will receive the state by Broadcast.
	 *   
	 */
	public class SdCardReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the mounted action closes the activity. The filter above already limits
			// delivery to that action.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				SdCardDetectActivity.this.finish();
			}
		}
	}
}
