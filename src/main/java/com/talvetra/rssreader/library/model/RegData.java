/*
 * Keeps app-wide settings and runtime state in one lazily created shared instance. init sets the
 * defaults, load copies stored values from a private SharedPreferences file over them, and save
 * writes them back in a single commit. Settings for each section (sort types, show-unread flags,
 * tab activities, storage paths) are picked by switching on an integer type code, where 8, 16, 32,
 * 64 and 128 are the primary codes. It also derives device data, language codes, icon sizes and
 * remaining trial days, and provides a polling DB lock per section. load needs the instance and a
 * current context first, because it reads the device id through that context.
 */
package com.talvetra.rssreader.library.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.talvetra.rssreader.BaseActivity;
import com.talvetra.rssreader.library.datafile.talveTraDataFile;
import com.talvetra.rssreader.library.model.type.HtmlTempType;
import com.talvetra.rssreader.library.utilities.MD5Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

/**
 * 注册表Model
 *
 */
public class RegData {
	/**
	 * Compile-time constants; code that branches on static final booleans can have the dead branch
	 * dropped by the compiler.
	 */
	public static final boolean DEBUG = false;
	public static final boolean TRIAL = true;
	public static final boolean PODCAST_FUNCTION = true;
	public static final boolean RSS_FUNCTION = true;
	public static final boolean WATCH_FUNCTION = true;
	public static final boolean PLAYLIST_FUNCTION = true;
	public static final boolean LIBRARY_FUNCTION = true;
	public static final boolean EBOOK_FUNCTION = false;	
	public static final int XML_PARSER_MAJOR_VERSION = 2;
	public static final int XML_PARSER_MINOR_VERSION = 1;
	/**
	 * Values compared with mDataStoreLocation in load; 0 (DS_UNKNOWN) is also the default load
	 * reads when no location was stored.
	 */
	public static final int DS_UNKNOWN      = 0;
	public static final int DS_MAIN         = 1;
	public static final int DS_EXTERNAL     = 2;
	/**
	 * Tab positions; they match the keys of getTabIndex, so position 0 maps to type 8, which
	 * getTypeStr names "Rss".
	 */
	public static final int PODCAST_INDEX   = 1;
	public static final int RSS_INDEX       = 0;
	public static final int WATCH_INDEX     = 2;
	public static final int PLAYLIST_INDEX  = 3;
	public static final int LIBRARY_INDEX   = 4;
	/**
	 * The shared instance; it stays null until a getInstance call and is reset to null by
	 * releaseInstance.
	 */
	private static RegData mInstance = null;
	
	/**
	 * Context used for device id, locale and package lookups; getInstance(Context) and
	 * setCurrentContext set it, and getIMEI, getVersion, getLangId() and getChannelLangId() depend
	 * on it.
	 */
	private Context mCurrentContext = null;
	/**
	 * Activity registered for each section by setTabContext and returned by getTabContext; each
	 * stays null until registered.
	 */
	private BaseActivity mRssContext = null;
	private BaseActivity mPodcastContext = null;
	private BaseActivity mWatchContext = null;
	private BaseActivity mPlaylistContext = null;
	private BaseActivity mLibraryContext = null;
	/**
	 * Overwritten on every getHasSD call, so it only reflects the most recent check.
	 */
	private boolean mHasSD;
	private String mBasePath;
	/**
	 * Refreshed from the telephony service on every getIMEI call.
	 */
	private String mIMEI;
	private String mVersion;
	/**
	 * Data file that receives the device id before its Load in load; its start time drives
	 * getTrialDay.
	 */
	private talveTraDataFile mDataFile;
	private boolean mSyncable = false;

	/**
	 * Recomputed from the context locale on every getLangId call; the same holds for
	 * mChannelLangId and getChannelLangId.
	 */
	private int mLangId;
	private int mChannelLangId;
	
	/**
	 * Section type code set through setCurrentDataType; it is not persisted.
	 */
	private int mCurrentDataType;
	
	/**
	 * Holds one news item handed between screens through setReserveNews and getReserveNews.
	 */
	private RssNews mReserveNews;
	private String mManufacturer;
	private String mModel;
	private String mOSVersion;
	/**
	 * Only save persists it, so increments made by incUseCount are lost if save is not called.
	 */
	private int mUseCount;
	private boolean mIsUpdate = false;
	/**
	 * Reference stored as given by SetOnlineCookies; it stays null until set.
	 */
	private List<NameValuePair> mOnlineCookies = null;
	
	/**
	 * Not written by save or read by load, so it resets to portrait whenever the instance is
	 * recreated.
	 */
	private int mNewsScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
	
	/**
	 * Persisted under NEWS_READ_GESTURE; init does not touch it.
	 */
	private boolean mGustureNewsEnable  = false;
	
	/**
	 * Persisted under NEWS_READ_SHAKE; init does not touch it.
	 */
	private boolean mShakeNewsEnable    = false;
	
	private static final String AUTO_DB_REORGANIZE_FREQUENCY = "AutoDBReorganizeFrequency";
	
	/**
	 * Default 100; getAutoDBReorganizeFrequency also reports 100 when this holds 0.
	 */
	private int mAutoDBReorganizeFrequency;	
	
	/**
	 * Kept only in memory; neither load nor save touches it.
	 */
	private boolean mDBReorganizeThisTime;	

	/*trial day*/
	private final int TRIAL_DAY		= 30;		
	
	/*SharedPreferences name and keys*/
	private static final String PREFS_NAME = "talveTra";
	/**
	 * Preference keys. load reads and save writes each one, so renaming a key makes previously
	 * stored values come back as defaults.
	 */
	private static final String DISPLAY_STYLE = "DisplayStyle";
	private static final String DATA_STORE_LOCATION = "DataStoreLocation";
	private static final String RSS_CHANNEL_SORT_TYPE = "RssChannelSortType";
	private static final String RSS_NEWS_SORT_TYPE = "RssNewsSortType";	
	private static final String PODCAST_CHANNEL_SORT_TYPE = "PodcastChannelSortType";
	private static final String PODCAST_NEWS_SORT_TYPE = "PodcastNewsSortType";	
	private static final String PLAYLIST_CHANNEL_SORT_TYPE = "PlaylistChannelSortType";
	private static final String PLAYLIST_NEWS_SORT_TYPE = "PlaylistNewsSortType";	
	private static final String LIBRARY_CHANNEL_SORT_TYPE = "LibraryChannelSortType";
	private static final String LIBRARY_NEWS_SORT_TYPE = "LibraryNewsSortType";	
	private static final String WATCH_CHANNEL_SORT_TYPE = "WatchChannelSortType";
	private static final String WATCH_NEWS_SORT_TYPE = "WatchNewsSortType";		
	private static final String AUTO_REFRESH_WHEN_START = "AutoRefreshWhenStart";
	private static final String AUTO_REFRESH_WHEN_ADD = "AutoRefreshWhenAdd";
	private static final String RSS_AUTO_CLEAR_NEWS = "RssAutoClearNews";
	private static final String RSS_NEWS_KEEP_COUNT = "RssNewsKeepCount";
	private static final String RSS_NEWS_KEEP_DAY = "RssNewsKeepDay";
	private static final String PODCAST_AUTO_CLEAR_NEWS = "PodcastAutoClearNews";
	private static final String PODCAST_NEWS_KEEP_COUNT = "PodcastNewsKeepCount";
	private static final String PODCAST_NEWS_KEEP_DAY = "PodcastNewsKeepDay";
	private static final String USE_CHANNEL_IMAGE = "UseChannelImage";
	private static final String KEEP_SCREEN_ON = "KeepScreenOn";
	private static final String USE_TAB = "UseTab";	
	private static final String USE_COUNT = "UseCount";
	private static final String SHOW_IMPORT_CHANNEL = "ShowImportChannel";
	private static final String ADVANCE_IMPORT_DEFAULT = "AdvanceImportDefault";
	private static final String HTML_TEMPLATE_TYPE = "HtmlTemplateType";
	private static final String NEWS_READ_GESTURE = "NewsReadGesture";
	private static final String NEWS_READ_SHAKE   = "NewsReadShake";	
	private static final String RSS_NEWS_SHOW_UNREAD = "RssNewsShowUnRead";
	private static final String PODCAST_NEWS_SHOW_UNREAD = "PodcastNewsShowUnRead";
	private static final String WATCH_NEWS_SHOW_UNREAD = "WatchNewsShowUnRead";	
	private static final String LIST_FONT_SIZE = "ListFontSize";	
	private static final String BROWSER_FONT_SIZE = "BrowserFontSize";	

