/*
 * Edits one watch entry: its text items in WatchPropertiesAdapter, the tags checked in TagListView
 * and a favourite flag. onCreate picks a mode from the channel_id extra: -1 builds the add layout,
 * with Next/Prior steps and a tag dialog, and any other id builds a two-tab editor loaded from
 * Service. Both modes end in process(), which checks the input, writes the channel and its tag
 * mappings, and may post a notification and start a WatchResearchTaskItem before finishing with
 * RESULT_OK. mChannel, mAdapter and mTagListView are shared by all handlers, and every button
 * handler uses the base class's clicked guard.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskitem.bgTask.WatchResearchTaskItem;
import com.talvetra.rssreader.library.adapter.WatchPropertiesAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.view.TagListView;

import java.util.ArrayList;
import java.util.Calendar;

public class WatchPropertiesActivity extends BaseActivity {
	/**
	 * STEP_1 shows the Cancel and Next buttons; any other value passed to changeStep runs
	 * process() instead of changing buttons.
	 */
	private static final int STEP_1 = 1;
	private static final int STEP_2 = 2;

	/**
	 * Holds the watch text items; getRecCount gates Next and process, and getAllText becomes the
	 * channel title on save.
	 */
	private WatchPropertiesAdapter mAdapter;

	private View mContentView;
	/**
	 * Built once in onCreate; in edit mode it is the TAG tab, in add mode it sits inside
	 * mAlertDialogTagList, and its checked ids become the tag mappings.
	 */
	private TagListView mTagListView;

	/**
	 * Created on the first showTagSelectDialog call and reused afterwards.
	 */
	private AlertDialog mAlertDialogTagList;

	// It is used to store the index which is list view checked already
	private int mLastCheckedPosition = -1; 

	/**
	 * Chooses between the insert and update messages in process; set in onCreate from the channel
	 * id.
	 */
	private boolean mIsNew;
	/**
	 * From the folder_id extra, or -1 when it is absent; pre-checked in the tag list in add mode.
	 */
	private int mFolderId;

	// If mChannel.getId() == -1, it means the object need to be added to watch list. 
	private RssChannel mChannel = null;

	/**
	 * Both icons are built only in edit mode, where the favourite button exists.
	 */
	private Bitmap favouriteIcon_on;
	private Bitmap favouriteIcon_off;
	/**
	 * Current favourite state; process writes it to the channel as 1 or 0.
	 */
	private boolean mFavouriteClick = false;

	/**
	 * Next opens the tag dialog only when at least one text item exists; AlertDialog.show returns
	 * at once, so the guard is released while the dialog is still open.
	 */
	private View.OnClickListener OnBtnNextClick()
	{
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(isBtnClicked() == false) {
					setBtnClicked();

					// Go on to the tag selection when there is data
					if (mAdapter.getRecCount() == 0) {
						showNoDataMessage();
					}
					else {	
						showTagSelectDialog();
					}

					releaseBtnClicked();
				}	
			}


		};	
	}

	/**
	 * In add mode OK is hidden by STEP_1, and saving goes through the tag dialog's OK and
	 * changeStep(STEP_2) instead.
	 */
	private View.OnClickListener OnBtnOkClick()
	{
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(isBtnClicked() == false) {
					setBtnClicked();

					// Save the watch and its tags
					process();
					releaseBtnClicked();
				}	
			}


		};
	}

	/**
	 * Restores the step 1 buttons and reopens the tag dialog so the tag choice can be changed.
	 */
	private View.OnClickListener OnBtnPriorClick()
	{
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(isBtnClicked() == false) {
					setBtnClicked();

					// Change the step to STEP_1, and back to prior procedure
					changeStep(STEP_1);
					showTagSelectDialog();
					releaseBtnClicked();
				}	
			}


		};
	}

	private void changeButtonStatus()
	{
	}

	// Show the buttons of step 1; any other step saves the watch
	private void changeStep(int step)
	{
		// Looked up in the activity layout on each call; all four ids are read from there even in
		// edit mode.
		Button btnOk = (Button) findViewById(R.id.BtnOk);
		Button btnCancel = (Button) findViewById(R.id.BtnCancel);
		Button btnNext = (Button) findViewById(R.id.BtnNext);
		Button btnPrior = (Button) findViewById(R.id.BtnPrior);

		switch(step) {
		case STEP_1:
			btnOk.setVisibility(Button.GONE);
			btnCancel.setVisibility(Button.VISIBLE);
			btnNext.setVisibility(Button.VISIBLE);
			btnPrior.setVisibility(Button.GONE);
			break;
		default:
			process();
			break;
		}	
	}

	/**
	 * Trims the input, so "  news " is stored as "news"; an empty result shows the input prompt,
	 * and a false return from add shows the duplicate dialog.
	 */
	private View.OnClickListener onBtnAddClick()
	{
		return new View.OnClickListener() {

			public void onClick(View v) {
				if(isBtnClicked() == false) {
					setBtnClicked();
					EditText edit = (EditText) findViewById(R.id.EditText);
					String text = edit.getText().toString().trim();

					if(text.length() != 0) {
						if(mAdapter.add(text)) {
							mAdapter.notifyDataSetChanged();
							// The field is cleared only after a successful add, so rejected text
							// stays for correction.
							edit.setText("");
							
							changeButtonStatus();
						}
						else {
							new AlertDialog.Builder(WatchPropertiesActivity.this)
							.setTitle(R.string.IDS_WATCH_TEXT_DUPLICATION)
							.setPositiveButton(R.string.IDS_OK, null)
							.show();
						}
					}
					else {
						new AlertDialog.Builder(WatchPropertiesActivity.this)
						.setTitle(R.string.IDS_WATCH_INPUT_TEXT)
						.setPositiveButton(R.string.IDS_OK, null)
						.show();
					}
					releaseBtnClicked();

				}
				
			}	
		};
	}

	/**
	 * Removes the row picked by onListViewItemClick; with nothing picked it asks the user to
	 * select a row.
	 */
	private View.OnClickListener onBtnRemoveClick()
	{
		return new View.OnClickListener() {
			public void onClick(View v) {
				if(isBtnClicked() == false) {
					setBtnClicked();

					if (mLastCheckedPosition != -1) {
						mAdapter.remove(mLastCheckedPosition);
						mAdapter.notifyDataSetChanged();

						// Rows after the removed one shift up, so the stored position is reset
						// rather than left pointing at a different item.
						mLastCheckedPosition = -1;
						changeButtonStatus();
					}
					else {
						new AlertDialog.Builder(WatchPropertiesActivity.this)
						.setTitle(R.string.IDS_SELECT_DELETE_ITEM)
						.setPositiveButton(R.string.IDS_OK, null)
						.show();
					}
					
					releaseBtnClicked();
				}	
			}	
		};
	}


	/**
	 * Keeps at most one row checked: with row 2 checked, tapping row 5 unchecks 2, checks 5 and
	 * stores 5. Tapping the checked row again does nothing.
	 */
	private AdapterView.OnItemClickListener onListViewItemClick()
	{
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> list, View vw, int position, long id) {
				
				if (mLastCheckedPosition != position) { // Uncheck the last position first
					if (mLastCheckedPosition != -1) {
						(mAdapter).setCheckedByPosition(mLastCheckedPosition, false);
					}
					
					// The previous row is already unchecked before this test, and rows whose item
					// id is -1 are never checked.
					if(mAdapter.getItemId(position) != -1) {
						mLastCheckedPosition = position;
						(mAdapter).setCheckedByPosition(mLastCheckedPosition, true);
						(mAdapter).notifyDataSetChanged();
					}

				}
			
			}
		};
	}

	/**
	 * Needs at least one text item and one checked tag; otherwise it only shows a message and
	 * saves nothing.
	 */
	private void process() {
		if(mAdapter.getRecCount() == 0) {
			showNoDataMessage();
		}
		else if(mTagListView.getAdapter().getCheckdCount() == 0) {
			showNoTagMessage();
		}
		else {
			// The update branch never assigns nResult, so only a result from addChannelAction can
			// reach the 131 test below.
			int nResult = 121;
			boolean bResult = false;
			
			mChannel.setTitle(mAdapter.getAllText());
			// Stored in seconds: 1,700,000,000,123 ms divided by 1000 gives 1,700,000,000.
			mChannel.setLastUpdateTime(Calendar.getInstance().getTimeInMillis() / 1000);
			mChannel.setFavorites(mFavouriteClick ? 1 : 0);

			// Same service key as the load in onCreate.
			Service mService = ServiceAgent.getInstance().takeService(32);
			// Tag mappings are written for a new channel only when addChannelAction returns 101;
			// any other code leaves bResult false.
			if(mChannel.getId() == -1) {
				// Add new channel
				nResult = mService.addChannelAction(mChannel);
				if(nResult == 101) {
					mService.insertTagMappingAction(mTagListView.getAdapter().getCheckedIdArrayList(), mChannel);

					bResult = true;
				}
			}
			else {
				mService.updateChannelAction(mChannel);

				// The clear runs before the insert so the checked ids are written onto an emptied
				// mapping for this channel.
				mService.clearTagMappingAction(mChannel);
				mService.insertTagMappingAction(
						mTagListView.getAdapter().getCheckedIdArrayList(), mChannel);

				bResult = true;
			}

			// The id goes back to -1 so another OK retries through the add branch.
			if(nResult == 131) {
				new AlertDialog.Builder(WatchPropertiesActivity.this)
				.setTitle(mIsNew ? 
						R.string.IDS_WATCH_UPDATE_DUPLICATE :
							R.string.IDS_WATCH_UPDATE_FAILED)
							.setPositiveButton(R.string.IDS_OK, null)
							.show();
				mChannel.setId(-1);
			}
			else if(bResult == true) {
				// The checkbox asks for an immediate search once the save succeeds.
				if(((CheckBox) findViewById(R.id.CheckBox)).isChecked()) {

					// Send notification here
					Intent intent = new Intent(
							WatchPropertiesActivity.this, 
							TaskReportActivity.class);
					// Opened from a notification outside this activity's task; the Tab_Focus extra
					// of 0 is handed to TaskReportActivity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(
							"Tab_Focus", 
							0);
					// Request code and flags are 0, so a later identical intent reuses the same
					// PendingIntent.
					PendingIntent pendingIntent = PendingIntent.getActivity(WatchPropertiesActivity.this, 0, 
							intent, 0);
					Notification notification = new Notification();

					notification.icon = R.drawable.notification_anim;
					notification.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
					notification.defaults = Notification.DEFAULT_SOUND;

					notification.setLatestEventInfo(WatchPropertiesActivity.this,
							getString(R.string.IDS_TASK_NOTIFY_TITLE),
							getString(R.string.IDS_TASK_NOTIFY_MSG),
							pendingIntent);

					((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(
							4660, 
							notification);

					Toast.makeText(
							WatchPropertiesActivity.this,
							getString(R.string.IDS_TASK_CHANNEL_REFRESH) + "(" + mChannel.getTitle() + ")", 
							Toast.LENGTH_SHORT).show();

					// Get rss by keyword immediately
					WatchResearchTaskItem watchTask = new WatchResearchTaskItem("Watch Research", 
							80, 
							0);
					watchTask.setItem(mChannel);				
					watchTask.setBroadcast(true);	

					// For a new watch the type stays 544 from onCreate, so the target type is 544
					// - 512 = 32.
					watchTask.setTargetType(mChannel.getType() - 512);

					watchTask.startProcess();
				}

				Toast.makeText
				(
						WatchPropertiesActivity.this,
						(mIsNew ?
								getString(R.string.IDS_WATCH_INSERT_SUCCESS) :
									getString(R.string.IDS_WATCH_UPDATE_SUCCESS)) + " (" + 
									mChannel.getTitle() + ")",
									Toast.LENGTH_LONG  
				).show();
				// Finishing only on success keeps the activity open after a failure so the user
				// can retry.
				setResult(RESULT_OK);
				finish();
			}
			else {
				// Reached when addChannelAction returned neither 101 nor 131.
				new AlertDialog.Builder(WatchPropertiesActivity.this)
				.setTitle(mIsNew ? 
						R.string.IDS_WATCH_INSERT_FAILED :
							R.string.IDS_WATCH_UPDATE_FAILED)
							.setPositiveButton(R.string.IDS_OK, null).show();
				mChannel.setId(-1);
			}
		}
	}

	private void showNoDataMessage()
	{
		new AlertDialog.Builder(WatchPropertiesActivity.this)
		.setTitle(R.string.IDS_WATCH_ITEM_NO_DATA)
		.setPositiveButton(R.string.IDS_OK, null).show();
	}

	// No tag, add must to select tag
	private void showNoTagMessage()
	{
		new AlertDialog.Builder(WatchPropertiesActivity.this)
		.setTitle(R.string.IDS_WATCH_NO_TAG)
		.setPositiveButton(R.string.IDS_OK, 
				new DialogInterface.OnClickListener() {
			// The tag dialog reopens only for a channel whose id is -1.
			public void onClick(DialogInterface dialog, int whichButton) {

				if (mChannel.getId() == -1) {
					showTagSelectDialog();
				}

			}
		}
		)
		.show();
	}

	private void showTagSelectDialog()
	{
		// Position 0 is pre-checked when nothing is checked, so the dialog opens with one tag
		// selected.
		if (mTagListView.getAdapter().getCheckdCount() == 0) {
			mTagListView.getAdapter().setCheckedByPosition(0, true);
		}
		
		// Built once; later calls only redraw the adapter so check changes made elsewhere show up.
		if (mAlertDialogTagList == null) {
			mAlertDialogTagList = new AlertDialog.Builder(WatchPropertiesActivity.this).create();

			mAlertDialogTagList.setTitle(R.string.IDS_SELECT_FOLDER);
			mAlertDialogTagList.setView(mTagListView);
			mAlertDialogTagList.setButton(getString(R.string.IDS_OK),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {

					// Rechecked because all tags can be unchecked inside the dialog before OK.
					if (mTagListView.getAdapter().getCheckdCount() == 0) { // Check tag again
						showNoTagMessage();							
					}
					else {
						changeStep(STEP_2);
					}
				}
			});

			mAlertDialogTagList.setButton2(getString(R.string.IDS_CANCEL),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					// Cancel clears every check, so the next open pre-checks position 0 again.
					mTagListView.getAdapter().setAllChecked(false);
				}
			});
		}
		else {
			mTagListView.getAdapter().notifyDataSetChanged();
		}

		mAlertDialogTagList.show();
	}

	/**
	 * Reads the extras, builds the mode's layout, wires the buttons and then loads the tag checks;
	 * buttons come after the layout because in edit mode Add and Remove live in mContentView.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extrasBundle = getIntent().getExtras();
		int mChannelId;

		if (extrasBundle.containsKey("folder_id")) {
			mFolderId = extrasBundle.getInt("folder_id");
		}
		else {
			mFolderId = -1;
		}
		
		// Any id other than -1 selects edit mode below.
		mChannelId = extrasBundle.getInt("channel_id");
		mChannel = new RssChannel();
		// Default : WATCH GENERAL
		mChannel.setType(544);
		mChannel.setId(mChannelId);

		mTagListView = new TagListView(this, null);
		// Multiple choice, so several tags can be checked at once.
		mTagListView.init(ListView.CHOICE_MODE_MULTIPLE, 32, false);
		mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> list, View vw, int position, long id) {
				// The one-argument setCheckedByPosition runs on each tap, followed by a redraw.
				mTagListView.getAdapter().setCheckedByPosition(position);
				mTagListView.getAdapter().notifyDataSetChanged();
			}
		});
		
		if(mChannel.getId() != -1) {
			// Update watch info
			mIsNew = false;
			mAdapter = new WatchPropertiesAdapter(
					this, 
					extrasBundle.getString("title"));
			setContentView(R.layout.watch_properties);
			((CheckBox) findViewById(R.id.CheckBox)).setText(R.string.IDS_WATCH_UPDATE_FINISHED_AUTO_SEARCH);
			((CheckBox)(findViewById(R.id.CheckBox))).setChecked(true);

			// The content tab is inflated separately from the activity layout, so its widgets are
			// found through mContentView.
			mContentView = LayoutInflater.from(this).inflate(R.layout.watch_properties_content, null);

			ListView lvList = (ListView)mContentView.findViewById(R.id.ListView);

			lvList.setAdapter(mAdapter);
			lvList.setOnItemClickListener(onListViewItemClick());

			// Add tag widget to view
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);

			mTabHost.setup();

			// The content tab uses the large icon size and the tag tab the regular one.
			Rect targetSize = RegData.getInstance().getLargeButtonIconSize(this);

			TabHost.TabSpec mSpecContent = mTabHost.newTabSpec("WATCH");
			mSpecContent.setIndicator(
					getString(R.string.IDS_WATCH_CONTENT),
					BitmapUtils.bitmapScale2(
							getResources(), 
							R.drawable.channel_watch_icon, 
							targetSize.width(), 
							targetSize.height()));
			// Both tab factories return the prebuilt views, so the tabs show the same instances
			// the handlers update.
			mSpecContent.setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return mContentView;
				}
			});

			mTabHost.addTab(mSpecContent);

			targetSize = RegData.getInstance().getButtonIconSize(this);

			TabHost.TabSpec mSpecTag= mTabHost.newTabSpec("TAG");		        
			mSpecTag.setIndicator(
					getString(R.string.IDS_WATCH_TAG),
					BitmapUtils.bitmapScale2(
							getResources(), 
							R.drawable.toolbar_tag_unchanged, 
							targetSize.width(), 
							targetSize.height()));

			mSpecTag.setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return mTagListView;
				}
			});

			mTabHost.addTab(mSpecTag);						
		}
		else {// New watch editor
			mIsNew = true;
			mAdapter = new WatchPropertiesAdapter(this, null);
			setContentView(R.layout.watch_add);

			((CheckBox) findViewById(R.id.CheckBox)).setText(R.string.IDS_WATCH_ADD_FINISHED_AUTO_SEARCH);
			((CheckBox)(findViewById(R.id.CheckBox))).setChecked(true);

			ListView lvList = (ListView)findViewById(R.id.ListView);

			lvList.setAdapter(mAdapter);
			lvList.setOnItemClickListener(onListViewItemClick());

			EditText mEdit = (EditText) findViewById(R.id.EditText);
			// Enter is consumed and never reaches the text field; every other key is passed on.
			mEdit.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch(keyCode) {
					case KeyEvent.KEYCODE_ENTER: {
						return true;
					}
					default: {
						return false;
					}
					}	
				}
			});
		}

		// Hide the soft keyboard by default
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Base listener
		ImageButton mBtn = null;
		// Same mode test as above: the add button is in mContentView in edit mode and in the
		// activity layout in add mode.
		if (mChannel.getId() != -1) {
			mBtn = (ImageButton)mContentView.findViewById(R.id.BtnAdd);
		}
		else {
			mBtn = (ImageButton) findViewById(R.id.BtnAdd);
		}
		mBtn.setOnClickListener(onBtnAddClick());
		mBtn.setImageBitmap(BitmapUtils.bitmapScale1
				(
						getResources(), 
						R.drawable.add
				)
		);

		if (mChannel.getId() != -1) {
			mBtn = (ImageButton)mContentView.findViewById(R.id.BtnRemove);
		}
		else {
			mBtn = (ImageButton) findViewById(R.id.BtnRemove);
		}
		mBtn.setOnClickListener(onBtnRemoveClick());
		mBtn.setImageBitmap(
				BitmapUtils.bitmapScale1
				(
						getResources(),
						R.drawable.remove
				)
		);

		Button mBtnOK = (Button)findViewById(R.id.BtnOk);
		mBtnOK.setOnClickListener(OnBtnOkClick());

		Drawable ok = getResources().getDrawable(R.drawable.ok);
		// setCompoundDrawables draws with the drawable's own bounds, so each icon is given a 24 by
		// 24 box first; alpha 255 is fully opaque.
		ok.setBounds(0, 0, 24, 24);
		ok.setAlpha(255);

		mBtnOK.setCompoundDrawables(ok, null, null, null);

		Button mBtnCancel = (Button)findViewById(R.id.BtnCancel);
		Drawable cancel = getResources().getDrawable(R.drawable.cancel);
		cancel.setBounds(0, 0, 24, 24);
		cancel.setAlpha(255);

		mBtnCancel.setCompoundDrawables(cancel, null, null, null);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Button mBtnNext = (Button)findViewById(R.id.BtnNext);
		Button mBtnPrior = (Button)findViewById(R.id.BtnPrior);

		// Next and Prior are wired only in add mode; changeStep(STEP_1) then hides OK and Prior
		// for the start.
		if(mChannel.getId() == -1) {
			mBtnNext.setOnClickListener(OnBtnNextClick());
			Drawable next = getResources().getDrawable(R.drawable.next);
			next.setBounds(0, 0, 24, 24);
			next.setAlpha(255);
			mBtnNext.setCompoundDrawables(next, null, null, null);

			mBtnPrior.setOnClickListener(OnBtnPriorClick());
			Drawable prior = getResources().getDrawable(R.drawable.previous);
			prior.setBounds(0, 0, 24, 24);
			prior.setAlpha(255);
			mBtnPrior.setCompoundDrawables(prior, null, null, null);

			changeStep(STEP_1);
		}

		changeButtonStatus();

		// Check the tags of the watch in the tag list
		if(mChannel.getId() != -1) {
			// The channel is loaded before its tag mapping and parent id are read, so the checks
			// below use the stored values.
			Service mService = ServiceAgent.getInstance().takeService(32);
			ArrayList<Integer> tIdList = new ArrayList<Integer>();

			mService.loadSingleChannelAction(mChannel);
			mService.loadTagMapping(tIdList, mChannel);
			if(tIdList != null) {
				for(int index = 0; index < tIdList.size(); index++) {

					mTagListView.getAdapter().setCheckedById(tIdList.get(index), true);
				}
			}

			if (mChannel != null) {
				// The channel's parent id is checked as well as its mapped tags.
				mTagListView.getAdapter().setCheckedById(mChannel.getParentId(), true);
			}
			mTagListView.getAdapter().notifyDataSetChanged();

		}
		else {
			// A new watch starts with the folder from the extras checked.
			mTagListView.getAdapter().setCheckedById(mFolderId, true);
			mTagListView.getAdapter().notifyDataSetChanged();
		}
		
		// The favourite toggle exists only in edit mode; its starting state comes from the loaded
		// channel.
		if (mChannel.getId() != -1) { // Update watch info
			Rect targetSize = RegData.getInstance().getButtonIconSize(this);
			favouriteIcon_on = BitmapUtils.bitmapScale1(
					BitmapFactory.decodeResource(
							this.getApplicationContext().getResources(), 
							R.drawable.favourite_yellow),
					targetSize.width(), 
					targetSize.height());

			favouriteIcon_off = BitmapUtils.bitmapScale1(
					BitmapFactory.decodeResource(
							this.getApplicationContext().getResources(),
							R.drawable.favourite_gray),
					targetSize.width(), 
					targetSize.height());

			ImageButton mFavorites = (ImageButton) findViewById(R.id.Favorites_Type);
			mFavorites.setBackgroundResource(R.drawable.btn_transparent);
			if (mChannel.getFavorites() == 1) {
				mFavorites.setImageBitmap(favouriteIcon_on);
				mFavouriteClick = true;
			}
			else {
				mFavorites.setImageBitmap(favouriteIcon_off);
				mFavouriteClick = false;
			}
			// Each tap flips the flag and swaps the icon; the value is saved only when process
			// runs.
			mFavorites.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ImageButton mFavorites = (ImageButton) findViewById(R.id.Favorites_Type);

					if (mFavouriteClick) {
						mFavouriteClick = false;
						mFavorites.setImageBitmap(favouriteIcon_off);
					}
					else {
						mFavouriteClick = true;
						mFavorites.setImageBitmap(favouriteIcon_on);
					}
				}

			});
		}		
	}

}
