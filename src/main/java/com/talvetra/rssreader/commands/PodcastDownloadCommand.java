/*
 * Downloads a podcast enclosure to local storage through the shared DownloadManager, after a
 * series of guard checks. The checks are: a network connection exists, the same file is not
 * already downloading, and the file is not already complete. A stale ".info" side file is removed,
 * and when a completed file is found the item is marked preloaded and the user is offered a
 * re-download. If free space at the base path is enough, a single download is submitted and a
 * notification is posted. savePath and name are set by execute() and later read by the re-download
 * dialog.
 */
package com.talvetra.rssreader.commands;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.talvetra.rssreader.DownloadReportActivity;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.db.DBAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.filedownload.DownloadItem;
import com.talvetra.rssreader.library.utilities.filedownload.DownloadManager;
import com.talvetra.rssreader.library.utilities.filedownload.SiteFileFetch;
import com.talvetra.rssreader.library.utilities.filedownload.SiteInfoBean;
import com.talvetra.rssreader.notifies.DownloadNotify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PodcastDownloadCommand implements ICommand {
	
	private Context mContext = null;
	
	private RssNews mNews = null;
	
	private int mPosition = -1;
	
	private boolean success = false;
	
	private ArrayList<RssNews> mItems = null;
	
	/**
	 * Both fields are assigned in execute() and read back by showFileHasExistDialog(). That dialog
	 * is only shown after execute() has set them.
	 */
	private String savePath = "";
	
	private String name = "";

	public PodcastDownloadCommand(Context context, RssNews news, int position) {
		mContext = context;
		mNews = news;
		mPosition = position;
	}
	
	/**
	 * if there were not enough available in the Storage, 
	 * showAvaliableSpaceNotEnoughDialog will be called.
	 */
	private void showAvaliableSpaceNotEnoughDialog() {
		// tips the storage capacity
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.IDS_DS_NOT_ENOUGH_AVAILABLE_SIZE)
			.setMessage(R.string.IDS_DLG_STORAGE_CHECK)
			.setPositiveButton(R.string.IDS_OK, null)
			.show();
	}
	
	/**
	 * if the file has downloaded, showFileHasExistDialog is to 
	 * ask user whether to download again.
	 */
	private void showFileHasExistDialog() {
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.IDS_FILE_HAS_EXIST)
			.setMessage(R.string.IDS_MEDIA_ASK_DOWNLOAD_AGAIN)
			.setPositiveButton(R.string.IDS_OK, 
				new DialogInterface.OnClickListener() {
					// Deleting the existing file and calling execute() again sends the second pass
					// past the "file exists" check. The info file is also absent then, so the
					// download branch runs.
					public void onClick(DialogInterface dialog, int which) {
						// delete the existing file and download it again
						File tmpFile = new File(savePath 
								+ File.separator + name);
						if (tmpFile.exists()) {
							tmpFile.delete();
						}
						execute();
					}
				})
			.setNegativeButton(R.string.IDS_CANCEL, null)
			.show();
	}
	
	public void execute() {
		// check network
		ConnectivityManager connect = (ConnectivityManager)
			mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connect.getActiveNetworkInfo();
		// getActiveNetworkInfo() returns null when no network is active. Both null and
		// not-connected stop here with a retry message.
		if (info == null || !info.isConnected()) {
			// if there were not any active networt
			// tips the errors
			new AlertDialog.Builder(mContext)
				.setTitle(R.string.IDS_NETWOTK_FAILED)
				.setMessage(R.string.IDS_NETWORK_RETRY)
				.setPositiveButton(R.string.IDS_OK, null)
				.show();
		} else {
			savePath = "./sdcard/FeedReader/FeedReader2/podcast/"
			   			+ ((RssChannel)mNews.getParent()).getFilePath();
			String tmpUrl = FileUtils.replaceURLSpace(mNews.getEnclosureURL());
			// The file name is the URL's last path segment with any query removed. For example,
			// ".../p/a.mp3?x=1" cuts at '?' to give ".../p/a.mp3" and then "a.mp3". Without '?',
			// the whole URL is used. Note that the name is taken from the raw URL, while the
			// request uses the space-replaced tmpUrl.
			int tmpIndex = mNews.getEnclosureURL().indexOf("?");
			if (tmpIndex == -1) {
				tmpIndex = mNews.getEnclosureURL().length();
			}
			// get the filename the enclosureURL points to
			String tmpPath = mNews.getEnclosureURL().substring(0, tmpIndex);
			name = tmpPath.substring(tmpPath.lastIndexOf("/") + 1);
			File file = new File(savePath + File.separator + name);
			// The ".info" file beside the target is treated as a marker. A target with no marker
			// counts as fully downloaded.
			File infoFile = new File(savePath + File.separator + name + ".info");
			
			// to find whether if the file has been downloading...
			SiteInfoBean bean = null;
			if (DownloadManager.getInstance().hasDownload()) {
				// Only the first queued item is compared. It matches when both the file name and
				// the space-replaced URL are the same as this request.
				DownloadItem downloadItem = DownloadManager.getInstance().getDownloadItem(0);
				bean = downloadItem.getFetch().getFileBeans();
			} else
				bean = null;
			if (bean != null && bean.getSFileName().equals(name) 
					&& bean.getSSiteURL().equals(tmpUrl)) {
				// if there was a file is downloading...
				// tip and return
				CommonDialog.createNormalOkConfirm(mContext, 
						R.string.IDS_NOTICE, 
						mContext.getResources().getString(R.string.IDS_FILE_IS_DOWNLOADING), null)
						.show();
			} else {
				// drop a stale info file; if the file already exists,
				// mark the news as preloaded and ask whether to download again
				if (infoFile.exists() && !file.exists())
					infoFile.delete();
				// When both the file and the marker exist, neither this branch nor the cleanup
				// applies, so a new fetch is started for the same target.
				if (file.exists() && !infoFile.exists()) {
					DBAdapter db = DBAdapter.getInstance();
					// The preload flag is saved and the "UpdateData" broadcast sent only if the
					// database opens. The re-download question is shown either way.
					if (db.open(16)) {
						mNews.setIsPreload(true);
						db.updateNews(mNews);
						db.close();
						Activity activity = (Activity)RegData.getInstance().getCurrentContext();
						// The broadcast goes out through the globally registered current context,
						// which is cast to Activity.
						activity.sendBroadcast(new Intent("UpdateData"));
					}
					showFileHasExistDialog();
				} else {
					// if there were not enough available in the Storage, tip the notice
					// or download file
					SiteInfoBean bean2 = new SiteInfoBean(tmpUrl,savePath, name, 1);
					try {
						// The remote size reported by the fetcher is compared with the free space
						// under the base path before anything is queued.
						SiteFileFetch fileFetch = new  SiteFileFetch(bean2);
						if (fileFetch.getFileSize() > FileUtils.getAvailableSize(RegData.getInstance().getBasePath())) {
							showAvaliableSpaceNotEnoughDialog();
						} else {
							fileFetch.setName(name);
							DownloadItem downloadItem = new DownloadItem(fileFetch, null, mNews);
							// At most one download runs at a time. If one is already active, the
							// new item is not submitted. The user is sent to the download report
							// screen instead and told that another download is in progress.
							if (!DownloadManager.getInstance().hasDownload()) {
								DownloadManager.getInstance().submit(downloadItem);
								Toast.makeText(mContext, 
										mContext.getString(R.string.IDS_DLG_FILE_START_DOWNLOAD) + bean2.getSFileName(), 
										Toast.LENGTH_LONG).show();
								// create a notification
								Bundle bundle = new Bundle();
								bundle.putString(DownloadManager.DOWNLOAD_FILENAME, bean2.getSFileName());
								bundle.putString(DownloadManager.DOWNLOAD_STATUS, 
										mContext.getString(R.string.IDS_FILE_STATUS_DOWNLOADING));
								// The notification opens DownloadReportActivity and carries the
								// file name and a "downloading" status in its bundle.
								new DownloadNotify(mContext, DownloadReportActivity.class, bundle, 
										"FeedReader", R.drawable.download_notify).executeNotify();
							} else {
								Intent intent = new Intent();
								intent.setClass(mContext, DownloadReportActivity.class);
								mContext.startActivity(intent);
								Toast.makeText(mContext, 
										mContext.getString(R.string.IDS_DLG_FILE_HAS_OTHER_DOWNLOAD), 
										Toast.LENGTH_LONG).show();
							}
						}
					} catch (IOException e) {}
				}
			}
		}
	}
	
	/**
	 * notify execution result
	 */
	public void notifyResult() {
	}
	
	/**
	 * The list is stored but never read by this class.
	 */
	public void setPlayItems(ArrayList<RssNews> items) {
		mItems = items;
	}

}