	//XML变量
	private int mRssChannelSortType;
	/**
	 * Per-section sort types; all default to 1 in init and in load.
	 */
	private int mRssNewsSortType;	
	private int mPodcastChannelSortType;
	private int mPodcastNewsSortType;
	private int mWatchChannelSortType;
	private int mWatchNewsSortType;	
	private int mPlaylistChannelSortType;
	private int mPlaylistNewsSortType;	
	private int mLibraryChannelSortType;
	private int mLibraryNewsSortType;
	/**
	 * Font sizes default to 2 in both init and load.
	 */
	private int mListFontSize;
	private int mBrowserFontSize;
	/**
	 * Not persisted, so it is 1 after every init.
	 */
	private int mViewMode;
	/**
	 * Default 60; not persisted.
	 */
	private int mHighlightTime;
	private boolean mAutoRefreshWhenStart;
	private boolean mAutoRefreshWhenAdd;	
	private int mPodcastAutoClearRetainCount;
	private int mPodcastAutoClearRetainDay;	
	private int mRssAutoClearRetainCount;
	private int mRssAutoClearRetainDay;
	private boolean mRssAutoClear;
	private boolean mPodcastAutoClear;
	/**
	 * Defaults to true in init and is never stored.
	 */
	private boolean mConnectNetworkConfirm;
	/**
	 * Set only by load, from whether RSS/RSS.db exists under the base path.
	 */
	private boolean mDbExists;
	private boolean mUseChannelImage;
	private boolean mExtFunction;	
	private boolean mUseTab;
	private boolean mKeepScreenOn;	
	/**
	 * One of the DS_* codes; load always leaves it at DS_EXTERNAL.
	 */
	private int mDataStoreLocation;
	private int mDisplayStyle;
	private boolean mRssNewsShowAllUnRead;		
	private boolean mPodcastNewsShowAllUnRead;
	private boolean mWatchNewsShowAllUnRead;	
	private boolean mShowImportChannel;
	private boolean mAdvanceImportDefault;
	/**
	 * Defaults to HtmlTempType.HT_BLACK in both init and load.
	 */
	private int mHtmlTempType;
	/**
	 * Default 1; not persisted.
	 */
	private int mHandDirection;
	//document id when using local ebook bookshelf
	private int mEBookUnzipDocId;
	
	//Podcast要载入的playlist item id
	private int mReservePodcastItemId;
	
	/**
	 * Private, so the only way to get an instance is through getInstance, which runs init once per
	 * new object.
	 */
	private RegData() {
		init();		
		
	}

	/**
	 * Resets in-memory defaults and creates a new data file; calling it after load discards loaded
	 * values until load runs again. It leaves the contexts, mDataStoreLocation, mDbExists and the
	 * gesture and shake flags as they are.
	 */
	public void init(){
		this.mRssChannelSortType = 1;
		this.mRssNewsSortType = 1;
		this.mPodcastChannelSortType = 1;
		this.mPodcastNewsSortType = 1;
		this.mWatchChannelSortType = 1;
		this.mWatchNewsSortType = 1;		
		this.mPlaylistChannelSortType = 1;
		this.mPlaylistNewsSortType = 1;
		this.mLibraryChannelSortType = 1;
		this.mLibraryNewsSortType = 1;		
		this.mViewMode = 1;
		this.mListFontSize = 2;
		this.mBrowserFontSize = 2;
		// Default 60, matching no stored key because this value is never saved.
		this.mHighlightTime = 60;
		this.mConnectNetworkConfirm = true;
		mRssNewsShowAllUnRead = false;
		mPodcastNewsShowAllUnRead = false;
		mWatchNewsShowAllUnRead = false;
		this.mUseChannelImage	= false;
		this.mExtFunction = false;
		this.mUseTab	= true;
		this.mDisplayStyle = 0;
		// Same 100 that the getter uses as its fallback for 0.
		this.mAutoDBReorganizeFrequency = 100;					
		this.mRssAutoClear			= false;		
		this.mRssAutoClearRetainCount	= 200;	
		this.mRssAutoClearRetainDay		= 7;		
		this.mPodcastAutoClear		= false;		
		this.mPodcastAutoClearRetainCount	= 200;	
		this.mPodcastAutoClearRetainDay		= 7;					
		this.mAutoRefreshWhenStart = true;
		this.mAutoRefreshWhenAdd = true;
		this.mShowImportChannel = true;
		this.mAdvanceImportDefault = false;
		this.mHtmlTempType = HtmlTempType.HT_BLACK;		
		// Same external path that load sets in its external-storage branch, so paths are usable
		// even before load.
		this.mBasePath = Environment.getExternalStorageDirectory() + "/eSobi/eSobi2";
		this.mDBReorganizeThisTime =false;
		this.mKeepScreenOn			= true;	
		this.mReservePodcastItemId = -1;
		//default
		this.mHandDirection = 1;
		//document id when using local ebook bookshelf
		this.mEBookUnzipDocId = -1;
		// Device brand, model and OS release are captured once per init from the platform Build
		// fields.
		this.mManufacturer = android.os.Build.BRAND;
		this.mModel = android.os.Build.MODEL;
		this.mOSVersion = android.os.Build.VERSION.RELEASE;
		this.mUseCount = 0;
		// A fresh data file on every init; load then gives it the device id and loads it.
		mDataFile = new talveTraDataFile();
		
	}
	
	/**
	 * Creates the instance on first use without setting a context, so methods that need
	 * mCurrentContext require an earlier getInstance(Context) or setCurrentContext.
	 */
	public static RegData getInstance() {
		if(mInstance == null) {
			mInstance = new RegData();
		}
		
		return mInstance;
	}

	/**
	 * Creates the instance if needed and then replaces the current context on every call, so the
	 * context from the most recent caller wins.
	 */
	public static RegData getInstance(Context cntx) {
		if(mInstance == null) {
			mInstance = new RegData();
		}
		mInstance.setCurrentContext(cntx);
		
		return mInstance;
	}
	
	/**
	 * Returns 5, the number of entries getTabIndex builds.
	 */
	public static int getTabCount() {
		return 5;
	}
	
	/**
	 * Builds a new map on each call from tab position 0..4 to type codes 8, 16, 32, 64, 128, each
	 * code double the one before.
	 */
	public static TreeMap<Integer, Integer> getTabIndex() {
		TreeMap<Integer, Integer> typeIndex = new TreeMap<Integer, Integer>();
		typeIndex.put(0, 8);
		typeIndex.put(1, 16);
		typeIndex.put(2, 32);
		typeIndex.put(3, 64);
		typeIndex.put(4, 128);
		
		return typeIndex;
	}
	
	/**
	 * Collects the map values in ascending key order and gives [8, 16, 32, 64, 128]. The loop
	 * stops once it has found size() keys; with keys 0..4 it runs five times, and a gap in the
	 * keys would only make i skip the missing ones.
	 */
	public static ArrayList<Integer> getTabType() {
		TreeMap<Integer, Integer> tabIndex = getTabIndex();
		ArrayList<Integer> tabType = new ArrayList<Integer>();
		
		int c = 0;
		int i = 0;
		while (c < tabIndex.size()) {
			if (tabIndex.containsKey(i)) {
				tabType.add(tabIndex.get(i));
				c++;
			}
			i++;
		}
		
		return tabType;
	}
	
	/**
	 * Maps a primary code and its paired code (8/520, 16/528, 32/544, 64/576, 128/640) to a
	 * section name; any other code gives "".
	 */
	private String getTypeStr(int type) {
		String str = "";
		switch (type) {
			case 8:
			case 520:
				str = "Rss";
				break;
			case 16:
			case 528:
				str = "Podcast";
				break;
			case 32:
			case 544:
				str = "Watch";
				break;				
			case 64:				
			case 576:
				str = "Playlist";
				break;				
			case 128:				
			case 640:
				str = "Library";
				break;									
		}		
		
		return str;
	}	

