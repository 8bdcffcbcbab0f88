/*
 * Shows one feed item at a time in a WebView and lets the user step through the list of item ids
 * handed over by the launching screen. Each step runs loadData, which fills the item and its
 * channel from the Service chosen by the channel type, then loadHtml, which renders it by the
 * stored view mode: the item URL or a library file loaded directly, a raw-resource HTML template
 * filled by loadHtmlContent, or page text fetched by MyHttpClient and extracted on a worker thread
 * that reports back through onMessageHandler. When network confirmation is on and NetworkUtils
 * reports ID_NETWORK_OTHER, network loads wait behind confirmation dialogs whose cancel path
 * restores the previous item or view mode. Items shown are collected with click counts and
 * returned with a newly-read count when Back is pressed. Podcast download and play, sharing,
 * saving to the library, font and background changes, and swipe and shake navigation are wired in
 * onCreate, the options menu and the sensor callbacks.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskitem.bgTask.PodcastDLTaskItem;
import com.talvetra.rssreader.commands.NewsSaveToLibraryCommand;
import com.talvetra.rssreader.commands.PlayPodcastCommand;
import com.talvetra.rssreader.commands.SendingbyEmailCommand;
import com.talvetra.rssreader.commands.SendingbySmsCommand;
import com.talvetra.rssreader.library.content_extractor.ContentExtractor;
import com.talvetra.rssreader.library.db.RssFileDBAdapter;
import com.talvetra.rssreader.library.db.WatchFileDBAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.RssNewsFile;
import com.talvetra.rssreader.library.model.type.HtmlTempType;
import com.talvetra.rssreader.library.network.MyHttpClient;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.view.NewsWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RssNewsActivity extends BaseActivity implements SensorEventListener {
	/**
	 * Options-menu item ids, given to menu.add in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected and onPrepareOptionsMenu.
	 */
	private final int ID_DLG_NEWS_MENU_STYLE = 1002;
	private final int ID_DLG_NEWS_MENU_LINK = 1003;
	private final int ID_DLG_NEWS_MENU_DOWNLOAD = 1004;
	private final int ID_DLG_NEWS_MENU_PLAY = 1005;
	private final int ID_DLG_NEWS_MENU_ONLINE_PLAY = 1006;
	private final int ID_DLG_NEWS_MENU_EMAIL = 1007;
	private final int ID_DLG_NEWS_MENU_SMS = 1008;
	private final int ID_DLG_NEWS_MENU_SAVE = 1009;

	/**
	 * Message codes for onMessageHandler: ID_CONTENT_EXTRACTOR is posted by the extraction thread
	 * once mPlainText is set, ID_START_DOWNLOAD is queued just before a podcast download task
	 * starts.
	 */
	private final int ID_CONTENT_EXTRACTOR = 1010;
	private final int ID_START_DOWNLOAD = 1011;

	/**
	 * Managed dialog ids for showDialog and onCreateDialog. Confirm 1 guards loading the item URL
	 * in web mode, 2 guards fetching page text for full-text mode, 3 guards a podcast download and
	 * 4 guards opening the link in an external viewer; onPrepareDialog writes the item title into
	 * all four.
	 */
	private final int ID_SHOW_DIALOG_NETWORK_COMFIRM_1 = 2001;
	private final int ID_SHOW_DIALOG_NETWORK_COMFIRM_2 = 2002;
	private final int ID_SHOW_DIALOG_VIEW_MODE = 2003;
	private final int ID_SHOW_DIALOG_FONT_SIZE = 2004;
	private final int ID_SHOW_DIALOG_NETWORK_COMFIRM_3 = 2005;
	private final int ID_SHOW_DIALOG_NETWORK_COMFIRM_4 = 2006;

	/**
	 * Ids of the items the user can page through, in display order; mNewsIdIndex points into it.
	 * It is replaced on LoadDataFinished and rebuilt in place on Channel_Refresh_Done.
	 */
	private ArrayList<Integer> mNewsIdList = null;

	/**
	 * Channel type from the launching intent. It selects the Service in loadData and decides the
	 * HTML template, the header icon, which view modes apply and which toolbar buttons and menu
	 * items show.
	 */
	private int mType;
	private String mChannelTitle;
	private int mChannelId;
	private int mChannelIconId;

	/**
	 * Id of the item on screen and its position in mNewsIdList; the navigation handlers set both
	 * together. In onCreate the index comes from indexOf, which gives -1 when the id is not in the
	 * list.
	 */
	private int mNewsId;
	private int mNewsIdIndex;

	/**
	 * Shared by getHtml and the two message handlers. The handlers dismiss it and set it to null,
	 * so the next getHtml creates a new dialog instead of reusing a dismissed one.
	 */
	private ProgressDialog mProgressDialog = null;

	private RssNews mNews;
	/**
	 * True until some content load starts. While it is true, cancelling a network confirmation
	 * finishes the activity with RESULT_CANCELED, because nothing has been shown yet that could be
	 * kept on screen.
	 */
	private boolean mFirst = true;

	/**
	 * Created on the first getHtml and reused for later items; the extraction thread reads its
	 * downloaded content and then deletes the content file.
	 */
	private MyHttpClient httpClient = null;
	/**
	 * mMessage is the body inserted into the template in mode 0 (the no-link or load-error text).
	 * mPlainText is written by the extraction thread and read on the UI thread after
	 * ID_CONTENT_EXTRACTOR arrives. mRootUrl is the file URL of the last library item opened and
	 * is used to filter WebView errors.
	 */
	private String mMessage;
	private String mPlainText;
	private String mRootUrl = null;

	/**
	 * Snapshot of the index and item taken before each single step, so doNetworkConfirmCancel can
	 * go back to them when the user declines the network load for the new item.
	 */
	private int mLastNewsIdIndex;
	private RssNews mLastNews;

	/**
	 * Vertical scroll offset to restore after a reload, or -1 for none. changeStyle sets it and
	 * the WebChromeClient applies and clears it when progress reaches 100.
	 */
	private int mScrollY = -1;

	/**
	 * mNewsRead holds one object per distinct item id shown, and mNewsReadCount counts those that
	 * were unread when first shown; onKeyDown puts both into the result intent on Back.
	 */
	private Map<RssNews, Integer> mNewsReadMap = null;
	private List<RssNews> mNewsRead = null;
	private int mNewsReadCount = 0;
	/**
	 * viewModeChange marks that the pending load came from a view-mode choice, and lastViewMode
	 * keeps the mode before it, so cancelling a network confirmation restores the mode instead of
	 * the previous item.
	 */
	private boolean viewModeChange = false;
	private int lastViewMode = RegData.getInstance().getViewMode();
	/**
	 * Set by loadHtml when a type-128 item in mode 0 is not an html or htm file; it forces
	 * description rendering in loadHtmlContent and lets changeStyle act although the stored mode
	 * is 0.
	 */
	private boolean mLibrarySpecialMode = false;

	/**
	 * Its extras are read in onCreate, and onKeyDown adds the read list and count to it before
	 * returning it with setResult.
	 */
	private Intent mIntent;// for save readed rss and channel

	/**
	 * The read list is created as this type in onCreate and cast back to it when it is put into
	 * the result intent as a Serializable extra.
	 */
	public static class MyList<E> extends ArrayList<E> implements Serializable {
		private static final long serialVersionUID = -3182289295414800085L;
	}

	/**
	 * Serializable holder of a read flag and a count.
	 */
	public class IsReadObject implements Serializable {
		private static final long serialVersionUID = 1L;

		boolean mIsRead = false;
		private int mId;
		private int mCnt;

		public IsReadObject(boolean isRead, int cnt) {
			mIsRead = isRead;
			mCnt = cnt;
		}

		public int getCnt() {
			return mCnt;
		}

		public int getID() {
			return mId;
		}

		public boolean isRead() {
			return mIsRead;
		}

		public void setCnt(int cnt) {
			mCnt = cnt;
		}

		public void setIsRead(boolean isRead) {
			mIsRead = isRead;
		}
	}

	/**
	 * Jumps straight to index 0 and reloads; nothing happens when already there. The first and
	 * last buttons are hidden in onCreate, so this and the last-button handler only run if they
	 * are made visible.
	 */
	private View.OnClickListener OnBtnFirstClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNewsIdIndex != 0) {
					mLastNewsIdIndex = mNewsIdIndex;
					mNewsIdIndex = 0;

					mNewsId = mNewsIdList.get(mNewsIdIndex);

					loadData(mNewsId);
				}
			}
		};
	}

	private View.OnClickListener OnBtnFontSizeClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked flag is checked, set and released around the work, the same pattern
				// the other toolbar handlers use to ignore a tap while one is being handled.
				if (isBtnClicked()) {
					return;
				}

				setBtnClicked();
				showDialog(ID_SHOW_DIALOG_FONT_SIZE);
				releaseBtnClicked();
			}
		};
	}

	private View.OnClickListener OnBtnLastClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Jumps to the last index in one step; nothing happens when already on the last
				// item.
				if (mNewsIdIndex < mNewsIdList.size() - 1) {
					mLastNewsIdIndex = mNewsIdIndex;
					mNewsIdIndex = mNewsIdList.size() - 1;

					mNewsId = mNewsIdList.get(mNewsIdIndex);

					loadData(mNewsId);
				}
			}
		};
	}

	private View.OnClickListener OnBtnNextClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNextNews();
			}
		};
	}

	private View.OnClickListener OnBtnPriorClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goPreviousNews();
			}
		};
	}

	private View.OnClickListener OnBtnViewModeClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBtnClicked()) {
					return;
				}

				setBtnClicked();

				// Types 128, 16 and 64 get a shorter mode list. The stored mode is mapped onto it
				// as loadHtml maps it: full-text (2) appears as description (1) for these types,
				// and for type 128 mode 3 appears as 0. For example, type 64 with stored mode 2
				// opens with entry 1 checked.
				int items = R.array.IDR_NEWS_VIEW_MODE;

				if ((mType == 128)
						|| (mType == 16)
						|| (mType == 64)) {
					items = R.array.IDR_NEWS_VIEW_MODE_FOR_LIBRARY;
				}

				int currentSelect = RegData.getInstance().getViewMode();

				if (((mType == 16) && (currentSelect == 2))
						|| ((mType == 64) && (currentSelect == 2))
						|| ((mType == 128) && (currentSelect == 2))) {
					currentSelect = 1;
				}

				if ((mType == 128)
						&& (currentSelect == 3)) {
					currentSelect = 0;
				}

				// A type-128 item whose file is not html or htm only gets the description list,
				// with its first entry checked.
				if ((mType == 128)
						&& (!mNews.getFileType().equals("html"))
						&& (!mNews.getFileType().equals("htm"))) {
					items = R.array.IDR_NEWS_VIEW_MODE_FOR_DESC_ONLY;
					currentSelect = 0;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(RssNewsActivity.this);

				builder.setTitle(R.string.IDS_VIEWMODE).setSingleChoiceItems(
						items, currentSelect,
						new DialogInterface.OnClickListener() {
							// viewModeChange and lastViewMode are set before the new mode is
							// stored, so if loadHtml stops at a network confirmation, cancelling
							// it can put the old mode back. The page reloads only when the chosen
							// index differs from the stored mode.
							public void onClick(DialogInterface dialog,
									int which) {
								viewModeChange = true;

								dialog.dismiss();

								lastViewMode = RegData.getInstance()
										.getViewMode();

								if (RegData.getInstance().getViewMode() != which) {
									RegData.getInstance().setViewMode(
											(byte) which);
									loadHtml();
								}
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();

				releaseBtnClicked();
			}
		};
	}

	private View.OnClickListener OnChangeStyleClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeStyle();
			}
		};
	}

	private View.OnClickListener OnDownloadClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBtnClicked()) {
					return;
				}

				setBtnClicked();

				// With confirmation on and the connection reported as ID_NETWORK_OTHER, the
				// download waits for confirm dialog 3; on any other connection, or with
				// confirmation off, it starts at once.
				if (RegData.getInstance().getConnectNetworkConfirm()) {
					if (NetworkUtils.isWifiConnect(RssNewsActivity.this) == Attribute.ID_NETWORK_OTHER) {
						showDialog(ID_SHOW_DIALOG_NETWORK_COMFIRM_3);
					} else {
						downloadPodcast();
					}
				} else {
					downloadPodcast();
				}

				releaseBtnClicked();
			}
		};
	}

	private View.OnClickListener OnPlayClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isBtnClicked()) {
					return;
				}

				setBtnClicked();

				playPodcast();

				releaseBtnClicked();
			}
		};
	}

	/**
	 * Created while the activity is constructed on the main thread, so worker and HTTP results
	 * reach the views only through this handler. Message codes not listed here are ignored.
	 */
	Handler onMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ID_CONTENT_EXTRACTOR:
				messageHandler_contentExtractor(msg.getData());
				break;
			case MyHttpClient.ID_HTTPCLIENT_FINISHED:
				messageHandler_httpClient(msg.getData());
				break;
			case ID_START_DOWNLOAD:
				// The start message is queued before doDownloadPodcast runs in the same call, so
				// by the time it is handled the task has started and the item should already be
				// locked.
				if (MyTaskAgent.getInstance().isItemLocked(mNews, true)) {
					setBtnButtonStatus(false); // disable download button
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Maps the stored index 0..4 to WebView text sizes from largest to smallest; for example 3
	 * gives SMALLER. Any other value leaves NORMAL.
	 */
	private void changeFontSize(int fontSize) {
		WebSettings.TextSize textSize = WebSettings.TextSize.NORMAL;
		WebView wv = (WebView) findViewById(R.id.RssNews_WebView01);

		switch (fontSize) {
		case 0:
			textSize = WebSettings.TextSize.LARGEST;
			break;
		case 1:
			textSize = WebSettings.TextSize.LARGER;
			break;
		case 2:
			textSize = WebSettings.TextSize.NORMAL;
			break;
		case 3:
			textSize = WebSettings.TextSize.SMALLER;
			break;
		case 4:
			textSize = WebSettings.TextSize.SMALLEST;
			break;
		default:
			break;
		}

		wv.getSettings().setTextSize(textSize);
	}

	/**
	 * Toggles the stored template colour between black and white and re-renders the template. It
	 * only acts in description or full-text mode, or for a library file forced into description,
	 * because in web mode the page comes from its URL and no template is used.
	 */
	private void changeStyle() {
		if ((RegData.getInstance().getViewMode() == 1)
				|| (RegData.getInstance().getViewMode() == 2)
				|| (mLibrarySpecialMode)) {
			WebView wv;

			wv = (WebView) findViewById(R.id.RssNews_WebView01);

			if (RegData.getInstance().getHtmlTempType() == HtmlTempType.HT_BLACK) {
				RegData.getInstance().setHtmlTempType(HtmlTempType.HT_WHITE);
				wv.setBackgroundColor(Color.WHITE);
			} else {
				RegData.getInstance().setHtmlTempType(HtmlTempType.HT_BLACK);
				wv.setBackgroundColor(Color.BLACK);
			}

			// Saves the scroll offset before the reload so the WebChromeClient can return to the
			// same spot when loading completes.
			mScrollY = wv.getScrollY();
			wv.loadDataWithBaseURL(null,
					loadHtmlContent(RegData.getInstance().getViewMode()),
					"text/html", "utf-8", "about:blank");
		}
	}

	/**
	 * Accelerometer state for shake navigation: x, y and z are the latest accepted sample, last_*
	 * the previous one, lastUpdate its time in ms (-1 before the first). After a shake action
	 * shakeTag is false until count wraps to 0, which happens on the third accepted sample after
	 * it.
	 */
	private SensorManager sensorMgr;
	private float x, y, z;
	private float last_x, last_y, last_z;
	private static final int SHAKE_THRESHOLD = 800;
	private long lastUpdate = -1;
	private boolean shakeTag = true;
	private int count = 0;

	/**
	 * Unregisters the accelerometer listener and drops the manager; a second call does nothing
	 * because of the null check.
	 */
	private void disableShake() {
		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this,
					sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			sensorMgr = null;
		}
	}

	/**
	 * The position label is the 1-based index over the list size, so index 4 in a list of 10 shows
	 * 5/10. For types 8, 520, 32, 544, 128 and 640 only the style button shows; for other types
	 * play shows when the enclosure is preloaded, else download, disabled when the enclosure URL
	 * is null or the null-link marker.
	 */
	private void displayInfo() {
		if (mNewsIdList != null) {
			TextView tv = (TextView) findViewById(R.id.RssNews_TextView_Rec);
			tv.setText(String.format("%d/%d", mNewsIdIndex + 1,
					mNewsIdList.size()));
		}

		if (mNews != null) {
			ImageButton btnPlay = (ImageButton) findViewById(R.id.RssNews_Button_Play);
			ImageButton btnDownload = (ImageButton) findViewById(R.id.RssNews_Button_Download);
			ImageButton btnChangeStyle = (ImageButton) findViewById(R.id.RssNews_Button_ChangeStyle);

			if ((mType == 8)
					|| (mType == 520)
					|| (mType == 32)
					|| (mType == 544)
					|| (mType == 128)
					|| (mType == 640)) {
				btnPlay.setVisibility(View.GONE);
				btnDownload.setVisibility(View.GONE);
				btnChangeStyle.setVisibility(View.VISIBLE);
			} else {
				btnChangeStyle.setVisibility(View.GONE);

				if (mNews.getIsPreload()) {
					btnPlay.setVisibility(View.VISIBLE);
					btnDownload.setVisibility(View.GONE);
				} else {
					btnPlay.setVisibility(View.GONE);
					btnDownload.setVisibility(View.VISIBLE);

					if ((mNews.getEnclosureURL() == null)
							|| (mNews.getEnclosureURL()
									.equals("talvetraNullLink"))) {
						setBtnButtonStatus(false);
					} else {
						setBtnButtonStatus(true);
					}
				}
			}
		}
	}

	/**
	 * Shows the download notification and starts the podcast download task.
	 */
	private void doDownloadPodcast() {
		// Tapping the notification opens TaskReportActivity on tab 0; NEW_TASK is set because the
		// PendingIntent starts it from outside this activity's task.
		Intent notificationIntent = new Intent(this, TaskReportActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("Tab_Focus", 0);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// The notification is posted under a fixed id, so a later download replaces it rather than
		// adding a second one.
		Notification myNoti = new Notification();
		myNoti.icon = R.drawable.notification_anim;
		myNoti.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
		myNoti.defaults = Notification.DEFAULT_SOUND;
		myNoti.setLatestEventInfo(this,
				getString(R.string.IDS_TASK_NOTIFY_TITLE),
				getString(R.string.IDS_TASK_NOTIFY_MSG), contentIntent);

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(4660, myNoti);

		// The task gets the current item and broadcasting enabled; processReceive updates the
		// screen on DL_Podcast_Done when the reported item id matches the one shown.
		PodcastDLTaskItem task = new PodcastDLTaskItem("DL Podcast",
				80, 0);

		task.setItem(mNews);
		task.setBroadcast(true);
		task.startProcess();
	}

	/**
	 * Runs when a network confirmation dialog is cancelled or dismissed with Back. With nothing
	 * shown yet the activity closes. Otherwise a declined view-mode change puts the old mode back,
	 * and a declined step restores the index and item saved by goNextNews or goPreviousNews. The
	 * WebView is not reloaded; loadHtml showed the dialog before clearing it, so the previous page
	 * is still on screen.
	 */
	private void doNetworkConfirmCancel() {
		if (mFirst) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			if (viewModeChange) {
				viewModeChange = false;
				RegData.getInstance().setViewMode(lastViewMode);
			} else {

				mNews = mLastNews;
				mNewsIdIndex = mLastNewsIdIndex;
				mNewsId = mNewsIdList.get(mNewsIdIndex);
			}

			displayInfo();
		}
	}

	/**
	 * Queues the start message before the task starts, so the handler disables the download button
	 * once the item is locked.
	 */
	private void downloadPodcast() {

		onMessageHandler.sendEmptyMessage(ID_START_DOWNLOAD);

		doDownloadPodcast();
	}

	private void emailSending(RssNews news) {
		SendingbyEmailCommand command = new SendingbyEmailCommand(this, news, 0);

		command.execute();
	}

	/**
	 * Registers only when shake navigation is enabled; if registration fails, the listener is
	 * unregistered at once. onResume and focus gain call this, while onPause and focus loss call
	 * disableShake.
	 */
	private void enableShake() {
		if (RegData.getInstance().isShakeNewsEnbale()) {
			// 获得手机传感器管理器
			sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
			// 注册该类监听摇晃事件
			boolean b = sensorMgr.registerListener(this, sensorMgr
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
			if (!b) {
				sensorMgr.unregisterListener(this, sensorMgr
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			}
		}
	}

	/**
	 * Shows a new progress dialog or reuses the open one, then starts an HTTP GET of the item URL.
	 * MyHttpClient is given the handler and reports ID_HTTPCLIENT_FINISHED to it, which leads to
	 * messageHandler_httpClient.
	 */
	private void getHtml() {
		String networkMessage = getString(R.string.IDS_PROCESS_NETWORK);

		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(RssNewsActivity.this,
					getString(R.string.IDS_PROCESS), networkMessage);
		} else {
			mProgressDialog.setMessage(networkMessage);
			mProgressDialog.show();
		}

		if (httpClient == null) {
			httpClient = new MyHttpClient(RssNewsActivity.this,
					onMessageHandler, mProgressDialog);
		}

		httpClient.get(mNews.getHtmlURL());
	}

	/**
	 * Saves the current index and item for a possible cancel, clears viewModeChange, advances one
	 * step and reloads; nothing happens on the last item. The catch clamps to the last index if
	 * the new index is out of range.
	 */
	private void goNextNews() {
		if (mNewsIdIndex < mNewsIdList.size() - 1) {
			viewModeChange = false;
			mLastNewsIdIndex = mNewsIdIndex;
			mLastNews = mNews;

			mNewsIdIndex++;

			try {
				mNewsId = mNewsIdList.get(mNewsIdIndex);
			} catch (IndexOutOfBoundsException err) {
				mNewsIdIndex = mNewsIdList.size() - 1;
				mNewsId = mNewsIdList.get(mNewsIdIndex);

				displayInfo();
			}

			loadData(mNewsId);
		}
	}

	/**
	 * Mirror of goNextNews that moves back one step and does nothing at index 0; its catch clamps
	 * to the last index just as goNextNews does.
	 */
	private void goPreviousNews() {
		if (mNewsIdIndex > 0) {
			viewModeChange = false;
			mLastNewsIdIndex = mNewsIdIndex;
			mLastNews = mNews;

			mNewsIdIndex--;

			try {
				mNewsId = mNewsIdList.get(mNewsIdIndex);
			} catch (IndexOutOfBoundsException err) {
				mNewsIdIndex = mNewsIdList.size() - 1;
				mNewsId = mNewsIdList.get(mNewsIdIndex);

				displayInfo();
			}

			loadData(mNewsId);
		}
	}

	/**
	 * Builds an RssNews holding only the id and lets the Service for mType fill it, then loads its
	 * parent channel the same way. The item is also stored in RegData as the reserved news, which
	 * onDestroy clears. displayInfo and the lock check run before loadHtml, so the toolbar already
	 * matches the new item if loadHtml stops at a confirmation dialog.
	 */
	private void loadData(int newsID) {
		Service conn = ServiceAgent.getInstance().takeService(mType);
		RssNews news = new RssNews();
		news.setId(newsID);

		conn.loadSingleItemAction(news);

		mNews = news;

		if (news != null) {
			RegData.getInstance().setReserveNews(news);

			RssChannel channel = new RssChannel();
			channel.setId(news.getParentId());

			conn.loadSingleChannelAction(channel);
			mNews.setParent(channel);

			// Items from type-128 channels are retagged 896; loadHtml treats 128 and 896 alike as
			// library files.
			if (mType == 128) {
				mNews.setType(896);
			}

			displayInfo();

			if (MyTaskAgent.getInstance().isItemLocked(mNews, true)) {
				setBtnButtonStatus(false);
			}

			loadHtml();
		}
	}

	/**
	 * Display News content by HTML format, according to different preferences.
	 */
	private void loadHtml() {
		WebView wv;
		int viewMode;

		wv = (WebView) findViewById(R.id.RssNews_WebView01);
		// JavaScript is enabled for every mode, including remote pages loaded in web mode.
		wv.getSettings().setJavaScriptEnabled(true);

		viewMode = RegData.getInstance().getViewMode();

		try {

			// Normalises the stored mode for this load only, without writing it back: types 16, 64
			// and 128 have no full-text mode and fall back to description, and type 128 maps mode
			// 3 to 0. For example, type 64 with stored mode 2 renders as mode 1.
			if (((mType == 16) && (viewMode == 2))
					|| ((mType == 64) && (viewMode == 2))
					|| ((mType == 128) && (viewMode == 2))) {
				viewMode = 1;
			}

			if ((mType == 128) && (viewMode == 3)) {
				viewMode = 0;
			}

			// A library item whose file is not html or htm cannot be opened as a page, so it is
			// rendered as description with mLibrarySpecialMode set; for example a pdf with mode 0
			// ends up as mode 1 with the flag on.
			if ((mType == 128) && (viewMode == 0)) {
				if ((mNews.getFileType().equals("html"))
						|| (mNews.getFileType().equals("htm"))) {
					mLibrarySpecialMode = false;

				} else {
					mLibrarySpecialMode = true;
					viewMode = 1;
				}
			}

			if (viewMode == 0) { // 网页模式
				wv.setBackgroundColor(Color.WHITE);
			} else {
				if (RegData.getInstance().getHtmlTempType() == HtmlTempType.HT_BLACK) {
					wv.setBackgroundColor(Color.BLACK);
				} else {
					wv.setBackgroundColor(Color.WHITE);
				}
			}

			// A missing item goes straight to the catch, which then renders nothing because mNews
			// is null.
			if (mNews == null) {
				throw new Exception();
			}

			if (viewMode == 0) { // 网页模式
				if ((mNews.getType() == 128)
						|| (mNews.getType() == 896)) {
					mFirst = false;

					String path = RegData.getInstance().getLibraryPath()
							+ System.getProperty("file.separator")
							+ mNews.getFilePath()
							+ System.getProperty("file.separator")
							+ mNews.getFileName() + "." + mNews.getFileType();

					try {
						path = path.replace("\\", System
								.getProperty("file.separator"));
					} catch (Exception e) {
					}

					updateIsReadStatus(mNews);

					mRootUrl = "file://" + path;

					wv.clearView();
					wv.loadUrl(mRootUrl);
				} else {
					// Without a usable link the template is shown with the no-link text as its
					// body, because loadHtmlContent inserts mMessage in mode 0.
					if (FileUtils.isNullLink(mNews.getHtmlURL())) {
						mFirst = false;

						updateIsReadStatus(mNews);

						// show that the news provides no link
						mMessage =
								getResources().getString(
										R.string.IDS_NEWS_NOT_PROVIDE_LINK);

						wv.clearView();

						if (RegData.getInstance().getHtmlTempType() == HtmlTempType.HT_BLACK) {
							wv.setBackgroundColor(Color.BLACK);
						} else {
							wv.setBackgroundColor(Color.WHITE);
						}

						wv.loadDataWithBaseURL(null,
								loadHtmlContent(viewMode), "text/html",
								"utf-8", "about:blank");

					} else {
						// Each branch marks the item read and clears mFirst only when it is going
						// to be shown. When confirmation applies, both wait for the OK handler of
						// confirm dialog 1, which also loads the URL.
						if (RegData.getInstance().getConnectNetworkConfirm()) {
							if (NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER) {
								showDialog(ID_SHOW_DIALOG_NETWORK_COMFIRM_1);
							} else {
								mFirst = false;

								updateIsReadStatus(mNews);

								wv.clearView();
								wv.loadUrl(mNews.getHtmlURL());
							}
						} else {
							mFirst = false;

							updateIsReadStatus(mNews);

							wv.clearView();
							wv.loadUrl(mNews.getHtmlURL());
						}
					}
				}
			} else if (viewMode == 1) { // 说明模式
				// Description mode needs no network; the template body comes from the item
				// description.
				updateIsReadStatus(mNews);

				mFirst = false;

				wv.clearView();
				wv.loadDataWithBaseURL(null, loadHtmlContent(viewMode),
						"text/html", "utf-8", "about:blank");

			} else if (viewMode == 2) { // 全文模式
				// A preloaded item's text comes from the local file store: types 8 and 520 use
				// RssFileDBAdapter, 32 and 800 use WatchFileDBAdapter. Any other type, a failed
				// open or a missing record leaves newsFile null, and the catch shows the no-data
				// text.
				if (mNews.getIsPreload()) {
					mFirst = false;

					RssNewsFile newsFile = null;

					if (mType == 8
							|| mType == 520) {
						RssFileDBAdapter fileDBAdapter = new RssFileDBAdapter();
						boolean b;

						b = fileDBAdapter.open();
						if (b) {
							// Get news file content.
							newsFile = fileDBAdapter.getNewsFile(mNews.getId());
							fileDBAdapter.close();
						}
					} else if (mType == 32
							|| mType == 800) {
						WatchFileDBAdapter fileDBAdapter = new WatchFileDBAdapter();
						boolean b;

						b = fileDBAdapter.open();
						if (b) {
							newsFile = fileDBAdapter.getNewsFile(mNews.getId());
							fileDBAdapter.close();
						}
					}

					updateIsReadStatus(mNews);

					if (newsFile == null) {
						throw new Exception();
					}
					// change data to UTF-8 format.
					mNews.setContent(new String(newsFile.getContent(), "UTF-8"));

					wv.clearView();
					wv.loadDataWithBaseURL(null,
							loadHtmlContent(viewMode), "text/html", "utf-8",
							"about:blank");
				} else {
					// Not preloaded: without a link the no-link text becomes the content.
					// Otherwise the page is fetched by getHtml, behind confirm dialog 2 when
					// confirmation applies, and rendered later from the extraction result.
					if (FileUtils.isNullLink(mNews.getHtmlURL())) {
						mFirst = false;

						updateIsReadStatus(mNews);

						// show that the news provides no link
						mNews.setContent(getResources().getString(
								R.string.IDS_NEWS_NOT_PROVIDE_LINK));

						wv.clearView();
						wv.loadDataWithBaseURL(null,
								loadHtmlContent(viewMode), "text/html",
								"utf-8", "about:blank");
					} else {
						if (RegData.getInstance().getConnectNetworkConfirm()) {
							if (NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER) {
								showDialog(ID_SHOW_DIALOG_NETWORK_COMFIRM_2);
							} else {
								mFirst = false;

								updateIsReadStatus(mNews);

								getHtml();
							}
						} else {
							mFirst = false;

							updateIsReadStatus(mNews);

							getHtml();
						}
					}
				}
			}
		} catch (Exception err) {
			// Any failure above, including the thrown markers, replaces the content with the
			// no-data text and renders the template with the stored view mode rather than the
			// normalised one.
			if (mNews != null) {
				mNews.setContent(getResources().getString(
						R.string.IDS_DLG_NEWS_HTML_NO_DATA));

				wv.clearView();
				wv.loadDataWithBaseURL(null,
						loadHtmlContent(RegData.getInstance().getViewMode()),
						"text/html", "utf-8", "about:blank");
			}

		}
	}

	/**
	 * Load News content. Replace strings
	 * "ES_Icon"/"ES_Info01"/"ES_Datetime"/"ES_Title01"/"ES_Des01" with real data.
	 * The "ES_Icon" image depends on the channel type.
	 * 
	 * @return String formated.
	 */
	private String loadHtmlContent(int viewMode) {
		StringBuffer data = new StringBuffer();
		int pos;

		InputStream is = null;

		// Types 16 and 64 use the podcast template, every other type the rss template, each in the
		// black or white variant chosen by the stored template type.
		if ((mType == 16)
				|| (mType == 64)) {
			// 打开本地raw目录下的播客HTML文件
			if (RegData.getInstance().getHtmlTempType() == HtmlTempType.HT_BLACK) {
				is = getResources().openRawResource(R.raw.htmlpage_pod_black);
			} else {
				is = getResources().openRawResource(R.raw.htmlpage_pod_white);
			}
		} else {
			// 打开本地HTML文件
			if (RegData.getInstance().getHtmlTempType() == HtmlTempType.HT_BLACK) {
				is = getResources().openRawResource(R.raw.htmlpage_rss_black);
			} else {
				is = getResources().openRawResource(R.raw.htmlpage_rss_white);
			}
		}

		// Lines are joined without line breaks. A read error empties the buffer, so every
		// placeholder search below misses and the method returns an empty string.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;

		try {
			while ((line = reader.readLine()) != null) {
				data.append(line);
			}
		} catch (IOException err) {
			data.setLength(0);
		} finally {
			try {
				is.close();
			} catch (IOException closeErr) {
				closeErr.printStackTrace();
			}
		}

		// check "ES_Icon"
		pos = data.indexOf("ES_Icon");

		// The icon markers are replaced in place; the other markers tag an element whose text is
		// inserted just before the next '<' after the marker, that is, into the element body.
		if (pos != -1) {
			String imagePath = "";
			boolean highQuality = false;

			switch (mType) {
			case 8:
			case 16:
				imagePath = RssUtils.getImageFilename(mType, mChannelId);

				if ((imagePath == null) || (imagePath.length() == 0)) {
					imagePath = "file:///android_asset/channel_"
							+ ((mType == 8) ? "rss" : "pod") + "_icon.png";
				} else {
					imagePath = "file://" + imagePath;
					highQuality = true;
				}
				break;
			case 32:
				imagePath = "file:///android_asset/channel_watch_icon.png";
				break;
			case 64:
				imagePath = "file:///android_asset/"
						+ ((mChannelIconId == 1) ? "simple_list_media_1a"
								: ((mChannelIconId == 2) ? "simple_list_media_2a"
										: ((mChannelIconId == 3) ? "simple_list_media_3a"
												: ((mChannelIconId == 4) ? "simple_list_media_4a"
														: ((mChannelIconId == 5) ? "simple_list_media_5a"
																: ((mChannelIconId == 6) ? "simple_list_media_6a"
																		: ((mChannelIconId == 7) ? "simple_list_media_7a"
																				: ((mChannelIconId == 8) ? "simple_list_media_8a"
																						: ((mChannelIconId == 9) ? "simple_list_media_9a"
																								: ((mChannelIconId == 10) ? "simple_list_media_10a"
																										: ((mChannelIconId == 11) ? "simple_list_media_11a"
																												: ((mChannelIconId == 12) ? "simple_list_media_12a"
																														: "channel_pl_icon")))))))))))) + ".png";
				break;
			case 128:
				String filetype = "default";
				String ext = mNews.getFileType();

				// Extensions are matched ignoring case; for example DOCX gives lib_item_doc.png,
				// and an unlisted extension gives lib_item_default.png.
				if (ext.equalsIgnoreCase("html") || ext.equalsIgnoreCase("htm")) {
					filetype = "html";
				} else if (ext.equalsIgnoreCase("doc")
						|| ext.equalsIgnoreCase("docx")) {
					filetype = "doc";
				} else if (ext.equalsIgnoreCase("xls")
						|| ext.equalsIgnoreCase("xlsx")) {
					filetype = "xls";
				} else if (ext.equalsIgnoreCase("ppt")
						|| ext.equalsIgnoreCase("pptx")) {
					filetype = "ppt";
				} else if (ext.equalsIgnoreCase("pdf")) {
					filetype = "pdf";
				} else if (ext.equalsIgnoreCase("rtf")) {
					filetype = "rtf";
				} else if (ext.equalsIgnoreCase("txt")) {
					filetype = "txt";
				} else if (ext.equalsIgnoreCase("pdb")) {
					filetype = "pdb";
				}

				imagePath = "file:///android_asset/lib_item_" + filetype
						+ ".png";
				break;
			default:
				imagePath = "file:///android_asset/channel_rss_icon.png";
				break;
			}

			String imageWidth = "32";
			String imageHeight = "32";

			if (highQuality) {
				imageWidth = "48";
				imageHeight = "48";
			}

			// 7 is the length of ES_Icon and 9 the length of ES_Icon_W and ES_Icon_H, so each
			// replace removes exactly its marker.
			data.replace(pos, pos + 7, imagePath);

			// 替换图标大小
			pos = data.indexOf("ES_Icon_W");

			if (pos != -1) {
				data.replace(pos, pos + 9, imageWidth);
			}

			pos = data.indexOf("ES_Icon_H");

			if (pos != -1) {
				data.replace(pos, pos + 9, imageHeight);
			}

		}

		// Check "ES_Info01"
		pos = data.indexOf("ES_Info01\">");

		// The header slot gets the channel title, or for type 128 the item title.
		if (pos != -1) {
			int cur = data.indexOf("<", pos);

			if (mType != 128) {
				data.insert(cur, mChannelTitle);
			} else {
				if (mNews != null)
					data.insert(cur, mNews.getTitle());
			}
		}

		// Type 128 skips the title slot because its title already fills the header slot.
		if (mType != 128) {
			// Check "ES_Title01"
			pos = data.indexOf("ES_Title01\">");

			if (pos != -1) {
				int cur = data.indexOf("<", pos);
				data.insert(cur, mNews.getTitle());
			}
		}

		// Check "ES_Mode"
		pos = data.indexOf("ES_Mode\">");

		// The mode label is put in brackets before the next tag. It follows the mode passed in,
		// except that the type and mode pairs loadHtml falls back on, and library files forced
		// into description, are labelled as description.
		if (pos != -1) {
			int cur = data.indexOf("<", pos);
			String modeStr = "";

			if (viewMode == 0) {
				modeStr = getResources().getString(R.string.IDS_VIEWMODE_FULL);
			} else if (viewMode == 1) {
				modeStr = getResources().getString(R.string.IDS_VIEWMODE_DESC);
			} else {
				modeStr = getResources().getString(R.string.IDS_VIEWMODE_TEXT);
			}

			if (((mType == 16) && (viewMode == 2))
					|| ((mType == 64) && (viewMode == 2))
					|| ((mType == 128) && (viewMode == 2))
					|| (mLibrarySpecialMode)) {
				modeStr = getString(R.string.IDS_VIEWMODE_DESC);
			}

			data.insert(cur, String.format("[%s]", modeStr));
		}

		// Check "ES_Datetime"
		pos = data.indexOf("ES_Datetime\">");

		// The item time is formatted by RssUtils from its last-update milliseconds.
		if (pos != -1) {
			int cur = data.indexOf("<", pos);
			data.insert(
					cur,
					RssUtils.millisToDateString(mNews.getLastUpdateTime(),
							getApplicationContext()));
		}

		// Check "ES_Des01"
		pos = data.indexOf("ES_Des01\">");

		// The body depends on the mode: the description in mode 1 or forced library description,
		// with a fallback text when it is null or empty; the fetched content in mode 2; mMessage
		// in mode 0. Any other mode inserts nothing.
		if (pos != -1) {
			int cur = data.indexOf("<", pos);

			if ((viewMode == 1) || mLibrarySpecialMode) {
				String newsDesc = mNews.getDesc();

				if ((newsDesc == null) || (newsDesc.length() == 0)) {
					newsDesc = getResources().getString(
							R.string.IDS_DLG_NEWS_HTML_NO_DESC);
				}

				// Any table start tag in any letter case gains class desc; for example <Table
				// border=1> becomes <TABLE class="desc" border=1>. The \b keeps longer tag names
				// starting with table from matching.
				newsDesc = newsDesc.replaceAll("<(T|t)(A|a)(B|b)(L|l)(E|e)\\b",
						"<TABLE class=\"desc\"");

				data.insert(cur, newsDesc);
			} else if (viewMode == 2) {
				data.insert(cur, mNews.getContent());
			} else if (viewMode == 0) {
				data.insert(cur, mMessage);
			}
		}

		// Podcast templates also get enclosure fields: link, MIME type and formatted size when the
		// enclosure URL is not null, empty or the null-link marker; otherwise only a without-file
		// note goes into the link slot.
		if ((mType == 16)
				|| (mType == 64)) {
			// With an enclosure, show its link, type and size; otherwise show that there is no file.

			if ((mNews.getEnclosureURL() != null)
					&& !mNews.getEnclosureURL().equals("")
					&& mNews.getEnclosureURL().length() != 0
					&& !(mNews.getEnclosureURL().equals("talvetraNullLink"))) {
				pos = data.indexOf("ES_Enclosure_Link\">");

				if (pos != -1) {
					int cur = data.indexOf("<", pos);

					data.insert(
							cur,
							String.format("%s :<br>%s",
									getString(R.string.IDS_DLG_NEWS_LINK),
									mNews.getEnclosureURL()));
				}

				pos = data.indexOf("ES_Enclosure_Type\">");

				if (pos != -1) {
					int cur = data.indexOf("<", pos);

					data.insert(
							cur,
							String.format("%s :<br>%s",
									getString(R.string.IDS_DLG_NEWS_TYPE),
									mNews.getEnclosureType()));
				}

				pos = data.indexOf("ES_Enclosure_Length\">");

				if (pos != -1) {
					int cur = data.indexOf("<", pos);

					data.insert(
							cur,
							String.format(
									"%s :<br>%s",
									getString(R.string.IDS_DLG_NEWS_SIZE),
									RssUtils.sizeFormat(
											mNews.getEnclosureLength(),
											3103)));
				}
			} else {
				pos = data.indexOf("ES_Enclosure_Link\">");

				if (pos != -1) {
					int cur = data.indexOf("<", pos);

					data.insert(cur, getApplicationContext().getString(
							R.string.IDS_WITHOUT_FILE));
				}
			}
		}

		return data.toString();
	}

	/**
	 * Runs on the UI thread after the extraction thread posts ID_CONTENT_EXTRACTOR. It renders
	 * mPlainText in full-text mode 2 and always closes and clears the progress dialog in finally,
	 * so the next getHtml starts with a new one.
	 */
	private void messageHandler_contentExtractor(Bundle data) {
		try {
			WebView wv = (WebView) findViewById(R.id.RssNews_WebView01);

			mNews.setContent(mPlainText);

			wv.clearView();
			wv.loadDataWithBaseURL(null, loadHtmlContent(2), "text/html",
					"utf-8", "about:blank");
		} catch (Exception err) {
		} finally {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * On HTTP 200 the dialog switches to the extraction message and a worker thread runs
	 * ContentExtractor over the downloaded content and the item title. The worker always posts
	 * ID_CONTENT_EXTRACTOR and deletes the client's content file in its finally block. Any other
	 * status closes the dialog and shows the no-data text in mode 2.
	 */
	private void messageHandler_httpClient(Bundle data) {
		int result = data.getInt("HTTP_Result");

		if (result == 200) {
			mProgressDialog
					.setMessage(getString(R.string.IDS_PROCESS_CONTENT_EXTRACTOR));

			// To extract plain text
			new Thread() {
				public void run() {
					ContentExtractor ce = null;

					try {
						ce = new ContentExtractor(httpClient.getContent(),
								mNews.getTitle());
					} catch (Exception err) {
						mPlainText = getString(R.string.IDS_DLG_NEWS_HTML_NO_CONTENT);
					} finally {
						if (ce != null) {
							try {
								// The extracted text is stored after a round trip through getBytes
								// and UTF-8 decoding. The no-content text is used when
								// construction fails or the extractor returns the null-link
								// marker, and an encoding error leaves mPlainText at its previous
								// value.
								mPlainText = new String(ce.ExtractPlainText()
										.toString().getBytes(), "utf-8");

								if (mPlainText
										.equalsIgnoreCase("talvetraNullLink")) {
									mPlainText = getString(R.string.IDS_DLG_NEWS_HTML_NO_CONTENT);
								}
							} catch (UnsupportedEncodingException err) {
							}
						}

						Message sendMsg = onMessageHandler
								.obtainMessage(ID_CONTENT_EXTRACTOR);

						onMessageHandler.sendMessage(sendMsg);

						httpClient.deleteContentFile();
					}
				}
			}.start();
		} else {
			mProgressDialog.dismiss();
			mProgressDialog = null;

			WebView wv = (WebView) findViewById(R.id.RssNews_WebView01);

			mNews.setContent(getResources().getString(
					R.string.IDS_DLG_NEWS_HTML_NO_DATA));

			wv.clearView();
			wv.loadDataWithBaseURL(null, loadHtmlContent(2), "text/html",
					"utf-8", "about:blank");
		}
	}

	/**
	 * Saves a copy of the item to the library through NewsSaveToLibraryCommand; an item without a
	 * link only gets an alert. The copy carries id, title, description, URL, source, time and
	 * type.
	 */
	private void newsSaveToLibrary() {
		if (FileUtils.isNullLink(mNews.getHtmlURL())) {
			new AlertDialog.Builder(RssNewsActivity.this)
					.setTitle(R.string.IDS_NEWS_NOT_PROVIDE_LINK)
					.setPositiveButton(R.string.IDS_OK, null)
					.show();

			return;
		}

		RssNews newsSave = new RssNews();

		newsSave.setId(mNews.getId());
		newsSave.setTitle(mNews.getTitle());

		// A description equal to the no-description placeholder text, ignoring case, is saved as
		// empty.
		if (getString(R.string.IDS_DLG_NEWS_HTML_NO_DESC)
				.equalsIgnoreCase(mNews.getDesc()))
			newsSave.setDesc("");
		else
			newsSave.setDesc(mNews.getDesc());

		newsSave.setHtmlURL(mNews.getHtmlURL());
		newsSave.setSource(mNews.getSource());
		newsSave.setLastUpdateTime(mNews.getLastUpdateTime());
		newsSave.setType(mNews.getType());

		NewsSaveToLibraryCommand command = new NewsSaveToLibraryCommand(this,
				newsSave, 0);

		command.execute();
	}

	/**
	 * Plays a one-item list holding only the current item.
	 */
	private void playPodcast() {
		PlayPodcastCommand command = new PlayPodcastCommand(this, mNews, -1);
		ArrayList<RssNews> ps = new ArrayList<RssNews>();
		ps.add(mNews);

		command.setPlayItems(ps);
		command.execute();
	}

	/**
	 * Disabling also dims the download button to alpha 100 of 255, so the state shows even though
	 * the icon stays in place.
	 */
	private void setBtnButtonStatus(boolean on) {
		ImageButton button = (ImageButton) findViewById(R.id.RssNews_Button_Download);

		button.setEnabled(on);

		if (on) {
			button.setAlpha(255);
		} else {
			button.setAlpha(100);
		}
	}

	private void smsSending(RssNews news) {
		SendingbySmsCommand command = new SendingbySmsCommand(this, news, 0);

		command.execute();
	}

	/**
	 * Records one view of rss. On the first view of an id it bumps the click count, marks the item
	 * read and counts it if it was unread, then stores it. Later views bump the stored object's
	 * count instead, since loadData builds a new object each time. For example, viewing unread
	 * item 7, leaving and returning gives one entry with two added clicks and mNewsReadCount 1.
	 */
	private void updateIsReadStatus(RssNews rss) {
		RssNews t = null;

		for (RssNews rs : mNewsRead) {
			if (rs.getId() == rss.getId()) {
				t = rs;

				break;
			}
		}

		if (t == null) {

			rss.setClickCount(rss.getClickCount() + 1);

			if (!rss.getIsRead()) {

				rss.setIsRead(true);
				mNewsReadCount++;
			}

			mNewsRead.add(rss);
		} else {
			t.setClickCount(t.getClickCount() + 1);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The extras must include news_id, because indexOf runs on that list at once. onCreate wires
	 * all toolbar buttons and WebView callbacks before the final loadData, so the first render
	 * already has its font size and error handling.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.rss_news);

		mIntent = getIntent();

		Bundle extras = getIntent().getExtras();

		mType = extras.getInt("channel_type");
		mChannelTitle = extras.getString("channel_title");
		mChannelId = extras.getInt("channel_id");
		mChannelIconId = extras.getInt("channel_icon_id");

		mNewsId = extras.getInt("id");
		mNewsIdList = extras.getIntegerArrayList("news_id");
		mNewsIdIndex = mNewsIdList.indexOf(Integer.valueOf(mNewsId));

		mLastNewsIdIndex = mNewsIdIndex;

		// mNewsRead is created as MyList so onKeyDown can cast it when putting it into the result
		// intent.
		mNewsReadMap = new HashMap<RssNews, Integer>();
		mNewsRead = new MyList<RssNews>();

		// Registers the base receiver for the five broadcast actions that processReceive handles.
		registerReceiver(mBaseReceiver, new IntentFilter("UpdateData"));
		registerReceiver(mBaseReceiver, new IntentFilter("LoadDataFinished"));
		registerReceiver(mBaseReceiver, new IntentFilter("DL_Podcast_Start"));
		registerReceiver(mBaseReceiver, new IntentFilter("DL_Podcast_Done"));
		registerReceiver(mBaseReceiver, new IntentFilter("Channel_Refresh_Done"));

		if (RegData.getInstance().isShakeNewsEnbale()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Rect size_24X24 = RegData.getInstance().getLargeButtonIconSize(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.RssNews_Button_FontSize);
		imageButton.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_fontsize, size_24X24.width(), size_24X24.height()));
		imageButton.setOnClickListener(OnBtnFontSizeClick());

		ImageButton btnViewMode = (ImageButton) findViewById(R.id.RssNews_Button_ViewMode);
		btnViewMode.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.menu_viewmode, size_24X24.width(), size_24X24.height()));
		btnViewMode.setOnClickListener(OnBtnViewModeClick());

		ImageButton btnFirst = (ImageButton) findViewById(R.id.RssNews_Button_First);
		ImageButton btnLast = (ImageButton) findViewById(R.id.RssNews_Button_Last);
		ImageButton btnPrior = (ImageButton) findViewById(R.id.RssNews_Button_Prior);
		ImageButton btnNext = (ImageButton) findViewById(R.id.RssNews_Button_Next);
		TextView tvRec = (TextView) findViewById(R.id.RssNews_TextView_Rec);

		btnFirst.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_first, size_24X24.width(), size_24X24.height()));
		btnFirst.setOnClickListener(OnBtnFirstClick());

		btnLast.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_last, size_24X24.width(), size_24X24.height()));
		btnLast.setOnClickListener(OnBtnLastClick());

		btnPrior.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_previous, size_24X24.width(), size_24X24.height()));
		btnPrior.setOnClickListener(OnBtnPriorClick());

		btnNext.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_next, size_24X24.width(), size_24X24.height()));
		btnNext.setOnClickListener(OnBtnNextClick());

		btnFirst.setVisibility(View.GONE);
		btnLast.setVisibility(View.GONE);

		ImageButton btnPlay = (ImageButton) findViewById(R.id.RssNews_Button_Play);
		btnPlay.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_play, size_24X24.width(), size_24X24.height()));
		btnPlay.setOnClickListener(OnPlayClick());

		ImageButton btnDownload = (ImageButton) findViewById(R.id.RssNews_Button_Download);
		btnDownload.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_download, size_24X24.width(), size_24X24.height()));
		btnDownload.setOnClickListener(OnDownloadClick());

		ImageButton btnChangeStyle = (ImageButton) findViewById(R.id.RssNews_Button_ChangeStyle);
		btnChangeStyle.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.change_background, size_24X24.width(),
				size_24X24.height()));
		btnChangeStyle.setOnClickListener(OnChangeStyleClick());

		// Maps the list font size index to the position label size in sp: 0 gives 16, 1 gives 14,
		// 3 gives 10, and any other value 12. Because the default case sets a size, textSize is
		// never -1 after the switch.
		float textSize = -1;
		switch (RegData.getInstance().getListFontSize()) {
		case 0:
			textSize = (float) 16.0;
			break;
		case 1:
			textSize = (float) 14.0;
			break;
		case 3:
			textSize = (float) 10.0;
			break;
		default:
			textSize = (float) 12.0;
			break;
		}

		if (textSize != -1) {
			tvRec = (TextView) findViewById(R.id.RssNews_TextView_Rec);
			tvRec.setTextSize(textSize);
			tvRec.setTextColor(Color.WHITE);
		}

		// A horizontal move (direction 1) with an absolute scrollDX above 80 changes the item: a
		// positive value goes forward, a negative one goes back.
		final WebView wv = (WebView) findViewById(R.id.RssNews_WebView01);

		((NewsWebView) wv).setOnMovingListener(new NewsWebView.OnMovingListener() {
			@Override
			public void OnMove(int direction, int scrollDX, int scrollDY) {
				if (direction == 1) {
					if (Math.abs(scrollDX) > 80) {
						if (scrollDX > 0) {
							goNextNews();
						} else {
							goPreviousNews();
						}
					}
				}
			}

		});

		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		// Progress below 100 shows the activity's progress indicator; at 100 it hides it and
		// applies any scroll restore left by changeStyle.
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress != 100) {
					showProgress();
				} else {// progress == 100

					hideProgress();
					// reset scroll position
					if (mScrollY != -1) {
						wv.scrollTo(0, mScrollY);
						mScrollY = -1;
					}
				}

			}
		});
		// On a load error the no-data text becomes mMessage and the template is drawn over the
		// failed page with the stored view mode, in the current background colour.
		wv.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				if (mNews == null) {
					return;
				}

				// When mRootUrl is set, errors whose failing URL differs from it are ignored;
				// while it is null, every reported error is handled.
				if ((mRootUrl != null) && !failingUrl.equals(mRootUrl)) {
					return;
				}

				mMessage =
						getResources().getString(
								R.string.IDS_DLG_NEWS_HTML_NO_DATA);

				view.clearView();

				if (RegData.getInstance().getHtmlTempType() == HtmlTempType.HT_BLACK) {
					view.setBackgroundColor(Color.BLACK);
				} else {
					view.setBackgroundColor(Color.WHITE);
				}

				view.loadDataWithBaseURL(null,
						loadHtmlContent(RegData.getInstance().getViewMode()),
						"text/html", "utf-8", "about:blank");
			}
		});

		// The stored browser font size is applied before the first item loads.
		changeFontSize(RegData.getInstance().getBrowserFontSize());

		loadData(mNewsId);
	}

	/**
	 * Managed dialogs are built once per id and reused by later showDialog calls, so state fixed
	 * here, such as the checked entry, stays as it was at the first showing; onPrepareDialog
	 * refreshes the title text of the confirmation dialogs each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
		// The chosen index is stored as the browser font size and applied at once, but only if it
		// changed.
		case ID_SHOW_DIALOG_FONT_SIZE: {
			dialog =
					new AlertDialog.Builder(this)
							.setTitle(
									getResources().getString(
											R.string.IDS_DLG_NEWS_MENU_FONT_SIZE))
							.setSingleChoiceItems(R.array.IDR_NEWS_FONT_SIZE,
									RegData.getInstance().getBrowserFontSize(),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											RegData rd = RegData.getInstance();

											if (rd.getBrowserFontSize() != which) {
												rd.setBrowserFontSize((byte) which);

												changeFontSize(rd
														.getBrowserFontSize());
											}

											dialog.dismiss();
										}
									}).create();
			break;
		}
		// Same list and selection mapping as OnBtnViewModeClick, and the same handling of
		// viewModeChange and lastViewMode on a choice.
		case ID_SHOW_DIALOG_VIEW_MODE:
			int items = R.array.IDR_NEWS_VIEW_MODE;

			if ((mType == 128)
					|| (mType == 16)
					|| (mType == 64)) {
				items = R.array.IDR_NEWS_VIEW_MODE_FOR_LIBRARY;
			}

			int currentSelect = RegData.getInstance().getViewMode();

			if (((mType == 16) && (currentSelect == 2))
					|| ((mType == 64) && (currentSelect == 2))
					|| ((mType == 128) && (currentSelect == 2))) {
				currentSelect = 1;
			}

			if ((mType == 128) && (currentSelect == 3)) {
				currentSelect = 0;
			}

			dialog =
					new AlertDialog.Builder(this)
							.setTitle(
									getResources().getString(
											R.string.IDS_VIEWMODE))
							.setSingleChoiceItems(items, currentSelect,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// For restore viewMode
											viewModeChange = true;
											dialog.dismiss();

											lastViewMode = RegData
													.getInstance()
													.getViewMode();

											if (RegData.getInstance()
													.getViewMode() != which) {
												RegData.getInstance()
														.setViewMode(
																(byte) which);
												loadHtml();
											}
										}
									}).create();
			break;
		// Confirm 1 (web-mode page load). OK saves the current mode, marks the item read, turns
		// confirmation off when the box is ticked, loads the URL and clears viewModeChange. Cancel
		// and Back both go to doNetworkConfirmCancel.
		case ID_SHOW_DIALOG_NETWORK_COMFIRM_1: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View view =
					LayoutInflater.from(this).inflate(
							R.layout.network_confirm, null);

			builder.setView(view);
			builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
			builder.setPositiveButton(R.string.IDS_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							lastViewMode = RegData.getInstance().getViewMode();

							updateIsReadStatus(mNews);

							mFirst = false;

							if (((CheckBox) view
									.findViewById(R.id.CheckBox))
									.isChecked()) {
								RegData.getInstance().setConnectNetworkConfirm(
										false);
							}

							WebView wv =
									(WebView) findViewById(R.id.RssNews_WebView01);

							wv.clearView();
							wv.loadUrl(mNews.getHtmlURL());

							viewModeChange = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					doNetworkConfirmCancel();

				}
			}).setNegativeButton(R.string.IDS_CANCEL,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							doNetworkConfirmCancel();

						}
					});

			dialog = builder.create();
			break;
		}
		// Confirm 2 (full-text fetch) works like confirm 1, but OK starts getHtml and refreshes
		// the toolbar instead of loading the URL.
		case ID_SHOW_DIALOG_NETWORK_COMFIRM_2: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View view =
					LayoutInflater.from(this).inflate(
							R.layout.network_confirm, null);

			builder.setView(view);
			builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
			builder.setPositiveButton(R.string.IDS_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							lastViewMode = RegData.getInstance().getViewMode();

							updateIsReadStatus(mNews);

							mFirst = false;

							if (((CheckBox) view
									.findViewById(R.id.CheckBox))
									.isChecked()) {
								RegData.getInstance().setConnectNetworkConfirm(
										false);
							}

							getHtml();
							displayInfo();
							viewModeChange = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					doNetworkConfirmCancel();

				}
			}).setNegativeButton(R.string.IDS_CANCEL,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							doNetworkConfirmCancel();

						}
					});

			dialog = builder.create();
			break;
		}
		// Confirm 3 (podcast download): OK starts the download after the same checkbox handling,
		// while Cancel only closes the dialog.
		case ID_SHOW_DIALOG_NETWORK_COMFIRM_3: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View view =
					LayoutInflater.from(this).inflate(
							R.layout.network_confirm, null);

			builder.setView(view);
			builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
			builder.setPositiveButton(R.string.IDS_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							mFirst = false;

							if (((CheckBox) view
									.findViewById(R.id.CheckBox))
									.isChecked()) {
								RegData.getInstance().setConnectNetworkConfirm(
										false);
							}

							downloadPodcast();
						}
					}).setNegativeButton(R.string.IDS_CANCEL,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			// viewModeChange is cleared when the dialog is built, which for a managed dialog
			// happens only on its first showing.
			viewModeChange = false;
			dialog = builder.create();
			break;
		}
		// Confirm 4 (external viewer): OK sends ACTION_VIEW with the item URL and shows the
		// no-link alert if starting it throws.
		case ID_SHOW_DIALOG_NETWORK_COMFIRM_4: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View view =
					LayoutInflater.from(this).inflate(
							R.layout.network_confirm, null);

			builder.setView(view);
			builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
			builder.setPositiveButton(R.string.IDS_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							if (((CheckBox) view
									.findViewById(R.id.CheckBox))
									.isChecked()) {
								RegData.getInstance().setConnectNetworkConfirm(
										false);
							}

							try {
								Intent it =
										new Intent(
												"android.intent.action.VIEW",
												Uri.parse(mNews.getHtmlURL()));

								RssNewsActivity.this.startActivity(it);
							} catch (Exception err) {
								new AlertDialog.Builder(
										RssNewsActivity.this)
										.setTitle(R.string.IDS_NEWS_NOT_PROVIDE_LINK)
										.setPositiveButton(
												R.string.IDS_OK,
												null).show();
							}
						}
					}).setNegativeButton(R.string.IDS_CANCEL,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			viewModeChange = false;
			dialog = builder.create();

			break;
		}
		default:
			break;
		}

		return dialog;
	}

	/**
	 * Menu icons are scaled to the menu icon size from RegData; onPrepareOptionsMenu sets
	 * visibility and titles each time the menu opens.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Rect size_32X32 = RegData.getInstance().getMenuIconSize(this);

		menu.add(0, ID_DLG_NEWS_MENU_SAVE, 0, R.string.IDS_NEWS_SAVE_LIBRARY)
				.setIcon(
						BitmapUtils.bitmapScale2(getResources(),
								R.drawable.download_notify,
								size_32X32.width(), size_32X32.height()));

		menu.add(0, ID_DLG_NEWS_MENU_STYLE, 0,
				R.string.IDS_DLG_NEWS_MENU_STYLE)
				.setIcon(
						BitmapUtils.bitmapScale2(getResources(),
								R.drawable.change_background,
								size_32X32.width(), size_32X32.height()));

		menu.add(0, ID_DLG_NEWS_MENU_LINK, 0,
				R.string.IDS_DLG_NEWS_MENU_LINK)
				.setIcon(
						BitmapUtils.bitmapScale2(getResources(),
								R.drawable.menu_link, size_32X32.width(),
								size_32X32.height()));

		menu.add(0, ID_DLG_NEWS_MENU_EMAIL, 0,
				R.string.IDS_DLG_NEWS_MENU_EMAIL)
				.setIcon(
						BitmapUtils.bitmapScale2(getResources(),
								R.drawable.menu_email, size_32X32.width(),
								size_32X32.height()));

		menu.add(0, ID_DLG_NEWS_MENU_SMS, 0, R.string.IDS_DLG_NEWS_MENU_SMS)
				.setIcon(
						BitmapUtils.bitmapScale2(getResources(),
								R.drawable.menu_sms, size_32X32.width(),
								size_32X32.height()));

		return true;
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return super.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}

	/**
	 * Stops any page load still running before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		((WebView) findViewById(R.id.RssNews_WebView01)).stopLoading();

		// Clears the reserved news that loadData stored in RegData.
		RegData.getInstance().setReserveNews(null);

		super.onDestroy();
	}

	/**
	 * Back returns RESULT_OK with the launching intent and finishes the activity; other keys go to
	 * the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mNewsRead != null) {
				// The read list goes under news_id and the newly-read count under channel.
				mIntent.putExtra("news_id", (MyList<RssNews>) mNewsRead);
				mIntent.putExtra("channel", mNewsReadCount);
			}
			setResult(RESULT_OK, mIntent);
			finish();

			retval = true;
			break;
		default:
			retval = super.onKeyDown(keyCode, event);
			break;
		}

		return retval;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Dispatches the menu items by id; the method returns false in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ID_DLG_NEWS_MENU_SAVE:
			newsSaveToLibrary();
			break;
		case ID_DLG_NEWS_MENU_STYLE:
			changeStyle();
			break;
		case ID_DLG_NEWS_MENU_LINK:
			// A library file that is not html or htm is opened through a chooser with the MIME
			// type for its extension; any failure to start it is ignored.
			if ((mType == 128)
					&& (!mNews.getFileType().equals("html"))
					&& (!mNews.getFileType().equals("htm"))) {
				String path = FileUtils.replaceFileSeparator(RegData
						.getInstance().getLibraryPath()
						+ mNews.getFilePath()
						+ System
								.getProperty("file.separator")
						+ mNews.getFileName() + "." + mNews.getFileType());

				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);

					intent.setDataAndType(Uri.parse("file://" + path),
							RssUtils.getMimeType(mNews.getFileType()));
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					startActivity(Intent.createChooser(intent, "talveTra"));
				} catch (Exception err) {
				}

			} else {
				// Otherwise the URL opens in an external viewer, behind confirm dialog 4 when
				// confirmation is on and the connection is reported as ID_NETWORK_OTHER; a missing
				// link or a failed start shows the no-link alert.
				if ((mNews.getHtmlURL() == null)
						|| (mNews.getHtmlURL().equals("talvetraNullLink"))) {
					new AlertDialog.Builder(RssNewsActivity.this)
							.setTitle(R.string.IDS_NEWS_NOT_PROVIDE_LINK)
							.setPositiveButton(R.string.IDS_OK, null).show();
				} else {
					if (RegData.getInstance().getConnectNetworkConfirm()) {
						if (NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER) {
							showDialog(ID_SHOW_DIALOG_NETWORK_COMFIRM_4);
						} else {
							try {
								Intent it =
										new Intent("android.intent.action.VIEW",
												Uri.parse(mNews.getHtmlURL()));

								startActivity(it);
							} catch (Exception err) {
								new AlertDialog.Builder(
										RssNewsActivity.this)
										.setTitle(R.string.IDS_NEWS_NOT_PROVIDE_LINK)
										.setPositiveButton(
												R.string.IDS_OK,
												null).show();
							}
						}
					} else {
						try {
							Intent it =
									new Intent("android.intent.action.VIEW",
											Uri.parse(mNews.getHtmlURL()));

							startActivity(it);
						} catch (Exception err) {
							new AlertDialog.Builder(RssNewsActivity.this)
									.setTitle(R.string.IDS_NEWS_NOT_PROVIDE_LINK)
									.setPositiveButton(R.string.IDS_OK, null).show();
						}
					}
				}
			}
			break;
		case ID_DLG_NEWS_MENU_DOWNLOAD:
			if (RegData.getInstance().getConnectNetworkConfirm()) {
				if (NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER) {
					showDialog(ID_SHOW_DIALOG_NETWORK_COMFIRM_3);
				} else {
					downloadPodcast();
				}
			} else {
				downloadPodcast();
			}
			break;
		case ID_DLG_NEWS_MENU_PLAY:
			playPodcast();
			break;
		case ID_DLG_NEWS_MENU_EMAIL:
			emailSending(mNews);
			break;
		case ID_DLG_NEWS_MENU_SMS:
			smsSending(mNews);
			break;
		default:
			break;
		}

		return false;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
	}

	@Override
	protected void onPause() {
		disableShake();
		super.onPause();
	}

	/**
	 * Each time a confirmation dialog is shown, its text view gets the current item title, since
	 * the managed dialog object itself is reused.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if ((id == ID_SHOW_DIALOG_NETWORK_COMFIRM_1)
				|| (id == ID_SHOW_DIALOG_NETWORK_COMFIRM_2)
				|| (id == ID_SHOW_DIALOG_NETWORK_COMFIRM_3)
				|| (id == ID_SHOW_DIALOG_NETWORK_COMFIRM_4)) {
			TextView tv;
			tv =
					(TextView) ((AlertDialog) dialog)
							.findViewById(R.id.TextView);
			tv.setText(mNews.getTitle());
		}

		super.onPrepareDialog(id, dialog);
	}

	/**
	 * The style item is hidden for types 8, 520, 32, 544, 128 and 640, which show the style
	 * toolbar button instead; for other types it shows only in modes 1 and 2. Save shows only for
	 * types 8 and 32, and for type 128 the link item is retitled for html/htm files or other
	 * files.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ((mType == 8)
				|| (mType == 520)
				|| (mType == 32)
				|| (mType == 544)
				|| (mType == 128)
				|| (mType == 640)) {
			menu.findItem(ID_DLG_NEWS_MENU_STYLE).setVisible(false);
		} else {
			if ((RegData.getInstance().getViewMode() == 1)
					|| (RegData.getInstance().getViewMode() == 2)) {
				menu.findItem(ID_DLG_NEWS_MENU_STYLE).setVisible(true);
			} else {
				menu.findItem(ID_DLG_NEWS_MENU_STYLE).setVisible(false);
			}
		}

		if ((mType != 8)
				&& (mType != 32)) {
			menu.findItem(ID_DLG_NEWS_MENU_SAVE).setVisible(false);
		}

		if (mType == 128) {
			if ((mNews.getFileType().equals("html"))
					|| (mNews.getFileType().equals("htm"))) {
				menu.findItem(ID_DLG_NEWS_MENU_LINK).setTitle(
						R.string.IDS_DLG_NEWS_MENU_LINK);
			} else {
				menu.findItem(ID_DLG_NEWS_MENU_LINK).setTitle(
						R.string.IDS_DLG_NEWS_MENU_EXTERNAL_PROGRAM);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shake listening starts again and the WebView cache is switched off each time the activity
	 * resumes.
	 */
	@Override
	protected void onResume() {
		enableShake();

		((WebView) findViewById(R.id.RssNews_WebView01)).getSettings()
				.setCacheMode(WebSettings.LOAD_NO_CACHE);
		super.onResume();
	}

	/**
	 * Acts only on accelerometer events and only while shake navigation is enabled in RegData.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (RegData.getInstance().isShakeNewsEnbale()) {
			float[] values = event.values;
			int sensorType = event.sensor.getType();

			if (sensorType == Sensor.TYPE_ACCELEROMETER) {
				long curTime = System.currentTimeMillis();
				// Samples are accepted at most once every 100 ms. On the first sample lastUpdate
				// is -1, so the elapsed time is the whole clock value and the computed speed is
				// too small to fire.
				if ((curTime - lastUpdate) > 100) {
					if (!shakeTag) {
						count++;
						count %= 3;
						if (count == 0)
							shakeTag = true;
					}
					long diffTime = (curTime - lastUpdate);
					lastUpdate = curTime;
					x = values[SensorManager.DATA_X];
					y = values[SensorManager.DATA_Y];
					z = values[SensorManager.DATA_Z];
					// Speed is the change in the sum of the three axes divided by the elapsed ms
					// and multiplied by 10000. For example, a sum change of 12 over 120 ms gives
					// 1000, which is above the threshold of 800.
					float speed =
							Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
					if (speed > SHAKE_THRESHOLD && shakeTag) {
						shakeTag = false;
						// A shake counts as next when x rose and y rose by more than 1, and as
						// previous when x fell and y fell by more than 1; any other strong shake
						// only clears shakeTag.
						if ((x - last_x) > 0 && (y - last_y) > 1) {
							goNextNews();
							Toast.makeText(RssNewsActivity.this,
									R.string.IDS_NEWS_NEXT,
									Toast.LENGTH_SHORT).show();
						} else if ((x - last_x) < 0 && (y - last_y) < -1) {
							goPreviousNews();
							Toast.makeText(RssNewsActivity.this,
									R.string.IDS_NEWS_PREVIOUS,
									Toast.LENGTH_SHORT).show();
						}
					}
					last_x = x;
					last_y = y;
					last_z = z;
				}
			}
		}
	}

	/**
	 * Shake listening follows window focus as well, so it stops while a dialog or menu holds the
	 * focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!hasFocus) {
			disableShake();
		} else {
			enableShake();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * UpdateData reloads the current item, while LoadDataFinished and Lazyload_done replace the id
	 * list. DL_Podcast_Done for the shown item copies its preload flag and re-enables download.
	 * Channel_Refresh_Done for the shown item's channel reloads that channel's items with the
	 * stored sort and unread filter and rebuilds the list. Unknown actions go to the base class.
	 */
	@Override
	protected void processReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals("UpdateData")) { // referesh item
			loadData(mNewsId);
			displayInfo();
		} else if (action.equals("LoadDataFinished")) {
			mNewsIdList = intent
					.getIntegerArrayListExtra("news_id");

			displayInfo();
		} else if (action.equals("Lazyload_done")) { // lazyLoad
														// finish
			mNewsIdList = intent
					.getIntegerArrayListExtra("news_id");

			displayInfo();
		} else if (action.equals("DL_Podcast_Start")) { // start
														// download
														// podcast
		} else if (action.equals("DL_Podcast_Done")) { // download
														// podcast
														// done
			RssNews item = (RssNews) intent
					.getSerializableExtra("key_object");

			// Only a download of the item on screen changes the toolbar; other finished downloads
			// are ignored here.
			if (item.getId() == mNews.getId()) {
				mNews.setIsPreload(item.getIsPreload());

				setBtnButtonStatus(true);
				displayInfo();
			}
		} else if (action.equals("Channel_Refresh_Done")) {
			RssChannel channel = (RssChannel) intent
					.getSerializableExtra("key_object");

			// Only a refresh of the shown item's own channel rebuilds the list.
			if (channel.getId() == mNews.getParentId()) {
				Service cs = ServiceAgent.getInstance().takeService(mType);

				cs.loadChannelItemsAction(channel, RegData.getInstance()
						.getNewsSortType(mType), null, RegData.getInstance()
						.getNewsShowAllUnRead(mType), false);

				// The list is rebuilt in place, and the index moves to wherever the shown item now
				// sits; for example, three items with the shown one second set the index to 1.
				mNewsIdList.clear();

				if (channel.getAllNews() != null) {
					for (int i = 0; i < channel.getAllNews().size(); i++) {
						RssNews news = (RssNews) channel.getAllNews().get(i);

						mNewsIdList.add(Integer.valueOf(news.getId()));

						if (mNews.getId() == news.getId()) {
							mNewsIdIndex = i;
						}
					}
				}

				// If the shown item is gone and the list got shorter, the old index is clamped to
				// the last entry; for example, old index 5 with three items becomes 2. mNewsId is
				// then re-read from the new position.
				if (mNewsIdIndex >= mNewsIdList.size()) {
					mNewsIdIndex = mNewsIdList.size() - 1;
				}

				displayInfo();

				mNewsId = mNewsIdList.get(mNewsIdIndex);
			}
		} else {
			super.processReceive(context, intent);
		}
	}
}
