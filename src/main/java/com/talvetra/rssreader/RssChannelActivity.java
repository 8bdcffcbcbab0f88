/*
 * Shows the items of one channel picked from a list of channel ids passed in the launching intent,
 * and lets the user move between those channels with toolbar buttons, horizontal swipes, a gallery
 * strip or "change_channel" broadcasts. Each switch goes through loadData, which cancels any
 * running LazyLoadTaskItem, reads the channel row through the service for mType, redraws the
 * header and starts a new lazy-load task. The task's LoadNotification callbacks, worker threads
 * and dialogs change the list only by posting numbered messages to onMessageHandler, which fills
 * or clears the adapter. Read counts, favorites and visited ids are kept in lists parallel to the
 * id list, and the visited ids go back to the caller when Back is pressed.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.library.database.datadb.SearchTextDB;
import com.talvetra.library.database.service.AuthManager;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskitem.bgTask.BackgroundTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.ChannelRefreshTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.LazyLoadTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.PodcastDLTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.UpdateNewsTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.WatchResearchTaskItem;
import com.talvetra.rssreader.commands.ItemAddIntoPlaylistCommand;
import com.talvetra.rssreader.commands.NewsDeleteCommand;
import com.talvetra.rssreader.commands.NewsPromoteCommand;
import com.talvetra.rssreader.commands.NewsSaveToLibraryCommand;
import com.talvetra.rssreader.commands.PlayPodcastCommand;
import com.talvetra.rssreader.commands.SendingbyEmailCommand;
import com.talvetra.rssreader.commands.SendingbySmsCommand;
import com.talvetra.rssreader.library.adapter.ImageAdapter;
import com.talvetra.rssreader.library.adapter.NewsAdapter;
import com.talvetra.rssreader.library.adapter.PodcastAdapter;
import com.talvetra.rssreader.library.adapter.TwitterFriendAdapter;
import com.talvetra.rssreader.library.db.BaseDBAdapter;
import com.talvetra.rssreader.library.mediaplayer.controller.MediaPlayerController;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.DisplayStyle;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.view.NewsListView;

import java.util.ArrayList;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class RssChannelActivity extends BaseActivity {

	/**
	 * Menu item ids and request codes; ID_CHANNEL_CLEAR, ID_CHANNEL_TWITTER_FRIEND and
	 * ID_CLEAR_DATA are also used as message codes in onMessageHandler.
	 */
	private static final int ID_CHANNEL_REFRESH = 1001;

	private static final int ID_CHANNEL_RESEARCH = 1002;

	private static final int ID_CHANNEL_PRELOAD = 1003;

	private static final int ID_CHANNEL_CLEAR = 1004;

	private static final int ID_CHANNEL_VIEW_MODE = 1005;

	private static final int ID_CHANNEL_TWITTER_FRIEND = 1006;

	private static final int ID_CHANNEL_NEWS_FINISHED = 1007;

	private static final int ID_TWITTER = 1008;

	private static final int ID_FACEBOOK = 1009;

	private static final int ID_PLAYLIST_ADD_MEDIA = 1010;

	private static final int ID_PODCAST_ADDINTO_PLAYLIST = 1011;

	private static final int ID_CHANNEL_ALL_READ = 1011;

	private static final int ID_CHANNEL_ALL_UNREAD = 1012;

	private static final int ID_CLEAR_DATA = 1013;

	/**
	 * Written into the "type" extra of message 3007 by the status-update thread and checked in
	 * messageHandler_twitterSend to choose the toast.
	 */
	private static final int TWITTER_UPDATE_STATUS = 1;

	private static final int TWITTER_DIRECT_MESSAGE = 2;

	/* Models */
	private int MD_SEEK = 1;

	private int MD_SEARCH = 2;

	/**
	 * Toggles between MD_SEEK and MD_SEARCH in OnBtnModeClick; changeMode shows the seek area or
	 * the search area to match.
	 */
	private int mMode = MD_SEEK;

	/**
	 * Set only by loadData when reload is true: non-blank search text makes it true and stores the
	 * text in mSearchText, which the sort dialog reuses when it reloads.
	 */
	private boolean mSearch = false;

	private String mSearchText;

	/**
	 * Channel type from the intent; it selects the Service, the adapter class, which toolbar
	 * buttons appear and which icons are drawn.
	 */
	private int mType;

	/**
	 * Index of the shown channel in mChannelIdList; the title, count and favorite lists are read
	 * and written at the same index, so they must keep the id list's length and order.
	 */
	private int mChannelIdIndex;

	private ArrayList<Integer> mChannelIdList;

	private ArrayList<Integer> mChannelFavoritesList;

	private ArrayList<Integer> mChannelReadCountList;

	private ArrayList<Integer> mChannelTotalCountList;

	private ArrayList<String> mChannelTitleList;
	
	private ArrayList<String> mChannelXmlURLList;

	private RssChannel mChannel;

	/**
	 * Each channel id loaded at least once in this activity, with no duplicates; a first visit
	 * makes loadData recount the channel and bump its click count, and the list is returned on
	 * Back when mModifyChannel is set.
	 */
	private ArrayList<Integer> mReadChannelIdList;

	private TwitterFriendAdapter mTwitterAdapter = null;

	private BaseAdapter mAdapter;

	/**
	 * Reported to the caller on Back as "ModifyChannel"; set whenever items are cleared, deleted,
	 * marked or refreshed here.
	 */
	private boolean mModifyChannel = false;

	private boolean mShowGallery = false;

	private int preSelection = -1;

	private boolean mModifyWatch = false;

	/**
	 * True while the finger has moved more than 60 px sideways; long clicks are ignored while it
	 * is set so a swipe does not also open the item menu.
	 */
	private boolean isMoving = false;

	/**
	 * The running lazy-load task, or null; cancelLoading waits for it to finish and then drops it.
	 */
	private LazyLoadTaskItem mLoadTask = null;

	private UpdateNewsTaskItem mUpdateTask = null;

	/**
	 * Random id of the latest lazy-load task; loadData redraws until it differs from the previous
	 * value, so two consecutive tasks never share an id.
	 */
	private int mLoadId = 0;

	/**
	 * Read state the mark-all worker thread writes to every item that differs from it.
	 */
	private boolean mSetRead = false;

	/* Components */
	private ImageAdapter mImageAdapter;

	/**
	 * 16x16 icons scaled once in onCreate; readStatusIcon1 is shown while unread items remain,
	 * readStatusIcon2 when read and total counts match.
	 */
	private Bitmap readStatusIcon1;

	private Bitmap readStatusIcon2;

	private Bitmap favouriteIcon;

	private ProgressDialog mProgressDialog = null;

	/**
	 * Gallery read icon last drawn: -1 none yet, 1 readStatusIcon1, 2 readStatusIcon2;
	 * displayGalleryAttribute sets the bitmap only when this changes.
	 */
	private int galleryAttributeIocn;

	private boolean galleryFavoritesIocn;

	/**
	 * One shared callback object handed to every lazy-load task started by loadData.
	 */
	private BackgroundTaskItem.BackgroundTaskNotification mLoadNotification = new LoadNotification();

	/* For Twitter */
	private CheckBox checkBoxRefresh;

	/**
	 * Sort type chosen in the sort dialog: first entry maps to 1, second to 2; it is compared with
	 * the stored sort type when OK is pressed.
	 */
	private int mWhich = 0;
	
	/**
	 * Cleared when a lazy-load task starts and set when message 1023 is handled; the mark-all
	 * thread polls it so the adapter holds the full list before items are flipped.
	 */
	private boolean mLoad_Finished = false;
	
	/**
	 * True while an UpdateNewsTaskItem from the news screen result runs; item clicks and long
	 * clicks return early while it is set.
	 */
	private boolean mIsUpdating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.rss_channel);

		// Get Bundle Info
		Bundle bundle = getIntent().getExtras();
		// The sort type read here is overwritten again when the sort dialog opens.
		mType = bundle.getInt("type");
		mWhich = RegData.getInstance().getNewsSortType(mType);
		mChannelIdIndex = 0;
		int channelId = bundle.getInt("channel_id");
		mChannelIdList = bundle.getIntegerArrayList("channel_id_list");
		// Finds the start position by the "channel_id" extra; when the id is not in the list the
		// index stays 0 and the first channel is shown.
		for (int i = 0; i < mChannelIdList.size(); i++) {
			if (mChannelIdList.get(i) == channelId) {
				mChannelIdIndex = i;
				break;
			}
		}
		mReadChannelIdList = new ArrayList<Integer>();

		// These lists are expected to run parallel to channel_id_list; displayNewsAttribute writes
		// and displayGalleryAttribute reads them at the same positions.
		mChannelTitleList = bundle.getStringArrayList("channel_title_list");
		mChannelReadCountList = bundle
				.getIntegerArrayList("channel_read_count_list");
		mChannelTotalCountList = bundle
				.getIntegerArrayList("channel_total_count_list");
		mChannelFavoritesList = bundle
				.getIntegerArrayList("channel_favorite_list");
		mChannelXmlURLList = bundle.getStringArrayList("channel_xmlURL");
		galleryAttributeIocn = -1;
		galleryFavoritesIocn = false;

		// Set Font Size
		float textSize = -1;
		float textLargeSize = -1;
		// Maps the font setting to a title size and a count size: 0 gives 22/16, 1 gives 18/14, 3
		// gives 12/10, and any other value, 2 included, gives 14/12.
		switch (RegData.getInstance().getListFontSize()) {
		case 0:
			textSize = 16;
			textLargeSize = 22;
			break;
		case 1:
			textSize = 14;
			textLargeSize = 18;
			break;
		case 3:
			textSize = 10;
			textLargeSize = 12;
			break;
		default:
			textSize = 12;
			textLargeSize = 14;
			break;
		}
		if (textLargeSize != -1) {
			TextView textView01 = (TextView) findViewById(R.id.RssChannel_TextView01);
			TextView textViewRec = (TextView) findViewById(R.id.RssChannel_TextView_Rec);
			TextView textViewAttribute = (TextView) findViewById(R.id.attribute_text);
			textView01.setTextSize(textLargeSize);
			textViewRec.setTextSize(textSize);
			textViewAttribute.setTextSize(textSize);
			textView01.setTextColor(Color.WHITE);
			textViewRec.setTextColor(Color.WHITE);
			textViewAttribute.setTextColor(Color.WHITE);
			TextView galleryTextView01 = (TextView) findViewById(R.id.gallery_title_text);
			TextView galleryTextViewAttribute = (TextView) findViewById(R.id.gallery_attribute_text);
			galleryTextView01.setTextSize(textLargeSize);
			galleryTextViewAttribute.setTextSize(textSize);
			galleryTextView01.setTextColor(Color.WHITE);
			galleryTextViewAttribute.setTextColor(Color.WHITE);
		}

		// Only these four types make the header image a button that opens or closes the channel
		// gallery.
		if (mType == 8 || mType == 16
				|| mType == 32 || mType == 64) {
			ImageButton imageBtn = (ImageButton) findViewById(R.id.RssChannel_ImageButton);
			imageBtn.setBackgroundResource(R.drawable.btn_transparent);

			imageBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.RssGalleryLayout);
					Gallery gallery01 = (Gallery) findViewById(R.id.RssChannel_Gallery);
					gallery01.setUnselectedAlpha(100.0f);
					LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolBar);

					Animation listview_in = AnimationUtils.loadAnimation(
							RssChannelActivity.this,
							R.anim.rsschannel_listview_in);
					Animation listview_out = AnimationUtils.loadAnimation(
							RssChannelActivity.this,
							R.anim.rsschannel_listview_out);
					Animation toolbar_in = AnimationUtils.loadAnimation(
							RssChannelActivity.this,
							R.anim.rsschannel_toolbar_in);
					Animation toolbar_out = AnimationUtils.loadAnimation(
							RssChannelActivity.this,
							R.anim.rsschannel_toolbar_out);
					Animation arrow_in = AnimationUtils.loadAnimation(
							RssChannelActivity.this, R.anim.arrow_in);

					// Closing the gallery brings back the toolbar and list with 100 ms animations;
					// opening it slides the gallery in over 500 ms and hides the toolbar over 300
					// ms.
					if (mShowGallery) {
						mShowGallery = false;
						toolbar_in.setDuration(100);
						listview_in.setDuration(100);
						galleryLayout.setVisibility(View.GONE);
						toolbarLayout.setAnimation(toolbar_in);
						toolbarLayout.setVisibility(View.VISIBLE);
						ListView listView01 = (ListView) findViewById(R.id.RssChannel_ListView01);
						listView01.startAnimation(listview_in);
					} else {
						mShowGallery = true;
						arrow_in.setDuration(500);
						toolbar_out.setDuration(300);
						listview_out.setDuration(300);
						galleryLayout.setAnimation(arrow_in);
						galleryLayout.setVisibility(View.VISIBLE);
						toolbarLayout.setAnimation(toolbar_out);
						toolbarLayout.setVisibility(View.GONE);
						ListView listView01 = (ListView) findViewById(R.id.RssChannel_ListView01);
						listView01.startAnimation(listview_out);
						// The gallery adapter is built on first open from the channel ids, current
						// index and feed URLs and reused later; the gallery is then re-centred on
						// the current channel and its caption filled from the parallel lists.
						if (gallery01.getAdapter() == null) {
							mImageAdapter = new ImageAdapter(
									RssChannelActivity.this, mType,
									mChannelIdList, mChannelIdIndex, mChannelXmlURLList);
							gallery01.setAdapter(mImageAdapter);
						} else {
							mImageAdapter = (ImageAdapter) gallery01
									.getAdapter();
						}
						if (mImageAdapter != null) {
							mImageAdapter.notifyDataSetChanged();
							gallery01.setSelection(mChannelIdIndex);
						}
						displayGalleryAttribute(gallery01
								.getSelectedItemPosition());
					}
				}
			});
		}

		// Every toolbar icon below is scaled to this one size.
		Rect rect = RegData.getInstance().getLargeButtonIconSize(this);

		// Gallery
		Gallery gallery01 = (Gallery) findViewById(R.id.RssChannel_Gallery);
		gallery01.setOnItemClickListener(OnGalleryItemClick());
		gallery01.setOnItemSelectedListener(OnGalleryItemSelect());

		// Button
		ImageButton imageButton01 = (ImageButton) findViewById(R.id.RssChannel_Button_First);
		imageButton01.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_first, rect.width(), rect.height()));
		imageButton01.setOnClickListener(OnBtnFirstClick());
		imageButton01 = (ImageButton) findViewById(R.id.RssChannel_Button_Last);
		imageButton01.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_last, rect.width(), rect.height()));
		imageButton01.setOnClickListener(OnBtnLastClick());
		imageButton01 = (ImageButton) findViewById(R.id.RssChannel_Button_Prior);
		imageButton01.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_previous, rect.width(), rect.height()));
		imageButton01.setOnClickListener(OnBtnPriorClick());
		imageButton01 = (ImageButton) findViewById(R.id.RssChannel_Button_Next);
		imageButton01.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_next, rect.width(), rect.height()));
		imageButton01.setOnClickListener(OnBtnNextClick());
		imageButton01 = (ImageButton) findViewById(R.id.RssChannel_Button_Refresh);
		// The third toolbar button is refresh for types 8 and 16, watch properties for 32, and
		// play-all for any other type.
		if (mType == 8 || mType == 16) {
			imageButton01.setImageBitmap(BitmapUtils.bitmapScale1(
					getResources(), R.drawable.menu_channel_refresh, rect
							.width(), rect.height()));
			imageButton01.setOnClickListener(OnRefreshClick());
		} else {
			if (mType == 32) {
				imageButton01.setImageBitmap(BitmapUtils.bitmapScale1(
						getResources(), R.drawable.toolbar_watch_edit, rect
								.width(), rect.height()));
				imageButton01.setOnClickListener(OnWatchPropertiesClick());
			} else {
				imageButton01.setImageBitmap(BitmapUtils.bitmapScale1(
						getResources(), R.drawable.toolbar_play, rect.width(),
						rect.height()));
				imageButton01.setOnClickListener(OnBtnPlayAllClick());
			}
		}
		imageButton01 = (ImageButton) findViewById(R.id.RssChannel_Button_Mode);
		imageButton01.setOnClickListener(OnBtnModeClick());
		imageButton01 = (ImageButton) findViewById(R.id.RssChannel_Button_Search);
		imageButton01.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
				R.drawable.toolbar_search_go, rect.width(), rect.height()));
		imageButton01.setOnClickListener(OnBtnSearchClick());
		imageButton01 = (ImageButton) findViewById(R.id.RssChannel_Button_Sort);
		// Type 64 turns the sort button into an add-podcast button, so that type gets no sort
		// dialog.
		if (mType == 64) {
			imageButton01.setImageBitmap(BitmapUtils.bitmapScale1(
					getResources(), R.drawable.menu_addpodcast, rect.width(),
					rect.height()));
			imageButton01.setOnClickListener(OnBtnAddPodcastClick());
		} else {
			imageButton01.setImageBitmap(BitmapUtils.bitmapScale1(
					getResources(), R.drawable.toolbar_sort, rect.width(), rect
							.height()));
			imageButton01.setOnClickListener(OnBtnSortClick());
		}

		// RssNews
		if (mType != 16 && mType != 64)
			mAdapter = new NewsAdapter(this, mType, null, null);
		else
			mAdapter = new PodcastAdapter(this, mType, null, null, true);
		ListView listView01 = (ListView) findViewById(R.id.RssChannel_ListView01);
		listView01.setAdapter(mAdapter);
		listView01.setOnItemClickListener(onItemClickListener());
		listView01.setOnItemLongClickListener(onItemLongClickListener());
		((NewsListView) listView01)
				.setOnMovingListener(new NewsListView.OnMovingListener() {

					@Override
					public void OnMove(int kind, int dx, int dy) {
						// kind 2: finger moving, kind 1: finger released
						if (kind == 2) {
							// A move of more than 60 px sets isMoving; on release a sideways
							// distance over 80 px with the flag set switches channel. Example:
							// dragging 100 px right sets the flag, then release with dx 100 calls
							// goNext; dragging 100 px left calls goPrevious.
							if (Math.abs(dx) > 60) {
								isMoving = true;
							} else {
								isMoving = false;
							}
						} else if (kind == 1) {
							if (Math.abs(dx) > 80 && isMoving) {
								if (dx > 0) {
									goNext();
								} else {
									goPrevious();
								}
							}
						}
					}
				});
		// These are the actions processReceive handles further down.
		registerReceiver(mBaseReceiver, new IntentFilter("DeleteNews"));
		registerReceiver(mBaseReceiver, new IntentFilter("UpdateData"));
		registerReceiver(mBaseReceiver, new IntentFilter("SyncNotify"));
		registerReceiver(mBaseReceiver, new IntentFilter("change_channel"));
		registerReceiver(mBaseReceiver, new IntentFilter("Channel_Refresh_Done"));
		registerReceiver(mBaseReceiver, new IntentFilter("Channel_Refresh_Period"));
		registerReceiver(mBaseReceiver, new IntentFilter("DL_Podcast_Start"));
		registerReceiver(mBaseReceiver, new IntentFilter("DL_Podcast_Done"));
		
		// Add Devier
		listView01.setDivider(DisplayStyle.getDividerDrawable(this));
		// Set Background Color
		if (RssUtils.getOsVersion() < 1.6 || DisplayStyle.isFill()) {
			// A background image is applied only for a non-zero display style when the OS version
			// is below 1.6 or the style is fill; the transparent cache hint keeps the image
			// visible while scrolling.
			if (RegData.getInstance().getDisplayStyle() != 0) {
				listView01.setBackgroundResource(DisplayStyle
						.getBackgroundResource());
				listView01.setCacheColorHint(Color.TRANSPARENT);
			}
		}

		// Load Icon
		Bitmap bitmap01 = BitmapFactory.decodeResource(getResources(),
				R.drawable.rss_news_01);
		// Decoded and scaled once here and reused by displayNewsAttribute and
		// displayGalleryAttribute.
		readStatusIcon1 = BitmapUtils.bitmapScale1(bitmap01, 16, 16);
		bitmap01 = BitmapFactory.decodeResource(getResources(),
				R.drawable.rss_news_02);
		readStatusIcon2 = BitmapUtils.bitmapScale1(bitmap01, 16, 16);
		bitmap01 = BitmapFactory.decodeResource(getResources(),
				R.drawable.favourite_yellow);
		favouriteIcon = BitmapUtils.bitmapScale1(bitmap01, 16, 16);

		// loadData(false) passes reload false, so only the header is drawn and the list is
		// cleared; the delayed 1021 message then runs a full loadData that starts the lazy-load
		// task.
		changeMode();
		loadData(false);

		onMessageHandler.sendEmptyMessageDelayed(1021,
				BaseDBAdapter.SHORT_IDLE_TIME);
	}

	@Override
	protected void onDestroy() {

		// Drops the adapter's loaded items before the activity goes away.
		if (mAdapter instanceof NewsAdapter)
			((NewsAdapter) mAdapter).clear();
		else if (mAdapter instanceof PodcastAdapter)
			((PodcastAdapter) mAdapter).clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Cancels the load first, blocking until the task stops, so no chunk messages arrive
			// after finish.
			cancelLoading();
			// The result reuses the launching intent, so its original extras go back too;
			// channel_id_list is replaced by the visited ids only when something changed.
			Intent i = getIntent();
			i.putExtra("ModifyWatch", mModifyWatch);
			i.putExtra("ModifyChannel", mModifyChannel);
			if (mModifyChannel) {
				i.putIntegerArrayListExtra("channel_id_list", mReadChannelIdList);
			}
			setResult(RESULT_OK, i);
			this.finish();
			ret = true;
		}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Type 576 channels hide the refresh item; findItem is checked for null because the item
		// may not be in the menu.
		if (mChannel.getType() == 576) {
			if (menu.findItem(ID_CHANNEL_REFRESH) != null) {
				menu.findItem(ID_CHANNEL_REFRESH).setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// All menu icons are scaled to this menu icon size.
		Rect rect = RegData.getInstance().getMenuIconSize(this);

		// Clear
		menu
				.add(0, ID_CHANNEL_CLEAR, 0, R.string.IDS_DLG_CHANNEL_MENU_CLEAR)
				.setIcon(
						BitmapUtils.bitmapScale2(getResources(),
								R.drawable.menu_clear, rect.width(), rect
										.height()));
		// View Mode
		menu
				.add(0, ID_CHANNEL_VIEW_MODE, 0, R.string.IDS_VIEWMODE)
				.setIcon(
						BitmapUtils.bitmapScale2(getResources(),
								R.drawable.menu_viewmode, rect.width(), rect
										.height()));
		// Unread Mode
		menu
				.add(0, ID_CHANNEL_ALL_UNREAD, 0,
						R.string.IDS_CHANNEL_ALL_UNREAD)
				.setIcon(
						BitmapUtils.bitmapScale2(getResources(),
								R.drawable.rss_news_03, rect.width(), rect
										.height()));
		// Read Mode
		menu
				.add(0, ID_CHANNEL_ALL_READ, 0, R.string.IDS_CHANNEL_ALL_READ)
				.setIcon(
						BitmapUtils.bitmapScale2(getResources(),
								R.drawable.rss_news_04, rect.width(), rect
										.height()));
		// twitter
		if (mChannel.getType() == 520
				|| mChannel.getType() == 528) {
			if (mChannel.getXmlURL().toLowerCase().indexOf(
					"http://twitter.com") == 0) {
				menu.add(0, ID_TWITTER, 0, R.string.IDS_TWITTER).setIcon(
						BitmapUtils.bitmapScale2(getResources(),
								R.drawable.twitter, rect.width(), rect
										.height()));
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// isBtnClicked guards against a second action while one runs; setBtnClicked and
		// releaseBtnClicked bracket the switch, and every path returns false.
		if (isBtnClicked()) {
			return false;
		}
		setBtnClicked();

		switch (item.getItemId()) {
		case ID_CHANNEL_REFRESH: {
			channelRefreshAction();
		}
			break;
		case ID_TWITTER: {
			/* Send Twitter */
			AuthInfo authInfo = new AuthInfo();
			authInfo.setTag(mChannel.getXmlURL());
			authInfo.setId(-1);
			AuthManager.getInstance().loadSingleAuthInfoAction(authInfo);

			final AlertDialog alertDialog_twitter = new AlertDialog.Builder(
					RssChannelActivity.this).create();
			final View view = LayoutInflater.from(RssChannelActivity.this)
					.inflate(R.layout.twitter, null);

			final EditText editTextMsg = (EditText) view
					.findViewById(R.id.Twitter_EditText_Message);
			checkBoxRefresh = (CheckBox) view
					.findViewById(R.id.Twitter_CheckBox_Refresh);
			editTextMsg.requestFocus();
			Button buttonOk = (Button) view
					.findViewById(R.id.Twitter_Button_Ok);
			buttonOk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Blank text clears the field and keeps the dialog open; non-blank text closes
					// it, shows a progress dialog and posts the status from a worker thread.
					final String msg = editTextMsg.getText().toString().trim();
					if (msg.length() == 0) {
						editTextMsg.setText("");
						editTextMsg.requestFocus();
					} else {
						alertDialog_twitter.dismiss();
						mProgressDialog = ProgressDialog
								.show(
										RssChannelActivity.this,
										getString(R.string.IDS_PROCESS),
										getString(R.string.IDS_TWITTER_PROCESS_SEND_MESSAGE));
						new Thread() {
							@Override
							public void run() {
								// Each outcome, success, TwitterException or any other Throwable,
								// closes the progress dialog and posts message 3007 with the
								// result and TWITTER_UPDATE_STATUS, so the outcome is reported on
								// the handler's thread.
								boolean result = false;
								try {
									AuthInfo authInfo = new AuthInfo();
									authInfo.setTag(mChannel.getXmlURL());
									authInfo.setId(-1);
									AuthManager.getInstance().loadSingleAuthInfoAction(
											authInfo);
									if(authInfo != null) {
										// The client is built from the username and password
										// stored for the feed URL, looked up with id -1.
										Twitter twitter = new Twitter(authInfo
												.getUsername(), authInfo.getPassword());
										twitter.updateStatus(msg);
										result = true;
									}
								} catch (TwitterException te) {
									closeProgressDialog();
									Bundle bundle = new Bundle();
									bundle.putBoolean("result", false);
									bundle.putInt("type", TWITTER_UPDATE_STATUS);
									Message message = new Message();
									message.what = 3007;
									message.setData(bundle);
									onMessageHandler.sendMessage(message);
									return;
								} catch (Throwable t) {
									closeProgressDialog();
									Bundle bundle = new Bundle();
									bundle.putBoolean("result", false);
									bundle.putInt("type", TWITTER_UPDATE_STATUS);
									Message message = new Message();
									message.what = 3007;
									message.setData(bundle);
									onMessageHandler.sendMessage(message);
									// Other throwables are reported as a failed update first and
									// then rethrown.
									throw t;
								}
								closeProgressDialog();
								Bundle bundle = new Bundle();
								bundle.putBoolean("result", result);
								bundle.putInt("type", TWITTER_UPDATE_STATUS);
								Message message = new Message();
								message.what = 3007;
								message.setData(bundle);
								onMessageHandler.sendMessage(message);
							}
						}.start();
					}
				}
			});
			Button buttonCancel = (Button) view
					.findViewById(R.id.Twitter_Button_Cancel);
			buttonCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog_twitter.dismiss();
				}
			});
			alertDialog_twitter.setTitle(R.string.IDS_TWITTER);
			alertDialog_twitter.setView(view);
			alertDialog_twitter.show();
		}
			break;
		case ID_CHANNEL_RESEARCH: {
			channelReloadAction();
		}
			break;
		case ID_CHANNEL_CLEAR: {
			int size = 0;
			
            // The item count comes from whichever adapter is in use; with 0 items no confirmation
            // is shown and a toast chosen by type appears instead.
            if (mAdapter instanceof NewsAdapter) {
                    size = ((NewsAdapter) mAdapter).getRecCount();
            } else if (mAdapter instanceof PodcastAdapter) {
                    size = ((PodcastAdapter) mAdapter).getRecCount();
            }
			if (size != 0) {
				new AlertDialog.Builder(RssChannelActivity.this).setTitle(
						R.string.IDS_CHANNEL_CLEAR_CONFIRM).setMessage(
						mChannel.getTitle()).setPositiveButton(R.string.IDS_OK,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// When the task agent holds a lock on this channel the clear is
								// refused with a "processing" dialog.
								if (MyTaskAgent.getInstance().isItemLocked(
										mChannel, false)) {
									new AlertDialog.Builder(
											RssChannelActivity.this).setTitle(
											mChannel.getTitle()).setMessage(
											getApplicationContext()
													.getResources()
													.getString(
															R.string.IDS_TASK_IS_PROCESSING))
											.setPositiveButton(
													R.string.IDS_OK,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															closeProgressDialog();
														}
													}).show();
								} else {
									mProgressDialog = ProgressDialog
											.show(
													RssChannelActivity.this,
													getString(R.string.IDS_PROCESS),
													getString(R.string.IDS_PROCESS_CLEAR_NEWS));

									new Thread() {
										@Override
										public void run() {

											// Scheduled tasks for the channel are removed before
											// the service clears it; the boolean result goes to
											// messageHandler_channelClear as message
											// ID_CHANNEL_CLEAR.
											MyTaskAgent.getInstance()
													.removeSchedulingTasks(
															mChannel);

											boolean ret = ServiceAgent
													.getInstance().takeService(
															mType)
													.clearChannelAction(
															mChannel);

											closeProgressDialog();

											Bundle bundle = new Bundle();
											bundle.putBoolean("result", ret);
											Message msg = new Message();
											msg.what = ID_CHANNEL_CLEAR;
											msg.setData(bundle);
											onMessageHandler.sendMessage(msg);
										}
									}.start();
								}
							}
						}).setNegativeButton(R.string.IDS_CANCEL, null).show();
			} else {
				String errorStr = null;
				// The empty-channel text depends on type: 8, 16, 520 and 528 share one message, 64
				// and 576 another, 32 and 544 a third; any other type shows no toast.
				switch (mType) {
				case 8:
				case 16:
				case 520:
				case 528:
					errorStr = getString(R.string.IDS_CHANNEL_DELETE_NO_DATA);
					break;
				case 64:
				case 576:
					errorStr = getString(R.string.IDS_PLAYLIST_DELETE_NO_DATA);
					break;
				case 32:
				case 544:
					errorStr = getString(R.string.IDS_WATCH_DELETE_NO_DATA);
					break;
				default:
					break;
				}
				if(errorStr != null) {
					Toast.makeText(RssChannelActivity.this,
							errorStr,
							Toast.LENGTH_LONG).show();
				}
			}
		}
			break;
		case ID_CHANNEL_VIEW_MODE:
			/* View Mode */
			int viewMode = mType != 16 && mType != 64 ? R.array.IDR_RSS_CHANNEL_VIEW_MODE
					: R.array.IDR_PODCAST_CHANNEL_VIEW_MODE;
			int Index = RegData.getInstance().getViewMode();
			if ((mType == 16 && Index == 2)
					|| (mType == 64 && Index == 2)) {
				Index = 1;
			}
			if ((mType == 16 && Index == 3)
					|| (mType == 64 && Index == 3)) {
				Index = 2;
			}
			new AlertDialog.Builder(RssChannelActivity.this).setTitle(
					R.string.IDS_VIEWMODE).setSingleChoiceItems(viewMode,
					Index, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							RegData channelReg = RegData.getInstance();
							// Picking entry 2 for these types stores 3, undoing the shift above;
							// for example stored 3 is shown as entry 2 and choosing entry 2 writes
							// 3 again. The value is written only when it changes.
							if ((mType == 16 && which == 2)
									|| (mType == 64 && which == 2)) {
								which = 3;
							}
							if (channelReg.getViewMode() != which) {
								channelReg.setViewMode((byte) which);
							}
						}
					}).show();
			break;
		case ID_PLAYLIST_ADD_MEDIA:
			addPodcast();
			break;
		case ID_CHANNEL_ALL_READ:
			OnChannelReadStatesChange(true);
			break;
		case ID_CHANNEL_ALL_UNREAD:
			OnChannelReadStatesChange(false);
			break;
		default:
			break;
		}
		releaseBtnClicked();

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// Result of the watch properties screen started with request code 2035; on OK the channel
		// is reloaded and its counts re-read.
		case 2035:
			if (resultCode == RESULT_OK) {
				mModifyChannel = true;
				loadData();
				displayNewsAttribute(true);
			}
			break;
		// Result of PodcastSelectionActivity; the list is reloaded and the chosen channel title
		// from the result extras is shown in a toast.
		case ID_PLAYLIST_ADD_MEDIA:
			if (resultCode == RESULT_OK) {
				loadData();
				String channel_title = data.getExtras().getString(
						"channel_title");
				Toast.makeText(
						RssChannelActivity.this,
						getString(R.string.IDS_DLG_ALERT_ADD_INTO)
								+ channel_title, Toast.LENGTH_LONG).show();
			}
			break;
		case ID_CHANNEL_NEWS_FINISHED:
			if (resultCode == RESULT_OK) {
				// Set before the task starts so item clicks wait; the "news_id" extra holds the
				// RssNews items the news screen reports, and when it is null or empty the flag is
				// cleared at once.
				mIsUpdating = true;
				final ArrayList<RssNews> newsReadIdList = (ArrayList<RssNews>) data
						.getExtras().getSerializable("news_id");
				if (newsReadIdList != null && newsReadIdList.size() > 0) {
					mModifyChannel = true;
					mUpdateTask = new UpdateNewsTaskItem(
							"Update News Task", 80, 0);
					mUpdateTask.setItem(mChannel);
					mUpdateTask.setUpdateList(newsReadIdList);
					mUpdateTask.setTargetType(mType);
					// When the update task finishes, the same item list is posted as message 1024
					// so the handler marks those items read in the adapter.
					BackgroundTaskItem.BackgroundTaskNotification notification = new BackgroundTaskItem.BackgroundTaskNotification() {

						@Override
						public void onFinishNotify(RssCommon arg0) {
							Bundle bundle = new Bundle();
							bundle
									.putSerializable("news_id",
											newsReadIdList);
							Message msg = onMessageHandler
									.obtainMessage(1024);
							msg.setData(bundle);
							onMessageHandler.sendMessage(msg);
						}

						@Override
						public void onPeriodNotify(RssCommon arg0) {

						}

						@Override
						public void onStartNotify(RssCommon arg0) {

						}
					};
					mUpdateTask.setNotification(notification);
					mUpdateTask.startProcess();
				} else {
					mIsUpdating = false;
				}
			}
			break;
		default:
			break;
		}

	}
	
	private void closeProgressDialog() {

		// Nulling the field makes later calls do nothing; it is called both on the handler thread
		// and from worker threads.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	protected void cancelLoading() {
		if (mLoadTask != null) {
			// Disables prior and next while cancelling; loadData turns them back on with
			// setButtons(true).
			setButtons(false);
			// 264: task has completed
			if (mLoadTask.getProcessStatus() != 264)
					mLoadTask.setCancel(true);
			// Blocks the calling thread until the task reports status 264, then drops it, clears
			// the channel's loaded items and removes pending 1022 chunks so none reach the
			// adapter. With no task this method does nothing.
			waitForLoadTask();
			mLoadTask = null;
			mChannel.clear();
			onMessageHandler.removeMessages(1022);
		}
	}

	private void waitForLoadTask() {
		// Polls every 100 ms; an interrupt is swallowed and the loop goes on, and with no task it
		// returns at once.
		while (mLoadTask != null
				&& mLoadTask.getProcessStatus() != 264) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	private synchronized void goNext() {
		// Does nothing on the last channel. loadData(true) draws only the header, and the delayed
		// 1021 message does the full reload; goPrevious below works the same way toward index 0.
		if (mChannelIdIndex < mChannelIdList.size() - 1) {
			mChannelIdIndex++;
			loadData(true);
			onMessageHandler.sendEmptyMessageDelayed(
					1021, BaseDBAdapter.SHORT_IDLE_TIME);
		}
	}

	private synchronized void goPrevious() {

		if (mChannelIdIndex > 0) {
			mChannelIdIndex--;
			loadData(true);
			onMessageHandler.sendEmptyMessageDelayed(
					1021, BaseDBAdapter.SHORT_IDLE_TIME);
		}
	}
	
	/**
	 * Callbacks for the lazy-load task; each ignores events for other channel ids and only posts a
	 * message, so adapter changes happen in onMessageHandler.
	 */
	private class LoadNotification implements
	BackgroundTaskItem.BackgroundTaskNotification {

		@Override
		public void onFinishNotify(RssCommon channel) {
			
			// On finish, the channel's item data is released and 1023 tells the handler the load
			// is done.
			if (((RssChannel) channel).getId() == mChannel.getId()) {
				mChannel.clear();
				onMessageHandler.sendEmptyMessage(1023);
			}
		}
		
		@Override
		public void onPeriodNotify(RssCommon entry) {
			
			// Chunks are ignored once the task is cancelled; an empty chunk posts ID_CLEAR_DATA
			// with -1, otherwise the channel itself goes under "news_list" in a 1022 message.
			if (mLoadTask != null && !mLoadTask.isCancel()) {
				
				RssChannel channel = (RssChannel) entry;
				if (channel.getId() == mChannel.getId()) {
					ArrayList<RssNews> newsList = null;
					if (channel.getAllNews() != null)
						newsList = new ArrayList<RssNews>(channel.getAllNews());
					if (newsList == null || newsList.size() == 0) {
						Message msg = onMessageHandler.obtainMessage();
						msg.what = ID_CLEAR_DATA;
						msg.arg1 = -1;
						onMessageHandler.sendMessage(msg);
					} else {
						Bundle bundle = new Bundle();
						bundle.putSerializable("news_list", channel);
						Message msg = onMessageHandler.obtainMessage(1022);
						msg.setData(bundle);
						onMessageHandler.sendMessage(msg);
					}
				}
			}
		}

		@Override
		public void onStartNotify(RssCommon entry) {
			// At task start the adapter is cleared with argument -2 before any chunk arrives.
			if (mLoadTask != null && !mLoadTask.isCancel()
					&& ((RssChannel) entry).getId() == mChannel.getId()) {
				Message msg = onMessageHandler.obtainMessage();
				msg.what = ID_CLEAR_DATA;
				msg.arg1 = -2;
				onMessageHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Central dispatcher for all numbered messages in this class; it is created while the activity
	 * is constructed, so it runs on the main thread's looper.
	 */
	public Handler onMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ID_CHANNEL_CLEAR:
				messageHandler_channelClear(msg.getData());
				break;
			case ID_CHANNEL_TWITTER_FRIEND:
				messageHandler_twitterFriend(msg.getData());
				break;
			case ID_CLEAR_DATA:
				// arg1 is passed unchanged to the adapter's clear(int); this class posts -1 and
				// -2.
				int result = msg.arg1;
				if (mAdapter instanceof NewsAdapter) {
					((NewsAdapter) mAdapter).clear(result);
				} else if (mAdapter instanceof PodcastAdapter) {
					((PodcastAdapter) mAdapter).clear(result);
				}
				break;
			case 1021:
				// Reload the current channel
				loadData();
				break;
			case 1022: {
				// A chunk of items has been loaded
				if (mLoadId == mLoadTask.getRandId()) {
					Bundle bundle = msg.getData();
					RssChannel channel = (RssChannel) bundle.getSerializable("news_list");
					if(channel.getAllNews() == null) {
						break;
					}
					if (mAdapter instanceof NewsAdapter) {
						((NewsAdapter) mAdapter).load(channel, true);
					} else if (mAdapter instanceof PodcastAdapter) {
						((PodcastAdapter) mAdapter).load(channel, true);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
				break;
			case 1023: {
				// Loading has finished
				mAdapter.notifyDataSetChanged();
				hideProgress();
				try {
					if (RegData.getInstance().getCurrentContext() != RssChannelActivity.this) {
						Intent intent = new Intent("LoadDataFinished");
						if (mAdapter instanceof NewsAdapter) {
							intent.putExtra("news_id", ((NewsAdapter) mAdapter).getIdArrayList());
						} else if (mAdapter instanceof PodcastAdapter) {
							intent.putExtra("news_id", ((PodcastAdapter) mAdapter).getIdArrayList());
						}
						sendBroadcast(intent);
					}
				} catch (Exception e) {
					
				} finally {
					mLoad_Finished = true;
				}
			}
				break;
			case 1024: {
				// Items have been updated
				displayNewsAttribute(true);
				if (msg.getData() != null
						&& msg.getData().containsKey("news_id")) {
					RssNews item = null;
					ArrayList<RssNews> newsReadIdList = (ArrayList<RssNews>) msg
							.getData().getSerializable("news_id");
					for (int i = 0; i < newsReadIdList.size(); i++) {
						item = newsReadIdList.get(i);
						RssNews newItem = null;
						if (mAdapter instanceof NewsAdapter) {
							newItem = ((NewsAdapter) mAdapter).getItemById(item
									.getId());
						} else if (mAdapter instanceof PodcastAdapter) {
							newItem = ((PodcastAdapter) mAdapter)
									.getItemById(item.getId());
						}
						if (newItem != null) {
							newItem.setIsRead(true);
						}
						if (RegData.getInstance()
								.getNewsShowAllUnRead(mType)) {
							if (mAdapter instanceof NewsAdapter) {
								((NewsAdapter) mAdapter).removeItemByID(
										item.getId());
							} else if (mAdapter instanceof PodcastAdapter) {
								((PodcastAdapter) mAdapter).removeItemByID(
										item.getId());
							}
						}
					}
				}
				mAdapter.notifyDataSetChanged();
				mIsUpdating = false;
			}
				break;
			case 3007:
				messageHandler_twitterSend(msg.getData());
				break;
			case 3009:
				messageHandler_channelRefresh(msg.getData());
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void messageHandler_channelClear(Bundle bundle) {

		// Success empties the adapter, flags the channel as modified and re-reads counts; failure
		// shows a dialog titled with the channel.
		boolean res = bundle.getBoolean("result");

		if (res) {
			mModifyChannel = true;
			if (mAdapter instanceof NewsAdapter) {
				((NewsAdapter) mAdapter).clear();
			} else if (mAdapter instanceof PodcastAdapter) {
				((PodcastAdapter) mAdapter).clear();
			}
			mAdapter.notifyDataSetChanged();
			displayNewsAttribute(true);
			Toast.makeText(
					RssChannelActivity.this,
					String.format("%s (%s)",
							getString(R.string.IDS_CHANNEL_CLEAR_SUCCESS), mChannel.getTitle()),
					Toast.LENGTH_LONG).show();
		} else {
			new AlertDialog.Builder(RssChannelActivity.this).setTitle(
					R.string.IDS_CHANNEL_CLEAR_FAILED)
					.setMessage(mChannel.getTitle()).setPositiveButton(
							R.string.IDS_OK, null).show();
		}
	}

	private void messageHandler_watchResearchFinished(Bundle bundle) {

		boolean res = bundle.getBoolean("result");

		// Reloads the list only when the "result" extra is true.
		if (res) {
			loadData();
		} 
	}

	private void messageHandler_channelRefresh(Bundle bundle) {

		// The bundle carries "ModifyChannel", "channel", "entry" and "ModifyWatch"; an adapter
		// that is not a NewsAdapter is cast to PodcastAdapter here, and the refreshed channel's
		// data is cleared once loaded.
		if(bundle.getBoolean("ModifyChannel")) {
			mModifyChannel = true;
			RssChannel channel = (RssChannel) bundle.getSerializable("channel");
			if (mAdapter instanceof NewsAdapter) {
				((NewsAdapter) mAdapter).load(channel, true);
			} else {
				((PodcastAdapter) mAdapter).load(channel, true);
			}
			mAdapter.notifyDataSetChanged();
			channel.clear();
			if (mImageAdapter != null) {
				mImageAdapter.update(mChannel);
				mImageAdapter.notifyDataSetChanged();
			}
			// Counts are re-read from the service only when "entry" is false.
			displayNewsAttribute(!bundle.getBoolean("entry"));
		}
		if(bundle.getBoolean("ModifyWatch")) {
			mModifyWatch = true;
		}
	}
	
	private void messageHandler_twitterFriend(Bundle msg) {

	}

	private void messageHandler_twitterSend(Bundle bundle) {

		boolean res = bundle.getBoolean("result");

		if (res) {
			int type = bundle.getInt("type");
			if (type == TWITTER_UPDATE_STATUS) {
				// When the refresh box from the last Twitter dialog is ticked, a successful post
				// starts a channel refresh instead of the success toast.
				if (checkBoxRefresh.isChecked()) {
					/* Refresh */
					channelRefreshAction();
				} else {
					Toast.makeText(
							RssChannelActivity.this,
							getString(R.string.IDS_TWITTER_UPDATE_STATUS_SUCCESS),
							Toast.LENGTH_LONG).show();
				}
			} 
		} else {
			int type = bundle.getInt("type");
			if (type == TWITTER_UPDATE_STATUS) {
				Toast.makeText(
						RssChannelActivity.this,
						getString(R.string.IDS_TWITTER_UPDATE_STATUS_FAILED),
						Toast.LENGTH_LONG).show();
			} 
		}
	}

	private void setButtons(boolean enabled) {

		((ImageButton) findViewById(R.id.RssChannel_Button_Prior)).setEnabled(enabled);
		((ImageButton) findViewById(R.id.RssChannel_Button_Next)).setEnabled(enabled);
	}

	/**
	 * Returns the icon resource for the current channel, or the given id
	 * when the type has no icon of its own.
	 */
	private int getIconId(int id) {

		switch (mType) {
		case 8:
		case 16:
			if (mChannel.getXmlURL().toLowerCase().indexOf(
					"http://twitter.com") == 0) {
				id = R.drawable.twitter;
			} else {
				if (mType == 8)
					id = R.drawable.channel_rss_icon;
				else {
					if (mChannel.getType() == 8
							|| mChannel.getType() == 520)
						id = R.drawable.channel_rss_icon;
					else
						id = R.drawable.channel_pod_icon;
				}
			}
			break;
		case 32:
			id = R.drawable.channel_watch_icon;
			break;
		case 64:
			id = Attribute.PLAYLIST_ICONS[mChannel.getIconid()];
			break;
		case 128:
			id = R.drawable.channel_lib_icon;
			break;
		default:
			break;
		}

		return id;
	}

	/**
	 * Set Title
	 * 
	 */
	private void displayInfo() {

		// Set Icon
		int id = 0;
		// Types missing from getIconId's switch keep the 0 passed in.
		id = getIconId(id);

		ImageView imageView = (ImageView) findViewById(R.id.RssChannel_ImageView);
		ImageButton imageBtn = (ImageButton) findViewById(R.id.RssChannel_ImageButton);
		// Other types show the static icon in the ImageView and hide the button; types 8 and 16
		// show the channel's own image file in the button when it can be decoded.
		if (mType != 8 && mType != 16) {
			Rect rect = RegData.getInstance().getLargeButtonIconSize(this);
			imageView.setImageBitmap(BitmapUtils.bitmapScale1(getResources(), id,
					rect.width(), rect.height()));
			imageBtn.setVisibility(View.GONE);
		} else {
			boolean setIcon = true;

			Rect rect = RegData.getInstance().getLargeButtonIconSize(this);
			if (mType == 8 || mType == 16) {
				String img = RssUtils.getImageFilename(mType, mChannel);
				if (img != null && img.length() != 0) {
					try {
						Bitmap bitmap = scaleBitmap(img);
						// Images under 5 px on either side are replaced by the type icon. If the
						// file cannot be decoded, the null bitmap throws here, the catch leaves
						// setIcon true and the type icon is used.
						if (bitmap.getWidth() < 5 || bitmap.getHeight() < 5) {
							imageBtn.setImageBitmap(BitmapUtils.bitmapScale1(
									getResources(), id, rect.width(), rect.height()));
							imageView.setVisibility(View.GONE);
						} else {
							imageBtn.setScaleType(ScaleType.FIT_CENTER);
							imageBtn.setImageBitmap(bitmap);
						}
						setIcon = false;
					} catch (Exception ex) {

					}
				}
			}
			if (setIcon) {
				imageBtn.setScaleType(ScaleType.CENTER);
				imageBtn.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
						id, rect.width(), rect.height()));
				imageView.setVisibility(View.GONE);
			}
		}

		TextView textViewRec;

		TextView title = (TextView) findViewById(R.id.RssChannel_TextView01);
		title.setText(mChannel.getTitle());

		textViewRec = (TextView) findViewById(R.id.RssChannel_TextView_Rec);
		StringBuffer buf = new StringBuffer();
		// One-based position in the channel list; index 2 of 5 channels shows "3/5".
		buf.append(mChannelIdIndex + 1).append("/").append(mChannelIdList.size());
		String strRec = buf.toString();
		textViewRec.setText(strRec);
		displayNewsAttribute(false);
	}

	private void displayNewsAttribute(boolean reLoad) {
		int readcnt;
		int totalcnt;
		// reLoad re-reads the channel row through the service before taking counts; otherwise the
		// counts already on mChannel are used.
		if(reLoad) {
			ServiceAgent.getInstance().takeService(mType).loadSingleChannelAction(mChannel);
			readcnt = mChannel.getReadCount();
			totalcnt = mChannel.getTotalCount();
		} else {
			readcnt = mChannel.getReadCount();
			totalcnt = mChannel.getTotalCount();
		}
		if (mAdapter instanceof NewsAdapter) {
			((NewsAdapter) mAdapter).setChannelItemCount(totalcnt);
		} else if (mAdapter instanceof PodcastAdapter) {
			((PodcastAdapter) mAdapter).setChannelItemCount(totalcnt);
		}
		
		ImageView imageViewFavorites = (ImageView) findViewById(R.id.favorites_icon);
		if (mChannel.getFavorites() == 1) {
			imageViewFavorites.setImageBitmap(favouriteIcon);
		} else {
			imageViewFavorites.setImageBitmap(null);
		}
		ImageView imageViewAttribute = (ImageView) findViewById(R.id.attribute_icon);
		if (readcnt != totalcnt) {
			imageViewAttribute.setImageBitmap(readStatusIcon1);
		} else {
			imageViewAttribute.setImageBitmap(readStatusIcon2);
		}
		TextView textViewAttribute = (TextView) findViewById(R.id.attribute_text);
		// Shows unread over total: total 20 and read 15 gives "5/20", and since the counts differ
		// the unread icon is used.
		String strRec = String.format("%d/%d", totalcnt - readcnt, totalcnt);
		textViewAttribute.setText(strRec);
		
		// Copies the counts and favorite flag back into the parallel lists so gallery captions
		// stay current; the gallery caption is redrawn only when its selected item is this
		// channel.
		mChannelReadCountList.set(mChannelIdIndex, mChannel.getReadCount());
		mChannelTotalCountList.set(mChannelIdIndex, mChannel.getTotalCount());
		mChannelFavoritesList.set(mChannelIdIndex, mChannel.getFavorites());
		
		if (mShowGallery) {
			Gallery gallery01 = (Gallery) findViewById(R.id.RssChannel_Gallery);
			if (mChannelIdIndex == gallery01.getSelectedItemPosition()) {
				displayGalleryAttribute(mChannelIdIndex);
			} 
		}		
	}

	/**
	 * Change Mode
	 * 
	 */
	private void changeMode() {

		// Set Seek Button Area
		ImageButton imageButton = (ImageButton) findViewById(R.id.RssChannel_Button_First);
		// First and last buttons stay hidden in both modes; the mode button shows the icon of the
		// mode it switches to.
		imageButton.setVisibility(View.GONE);
		imageButton = (ImageButton) findViewById(R.id.RssChannel_Button_Last);
		imageButton.setVisibility(View.GONE);
		imageButton = (ImageButton) findViewById(R.id.RssChannel_Button_Mode);
	
		// Set Visibility
		LinearLayout layoutSeek = (LinearLayout) findViewById(R.id.Layout_Seek);
		LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.Layout_Search);
		Rect rect = RegData.getInstance().getLargeButtonIconSize(this);
		if (mMode == MD_SEEK) {
			layoutSeek.setVisibility(View.VISIBLE);
			layoutSearch.setVisibility(View.GONE);
			imageButton.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
					R.drawable.toolbar_search, rect.width(), rect.height()));
		} else {
			layoutSeek.setVisibility(View.GONE);
			layoutSearch.setVisibility(View.VISIBLE);
			imageButton.setImageBitmap(BitmapUtils.bitmapScale1(getResources(),
					R.drawable.toolbar_button, rect.width(), rect.height()));
			AutoCompleteTextView mAutoCompTextView = (AutoCompleteTextView) findViewById(R.id.RssChannel_EditText_Search);
			// Search mode fills the autocomplete from saved search texts; if the database does not
			// open, or returns null, the field keeps its previous suggestions.
			SearchTextDB db = new SearchTextDB();
			if (db.open()) {
				String[] texts = db.loadSearchTexts();
				db.close();
				if (texts != null) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							RssChannelActivity.this,
							android.R.layout.simple_dropdown_item_1line, texts);
					mAutoCompTextView.setAdapter(adapter);
				}
			}
			mAutoCompTextView.requestFocus();
		}

	}

	/**
	 * Load Data
	 * 
	 */
	private void loadData() {
		// Full reload with a new lazy-load task and no search text, so any active search filter is
		// dropped.
		loadData(null, true, true);
	}
	
	/**
	 * Load Data
	 * 
	 */
	private void loadData(boolean autoCancel) {
		// Passes reload false: only header and counts are redrawn and the list is cleared; no
		// lazy-load task starts.
		loadData(null, autoCancel, false);
	}
	
	/**
	 * Load Data
	 * 
	 */
	private void loadData(String searchText) {
		// Full reload filtered by the given text; blank text acts like loadData().
		loadData(searchText, true, true);
	}

	/**
	 * Load Data
	 * 
	 */
	private void loadData(String searchText, boolean autoCancel, boolean reload) {
		this.showProgress();
		// The progress indicator is shown first; cancelLoading then blocks until any previous task
		// stops, before the next channel is read.
		cancelLoading();
		
		int id = mChannelIdList.get(mChannelIdIndex);
		
		boolean addId = false;
		// Only the first visit in this activity recounts total and read items, bumps the click
		// count by one and saves the channel; revisiting a channel skips this.
		if(!mReadChannelIdList.contains(id)) {
			mReadChannelIdList.add(id);
			addId = true;
		}
		
		RssChannel channel = new RssChannel();
		channel.setId(id);
		Service srv = ServiceAgent.getInstance().takeService(mType);
		srv.loadSingleChannelAction(channel);

		if (channel != null) {
			mChannel = channel;
			if (mChannel != null && addId) {
				int totalcnt = srv.queryItemsCountAction(mChannel);
				int readcnt = srv.queryReadItemsCountAction(mChannel);
				mChannel.setTotalCount(totalcnt);
				mChannel.setReadCount(readcnt);
				mChannel.setClickCount(mChannel.getClickCount() + 1);
				srv.updateChannelAction(mChannel);
				if (mAdapter instanceof NewsAdapter) {
					((NewsAdapter) mAdapter).setChannelItemCount(totalcnt);
				} else if (mAdapter instanceof PodcastAdapter) {
					((PodcastAdapter) mAdapter).setChannelItemCount(totalcnt);
				}
			}
			
			displayInfo();

			if (reload) {
				// Blank or whitespace-only text turns search off; the adapter is told the search
				// state before the task starts.
				if (searchText == null || searchText.trim().length() == 0) {
					mSearch = false;
				} else {
					mSearch = true;
					mSearchText = searchText;
				}
				if (mAdapter instanceof NewsAdapter) {
					((NewsAdapter) mAdapter).setSearch(mSearch);
				} else if (mAdapter instanceof PodcastAdapter) {
					((PodcastAdapter) mAdapter).setSearch(mSearch);
				}
				mLoadTask = new LazyLoadTaskItem("Lazy Load Task", 80, -1);
				// Pick an id different from the previous task so stale results can be ignored
				int randId = (int) (Math.random() * 100000) % 100000;
				while (randId == mLoadId) {
					randId = (int) (Math.random() * 100000) % 100000;
				}
				mLoadId = randId;
				mLoadTask.setRandId(mLoadId);
				mLoadTask.setItem(mChannel);
				mLoadTask.setBroadcast(true);
				mLoadTask.setTargetType(mType);
				if (mSearch)
					mLoadTask.setSearchString(mSearchText);
				mLoadTask.setNotification(mLoadNotification);
				mLoadTask.startProcess();
				// Cleared after the task starts; message 1023 sets it again when loading
				// completes.
				mLoad_Finished = false;
			} else {
				// Without reload the list is emptied with -2 and no task runs.
				Message msg = onMessageHandler.obtainMessage();
				msg.what = ID_CLEAR_DATA;
				msg.arg1 = -2;
				onMessageHandler.sendMessage(msg);
			}

			setButtons(true);
		}
	}

	private void GalleryOutListener() {

	}

	private android.view.View.OnClickListener OnBtnFirstClick() {

		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Jumps straight to the first channel with a full reload; nothing happens when
				// already there.
				if (mChannelIdIndex != 0) {
					mChannelIdIndex = 0;
					loadData();
				}
			}
		};
	}

	private android.view.View.OnClickListener OnBtnLastClick() {

		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Jumps to the last channel with a full reload; nothing happens when already
				// there.
				if (mChannelIdIndex < mChannelIdList.size() - 1) {
					mChannelIdIndex = mChannelIdList.size() - 1;
					loadData();
				}
			}
		};
	}

	private android.view.View.OnClickListener OnBtnAddPodcastClick() {

		return new OnClickListener() {

			@Override
			public void onClick(View v) {

				addPodcast();
			}
		};
	}

	private android.view.View.OnClickListener OnBtnPriorClick() {

		return new OnClickListener() {

			@Override
			public void onClick(View v) {

				goPrevious();
			}
		};
	}

	private android.view.View.OnClickListener OnBtnNextClick() {

		return new OnClickListener() {

			@Override
			public void onClick(View v) {

				goNext();
			}
		};
	}

	private android.view.View.OnClickListener OnRefreshClick() {

		return new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isBtnClicked()) {
					return;
				}
				setBtnClicked();
				// Channels of type 544 start a WatchResearchTaskItem directly, with no network
				// prompt or notification; others go through channelRefreshAction.
				if (mChannel.getType() != 544) {
					channelRefreshAction();
				} else {
					WatchResearchTaskItem item2 = new WatchResearchTaskItem(
							"Watch Research", 80, 0);
					item2.setItem(mChannel);
					item2.setBroadcast(true);
					item2.setTargetType(mType);
					item2.startProcess();
				}
				releaseBtnClicked();
			}
		};
	}

	private android.view.View.OnClickListener OnWatchPropertiesClick() {

		return new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isBtnClicked()) {
					return;
				}
				setBtnClicked();
				Bundle bundle = new Bundle();
				// Request code 2035 is handled in onActivityResult, which reloads the list on OK.
				bundle.putInt("channel_id", mChannel.getId());
				bundle.putString("title", mChannel.getTitle());
				startActivityForResult(new Intent(RssChannelActivity.this,
						WatchPropertiesActivity.class).putExtras(bundle), 2035);
				releaseBtnClicked();
			}
		};
	}

	/**
	 * Play Items
	 * 
	 */
	private android.view.View.OnClickListener OnBtnPlayAllClick() {

		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBtnClicked()) {
					return;
				}
				setBtnClicked();
				Service service = ServiceAgent.getInstance().takeService(mType);
				// Loads the channel's items synchronously on this thread; an empty result shows a
				// dialog, otherwise MediaPlayerActivity starts at index 0 with looping on.
				service.loadChannelItemsAction(mChannel, 1, "", RegData.getInstance().getNewsShowAllUnRead(mType), false);
				ArrayList<RssNews> items = mChannel.getAllNews();
				Bundle bundle = new Bundle();
				if (items == null || items.isEmpty()) {
					CommonDialog
							.normalOkConfirm(
									RssChannelActivity.this,
									getApplicationContext().getResources()
											.getString(
													R.string.IDS_PLAYLIST_NO_ITEM),
									null);
				} else {
					bundle.putSerializable(MediaPlayerController.MEDIA_KEY_LIST, items);
					bundle.putInt(MediaPlayerController.MEDIA_KEY_INDEX, 0);
					bundle.putString(MediaPlayerController.MEDIA_KEY_ACTION, MediaPlayerController.MEDIA_ACTION_PLAY);
					bundle.putBoolean(MediaPlayerController.MEDIA_KEY_ISLOOPING, true);
					Intent intent = new Intent();
					intent.setClass(RssChannelActivity.this,
							MediaPlayerActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				releaseBtnClicked();
			}
		};
	}

	private android.view.View.OnClickListener OnBtnSearchClick() {

		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBtnClicked()) {
					return;
				}
				setBtnClicked();
				AutoCompleteTextView mAutoCompTextView = (AutoCompleteTextView) findViewById(R.id.RssChannel_EditText_Search);
				// The trimmed keyword drives the reload; a non-blank keyword is also saved to the
				// search history and the suggestions are refreshed.
				String keyword = mAutoCompTextView.getText().toString().trim();
				loadData(keyword);
				if (keyword.length() != 0) {
					SearchTextDB db = new SearchTextDB();
					if (db.open()) {
						db.addAndUpdateSearchText(keyword);
						String[] texts = db.loadSearchTexts();
						db.close();
						if (texts != null) {
							ArrayAdapter<String> adp = new ArrayAdapter<String>(
									RssChannelActivity.this,
									android.R.layout.simple_dropdown_item_1line,
									texts);
							mAutoCompTextView.setAdapter(adp);
						}
					}
				}
				releaseBtnClicked();
			}
		};
	}

	private android.view.View.OnClickListener OnBtnModeClick() {

		return new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isBtnClicked()) {
					return;
				}
				setBtnClicked();
				if (mMode == MD_SEEK) {
					mMode = MD_SEARCH;
				} else {
					mMode = MD_SEEK;
					// Leaving search mode reloads without a filter only when a search was active.
					if (mSearch)
						loadData();
				}
				changeMode();
				releaseBtnClicked();
			}
		};
	}

	private android.view.View.OnClickListener OnBtnSortClick() {

		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isBtnClicked()) {
					return;
				}
				setBtnClicked();
				LayoutInflater factory = LayoutInflater.from(RssChannelActivity.this);
				final View view = factory.inflate(R.layout.news_show_unread, null);
				CheckBox ckBox = (CheckBox) view.findViewById(R.id.CheckBox);
				ckBox.setChecked(RegData.getInstance().getNewsShowAllUnRead(mType));
				// Stored sort type 2 preselects the second entry, anything else the first; mWhich
				// is reset to the stored value so cancelling or picking nothing changes nothing.
				int which = RegData.getInstance().getNewsSortType(mType) == 2 ? 1 : 0;
				mWhich = RegData.getInstance().getNewsSortType(mType);
				
				new AlertDialog.Builder(RssChannelActivity.this)
				.setView(view)
				.setTitle(R.string.IDS_SORT_TYPE)
				.setSingleChoiceItems(R.array.IDR_NEWS_SORT, which, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							mWhich = 1;
						} else {
							mWhich = 2;
						}
					}
				})
				.setPositiveButton(R.string.IDS_OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {							
								// The load is cancelled before the settings are compared; with no
								// change the prior and next buttons are re-enabled without a
								// reload, otherwise the list is cleared and reloaded, keeping the
								// search text when a search is active.
								cancelLoading();
								CheckBox mCheckBox = (CheckBox) view.findViewById(R.id.CheckBox);
								boolean modify = false;
								if (mCheckBox.isChecked() != RegData.getInstance().getNewsShowAllUnRead(mType)) {
									RegData.getInstance().setNewsShowAllUnRead(mType, mCheckBox.isChecked());
									modify = true;
								}
								
								if (mWhich != RegData.getInstance().getNewsSortType(mType)) {
									RegData.getInstance().setNewsSortType(mType, (byte) mWhich);
									modify = true;
								}
								
								if(modify == false) {
									setButtons(true);
								} else {
									Message msg = onMessageHandler.obtainMessage();
									msg.what = ID_CLEAR_DATA;
									msg.arg1 = -2;
									onMessageHandler.sendMessage(msg);
									if (mSearch) {
										loadData(mSearchText);
									} else {
										loadData();
									}
								}
							}
						}).setNegativeButton(R.string.IDS_CANCEL,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						}).show();
				// Runs as soon as the dialog is shown, not when it closes.
				releaseBtnClicked();
			}
		};
	}

	private android.widget.AdapterView.OnItemSelectedListener OnGalleryItemSelect() {

		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {

				// Selecting a gallery item only updates the caption; the channel switches on
				// click.
				displayGalleryAttribute(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
	}

	private AdapterView.OnItemClickListener OnGalleryItemClick() {

		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Clicking another channel switches to it the same way goNext does: header first,
				// full reload after the delayed 1021 message.
				if (mChannelIdIndex != position) {
					mChannelIdIndex = position;
					loadData(true);
					onMessageHandler.sendEmptyMessageDelayed(
							1021,
							BaseDBAdapter.SHORT_IDLE_TIME);
				}
			}
		};
	}

	private void addPodcast() {

		RssFolder models = new RssFolder();
		models.setId(0);
		// Reads the channels of type 16 in folder 0, sorted by the saved sort type; with none the
		// user is told there is nothing to add into.
		Service srv = ServiceAgent.getInstance().takeService(16);
		srv.readChannelsAction(models, RegData.getInstance().getChannelSortType(16), "", false);
		if (models.getChannelCount() < 1) {
			// Confirm Dialog
			new AlertDialog.Builder(RssChannelActivity.this).setTitle(
					R.string.IDS_PLAYLIST_NO_ADD_ITEM).setPositiveButton(
					R.string.IDS_OK, null).show();
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("type", 16);
			bundle.putString("channel_title", mChannel.getTitle());
			ArrayList<RssChannel> entry = new ArrayList<RssChannel>();
			entry.add(mChannel);
			ArrayList<RssNews> channel_list = new ArrayList<RssNews>();
			// Every item currently in the adapter is passed along with the current channel; the
			// result comes back under ID_PLAYLIST_ADD_MEDIA.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				channel_list.add((RssNews) mAdapter.getItem(i));
			}
			bundle.putSerializable("channel_list", channel_list);
			bundle.putSerializable("entry", entry);
			Intent intent = new Intent();
			intent.setClass(this, PodcastSelectionActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, ID_PLAYLIST_ADD_MEDIA);
		}
	}

	private android.widget.AbsListView.OnScrollListener OnListViewScroll() {

		return new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		};
	}

	private AdapterView.OnItemClickListener onItemClickListener() {

		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows with an id of 0 or less are ignored. waitForUpdateTask blocks the UI thread
				// until any update task finishes; if mIsUpdating is still set the click is
				// dropped.
				if (id <= 0) {
					return;
				}
				waitForUpdateTask();
				if (mIsUpdating) {
					return;
				}
				RssNews item = null;
				try {
					item = (RssNews) parent.getAdapter().getItem(position);
				} catch (Exception ex) {
				}
				if (item == null) {
					return;
				}

				// Any view mode other than 3 opens RssNewsActivity with the adapter's id list; its
				// result returns as ID_CHANNEL_NEWS_FINISHED.
				if (RegData.getInstance().getViewMode() != 3) {
					Bundle bundle = new Bundle();
					bundle.putInt("channel_type", mType);
					bundle.putString("channel_title", mChannel.getTitle());
					bundle.putInt("channel_id", mChannel.getId());
					bundle.putInt("channel_icon_id", mChannel.getIconid());
					bundle.putInt("id", (int) id);
					if (mAdapter instanceof NewsAdapter) {
						bundle.putIntegerArrayList("news_id",
								((NewsAdapter) mAdapter).getIdArrayList());
					} else if (mAdapter instanceof PodcastAdapter) {
						bundle.putIntegerArrayList("news_id",
								((PodcastAdapter) mAdapter).getIdArrayList());
					}
					Intent intent = new Intent();
					intent.setClass(RssChannelActivity.this, RssNewsActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, ID_CHANNEL_NEWS_FINISHED);
				} else if (RegData.getInstance().getConnectNetworkConfirm()
						&& NetworkUtils.isWifiConnect(RssChannelActivity.this) == Attribute.ID_NETWORK_OTHER) {
					// View mode 3 opens the item's link in a browser, first asking for
					// confirmation when the setting is on and the network check returns
					// ID_NETWORK_OTHER; ticking the box turns future prompts off.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							RssChannelActivity.this);
					final View factory = LayoutInflater.from(RssChannelActivity.this)
							.inflate(R.layout.network_confirm, null);
					builder.setView(factory);
					builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
					builder.setMessage(item.getTitle());
					final RssNews single = item;
					builder.setPositiveButton(R.string.IDS_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									CheckBox mCheckBox = (CheckBox) factory
											.findViewById(R.id.CheckBox);
									if (mCheckBox.isChecked()) {
										RegData.getInstance()
												.setConnectNetworkConfirm(false);
									}
									if (single != null) {
										// The fixed marker string means the item has no link, so a
										// dialog is shown instead of starting a browser.
										if (single.getHtmlURL().equals("talvetraNullLink")) {
											new AlertDialog.Builder(RssChannelActivity.this)
													.setTitle(R.string.IDS_NEWS_NOT_PROVIDE_LINK)
													.setPositiveButton(R.string.IDS_OK, null).show();
										} else {
											Intent intent = new Intent(Intent.ACTION_VIEW,
													Uri.parse(single.getHtmlURL()));
											startActivity(intent);
										}
									} else {
										new AlertDialog.Builder(RssChannelActivity.this)
												.setTitle(R.string.IDS_LOAD_DATA_FAILED)
												.setPositiveButton(R.string.IDS_OK, null).show();
									}
								}
							}).setNegativeButton(R.string.IDS_CANCEL, null).show();
				} else if (item != null) {
					if (item.getHtmlURL().equals("talvetraNullLink")) {
						new AlertDialog.Builder(RssChannelActivity.this)
								.setTitle(R.string.IDS_NEWS_NOT_PROVIDE_LINK)
								.setPositiveButton(R.string.IDS_OK, null).show();
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(item.getHtmlURL()));
						startActivity(intent);
					}
				} else {
					new AlertDialog.Builder(RssChannelActivity.this)
							.setTitle(R.string.IDS_LOAD_DATA_FAILED)
							.setPositiveButton(R.string.IDS_OK, null).show();
				}
			}
		};
	}

	private OnItemLongClickListener onItemLongClickListener() {

		return new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, final long id) {
				// A long press during a swipe is ignored; rows with id 0 or less get no menu but
				// still return true.
				if (isMoving) {
					return false;
				}
				
				if (id > 0) {
					waitForUpdateTask();
					if(mIsUpdating) {
						return false;
					}
					RssNews item = null;
					try {
						item = ((RssNews)parent.getAdapter().getItem(position));
						// The item's parent is set to the channel before any command uses it; a
						// failed lookup cancels the long press.
						item.setParent(mChannel);	
					} catch (Exception ex) {
						return false;
					}

					String[] menu = null;
					int menuId = 0;
					// 776 and 800: news items, 784: enclosure items
					if (item.getType() == 776 || item.getType() == 800) {
						menu = getResources().getStringArray(
								R.array.IDR_CHANNEL_POPUP_MENU_RSS);
						menuId = R.array.IDR_CHANNEL_POPUP_MENU_RSS;
					} else if (item.getType() == 784) {
						// Items of type 784 with a real enclosure get the download-done menu when
						// preloaded or the has-download menu otherwise; with none they get the
						// no-download menu. Other types get the playlist menu.
						if (item.getEnclosureURL() != null
								&& !item.getEnclosureURL().equals(
										"talvetraNullLink")) {
							if (item.getIsPreload()) {
								menu = getResources().getStringArray(
										R.array.IDR_CHANNEL_POPUP_MENU_PODCAST_DOWNLOAD_DONE);
								menuId = R.array.IDR_CHANNEL_POPUP_MENU_PODCAST_DOWNLOAD_DONE;
							} else {
								menu = getResources().getStringArray(
										R.array.IDR_CHANNEL_POPUP_MENU_PODCAST_HAS_DOWNLOAD);
								menuId = R.array.IDR_CHANNEL_POPUP_MENU_PODCAST_HAS_DOWNLOAD;
							}
						} else {
							menu = getResources().getStringArray(
									R.array.IDR_CHANNEL_POPUP_MENU_PODCAST_NO_DOWNLOAD);
							menuId = R.array.IDR_CHANNEL_POPUP_MENU_PODCAST_NO_DOWNLOAD;
						}
					} else {
						menu = getResources().getStringArray(
								R.array.IDR_CHANNEL_POPUP_MENU_PLAYLIST);
						menuId = R.array.IDR_CHANNEL_POPUP_MENU_PLAYLIST;
					}

					final int mMenuId = menuId;
					final RssNews single = item;
					
					new AlertDialog.Builder(RssChannelActivity.this)
							.setTitle(R.string.IDS_DLG_CHANNEL_POPUP_MENU_TITLE)
							.setItems(menu,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											executeCommand(mMenuId, whichButton);
										}

										private void executeCommand(int menuId,
												int whichButton) {
											// Each row index maps to an action, so the cases must
											// stay in step with the order of the string arrays;
											// for example row 3 of the RSS menu saves to the
											// library and row 4 deletes.
											switch (menuId) {
											case R.array.IDR_CHANNEL_POPUP_MENU_RSS:
												switch (whichButton) {
												case 0:
													newsPromote(single);
													break;
												case 1:
													smsSending(single);
													break;
												case 2:
													emailSending(single);
													break;
												case 3:
													newsSaveToLibrary(single,
															position);
													break;
												case 4:
													newsDelete(single, position);
													break;
												}
												break;
											case R.array.IDR_CHANNEL_POPUP_MENU_PODCAST_HAS_DOWNLOAD:
												switch (whichButton) {
												case 0:
													downloadPodcast(single, position);
													break;
												case 1:
													newsPromote(single);
													break;
												case 2:
													smsSending(single);
													break;
												case 3:
													emailSending(single);
													break;
												case 4:
													newsDelete(single, position);
													break;
												}
												break;
											case R.array.IDR_CHANNEL_POPUP_MENU_PODCAST_DOWNLOAD_DONE:
												switch (whichButton) {
												case 0:
													itemPlay(single, position);
													break;
												case 1:
													addToPlaylist(single);
													break;
												case 2:
													newsPromote(single);
													break;
												case 3:
													smsSending(single);
													break;
												case 4:
													emailSending(single);
													break;
												case 5:
													newsDelete(single, position);
													break;
												}
												break;
											case R.array.IDR_CHANNEL_POPUP_MENU_PODCAST_NO_DOWNLOAD:
												switch (whichButton) {
												case 0:
													newsPromote(single);
													break;
												case 1:
													smsSending(single);
													break;
												case 2:
													emailSending(single);
													break;
												case 3:
													newsDelete(single, position);
													break;
												}
												break;
											case R.array.IDR_CHANNEL_POPUP_MENU_PLAYLIST:
												switch (whichButton) {
												case 0:
													itemPlay(single, position);
													break;
												case 1:
													newsPromote(single);
													break;
												case 2:
													newsDelete(single, position);
													break;
												}
												break;
											}
										}
									}).show();
				}

				return true;
			}
		};
	}

	private void newsPromote(RssNews item) {

		// The command gets a copy loaded from the service by id, not the list's own object.
		Service service = ServiceAgent.getInstance().takeService(mType);
		RssNews news = new RssNews();
		news.setId(item.getId());
		service.loadSingleItemAction(news);
		NewsPromoteCommand command = new NewsPromoteCommand(this, news, 0);
		command.execute();
	}

	private void addToPlaylist(RssNews item) {

		// The item takes the channel's file path before it is added to a playlist.
		item.setFilePath(mChannel.getFilePath());
		new ItemAddIntoPlaylistCommand(RssChannelActivity.this, item, 0)
				.execute();
	}

	private void itemPlay(RssNews item, int position) {

		// A one-item play list, so only this item is played.
		ArrayList<RssNews> items = new ArrayList<RssNews>();
		items.add(item);
		PlayPodcastCommand command = new PlayPodcastCommand(this, item, 0);
		command.setPlayItems(items);
		command.execute();
	}

	private void smsSending(RssNews item) {

		SendingbySmsCommand command = new SendingbySmsCommand(this, item, 0);
		command.execute();
	}

	private void emailSending(RssNews item) {

		// Like newsPromote, the email command receives a copy loaded from the service by id.
		Service service = ServiceAgent.getInstance().takeService(mType);
		RssNews news = new RssNews();
		news.setId(item.getId());
		service.loadSingleItemAction(news);
		SendingbyEmailCommand command = new SendingbyEmailCommand(this, news, 0);
		command.execute();
	}

	private void downloadPodcast(final RssNews item, int position) {
		// Asks first when the confirm setting is on and the network check returns
		// ID_NETWORK_OTHER; ticking the box turns the prompt off for later downloads.
		if (RegData.getInstance().getConnectNetworkConfirm()
				&& NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					RssChannelActivity.this);
			final View factory = LayoutInflater.from(RssChannelActivity.this)
					.inflate(R.layout.network_confirm, null);
			builder.setView(factory);
			builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
			builder.setMessage(item.getTitle());
			builder.setPositiveButton(R.string.IDS_OK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CheckBox mCheckBox = (CheckBox) factory
									.findViewById(R.id.CheckBox);
							if (mCheckBox.isChecked()) {
								RegData.getInstance()
										.setConnectNetworkConfirm(false);
							}

							doDownloadPodcast(item);
						}
					}).setNegativeButton(R.string.IDS_CANCEL, null).show();
		} else {
			doDownloadPodcast(item);
		}
	}

	protected void doDownloadPodcast(RssNews item) {

		// A locked item shows the "processing" dialog; otherwise a notification opening
		// TaskReportActivity on tab 0 is posted before the download task starts.
		if (MyTaskAgent.getInstance().isItemLocked(item, true)) {
			new AlertDialog.Builder(RssChannelActivity.this).setTitle(
					mChannel.getTitle()).setMessage(
					getApplicationContext().getResources().getString(
							R.string.IDS_TASK_IS_PROCESSING)).setPositiveButton(
					R.string.IDS_OK, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} else {
			Intent intent = new Intent(RssChannelActivity.this,
					TaskReportActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("Tab_Focus", 0);
			PendingIntent appIntent = PendingIntent.getActivity(
					RssChannelActivity.this, 0, intent, 0);
			Notification notification = new Notification();
			notification.icon = R.drawable.notification_anim;
			notification.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.setLatestEventInfo(RssChannelActivity.this,
					getString(R.string.IDS_TASK_NOTIFY_TITLE),
					getString(R.string.IDS_TASK_NOTIFY_MSG), appIntent);
			NotificationManager nm = (NotificationManager) (getSystemService(NOTIFICATION_SERVICE));
			// The same notification id 0x1234 is used for downloads, refreshes and reloads, so
			// each replaces the previous one.
			nm.notify(0x1234, notification);
			
			PodcastDLTaskItem item2 = new PodcastDLTaskItem("DL Podcast", 80, 0);
			item2.setItem(item);
			item2.setBroadcast(true);
			// With broadcast on, completion arrives as DL_Podcast_Done, which processReceive
			// copies into the adapter.
			item2.startProcess();
		}
	}

	protected void channelRefreshAction() {

		// Same network prompt as downloadPodcast; the checkbox is looked up inside the dialog, and
		// the refresh runs only on OK.
		if (RegData.getInstance().getConnectNetworkConfirm()
				&& NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER) {
			final AlertDialog dlg = CommonDialog
					.createConnectNetworkConfirmDlg(RssChannelActivity.this);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					CheckBox mCheckBox = (CheckBox) dlg
							.findViewById(R.id.CheckBox);
					if (mCheckBox.isChecked()) {
						RegData.getInstance()
								.setConnectNetworkConfirm(false);
					}

					doChannelRefresh();
				}
			};
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};
			dlg.setButton(getString(R.string.IDS_OK), listener);
			dlg.setButton2(getString(R.string.IDS_CANCEL), cancelListener);
			dlg.show();
		} else {
			doChannelRefresh();
		}
	}

	protected void doChannelRefresh() {

		Intent intent = new Intent(RssChannelActivity.this,
				TaskReportActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Tab_Focus", 0);
		PendingIntent appIntent = PendingIntent.getActivity(
				RssChannelActivity.this, 0, intent, 0);
		Notification notification = new Notification();
		notification.icon = R.drawable.notification_anim;
		notification.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.setLatestEventInfo(RssChannelActivity.this,
				getString(R.string.IDS_TASK_NOTIFY_TITLE),
				getString(R.string.IDS_TASK_NOTIFY_MSG), appIntent);
		NotificationManager nm = (NotificationManager) (getSystemService(NOTIFICATION_SERVICE));
		nm.notify(0x1234, notification);
		
		// Loaded items are cleared from mChannel before it is handed to the refresh task; a
		// Channel_Refresh_Done broadcast for this id triggers loadData.
		mChannel.clear();
		Toast.makeText(RssChannelActivity.this,
				getString(R.string.IDS_TASK_CHANNEL_REFRESH) + "(" + mChannel.getTitle() + ")",
				Toast.LENGTH_SHORT).show();

		ChannelRefreshTaskItem item2 = new ChannelRefreshTaskItem("Channel Refresh", 80, 0);
		item2.setContext(RssChannelActivity.this);
		item2.setItem(mChannel);
		item2.setBroadcast(true);
		item2.setTargetType(mType);
		item2.startProcess();
	}

	protected void channelReloadAction() {
				
		Intent intent = new Intent(RssChannelActivity.this,
				TaskReportActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Tab_Focus", 0);
		PendingIntent appIntent = PendingIntent.getActivity(
				RssChannelActivity.this, 0, intent, 0);
		Notification notification = new Notification();
		notification.icon = R.drawable.notification_anim;
		notification.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.setLatestEventInfo(RssChannelActivity.this,
				getString(R.string.IDS_TASK_NOTIFY_TITLE),
				getString(R.string.IDS_TASK_NOTIFY_MSG), appIntent);
		NotificationManager nm = (NotificationManager) (getSystemService(NOTIFICATION_SERVICE));
		nm.notify(0x1234, notification);

		Toast.makeText(RssChannelActivity.this,
				getString(R.string.IDS_TASK_CHANNEL_REFRESH) + "(" + mChannel.getTitle() + ")",
				Toast.LENGTH_SHORT).show();
		
		// Posts the same notification and toast as a refresh but runs a WatchResearchTaskItem, and
		// does not clear the channel's items first.
		WatchResearchTaskItem item2 = new WatchResearchTaskItem(
				"Watch Research", 80, 0);
		item2.setItem(mChannel);
		item2.setBroadcast(true);
		item2.setTargetType(mType);
		item2.startProcess();
	}

	private void newsDelete(RssNews item, int position) {

		preSelection = position;
		// A missing or empty file path is filled from the channel along with the parent; the
		// outcome comes back as a DeleteNews broadcast handled in processReceive.
		if(item.getFilePath() == null || item.getFilePath().equals("")) {
			item.setFilePath(mChannel.getFilePath());
			item.setParent(mChannel);
		}
		NewsDeleteCommand command = new NewsDeleteCommand(this, item, position);
		command.execute();
	}

	private void newsSaveToLibrary(RssNews item, int position) {

		// Items whose HTML URL is a null link cannot be saved, so a dialog is shown instead.
		if(!FileUtils.isNullLink(item.getHtmlURL())) {
			NewsSaveToLibraryCommand command = new NewsSaveToLibraryCommand(this, item, 0);
			command.execute();
		} else {
			new AlertDialog.Builder(RssChannelActivity.this).setTitle(
					R.string.IDS_NEWS_NOT_PROVIDE_LINK).setPositiveButton(
					R.string.IDS_OK, null).show();
		}
	}

	protected void updateActivity() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.talvetra.rssreader.BaseActivity#processReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	protected void processReceive(Context context, Intent intent) {

		// The base handling runs first; each action here reloads or updates only what it affects.
		super.processReceive(context, intent);
		String action = intent.getAction();

		if (action.equals("DeleteNews")) {

			boolean res = intent.getExtras().getBoolean("DeleteNews");
			String news_title = intent.getExtras().getString("news_title");
			if (res) {
				loadData();
				displayNewsAttribute(true);
				Toast.makeText(
						RssChannelActivity.this,
						String.format("%s (%s)",
								getString(R.string.IDS_NEWS_DELETE_SUCCESS), news_title),
						Toast.LENGTH_LONG).show();
				mModifyChannel = true;
			} else {
				new AlertDialog.Builder(RssChannelActivity.this).setTitle(
						R.string.IDS_NEWS_DELETE_FAILED).setMessage(
						news_title).setPositiveButton(R.string.IDS_OK, null)
						.show();
			}
		} else if (action.equals("UpdateData")) {
			loadData();
			displayNewsAttribute(true);
		} else if (action.equals("SyncNotify")) {
			loadData();
		} else if (action.equals("change_channel")) {
			// 1 moves to the next channel, -1 to the previous; other values are ignored.
			int direct = intent.getExtras().getInt("change_channel");
			if (direct == 1) {
				goNext();
			} else if (direct == -1) {
				goPrevious();
			}
		} else if (action.equals("Channel_Refresh_Done")) {
			RssChannel channel = (RssChannel) intent.getSerializableExtra("key_object");
			// A refresh is applied only when its channel id matches the one on screen.
			if (mChannel.getId() == channel.getId()) {
				loadData();
			}
		} else if (action.equals("Channel_Refresh_Period")) {
		} else if (action.equals("DL_Podcast_Done")) {
			RssNews item = (RssNews) intent.getSerializableExtra("key_object");
			// Only a PodcastAdapter is updated: the preload flag and file path are copied onto the
			// matching list item, and 1024 without extras redraws the list and counts.
			if (mAdapter instanceof PodcastAdapter) {
				RssNews newItem = ((PodcastAdapter) mAdapter).getItemById(item.getId());
				if(newItem != null) {
					newItem.setIsPreload(item.getIsPreload());
					newItem.setFilePath(item.getFilePath());
					onMessageHandler.sendEmptyMessage(1024);
				}
			}
		} else if (action.equals("DL_Podcast_Start")) {
		}
	}

	private Bitmap scaleBitmap(String path) {

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// The first pass reads only the image size; the second decodes with a sample size that
		// brings the larger side near 50 px.
		BitmapFactory.decodeFile(path, o);

		// Example: 400x300 gives max(8, 6) = 8, about 50x37. Sizes are rounded down to a power of
		// two, so 300x200 gives 6, decoded as 4, about 75x50. Images under 50 px give 0, which
		// decodes at full size; an unreadable file returns null.
		int scale = Math.max(o.outWidth / 50, o.outHeight / 50);

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inJustDecodeBounds = false;
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, o2);
	}

	private void waitForUpdateTask() {
		// mUpdateTask stays set after it finishes, so once its status is 264 later calls return at
		// once.
		while (mUpdateTask != null
				&& mUpdateTask.getProcessStatus() != 264) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	private void displayGalleryAttribute(int position) {
		TextView textView01 = (TextView) findViewById(R.id.gallery_title_text);
		TextView textViewAttribute = (TextView) findViewById(R.id.gallery_attribute_text);
		
		ImageView imageViewFavorites = (ImageView) findViewById(R.id.gallery_favorites_icon);
		ImageView imageViewAttribute = (ImageView) findViewById(R.id.gallery_attribute_icon);
		
		// Values come from the parallel lists at the gallery position, in the same unread/total
		// form as the header: total 12 and read 12 gives "0/12" with the all-read icon.
		int readcnt = mChannelReadCountList.get(position);
		int totalcnt = mChannelTotalCountList.get(position);
		
		String title = mChannelTitleList.get(position);
		String attribute = String.format("%d/%d", totalcnt - readcnt, totalcnt);
		
		textView01.setText(title);

		
		textViewAttribute.setText(attribute);
		if (totalcnt != readcnt) {
			if (galleryAttributeIocn == -1 || galleryAttributeIocn != 1) {
				galleryAttributeIocn = 1;
				imageViewAttribute.setImageBitmap(readStatusIcon1);
			}
		} else {
			if (galleryAttributeIocn == -1 || galleryAttributeIocn != 2) {
				galleryAttributeIocn = 2;
				imageViewAttribute.setImageBitmap(readStatusIcon2);
			}
		}
		
		// A non-zero favorite shows the icon, whose bitmap is set only once; zero hides it.
		if (mChannelFavoritesList.get(position) != 0) {
			if (!galleryFavoritesIocn) {
				galleryFavoritesIocn = true;
				imageViewFavorites.setImageBitmap(favouriteIcon);
			}
			imageViewFavorites.setVisibility(View.VISIBLE);
		} else {
			imageViewFavorites.setVisibility(View.GONE);
		}
	}

	private void OnChannelReadStatesChange(boolean states) {
		mSetRead = states;
		// Type 32 is refused while the task agent reports processing for 20480; other types are
		// refused while the channel is locked.
		if ((mType == 32) ? MyTaskAgent.getInstance()
				.isProcessing(20480) : MyTaskAgent
				.getInstance().isItemLocked(mChannel, false)) {
			new AlertDialog.Builder(RssChannelActivity.this).setTitle(
					mChannel.getTitle()).setMessage(
					getApplicationContext().getResources().getString(
							R.string.IDS_TASK_IS_PROCESSING))
					.setPositiveButton(R.string.IDS_OK,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									closeProgressDialog();
								}
							}).show();
		} else {
			mProgressDialog = ProgressDialog.show(RssChannelActivity.this,
					getString(R.string.IDS_PROCESS),
					getString(R.string.IDS_PROCESS_WRITE_DATA));
			new Thread() {
				@Override
				public void run() {
					// Waits for the load task, the update task and the loaded flag, so the adapter
					// holds the full list before it is walked.
					waitForLoadTask();
					waitForUpdateTask();
					while (mLoad_Finished == false) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {

						}
					}
					ArrayList<RssNews> items = new ArrayList<RssNews>();
					RssNews item;
					int index = mAdapter.getCount();
					index--;
					// Items whose read flag differs from the target are flipped in place and
					// collected; with 10 items of which 3 are read, marking all read collects 7.
					for (; index >= 0; index--) {
						item = (RssNews) mAdapter.getItem(index);
						if (item.getIsRead() != mSetRead) {
							item.setIsRead(mSetRead);
							items.add(item);
						}
					}
					// Marking read with the unread-only setting on empties the list with -1, since
					// no item would stay visible.
					if (mSetRead) {
						if (RegData.getInstance().getNewsShowAllUnRead(
								mType)) {
							Message msg = onMessageHandler.obtainMessage();
							msg.what = ID_CLEAR_DATA;
							msg.arg1 = -1;
							onMessageHandler.sendMessage(msg);
						}
					}
					if (items != null) {
						Service srv = ServiceAgent.getInstance().takeService(
								mType);
						// The flipped items are written in one call, then the read count is
						// recounted and saved; message 1024 without "news_id" redraws the counts.
						srv.updateItemsFastAction(mChannel, items);
						int count = srv.queryReadItemsCountAction(mChannel);
						mChannel.setReadCount(count);
						srv.updateChannelAction(mChannel);
					}
					closeProgressDialog();
					mModifyChannel = true;
					Bundle bundle = new Bundle();
					bundle.putBoolean("result", true);
					Message msg = new Message();
					msg.what = 1024;
					msg.setData(bundle);
					onMessageHandler.sendMessage(msg);
				}
			}.start();
		}
	}
}