	/**
	 * Does nothing if no instance exists. Each default passed to getInt or getBoolean equals
	 * init's, so a missing key leaves the same value a fresh instance has. After the preferences
	 * are read, the data file is loaded, then the storage location and DB flag are settled.
	 */
	public static void load(Context cntx) {
		if(mInstance == null) {
			return;
		}
		
		SharedPreferences settings = cntx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		//选择数据存储的地点
		mInstance.mDataStoreLocation = settings.getInt(DATA_STORE_LOCATION, 0);
		//清单和新闻的排序方式
		mInstance.mRssChannelSortType = settings.getInt(RSS_CHANNEL_SORT_TYPE, 1);
		mInstance.mRssNewsSortType = settings.getInt(RSS_NEWS_SORT_TYPE, 1);
		mInstance.mPodcastChannelSortType = settings.getInt(PODCAST_CHANNEL_SORT_TYPE, 1);
		mInstance.mPodcastNewsSortType = settings.getInt(PODCAST_NEWS_SORT_TYPE, 1);

		mInstance.mWatchChannelSortType = settings.getInt(WATCH_CHANNEL_SORT_TYPE, 1);
		mInstance.mWatchNewsSortType = settings.getInt(WATCH_NEWS_SORT_TYPE, 1);
		
		mInstance.mPlaylistChannelSortType = settings.getInt(PLAYLIST_CHANNEL_SORT_TYPE, 1);
		mInstance.mPlaylistNewsSortType = settings.getInt(PLAYLIST_NEWS_SORT_TYPE, 1);

		mInstance.mLibraryChannelSortType = settings.getInt(LIBRARY_CHANNEL_SORT_TYPE, 1);
		mInstance.mLibraryNewsSortType = settings.getInt(LIBRARY_NEWS_SORT_TYPE, 1);

		//启动时自动更新
		mInstance.mAutoRefreshWhenStart = settings.getBoolean(AUTO_REFRESH_WHEN_START, true);
		//添加新闻清单后自动更新
		mInstance.mAutoRefreshWhenAdd = settings.getBoolean(AUTO_REFRESH_WHEN_ADD, true);
		//DB整理频率
		mInstance.mAutoDBReorganizeFrequency = settings.getInt(AUTO_DB_REORGANIZE_FREQUENCY, 100);

		mInstance.mRssAutoClear				= settings.getBoolean(RSS_AUTO_CLEAR_NEWS, false);	
		mInstance.mRssAutoClearRetainCount	= settings.getInt(RSS_NEWS_KEEP_COUNT, 200);
		mInstance.mRssAutoClearRetainDay	= settings.getInt(RSS_NEWS_KEEP_DAY, 7);	
		mInstance.mPodcastAutoClear				= settings.getBoolean(PODCAST_AUTO_CLEAR_NEWS, false);	
		mInstance.mPodcastAutoClearRetainCount	= settings.getInt(PODCAST_NEWS_KEEP_COUNT, 200);
		mInstance.mPodcastAutoClearRetainDay	= settings.getInt(PODCAST_NEWS_KEEP_DAY, 7);	
		//是否使用频道图标
		mInstance.mUseChannelImage = settings.getBoolean(USE_CHANNEL_IMAGE, false);
		//是否使用标签
		mInstance.mUseTab = settings.getBoolean(USE_TAB, true);	
        //布局明细
		mInstance.mDisplayStyle = settings.getInt(DISPLAY_STYLE, 0);			
		//是否保持屏幕打开
		mInstance.mKeepScreenOn = settings.getBoolean(KEEP_SCREEN_ON, true);		
		//使用次数
		mInstance.mUseCount = settings.getInt(USE_COUNT, 0);		
		//显示导入频道
		mInstance.mShowImportChannel = settings.getBoolean(SHOW_IMPORT_CHANNEL, true);
		//高级导入opml默认<全选>
		mInstance.mAdvanceImportDefault = settings.getBoolean(ADVANCE_IMPORT_DEFAULT, false);		
		//网页模板类型  
		mInstance.mHtmlTempType = settings.getInt(HTML_TEMPLATE_TYPE, HtmlTempType.HT_BLACK);		
		//新闻浏览页面是否允许使用手势翻页
		mInstance.mGustureNewsEnable = settings.getBoolean(NEWS_READ_GESTURE, false);
		//新闻浏览页面是否允许使用摇一摇翻页
		mInstance.mShakeNewsEnable = settings.getBoolean(NEWS_READ_SHAKE, false);
		//是否显示所有未读
		mInstance.mRssNewsShowAllUnRead      =settings.getBoolean(RSS_NEWS_SHOW_UNREAD, false);
		mInstance.mPodcastNewsShowAllUnRead  =settings.getBoolean(PODCAST_NEWS_SHOW_UNREAD, false);
		mInstance.mWatchNewsShowAllUnRead    =settings.getBoolean(WATCH_NEWS_SHOW_UNREAD, false);
		//频道/新闻列表页面字体大小设置
		mInstance.mListFontSize =  settings.getInt(LIST_FONT_SIZE, 2);
		//新闻浏览页面字体大小设置
		mInstance.mBrowserFontSize =  settings.getInt(BROWSER_FONT_SIZE, 2);
		//载入数据文件
		mInstance.mDataFile.setIMEI(mInstance.getIMEI());
		// Runs after setIMEI so the data file has the device id before loading; getIMEI needs
		// mCurrentContext, and without it the telephony lookup throws.
		mInstance.mDataFile.Load();
		//在一开始时检测DB是否存在
		mInstance.mDbExists = false;

		//always use external storage, regardless of the stored setting
		mInstance.mDataStoreLocation = DS_EXTERNAL;
		
		// mDbExists becomes true only when external storage is mounted and the DB file exists; if
		// storage is missing, mBasePath keeps its earlier value and mDbExists stays false.
		if (mInstance.mDataStoreLocation == DS_EXTERNAL) {
			if(mInstance.getHasSD()){
				mInstance.mBasePath = Environment.getExternalStorageDirectory() + "/eSobi/eSobi2";
				// The checked file is base path + "/RSS/RSS.db", the same file as getRssPath() +
				// "/RSS.db".
				File db = new File(mInstance.mBasePath.concat("/RSS/RSS.db"));
				if(db.exists()){
					mInstance.mDbExists = true;
				}							
			}
			
		} else if (mInstance.mDataStoreLocation == DS_MAIN) {			
			// Internal layout uses a fixed app data directory, with the same RSS/RSS.db check
			// deciding mDbExists.
			mInstance.mBasePath = "/data/data/com.talvetra.rssreader/databases/talveTra/talveTra2";
			File db = new File(mInstance.mBasePath.concat("/RSS/RSS.db"));
			if(db.exists()){
				mInstance.mDbExists = true;
			}			
		}	
		

	}
	
	//重新create
	public static void releaseInstance() {
		// The next getInstance builds a new object through init; fields such as the contexts and
		// DB lock flags are not carried over.
		mInstance = null;
	}
	
