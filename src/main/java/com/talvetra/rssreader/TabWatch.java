/*
 * Shows a list of watched channels and runs every add, refresh, clear and delete action on them,
 * from a long-press menu on each row and from the options menu. Blocking work runs on worker
 * threads or in the NewsClearAll, NewsClearPartial and ChannelDeleteAll helpers, and each of these
 * reports back by sending a Message with a Bundle to onMessageHandler. That handler runs on the
 * activity's thread, where it closes the progress dialog, shows a toast or alert, and then either
 * edits the adapter directly or reloads. Child activities started for adding a watch (2034) or
 * editing its properties (2035) cause a reload in onActivityResult. The list adapter, folder id,
 * type, search state and progress dialog are inherited from TabCommon and shared by all of these
 * paths.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskitem.bgTask.WatchResearchTaskItem;
import com.talvetra.rssreader.library.adapter.ChannelViewHolder;
import com.talvetra.rssreader.library.adapter.FolderAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.subclass.ChannelDeleteAll;
import com.talvetra.rssreader.subclass.NewsClearAll;
import com.talvetra.rssreader.subclass.NewsClearPartial;
import com.talvetra.rssreader.view.TagListView;

import java.util.ArrayList;

public class TabWatch extends TabCommon {
	/**
	 * Holds the folder list inside the most recent delete confirmation dialog; remove() and menu
	 * item 2033 both reassign it, and the item-click listener forwards clicks to whichever
	 * instance is current.
	 */
	private TagListView mTagListView;

	/**
	 * Created with no Looper argument, so it binds to the thread that builds the activity; worker
	 * threads post here so that dialogs, toasts and adapter changes run on that thread.
	 */
	Handler onMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Both flags default to false when the key is absent, which is always the case for
			// clear results (2032), since clear() never puts them in the bundle.
			boolean ModifyTag = false;
			if (msg.getData().containsKey("ModifyTag")) {
				ModifyTag = msg.getData().getBoolean("ModifyTag");
			}

			boolean ModifyCurrentTag = false;
			if (msg.getData().containsKey("ModifyCurrentTag")) {
				ModifyCurrentTag = msg.getData().getBoolean("ModifyCurrentTag");
			}

			switch (msg.what) {
			case 1012:
				loadData();
				break;
			// If ModifyTag is false the list is reloaded here; if either flag is true,
			// ActivityResult_TagManage also gets the bundle. For example, ModifyTag false and
			// ModifyCurrentTag true runs both calls.
			case ChannelDeleteAll.ID_DELETE_CHANNEL_FINISHED: {

				if (!ModifyTag) {
					loadData();
				}

				if (ModifyTag || ModifyCurrentTag) {
					ActivityResult_TagManage(msg.getData());
				}
			}
				break;
			case 2002: {
				ActivityResult_TagManage(msg.getData());
			}
				break;
			case 2032: {
				// The progress dialog was opened in clear() before the worker thread started, so
				// it is closed first, whether the clear succeeded or failed.
				closeProgressDialog();
				if (msg.getData().getBoolean("result")) {
					// The toast text is the success string followed by the channel title in
					// parentheses, built by the "%s (%s)" pattern.
					String msgString = String.format("%s (%s)", getString(R.string.IDS_CHANNEL_CLEAR_SUCCESS), msg.getData().getString("channel_title"));
					Toast.makeText(TabWatch.this, msgString, Toast.LENGTH_LONG).show();

					// Only a redraw is needed here, because clearing removes news but keeps the
					// channel row in the adapter.
					mChannelAdapter.notifyDataSetChanged();
				} else {
					new AlertDialog.Builder(TabWatch.this).setTitle(R.string.IDS_CHANNEL_CLEAR_FAILED).setMessage(msg.getData().getString("channel_title")).setPositiveButton(R.string.IDS_OK, null)
							.show();
				}
			}
				break;

			case 2037: {
				closeProgressDialog();
				if (msg.getData().getBoolean("result")) {
					String msgString = String.format("%s (%s)", getString(R.string.IDS_WATCH_DELETE_SUCCESS), msg.getData().getString("channel_title"));
					Toast.makeText(TabWatch.this, msgString, Toast.LENGTH_LONG).show();

					// remove() always sets both flags to the same value, so exactly one of these
					// two branches runs. With no folders deleted, the row is dropped from the
					// adapter by channel_id; otherwise the tag result path takes over.
					if (!ModifyTag && !ModifyCurrentTag) {
						mChannelAdapter.removeById(msg.getData().getInt("channel_id"));
						mChannelAdapter.notifyDataSetChanged();
					}

					if (ModifyTag || ModifyCurrentTag) {
						ActivityResult_TagManage(msg.getData());
					}
				} else {
					new AlertDialog.Builder(TabWatch.this).setTitle(R.string.IDS_WATCH_DELETE_FAILED).setMessage(msg.getData().getString("channel_title")).setPositiveButton(R.string.IDS_OK, null)
							.show();
				}
			}
				break;
			}
		}
	};

	/**
	 * Wraps each click in a fresh listener that looks up mTagListView when clicked, so clicks
	 * reach the list of the dialog currently shown.
	 */
	private AdapterView.OnItemClickListener TagListViewOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTagListView.onItemClick(parent, view, position, id);
			}
		};
	}

	/**
	 * Asks for confirmation, then shows a progress dialog that cannot be cancelled and clears the
	 * channel on a worker thread. The result comes back as message 2032, whose handler case closes
	 * the dialog.
	 */
	private void clear(final RssChannel channel) {
		new AlertDialog.Builder(TabWatch.this).setTitle(R.string.IDS_CHANNEL_CLEAR_CONFIRM).setMessage(channel.getTitle()).setPositiveButton(R.string.IDS_OK, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				mProgressDialog = new ProgressDialog(TabWatch.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
				mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_CLEAR_NEWS));
				mProgressDialog.show();

				new Thread() {
					public void run() {
						// Runs on the worker thread, not the UI thread; the boolean result goes
						// into the bundle under "result" for the handler.
						Service taskService = ServiceAgent.getInstance().takeService(32);
						boolean result = taskService.clearChannelAction(channel);

						Bundle bundle = new Bundle();		
						bundle.putInt("channel_id", channel.getId());
						bundle.putString("channel_title", channel.getTitle());
						bundle.putBoolean("result", result);

						// obtainMessage sets msg.what to 2032, which selects the clear-result case
						// in onMessageHandler.
						Message message = onMessageHandler.obtainMessage(2032);
						message.setData(bundle);
						onMessageHandler.sendMessage(message);
					}
				}.start();
			}
		}).setNegativeButton(R.string.IDS_CANCEL, null).show();

	}

	/**
	 * Builds the clear dialog from a custom layout. The "clear all" checkbox turns the by-date and
	 * by-number checkboxes on or off together, and each of those turns its own label and spinner
	 * on or off. OK starts either a full or a partial clear, depending on these settings.
	 */
	private void createClearSettingDialog() {
		final AlertDialog alertDialog;
		final View alertDialogView;
		final CheckBox checkClearAll;
		final LinearLayout linearLayout01;
		final LinearLayout linearLayout02;
		final LinearLayout partialClearSetting;
		final Spinner spinner01;
		final Spinner spinner02;
		final CheckBox byDate;
		final CheckBox byNo;
		alertDialog = new AlertDialog.Builder(TabWatch.this).create();

		alertDialogView = LayoutInflater.from(TabWatch.this).inflate(R.layout.clear_setting_dialog, null);
		alertDialog.setView(alertDialogView);

		alertDialog.setTitle(R.string.IDS_TAG_CLEAR);
	
			
		linearLayout01 = (LinearLayout) alertDialogView.findViewById(R.id.LinearLayout01);
		linearLayout02 = (LinearLayout) alertDialogView.findViewById(R.id.LinearLayout02);
			
		partialClearSetting = (LinearLayout) alertDialogView.findViewById(R.id.PartialClearSetting);
		
		spinner01 = (Spinner) alertDialogView.findViewById(R.id.Spinner01);
		ArrayAdapter<CharSequence> aAdapter01 = ArrayAdapter.createFromResource(TabWatch.this, R.array.IDA_CLEAR_DATE_STRING, android.R.layout.simple_spinner_item);
		aAdapter01.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner01.setAdapter(aAdapter01);
		spinner01.setEnabled(false);
		// The default selection is the third entry. On OK this position indexes IDA_CLEAR_DATE, so
		// that int array must have the same order and length as IDA_CLEAR_DATE_STRING.
		spinner01.setSelection(2);

		spinner02 = (Spinner) alertDialogView.findViewById(R.id.Spinner02);
		ArrayAdapter<CharSequence> aAdapter02 = ArrayAdapter.createFromResource(TabWatch.this, R.array.IDA_CLEAR_NO_STRING, android.R.layout.simple_spinner_item);
		aAdapter02.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner02.setAdapter(aAdapter02);
		spinner02.setEnabled(false);
		// The default here is the sixth entry, which likewise indexes IDA_CLEAR_NO on OK.
		spinner02.setSelection(5);

		byDate = (CheckBox) alertDialogView.findViewById(R.id.byDateCheckBox);
		// Both criteria checkboxes start disabled and are enabled only when the clear-all checkbox
		// changes to unchecked.
		byDate.setEnabled(false);
		byDate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {

				TextView textDate = (TextView) alertDialogView.findViewById(R.id.TextView01);
				textDate.setEnabled(checked);

				Spinner spinner01 = (Spinner) alertDialogView.findViewById(R.id.Spinner01);
				spinner01.setEnabled(checked);
			}
		});

		byNo = (CheckBox) alertDialogView.findViewById(R.id.byNoCheckBox);
		byNo.setEnabled(false);
		byNo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				TextView textNo = (TextView) alertDialogView.findViewById(R.id.TextView02);
				textNo.setEnabled(checked);

				Spinner spinner02 = (Spinner) alertDialogView.findViewById(R.id.Spinner02);
				spinner02.setEnabled(checked);
			}
		});
		checkClearAll = (CheckBox) alertDialogView.findViewById(R.id.CheckClearAll);
		checkClearAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			private void setWidgetEnable(boolean checked) {
				byDate.setEnabled(checked);
				byNo.setEnabled(checked);
			}

			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Inverted, because a full clear makes the partial criteria irrelevant: checked
				// disables them and unchecked enables them.
				setWidgetEnable(!checked);
			}
		});

		// The OK and cancel buttons come from the custom layout, not from the dialog's standard
		// buttons, so each of their handlers must call dismiss itself.
		alertDialog.show();
		
		Button okButton = (Button) alertDialogView.findViewById(R.id.okButton);
		
		Drawable img = this.getResources().getDrawable(R.drawable.ok);
		// setCompoundDrawables uses the drawable's bounds as they are, so the bounds from RegData
		// must be set first or the icon draws with no size.
		img.setBounds(RegData.getInstance().getButtonIconSize(this));
		img.setAlpha(255);
		okButton.setCompoundDrawables(img, null, null, null);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// A full clear ignores the spinners. The search text is passed only while mSearch
				// is true, and an empty string otherwise.
				if (checkClearAll.isChecked()) {
					NewsClearAll ncal = new NewsClearAll(TabWatch.this, onMessageHandler, mType, mFolderId, mSearch ? mSearchText : "");
					ncal.start();

					alertDialog.dismiss();
				} else {
					// -1 marks a criterion as unused. For example, with by-date checked at
					// position 2 and by-number unchecked, dateValue is IDA_CLEAR_DATE[2] and
					// NoValue stays -1.
					int dateValue = -1;
					Spinner spinner01 = (Spinner) alertDialogView.findViewById(R.id.Spinner01);
					if (byDate.isChecked()) {
						int pos = spinner01.getSelectedItemPosition();
						int[] ar = getResources().getIntArray(R.array.IDA_CLEAR_DATE);
						dateValue = ar[pos];
					}

					int NoValue = -1;
					Spinner spinner02 = (Spinner) alertDialogView.findViewById(R.id.Spinner02);
					if (byNo.isChecked()) {
						int pos = spinner02.getSelectedItemPosition();
						int[] ar = getResources().getIntArray(R.array.IDA_CLEAR_NO);
						NoValue = ar[pos];
					}

					// With neither criterion chosen, an alert is shown and the settings dialog
					// stays open, so the user can correct it.
					if (!byNo.isChecked() && !byDate.isChecked()) {
						new AlertDialog.Builder(TabWatch.this).setTitle(R.string.IDS_DLG_CLEAR_SETTING_ALERT).setPositiveButton(R.string.IDS_OK, null).show();
					} else {
						NewsClearPartial ncpl = new NewsClearPartial(TabWatch.this, onMessageHandler, mType, mFolderId, dateValue, NoValue, mSearch ? mSearchText : "");
						ncpl.start();
						
						alertDialog.dismiss();
					}
				}
			}
		});

		Button cancelButton = (Button) alertDialogView.findViewById(R.id.cancelButton);
		Drawable img2 = this.getResources().getDrawable(R.drawable.cancel);
		img2.setBounds(RegData.getInstance().getButtonIconSize(this));
		img2.setAlpha(255);
		cancelButton.setCompoundDrawables(img2, null, null, null);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Request 2021 passes the returned extras to ActivityResult_ViewChannel. Adding (2034) and
	 * editing properties (2035) both reload the list without checking resultCode, and every other
	 * code, 2006 included, goes to TabCommon.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2021: {
			Bundle bundle = data.getExtras();
			ActivityResult_ViewChannel(bundle);
		}
			break;

		case 2034:
		case 2035:
			loadData();
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;

		}
	}

	/**
	 * Reloads only when the bundle's "result" is true; Bundle.getBoolean returns false for a
	 * missing key.
	 */
	private void messageHandler_watchResearchFinished(Bundle msg) {
		if (msg.getBoolean("result")) {
			loadData();
		}

	}

	/**
	 * Long-press menu for one channel. Its item indexes 0 to 3 map to refresh, clear, properties
	 * and remove, so they must stay in the same order as the entries of IDR_MAIN_POPUP_MENU_WATCH.
	 */
	private AdapterView.OnItemLongClickListener onListViewItemLongClick() {
		return new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				// Rows with a negative id, such as the -1 ListView gives for header or footer
				// views, get no menu but still consume the long press.
				if (id >= 0) {
					// The channel is read from the row view's ChannelViewHolder tag, not looked up
					// by position in the adapter.
					ChannelViewHolder holder = (ChannelViewHolder) view.getTag();
					final RssChannel channel = (RssChannel) holder.common;

					new AlertDialog.Builder(TabWatch.this).setTitle(R.string.IDS_MAIN_POPUP_MENU_WATCH_TITLE).setItems(R.array.IDR_MAIN_POPUP_MENU_WATCH, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// research
							{
								// The notification opens TaskReportActivity with Tab_Focus 0. It
								// is posted under the same id, 4660, as the refresh-all action, so
								// a later post replaces an earlier one.
								Intent notificationIntent = new Intent(TabWatch.this, TaskReportActivity.class);
								notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								notificationIntent.putExtra("Tab_Focus", 0);
								PendingIntent contentIntent = PendingIntent.getActivity(TabWatch.this, 0, notificationIntent, 0);
								Notification notification = new Notification();
								notification.icon = R.drawable.notification_anim;
								notification.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
								notification.defaults = Notification.DEFAULT_SOUND;
								notification.setLatestEventInfo(TabWatch.this, getString(R.string.IDS_TASK_NOTIFY_TITLE), getString(R.string.IDS_TASK_NOTIFY_MSG), contentIntent);
								NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								mNotificationManager.notify(4660, notification);

								String msgString = String.format("%s(%s)", getString(R.string.IDS_TASK_CHANNEL_REFRESH), channel.getTitle());
								Toast.makeText(TabWatch.this, msgString, Toast.LENGTH_SHORT).show();

								// A single-channel refresh broadcasts on completion, since this
								// channel is the only task; the refresh-all loop broadcasts only
								// for its last channel.
								WatchResearchTaskItem record = new WatchResearchTaskItem("Watch Research", 80, 0);
								record.setItem(channel);
								record.setBroadcast(true);
								record.setTargetType(mType);
								record.startProcess();
							}
								break;
							case 1:
								clear(channel);
								break;
							case 2:
								properties(channel);
								break;
							case 3:
								remove(channel);
								break;
							default:
								break;
							}
						}
					}).show();
				}
				return true;
			}
		};
	}

	private void preload(RssChannel channel) {
		new AlertDialog.Builder(TabWatch.this).setTitle(R.string.IDS_NOT_IMPLEMENT).setPositiveButton(R.string.IDS_OK, null).show();
	}

	/**
	 * Opens the properties screen with folder id, channel id and title; request code 2035 makes
	 * onActivityResult reload the list when it returns.
	 */
	private void properties(RssChannel channel) {
		Bundle bundle = new Bundle();
		bundle.putInt("folder_id", mFolderId);
		bundle.putInt("channel_id", channel.getId());
		bundle.putString("title", channel.getTitle());
		Intent intent = new Intent(TabWatch.this, WatchPropertiesActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 2035);
	}

	/**
	 * Confirms deleting one channel and offers the folders listed by initPrepareRemoveList for
	 * deletion too. With no folders, the confirm text and list are hidden; with one, the
	 * select-all checkbox is made invisible; with more, select-all and the item checks are kept in
	 * sync.
	 */
	private void remove(final RssChannel channel) {

		final ArrayList<Integer> childrenFolders = new ArrayList<Integer>();
		// The list passed to initPrepareRemoveList holds just this channel's id.
		childrenFolders.add(channel.getId());
		
		LayoutInflater mInflater = LayoutInflater.from(TabWatch.this);
		View vFolderListConfirm = mInflater.inflate(R.layout.folder_list_confirm, null);
		mTagListView = (TagListView) vFolderListConfirm.findViewById(R.id.TagListView);
		mTagListView.initPrepareRemoveList(ListView.CHOICE_MODE_MULTIPLE, mType, true, childrenFolders);
		mTagListView.setOnItemClickListener(TagListViewOnItemClickListener());

		TextView tv = (TextView) vFolderListConfirm.findViewById(R.id.TextMsg);
		tv.setText(channel.getTitle());

		final FolderAdapter folderAdapter = mTagListView.getAdapter();

		AlertDialog.Builder builder = new AlertDialog.Builder(TabWatch.this);
		builder.setView(vFolderListConfirm);

		if (folderAdapter.getRecCount() == 0) {
			final LinearLayout ll = (LinearLayout) vFolderListConfirm.findViewById(R.id.TextConfirmLayout);
			ll.setVisibility(View.GONE);

			mTagListView.setVisibility(View.GONE);
		} else {
			final CheckBox checkBox = (CheckBox) vFolderListConfirm.findViewById(R.id.CheckBox);

			// Every folder starts unchecked, so folders are deleted only if the user ticks them.
			folderAdapter.setAllChecked(false);

			if (folderAdapter.getRecCount() == 1) {
				// INVISIBLE, not GONE, so the hidden checkbox still keeps its place in the layout.
				checkBox.setVisibility(View.INVISIBLE);
			} else {
				mTagListView.setOnItemCheckedChangeListener(new TagListView.OnItemCheckedChangeListener() {
					public void OnItemCheckedChange(int position, long id, boolean isChecked, boolean isAllChecked) {
						// The checkbox update is wrapped in setEnabledAllChecked(false) and
						// setEnabledAllChecked(true), so the checkbox's own listener, which calls
						// setAllChecked, runs while that setting is off.
						folderAdapter.setEnabledAllChecked(false);
						checkBox.setChecked(isAllChecked);
						folderAdapter.setEnabledAllChecked(true);
					}
				});

				checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						folderAdapter.setAllChecked(checked);
					}
				});

			}
		}

		builder.setTitle(R.string.IDS_WATCH_DELETE_CONFIRM);

		builder.setPositiveButton(R.string.IDS_OK, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				mProgressDialog = new ProgressDialog(TabWatch.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
				mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_DELETE_DATA));
				mProgressDialog.show();

				new Thread() {
					public void run() {
						Service taskService = ServiceAgent.getInstance().takeService(32);

						// The channel is deleted first. Then each checked folder id is wrapped in
						// an RssFolder that carries only its id and is deleted. Any checked folder
						// sets both tag flags, which route the handler to
						// ActivityResult_TagManage.
						boolean result = taskService.deleteChannelAction(channel);

						boolean ModifyTag = false;
						boolean ModifyCurrentTag = false;
						if (folderAdapter.getCheckdCount() > 0) {
							ModifyTag = true;
							ModifyCurrentTag = true;

							ArrayList<Integer> idList = folderAdapter.getCheckedIdArrayList();
							for (int i = 0; i < idList.size(); ++i) {
								RssFolder folder = new RssFolder();
								folder.setId(idList.get(i).intValue());

								taskService.deleteFolderAction(folder);

							}
						}

						Bundle bundle = new Bundle();		
						bundle.putInt("channel_id", channel.getId());
						bundle.putString("channel_title", channel.getTitle());
						bundle.putBoolean("result", result);

						bundle.putBoolean("ModifyTag", ModifyTag);
						bundle.putBoolean("ModifyCurrentTag", ModifyCurrentTag);

						// Message 2037 carries the channel id, title, result and both tag flags to
						// the delete-result case.
						Message message = onMessageHandler.obtainMessage(2037);
						message.setData(bundle);
						onMessageHandler.sendMessage(message);
					}
				}.start();
			}
		}).setNegativeButton(R.string.IDS_CANCEL, null).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The type must be set before super.onCreate, so TabCommon's setup runs with it; the
		// long-click listener is attached after that setup.
		setType(32);
		super.onCreate(savedInstanceState);
		setOnItemLongClickListener(onListViewItemLongClick());
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		// Both the submenu icon and the top-level add icon are scaled to the menu icon size from
		// RegData; the submenu entries use the one-argument bitmapScale2.
		Rect rect = RegData.getInstance().getMenuIconSize(this);
		int width = rect.width();
		int height = rect.height();

		SubMenu watchGroupMenu = menu.addSubMenu(Menu.NONE, 2001, Menu.NONE, R.string.IDS_TAG).setIcon(
				BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_group, width, height));

		watchGroupMenu.add(Menu.NONE, 2030, Menu.NONE, R.string.IDS_WATCH_RESEARCH).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_group));
		watchGroupMenu.add(Menu.NONE, 2032, Menu.NONE, R.string.IDS_TAG_CLEAR).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_group));
		watchGroupMenu.add(Menu.NONE, 2033, Menu.NONE, R.string.IDS_REMOVE_ALL).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_group));
		watchGroupMenu.add(Menu.NONE, 2006, Menu.NONE, R.string.IDS_TAG_MANAGE).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_group));

		// add sort
		watchGroupMenu.add(Menu.NONE, 2020, Menu.NONE, R.string.IDS_SORT_TYPE2).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.toolbar_sort));
		menu.add(Menu.NONE, 2034, Menu.NONE, R.string.IDS_WATCH_ADD).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_channel, width, height));

		return (super.onCreateOptionsMenu(menu));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// A channel_id of -1 opens the properties screen for a new watch; request 2034 reloads the
		// list when it returns.
		case 2034: {
			Bundle bundle = new Bundle();
			bundle.putInt("folder_id", mFolderId);
			bundle.putInt("channel_id", -1);
			Intent intent = new Intent(TabWatch.this, WatchPropertiesActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 2034);
		}
			break;

		case 2030: {

			// With an empty list nothing happens, neither a notification nor a toast.
			if (mChannelAdapter.getRecCount() != 0) {
				Intent notificationIntent = new Intent(TabWatch.this, TaskReportActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent.putExtra("Tab_Focus", 0);
				PendingIntent contentIntent = PendingIntent.getActivity(TabWatch.this, 0, notificationIntent, 0);
				Notification notification = new Notification();
				notification.icon = R.drawable.notification_anim;
				notification.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
				notification.defaults = Notification.DEFAULT_SOUND;
				notification.setLatestEventInfo(TabWatch.this, getString(R.string.IDS_TASK_NOTIFY_TITLE), getString(R.string.IDS_TASK_NOTIFY_MSG), contentIntent);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(4660, notification);

				Spinner spinner = (Spinner) findViewById(R.id.Rss_Spinner_Folder);
				// The toast names the folder selected in the folder spinner, which is cast to
				// RssFolder.
				RssFolder folder = (RssFolder) spinner.getSelectedItem();

				String msgString = String.format("%s (%s)", getString(R.string.IDS_TAG_REFRESH), folder.getTitle());
				Toast.makeText(TabWatch.this, msgString, Toast.LENGTH_SHORT).show();
				// Queues one refresh task per listed channel from a worker thread, sleeping 100 ms
				// whenever i is a multiple of 10. For example, with 25 channels it sleeps before
				// indexes 0, 10 and 20, and only task 24, the last one, broadcasts.
				Thread t1 = new Thread() {
					public void run() {
						for (int i = 0; i < mChannelAdapter.getRecCount(); i++) {
							// pause briefly every 10 channels
							if (i % 10 == 0) {
								try {
									this.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							RssChannel channel = (RssChannel) mChannelAdapter.getItem(i);
							WatchResearchTaskItem record = new WatchResearchTaskItem("Watch Research", 80, 0);
							record.setItem(channel);
							record.setBroadcast(false);
							record.setTargetType(mType);
							if (i == (mChannelAdapter.getRecCount() - 1)) {
								record.setBroadcast(true);
							}
							record.startProcess();
						}
					}
				};
				t1.start();
			}
		}
			break;

		case 2032: {
			if (mChannelAdapter.getRecCount() != 0) {
				// The clear dialog opens only when there are channels; otherwise a no-data toast
				// is shown.
				createClearSettingDialog();
			} else {
				Toast.makeText(this, getString(R.string.IDS_WATCH_DELETE_NO_DATA), Toast.LENGTH_LONG).show();
			}
		}
			break;

		case 2033: {

			final ArrayList<Integer> childrenFolders = new ArrayList<Integer>();
			for (int i = 0; i < mChannelAdapter.getRecCount(); i++) {
				// Collects the ids of every channel in the current list for initPrepareRemoveList,
				// the same way remove() does for a single channel.
				childrenFolders.add(Integer.valueOf((int) mChannelAdapter.getItemId(i)));
			}
			
			LayoutInflater mInflater = LayoutInflater.from(getApplication());
			View vFolderListConfirm = mInflater.inflate(R.layout.folder_list_confirm, null);
			mTagListView = (TagListView) vFolderListConfirm.findViewById(R.id.TagListView);
			mTagListView.initPrepareRemoveList(ListView.CHOICE_MODE_MULTIPLE, mType, true, childrenFolders);
			mTagListView.setOnItemClickListener(TagListViewOnItemClickListener());

			TextView tv = (TextView) vFolderListConfirm.findViewById(R.id.TextMsg);
			// The message line is hidden because a delete-all has no single channel title to show.
			tv.setVisibility(View.GONE);

			final FolderAdapter folderAdapter = mTagListView.getAdapter();

			if (mChannelAdapter.getRecCount() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TabWatch.this);
				builder.setView(vFolderListConfirm);

				if (folderAdapter.getRecCount() == 0) {
					final LinearLayout ll = (LinearLayout) vFolderListConfirm.findViewById(R.id.TextConfirmLayout);
					ll.setVisibility(View.GONE);

					mTagListView.setVisibility(View.GONE);
				} else {
					final CheckBox checkBox = (CheckBox) vFolderListConfirm.findViewById(R.id.CheckBox);

					folderAdapter.setAllChecked(false);

					if (folderAdapter.getRecCount() == 1) {
						checkBox.setVisibility(View.INVISIBLE);
					} else {
						mTagListView.setOnItemCheckedChangeListener(new TagListView.OnItemCheckedChangeListener() {
							public void OnItemCheckedChange(int position, long id, boolean isChecked, boolean isAllChecked) {
								folderAdapter.setEnabledAllChecked(false);
								checkBox.setChecked(isAllChecked);
								folderAdapter.setEnabledAllChecked(true);
							}
						});

						checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton button, boolean checked) {
								folderAdapter.setAllChecked(checked);
							}
						});
					}
				}

				builder.setTitle(R.string.IDS_WATCH_DELETE_ALL_CONFIRM);
				builder.setPositiveButton(R.string.IDS_OK, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<Integer> idList = new ArrayList<Integer>();
						idList = folderAdapter.getCheckedIdArrayList();
						// ChannelDeleteAll gets the ids of the checked folders plus the current
						// type, folder and search filter. Its completion reaches onMessageHandler
						// as ID_DELETE_CHANNEL_FINISHED.
						ChannelDeleteAll cdal = new ChannelDeleteAll(TabWatch.this, onMessageHandler, mType, mFolderId, idList, mSearch ? mSearchText : "");
						cdal.start();
					}
				}).setNegativeButton(R.string.IDS_CANCEL, null).show();
			} else {
				Toast.makeText(this, getString(R.string.IDS_WATCH_DELETE_NO_DATA), Toast.LENGTH_LONG).show();
			}
		}
			break;

		case 2020: {
			// Sends a broadcast with the action "SortType" and does not sort here.
			sendBroadcast(new Intent("SortType"));

		}
			break;

		case 2006: {
			Bundle bundle = new Bundle();
			bundle.putInt("type", mType);
			bundle.putInt("folder_id", mFolderId);
			Intent intent = new Intent(TabWatch.this, FolderPropertiesActivity.class);
			intent.putExtras(bundle);
			// Opens folder management for the current type and folder; code 2006 has no case of
			// its own in onActivityResult.
			startActivityForResult(intent, 2006);
		}
			break;
		}
		// Every item, handled or not, ends in TabCommon's handler, and its return value is passed
		// on.
		return (super.onOptionsItemSelected(item));
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		// The sort item is hidden when getUseTab() is true or there is only one tab. Returning
		// true keeps the menu shown, and TabCommon's onPrepareOptionsMenu is not called.
		if (RegData.getInstance().getUseTab() || (RegData.getTabCount() == 1)) {
			menu.findItem(2020).setVisible(false);
		} else {
			menu.findItem(2020).setVisible(true);
		}

		return true;
	}

	public void update() {
	}

}
