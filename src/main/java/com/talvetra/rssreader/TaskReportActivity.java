/*
 * Shows background tasks from the shared task agent in three tabs: channel refresh, podcast
 * download and library save. While the screen is resumed, the activity observes the agent. Each
 * notice adds the reported task to a per-type list in mItemsMap, or rebuilds every list. Adapter
 * refreshes and counter updates are then posted as UPDATE messages to mHandler, so list views
 * change on the thread that created it. The task type value is used as the map key, the adapter
 * index and the tab index, so all three must stay in the same order. Cancelling a task from the
 * long-press dialog or the menu sets isModify, which makes onDestroy send a broadcast.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskitem.BaseTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.BackgroundTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.Progressable;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Registered with the task agent as a java.util.Observer between onResume and onPause.
 */
public class TaskReportActivity extends BaseActivity implements
		Observer {
	/**
	 * Intent int extra naming the tab index to select when the screen opens. If it is -1 or
	 * absent, the TabHost default stays selected.
	 */
	public static final String KEY_TAB_FOCUS = "Tab_Focus";

	/**
	 * Message code for mHandler. arg1 holds a tab index, or -1 to refresh all three tabs.
	 */
	public static final int UPDATE = 1001;

	/**
	 * These values are compared with BackgroundTaskItem.getTaskType(). They also serve as keys of
	 * mItemsMap, indexes into mAdapters and tab positions, so they must stay 0, 1 and 2 in tab
	 * order.
	 */
	public static final int TASK_CHANNEL_REFRESH = 0;
	public static final int TASK_PODCAST_DOWNLOAD = 1;
	public static final int TASK_LIBRARY_SAVE = 2;
	public static final int TASK_NOTIFICATION_ID = 0x1234;

	/**
	 * Long press on a scheduling or ongoing task opens a one-entry dialog whose first item cancels
	 * that task. Long presses on tasks in any other status do nothing.
	 */
	public class TaskItemLongClickListener implements
			android.widget.AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			BackgroundTaskListAdapter adp = (BackgroundTaskListAdapter) parent
					.getAdapter();
			final BackgroundTaskItem item = (BackgroundTaskItem) adp
					.getItem(position);

			// 258: scheduling, 260: ongoing
			if ((item.getProcessStatus() == 258)
					|| (item.getProcessStatus() == 260)) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(TaskReportActivity.this);
				dlg.setTitle(R.string.IDS_TASK_POPUP_MENU_TITLE);
				dlg.setItems(R.array.IDR_TASK_POPUP_MENU,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The status is checked again here because the task may have
								// finished while the dialog was open. A task that is already done
								// is not marked as cancelled.
								if (which == 0) {
									// 264: done
									if (item.getProcessStatus() != 264) {
										item.setCancel(true);
										// Makes onDestroy broadcast that data changed.
										isModify = true;
										// Refreshes every tab, because the cancelled task could
										// belong to any of them.
										mHandler.sendMessage(mHandler.obtainMessage(UPDATE, -1, 0));
									}
								}
							}
						});
				dlg.show();
			}
			// Reports the long click as not consumed.
			return false;
		}
	}

	/**
	 * Channel-kind icons picked by getIcon. In onCreate they are scaled to the large list icon
	 * size, while the four task-status icons below are scaled to 32 by 32.
	 */
	private Bitmap mRssIcon = null;
	private Bitmap mPodIcon = null;
	private Bitmap mWatchIcon = null;
	private Bitmap mLibIcon = null;
	private Bitmap mPlaylistIcon = null;
	private Bitmap mTaskIcon = null;
	private Bitmap mTaskOngoingIcon = null;
	private Bitmap mTaskSchedulingIcon = null;
	private Bitmap mTaskDoneIcon = null;

	/**
	 * Set when a task is cancelled from this screen. It is read and reset in onDestroy.
	 */
	private boolean isModify = false;

	/**
	 * One task list per task type, shared by the observer callback and the adapters. getView,
	 * clear, updateTaskCnt and cancel-all lock on this map object while they read or change the
	 * lists.
	 */
	private Map<Integer, ArrayList<BackgroundTaskItem>> mItemsMap;
	/**
	 * Filled in onCreate in the order channel refresh, download, library save, so that each list
	 * index equals its task type.
	 */
	private List<BackgroundTaskListAdapter> mAdapters = new ArrayList<BackgroundTaskListAdapter>();

	/**
	 * Empties each list but keeps all three keys. Adapters read the lists through the keys, so
	 * removing a key would make getCount throw.
	 */
	protected void clear() {
		synchronized (mItemsMap) {
			for (int g : mItemsMap.keySet()) {
				mItemsMap.get(g).clear();
			}
		}
	}

	/**
	 * The index is a task type. A value outside 0..2 makes the list throw
	 * IndexOutOfBoundsException.
	 */
	protected BackgroundTaskListAdapter getAdapter(int adapterPosition) {
		return mAdapters.get(adapterPosition);
	}

	/**
	 * Returns the same tag strings passed to newTabSpec in onCreate. Unknown positions give an
	 * empty string.
	 */
	protected String getTabTagString(int position) {
		String ret = "";
		switch (position) {
		case TASK_CHANNEL_REFRESH:
			ret = "CHANNEL REFRESH";
			break;
		case TASK_PODCAST_DOWNLOAD:
			ret = "DOWNLOAD";
			break;
		case TASK_LIBRARY_SAVE:
			ret = "LIBRARY SAVEs";
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity. Every
	 * notifyDataSetChanged goes through it, even when the observer callback runs on another
	 * thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BackgroundTaskListAdapter adp;
			switch (msg.what) {
			case UPDATE:
				// arg1 == -1 refreshes every tab
				if (msg.arg1 == -1) {
					adp = TaskReportActivity.this
							.getAdapter(TASK_CHANNEL_REFRESH);
					adp.notifyDataSetChanged();
					updateTaskCnt(TASK_CHANNEL_REFRESH);

					adp = TaskReportActivity.this
							.getAdapter(TASK_PODCAST_DOWNLOAD);
					adp.notifyDataSetChanged();
					updateTaskCnt(TASK_PODCAST_DOWNLOAD);

					adp = TaskReportActivity.this
							.getAdapter(TASK_LIBRARY_SAVE);
					adp.notifyDataSetChanged();
					updateTaskCnt(TASK_LIBRARY_SAVE);

				} else {
					// A single tab. arg1 must be 0..2 here, otherwise getAdapter throws.
					adp = TaskReportActivity.this.getAdapter(msg.arg1);
					adp.notifyDataSetChanged();
					updateTaskCnt(msg.arg1);
				}
				break;
			}
		}

		// Counts the tasks of one type by status and writes the totals into the counter header of
		// that tab. Nothing happens unless that tab is the one showing, because getCurrentView
		// returns only the selected tab's content. For example, statuses 258, 260, 260, 264 and
		// 272 give scheduling 1, ongoing 2, done 2 and total 5.
		protected void updateTaskCnt(int pos) {
			int total = 0;
			int ongoing = 0;
			int scheduling = 0;
			int done = 0;

			synchronized (mItemsMap) {
				TabHost tabhost = (TabHost) findViewById(android.R.id.tabhost);
				if (tabhost.getCurrentTab() == pos) {
					View view = tabhost.getCurrentView();
					ArrayList<BackgroundTaskItem> items = mItemsMap.get(pos);
					for (BackgroundTaskItem item : items) {
						switch (item.getProcessStatus()) {
						case 258:
							scheduling++;
							break;
						case 260:
							ongoing++;
							break;
						// Any status other than scheduling or ongoing counts as done. This
						// includes the failed and cancelled statuses.
						default:
							done++;
							break;
						}
					}
					total = scheduling + ongoing + done;
					TextView tv;

					tv = (TextView) view.findViewById(R.id.Task_Total);
					tv.setText(String.valueOf(total));

					tv = (TextView) view.findViewById(R.id.Task_Ongoing);
					tv.setText(String.valueOf(ongoing));

					tv = (TextView) view.findViewById(R.id.Task_Scheduling);
					tv.setText(String.valueOf(scheduling));

					tv = (TextView) view.findViewById(R.id.Task_Done);
					tv.setText(String.valueOf(done));
				}
			}
		}
	};

	/**
	 * Builds the lists and adapters first, then the icons, then the three tabs. The adapters must
	 * exist before the tab content factories run, because those factories fetch them from
	 * mAdapters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_report_layout);

		// All three keys are put in at once so that getCount, getItem and isContains never see a
		// missing list.
		mItemsMap = new HashMap<Integer, ArrayList<BackgroundTaskItem>>();
		mItemsMap.put(TASK_CHANNEL_REFRESH,
				new ArrayList<BackgroundTaskItem>());
		mItemsMap.put(TASK_PODCAST_DOWNLOAD,
				new ArrayList<BackgroundTaskItem>());
		mItemsMap.put(TASK_LIBRARY_SAVE, new ArrayList<BackgroundTaskItem>());

		// Adding in this order makes mAdapters.get(TASK_...) return the matching adapter.
		ChannelRefreshListAdapter chrefSettingAdp = new ChannelRefreshListAdapter();
		mAdapters.add(chrefSettingAdp);
		PodDownloadListAdapter podSettingAdp = new PodDownloadListAdapter();
		mAdapters.add(podSettingAdp);
		LibSaveListAdapter libSettingAdp = new LibSaveListAdapter();
		mAdapters.add(libSettingAdp);

		Resources resources;
		Bitmap bitmap;
		Drawable drawable;

		Rect iconDem = RegData.getInstance().getLargeListViewIconSize(this);
		resources = getApplicationContext().getResources();
		bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.channel_rss_icon);
		mRssIcon = BitmapUtils.bitmapScale1(bitmap, iconDem.width(), iconDem.height());
		bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.channel_pod_icon);
		mPodIcon = BitmapUtils.bitmapScale1(bitmap, iconDem.width(), iconDem.height());
		bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.channel_watch_icon);
		mWatchIcon = BitmapUtils.bitmapScale1(bitmap, iconDem.width(), iconDem.height());
		bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.channel_lib_icon);
		mLibIcon = BitmapUtils.bitmapScale1(bitmap, iconDem.width(), iconDem.height());
		bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.channel_pl_icon);
		mPlaylistIcon = BitmapUtils.bitmapScale1(bitmap, iconDem.width(), iconDem.height());

		bitmap = BitmapFactory.decodeResource(resources, R.drawable.task_icon);
		mTaskIcon = BitmapUtils.bitmapScale1(bitmap, 32, 32);
		bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.task_ongoing);
		mTaskOngoingIcon = BitmapUtils.bitmapScale1(bitmap, 32, 32);
		bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.task_scheduling);
		mTaskSchedulingIcon = BitmapUtils.bitmapScale1(bitmap, 32, 32);
		bitmap = BitmapFactory.decodeResource(resources, R.drawable.task_done);
		mTaskDoneIcon = BitmapUtils.bitmapScale1(bitmap, 32, 32);

		// A TabHost found by id must be set up before tabs are added.
		final TabHost tabhost = (TabHost) findViewById(android.R.id.tabhost);
		tabhost.setup();

		Rect tabIconDemension = RegData.getInstance().getButtonIconSize(this);
		// This tag must equal the string tested in onTabChanged and returned by getTabTagString.
		final TabHost.TabSpec tabChannelRefSpec = tabhost.newTabSpec("CHANNEL REFRESH");

		drawable = BitmapUtils.bitmapScale2(getResources(),
				R.drawable.channel_refresh, tabIconDemension.width(),
				tabIconDemension.height());
		tabChannelRefSpec.setIndicator(getString(R.string.IDS_TASK_CHANNEL_REFRESH), drawable);
		// Builds the tab content lazily: the four status icons above the list, a per-tab empty
		// text and the matching adapter. The long-press listener is attached so tasks can be
		// cancelled. The other two tabs repeat this with their own adapter and text.
		tabChannelRefSpec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				View tbView;
				ListView listView;
				TextView tv;
				ImageView imageView;
				LayoutInflater inflater = LayoutInflater
						.from(TaskReportActivity.this);

				tbView = inflater.inflate(R.layout.task_report_content_layout,
						null);

				imageView = (ImageView) tbView.findViewById(R.id.Task_imgTotal);
				imageView.setImageBitmap(mTaskIcon);

				imageView = (ImageView) tbView
						.findViewById(R.id.Task_imgOngoing);
				imageView.setImageBitmap(mTaskOngoingIcon);

				imageView = (ImageView) tbView
						.findViewById(R.id.Task_imgScheduling);
				imageView.setImageBitmap(mTaskSchedulingIcon);

				imageView = (ImageView) tbView.findViewById(R.id.Task_imgDone);
				imageView.setImageBitmap(mTaskDoneIcon);

				listView = (ListView) tbView.findViewById(R.id.TaskListView);

				tv = (TextView) tbView.findViewById(R.id.empty);
				tv.setText(R.string.IDS_TASK_NO_CHANNEL_REFRESH);

				listView.setEmptyView(tv);
				listView.setAdapter(mAdapters.get(TASK_CHANNEL_REFRESH));
				listView.setOnItemLongClickListener(new TaskItemLongClickListener());

				return tbView;
			}
		});
		tabhost.addTab(tabChannelRefSpec);

		// The download tab icon uses the large button icon size. The other two tabs use the normal
		// button size.
		Rect tabLargeIconDemension = RegData.getInstance().getLargeButtonIconSize(this);
		final TabHost.TabSpec tabPodDlSpec = tabhost.newTabSpec("DOWNLOAD");
		drawable = BitmapUtils.bitmapScale2(getResources(),
				R.drawable.download_notify, tabLargeIconDemension.width(),
				tabLargeIconDemension.height());
		tabPodDlSpec.setIndicator(getString(R.string.IDS_TASK_PODCAST_DL), drawable);
		tabPodDlSpec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				View tbView;
				ListView listView;
				TextView tv;
				ImageView imageView;
				LayoutInflater inflater = LayoutInflater
						.from(TaskReportActivity.this);

				tbView = inflater.inflate(R.layout.task_report_content_layout,
						null);
				imageView = (ImageView) tbView.findViewById(R.id.Task_imgTotal);
				imageView.setImageBitmap(mTaskIcon);

				imageView = (ImageView) tbView
						.findViewById(R.id.Task_imgOngoing);
				imageView.setImageBitmap(mTaskOngoingIcon);

				imageView = (ImageView) tbView
						.findViewById(R.id.Task_imgScheduling);
				imageView.setImageBitmap(mTaskSchedulingIcon);

				imageView = (ImageView) tbView.findViewById(R.id.Task_imgDone);
				imageView.setImageBitmap(mTaskDoneIcon);

				listView = (ListView) tbView.findViewById(R.id.TaskListView);
				tv = (TextView) tbView.findViewById(R.id.empty);
				tv.setText(R.string.IDS_TASK_NO_PODCAST_DL);
				listView.setEmptyView(tv);
				listView.setAdapter(mAdapters.get(TASK_PODCAST_DOWNLOAD));
				listView.setOnItemLongClickListener(new TaskItemLongClickListener());

				return tbView;
			}
		});
		tabhost.addTab(tabPodDlSpec);

		tabIconDemension = RegData.getInstance().getButtonIconSize(this);
		final TabHost.TabSpec tabLibSaveAllSpec = tabhost.newTabSpec("LIBRARY SAVEs");
		drawable = BitmapUtils.bitmapScale2(getResources(),
				R.drawable.library_save, tabIconDemension.width(),
				tabIconDemension.height());
		tabLibSaveAllSpec.setIndicator(getString(R.string.IDS_TASK_LIBRARY_SAVE), drawable);
		tabLibSaveAllSpec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				View tbView;
				ListView listView;
				TextView tv;
				ImageView imageView;
				LayoutInflater inflater = LayoutInflater
						.from(TaskReportActivity.this);

				tbView = inflater.inflate(R.layout.task_report_content_layout,
						null);

				imageView = (ImageView) tbView.findViewById(R.id.Task_imgTotal);
				imageView.setImageBitmap(mTaskIcon);

				imageView = (ImageView) tbView
						.findViewById(R.id.Task_imgOngoing);
				imageView.setImageBitmap(mTaskOngoingIcon);

				imageView = (ImageView) tbView
						.findViewById(R.id.Task_imgScheduling);
				imageView.setImageBitmap(mTaskSchedulingIcon);

				imageView = (ImageView) tbView.findViewById(R.id.Task_imgDone);
				imageView.setImageBitmap(mTaskDoneIcon);

				listView = (ListView) tbView.findViewById(R.id.TaskListView);
				tv = (TextView) tbView.findViewById(R.id.empty);
				tv.setText(R.string.IDS_TASK_NO_LIBRARY_SAVE);
				listView.setEmptyView(tv);
				listView.setAdapter(mAdapters.get(TASK_LIBRARY_SAVE));
				listView.setOnItemLongClickListener(new TaskItemLongClickListener());

				return tbView;
			}
		});
		tabhost.addTab(tabLibSaveAllSpec);

		// Turns the tab tag back into a task type and posts UPDATE for it. An unknown tag leaves
		// -1, which refreshes all tabs.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int selected = -1;
				if (tabId.equals("CHANNEL REFRESH"))
					selected = TASK_CHANNEL_REFRESH;
				else if (tabId.equals("DOWNLOAD"))
					selected = TASK_PODCAST_DOWNLOAD;
				else if (tabId.equals("LIBRARY SAVEs"))
					selected = TASK_LIBRARY_SAVE;

				Message m = mHandler.obtainMessage(UPDATE, selected, 0);
				mHandler.sendMessage(m);
			}
		});
		
		// Called after all three tabs are added, so indexes 0..2 are valid. The tab widget is also
		// told the index so its highlighted indicator matches.
		int focus_tab = getIntent().getIntExtra(KEY_TAB_FOCUS, -1);
		if(focus_tab !=-1){
			tabhost.setCurrentTab(focus_tab);
			tabhost.getTabWidget().setCurrentTab(focus_tab);
		}
	}

	/**
	 * Rows for channel-refresh tasks: a channel icon, the title and the status text.
	 */
	public class ChannelRefreshListAdapter extends BackgroundTaskListAdapter {
		public class RefreshTaskHolder {
			public ImageView icon;
			public TextView title;
			public TextView status;
		}

		public ChannelRefreshListAdapter() {
			super();
			mType = TASK_CHANNEL_REFRESH;
		}

		@Override
		public String getTaskGroupString() {
			return getApplicationContext().getString(
					R.string.IDS_TASK_CHANNEL_REFRESH);
		}

		/**
		 * Uses the view-holder pattern, so a recycled row keeps its child lookups in its tag. The
		 * row's task is read under the map lock. The task's payload must be an RssCommon, or the
		 * cast fails.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			synchronized (mItemsMap) {
				RefreshTaskHolder holder;
				View view;
				BackgroundTaskItem backgroundItem = mItemsMap.get(mType).get(
						pos);
				RssCommon item = (RssCommon) backgroundItem.getItem();
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater
							.from(TaskReportActivity.this);
					view = inflater.inflate(R.layout.task_refresh_list_item,
							null);
					holder = new RefreshTaskHolder();
					holder.icon = (ImageView) view
							.findViewById(R.id.TaskImageView);
					holder.title = (TextView) view
							.findViewById(R.id.TitleTextView);
					holder.status = (TextView) view
							.findViewById(R.id.StatusTextView);

					view.setTag(holder);
				} else {
					holder = (RefreshTaskHolder) convertView.getTag();
					view = convertView;
				}

				holder.icon.setImageBitmap(getIcon(item.getType()));
				holder.title.setText(item.getTitle());
				String str = getTaskProcessString(backgroundItem
						.getProcessStatus());
				holder.status.setText(str);

				return view;
			}
		}
	}

	/**
	 * Rows for podcast downloads, with a percentage text and a progress bar next to the status.
	 */
	public class PodDownloadListAdapter extends BackgroundTaskListAdapter {
		public class DownLoadTaskHolder {
			public ImageView icon;
			public TextView title;
			public TextView status;
			public TextView per;
			public ProgressBar bar;
		}

		public PodDownloadListAdapter() {
			super();
			mType = TASK_PODCAST_DOWNLOAD;
		}

		@Override
		public String getTaskGroupString() {
			return getApplicationContext().getString(
					R.string.IDS_TASK_PODCAST_DL);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			synchronized (mItemsMap) {
				DownLoadTaskHolder holder;
				View view;
				BackgroundTaskItem backgroundItem = mItemsMap.get(mType).get(
						pos);
				RssCommon item = (RssCommon) backgroundItem.getItem();
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater
							.from(TaskReportActivity.this);
					view = inflater.inflate(R.layout.task_pod_dl_list_item,
							null);
					holder = new DownLoadTaskHolder();
					holder.icon = (ImageView) view
							.findViewById(R.id.TaskImageView);
					holder.title = (TextView) view
							.findViewById(R.id.TitleTextView);
					holder.status = (TextView) view
							.findViewById(R.id.StatusTextView);

					holder.per = (TextView) view
							.findViewById(R.id.DLPersentageTextView);
					// The bar maximum is 100, so a progress value is shown directly as a percent.
					holder.per.setText("0%");
					holder.bar = (ProgressBar) view
							.findViewById(R.id.DLProgressBar);
					holder.bar.setProgress(0);
					holder.bar.setMax(100);
					view.setTag(holder);
				} else {
					holder = (DownLoadTaskHolder) convertView.getTag();
					view = convertView;
				}

				holder.icon.setImageBitmap(getIcon(item.getType()));
				holder.title.setText(item.getTitle());
				String str = getTaskProcessString(backgroundItem
						.getProcessStatus());
				holder.status.setText(str);

				// 260: ongoing, 264: done
				if (backgroundItem.getProcessStatus() == 260) {
					// An ongoing download must implement Progressable, or this cast throws
					// ClassCastException. Its value is shown both as text and as the bar position.
					int progress = ((Progressable) backgroundItem)
							.getProgress();
					str = String.valueOf(progress) + "%";
					holder.per.setText(str);
					holder.bar.setProgress(progress);
				} else if (backgroundItem.getProcessStatus() == 264) {
					holder.per.setText("100%");
					holder.bar.setProgress(100);
				} else {
					holder.per.setText("0%");
					holder.bar.setProgress(0);
				}

				return view;
			}
		}
	}

	/**
	 * Uses the same row layout and progress rules as the download adapter, but reads the library
	 * save list.
	 */
	public class LibSaveListAdapter extends BackgroundTaskListAdapter {
		public class DownLoadTaskHolder {
			public ImageView icon;
			public TextView title;
			public TextView status;
			public TextView per;
			public ProgressBar bar;
		}

		public LibSaveListAdapter() {
			super();
			mType = TASK_LIBRARY_SAVE;
		}

		@Override
		public String getTaskGroupString() {
			return getApplicationContext().getString(
					R.string.IDS_TASK_LIBRARY_SAVE);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			synchronized (mItemsMap) {
				DownLoadTaskHolder holder;
				View view;
				BackgroundTaskItem backgroundItem = mItemsMap.get(mType).get(
						pos);
				RssCommon item = (RssCommon) backgroundItem.getItem();
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater
							.from(TaskReportActivity.this);
					view = inflater.inflate(R.layout.task_pod_dl_list_item,
							null);
					holder = new DownLoadTaskHolder();
					holder.icon = (ImageView) view
							.findViewById(R.id.TaskImageView);
					holder.title = (TextView) view
							.findViewById(R.id.TitleTextView);
					holder.status = (TextView) view
							.findViewById(R.id.StatusTextView);

					holder.per = (TextView) view
							.findViewById(R.id.DLPersentageTextView);
					holder.per.setText("0%");
					holder.bar = (ProgressBar) view
							.findViewById(R.id.DLProgressBar);
					holder.bar.setProgress(0);
					holder.bar.setMax(100);
					view.setTag(holder);
				} else {
					holder = (DownLoadTaskHolder) convertView.getTag();
					view = convertView;
				}

				holder.icon.setImageBitmap(getIcon(item.getType()));
				holder.title.setText(item.getTitle());
				String str = getTaskProcessString(backgroundItem
						.getProcessStatus());
				holder.status.setText(str);

				// 260: ongoing, 264: done
				if (backgroundItem.getProcessStatus() == 260) {
					int progress = ((Progressable) backgroundItem)
							.getProgress();
					str = String.valueOf(progress) + "%";
					holder.per.setText(str);
					holder.bar.setProgress(progress);
				} else if (backgroundItem.getProcessStatus() == 264) {
					holder.per.setText("100%");
					holder.bar.setProgress(100);
				} else {
					holder.per.setText("0%");
					holder.bar.setProgress(0);
				}

				return view;
			}
		}
	}

	/**
	 * Base for the three tab adapters. Each one keeps no data of its own; it reads the list in
	 * mItemsMap under the mType set by its subclass constructor.
	 */
	public abstract class BackgroundTaskListAdapter extends BaseAdapter {
		protected int mType = -1;

		/**
		 * Appends to this adapter's list without notifying the view. Callers then post UPDATE so
		 * the refresh happens through mHandler.
		 */
		public void addItem(BackgroundTaskItem item) {
			mItemsMap.get(mType).add(item);
		}

		public void deleteItem(BackgroundTaskItem item) {
			mItemsMap.get(mType).remove(item);
		}

		/**
		 * Looks in the list for the item's own task type, not in this adapter's mType. The lookup
		 * uses the list's contains, which matches through equals.
		 */
		public boolean isContains(BaseTaskItem item) {
			int type = item.getTaskType();
			return mItemsMap.get(type).contains(item);
		}

		@Override
		public int getCount() {
			return mItemsMap.get(mType).size();
		}

		public abstract String getTaskGroupString();

		/**
		 * Maps a process status code to its display string. 258 is scheduling, 260 ongoing, 264
		 * done, 273 cancelled and 272 failed. Any other code gets a fixed fallback text.
		 */
		public String getTaskProcessString(int p) {
			String str = "";
			switch (p) {
			case 258:
				str = getApplicationContext().getString(
						R.string.IDS_TASK_SCHEDULING);
				break;

			case 260:
				str = getApplicationContext()
						.getString(R.string.IDS_TASK_ONGOING);
				break;

			case 264:
				str = getApplicationContext().getString(R.string.IDS_TASK_DONE);
				break;

			case 273:
				str = getApplicationContext()
						.getString(R.string.IDS_TASK_CANCEL);
				break;

			case 272:
				str = getApplicationContext().getString(
						R.string.IDS_TASK_FAILED);
				break;

			default:
				str = "未知的狀態";
				break;
			}
			return str;
		}

		/**
		 * Returns a drawable resource id for the same status codes, with white for any unlisted
		 * code.
		 */
		public int getTaskStatuscolor(int p) {
			int str = 0;
			switch (p) {
			case 258:
				str = R.drawable.blue;
				break;

			case 260:
				str = R.drawable.red;
				break;

			case 264:
				str = R.drawable.green;
				break;

			case 273:
				str = R.drawable.gray;
				break;

			case 272:
				str = R.drawable.yellow;
				break;

			default:
				str = R.drawable.white;
				break;
			}
			return str;
		}

		/**
		 * Only the low eight bits of the type are tested. For example, 0x110 & 0xff is 16, which
		 * selects the podcast icon. A kind with no case returns null, so the row's icon is
		 * cleared.
		 */
		protected Bitmap getIcon(int type) {
			Bitmap ret = null;
			// the low byte of the type selects the channel kind
			switch (type & 0xff) {
			case 8:
				ret = TaskReportActivity.this.mRssIcon;
				break;
			case 16:
				ret = TaskReportActivity.this.mPodIcon;
				break;
			case 32:
				ret = TaskReportActivity.this.mWatchIcon;
				break;
			case 128:
				ret = TaskReportActivity.this.mLibIcon;
				break;
			case 64:
				ret = TaskReportActivity.this.mPlaylistIcon;
				break;

			default:
				break;
			}

			return ret;
		}

		@Override
		public Object getItem(int arg0) {
			return mItemsMap.get(mType).get(arg0);
		}

		/**
		 * The row id is the id of the RssCommon payload, not the list position.
		 */
		@Override
		public long getItemId(int arg0) {
			return ((RssCommon) (mItemsMap.get(mType).get(arg0)).getItem())
					.getId();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Builds a bare text row that fills the parent width, 64 pixels high, vertically centred
		 * and indented 36 pixels from the left.
		 */
		public TextView getGenericView() {

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 64);

			TextView textView = new TextView(TaskReportActivity.this);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			textView.setPadding(36, 0, 0, 0);
			return textView;
		}
	}

	/**
	 * Adds two entries: clear finished tasks and cancel all tasks. Both act on the tab currently
	 * showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Rect iconRect = RegData.getInstance().getMenuIconSize(this);
		Drawable bf1 = BitmapUtils.bitmapScale2(getResources(),
				R.drawable.menu_clear_record, iconRect.width(), iconRect.height());
		menu.add(Menu.NONE, R.id.Menu_Clear_Done, Menu.NONE,
				R.string.IDS_TASK_CLEAR_DONE).setIcon(bf1);

		Drawable bf2 = BitmapUtils.bitmapScale2(getResources(),
				R.drawable.menu_cancel_all, iconRect.width(), iconRect.height());
		menu.add(Menu.NONE, R.id.Menu_Cancel_All, Menu.NONE,
				R.string.IDS_TASK_CANCEL_ALL).setIcon(bf2);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only when a task was cancelled here, sends the "NotifyDataSetChanged" broadcast once so
	 * other parts of the app can refresh.
	 */
	@Override
	protected void onDestroy() {
		if (isModify) {
			Intent intentRefresh = new Intent("NotifyDataSetChanged");
			sendBroadcast(intentRefresh);
			isModify = false;
		}
		super.onDestroy();
	}

	/**
	 * The current tab index is used as the task type for either menu action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int pos;
		TabHost tabhost = (TabHost) findViewById(android.R.id.tabhost);
		pos = tabhost.getCurrentTab();
		BackgroundTaskItem bgItem;

		switch (item.getItemId()) {
		// Removes the current tab's tasks from the agent's finished list, then rebuilds every list
		// from the agent's full list.
		case R.id.Menu_Clear_Done:
			Iterator<BackgroundTaskItem> iterator = MyTaskAgent.getInstance()
					.getFinishBackGroundTaskItems().iterator();
			BackgroundTaskItem x = null;
			while (iterator.hasNext()) {
				x = iterator.next();
				if (x.getTaskType() == pos) {
					iterator.remove();
				}
			}

			updateAll(true);
			break;

		case R.id.Menu_Cancel_All:
			ArrayList<BackgroundTaskItem> items;
			synchronized (mItemsMap) {
				items = mItemsMap.get(pos);
				// Only scheduling and ongoing tasks are flagged. Done, failed and cancelled ones
				// stay unchanged.
				for (int i = 0; i < items.size(); i++) {
					bgItem = items.get(i);
					// cancel only scheduling (258) and ongoing (260) tasks
					if ((bgItem.getProcessStatus() == 258)
							|| (bgItem.getProcessStatus() == 260)) {
						bgItem.setCancel(true);
					}
				}
				mHandler.obtainMessage(UPDATE, -1, 0);
				// Index 1 is the podcast download tab, so cancelling downloads also clears the
				// podcast temporary files.
				if (pos == 1) {
					FileUtils.clearPodTempFile();
				}
				isModify = true;
			}
			break;

		default:
			break;
		}

		// Posts a refresh of all tabs after any menu choice, including unrecognised ones.
		Message m = mHandler.obtainMessage(UPDATE, -1, 0);
		mHandler.sendMessage(m);

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stops receiving agent updates while the screen is hidden, so list changes only arrive while
	 * it is resumed.
	 */
	@Override
	protected void onPause() {
		MyTaskAgent.getInstance().deleteObserver(this);
		super.onPause();
	}

	/**
	 * Starts receiving agent updates again once the screen is back in the foreground.
	 */
	@Override
	protected void onResume() {
		MyTaskAgent.getInstance().addObserver(this);
		super.onResume();
	}

	/**
	 * Adds the reported task to its type's list if it is not already there, then refreshes only
	 * that tab. A task type outside 0..2 makes getAdapter throw.
	 */
	protected void update(BackgroundTaskItem item) {
		int type = item.getTaskType();
		BackgroundTaskListAdapter adp = getAdapter(type);
		if (!adp.isContains(item)) {
			adp.addItem(item);
		}
		Message m = mHandler.obtainMessage(UPDATE, type, 0);
		mHandler.sendMessage(m);
	}

	/**
	 * Only notices from MyTaskAgent are used. Null data triggers a full rebuild, a
	 * BackgroundTaskItem adds or refreshes that one task, and any other data is ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		BackgroundTaskItem item;
		if (observable instanceof MyTaskAgent) {
			if (data == null) {
				updateAll(true);
			} else if (data instanceof BackgroundTaskItem) {
				item = (BackgroundTaskItem) data;
				update(item);
			}
		}
	}

	/**
	 * When clear is true, empties all three lists first and then re-adds every task the agent
	 * reports, each to the list for its own type. A full refresh is posted even when the agent has
	 * no tasks.
	 */
	protected void updateAll(boolean clear) {
		if (clear)
			clear();

		ArrayList<BackgroundTaskItem> items = MyTaskAgent.getInstance()
				.getAllBackGroundTaskItems();
		for (int i = 0; i < items.size(); i++) {
			BackgroundTaskItem item = items.get(i);
			int type = item.getTaskType();
			BackgroundTaskListAdapter adp = getAdapter(type);
			if (!adp.isContains(item)) {
				adp.addItem(item);
			}
		}

		Message m = mHandler.obtainMessage(UPDATE, -1, 0);
		mHandler.sendMessage(m);
	}

}