	/**
	 * Does nothing if no instance exists. It writes the same keys that load reads; fields without
	 * a key, such as view mode, highlight time and orientation, are not stored.
	 */
	public static void save(Context cntx) {
		if(mInstance == null) {
			return;
		}

		
		SharedPreferences settings = cntx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		//选择数据存储的地点
		editor.putInt(DATA_STORE_LOCATION, mInstance.mDataStoreLocation);
		//清单和新闻的排序方式
		editor.putInt(RSS_CHANNEL_SORT_TYPE, mInstance.mRssChannelSortType);
		editor.putInt(RSS_NEWS_SORT_TYPE, mInstance.mRssNewsSortType);
		
		editor.putInt(PODCAST_CHANNEL_SORT_TYPE, mInstance.mPodcastChannelSortType);
		editor.putInt(PODCAST_NEWS_SORT_TYPE, mInstance.mPodcastNewsSortType);

		editor.putInt(WATCH_CHANNEL_SORT_TYPE, mInstance.mWatchChannelSortType);
		editor.putInt(WATCH_NEWS_SORT_TYPE, mInstance.mWatchNewsSortType);
		
		editor.putInt(PLAYLIST_CHANNEL_SORT_TYPE, mInstance.mPlaylistChannelSortType);
		editor.putInt(PLAYLIST_NEWS_SORT_TYPE, mInstance.mPlaylistNewsSortType);

		editor.putInt(LIBRARY_CHANNEL_SORT_TYPE, mInstance.mLibraryChannelSortType);
		editor.putInt(LIBRARY_NEWS_SORT_TYPE, mInstance.mLibraryNewsSortType);

		//启动时自动更新
		editor.putBoolean(AUTO_REFRESH_WHEN_START, mInstance.mAutoRefreshWhenStart);
		//添加新闻清单后自动更新
		editor.putBoolean(AUTO_REFRESH_WHEN_ADD, mInstance.mAutoRefreshWhenAdd);
		//DB整理频率
		editor.putInt(AUTO_DB_REORGANIZE_FREQUENCY, mInstance.mAutoDBReorganizeFrequency);

		editor.putBoolean(RSS_AUTO_CLEAR_NEWS, mInstance.mRssAutoClear);
		editor.putInt(RSS_NEWS_KEEP_COUNT, mInstance.mRssAutoClearRetainCount);
		editor.putInt(RSS_NEWS_KEEP_DAY, mInstance.mRssAutoClearRetainDay);	
		editor.putBoolean(PODCAST_AUTO_CLEAR_NEWS, mInstance.mPodcastAutoClear);
		editor.putInt(PODCAST_NEWS_KEEP_COUNT, mInstance.mPodcastAutoClearRetainCount);
		editor.putInt(PODCAST_NEWS_KEEP_DAY, mInstance.mPodcastAutoClearRetainDay);	
		//是否使用频道图标
		editor.putBoolean(USE_CHANNEL_IMAGE, mInstance.mUseChannelImage);
		//是否使用标签
		editor.putBoolean(USE_TAB, mInstance.mUseTab);	
        //布局明细
		editor.putInt(DISPLAY_STYLE, mInstance.mDisplayStyle);	
		//是否保持屏幕打开
		editor.putBoolean(KEEP_SCREEN_ON, mInstance.mKeepScreenOn);	
		//使用次数
		editor.putInt(USE_COUNT, mInstance.mUseCount);
		//显示导入频道
		editor.putBoolean(SHOW_IMPORT_CHANNEL, mInstance.mShowImportChannel);
		//高级导入opml默认<全选>
		editor.putBoolean(ADVANCE_IMPORT_DEFAULT, mInstance.mAdvanceImportDefault);
		//网页模板类型  
		editor.putInt(HTML_TEMPLATE_TYPE, mInstance.mHtmlTempType);	
		//新闻浏览页面是否允许使用手势翻页
		editor.putBoolean(NEWS_READ_GESTURE, mInstance.mGustureNewsEnable);
		//新闻浏览页面是否允许使用摇一摇翻页
		editor.putBoolean(NEWS_READ_SHAKE, mInstance.mShakeNewsEnable);	
		//是否显示所有未读新闻		
		editor.putBoolean(RSS_NEWS_SHOW_UNREAD, mInstance.mRssNewsShowAllUnRead);
		editor.putBoolean(PODCAST_NEWS_SHOW_UNREAD, mInstance.mPodcastNewsShowAllUnRead);
		editor.putBoolean(WATCH_NEWS_SHOW_UNREAD, mInstance.mWatchNewsShowAllUnRead);
		//频道/新闻列表页面字体大小设置
		editor.putInt(LIST_FONT_SIZE, mInstance.mListFontSize);
		//新闻浏览页面字体大小设置
		editor.putInt(BROWSER_FONT_SIZE, mInstance.mBrowserFontSize);

		
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded.
		editor.commit();	
		
	}	
	
	/**
	 * Matches Locale.toString() exactly, so a locale with only a language (for example "en") or
	 * with a variant falls to the default 1033. Several regional variants share one code here, for
	 * example every fr_* gives 1036, while setLocale gives fr_CA 3084.
	 */
	private void setChannelLocale(Locale loc) {
		if(loc.toString().equals("zh_CN")) {
			mChannelLangId = 2052;
		}else if(loc.toString().equals("zh_TW")) {
			mChannelLangId = 1028;
		}else if(loc.toString().equals("zh_HK")) {
			mChannelLangId = 3076;
		}else if(loc.toString().equals("cs_CZ")) {
			mChannelLangId = 1029;
		}else if(loc.toString().equals("nl_NL")) {
			mChannelLangId = 1043;
		}else if(loc.toString().equals("nl_BE")) {
			mChannelLangId = 1043;
		}else if(loc.toString().equals("en_US")) {
			mChannelLangId = 1033;
		}else if(loc.toString().equals("en_GB")) {
			mChannelLangId = 2057;
		}else if(loc.toString().equals("en_AU")) {
			mChannelLangId = 3081;
		}else if(loc.toString().equals("en_CA")) {
			mChannelLangId = 4105;
		}else if(loc.toString().equals("en_NZ")) {
			mChannelLangId = 3081;
		}else if(loc.toString().equals("en_SG")) {
			mChannelLangId = 18441;
		}else if(loc.toString().equals("fr_FR")) {
			mChannelLangId = 1036;
		}else if(loc.toString().equals("fr_BE")) {
			mChannelLangId = 1036;
		}else if(loc.toString().equals("fr_CA")) {
			mChannelLangId = 1036;
		}else if(loc.toString().equals("fr_CH")) {
			mChannelLangId = 1036;
		}else if(loc.toString().equals("de_DE")) {
			mChannelLangId = 1031;
		}else if(loc.toString().equals("de_AT")) {
			mChannelLangId = 1031;
		}else if(loc.toString().equals("de_LI")) {
			mChannelLangId = 1031;
		}else if(loc.toString().equals("de_CH")) {
			mChannelLangId = 1031;
		}else if(loc.toString().equals("it_IT")) {
			mChannelLangId = 1040;
		}else if(loc.toString().equals("it_CH")) {
			mChannelLangId = 1040;
		}else if(loc.toString().equals("ja_JP")) {
			mChannelLangId = 1041;
		}else if(loc.toString().equals("ko_KR")) {
			mChannelLangId = 1042;
		}else if(loc.toString().equals("pl_PL")) {
			mChannelLangId = 2057;
		}else if(loc.toString().equals("pt_PT")) {
			mChannelLangId = 2070;
		}else if(loc.toString().equals("ru_RU")) {
			mChannelLangId = 1049;
		}else if(loc.toString().equals("es_ES")) {
			mChannelLangId = 3082;
		}else {
			mChannelLangId = 1033;
		}
	}
	
	/**
	 * Called by getIMEI with the telephony device id on each lookup.
	 */
	private void setIMEI(String imei) {
		mIMEI = imei;
	}	
	
	/**
	 * Same exact-string matching as setChannelLocale, with a separate code for more regional
	 * variants; for example nl_BE gives 2067 here and 1043 there, and unknown locales give 1033.
	 */
	private void setLocale(Locale loc) {
		if(loc.toString().equals("zh_CN")) {
			mLangId = 2052;
		}else if(loc.toString().equals("zh_TW")) {
			mLangId = 1028;
		}else if(loc.toString().equals("zh_HK")) {
			mLangId = 3076;
		}else if(loc.toString().equals("cs_CZ")) {
			mLangId = 1029;
		}else if(loc.toString().equals("nl_NL")) {
			mLangId = 1043;
		}else if(loc.toString().equals("nl_BE")) {
			mLangId = 2067;
		}else if(loc.toString().equals("en_US")) {
			mLangId = 1033;
		}else if(loc.toString().equals("en_GB")) {
			mLangId = 2057;
		}else if(loc.toString().equals("en_AU")) {
			mLangId = 3081;
		}else if(loc.toString().equals("en_CA")) {
			mLangId = 4105;
		}else if(loc.toString().equals("en_NZ")) {
			mLangId = 5129;
		}else if(loc.toString().equals("en_SG")) {
			mLangId = 18441;
		}else if(loc.toString().equals("fr_FR")) {
			mLangId = 1036;
		}else if(loc.toString().equals("fr_BE")) {
			mLangId = 2060;
		}else if(loc.toString().equals("fr_CA")) {
			mLangId = 3084;
		}else if(loc.toString().equals("fr_CH")) {
			mLangId = 4108;
		}else if(loc.toString().equals("de_DE")) {
			mLangId = 1031;
		}else if(loc.toString().equals("de_AT")) {
			mLangId = 3079;
		}else if(loc.toString().equals("de_LI")) {
			mLangId = 5127;
		}else if(loc.toString().equals("de_CH")) {
			mLangId = 2055;
		}else if(loc.toString().equals("it_IT")) {
			mLangId = 1040;
		}else if(loc.toString().equals("it_CH")) {
			mLangId = 2064;
		}else if(loc.toString().equals("ja_JP")) {
			mLangId = 1041;
		}else if(loc.toString().equals("ko_KR")) {
			mLangId = 1042;
		}else if(loc.toString().equals("pl_PL")) {
			mLangId = 1045;
		}else if(loc.toString().equals("pt_PT")) {
			mLangId = 2070;
		}else if(loc.toString().equals("ru_RU")) {
			mLangId = 1049;
		}else if(loc.toString().equals("es_ES")) {
			mLangId = 1034;
		}else {
			mLangId = 1033;
		}
	}
	
