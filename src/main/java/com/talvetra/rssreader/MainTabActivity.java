/*
 * Hosts the app's top-level tabs and keeps the current data type in step with the selected tab.
 * onCreate builds one tab per entry of RegData's tab index, in key order. changeMode decides
 * whether the tab bar shows, from the use-tab setting, the tab count and a landscape auto-hide
 * flag; onConfigurationChanged and the UseTabChange broadcast both call it again. At startup an
 * update-check task runs, and if auto refresh applies, channels are refreshed either at once or
 * after a network confirmation dialog. The refresh runs on a background thread, starts one task
 * per channel and posts a notification that opens the task report.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskitem.bgTask.ChannelRefreshTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.CheckForUpdateTaskItem;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.view.MyTabAnimation;

import java.util.HashMap;
import java.util.TreeMap;

@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity {
	private static final int DURATION_TIME = 600;

	/**
	 * True while in landscape, set in onCreate and onConfigurationChanged; while it is true,
	 * changeMode hides the tab bar whatever the settings say.
	 */
	private boolean mAutoHideTab;

	/**
	 * Handles two actions: UseTabChange re-applies tab bar visibility, and TabChange selects the
	 * tab whose index is in the "position" extra.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("UseTabChange")) {
				TabHost tabHost = MainTabActivity.this.getTabHost();
				// Each tab icon's running animation gets a zero duration so it is cut short before
				// the bar may be hidden.
				for (int i = 0; i < (tabHost.getTabWidget().getChildCount()); i++) {
					ImageView ivItem = (ImageView) tabHost.getTabWidget().getChildAt(i)
							.findViewById(android.R.id.icon);
					if (ivItem != null) {
						if (ivItem.getAnimation() != null) {
							ivItem.getAnimation().setDuration(0);
						}
					}
				}
				changeMode();
			} else if (intent.getAction().equals("TabChange")) {
				MainTabActivity.this.getTabHost().setCurrentTab(
						intent.getExtras().getInt("position"));
			}
		}
	};

	/**
	 * 建立某种类型的Tab
	 * 
	 * @param tabType
	 * @param tabHost
	 */
	private void createTab(int tabType, TabHost tabHost) {
		Intent intent = null;
		String tabId = null;
		int drawableId = 0;

		// Any other type code leaves intent null, so no tab is added. The tab id string set here
		// is what onTabChanged maps back to the same type code.
		switch (tabType) {
		case 8:
			tabId = "RSS";
			intent = new Intent(this, TabRss.class);
			drawableId = R.drawable.rss;
			break;
		case 16:
			tabId = "PODCAST";
			intent = new Intent(this, TabPodcast.class);
			drawableId = R.drawable.podcast;
			break;
		case 32:
			tabId = "WATCH";
			intent = new Intent(this, TabWatch.class);
			drawableId = R.drawable.watch;
			break;
		case 64:
			tabId = "PLAYLIST";
			intent = new Intent(this, TabPlaylist.class);
			drawableId = R.drawable.playlist;
			break;
		case 128:
			tabId = "LIBRARY";
			intent = new Intent(this, TabLibrary.class);
			drawableId = R.drawable.library;
			break;
		}

		if (intent != null) {
			TabHost.TabSpec spec = tabHost.newTabSpec(tabId);
			Drawable drawable = getResources().getDrawable(drawableId);
			// Empty label, so the indicator shows only the icon.
			spec.setIndicator("", drawable);
			spec.setContent(intent);
			tabHost.addTab(spec);
		}
	}

	/**
	 * 进行频道刷新动作
	 */
	private void doChannelRefresh() {
		// Set before the work starts so onCreate's isUpdate check does not start another automatic
		// refresh.
		RegData.getInstance().setUpdate(true);
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.IDS_TASK_CHANNEL_REFRESH);
		progressDialog.setMessage(getString(R.string.IDS_PROCESS));
		progressDialog.show();
		new Thread() {
			public void run() {
				Service service = null;
				boolean bTask = false;
				// Both channel types are handled in turn, each through the service that
				// ServiceAgent returns for that type.
				int[] channelTypes = { 8, 16 };
				for (int t = 0; t < channelTypes.length; t++) {
					service = ServiceAgent.getInstance().takeService(
							channelTypes[t]);
					// A fresh folder with id 0 serves as the root that readChannelsAction fills
					// with channels.
					RssFolder rootFolder = new RssFolder();
					rootFolder.setId(0);
					service.readChannelsAction(
							rootFolder,
							RegData.getInstance().getChannelSortType(
									channelTypes[t]), null, false);
					for (int i = 0; i < rootFolder.getChannelCount(); i++) {
						// Pauses 100 ms before channels 0, 10, 20 and so on, spacing out the task
						// starts.
						if (i % 10 == 0) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
						}

						RssChannel rc = rootFolder.getChannelByIndex(i);
						ChannelRefreshTaskItem refreshTaskItem = new ChannelRefreshTaskItem(
								"Channel Refresh", 80, 0);
						refreshTaskItem.setContext(MainTabActivity.this);
						refreshTaskItem.setItem(rc);
						refreshTaskItem.setTargetType(channelTypes[t]);
						refreshTaskItem.setBroadcast(true);
						refreshTaskItem.startProcess();
						bTask = true;
					}
				}
				// bTask is false only when neither type had any channel; then only the progress
				// dialog is dismissed and no notification is posted.
				if (bTask == false) {
					progressDialog.dismiss();
				} else {
					Intent intent = new Intent(MainTabActivity.this,
							TaskReportActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Tab_Focus 0 goes to TaskReportActivity; FLAG_ACTIVITY_NEW_TASK is needed to
					// start it from a notification.
					intent.putExtra("Tab_Focus", 0);
					PendingIntent contentIntent = PendingIntent.getActivity(MainTabActivity.this, 0,
							intent, 0);
					Notification notification = new Notification();
					notification.icon = R.drawable.notification_anim;
					notification.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.setLatestEventInfo(MainTabActivity.this,
							getString(R.string.IDS_TASK_NOTIFY_TITLE),
							getString(R.string.IDS_TASK_NOTIFY_MSG), contentIntent);
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// A fixed id means a later refresh replaces this notification instead of
					// adding a second one.
					notificationManager.notify(0x1234, notification);
					progressDialog.dismiss();
				}
			}
		}.start();
	}

	/**
	 * 显示连接网络确认
	 */
	private void showConnectNetworkConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		final View ipView = factory.inflate(R.layout.network_confirm, null);
		CheckBox cb = (CheckBox) ipView.findViewById(R.id.CheckBox);
		cb.setVisibility(View.GONE);
		builder.setView(ipView);
		builder.setCancelable(false);
		builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
		builder.setMessage(R.string.IDS_TASK_CHANNEL_REFRESH);
		builder.setPositiveButton(R.string.IDS_OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doChannelRefresh();
					}
				}).setNegativeButton(R.string.IDS_CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * 切换模式
	 */
	public void changeMode() {
		TabHost tabHost = getTabHost();
		// The bar shows only when use-tab is on, the screen is not in landscape, and there is more
		// than one tab; for example, a single tab in portrait keeps it hidden.
		if (RegData.getInstance().getUseTab() && !mAutoHideTab) {
			if (RegData.getTabCount() > 1) {
				tabHost.getTabWidget().setVisibility(View.VISIBLE);
			} else {
				tabHost.getTabWidget().setVisibility(View.GONE);
			}
		} else {
			tabHost.getTabWidget().setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both branches send the same ShowFunctionBar broadcast when tabs are in use; only the
		// auto-hide flag differs.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mAutoHideTab = true;
			if (RegData.getInstance().getUseTab()) {
				sendBroadcast(new Intent("ShowFunctionBar"));
			}
		} else {
			mAutoHideTab = false;
			if (RegData.getInstance().getUseTab()) {
				sendBroadcast(new Intent("ShowFunctionBar"));
			}
		}
		changeMode();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mAutoHideTab = true;
		} else {
			mAutoHideTab = false;
		}

		TreeMap<Integer, Integer> tabMap = RegData.getTabIndex();
		TabHost tabHost = getTabHost();
		tabHost.setup();

		HashMap<Integer, Integer> tabIndexMap = new HashMap<Integer, Integer>();
		// Keys are walked from 0 upward, skipping absent ones, until tabMap.size() tabs are made.
		// For example, {0:8, 2:16} gives type 8 at index 0, skips key 1, and gives type 16 at
		// index 1.
		for (int i = 0, key = 0; i < tabMap.size(); key++) {
			if (tabMap.containsKey(key)) {
				int type = tabMap.get(key);
				createTab(type, tabHost);
				// Maps each type to its tab widget child index so onTabChanged can find the tab's
				// icon.
				tabIndexMap.put(type, i);
				// The first tab added is the one shown at start, so its type becomes the current
				// data type.
				if (i == 0) {
					RegData.getInstance().setCurrentDataType(type);
				}
				i++;
			}
		}

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// Default used when the tab id matches none of the ids set in createTab.
				int type = 2304;
				if (tabId.equals("RSS")) {
					type = 8;
				} else if (tabId.equals("PODCAST")) {
					type = 16;
				} else if (tabId.equals("WATCH")) {
					type = 32;
				} else if (tabId.equals("PLAYLIST")) {
					type = 64;
				} else if (tabId.equals("LIBRARY")) {
					type = 128;
				}
				ImageView ivItem = (ImageView) tabHost.getTabWidget().getChildAt(tabIndexMap.get(type))
						.findViewById(android.R.id.icon);
				// The icon animation is set only when the bar is visible.
				if (tabHost.getTabWidget().getVisibility() == View.VISIBLE) {
					MyTabAnimation tabAnimation = new MyTabAnimation();
					tabAnimation.setInterpolator(new DecelerateInterpolator());
					tabAnimation.setDuration(DURATION_TIME);
					ivItem.setAnimation(tabAnimation);
				}
				RegData.getInstance().setCurrentDataType(type);
			}
		});

		changeMode();

		registerReceiver(mReceiver, new IntentFilter("UseTabChange"));
		registerReceiver(mReceiver, new IntentFilter("TabChange"));

		// 检查更新
		CheckForUpdateTaskItem checkUpdateTask = new CheckForUpdateTaskItem(
				"Check for update", 100, -1);
		// waitProcess blocks until the update check finishes, and its result object is unboxed as
		// a Boolean.
		boolean bUpdate = (Boolean) checkUpdateTask.waitProcess().getResultObject();
		boolean bAutoRefresh = RegData.getInstance().getAutoRefreshWhenStart();
		boolean bWifi = (Attribute.ID_NETWORK_WIFI == NetworkUtils.isWifiConnect(this)) ? true
				: false;
		// Auto refresh needs the start-up setting, a true update-check result, and no refresh
		// already started, since doChannelRefresh sets that flag.
		if (bAutoRefresh && bUpdate && !RegData.getInstance().isUpdate()) {
			// On a non-Wi-Fi network with confirmation enabled, the user must choose, because the
			// dialog cannot be cancelled; only OK starts the refresh.
			if (RegData.getInstance().getConnectNetworkConfirm() && !bWifi) {
				showConnectNetworkConfirm();
			} else {
				// With no confirmation needed, the refresh starts on any network state except
				// disconnection.
				if (Attribute.ID_NETWORK_DISCONNECTION != NetworkUtils.isWifiConnect(this)) {
					doChannelRefresh();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters mReceiver, which was registered in onCreate for both actions.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

}
