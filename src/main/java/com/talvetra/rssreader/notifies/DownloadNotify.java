/*
 * Download notification whose text puts the status before a dash and the file name, plus one
 * static Handler that turns download results into toasts and notifications. A finished download
 * toasts the file name and clears notification 0. An inaccessible file triggers
 * DownloadManager.cancelDownload, and only when that returns true does it replace notification 0
 * with a cancel warning and toast the reason. All UI calls use the context RegData holds when the
 * message arrives.
 */
package com.talvetra.rssreader.notifies;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talvetra.rssreader.DownloadReportActivity;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.utilities.filedownload.DownloadManager;
import com.talvetra.rssreader.library.utilities.filedownload.SiteFileFetch;

public class DownloadNotify extends AbstractNotifyObject {
	public static Handler downloadNotifyHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle bl = msg.getData();
			switch (msg.what) {
			case SiteFileFetch.DONE: // download finished
				Toast.makeText(RegData.getInstance().getCurrentContext(),
						bl.getString(DownloadManager.DOWNLOAD_FILENAME) + " " + RegData.getInstance().getCurrentContext().getResources().getString(R.string.IDS_DLG_FILE_HAS_DONE),
						Toast.LENGTH_LONG).show();

				NotificationManager m = (NotificationManager) RegData.getInstance().getCurrentContext().getSystemService(Context.NOTIFICATION_SERVICE);
				m.cancel(0);
				
				break;
				
			case SiteFileFetch.FILE_IS_NOT_ACCESS: // file not accessible: cancel
				// Unlike the done case, the file name here comes from msg.obj rather than from the
				// bundle.
				String fileName = msg.obj.toString();
				boolean result = DownloadManager.getInstance().cancelDownload();
				
				if (result == true) {
					NotificationManager myNM = (NotificationManager) RegData.getInstance().getCurrentContext().getSystemService(Context.NOTIFICATION_SERVICE);
					// Id 0 matches the default mNotifyId, so this removes a download notification
					// posted without setNotifyId before the warning is shown under that same id.
					myNM.cancel(0);

					/* Warning Notification */
					Bundle myData = new Bundle();
					myData.putString(DownloadManager.DOWNLOAD_FILENAME, fileName);
					myData.putString(DownloadManager.DOWNLOAD_STATUS, RegData.getInstance().getCurrentContext().getString(R.string.IDS_DLG_FILE_IS_NOT_ACCESS) + " " + RegData.getInstance().getCurrentContext().getString(R.string.IDS_FILE_STATUS_CANCELED));
					DownloadNotify dlNotify = new DownloadNotify(RegData.getInstance().getCurrentContext(), DownloadReportActivity.class, 
							myData, "talveTra", R.drawable.cancel);
					dlNotify.executeNotify();
					
			        Toast.makeText(RegData.getInstance().getCurrentContext(),	RegData.getInstance().getCurrentContext().getResources().getString(R.string.IDS_FILE_STATUS_CANCELED) + 
			        		"(" + RegData.getInstance().getCurrentContext().getResources().getString(R.string.IDS_DLG_FILE_IS_NOT_ACCESS) + ")",
							Toast.LENGTH_SHORT).show();
				}
				
				break;
			}
		}
	};
	
	private String fileName = "";
	
	public DownloadNotify(Context context, Class<?> cls,
			Bundle data, String title, int iconID) {
		super(context, cls, data, title, iconID);
	}

	@Override
	protected String getText() {
		// The fileName field is overwritten on every call.
		fileName = mData.getString(DownloadManager.DOWNLOAD_FILENAME);
		String result = mData.getString(DownloadManager.DOWNLOAD_STATUS);

		// For status "Canceled" and file "a.zip" this yields "Canceled - a.zip".
		return (result + " - " + fileName);
	}
	
	@Override
	protected void intentSetting(Intent intent) {
	}
}