	/**
	 * Calls version.equals, so a null argument throws; otherwise the result equals a plain
	 * assignment.
	 */
	private void setVersion(String version) {
		if(!version.equals(mVersion)) {
			mVersion = version;
		}
	}

	/**
	 * True while a caller holds the section's DB lock; each flag is read and written only inside
	 * its own lock object's monitor.
	 */
	private boolean mRssDbLock = false;
	private boolean mPodcastDbLock = false;
	private boolean mWatchDbLock = false;
	private boolean mPlaylistDbLock = false;
	private boolean mLibraryDbLock = false;
	//dummy object for thread sync.
	private Object mRssDbLockObject = new Object();
	private Object mPodcastDbLockObject= new Object();
	private Object mWatchDbLockObject= new Object();
	private Object mPlaylistDbLockObject= new Object();
	private Object mLibraryDbLockObject= new Object();
	/**
	 * Waits (polling every 250 ms) until the DB lock of the given data type is free, then takes it.
	 */
	public void DbLock(int type) {
		// Spins until the flag can be set. A type code outside the ten listed leaves needsleep
		// false and returns at once without taking any lock. The lock is not reentrant: a second
		// DbLock for the same section before DbUnlock waits until some thread unlocks it.
		boolean needsleep;
		do {
			needsleep = false;
			switch (type) {
			case 520:
			case 8:
				// The monitor makes the test and the set one atomic step, so two threads cannot
				// both see false and both take the lock.
				synchronized (mRssDbLockObject) {
					needsleep = mRssDbLock;
					if (needsleep == false)
						mRssDbLock = true;
				}
				break;
				
			case 528:
			case 16:
				synchronized (mPodcastDbLockObject) {
					needsleep = mPodcastDbLock;
					if (needsleep == false)
						mPodcastDbLock = true;
				}
				break;
				
			case 544:
			case 32:
				synchronized (mWatchDbLockObject) {
					needsleep = mWatchDbLock;
					if (needsleep == false)
						mWatchDbLock = true;
				}
				break;				
				
			case 576:
			case 64:
				synchronized (mPlaylistDbLockObject) {
					needsleep = mPlaylistDbLock;
					if (needsleep == false)
						mPlaylistDbLock = true;
				}
				break;								

			case 640:
			case 128:
				synchronized (mLibraryDbLockObject) {
					needsleep = mLibraryDbLock;
					if (needsleep == false)
						mLibraryDbLock = true;
				}
				break;												
			}
			// Sleeping happens outside the monitor so another thread can enter it and call
			// DbUnlock.
			if (needsleep) {
				try {
					Thread t = new Thread();
					// sleep is static, so it pauses the calling thread for 250 ms; the new Thread
					// is never started.
					t.sleep(250);				
				} catch (Exception e) {
				}
			}

		} while (needsleep);
	}	
	/**
	 * Clears the flag no matter which thread set it, so every DbLock must be paired with exactly
	 * one DbUnlock for the same section; unknown codes are ignored.
	 */
	public void DbUnlock(int type) {
		switch (type) {
		case 520:
		case 8: 
			synchronized (mRssDbLockObject) {mRssDbLock = false;}			
			break;
		case 528:
		case 16:  
			synchronized (mPodcastDbLockObject) { mPodcastDbLock = false; }
			break;
			
		case 544:
		case 32:  
			synchronized (mWatchDbLockObject) { mWatchDbLock = false; }
			break;				
			
		case 576:
		case 64:  
			synchronized (mPlaylistDbLockObject) { mPlaylistDbLock = false; }
			break;				
			
		case 640:
		case 128:  
			synchronized (mLibraryDbLockObject) { mLibraryDbLock = false; }
			break;					
		}
	}	
	
	/**
	 * Stores the caller's list reference; later changes the caller makes to that list show through
	 * getOnlineCookies.
	 */
	public void SetOnlineCookies(List<NameValuePair> OnlineCookies) {
		mOnlineCookies = OnlineCookies;
	}	
	
	public boolean getAdvanceImportDefault() {
		return mAdvanceImportDefault;
	}

	/**
	 * Only 0 is replaced by 100; negative values are returned unchanged.
	 */
	public int getAutoDBReorganizeFrequency() {	
		if(mAutoDBReorganizeFrequency != 0) {
			return mAutoDBReorganizeFrequency;
		}else {
			return 100;
		}		
	}	

	public boolean getAutoRefreshWhenAdd() {
		return mAutoRefreshWhenAdd;
	}

	public boolean getAutoRefreshWhenStart() {
		return mAutoRefreshWhenStart;
	}

	public String getBasePath() {
		return mBasePath;
	}
	
	public int getBrowserFontSize() {
		return mBrowserFontSize;
	}	

	//All Button
	public Rect getButtonIconSize(Context context){
		// Only right and bottom are set, so width() and height() give the icon size. A 240x320
		// display in either orientation gives 16; 320x480 and every other size, for example
		// 480x800, give 24.
		Rect rect = new Rect(0,0,0,0);
		//伸缩图标大小
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
		if ( (display.getWidth() == 240 && display.getHeight() == 320) ||  
				(display.getWidth() == 320 && display.getHeight() == 240)) {  
			rect.right = 16;
			rect.bottom = 16;
		} else if( (display.getWidth() == 320 && display.getHeight() == 480) ||  
				(display.getWidth() == 480 && display.getHeight() == 320)) {  
			rect.right = 24;
			rect.bottom = 24;
		}else {
			rect.right = 24;
			rect.bottom = 24;
		}
		return rect;
	}

	/**
	 * Uses mCurrentContext; if it is null, the exception is caught in the overload and 1033 is
	 * returned.
	 */
	public int getChannelLangId() {
		return getChannelLangId(mCurrentContext);
	}

	/**
	 * Recomputes the code from the context's locale on each call; any exception, including a null
	 * context, sets 1033. For example, en_GB gives 2057.
	 */
	public int getChannelLangId(Context cntx) {
		try {
			Locale loc = cntx.getResources().getConfiguration().locale;
    		mInstance.setChannelLocale(loc);		
		}catch(Exception e) {
			mChannelLangId = 1033;
		}
		
		return mChannelLangId;
	}	
	
	/**
	 * Only the five primary codes are mapped; 520..640 and unknown codes give 0, unlike getPath
	 * and getTabContext.
	 */
	public int getChannelSortType(int type) {
		int sort = 0;
		
		switch (type) {
			case 8:
				sort = getRssChannelSortType();
				break;
			case 16:	
				sort = getPodcastChannelSortType();
				break;	
			case 32:
				sort = getWatchChannelSortType();
				break;					
			case 64:
				sort = getPlaylistChannelSortType();
				break;	
			case 128:
				sort = getLibraryChannelSortType();
				break;					
		}
		
		return sort;
	}
	
	public boolean getConnectNetworkConfirm() {
		return mConnectNetworkConfirm;
	}
	
	public Context getCurrentContext() {
		return mCurrentContext;
	}	
	
	public int getCurrentDataType() {		
		return mCurrentDataType;
	}
	
	public talveTraDataFile getDataFile() {	
		return mDataFile;
	}	
	

	public int getDataStoreLocation() {
		return mDataStoreLocation;
	}
	/**
	 * Reflects the DB file check from the last load; false before any load.
	 */
	public boolean getDbExists() {
		return mDbExists;
	}
	public int getDisplayStyle() {
		return mDisplayStyle;
	}	
	
	public int getEBookUnzipDocId() {
		return mEBookUnzipDocId;
	}
	
	public boolean getExtFunction() {
		return mExtFunction;
	}		
	
	public int getHandDirection() {
		return mHandDirection;
	}

	/**
	 * Queries the external storage state on every call; only MEDIA_MOUNTED counts as available.
	 */
	public boolean getHasSD() {		
		mHasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		return mHasSD;
	}

	public int getHighlightTime() {
		return mHighlightTime;
	}	
	
	public int getHtmlTempType() {
		return mHtmlTempType;
	}	
	
