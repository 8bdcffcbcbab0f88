/*
 * Runs the shared screen of one reader tab: a folder spinner, a list of channels (or, for type
 * 128, library documents), a toolbar and the app's exit sequence. Loading goes through background
 * task items whose finish callbacks post to onMessageHandler, so the adapters are filled and
 * repainted on the thread that owns the handler. Broadcasts from other tabs and screens either
 * repaint the list at once or, when this tab is hidden, set mDataChanged or mDataUpdate, which
 * onResume acts on later. mType must hold the tab's type before onCreate runs, because onCreate
 * picks the adapter and registers this activity by that value. Leaving the app goes through a
 * confirm dialog, may cancel downloads and run a database reorganize on a worker thread, and ends
 * in exit().
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.talvetra.library.database.controller.DBAgent;
import com.talvetra.library.database.datadb.SearchTextDB;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskitem.bgTask.BackgroundTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.LazyLoadChannelTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.UpdateChannelTaskItem;
import com.talvetra.rssreader.library.adapter.ChannelAdapter;
import com.talvetra.rssreader.library.adapter.FolderAdapter;
import com.talvetra.rssreader.library.adapter.LibraryDocAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.DisplayStyle;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.MD5Utils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.library.utilities.filedownload.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class TabCommon extends BaseActivity {
	/**
	 * MD_GROUP and MD_SEARCH are the only values mMode takes; changeToolbarMode shows the folder
	 * row in group mode and the search box in search mode.
	 */
	protected final int MD_GROUP = 1;
	protected final int MD_SEARCH = 2;
	/* Message Queue */
	protected static final int UPDATE_LIST = 1099;
	/**
	 * UPDATE_LIST asks the handler for a throttled repaint. UPDATE_LIST_STATUS carries an
	 * RssFolder whose channels are merged into the channel adapter before the repaint, and it
	 * bypasses the throttle.
	 */
	protected static final int UPDATE_LIST_STATUS = 1199;
	private static final int DURATION_TIME = 600;
	
	/**
	 * Starts in group mode; OnBtnModeClick toggles it and messageHandler_syncNotify forces it back
	 * to group mode.
	 */
	private int mMode = MD_GROUP;
	/**
	 * False only until the first loadData call, which passes false to loadChannel and then sets
	 * it, so every later load passes true.
	 */
	private boolean mNotifyDataSetChanged = false;
	/**
	 * Holds the last non-blank keyword. It is kept after a blank search clears mSearch, and doSort
	 * reuses it only while mSearch is true.
	 */
	protected String mSearchText;
	/**
	 * Id of the folder whose entries are listed, taken from the spinner entry. loadFolder gives
	 * the extra entries ids 0 (all), -2 (favourites) and -3 (today's news).
	 */
	protected int mFolderId;
	/**
	 * Tab type; getTabTag maps 8, 16, 32, 64 and 128 to the tab host tags. Every adapter call
	 * tests mType against 128 to choose between the library adapter and the channel adapter.
	 */
	protected int mType = 8;
	protected int mUpdateCount = 0;
	
	/**
	 * Gate for UPDATE_LIST repaints. It is cleared when a repaint runs and set again by
	 * updateUnlocker 300 ms later, and refresh messages that arrive while it is clear are dropped.
	 */
	protected boolean mUpdatableFlag = true;
	/**
	 * True while the last loadData call had a non-blank keyword; the mode button and doSort read
	 * it to decide whether to reload with or without the keyword.
	 */
	protected boolean mSearch = false;
	
	/**
	 * onCreate creates only one of mChannelAdapter and mLibraryDocAdapter, depending on whether
	 * mType is 128; the other one stays null.
	 */
	protected ChannelAdapter mChannelAdapter;
	protected LibraryDocAdapter mLibraryDocAdapter;
	protected FolderAdapter mFolderAdapter;
	private GestureDetector mGestureDetector;
	private boolean fling;
	
	/**
	 * Non-null only from DBReorganize until closeProgressDialog, which dismisses it and nulls it.
	 */
	protected ProgressDialog mProgressDialog = null;
	
	/**
	 * mDataChanged asks for a full reload on the next onResume, and mDataUpdate asks only for a
	 * repaint. Both are set by broadcasts that reach this tab while it is hidden or unfocused.
	 */
	private boolean mDataChanged = false;
	private boolean mDataUpdate = false;
	
	/**
	 * The most recent lazy-load task; loadChannel replaces it on every load.
	 */
	LazyLoadChannelTaskItem task=null;
	
	/**
	 * The Handler is created with the no-argument constructor while the activity is constructed,
	 * so it runs on the main thread's looper. Background tasks and the database reorganize post
	 * here so that adapter and dialog changes happen on that thread.
	 */
	protected Handler onMessageHandler = new Handler() {
		public void handleMessage(Message message) {
			switch(message.what) {
			
			// Same handling as the SyncNotify broadcast in processReceive.
			case 3019:
				messageHandler_syncNotify(message.getData());
				break;	
				
			// Throttled repaint. For example, if three of these messages arrive within 300 ms, the
			// first repaints and clears mUpdatableFlag, and the other two are dropped until
			// updateUnlocker runs.
			case 1023:
			case 1024:
			case UPDATE_LIST:
				if(mUpdatableFlag == true) {
					mUpdatableFlag = false;
					// Removing any pending unlocker before posting a new one keeps at most one
					// queued, so the gate reopens 300 ms after this repaint.
					removeCallbacks(updateUnlocker);
					postDelayed(updateUnlocker, 300);
					if(mType != 128)
						mChannelAdapter.notifyDataSetChanged();
					else
						mLibraryDocAdapter.notifyDataSetChanged();
				}
				break;
			case UPDATE_LIST_STATUS:
				// obj is the folder passed to onFinishNotify by the UpdateChannelTaskItem in
				// ActivityResult_ViewChannel. Each of its channels updates the matching adapter
				// row, and one repaint follows the loop.
				RssFolder folder=(RssFolder)message.obj;
				for (int i = 0; i <folder.getChannelCount(); i++) {
					RssChannel channel=(RssChannel) folder.getChannelByIndex(i);
					mChannelAdapter.update(channel);
				}
				
				if(mType != 128)
					mChannelAdapter.notifyDataSetChanged();
				else
					mLibraryDocAdapter.notifyDataSetChanged();
				break;
			// Posted by loadChannel's task when it finishes. obj is the loaded folder, which
			// replaces the adapter content before the repaint. This path does not check
			// mUpdatableFlag.
			case 1022:
				if(mType != 128)
					mChannelAdapter.load((RssFolder)message.obj);
				else
					mLibraryDocAdapter.load((RssFolder)message.obj);
					
				if(mType != 128)
					mChannelAdapter.notifyDataSetChanged();
				else
					mLibraryDocAdapter.notifyDataSetChanged();
				break;
				
			// Message codes 1027, 1028 and 1031 act on the progress dialog that DBReorganize opens
			// around the reorganize call that receives this handler. Code 1028 closes the dialog
			// and exits at once.
			case 1028:
				closeProgressDialog();
				exit();
				break;
				
			// Code 1031 closes the progress dialog and shows an OK-only dialog, and exit runs only
			// when that dialog is confirmed.
			case 1031:
				closeProgressDialog();

				CommonDialog.createNormalOkConfirm(TabCommon.this, getString(R.string.IDS_DLG_SETTING_DB_COMPRESSING),
						getString(R.string.IDS_DB_REORGANIZE_FAILED), new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				}).show();
				
				break;
				
			// The dialog has a maximum of 100, so five of these 20-step increments fill the bar.
			case 1027:
				mProgressDialog.incrementProgressBy(20);
				break;
			
			// Code 2020 is sent by the SortType broadcast in mReceiver.
			case 2020:
				doSort();
				break;
				
			// Code 3004 exits without the confirm dialog that the menu item with the same id opens
			// through onOptionsItemSelected.
			case 3004:
				exit();
				break;
			}//end switch
			
			super.handleMessage(message);
		}//end handleMessage
	};//end onMessageHandler
	
	/**
	 * Handles broadcasts that change the screen layout or style. onCreate registers it for four
	 * actions, and onDestroy unregisters it.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action.equals("UseTabChange")) {
				/* toggle between the tab button and the sort button */
				ImageButton button_tab = (ImageButton) findViewById(R.id.Rss_Button_Tab);
				ImageButton button_sort = (ImageButton) findViewById(R.id.Rss_Button_Sort);
				// The tab button and the sort button are shown one at a time: sort when the tab
				// setting is on, tab otherwise.
				if (RegData.getInstance().getUseTab()) {
					button_tab.setVisibility(View.GONE);
					button_sort.setVisibility(View.VISIBLE);
				} else {
					button_tab.setVisibility(View.VISIBLE);
					button_sort.setVisibility(View.GONE);
				}
			}
			else if(action.equals("DisplayStyleChange")) {
				changeDisplayStyle();

				if(mType != 128)
					mChannelAdapter.notifyDataSetChanged();
				else
					mLibraryDocAdapter.notifyDataSetChanged();
			}
			else if(action.equals("ShowFunctionBar")) {
				showFunctionBar();
			}
			else if (intent.getAction().equals("SortType")) {
				int type = RegData.getInstance().getCurrentDataType();
				if (type == mType) {
					onMessageHandler.sendEmptyMessage(2020);
				}
			}
		}
	};
	
	/**
	 * onCreate sets up the title, the temp folder, the adapters and receivers, then the toolbar
	 * and list, and finally selects the first folder. The adapters must exist before
	 * changeDisplayStyle and before any broadcast or spinner event can repaint.
	 */
	public void onCreate(Bundle savedInstanceState) {
		/* check the title */
		boolean isCustomTitle = true;
		// A custom title is used unless the "title" extra is present and true;
		// BaseActivity.onCreate receives 1 for custom and -1 otherwise.
		Bundle bundle = getIntent().getExtras();		
		if(bundle != null && bundle.containsKey("title")) {
			/* the custom title is shown unless the title flag is true */
			isCustomTitle = !bundle.getBoolean("title");
		}
		
		if(isCustomTitle) 
			super.onCreate(savedInstanceState, 1, R.layout.main_content);
		else				
			super.onCreate(savedInstanceState, -1, R.layout.main_content);		
		
		/* create the temp folder or clear its content */
		String basePath = RegData.getInstance().getBasePath();
		// The temp folder is named by the MD5 of the text "Temp" under the base path. It is
		// created if it is missing and emptied of its direct entries otherwise, and
		// deleteSyncStatusFile builds the same path.
		File temp = new File(basePath + File.separator + MD5Utils.ConvertToMD5("Temp"));
		if(temp.exists() == false)			
			temp.mkdirs();
		else {
			File[] filelist = temp.listFiles();			
			for(int i = 0; i < filelist.length; i++)
				filelist[i].delete();			
		}		
		/* create the synchronize status file */
		File file = new File(temp + File.separator + "status.syn");
		// The status.syn marker is recreated on every create and deleted by exit through
		// deleteSyncStatusFile.
		if(file.exists() == false) {
			try { file.createNewFile(); } catch(IOException e) { e.printStackTrace(); }
		}
		/* register the current context */
		RegData.getInstance().setTabContext(mType, this);	
		
		// setTabContext has just registered this activity under mType, so other tabs can reach it
		// through getTabContext (128 and 32 are looked up below). The folder adapter must exist
		// before loadFolder fills it.
		mFolderAdapter = new FolderAdapter(this, mType);
		loadFolder(false, false);
		
		/* register the broadcast receiver */
		registerReceiver(mBaseReceiver, new IntentFilter("SyncNotify"));
		// The actions registered on mBaseReceiver are the same ones processReceive branches on
		// below.
		registerReceiver(mBaseReceiver, new IntentFilter("DeleteNews"));
		registerReceiver(mBaseReceiver, new IntentFilter("Exit_talveTra"));
		registerReceiver(mBaseReceiver, new IntentFilter("SaveFinished"));
		registerReceiver(mBaseReceiver, new IntentFilter("Channel_Refresh_Start"));
		registerReceiver(mBaseReceiver, new IntentFilter("Channel_Refresh_Done"));
		registerReceiver(mBaseReceiver, new IntentFilter("Save_News_Done"));
		registerReceiver(mBaseReceiver, new IntentFilter("SetTabDirty"));
		registerReceiver(mBaseReceiver, new IntentFilter("NotifyDataSetChanged"));
		
		// mReceiver gets the layout and style actions that its onReceive handles.
		registerReceiver(mReceiver, new IntentFilter("UseTabChange"));
		registerReceiver(mReceiver, new IntentFilter("DisplayStyleChange"));
		registerReceiver(mReceiver, new IntentFilter("SortType"));
		registerReceiver(mReceiver, new IntentFilter("ShowFunctionBar"));
		
		Spinner spinner_folder = (Spinner) findViewById(R.id.Rss_Spinner_Folder);
		spinner_folder.setAdapter(mFolderAdapter.getAdapterForSpinner());
		spinner_folder.setOnItemSelectedListener(OnSpinnerItemSelectedListener());
		spinner_folder.setBackgroundResource(R.drawable.btn_dropdown);
		// When the finger lifts, a free click lock is taken and released at once and the touch
		// passes through. If the lock is already held, the touch is consumed so the spinner does
		// not open.
		spinner_folder.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						boolean result = false;				
						if(event.getAction() == MotionEvent.ACTION_UP) {
							if(isBtnClicked() == false) {
								setBtnClicked();
								releaseBtnClicked();
							}
							else
								result = true;
						}
						
						return result;
					}
				}
		);
		
		/* set the display style */
		ListView listView = (ListView) findViewById(R.id.Rss_ListView);
		
		// The choice made here fixes which adapter the rest of the code uses for this tab.
		if(mType != 128) {
			mChannelAdapter = new ChannelAdapter(this, mType);
			listView.setAdapter(mChannelAdapter);
		}
		else {
			mLibraryDocAdapter = new LibraryDocAdapter(this);
			listView.setAdapter(mLibraryDocAdapter);			
		}
		listView.setOnItemClickListener(onListViewItemClick());
		changeDisplayStyle();
		
		// The toolbar and function-bar icons are all scaled to this one size.
		Rect size = RegData.getInstance().getLargeButtonIconSize(this);
		
		/* tab button */
		ImageButton button_tab = (ImageButton) findViewById(R.id.Rss_Button_Tab);		
		int image = 0;
		// The tab button shows the selected-style icon of this tab's own type; any other type
		// falls back to the RSS icon.
		switch(mType) {
		case 8: image = R.drawable.rss_selected; break;
		case 16: image = R.drawable.podcast_selected; break;
		case 32: image = R.drawable.watch_selected; break;
		case 64: image = R.drawable.playlist_selected; break;
		case 128: image = R.drawable.library_selected; break;
		default: image = R.drawable.rss_selected; break;
		}
		Bitmap bitmapTab = BitmapUtils.bitmapScale1(getApplication().getResources(), 
				image, 
				size.width(), 
				size.height());
		button_tab.setImageBitmap(bitmapTab);
		button_tab.setOnClickListener(OnBtnTabClick());
		// The tab button appears only when the tab setting is off and more than one tab exists.
		if(!RegData.getInstance().getUseTab() && RegData.getTabCount() != 1) {
			button_tab.setVisibility(View.VISIBLE);
		}
		else {
			button_tab.setVisibility(View.GONE);
		}
		/* mode button */
		ImageButton button_mode = (ImageButton) findViewById(R.id.Rss_Button_Mode);
		button_mode.setOnClickListener(OnBtnModeClick());		
		/* search button */
		ImageButton button_search = (ImageButton) findViewById(R.id.Rss_Button_Search);
		Bitmap bitmapSearch = BitmapUtils.bitmapScale1(getApplication().getResources(), 
				R.drawable.toolbar_search_go, 
				size.width(), 
				size.height());
		button_search.setImageBitmap(bitmapSearch);
		button_search.setOnClickListener(OnBtnSearchClick());
		/* sort button */
		ImageButton btnSort = (ImageButton) findViewById(R.id.Rss_Button_Sort);
		Bitmap bitmapSort = BitmapUtils.bitmapScale1(getApplication().getResources(), 
				R.drawable.toolbar_sort, 
				size.width(), 
				size.height());
		btnSort.setImageBitmap(bitmapSort);
		btnSort.setOnClickListener(OnBtnSortClick());
		// Uses the opposite condition of the tab button, so sort and tab do not both appear at
		// start.
		if (RegData.getInstance().getUseTab())
			btnSort.setVisibility(View.VISIBLE);
		else
			btnSort.setVisibility(View.GONE);
		
		// Five fixed function-bar buttons; the loop below fills them in order from the configured
		// tab types.
		ImageButton Button1 = (ImageButton) findViewById(R.id.Button1);
		ImageButton Button2 = (ImageButton) findViewById(R.id.Button2);
		ImageButton Button3 = (ImageButton) findViewById(R.id.Button3);
		ImageButton Button4 = (ImageButton) findViewById(R.id.Button4);
		ImageButton Button5 = (ImageButton) findViewById(R.id.Button5);
		
		ArrayList<Integer> tabTypes = RegData.getTabType();
		ImageButton button = null;
		// Indexes 0 to 3 map to Button1 to Button4, and any later index reuses Button5. For
		// example, three tab types fill Button1 to Button3 and leave Button4 and Button5 as the
		// layout set them.
		for(int i = 0; i < tabTypes.size(); i++) {
			if ( i == 0 )
			{
				button = Button1;
			}
			else if ( i == 1 )
				button = Button2;
			else if ( i == 2 )
				button = Button3;
			else if ( i == 3 )
				button = Button4;
			else
				button = Button5;
				
			int icon = R.drawable.rss;
			switch(tabTypes.get(i)) {
		        case 8:		icon = R.drawable.rss;  		break;
		        case 16:	icon = R.drawable.podcast; 		break;
		        case 32: 	icon = R.drawable.watch; 		break;
		        case 64: 	icon = R.drawable.playlist; 	break;
		        case 128:  	icon = R.drawable.library; 		break;
			}
			// The button of this tab's own type gets a transparent background to mark it.
			if(tabTypes.get(i) == mType) {
				button.setBackgroundResource(R.drawable.btn_transparent);
			}
			// The tag stores the index so the shared click listener can parse it back and
			// broadcast it as the TabChange position.
			button.setTag(i);
			Bitmap bitmap = BitmapUtils.bitmapScale1(getApplication().getResources(), 
					icon, 
					size.width(), 
					size.height());
			button.setImageBitmap(bitmap);
			button.setVisibility(View.VISIBLE);
			// Each click broadcasts TabChange with the stored position, then ShowFunctionBar so
			// every tab rechecks the bar's visibility.
			button.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("TabChange");
					intent.putExtra("position", Integer.parseInt(v.getTag().toString()));
					sendBroadcast(intent);
					
					Intent func_intent = new Intent("ShowFunctionBar");
					sendBroadcast(func_intent);
				}
			});
			
		}
		
		// These run after all buttons exist because they only change visibility and images of
		// views found above.
		showFunctionBar();
		changeExtToolbar();
		changeToolbarMode();
		
		// Loading goes through OnSpinnerItemSelectedListener, which maps the selected position to
		// mFolderId and calls loadData.
		autoSelectFolder();
	}
	
	protected void onResume() {
		// A full reload takes priority over a repaint. If both flags are set, only mDataChanged is
		// cleared, so mDataUpdate stays set until a later resume.
		if(isDataChanged()) {
			loadData();
			setDataChanged(false);
		}
		else if(isDataUpdate()) {
			onMessageHandler.sendEmptyMessage(UPDATE_LIST);		
			setDataUpdate(false);
		}
		super.onResume();
	}
	/**
	 * Only channel tabs keep an image cache; the library adapter has none to clear.
	 */
	protected void onPause() {
		/* to release the image cache which is no longer in-use. */
		if(mType != 128 && mChannelAdapter != null) 
			mChannelAdapter.clearImageCache();
		
		super.onPause();
	}
	
	/**
	 * Only mReceiver is unregistered here, before the base class tears down.
	 */
	public void onDestroy() {
        unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/**
	 * The advanced submenu holds settings, password and task entries, and about and exit sit at
	 * the top level. The item ids are the cases onOptionsItemSelected switches on.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {		
		Rect size = RegData.getInstance().getMenuIconSize(this);		
		SubMenu submenu = null;
		
		submenu = menu.addSubMenu(0, 1022, 0, R.string.IDR_ADVANCE);
		submenu.setIcon(BitmapUtils.bitmapScale2(getApplication().getResources(), 
									 R.drawable.menu_advance, 
									 size.width(), 
									 size.height()));
			submenu.add(0, 1023, 0, R.string.IDR_SETTING)
			       .setIcon(BitmapUtils.bitmapScale2(getApplication().getResources(), 
					                                  R.drawable.menu_advance));
			// The OPML export entries appear only for types 8 and 16.
			if(mType == 8 || mType == 16) {
		        submenu.add(0, 1025, 0, R.string.IDR_EXPORT_OPML)
		               .setIcon(BitmapUtils.bitmapScale2(getApplication().getResources(),
        	                                  R.drawable.menu_advance));
		        submenu.add(0, 7010, 0, R.string.IDR_EXPORT_ONLINE)
		               .setIcon(BitmapUtils.bitmapScale2(getApplication().getResources(),
                                                          R.drawable.menu_advance));

			}		
			submenu.add(0, 1024, 0, R.string.IDR_MANAGER_PASSWORD);
			submenu.add(0, 1030, 0, R.string.IDS_TASK_MANAGER);

			menu.add(0, 1029, 0, R.string.IDR_ABOUT)
			                                       .setIcon(BitmapUtils.bitmapScale2(getApplication().getResources(), 
					                                 				   				R.drawable.menu_about,
					                                 				   				size.width(), 
					                                 				   				size.height()));
			menu.add(0, 3004, 0, R.string.IDS_EXIT)
			                                       .setIcon(BitmapUtils.bitmapScale2(getApplication().getResources(), 
					                                 				   			R.drawable.menu_exit, 
					                                 				   			size.width(), 
					                                 				   			size.height()));
		
		return true;
	}
	/**
	 * Request codes 2010 and 2012 to 2018 are acted on only with RESULT_OK, while 1023, 2006 and
	 * 2021 read the returned extras for any result code. All of 2012 to 2018 go to the same
	 * add-channel handling.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case 2010:
			if(resultCode == RESULT_OK) 
				ActivityResult_ChannelProperties(data.getExtras());
			break;
		case 1023:
			ActivityResult_Setting(data.getExtras());
			break;
		case 2006:
			ActivityResult_TagManage(data.getExtras());
			break;
		case 2012:
			if(resultCode == RESULT_OK)
				ActivityResult_AddChannel(data.getExtras());
			break;
		case 2014:
			if(resultCode == RESULT_OK)
				ActivityResult_AddChannel(data.getExtras());
			break;
		case 2015:
			if(resultCode == RESULT_OK) 
				ActivityResult_AddChannel(data.getExtras());
			break;
		case 2016:
			if(resultCode == RESULT_OK)
				ActivityResult_AddChannel(data.getExtras());
			break;
		case 2017:
			if(resultCode == RESULT_OK)
				ActivityResult_AddChannel(data.getExtras());
			break;
		case 2018:
			if(resultCode == RESULT_OK)
				ActivityResult_AddChannel(data.getExtras());
			break;
		case 2021:
			ActivityResult_ViewChannel(data.getExtras());
			break;
			
		}
	}
	
	/**
	 * Settings are opened for a result so ActivityResult_Setting can broadcast what changed; the
	 * export screen is also opened for a result with this tab's type.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 1023:
			Intent i1 = new Intent(this, SettingActivity.class);
			startActivityForResult(i1, 1023);
			break;
			
		case 1024:
			Intent i2 = new Intent(this, PasswordActivity.class);
			startActivity(i2);
			break;
			
		case 1030:
			Intent task = new Intent(this, TaskReportActivity.class);
			startActivity(task);
			break;
			
		case 1029:
			Intent i3 = new Intent(this, AboutActivity.class);
			startActivity(i3);
			break;
			
		case 3004:
			showExitDialog();
			break;
			
		case 1025:
			Intent i_exp = new Intent(this, ExportToOpmlFileActivity.class);
			i_exp.putExtra("type", mType);
			startActivityForResult(i_exp, 1025);
			break;
			
		}
		
		// Returns false for every item, including the ones handled above.
		return false;
	}
	/**
	 * Back opens the exit dialog and the key is reported as handled; every other key goes to the
	 * base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
			showExitDialog();
		else
			result = super.onKeyDown(keyCode, event);
		
		return result;	
	}
	/**
	 * Handles the actions registered on mBaseReceiver after the base class has seen them. Visible
	 * work is done now, and hidden tabs are only marked for onResume.
	 */
	protected void processReceive(Context context, Intent intent) {
		super.processReceive(context, intent);
		
		String action = intent.getAction();
		if(action.equals("SyncNotify")) { 
			messageHandler_syncNotify(intent.getExtras());
		}
		else if(action.equals("DeleteNews")) {
			// The subclass decides what a news deletion means for its list.
			update();
		}
		else if(action.equals("Exit_talveTra")) {
			showExitDialog();
		}
		else if(action.equals("SaveFinished")) {	
			if(mLibraryDocAdapter != null) {
				((TabCommon) RegData.getInstance().getTabContext(128)).loadData();
			}
		}
		else if(action.equals("Channel_Refresh_Done")) {
			RssChannel channel = null;
			if(getParent() instanceof TabActivity) {
				String tag = ((TabActivity) getParent()).getTabHost().getCurrentTabTag();
				channel = (RssChannel) intent.getSerializableExtra("key_object");
				// The watch tab reloads at once when it is the visible tab and this activity is a
				// TabWatch. Any other type-32 tab is marked for reload on resume.
				if(tag.equals("WATCH") && this instanceof TabWatch) {
					/* force to load(refresh) the data */										
					loadData();						
					setDataChanged(false);
				}
				else {
					if (mType == 32)
						setDataChanged(true);
					
					/* dispose an event when channels are refresh. */
					if(channel.getType() == mType + 512) {
						// Channel types are this tab's type plus 512, so a type-8 tab accepts type
						// 520 channels; the adapter row is updated even if no repaint follows.
						mChannelAdapter.update(channel);
						
						// Without focus, the repaint is deferred to onResume through mDataUpdate.
						if(mIsFocus == false) {
							setDataUpdate(true);
							return;
						}
						
						/* refresh the list only when the channel is among the visible rows */
						ListView listView = (ListView) findViewById(R.id.Rss_ListView);
						boolean done = false;
						int first = listView.getFirstVisiblePosition();
						// Only a window of up to 8 rows from the first visible one is scanned. For
						// example, with first 10 and count 14 the scan covers positions 10 to 13,
						// and with count 30 it covers 10 to 17; UPDATE_LIST is sent only if the
						// channel's id is in that window.
						int last = (listView.getCount() >= (first + 8))
								 	? first + 8 : listView.getCount();
						for(int i = first; i < last; i++) {
							int tmpId = (int) listView.getItemIdAtPosition(i);
							if(channel.getId() == tmpId) {
								done = true;
								break;
							}
						}
						if(done)
							onMessageHandler.sendEmptyMessage(UPDATE_LIST);
					}
				}
            // Called on the received channel after it has been passed to the adapter.
            channel.clear();
			}
		}
		else if(action.equals("Save_News_Done")) {
			String tag = ((TabActivity) getParent()).getTabHost().getCurrentTabTag();
			if(tag.equals("LIBRARY") && this instanceof TabLibrary) {
				RssNews news = (RssNews) intent.getSerializableExtra("key_object");
				if(news != null && news.getId() != -1) {
					ArrayList<RssNews> list = new ArrayList<RssNews>();
					list.add(news);
					mLibraryDocAdapter.setItem(list, true);
					mLibraryDocAdapter.notifyDataSetChanged();
					
					setDataChanged(false);
				}
			}
			else if(mType == 128) {
				setDataChanged(true);
			}
		}
		else if(action.equals("SetTabDirty")) {
			int type = intent.getIntExtra("type", -1);
			if(type != -1) {
				if(type == mType)
					setDataChanged(true);
			}
		}
		else if (action.equals("NotifyDataSetChanged")) {
			if(mType != 128)
				mChannelAdapter.notifyDataSetChanged();
			else
				mLibraryDocAdapter.notifyDataSetChanged();
		}
		else if(action.equals("Channel_Refresh_Start")) {
			if(getParent() instanceof TabActivity) {
				String tag = ((TabActivity) getParent()).getTabHost().getCurrentTabTag();
				if(mType == 8 
				|| mType == 16
				|| mType == 32) {
					if(tag.equals(getTabTag(mType))) {
						RssChannel channel = (RssChannel) intent.getSerializableExtra("key_object");
						mChannelAdapter.update(channel);
						
						if(mIsFocus) {									
							ListView listView = (ListView) findViewById(R.id.Rss_ListView);
							boolean done = false;
							int first = listView.getFirstVisiblePosition();
							int last = (listView.getCount() >= (first + 8))
									 	? first + 8 : listView.getCount();
							for(int i = first; i < last; i++) {
								int tmpId = (int) listView.getItemIdAtPosition(i);
								if(channel.getId() == tmpId) {
									done = true;
									break;
								}
							}
							if(done)
								onMessageHandler.sendEmptyMessage(UPDATE_LIST);
						}
						else
							setDataUpdate(true);
					}
				}
			}
		}
	}

	/**
	 * If the channel's folder still equals the shown folder, the list is reloaded. Otherwise the
	 * channel has left this folder and its row is removed.
	 */
	private void ActivityResult_ChannelProperties(Bundle bundle) {
		Toast.makeText(this, 
				       getString(R.string.IDS_CHANNEL_UPDATE_SUCCESS) + " (" + bundle.getString("title") + ")",
				       Toast.LENGTH_LONG).show();
		
		// folder_id and channel_id come back from the properties screen started with request 2010.
		int modifyFolder = bundle.getInt("folder_id");
		int modifyId = bundle.getInt("channel_id");
		
		int folderId = mFolderId;
		if(folderId == modifyFolder) {
			loadData();
		}
		else {
			/* remove the modify channel from list */
			if(mType != 128) {
				mChannelAdapter.removeById(modifyId);
				mChannelAdapter.notifyDataSetChanged();
			}
			else {
				mLibraryDocAdapter.removeById(modifyId);
				mLibraryDocAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Shows a toast naming the new channel, or a default text when the title is null or empty. A
	 * channel of this tab's type reloads the list, and any other type is broadcast as SetTabDirty
	 * so its own tab reloads on resume.
	 */
	private void ActivityResult_AddChannel(Bundle bundle) {
		String message;
		String title = bundle.getString("title");
		
		if(title != null && title.length() != 0)
			message = getString(R.string.IDS_CHANNEL_INSERT_SUCCESS) + " (" + title + ")";
		else 
			message = getString(R.string.IDS_CHANNEL_ADD_DEFAULT_SUCCESS);
			
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		
		int type = bundle.getInt("type");
		if(type == mType) {
			ArrayList<Integer> folderIdlist = bundle.getIntegerArrayList("folder_id_list");		
			if(folderIdlist != null && folderIdlist.size() != 0) {
				loadFolder(false, true);
				// New folders change the spinner entries, so the shown folder resets to id 0, the
				// id loadFolder gives to its all entry.
				mFolderId = 0;	
			}
			loadData();
		}
		else {
			Intent intent = new Intent("SetTabDirty");
			intent.putExtra("type", type);
			sendBroadcast(intent);
		}
	}	
	/**
	 * Each setting change is broadcast, so every registered tab applies it rather than only this
	 * one.
	 */
	private void ActivityResult_Setting(Bundle bundle) {
		if(bundle.getBoolean("ChangeUseChannelImage") 
		|| bundle.getBoolean("ChangeListFontSize")) {                       
			Intent intent = new Intent("NotifyDataSetChanged");                        
			sendBroadcast(intent);   
		}                       
		if(bundle.getBoolean("ChangeUseTab")) {                     
			Intent intent = new Intent("UseTabChange");                       
			sendBroadcast(intent);    
			
			Intent func_intent = new Intent("ShowFunctionBar");
			sendBroadcast(func_intent);
		}	
		if(bundle.getBoolean("ChangeDisplayStyle")) {
			Intent intent = new Intent("DisplayStyleChange");
			sendBroadcast(intent);
		}
	}
	/**
	 * Rebuilds the spinner after tag edits and selects index 0. In search mode, the folder id is
	 * also set to the first entry's id and the list reloaded.
	 */
	protected void ActivityResult_TagManage(Bundle bundle) {
		if(bundle.getBoolean("ModifyTag")) {
			loadFolder(false, true);
			autoSelectFolder();
			if(mMode == MD_SEARCH) {
				mFolderId = (int) mFolderAdapter.getItemId(0);
				loadData();
			}
		}
	}
	/**
	 * After the channel viewer closes, the read counts of changed channels are refreshed in the
	 * background. An explicit id list wins, otherwise only the single channel_id is updated.
	 */
	protected void ActivityResult_ViewChannel(Bundle bundle) {
		/* update the channel list */
		if(bundle.getBoolean("ModifyChannel")) {
			ArrayList<Integer> updateIdList;
			if(bundle.containsKey("channel_id_list")) {
				/* the modify channel list */
				updateIdList = bundle.getIntegerArrayList("channel_id_list");
			}
			else {
				/* modify the current channel only */
				updateIdList = new ArrayList<Integer>();
				updateIdList.add(bundle.getInt("channel_id"));
			}

			// The task reads the listed channels of folder mFolderId for this type; its finish
			// callback posts UPDATE_LIST_STATUS so the merge runs on the handler's thread.
			UpdateChannelTaskItem task; 
			task=new UpdateChannelTaskItem("Update Channel Task", 80, 0);
			task.setTargetType(mType);
			RssFolder folder=new RssFolder();
			folder.setId(mFolderId);
			task.setItem(folder);
			task.setUpdateList(updateIdList);
			task.setNotification(new BackgroundTaskItem.BackgroundTaskNotification() {
				@Override
				public void onStartNotify(RssCommon obj) {
					
				}
				@Override
				public void onPeriodNotify(RssCommon obj) {
					
				}
				@Override
				public void onFinishNotify(RssCommon obj) {
					final RssFolder folder = (RssFolder) obj;
					
					Message uiMsg;
					uiMsg=new Message();
					uiMsg.what=UPDATE_LIST_STATUS;
					uiMsg.obj=folder;
					onMessageHandler.sendMessage(uiMsg);
				}
			});
			task.startProcess();		
			// System.gc only requests a collection.
			System.gc();
		}

		// Message 1012 goes to the watch tab's own handler, and only when that tab is registered.
		if(bundle.getBoolean("ModifyWatch")) {
			TabWatch watch = (TabWatch) RegData.getInstance().getTabContext(32);
			if(watch != null) {
				watch.onMessageHandler.sendEmptyMessage(1012);
			}
		}
	}
	
	protected int getMode() {
		return mMode;
	}
	/**
	 * Only changes the field; onCreate reads it, so a subclass must call this first.
	 */
	public void setType(int type) {
		if(mType != type)
			mType = type;
	}	
	protected void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		((ListView) findViewById(R.id.Rss_ListView)).setOnItemLongClickListener(listener);
	}
	protected void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		((ListView) findViewById(R.id.Rss_ListView)).setOnItemClickListener(listener);
	}
	protected boolean isDataChanged() {
		return mDataChanged;
	}
	protected void setDataChanged(boolean value) {
		mDataChanged = value;
	}
	protected boolean isDataUpdate() {
		return mDataUpdate;
	}
	protected void setDataUpdate(boolean value) {
		mDataUpdate = value;
	}
	
	protected void closeProgressDialog() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	/**
	 * Any type other than the five mapped ones returns the empty string.
	 */
	protected String getTabTag(int type) {
		String tag = "";
		switch(type) {
		case 8: tag = "RSS"; 				break;
		case 16: tag = "PODCAST"; 			break;
		case 32: tag = "WATCH"; 			break;
		case 64: tag = "PLAYLIST"; 			break;
		case 128: tag = "LIBRARY"; 			break;
		}
		
		return tag;
	}
	
	/**
	 * Switches the toolbar between the folder row and the search box. The mode button shows the
	 * icon of the mode a click would switch to.
	 */
	private void changeToolbarMode() {
	    Rect size = RegData.getInstance().getLargeButtonIconSize(this);
	    
		ImageButton button = (ImageButton) findViewById(R.id.Rss_Button_Mode);
		LinearLayout layout_tag = (LinearLayout) findViewById(R.id.Layout_Tag);
		LinearLayout layout_search = (LinearLayout) findViewById(R.id.Layout_Search);
		if(mMode == MD_GROUP) {
			layout_tag.setVisibility(View.VISIBLE);
			layout_search.setVisibility(View.GONE);
			Bitmap bitmapSearch = BitmapUtils.bitmapScale1(getApplication().getResources(), 
					R.drawable.toolbar_search, 
					size.width(), 
					size.height());
			button.setImageBitmap(bitmapSearch);
		}
		else {
			layout_tag.setVisibility(View.GONE);
			layout_search.setVisibility(View.VISIBLE);
			
			AutoCompleteTextView auto_edit_text = (AutoCompleteTextView) findViewById(R.id.Rss_EditText_Search);
			auto_edit_text.requestFocus();
			
			
			// Search suggestions are loaded only if the history database opens, and it is closed
			// before the adapter is built. A null array leaves the previous suggestions in place.
			SearchTextDB helper = new SearchTextDB();
			if(helper.open()) {
				String[] arraySearchText = helper.loadSearchTexts();
				helper.close();
				if(arraySearchText != null) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
																			android.R.layout.simple_dropdown_item_1line, 
																			arraySearchText);
					auto_edit_text.setAdapter(adapter);
				}
			}
			
			Bitmap bitmapTag = BitmapUtils.bitmapScale1(getApplication().getResources(), 
					 R.drawable.toolbar_tag_unchanged, 
					 size.width(), 
					 size.height());
			button.setImageBitmap(bitmapTag);
		}
	}
	
	private void changeExtToolbar() {
	}
		
	/**
	 * The divider always follows the display style, but the background image is applied only on OS
	 * versions below 1.6 or with the fill style.
	 */
	public void changeDisplayStyle() {
		ListView listView = (ListView) this.findViewById(R.id.Rss_ListView);
		/* set the display style */
		Drawable divider = DisplayStyle.getDividerDrawable(this);				
		listView.setDivider(divider);
		
		if(RssUtils.getOsVersion() < 1.6 || DisplayStyle.isFill()) {
			 if(RegData.getInstance().getDisplayStyle() == 0) 
				listView.setBackgroundDrawable(null);
			else {
				listView.setBackgroundResource(DisplayStyle.getBackgroundResource());
				// A zero cache colour hint is transparent, so the list does not paint a solid
				// colour over the background image while scrolling.
				listView.setCacheColorHint(0); //0x00000000
			}
		}
		else
			listView.setBackgroundDrawable(null);
	}
	
	protected void loadData() {
		loadData(null);
	}
	
	/**
	 * @param keyword keyword for search
	 */
	protected void loadData(String keyword) {	
		// Drops any 1022 result still queued from an earlier load, so it is not applied over the
		// load starting here.
		onMessageHandler.removeMessages(1022);
		// A blank keyword ends search mode but keeps mSearchText; a non-blank one is stored for
		// doSort to reuse.
		if(keyword == null || keyword.trim().length() == 0)
			mSearch = false;
		else {
			mSearch = true;
			mSearchText=keyword;
		}
		loadChannel(keyword, mNotifyDataSetChanged);
		if(mNotifyDataSetChanged == false)
			mNotifyDataSetChanged = true;
	}
	/**
	 * Reads this type's folders through the service agent, then inserts extra entries at index 0.
	 * For a type-8 tab with folders the list becomes all (0), favourites (-2), today's news (-3),
	 * then the folders. For type 64 with no folders only favourites is left, because the all entry
	 * needs more than one record.
	 */
	private void loadFolder(boolean hasTask, boolean updateSpinner) {
		RssFolder folder = new RssFolder();
		ServiceAgent.getInstance().takeService(mType).readFoldersAction(folder, hasTask, false);
		mFolderAdapter.load(folder);
		if(mType == 8
				|| mType == 16
				|| mType == 32)
			mFolderAdapter.insertItem(0, -3, getString(R.string.IDS_TODAYS_NEWS));
		mFolderAdapter.insertItem(0, -2, getString(R.string.IDS_FAVORITE));
		if(mFolderAdapter.getRecCount() > 1) 
			mFolderAdapter.insertItem(0, 0, getString(R.string.IDS_ALL));
		
		// Only callers that run after onCreate ask for the spinner's adapter to be set again.
		if(updateSpinner)
			((Spinner) findViewById(R.id.Rss_Spinner_Folder))	
			                  .setAdapter(mFolderAdapter.getAdapterForSpinner());		
	}
	/**
	 * Empties the list and repaints it before starting a LazyLoadChannelTaskItem for mFolderId,
	 * the keyword and this type. The result comes back as message 1022.
	 */
	private void loadChannel(String keyword, boolean notify) {
		if(mType != 128) {
			mChannelAdapter.clear(-2);
			mChannelAdapter.notifyDataSetChanged();
		}
		else {
			mLibraryDocAdapter.clear(-2);
			mLibraryDocAdapter.notifyDataSetChanged();
		}
			
		// Blocks the calling thread for 100 ms before the new task is started.
		try { Thread.sleep(100); } catch (InterruptedException e) {}
		RssFolder folder=new RssFolder();
		folder.setId(mFolderId);
		if (task != null) {
			if (task.getProcessStatus() == 264
					|| task.getProcessStatus() == 273) {
				task = null;
			}
		}
		// The field always ends up holding the new task, whatever the status of the previous one.
		task=new LazyLoadChannelTaskItem("Lazy Load Channel Task", 80, 0);
		task.setItem(folder);
		task.setSearchString(keyword);
		task.setTargetType(mType);
		task.setNotification(new BackgroundTaskItem.BackgroundTaskNotification() {
			@Override
			public void onStartNotify(RssCommon obj) {
				
			}
			@Override
			public void onPeriodNotify(RssCommon obj) {
				
			}
			@Override
			public void onFinishNotify(RssCommon obj) {
				// The finish callback only posts the folder, so the adapter is loaded by the
				// handler's case 1022.
				Message uiMsg = onMessageHandler.obtainMessage(1022, obj);
				onMessageHandler.sendMessage(uiMsg);
			}
		});
		task.startProcess();
	}

	private void showFunctionBar() {
		boolean show = false;
		// The bar shows only when the tab setting is on and orientation is 2, the landscape value
		// of Configuration.
		if(!RegData.getInstance().getUseTab())
			show = false;
		else 		
			show = getResources().getConfiguration().orientation == 2;
		
		LinearLayout function = (LinearLayout) findViewById(R.id.Layout_Function);
		LinearLayout function_space = (LinearLayout) findViewById(R.id.Layout_Function_Space);
		if(show) {
			function.setVisibility(View.VISIBLE);
			function_space.setVisibility(View.VISIBLE);
		}
		else {
			function.setVisibility(View.GONE);
			function_space.setVisibility(View.GONE);
		}		
	}
	/**
	 * Selecting index 0 picks the first spinner entry, which is the all entry whenever loadFolder
	 * inserted one.
	 */
	private void autoSelectFolder() {
		Spinner spinner = (Spinner) findViewById(R.id.Rss_Spinner_Folder);
		spinner.setSelection(0);
	}
	
	private void doSort() {
		// The click lock is released right after show returns, since the dialog does not block. It
		// only stops a second trigger during this call.
		if(isBtnClicked()==false) {
			setBtnClicked();
			
			try {
				int sortType=RegData.getInstance().getChannelSortType(mType);
				
				new AlertDialog.Builder(this)
				.setTitle(R.string.IDS_SORT_TYPE2)
				.setSingleChoiceItems(R.array.IDR_CHANNEL_SORT, sortType, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// The chosen row index is stored as this type's sort type, and the reload
						// keeps the keyword when a search is active.
						RegData.getInstance().setChannelSortType(mType, (byte)whichButton);
						
						if(mSearch)
							loadData(mSearchText);
						else
							loadData();
					}
				})
				.show();	
			}
			catch(Exception e) { }					
			
			releaseBtnClicked();
		}
	}
	/**
	 * Opens a progress dialog that cannot be cancelled, with a maximum of 100. It then runs the
	 * reorganize on a new thread that is given onMessageHandler, whose cases 1027, 1028 and 1031
	 * drive the dialog.
	 */
	private void DBReorganize() {
		mProgressDialog = new ProgressDialog(TabCommon.this);
		mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
		mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_DB_REORGANIZE));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(0);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		Thread thread = new Thread () { public void run() {
			DBAgent.getInstance().reorganize(onMessageHandler);
		}};
		thread.start();
	}
	private void showAutoDBReorganizeDialog() {
		// When RegData asks for a reorganize this time, it starts without asking. Otherwise "no"
		// exits without reorganizing.
		if (RegData.getInstance().isDBReorganizeThisTime()) {
			/* compulsive to do db reorganize */
			DBReorganize();
		}
		else {
			new AlertDialog.Builder(this)
			.setTitle(R.string.IDS_AUTO_DB_REORGANIZE_CONFIRM)
			.setPositiveButton(R.string.IDS_YES, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					DBReorganize();
				}
			})
			.setNegativeButton(R.string.IDS_NO, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					exit();
				}
			})
			.show();
		}
	}
	/**
	 * Asks whether to cancel running downloads before leaving. With a reorganize frequency of 1,
	 * the downloads are cancelled and the reorganize dialog opens without asking.
	 */
	private void showDownloadExistDialog() {
		if (RegData.getInstance().getAutoDBReorganizeFrequency() == 1) {
			/* no need to ask 'YES' or 'NO' */
			DownloadManager.getInstance().cancelDownload();
			showAutoDBReorganizeDialog();
			return;
		}
		
		/* notification dialog */
		new AlertDialog.Builder(this)
		.setTitle(R.string.IDS_DLG_FILE_HAS_DOWNLOAD)
		.setMessage(R.string.IDS_DLG_FILE_ASK_CANCEL_DOWNLOAD)
		.setPositiveButton(R.string.IDS_YES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				DownloadManager.getInstance().cancelDownload();
				// Reorganize when forced or when the use count is a multiple of the frequency; for
				// example, count 20 with frequency 5 gives 0 and opens the dialog. "No" closes the
				// question and the app keeps running.
				if (RegData.getInstance().isDBReorganizeThisTime() 
						|| (RegData.getInstance().getUseCount() % RegData.getInstance().getAutoDBReorganizeFrequency() == 0)) {
					showAutoDBReorganizeDialog();
				}
				else {
					exit();
				}
			}
		})
		.setNegativeButton(R.string.IDS_NO, null)
		.show();
	}
	/**
	 * Shown for the back key, the exit menu item and the exit broadcast; "cancel" leaves
	 * everything as it is.
	 */
	private void showExitDialog() {
		/* notification dialog */
		new AlertDialog.Builder(this).setTitle(R.string.IDS_EXIT_CONFIRM)
		                 .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
		                	 	public void onClick(DialogInterface dialog, int whichButton) {
		                	 		if (DownloadManager.getInstance().hasDownload()) {
		                	 			showDownloadExistDialog();
		                	 		}
		                	 		else {
		                	 			/* mark as non-syncable */
		                	 			RegData.getInstance().setSyncable(false);
		                	 			// Sync is turned off before the reorganize check. A use
		                	 			// count of 0 never triggers the periodic reorganize, even
		                	 			// though 0 modulo any frequency is 0.
		                	 			int userCount = RegData.getInstance().getUseCount();		                	 			
		                	 			if (RegData.getInstance().isDBReorganizeThisTime() || (userCount != 0 && userCount % RegData.getInstance().getAutoDBReorganizeFrequency() == 0)) {
		                	 				showAutoDBReorganizeDialog();
		                	 			}
		                	 			else {
		                	 				exit();
		                	 			}
		                	 		}
		                	 	}
		                 	})
		                 .setNegativeButton(R.string.IDS_CANCEL, null)
		                 .show();
	}
	/**
	 * Builds the same temp path as onCreate and deletes status.syn if present. Any exception is
	 * swallowed so exit continues.
	 */
	private void deleteSyncStatusFile() {
		try {
			String path = RegData.getInstance().getBasePath() + File.separator 
			            + MD5Utils.ConvertToMD5("Temp") + "/status.syn";
			File file = new File(path);
			if(file.exists())
				file.delete();
		}
		catch(Exception e) { }
	}
	/**
	 * Clears the status file, online cookies and update flag, then releases the database agent and
	 * shuts down and releases the task agent, and only then finishes the activity.
	 */
	public void exit() {		
		deleteSyncStatusFile();

		RegData.getInstance().SetOnlineCookies(null);
		RegData.getInstance().setUpdate(false);		
		
		DBAgent.getInstance().release();
		MyTaskAgent.getInstance().shutdownTaskAgent();
		MyTaskAgent.release();
		finish();
	}
	/**
	 * Called when a DeleteNews broadcast arrives; each tab type supplies its own refresh.
	 */
	public abstract void update();
	
	
	
	/**
	 * After a sync, the spinner is rebuilt and search mode is left. The visible tab reloads now,
	 * and a hidden one is marked for reload on resume.
	 */
	private void messageHandler_syncNotify(Bundle bundle) {
		/* update the folder */
		loadFolder(false, true);
		
		if (mMode == MD_SEARCH) {
			mMode = MD_GROUP;
			changeToolbarMode();
		}
		
		String tag = ((TabActivity) getParent()).getTabHost().getCurrentTabTag();
		if (tag.equals(getTabTag(mType))) {
			/* update the channel unread number */
			this.loadData();
		}
		else {
			setDataChanged(true);
		}
	}
	
	private AdapterView.OnItemClickListener onListViewItemClick() {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows with a negative id do nothing.
				if(id >= 0) {
					Bundle bundle = new Bundle();
					bundle.putInt("type", mType);
					bundle.putInt("channel_id", (int) id);
					
					ArrayList<Integer> idlist = new ArrayList<Integer>();
					ArrayList<String> titlelist = new ArrayList<String>();
					ArrayList<Integer> readcountlist = new ArrayList<Integer>();
					ArrayList<Integer> totalcountlist = new ArrayList<Integer>();
					ArrayList<Integer> favoritelist = new ArrayList<Integer>();
					ArrayList<String> xmlURList = new ArrayList<String>();
					
					// Builds six parallel lists in adapter order, so index i of each list
					// describes the same channel; the channel screen receives them with the
					// clicked id.
					for(RssCommon common: mChannelAdapter.getItems()) {
						RssChannel channel = (RssChannel) common;
					    
						idlist.add(channel.getId());
						titlelist.add(channel.getTitle());
						readcountlist.add(channel.getReadCount());
						totalcountlist.add(channel.getTotalCount());
						favoritelist.add(channel.getFavorites());
						xmlURList.add(channel.getXmlURL());
					}
					
					bundle.putIntegerArrayList("channel_id_list", idlist);
					bundle.putStringArrayList("channel_title_list", titlelist);
					bundle.putIntegerArrayList("channel_read_count_list", readcountlist);
					bundle.putIntegerArrayList("channel_total_count_list", totalcountlist);
					bundle.putIntegerArrayList("channel_favorite_list", favoritelist);
					bundle.putStringArrayList("channel_xmlURL", xmlURList);

					Intent intent = new Intent(TabCommon.this, RssChannelActivity.class);
					intent.putExtras(bundle);
					// The result comes back under 2021 to ActivityResult_ViewChannel.
					startActivityForResult(intent, 2021);
                  }
		     }
		};//end onItemClick new
	}
	
	/**
	 * Opens a list of the configured data types, and the chosen row index is broadcast as the
	 * TabChange position.
	 */
	private View.OnClickListener OnBtnTabClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if (isBtnClicked() == false) {
					setBtnClicked();
					
					new AlertDialog.Builder(TabCommon.this)
					               .setTitle(getResources().getString(R.string.IDS_DATA_TYPE))
					               .setAdapter(new DataTypeAdapter(),
							                   new DialogInterface.OnClickListener() {			
							                       public void onClick(DialogInterface dialog, int which) {
							                           dialog.dismiss();
							                           Intent intent = new Intent("TabChange");
							                           intent.putExtra("position", which);
							                           sendBroadcast(intent);
							                       }
					               })
					               .show();

					releaseBtnClicked();
				}
			}
		};
	}
	/**
	 * Rows for the data type chooser. The row count comes from RegData.getTabCount, and row types
	 * from the list read once when the adapter is constructed.
	 */
	class DataTypeAdapter extends BaseAdapter {
		ArrayList<Integer> mTabType = null;
		
		DataTypeAdapter() {
			mTabType = RegData.getTabType();
		}
		
		@Override
		public int getCount() {
			return RegData.getTabCount();
		}
		@Override
		public Object getItem(int position) {
			// The dialog's click handler uses only the row index, so item and id are not provided.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * Inflates a row once and keeps its views in a DataTypeViewHolder stored as the view tag;
		 * a recycled view reuses that holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			DataTypeViewHolder viewholder = null;			
			/* viewholder */ 
			if(convertView == null) {
				view = getLayoutInflater().inflate(R.layout.datatype_list_item, null);				
				viewholder = new DataTypeViewHolder();
				
				viewholder.icon = (ImageView) view.findViewById(R.id.icon);
				viewholder.checkedTextView = (CheckedTextView) view.findViewById(R.id.title);
				viewholder.checkedTextView.setTextAppearance(TabCommon.this, R.style.largerTitleText);
                viewholder.checkedTextView.setTextColor(Color.BLACK);
				
				view.setTag(viewholder);
			}
			else {
				view = convertView;
				viewholder = (DataTypeViewHolder) convertView.getTag();
			}	
			
			/* prepare the content resource */
			int iconRes = 0;
			int stringRes = 0;
			// Maps the row's type to the selected-style icon and title used elsewhere in this
			// class.
			int type = mTabType.get(position);
			switch(type) {
			case 8: iconRes = R.drawable.rss_selected; stringRes = R.string.IDS_RSS_TITLE; break;
			case 16: iconRes = R.drawable.podcast_selected; stringRes = R.string.IDS_PODCAST_TITLE; break;
			case 32: iconRes = R.drawable.watch_selected; stringRes = R.string.IDS_WATCH_TITLE; break;
			case 64: iconRes = R.drawable.playlist_selected; stringRes = R.string.IDS_PLAYLIST_TITLE; break;
			case 128: iconRes = R.drawable.library_selected; stringRes = R.string.IDS_LIBRARY_TITLE; break;
			}
			
			Rect rect = RegData.getInstance().getLargeButtonIconSize(TabCommon.this);
			// The icon is decoded at full size, then scaled to the large button size.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconRes);
			bitmap = BitmapUtils.bitmapScale1(bitmap, rect.width(), rect.height());
			
			/* setup the Button's property */
			viewholder.icon.setImageBitmap(bitmap);
			// The row of the current data type is checked; the comparison with the list value
			// unboxes it, so the two are compared as numbers.
			viewholder.checkedTextView.setText(getResources().getString(stringRes));
			/* setup the status of the CheckedTextView */
			if(RegData.getInstance().getCurrentDataType() == (Integer) mTabType.get(position))
				viewholder.checkedTextView.setChecked(true);
			else
				viewholder.checkedTextView.setChecked(false);
			
			return view;
		}	
	}
	/**
	 * Holds the two views of one chooser row so getView can skip findViewById on reuse.
	 */
	class DataTypeViewHolder {
		public ImageView icon;
		public CheckedTextView checkedTextView;
	}
	
	private View.OnClickListener OnBtnModeClick() {
		return new View.OnClickListener() {		
			public void onClick(View v) {
				if(isBtnClicked() == false) {
					setBtnClicked();
					
                    // Entering search mode only changes the toolbar. Leaving it reloads without a
                    // keyword, but only if a search was active.
                    if(mMode == MD_GROUP)
                        mMode = MD_SEARCH;
                    else {
						mMode = MD_GROUP;
						if(mSearch == true) 
							loadData();
					}								
					
					changeToolbarMode();
					releaseBtnClicked();
				}
			}
		};
	}
	private View.OnClickListener OnBtnSearchClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(isBtnClicked() == false) {
					setBtnClicked();
					
					AutoCompleteTextView auto_edit_text = (AutoCompleteTextView) findViewById(R.id.Rss_EditText_Search);
					// The trimmed text goes to loadData, so an empty box ends search mode and
					// lists everything again.
					String search = auto_edit_text.getText().toString().trim();	
					loadData(search);
					// Only a non-empty search is added to the history, and the suggestions are
					// rebuilt from the updated history.
					if(search.length() != 0) {
						SearchTextDB helper = new SearchTextDB();
						if(helper.open()) {
							helper.addAndUpdateSearchText(search);
							String[] arraySearchText = helper.loadSearchTexts();
							helper.close();
							if(arraySearchText != null) {
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(
										TabCommon.this, 
										android.R.layout.simple_dropdown_item_1line, 
										arraySearchText);
								auto_edit_text.setAdapter(adapter);
							}
						}
					}

					releaseBtnClicked();
				}
			}
		};
	}
	/**
	 * Uses the same sort dialog as the SortType broadcast.
	 */
	private View.OnClickListener OnBtnSortClick() {
		return new View.OnClickListener() {			
			public void onClick(View v) {
				doSort();
			}
		};
	}
	private AdapterView.OnItemSelectedListener OnSpinnerItemSelectedListener() {
		return new AdapterView.OnItemSelectedListener() {			
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position is mapped to a folder id through the folder adapter; for
				// example, position 0 in a list starting with the all entry gives id 0. The
				// adapter also records the id before the reload.
				mFolderId = (int) mFolderAdapter.getItemId(position);
				mFolderAdapter.setId(mFolderId);
				loadData();
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		};
	}
	/**
	 * Reopens the repaint gate; the handler posts it 300 ms after each throttled repaint.
	 */
	protected Runnable updateUnlocker = new Runnable() {
		public void run() {
			if(!mUpdatableFlag) {
				mUpdatableFlag = true;
			} 
		}
	};
}
