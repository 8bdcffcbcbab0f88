/*
 * Holds the views of one download row and a Handler that turns SiteFileFetch status messages into
 * progress updates.
 */
package com.talvetra.rssreader.library.utilities.filedownload;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadItemHolder{
	
	public ImageView icon;
	public TextView title;
	public TextView status;
	public ProgressBar bar;
	public TextView percentage;
	public SiteFileFetch fetch;
	
	/**
	 * Bound to the Looper of the thread that creates the holder, so updates run there; every
	 * message is ignored until fetch is set, and any view left null is skipped.
	 */
	public Handler statusHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(fetch==null) return;
			switch (msg.what) {
			case SiteFileFetch.DOWNLOADING: // downloading, arg1 holds the percentage
				int mRate = msg.arg1;
				if (bar != null)
					bar.setProgress(mRate);
				if (percentage != null) {
					percentage.setVisibility(View.VISIBLE);
					percentage.setText(mRate + "%");
				}
				break;
			case SiteFileFetch.DONE: // finished
				if (percentage != null) {
					percentage.setVisibility(View.VISIBLE);
					percentage.setText("100%");
				}
				break;
			}
		}
	}; 
}