	/**
	 * Queries the telephony service each time and caches the result in mIMEI; it needs a current
	 * context and reads through the shared instance.
	 */
	public String getIMEI() {		
		TelephonyManager telephonyManager = (TelephonyManager)getCurrentContext().
		getSystemService(Context.TELEPHONY_SERVICE);
		mInstance.setIMEI(telephonyManager.getDeviceId()); 	
		
		return mIMEI;
	}		
	
	public boolean getKeepScreenOn() {
		return mKeepScreenOn;
	}	
	public int getLangId() {
		return getLangId(mCurrentContext);
	}

	/**
	 * Same flow as getChannelLangId but through setLocale; a null or failing context gives 1033.
	 */
	public int getLangId(Context cntx) {
		try {
			Locale loc = cntx.getResources().getConfiguration().locale;
    		mInstance.setLocale(loc);		
		}catch(Exception e) {
			mLangId = 1033;
		}
		
		return mLangId;
	}

	//Large Button
	public Rect getLargeButtonIconSize(Context context){
		// Same display check as getButtonIconSize but one step larger: 24 on 240x320 and 32
		// everywhere else.
		Rect rect = new Rect(0,0,0,0);
		//伸缩图标大小
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
		if ( (display.getWidth() == 240 && display.getHeight() == 320) ||  
				(display.getWidth() == 320 && display.getHeight() == 240)) {  
			rect.right = 24;
			rect.bottom = 24;
		} else if( (display.getWidth() == 320 && display.getHeight() == 480) ||  
				(display.getWidth() == 480 && display.getHeight() == 320)) {  
			rect.right = 32;
			rect.bottom = 32;
		}else {
			rect.right = 32;
			rect.bottom = 32;
		}
		return rect;
	}	

	//Large ListView Icon
	public Rect getLargeListViewIconSize(Context context){
		
		// Shares the large-button sizes, so changing those also changes list icons.
		return this.getLargeButtonIconSize(context);
	}
	
	public int getLibraryChannelSortType() {
		return mLibraryChannelSortType;
	}

	public int getLibraryNewsSortType() {
		return mLibraryNewsSortType;
	}
	
	/**
	 * Folder under the base path; it changes when load switches mBasePath.
	 */
	public String getLibraryPath() {
		return getBasePath().concat("/Scrapbook");
	}
	
	public int getListFontSize() {
		return mListFontSize;
	}

	public String getManufacturer(){
		return mManufacturer; 
	}
	
	//Menu
	public Rect getMenuIconSize(Context context){
		// Same sizes as getLargeButtonIconSize: 24 on 240x320 displays, otherwise 32.
		Rect rect = new Rect(0,0,0,0);
		//伸缩图标大小
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
		if ( (display.getWidth() == 240 && display.getHeight() == 320) ||  
				(display.getWidth() == 320 && display.getHeight() == 240)) {  
			rect.right = 24;
			rect.bottom = 24;
		} else if( (display.getWidth() == 320 && display.getHeight() == 480) ||  
				(display.getWidth() == 480 && display.getHeight() == 320)) {  
			rect.right = 32;
			rect.bottom = 32;
		}else {
			rect.right = 32;
			rect.bottom = 32;
		}
		return rect;
	}	

	public String getModel(){
		return mModel; 
	}
	public int getNewsScreenOrientation() {
		return mNewsScreenOrientation;
	}
	/**
	 * Only codes 8, 16 and 32 have a flag; any other code gives false.
	 */
	public boolean getNewsShowAllUnRead(int type) {
		boolean newsshowall = false;
		
		switch (type) {
			case 8:
				newsshowall = getRssNewsShowAllUnRead();
				break;
			case 16:	
				newsshowall = getPodcastNewsShowAllUnRead();
				break;
			case 32:	
				newsshowall = getWatchNewsShowAllUnRead();
				break;				
			default:
		}
		
		return newsshowall;		
	}
	
	/**
	 * Same five primary codes as getChannelSortType; anything else gives 0.
	 */
	public int getNewsSortType(int type) {
		int sort = 0;
		
		switch (type) {
			case 8:
				sort = getRssNewsSortType();
				break;
			case 16:	
				sort = getPodcastNewsSortType();
				break;	
			case 32:
				sort = getWatchNewsSortType();
				break;
			case 64:
				sort = getPlaylistNewsSortType();
				break;	
			case 128:
				sort = getLibraryNewsSortType();
				break;					
		}
		
		return sort;
	}

	public String getOSVersion(){
		return mOSVersion; 
	}
	public List<NameValuePair> getOnlineCookies() {
		return mOnlineCookies;
	}
	
	/**
	 * Accepts both codes of each pair; an unknown code gives "". Podcast and Playlist share
	 * "/Podcast", and Rss and Watch share "/RSS".
	 */
	public String getPath(int type) {
		String path = "";
		
		switch (type) {
			case 520:	
			case 8:
				path = getRssPath();
				break;
			case 528:
			case 16:	 
				path = getPodcastPath();
				break;		
			case 544:
			case 32:	 
				path = getWatchPath();
				break;				
			case 576:
			case 64:	 
				path = getPlaylistPath();
				break;		
			case 640:
			case 128:	 
				path = getLibraryPath();
				break;				
		}
		
		return path;
	}	
	
	public int getPlaylistChannelSortType() {
		return mPlaylistChannelSortType;
	}

	public int getPlaylistNewsSortType() {
		return mPlaylistNewsSortType;
	}

	/**
	 * Same folder as getPodcastPath.
	 */
	public String getPlaylistPath() {
		return getBasePath().concat("/Podcast");
	}	
	public boolean getPodcastAutoClear() {
		return mPodcastAutoClear;
	}
	
	public int getPodcastAutoClearRetainCount() {
		return mPodcastAutoClearRetainCount;
	}
	
	public int getPodcastAutoClearRetainDay() {
		return mPodcastAutoClearRetainDay;
	}

	public int getPodcastChannelSortType() {
		return mPodcastChannelSortType;
	}

	public boolean getPodcastNewsShowAllUnRead() {
		return mPodcastNewsShowAllUnRead;
	}
	
	public int getPodcastNewsSortType() {
		return mPodcastNewsSortType;
	}

	public String getPodcastPath() {
		return getBasePath().concat("/Podcast");
	}
	/**
	 * Returns whatever setReserveNews stored last, or null.
	 */
	public RssNews getReserveNews() {
		return mReserveNews;
	}
	
	/**
	 * -1 after init means no item is reserved.
	 */
	public int getReservePodcastItemId() {
		return mReservePodcastItemId;
	}
	
	public boolean getRssAutoClear() {
		return mRssAutoClear;
	}
	
	public int getRssAutoClearRetainCount() {
		return mRssAutoClearRetainCount;
	}
	
	public int getRssAutoClearRetainDay() {
		return mRssAutoClearRetainDay;
	}

	public int getRssChannelSortType() {
		return mRssChannelSortType;
	}
	
	public boolean getRssNewsShowAllUnRead() {
		return mRssNewsShowAllUnRead;
	}
	
	public int getRssNewsSortType() {
		return mRssNewsSortType;
	}

	public String getRssPath() {
		return getBasePath().concat("/RSS");
	}	

	public boolean getShowImportChannel() {
		return mShowImportChannel;
	}	
	
	//Small ListView Icon
	public Rect getSmallListViewIconSize(Context context){
		// Same rules as getButtonIconSize: 16 on 240x320 displays, 24 otherwise.
		Rect rect = new Rect(0,0,0,0);
		//伸缩图标大小
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
		if ( (display.getWidth() == 240 && display.getHeight() == 320) ||  
				(display.getWidth() == 320 && display.getHeight() == 240)) {  
			rect.right = 16;
			rect.bottom = 16;
		} else if( (display.getWidth() == 320 && display.getHeight() == 480) ||  
				(display.getWidth() == 480 && display.getHeight() == 320)) {  
			rect.right = 24;
			rect.bottom = 24;
		}else {
			rect.right = 24;
			rect.bottom = 24;
		}
		return rect;
	}

	/**
	 * Built with File.separator while the other paths use "/"; on Android both give the same
	 * "/sync" suffix.
	 */
	public String getSyncPath() {
		return getBasePath() + File.separator + "sync";
	}	

