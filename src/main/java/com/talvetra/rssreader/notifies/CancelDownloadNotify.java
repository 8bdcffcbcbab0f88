/*
 * Notification whose text is the file name, two spaces, then the status, both read from the data
 * bundle under DownloadManager keys; the click Intent is left unchanged.
 */
package com.talvetra.rssreader.notifies;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvetra.rssreader.library.utilities.filedownload.DownloadManager;

public class CancelDownloadNotify extends AbstractNotifyObject {
	private String fileName = "";

	public CancelDownloadNotify(Context context, Class<?> cls,
			Bundle data, String title, int iconID) {
		super(context, cls, data, title, iconID);
	}

	@Override
	protected String getText() {
		fileName = mData.getString(DownloadManager.DOWNLOAD_FILENAME);
		String result = mData.getString(DownloadManager.DOWNLOAD_STATUS);
		
		// A missing key shows up as "null" in the text.
		return (fileName + "  " + result);
	}
	
	@Override
	protected void intentSetting(Intent intent) {
	}
}
