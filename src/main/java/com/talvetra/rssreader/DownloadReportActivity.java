/*
 * Shows the state of the first queued download and lets the user cancel it or close the screen.
 * onCreate binds the views and, if DownloadManager holds a download, gives that item's fetch a
 * Handler. The fetch's progress, size, completion, cancel and access-failure messages then update
 * the labels, bar and cancel button on the UI thread. When there is nothing to show, or a download
 * is cancelled or cannot be accessed, clear() hides the details and disables the cancel button.
 * Each change to the cancel button's enabled state is followed by setCancelButtonImage so its icon
 * matches.
 */
package com.talvetra.rssreader;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.utilities.filedownload.DownloadItem;
import com.talvetra.rssreader.library.utilities.filedownload.DownloadManager;
import com.talvetra.rssreader.library.utilities.filedownload.SiteFileFetch;
import com.talvetra.rssreader.library.utilities.filedownload.SiteInfoBean;
import com.talvetra.rssreader.notifies.DownloadNotify;

public class DownloadReportActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private boolean stopTag = false;
	private ImageView mImage;
	private TextView mStatus;
	private TextView mChannelName;
	private TextView mNewsName;
	private TextView mFileName;
	private TextView mFileLength;
	private TextView mPercentage;
	private LinearLayout mFrame;
	private ProgressBar mBar;
	private Button mOkBtn;
	private Button mCancelBtn;
	private Handler mHandler;

	/**
	 * Resets the screen to the no-download state; the button is disabled before the icon is
	 * redrawn because setCancelButtonImage reads the enabled flag.
	 */
	private void clear() {
		mFrame.setVisibility(View.INVISIBLE);
		mImage.setVisibility(View.GONE);
		mStatus.setText(R.string.IDS_DLG_FILE_IS_NOT_DOWNLOADING);
		mChannelName.setVisibility(View.GONE);
		mNewsName.setVisibility(View.GONE);
		mFileName.setVisibility(View.GONE);
		mFileLength.setVisibility(View.GONE);
		mPercentage.setVisibility(View.GONE);
		mBar.setVisibility(View.GONE);

		mCancelBtn.setEnabled(false);
		setCancelButtonImage();
	}

	/**
	 * Turns a byte count into text: -1 gives the unknown-size string; otherwise the value is
	 * divided by 1024 at most twice with truncation, commas go in every three digits and KB or MB
	 * is appended. For example 5,000,000 becomes 4882 then 4, giving "4MB", while 1023 stays in
	 * bytes as "1,023".
	 */
	private String formatSize(long l) {
		String unit = null;
		String str;

		if (l == -1) {
			str = getResources().getString(R.string.IDS_DLG_FILE_UNKNOWN_SIZE);
		} else {

			if (l >= 1024) {
				unit = "KB";
				l /= 1024;
				if (l >= 1024) {
					unit = "MB";
					l /= 1024;
				}
			}

			StringBuilder buff = new StringBuilder(Long.toString(l));

			// Inserting from the right keeps the positions still to come valid; 2147483648 bytes
			// stops at 2048 MB, so this still yields "2,048MB".
			int i = buff.length() - 3;
			while (i > 0) {
				buff.insert(i, ',');
				i -= 3;
			}

			if (unit != null) {
				buff.append(unit);
			}
			str = buff.toString();
		}
		return str;
	}

	private void setCancelButtonImage() {
		Resources res = getResources();
		Drawable img = res.getDrawable(R.drawable.cancel);

		// setCompoundDrawables draws with the drawable's own bounds, so they are set to the
		// configured icon size first.
		img.setBounds(RegData.getInstance().getButtonIconSize(this));

		// Alpha 100 of 255 greys the icon out along with the disabled button.
		if (mCancelBtn.isEnabled()) {
			img.setAlpha(255);
		} else {
			img.setAlpha(100);
		}

		mCancelBtn.setCompoundDrawables(img, null, null, null);
	}

	@Override
	protected void onDestroy() {
		// Drawables loaded from one resource share state unless mutated, so restoring full alpha
		// on a fresh cancel drawable undoes the dimming left by setCancelButtonImage.
		Resources res = getResources();
		Drawable img = res.getDrawable(R.drawable.cancel);
		img.setAlpha(255);
		super.onDestroy();
	}

	public String getStatusName(int status) {
		String str;
		switch (status) {
		case SiteFileFetch.DOWNLOADING:
			str = getString(R.string.IDS_FILE_STATUS_DOWNLOADING);
			break;
		case SiteFileFetch.DONE:
			str = getString(R.string.IDS_FILE_STATUS_DONE);
			break;
		case SiteFileFetch.STOP:
			str = getString(R.string.IDS_FILE_STATUS_STOP);
			break;
		case SiteFileFetch.CANCELED:
			str = getString(R.string.IDS_FILE_STATUS_CANCELED);
			break;
		default:
			str = "unknow";
			break;
		}
		return str;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState,
				R.layout.download_list_item_2);

		mImage = (ImageView) findViewById(R.id.DownloadImage);
		mStatus = (TextView) findViewById(R.id.DownloadStatus);
		mChannelName = (TextView) findViewById(R.id.DownloadChannel);
		mNewsName = (TextView) findViewById(R.id.DownloadNews);
		mFileName = (TextView) findViewById(R.id.DownloadFileName);
		mFileLength = (TextView) findViewById(R.id.DownloadSize);
		mPercentage = (TextView) findViewById(R.id.DownloadPercenttage);
		mBar = (ProgressBar) findViewById(R.id.DownloadProgressBar);
		mOkBtn = (Button) findViewById(R.id.OkBtn);
		Resources res = getResources();
		Drawable img = res.getDrawable(R.drawable.ok);
		img.setBounds(RegData.getInstance().getButtonIconSize(this));
		mOkBtn.setCompoundDrawables(img, null, null, null);

		mCancelBtn = (Button) findViewById(R.id.CancelBtn);
		setCancelButtonImage();

		mFrame = (LinearLayout) findViewById(R.id.DownloadStatusFrame);

		// Created on the main thread, so messages the fetch posts while downloading are handled
		// where views may be touched.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				Bundle b = msg.getData();
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				switch (msg.what) {
				case SiteFileFetch.DOWNLOADING:
					mCancelBtn.setEnabled(true);
					setCancelButtonImage();

					int completeSize = msg.arg1; // 已下载字节数或百分比
					int progressUnit = msg.arg2; // 0 表示字节数，1 表示百分比
					// Unit 0 changes only the byte text and leaves the bar as it was; unit 1
					// drives both bar and label.
					if (0 == progressUnit) {
						mPercentage.setText(formatSize(completeSize));
					} else if (1 == progressUnit) {
						mBar.setProgress(completeSize);
						mPercentage.setText(completeSize + "%");
					}
					break;
				case SiteFileFetch.DOWNLOAD_LENGTH:
					// The size comes boxed as a Long in obj rather than in arg1, so sizes beyond
					// the int range fit.
					long fileSize = (Long) msg.obj;
					mFileLength.setText(formatSize(fileSize));
					break;
				case SiteFileFetch.DONE:
					mBar.setProgress(100);
					mPercentage.setText("100%");

					String fileName = b
							.getString(DownloadManager.DOWNLOAD_FILENAME); // 获得文件名
					Context context = RegData.getInstance().getCurrentContext();

					mCancelBtn.setEnabled(false);
					setCancelButtonImage();

					Toast.makeText(
							context,
							fileName
									+ " "
									+ getResources().getString(
											R.string.IDS_DLG_FILE_HAS_DONE),
							Toast.LENGTH_SHORT).show();
					notificationManager.cancel(0);
					break;
				case SiteFileFetch.CANCELED:
					mBar.setProgress(0);
					mPercentage.setText("0%");

					mCancelBtn.setEnabled(false);
					setCancelButtonImage();

					Bundle bd = msg.getData();
					String filename = bd
							.getString(DownloadManager.DOWNLOAD_FILENAME);
					notificationManager.cancel(0);
					break;

				case SiteFileFetch.FILE_IS_NOT_ACCESS:
					// Here the file name comes in obj, not in the data bundle as for the done
					// case.
					String inaccessibleFileName = msg.obj.toString();
					notificationManager.cancel(0);

					Bundle notifyData = new Bundle();
					notifyData.putString(DownloadManager.DOWNLOAD_FILENAME,
							inaccessibleFileName);
					notifyData.putString(DownloadManager.DOWNLOAD_STATUS,
							getString(R.string.IDS_DLG_FILE_IS_NOT_ACCESS)
									+ " "
									+ getString(R.string.IDS_FILE_STATUS_CANCELED)); // 获得状态

					// Posted after cancel(0) so it stays; it points back to this activity and
					// carries the file name plus a combined not-accessible and cancelled status.
					DownloadNotify notify = new DownloadNotify(
							DownloadReportActivity.this,
							DownloadReportActivity.class, notifyData, "talveTra",
							R.drawable.cancel);

					notify.executeNotify();

					String info = getResources().getString(
							R.string.IDS_DLG_FILE_IS_NOT_ACCESS)
							+ getResources().getString(
									R.string.IDS_FILE_STATUS_CANCELED);
					Toast.makeText(DownloadReportActivity.this, info,
							Toast.LENGTH_SHORT).show();

					DownloadManager.getInstance().cancelDownload();
					clear();
					break;
				default:
					break;
				}

				// Runs for every message except the size and not-accessible codes.
				if (msg.what != SiteFileFetch.DOWNLOAD_LENGTH && msg.what != SiteFileFetch.FILE_IS_NOT_ACCESS) {
					// Access failures skip this, keeping the not-downloading text that clear()
					// just set.
					mStatus.setText(getStatusName(msg.what));
				}
			}
		};

		// Only the item at index 0 is shown, and it reports here only after its fetch is given
		// this Handler.
		if (DownloadManager.getInstance().hasDownload()) {
			DownloadItem item = DownloadManager.getInstance().getDownloadItem(0);
			item.getFetch().setHandler(mHandler);

			mChannelName.setText(item.getChannelName());
			mNewsName.setText(item.getNewsName());

			SiteInfoBean bean = item.getFetch().getFileBeans();
			mFileName.setText(bean.getSFileName());

			long fileSize = bean.getsFileLength();

			mFileLength.setText(formatSize(fileSize));
		} else {

			clear();
		}

		((Button) findViewById(R.id.OkBtn))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		((Button) findViewById(R.id.CancelBtn))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Clears at once instead of waiting for a CANCELED message.
						DownloadManager.getInstance().cancelDownload();

						clear();
					}
				});

	}

}