	/**
	 * Accepts both codes of each pair and returns null for unknown codes or sections with no
	 * activity registered yet.
	 */
	public BaseActivity getTabContext(int type) {
		BaseActivity ctx = null;
		
		switch (type) {
			case 520:	
			case 8:
				ctx = mRssContext;
				break;
			case 528:
			case 16:	 
				ctx = mPodcastContext;
				break;		
			case 544:
			case 32:	 
				ctx = mWatchContext;		
				break;				
			case 576:
			case 64:	 
				ctx = mPlaylistContext;	
				break;		
			case 640:
			case 128:	 
				ctx = mLibraryContext;	
				break;					
		}
		
		return ctx;
	}
	
	public String getTempPath() {
		// The folder name is the MD5Utils result for "Temp", placed under the base path.
		return getBasePath().concat("/" + MD5Utils.ConvertToMD5("Temp"));
	}	
	/**
	 * 获得使用期限天数
	 */
	public int getTrialDay() {
		// Falls back to 0 if anything in the calculation throws.
		int RemainDay = 0;

		try {
			Calendar calStart = Calendar.getInstance();
			// The start time is multiplied as a long by 1000L and treated as seconds, which avoids
			// int overflow on the millisecond value.
			calStart.setTimeInMillis(1000L * (mDataFile.getStartTime()));
			
			int StartDay = calStart.get(Calendar.DAY_OF_YEAR);	
			Calendar calNow = Calendar.getInstance();
			int NowDay = calNow.get(Calendar.DAY_OF_YEAR);
			int calNowYear = calNow.get(Calendar.YEAR);
			int calStartYear = calStart.get(Calendar.YEAR);
			
			// Each year of difference is counted as 365 days. Example: start day 360 of last year
			// and today day 5 give NowDay2 = 370 and 360 - 370 + 30 = 20 days left; start day 100
			// and today day 135 of the same year give -5, clamped to 0.
			int Interval = calNowYear - calStartYear;
			int NowDay2 = NowDay + 365 * Interval;
			if(NowDay2 >= StartDay) {
				RemainDay = StartDay - NowDay2 + TRIAL_DAY;
				if(RemainDay<0) {
					RemainDay = 0;
				}
			}else {
				RemainDay = TRIAL_DAY;
			}
		}catch(Exception e) {
		}

		return RemainDay;
	}	

	public boolean getUseChannelImage() {
		return mUseChannelImage;
	}	

	/**
	 * In-memory count; load fills it from USE_COUNT and save stores it.
	 */
	public int getUseCount() {
		return mUseCount;
	}

	public boolean getUseTab() {
		return mUseTab;
	}

	public String getVersion(){
		// Reads versionName for the app's hard-coded package name and keeps "1.0.1.0000" if the
		// package is not found; it needs a current context.
		PackageManager manager = getCurrentContext().getPackageManager();
		String version = "1.0.1.0000";
		try {
			PackageInfo info;
			info = manager.getPackageInfo("com.talvetra.rssreader", 1);		
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		} 
		
		mInstance.setVersion(version);		
		return mVersion; 
	}	


	public int getViewMode() {
		return mViewMode;
	}
	
	public int getWatchChannelSortType() {
		return mWatchChannelSortType;
	}
	
	public boolean getWatchNewsShowAllUnRead() {
		return mWatchNewsShowAllUnRead;
	}
	
	public int getWatchNewsSortType() {
		return mWatchNewsSortType;
	}

	public String getWatchPath() {
		return getBasePath().concat("/RSS");
	}	

	/**
	 * Changes only memory; the new count survives a restart only after save.
	 */
	public void incUseCount() { 
		this.mUseCount++;
	}	
	

	public boolean isDBReorganizeThisTime() {
		return mDBReorganizeThisTime;
	}
	
	public boolean isGustureNewsEnable() {
		return mGustureNewsEnable;
	}
	
	public boolean isShakeNewsEnbale() {
		return mShakeNewsEnable;
	}

	public boolean isSyncable() {
		return mSyncable;
	}

	public boolean isUpdate() {
		return mIsUpdate;
	}

	/**
	 * Like most setters below, it assigns only when the value differs; the result is the same as a
	 * plain assignment.
	 */
	public void setAdvanceImportDefault(boolean advanceimportdefault) {
		if(this.mAdvanceImportDefault != advanceimportdefault) {
			this.mAdvanceImportDefault = advanceimportdefault;
		}		
	}	
	
	public void setAutoDBReorganizeFrequency(int autodbreorganizefrequency) {
		if(this.mAutoDBReorganizeFrequency != autodbreorganizefrequency) {
			this.mAutoDBReorganizeFrequency = autodbreorganizefrequency;
		}		
	}
	
	public void setAutoRefreshWhenAdd(boolean autorefreshwhenadd) {
		if(this.mAutoRefreshWhenAdd != autorefreshwhenadd) {
			this.mAutoRefreshWhenAdd = autorefreshwhenadd;
		}
	}
	
	public void setAutoRefreshWhenStart(boolean autorefreshwhenstart) {
		if(this.mAutoRefreshWhenStart != autorefreshwhenstart) {
			this.mAutoRefreshWhenStart = autorefreshwhenstart;
		}
	}
	
	public void setBrowserFontSize(int BrowserFontSize) {
		if(this.mBrowserFontSize != BrowserFontSize) {
			this.mBrowserFontSize = BrowserFontSize;
		}
	}		
	
	/**
	 * The byte is widened to int; only the five primary codes are handled, and other codes change
	 * nothing.
	 */
	public void setChannelSortType(int type, byte sort) {
		switch (type) {
			case 8:
				setRssChannelSortType(sort);
				break;
			case 16:	
				setPodcastChannelSortType(sort);
				break;	
			case 32:
				setWatchChannelSortType(sort);
				break;						
			case 64:
				setPlaylistChannelSortType(sort);
				break;					
			case 128:
				setLibraryChannelSortType(sort);
				break;					
		}		
	}
	
	public void setConnectNetworkConfirm(boolean connectnetworkconfirm) {
		if(this.mConnectNetworkConfirm != connectnetworkconfirm) {
			this.mConnectNetworkConfirm = connectnetworkconfirm;
		}
	}
	
	/**
	 * Keeps a reference to the given context, which is then used for later service, locale and
	 * package lookups.
	 */
	public void setCurrentContext(Context mCurrentContext) {
		if(this.mCurrentContext != mCurrentContext) {
			this.mCurrentContext = mCurrentContext;
		}
	}
	
	public void setCurrentDataType(int curType) {		
		if(this.mCurrentDataType != curType) {
			this.mCurrentDataType = curType;
		}
	}
	

	public void setDBReorganizeThisTime(boolean dbreorganizethistime) {
		if(this.mDBReorganizeThisTime != dbreorganizethistime) {
			this.mDBReorganizeThisTime = dbreorganizethistime;
		}
	}
	
	/**
	 * save stores the value, but the next load replaces it with DS_EXTERNAL.
	 */
	public void setDataStoreLocation(int dataStoreLocation) {
		if(this.mDataStoreLocation != dataStoreLocation) {
			this.mDataStoreLocation = dataStoreLocation;
		}		
	}	
	
	public void setDisplayStyle(int displaystyle) {
		if(this.mDisplayStyle != displaystyle) {
			this.mDisplayStyle = displaystyle;
		}		
	}	
	
	public void setEBookUnzipDocId(int ebookunzipdocid) {
		if(this.mEBookUnzipDocId != ebookunzipdocid) {
			this.mEBookUnzipDocId = ebookunzipdocid;
		}		
	}	
	
	public void setExtFunction(boolean extfunction) {
		if(this.mExtFunction != extfunction) {
			this.mExtFunction = extfunction;
		}				
	}	
	
	/**
	 * Persisted by save under NEWS_READ_GESTURE.
	 */
	public void setGustureNewsEnable(boolean gusturenewsenable) {
		this.mGustureNewsEnable =  gusturenewsenable;
	}	

	public void setHandDirection(int handdirection) {
		if(this.mHandDirection != handdirection) {
			this.mHandDirection = handdirection;
		}
	}

	public void setHighlightTime(int highlighttime) {
		if(this.mHighlightTime != highlighttime) {
			this.mHighlightTime = highlighttime;
		}
	}	
	
	public void setHtmlTempType(int htmltemptype) {
		if(this.mHtmlTempType != htmltemptype) {
			this.mHtmlTempType = htmltemptype;
		}
	}		
	
	public void setKeepScreenOn(boolean keepscreenon) {
		if(this.mKeepScreenOn != keepscreenon) {
			this.mKeepScreenOn = keepscreenon;
		}
	}	
	
