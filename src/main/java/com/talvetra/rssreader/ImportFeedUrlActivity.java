/*
 * Runs a two-step screen that adds a feed by URL. Step one downloads the URL and parses it into an
 * RssChannel. Step two lets the user name the channel, pick RSS or podcast tag folders and save
 * it. The OK button drives both steps: MyHttpClient's completion message reaches onMessageHandler,
 * which starts a worker thread that rejects OPML or parses the file, then posts code 3003 back. A
 * parse that yields a titled channel sets mStep to STEP_2, and changeVisibility swaps the widgets.
 * Saving runs on another worker thread that uses mHandler to show and close the progress dialog,
 * then sets the result and finishes.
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
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskitem.bgTask.ChannelRefreshTaskItem;
import com.talvetra.rssreader.library.adapter.FolderAdapter;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.network.MyHttpClient;
import com.talvetra.rssreader.library.network.UpdaterCheck;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.MD5Utils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.view.TagListView;

import java.io.File;
import java.util.ArrayList;

public class ImportFeedUrlActivity extends BaseActivity {
	
	/**
	 * Request code for the external barcode-scan activity; onActivityResult only reads results
	 * that carry this code.
	 */
	private static final int ID_BARCODE = 6;

	private EditText mEditTextURL = null;
	private Button mBtnOk = null;
	private Button mBtnCancel = null;
	private TagListView mListViewRss = null;
	private TagListView mListViewPodcast = null;
	private RadioButton rbRss = null;
	private RadioButton rbPodcast = null;
	private CheckBox checkBox = null;
	
	private TextView mTextViewStatus = null;
	private ImageButton mbtnBarcode = null;
	
	private final int STEP_1 = 1;
	private final int STEP_2 = 2;
	/**
	 * Passed to processFailed for parse failures; it shares the feed-URL failure message with HTTP
	 * 404 and -1.
	 */
	private final int PARSEDATA_ERROR = 1;
	/**
	 * STEP_1 while the URL is being entered, STEP_2 while the parsed channel is named and filed;
	 * OK, Cancel and changeVisibility all branch on it.
	 */
	private int mStep = STEP_1;
	
	/**
	 * Filled by the parse thread in step one and saved in step two; returning to STEP_1 clears it
	 * and sets it to null.
	 */
	private RssChannel mChannel = null;
	
	/**
	 * Opened by getFeed or the PROCESSING message and closed through closeProgressDialog, which
	 * nulls it so null means no dialog is tracked.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Kept between steps because its downloaded content file is parsed after the download; getFeed
	 * reuses it when it is not null, and cancel or failure deletes the file and drops it.
	 */
	private MyHttpClient mHttpClient = null;
	
	/**
	 * The launching intent, reused as the result intent so the save paths add their extras to it.
	 */
	private Intent mIntent = null;
	/**
	 * Set from the download's "AUTH_Insert" flag; when true, Cancel deletes the auth entry stored
	 * under mURL.
	 */
	private boolean inputAuthInfo = false;
	protected Service service = null;

	/**
	 * Message codes for mHandler, posted from the save thread; mHandler is created along with the
	 * activity, so it handles them on the main thread.
	 */
	private static final int PROCESSING = 1000;
	private static final int DUPLICATE = 1001;
	private static final int PROCESS_DOWN = 1002;
	private String mURL = null;
	private EditText mEditTextTitle = null;
	private TextView mTitleLTextView = null;
	private TextView mURLTextView = null;
	
	/**
	 * 条码扫描
	 */
	private View.OnClickListener OnBtnBarcodeClick() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					// The scan is requested by action name only; if no app handles it,
					// startActivityForResult throws, the exception is swallowed and the click does
					// nothing.
					startActivityForResult(intent, ID_BARCODE);
				}catch(Exception e) {
					
				}
			}
			
		};	
	}
	
	/**
	 * 取消
	 * @return
	 */
	private View.OnClickListener OnCancelClick() {
		return new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// BaseActivity guard that ignores a second click while one is being handled; it is
				// released at the end of the handler.
				if(isBtnClicked())
					return;
				setBtnClicked();
				// Drops the downloaded file and the client so that a later getFeed creates a fresh
				// MyHttpClient.
				if(mHttpClient != null) {
					mHttpClient.deleteContentFile();
					mHttpClient = null;
				}
				// Auth info stored during the download is addressed by the URL tag with id -1;
				// deleting it keeps a cancelled import from leaving that entry behind.
				if(inputAuthInfo) {
					AuthInfo authInfo = new AuthInfo();
					authInfo.setTag(mURL);
					authInfo.setId(-1);
					AuthManager.getInstance().deleteSingleAuthInfoAction(authInfo);
				}

				switch(mStep) {
				case STEP_1:
					setResult(RESULT_CANCELED, mIntent);
					finish();
					break;
				// Going back from step 2 returns to URL entry; changeVisibility discards mChannel,
				// so the next OK downloads again.
				case STEP_2:
					mStep = STEP_1;
					changeVisibility();
					break;
				}
				releaseBtnClicked();
			}
		};
	}
	
	/**
	 * 确认
	 * @return
	 */
	private View.OnClickListener OnOkClick() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isBtnClicked())
					return;
				setBtnClicked();
				String title_str = null;
				switch(mStep) {
				case STEP_1:
					// The trimmed URL is kept in mURL for the download, the parsed channel's XML
					// URL and the auth info tag.
					mURL = mEditTextURL.getText().toString().trim();
					if(mURL.length() == 0)
						new AlertDialog.Builder(ImportFeedUrlActivity.this)
						.setTitle(R.string.IDS_DLG_INPUT_CHANNEL_URL)
						.setPositiveButton(R.string.IDS_OK, null)
						.show();
					else {
						// When the confirm setting is on and isWifiConnect reports
						// ID_NETWORK_OTHER, the user must confirm before getFeed runs; otherwise
						// the download starts at once.
						if(RegData.getInstance().getConnectNetworkConfirm() && NetworkUtils.isWifiConnect(ImportFeedUrlActivity.this) == Attribute.ID_NETWORK_OTHER)
							showConnectNetworkConfirm();
						else
							getFeed();
					}
					break;
				case STEP_2:
					title_str = mEditTextTitle.getText().toString().trim();
					if(title_str.length() == 0) {
						new AlertDialog.Builder(ImportFeedUrlActivity.this)
						.setTitle(R.string.IDS_DLG_CHANNEL_PROPERTIES_INPUT_NAME)
						.setPositiveButton(R.string.IDS_OK, null)
						.show();
					}else {
						// The edited title is written back before saving, and the folder path
						// below is derived from it.
						mChannel.setTitle(title_str);
						final FolderAdapter folderAdapter;
						// Tags come from the list that matches the checked radio button, so the
						// saved mappings follow the chosen type.
						if(rbRss.isChecked())
							folderAdapter = mListViewRss.getAdapter();
						else
							folderAdapter = mListViewPodcast.getAdapter();
						
						// At least one tag folder must be checked; changeVisibility pre-checks
						// position 0 of each list when step 2 opens.
						if(folderAdapter.getCheckdCount() == 0) {
							new AlertDialog.Builder(ImportFeedUrlActivity.this)
							.setTitle(R.string.IDS_DLG_IMPORT_FEEDURL_TAG_EMPTY)
							.setPositiveButton(R.string.IDS_OK, null)
							.show();
						}else {
							// Saving runs off the main thread; the progress dialog is driven
							// through mHandler messages instead of being touched here.
							new Thread() {
								public void run() {
									mHandler.sendEmptyMessage(PROCESSING);
								
									// Gives this worker thread a Looper so a Handler can be
									// created on it; loop() is never called.
									Looper.prepare();
									int targetType = 0;
									// The file path is the MD5 of the title after
									// makeFolderNameValid, so two channels whose cleaned titles
									// match get the same path.
									String name = FileUtils.makeFolderNameValid(mChannel.getTitle());
									mChannel.setFilePath(MD5Utils.ConvertToMD5(name));
									if(rbRss.isChecked())
										targetType = 8;
									else
										targetType = 16;
									// The stored type is the target type with bit 512 set: RSS
									// gives 8|512 = 520 and podcast gives 16|512 = 528, the values
									// changeVisibility tests for.
									mChannel.setType(targetType|512);
									service = ServiceAgent.getInstance().takeService(targetType);
									int code = service.addChannelAction(mChannel);
									// Code 101 takes the branch that completes the import, 131 is
									// handled as a duplicate, and any other code sets
									// RESULT_CANCELED.
									if(code == 101) {
										AuthInfo authInfo = new AuthInfo();
										authInfo.setTag(mChannel.getXmlURL());
										authInfo.setId(-1);
										// If auth info was stored under the feed URL, it is
										// reloaded and rebound to the new channel's id, type and
										// title, with id set back to -1 before the update.
										if(AuthManager.getInstance().loadSingleAuthInfoAction(authInfo)) {
											authInfo.setId(-1);
											authInfo.setChannelId(mChannel.getId());
											authInfo.setChannelType(mChannel.getType());
											authInfo.setChannelTitle(mChannel.getTitle());
											AuthManager.getInstance().updateSingleAuthInfoAction(authInfo);
										}
										// The checked folder ids are read again for the result
										// extras, so the mappings and the result come from the
										// same adapter state.
										ArrayList<Integer> ids = folderAdapter.getCheckedIdArrayList();			
										service.insertTagMappingAction(ids, mChannel);
										if(checkBox.isChecked()) {
											// With auto-refresh checked, a refresh task starts for
											// the new channel and a notification is posted that
											// opens TaskReportActivity on tab 0.
											ChannelRefreshTaskItem taskItem = new ChannelRefreshTaskItem("Channel Refresh", 80, 0);
											taskItem.setContext(ImportFeedUrlActivity.this);
											taskItem.setItem(mChannel);
											taskItem.setBroadcast(true);
											taskItem.setTargetType(targetType);
											taskItem.startProcess();
											Intent intent = new Intent(ImportFeedUrlActivity.this, TaskReportActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.putExtra("Tab_Focus", 0);
											// The notification uses the fixed id 4660, so a later
											// notify with that id replaces it.
											PendingIntent pt = PendingIntent.getActivity(ImportFeedUrlActivity.this, 0, intent, 0);
									    	
									    	Notification notification = new Notification();
									    	notification.icon = R.drawable.notification_anim;
									    	notification.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
									    	notification.defaults = Notification.DEFAULT_SOUND;
									    	
									    	notification.setLatestEventInfo(ImportFeedUrlActivity.this, getString(R.string.IDS_TASK_NOTIFY_TITLE), getString(R.string.IDS_TASK_NOTIFY_MSG), pt);
							     	        
									    	NotificationManager manager = (NotificationManager)ImportFeedUrlActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
									    	manager.notify(4660, notification);
										}
										// The result extras hold the type without bit 512 (8 or
										// 16), the new id, the checked folder ids, the title and
										// the channel itself.
										mIntent.putExtra("type", targetType);
										mIntent.putExtra("id", mChannel.getId());
										mIntent.putExtra("folder_id_list", folderAdapter.getCheckedIdArrayList());
										mIntent.putExtra("title", mChannel.getTitle());
										mIntent.putExtra("channel", mChannel);
										setResult(RESULT_OK, mIntent);
									}
									else if(code == 131) {
										// On a duplicate, the channel is cleared and inputAuthInfo
										// is reset so Cancel will not delete auth info; returning
										// skips PROCESS_DOWN and finish, leaving the user in step
										// 2 while the DUPLICATE handler closes the dialog.
										mChannel.clear();
										mChannel.setTotalCount(0);
										inputAuthInfo = false;
										mHandler.sendEmptyMessage(DUPLICATE);
										return;
									}
									else
										setResult(RESULT_CANCELED);
									// Reached on success and on non-duplicate failure: closes the
									// dialog, then finishes with the result set above.
									mHandler.sendEmptyMessage(PROCESS_DOWN);
									finish();
								}
							}.start();
						}
					}
					break;
				}
				releaseBtnClicked();
			}
		};
	}
		
	/**
	 * 改变显示
	 */
	private void changeVisibility() {
		// Lays out the widgets for mStep: STEP_1 shows the URL field and barcode button with Next
		// and Cancel; STEP_2 shows the title, type radios, tag lists and auto-refresh with OK and
		// Prior.
		Drawable buttonIcon = null;
		
		switch(mStep)
		{
		case STEP_1:
			{
				// Leaving step 2 discards the parsed channel, so a later OK cannot save stale
				// data.
				if(mChannel != null) {
					mChannel.clear();
					mChannel = null;
				}
				
				mEditTextURL.setVisibility(EditText.VISIBLE);
				mURLTextView.setVisibility(TextView.VISIBLE);
				mbtnBarcode.setVisibility(ImageButton.VISIBLE);
				mEditTextURL.requestFocus();
				mEditTextTitle.setText("");
				mEditTextTitle.setVisibility(EditText.GONE);
				mTitleLTextView.setVisibility(TextView.GONE);
				mTextViewStatus.setVisibility(TextView.GONE);
				mListViewRss.setVisibility(TagListView.INVISIBLE);
				mListViewPodcast.setVisibility(TagListView.INVISIBLE);
				rbRss.setVisibility(RadioButton.GONE);
				rbPodcast.setVisibility(RadioButton.GONE);
				checkBox.setVisibility(CheckBox.GONE);
				mBtnOk.setText(getString(R.string.IDS_NEXT));
				buttonIcon = getResources().getDrawable(R.drawable.next);
				// setCompoundDrawables draws with the drawable's own bounds, so each icon is sized
				// from RegData before it is attached.
				buttonIcon.setBounds(RegData.getInstance().getButtonIconSize(this));
				buttonIcon.setAlpha(255);
				mBtnOk.setCompoundDrawables(buttonIcon, null, null, null);
				mBtnCancel.setText(getString(R.string.IDS_CANCEL));
				buttonIcon = getResources().getDrawable(R.drawable.cancel);
				buttonIcon.setBounds(RegData.getInstance().getButtonIconSize(this));
				buttonIcon.setAlpha(255);
				mBtnCancel.setCompoundDrawables(buttonIcon, null, null, null);
			}
			break;
		case STEP_2:
			{
				mEditTextURL.setVisibility(EditText.GONE);
				mURLTextView.setVisibility(TextView.GONE);
				mbtnBarcode.setVisibility(ImageButton.GONE);
				mEditTextTitle.setVisibility(EditText.VISIBLE);
				mTitleLTextView.setVisibility(EditText.VISIBLE);
				mEditTextTitle.setText(mChannel.getTitle());
				mEditTextTitle.requestFocus();
				mTextViewStatus.setVisibility(TextView.GONE);
				// Both tag lists are reset so that only the first folder is checked each time step
				// 2 opens.
				mListViewRss.getAdapter().setAllChecked(false);
				mListViewRss.getAdapter().setCheckedByPosition(0, true);
				mListViewPodcast.getAdapter().setAllChecked(false);
				mListViewPodcast.getAdapter().setCheckedByPosition(0, true);
				mListViewRss.setVisibility(TagListView.INVISIBLE);
				mListViewPodcast.setVisibility(TagListView.INVISIBLE);
				rbRss.setVisibility(RadioButton.VISIBLE);
				rbPodcast.setVisibility(RadioButton.VISIBLE);
				checkBox.setVisibility(CheckBox.VISIBLE);
				final Rect iconBounds = RegData.getInstance().getButtonIconSize(this);
				mBtnOk.setText(getString(R.string.IDS_OK));
				buttonIcon = getResources().getDrawable(R.drawable.ok);
				buttonIcon.setBounds(iconBounds);
				buttonIcon.setAlpha(255);
				mBtnOk.setCompoundDrawables(buttonIcon, null, null, null);
				mBtnCancel.setText(getString(R.string.IDS_PRIOR));
				buttonIcon = getResources().getDrawable(R.drawable.previous);
				buttonIcon.setBounds(iconBounds);
				buttonIcon.setAlpha(255);
				mBtnCancel.setCompoundDrawables(buttonIcon, null, null, null);

				final int type;

				// A parsed type of 8|512 = 520 selects RSS; any other value is treated as 528,
				// which disables the RSS radio and shows the podcast list.
				if(mChannel.getType() == (8|512))
					type = 520;
				else
					type = 528;

				if(type == 520) {
					rbRss.setEnabled(true);
					rbRss.setChecked(true);
					mListViewRss.setVisibility(TagListView.VISIBLE);
					mListViewPodcast.setVisibility(TagListView.GONE);
				}
				else if (type == 528) {
					rbRss.setEnabled(false);
					rbPodcast.setChecked(true);
					mListViewRss.setVisibility(TagListView.GONE);
					mListViewPodcast.setVisibility(TagListView.VISIBLE);
				}
				fixFeedIconLoadTask();
			}
			break;
		}//switch
	}
	
	/**
	 * Clears the channel's iTunes image URL; it runs each time step 2 is shown, so the channel is
	 * saved with that URL empty.
	 */
	private void fixFeedIconLoadTask() {
		mChannel.setItunesImageURL("");
	}
		
	/**
	 * 关闭提示框
	 */
	private void closeProgressDialog() {
		// Does nothing when no dialog is tracked; nulling the field lets later code test whether
		// one is open.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * 显示错误信息
	 */
	private void processFailed(final int t_state) {
		// Builds "status : reason" in the status line; PARSEDATA_ERROR, 404 and -1 give the
		// feed-URL message, and any other code, such as 500, gives the network message.
		String template = getString(R.string.IDS_DLG_IMPORT_FEEDURL_STATIC_STATUS);
		String e_app = null;
		switch(t_state) {
		case PARSEDATA_ERROR:
		case 404:
		case -1:
			e_app = getString(R.string.IDS_FEED_URL_FAILED);
			break;
		default:
			e_app = getString(R.string.IDS_NETWOTK_FAILED);
			break;
		}
		template += (" : " + e_app);
		mTextViewStatus.setVisibility(TextView.VISIBLE);
		mTextViewStatus.setText(template);
	}
	
	/**
	 * Called after a parse yields a titled channel; entering STEP_2 fills the title field from
	 * mChannel.
	 */
	private void processSuccess() {
		mStep = STEP_2;
		changeVisibility();
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case PROCESSING:
				// Any open dialog is closed first, so only one progress dialog is tracked at a
				// time.
				if(mProgressDialog != null)
					closeProgressDialog();
				mProgressDialog = ProgressDialog.show(ImportFeedUrlActivity.this, 
						getString(R.string.IDS_PROCESS), 
						getString(R.string.IDS_PROCESS_PARSE_DATA));
				break;
			case DUPLICATE:
				closeProgressDialog();
				new AlertDialog.Builder(ImportFeedUrlActivity.this)
				.setTitle(R.string.IDS_DLG_IMPORT_FEEDURL_SAME_URL)
				.setMessage(mChannel.getTitle())
				.setPositiveButton(R.string.IDS_OK, null)
				.show();
				break;
			case PROCESS_DOWN:
				closeProgressDialog();
				break;
			}//switch
		}
	
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.import_feed_url);
				
		mIntent = getIntent();
		
		mBtnOk = (Button)findViewById(R.id.ImportOmlUrl_Button_Ok);
		mBtnOk.setOnClickListener(OnOkClick());
		mBtnCancel = (Button)findViewById(R.id.ImportOmlUrl_Button_Cancel);
		mBtnCancel.setOnClickListener(OnCancelClick());
		mEditTextURL = (EditText)findViewById(R.id.ImportOmlUrl_EditText_URL);
		mURLTextView = (TextView)findViewById(R.id.ImportOmlUrl_TextView_URL);
		mEditTextTitle = (EditText)findViewById(R.id.ImportOmlUrl_EditText_Title);
		mTitleLTextView = (TextView)findViewById(R.id.ImportOmlUrl_TextView_Title);
		mTextViewStatus = (TextView)findViewById(R.id.ImportOmlUrl_TextView_Status);
		
		// The barcode image is scaled to the large icon size that RegData supplies.
		Rect rect = RegData.getInstance().getLargeButtonIconSize(this);
		mbtnBarcode = (ImageButton)findViewById(R.id.ImageButton_Barcode);
		mbtnBarcode.setOnClickListener(OnBtnBarcodeClick());
		mbtnBarcode.setImageBitmap(
				BitmapUtils.bitmapScale1(getResources(), R.drawable.barcode, rect.width(), rect.height()));
		
		rbRss = (RadioButton)findViewById(R.id.RadioButton_Rss);
		// Only rbRss has a listener; its unchecked branch shows the podcast list, so picking
		// podcast relies on rbRss becoming unchecked.
		rbRss.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					mListViewRss.setVisibility(TagListView.VISIBLE);
					mListViewPodcast.setVisibility(TagListView.GONE);
				}
				else {
					mListViewRss.setVisibility(TagListView.GONE);
					mListViewPodcast.setVisibility(TagListView.VISIBLE);
				}
			}
		
		});
		rbPodcast = (RadioButton)findViewById(R.id.RadioButton_Podcast);
		
		checkBox = (CheckBox)findViewById(R.id.CBAutoRefresh);
		// Auto-refresh after saving is on by default.
		checkBox.setChecked(true);
		
		mListViewRss = (TagListView)findViewById(R.id.TagListView_Rss);
		// Both lists allow multiple checks; 8 and 16 are the same values the save thread uses for
		// RSS and podcast.
		mListViewRss.init(ListView.CHOICE_MODE_MULTIPLE, 8, false);
		mListViewPodcast = (TagListView)findViewById(R.id.TagListView_Podcast);
		mListViewPodcast.init(ListView.CHOICE_MODE_MULTIPLE, 16, false);
		
		mListViewRss.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Check state lives in the adapter, which the save reads through
				// getCheckedIdArrayList, so each tap updates the adapter and redraws the list.
				mListViewRss.getAdapter().setCheckedByPosition(position);
				mListViewRss.getAdapter().notifyDataSetChanged();
			}
			
		});
		mListViewPodcast.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mListViewPodcast.getAdapter().setCheckedByPosition(position);
				mListViewPodcast.getAdapter().notifyDataSetChanged();
			}
			
		});
		
		changeVisibility();
		// Keeps the soft keyboard hidden when the window opens, even though the URL field requests
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	
	/**
	 * 返回键时删除已下载的内容文件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back deletes the downloaded file but keeps mHttpClient and removes no auth info, unlike
		// Cancel; default key handling still runs afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK && mHttpClient != null) {
			mHttpClient.deleteContentFile();		
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/* async */
	Handler onMessageHandler = new Handler() {
		// Dispatches download completion, code 3009 and the parse result 3003; worker threads post
		// here so that UI updates run on the main thread.
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MyHttpClient.ID_HTTPCLIENT_FINISHED:
				messageHandler_httpClient(msg.getData());
				break;
			case 3009:
				messageHandler_channelRefresh(msg.getData());
				break;
			case 3003:
				{
					messageHandler_parseData(msg.getData());
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Handles code 3009: removes the downloaded file and the dialog, returns the type (8 or 16),
	 * channel id, checked folders and title, then finishes.
	 */
	private void messageHandler_channelRefresh(Bundle data) {
		mHttpClient.deleteContentFile();
		closeProgressDialog();
		final FolderAdapter folderAdapter;
		int type = 0;
		if(rbRss.isChecked()){
			folderAdapter = mListViewRss.getAdapter();
			type = 8;
		}
		else{
			folderAdapter = mListViewPodcast.getAdapter();
			type = 16;
		}

		mIntent.putExtra("type", type);
		mIntent.putExtra("id", mChannel.getId());
		mIntent.putExtra("folder_id_list", folderAdapter.getCheckedIdArrayList());
		mIntent.putExtra("title", mChannel.getTitle());
		setResult(RESULT_OK, mIntent);
		finish();
	}
	
	private void messageHandler_httpClient(Bundle data) {
		int result = data.getInt("HTTP_Result");
		// Only HTTP 200 goes on to parsing; any other result discards the download and is reported
		// through processFailed.
		if(result == 200) {
			inputAuthInfo = data.getBoolean("AUTH_Insert");
			// The same progress dialog is retitled for parsing and stays open until
			// messageHandler_parseData closes it.
			mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
			mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_PARSE_DATA));
			new Thread() {
				public void run() {
					int stat = 200;
					try {
						// A fresh channel is built on each attempt, with the typed URL as its XML
						// URL.
						mChannel = new RssChannel();
						mChannel.setXmlURL(mURL);
						
						// The content from getContent(4096) is lowercased so "<opml" matches in
						// any case; a match sets -1 and skips parsing.
						String str = mHttpClient.getContent(4096).toLowerCase();
						final int opmlPosition = str.indexOf("<opml");
						if(opmlPosition != -1) {
							stat = -1;
						}else {
							// RssUtils.parse reads the downloaded file into mChannel; a false
							// return sets -1.
							if(!RssUtils.parse(new File(mHttpClient.getContentFileName()), mChannel))
								stat = -1;
						}
		            
		            }catch(Exception e) {
		            	// Any exception is reported as -1, so messageHandler_parseData still
		            	// closes the dialog and shows the failure.
		            	Bundle data = new Bundle();
		    			data.putInt("HTTP_Result", -1);
		    			
		    			Message msg = onMessageHandler.obtainMessage(3003);
		    			msg.setData(data);
		    			onMessageHandler.sendMessage(msg);
		    			return;
		            }catch(Error e) {
		            	// An Error is reported the same way, then rethrown, which ends this
		            	// thread.
		            	Bundle data = new Bundle();
		    			data.putInt("HTTP_Result", -1);
		    			
		    			Message msg = onMessageHandler.obtainMessage(3003);
		    			msg.setData(data);
		    			onMessageHandler.sendMessage(msg);
		    			throw e;
		            }
					
					// stat stays 200 only when the content is not OPML and parsing succeeded.
					Bundle data = new Bundle();
	    			data.putInt("HTTP_Result", stat);
	    			
	    			Message msg = onMessageHandler.obtainMessage(3003);
	    			msg.setData(data);
	    			onMessageHandler.sendMessage(msg);
	    			
				}
			}.start();
		}
		else {
			mHttpClient.deleteContentFile();
			mHttpClient = null;
			closeProgressDialog();
			processFailed(result);//分析下载结果
		}
	}
	
	/**
	 * Asks before downloading on this connection; ticking the dialog's checkbox turns the question
	 * off in RegData, and Cancel just closes it, leaving step 1 with the URL kept.
	 */
	private void showConnectNetworkConfirm() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ImportFeedUrlActivity.this);
		final View alertDialogView = LayoutInflater.from(ImportFeedUrlActivity.this).inflate(R.layout.network_confirm, null);
		builder.setView(alertDialogView);
		builder.setCancelable(false);
		builder.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
		builder.setMessage(R.string.IDS_DLG_IMPORT_DEFAULT_STATIC_NETWOTK);
		builder.setPositiveButton(R.string.IDS_OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						CheckBox connectCheckbox =((CheckBox)alertDialogView.findViewById(R.id.CheckBox));
						if(connectCheckbox.isChecked()) {
							RegData.getInstance().setConnectNetworkConfirm(false);
						}
						getFeed();
					}
		}).setNegativeButton(R.string.IDS_CANCEL,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
		}).show();
	}
	
	private void getFeed() {
		// The dialog is handed to MyHttpClient when it is built; a client kept from an earlier
		// attempt is reused with its original dialog.
		mProgressDialog = ProgressDialog.show(ImportFeedUrlActivity.this, getString(R.string.IDS_PROCESS), getString(R.string.IDS_PROCESS_NETWORK));
		if(mHttpClient == null)
			mHttpClient = new MyHttpClient(ImportFeedUrlActivity.this, onMessageHandler, mProgressDialog);
		mHttpClient.get(mURL);
		UpdaterCheck.exec(this);
	}
	
	private void messageHandler_parseData(Bundle data) {
		// The dialog is closed whatever the parse result.
		closeProgressDialog();
		
		int result = data.getInt("HTTP_Result");
		if(result == 200) {
			final String title = mChannel.getTitle();
			// A parse that returned 200 without a title still counts as a failure; the file is
			// deleted and the client dropped, so the next try downloads again.
			if(title == null || title.length() == 0) {
				processFailed(PARSEDATA_ERROR);
				mHttpClient.deleteContentFile();
				mHttpClient = null;
			}
			else
				processSuccess();
		}
    	else {
    		processFailed(PARSEDATA_ERROR);//分析下载结果
    		mHttpClient.deleteContentFile();
    		mHttpClient = null;
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a result for ID_BARCODE that carries data is used; resultCode is not checked, and
		// an empty scan leaves the URL field unchanged.
		if(requestCode == ID_BARCODE && intent != null) {
			String contents = intent.getExtras().getString("SCAN_RESULT");
			if(contents != null && contents.length() != 0)
				mEditTextURL.setText(contents);
		}
	}
	
}