	public void setLibraryChannelSortType(int libraryChannelSortType) {
		if(this.mLibraryChannelSortType != libraryChannelSortType) {
			this.mLibraryChannelSortType = libraryChannelSortType;
		}		
	}	
	
	public void setLibraryNewsSortType(int librarynewssorttype) {
		if(this.mLibraryNewsSortType != librarynewssorttype) {
			this.mLibraryNewsSortType = librarynewssorttype;
		}				
	}
	
	public void setListFontSize(int ListFontSize) {
		if(this.mListFontSize != ListFontSize) {
			this.mListFontSize = ListFontSize;
		}
	}	
	
	public void setNewsScreenOrientation(int orient) {
		this.mNewsScreenOrientation = orient;
	}
	
	/**
	 * Only codes 8, 16 and 32 are handled, matching getNewsShowAllUnRead; other codes are ignored.
	 */
	public void setNewsShowAllUnRead(int type, boolean newsshowunread) {
		switch (type) {
			case 8:
				setRssNewsShowAllUnRead(newsshowunread);
				break;
			case 16:	
				setPodcastNewsShowAllUnRead(newsshowunread);
				break;	
			case 32:
				setWatchNewsShowAllUnRead(newsshowunread);
				break;					
		}		
	}

	/**
	 * Same five primary codes as setChannelSortType; paired codes such as 520 are ignored.
	 */
	public void setNewsSortType(int type, byte sort) {
		switch (type) {
			case 8:
				setRssNewsSortType(sort);
				break;
			case 16:	
				setPodcastNewsSortType(sort);
				break;	
			case 32:
				setWatchNewsSortType(sort);
				break;
			case 64:
				setPlaylistNewsSortType(sort);
				break;					
			case 128:
				setLibraryNewsSortType(sort);
				break;					
		}	
	}
		
	public void setPlaylistChannelSortType(int playlistchannelsorttype) {
		if(this.mPlaylistChannelSortType != playlistchannelsorttype) {
			this.mPlaylistChannelSortType = playlistchannelsorttype;
		}		
	}	
	
	public void setPlaylistNewsSortType(int playlistnewssorttype) {
		if(this.mPlaylistNewsSortType != playlistnewssorttype) {
			this.mPlaylistNewsSortType = playlistnewssorttype;
		}		
	}
	
	public void setPodcastAutoClear(boolean podcastauto) {
		if(this.mPodcastAutoClear != podcastauto) {
			this.mPodcastAutoClear = podcastauto;
		}		
	}	
	
	public void setPodcastAutoClearRetainCount(int podcastautoclearretaincount) {
		if(this.mPodcastAutoClearRetainCount != podcastautoclearretaincount) {
			this.mPodcastAutoClearRetainCount = podcastautoclearretaincount;
		}		
	}	
	
	public void setPodcastAutoClearRetainDay(int podcastautoclearretainday) {
		if(this.mPodcastAutoClearRetainDay != podcastautoclearretainday) {
			this.mPodcastAutoClearRetainDay = podcastautoclearretainday;
		}		
	}

	public void setPodcastChannelSortType(int podcastchannelsorttype) {
		if(this.mPodcastChannelSortType != podcastchannelsorttype) {
			this.mPodcastChannelSortType = podcastchannelsorttype;
		}		
	}	
	
	public void setPodcastNewsShowAllUnRead(boolean podcastnewsshowallunread) {
		if(this.mPodcastNewsShowAllUnRead != podcastnewsshowallunread) {
			this.mPodcastNewsShowAllUnRead = podcastnewsshowallunread;
		}
	}
	
	public void setPodcastNewsSortType(int podcastnewssorttype) {
		if(this.mPodcastNewsSortType != podcastnewssorttype) {
			this.mPodcastNewsSortType = podcastnewssorttype;
		}		
	}
	
	/**
	 * Stores the reference for a later getReserveNews; null clears it.
	 */
	public void setReserveNews(RssNews reserveNews) {
		mReserveNews = reserveNews;
	}
	
	public void setReservePodcastItemId(int reservepodcastitemid) {
		if(this.mReservePodcastItemId != reservepodcastitemid) {
			this.mReservePodcastItemId = reservepodcastitemid;
		}
	}
	
	public void setRssAutoClear(boolean rssauto) {
		if(this.mRssAutoClear != rssauto) {
			this.mRssAutoClear = rssauto;
		}		
	}	
	
	public void setRssAutoClearRetainCount(int rssautoclearretaincount) {
		if(this.mRssAutoClearRetainCount != rssautoclearretaincount) {
			this.mRssAutoClearRetainCount = rssautoclearretaincount;
		}		
	}	
	
	public void setRssAutoClearRetainDay(int rssautoclearretainday) {
		if(this.mRssAutoClearRetainDay != rssautoclearretainday) {
			this.mRssAutoClearRetainDay = rssautoclearretainday;
		}		
	}
	
	public void setRssChannelSortType(int rsschannelsorttype) {
		if(this.mRssChannelSortType != rsschannelsorttype) {
			this.mRssChannelSortType = rsschannelsorttype;
		}		
	}	
	
	public void setRssNewsShowAllUnRead(boolean rssnewsshowallunread) {
		if(this.mRssNewsShowAllUnRead != rssnewsshowallunread) {
			this.mRssNewsShowAllUnRead = rssnewsshowallunread;
		}
	}
	
	public void setRssNewsSortType(int rssnewssorttype) {
		if(this.mRssNewsSortType != rssnewssorttype) {
			this.mRssNewsSortType = rssnewssorttype;
		}
	}	
	
	/**
	 * Persisted by save under NEWS_READ_SHAKE.
	 */
	public void setShakeNewsEnbale(boolean shakenewsenable) {
		this.mShakeNewsEnable = shakenewsenable;
	}	
	public void setShowImportChannel(boolean showimportchannel) {
		if(this.mShowImportChannel != showimportchannel) {
			this.mShowImportChannel = showimportchannel;
		}				
	}	
	/**
	 * Kept in memory only.
	 */
	public void setSyncable(boolean syncable) {
		this.mSyncable = syncable;
	}

	/**
	 * Registers only under the five primary codes. getTabContext also accepts 520..640, which read
	 * the same fields, but calling this with those codes stores nothing.
	 */
	public void setTabContext(int type, BaseActivity ctx) {
		switch (type) {
			case 8:
				if(this.mRssContext != ctx) {
					this.mRssContext = ctx;
				}
				break;
			case 16:	
				if(this.mPodcastContext != ctx) {
					this.mPodcastContext = ctx;
				}
				break;		
			case 32:
				if(this.mWatchContext != ctx) {
					this.mWatchContext = ctx;
				}
				break;					
			case 64:
				if(this.mPlaylistContext != ctx) {
					this.mPlaylistContext = ctx;
				}
				break;					
			case 128:
				if(this.mLibraryContext != ctx) {
					this.mLibraryContext = ctx;
				}
				break;									
		}		
	}

	/**
	 * In-memory flag read by isUpdate; it is not persisted.
	 */
	public void setUpdate(boolean isUpdate) {
		this.mIsUpdate = isUpdate;
	}

	public void setUseChannelImage(boolean usechannelimage) {
		if(this.mUseChannelImage != usechannelimage) {
			this.mUseChannelImage = usechannelimage;
		}
	}	

	public void setUseTab(boolean usetab) {
		if(this.mUseTab != usetab) {
			this.mUseTab = usetab;
		}	
	}

	public void setViewMode(int viewmode) {
		if(this.mViewMode != viewmode) {
			this.mViewMode = viewmode;
		}
	}
	
	public void setWatchChannelSortType(int watchchannelsorttype) {
		if(this.mWatchChannelSortType != watchchannelsorttype) {
			this.mWatchChannelSortType = watchchannelsorttype;
		}		
	}
	
	public void setWatchNewsShowAllUnRead(boolean watchnewsshowallunread) {
		if(this.mWatchNewsShowAllUnRead != watchnewsshowallunread) {
			this.mWatchNewsShowAllUnRead = watchnewsshowallunread;
		}
	}
	
	/**
	 * Only save persists it, under WATCH_NEWS_SORT_TYPE.
	 */
	public void setWatchNewsSortType(int watchnewssorttype) {
		if(this.mWatchNewsSortType != watchnewssorttype) {
			this.mWatchNewsSortType = watchnewssorttype;
		}		
	}
}
