/*
 * Shows the library tab (type 128) on top of TabCommon: tapping a document opens it in a way
 * chosen by its file type, a long press offers properties or delete, and the options menu adds tag
 * delete, tag manage, sort and import actions. Delete work runs on a background thread or in
 * ChannelDeleteAll, and both report back through onMessageHandler. That handler reloads or patches
 * mLibraryDocAdapter on the thread that created the activity. Child activities return through
 * onActivityResult, keyed by request code. The confirmation dialogs share mTagListView with the
 * tag-list click forwarder.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskitem.bgTask.BackgroundTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.UpdateNewsTaskItem;
import com.talvetra.rssreader.library.adapter.FolderAdapter;
import com.talvetra.rssreader.library.adapter.LibraryDocViewHolder;
import com.talvetra.rssreader.library.ebook.ebookActivity;
import com.talvetra.rssreader.library.model.LibraryDoc;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.subclass.ChannelDeleteAll;
import com.talvetra.rssreader.view.TagListView;

import java.io.File;
import java.util.ArrayList;

public class TabLibrary extends TabCommon {
	/**
	 * Reassigned each time a delete dialog is built; the forwarder from
	 * TagListViewOnItemClickListener reads it at click time, so it always targets the latest
	 * dialog's list.
	 */
	private TagListView mTagListView;
	/**
	 * Request code for RssNewsActivity, matched in onActivityResult.
	 */
	private final int ID_CHANNEL_NEWS_FINISHED = 1007;

	/**
	 * Created with no looper argument, so messages run on the thread that built the activity,
	 * where the adapter and dialogs may be touched.
	 */
	Handler onMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Both flags stay false when the bundle lacks the key, as with message 1024, which is
			// sent with an empty bundle.
			boolean bModifyTag = false;
			boolean bModifyCurrentTag = false;
			
			if (msg.getData().containsKey("ModifyTag")) {
				bModifyTag = msg.getData().getBoolean("ModifyTag");
			}
			if (msg.getData().containsKey("ModifyCurrentTag")) {
				bModifyCurrentTag = msg.getData().getBoolean("ModifyCurrentTag");
			}
			switch(msg.what) {
			case ChannelDeleteAll.ID_DELETE_CHANNEL_FINISHED:
				// loadData runs unless ModifyTag is set, while ActivityResult_TagManage runs when
				// either flag is set. With only ModifyCurrentTag set, both run.
				if (!bModifyTag) {
					loadData();
				}
				if (bModifyTag || bModifyCurrentTag) {
					ActivityResult_TagManage(msg.getData());
				}
				break;
			// Sent once by the update task's onFinishNotify, after onPeriodNotify has patched each
			// row, so the list redraws a single time.
			case 1024:
				mLibraryDocAdapter.notifyDataSetChanged();
				break;
			// The bundle goes straight to ActivityResult_TagManage.
			case 2002:
				ActivityResult_TagManage(msg.getData());
				break;
			case 2057:		// result of the single document delete thread
				// Closed before the result is checked because delete() makes the progress dialog
				// non-cancelable, so only this message dismisses it.
				closeProgressDialog();
				boolean bResult = msg.getData().getBoolean("result");
				if (bResult) {
					// With no tag changes only the one row is removed by id; delete() sets both
					// flags together whenever a folder was checked.
					if (!bModifyTag && !bModifyCurrentTag) {
						mLibraryDocAdapter.removeById(msg.getData().getInt("news_id"));
						mLibraryDocAdapter.notifyDataSetChanged();
					} else {
						ActivityResult_TagManage(msg.getData());
					}
					// For example, the success string followed by " (My Title)".
					String msg_text = getString(R.string.IDS_LIBRARY_DELETE_SUCCESS) + " (" + msg.getData().getString("news_title") + ")";					
					Toast.makeText(TabLibrary.this, msg_text, Toast.LENGTH_LONG).show();
				} else {
					new AlertDialog.Builder(TabLibrary.this)
					.setTitle(R.string.IDS_LIBRARY_DELETE_FAILED)
					.setMessage(msg.getData().getString("news_title"))
					.setPositiveButton(R.string.IDS_OK, null)
					.show();
				}
				break;
			}
		}
	};
	
	/**
	 * Builds a LibraryDoc holding only the returned id, lets service 128 fill it in place, then
	 * replaces the matching row and redraws.
	 */
	private void ActivityResult_docProperties(Bundle bundle) {
		int id = bundle.getInt("id");
		LibraryDoc doc = new LibraryDoc();
		doc.setId(id);
		ServiceAgent.getInstance().takeService(128).loadSingleItemAction(doc);
		if (doc != null) {
			mLibraryDocAdapter.update(doc);
			mLibraryDocAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Forwards clicks to whatever mTagListView holds when the click happens, not when the listener
	 * was made.
	 */
	private AdapterView.OnItemClickListener TagListViewOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				mTagListView.onItemClick(a, v, position, id);
			}			
		};
	}
	
	/**
	 * Request 2050 comes back to onActivityResult, which reloads the list on RESULT_OK.
	 */
	private void add() {
		Intent i = new Intent(this, ImportLibraryFileActivity.class);
		startActivityForResult(i, 2050);
	}
	
	/**
	 * Asks to confirm deleting one document, showing its title and a checkable list of folders;
	 * checked folders are deleted along with it.
	 */
	private void delete(final LibraryDoc doc) {
		// Holds only this document's id and is passed with the type to initPrepareRemoveList.
		ArrayList<Integer> filterList = new ArrayList<Integer>();
		filterList.add(doc.getId());
		
		LayoutInflater i = LayoutInflater.from(this);
		final View copy = i.inflate(R.layout.folder_list_confirm, null);
		mTagListView = (TagListView) copy.findViewById(R.id.TagListView);
		mTagListView.initPrepareRemoveList(ListView.CHOICE_MODE_MULTIPLE, mType, true, filterList);
		mTagListView.setOnItemClickListener(TagListViewOnItemClickListener());
		((TextView)copy.findViewById(R.id.TextMsg)).setText(doc.getTitle());
		
		final FolderAdapter folderAdapter = mTagListView.getAdapter();
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setView(copy);
		// With no folders to offer, the confirm text and the list are hidden, leaving just the
		// title and buttons.
		if (folderAdapter.getRecCount() == 0) {
			((LinearLayout)copy.findViewById(R.id.TextConfirmLayout)).setVisibility(View.GONE);
			mTagListView.setVisibility(View.GONE);
		} else {
			final CheckBox checkBox = (CheckBox)copy.findViewById(R.id.CheckBox);
			// Rows start unchecked, so no folder is deleted unless the user picks it.
			folderAdapter.setAllChecked(false);
			// With one row the select-all checkbox is hidden and the row is checked directly.
			if (folderAdapter.getRecCount() == 1) {
				checkBox.setVisibility(View.INVISIBLE);
			} else {			
				// setChecked below fires the checkbox listener, which calls setAllChecked, so the
				// adapter's all-checked handling is switched off around it and back on after.
				mTagListView.setOnItemCheckedChangeListener(new TagListView.OnItemCheckedChangeListener() {
					@Override
					public void OnItemCheckedChange(int position, long id, boolean oldChecked, boolean newChecked) {
						folderAdapter.setEnabledAllChecked(false);
						checkBox.setChecked(newChecked);
						folderAdapter.setEnabledAllChecked(true);
					}			
				});
				
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean newChecked) {
						folderAdapter.setAllChecked(newChecked);
					}});
			}
		}
		
		dlg.setTitle(R.string.IDS_LIBRARY_DELETE_CONFIRM);
		dlg.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Non-cancelable; it stays up until message 2057 arrives.
				mProgressDialog = new ProgressDialog(TabLibrary.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
				mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_DELETE_DATA));
				mProgressDialog.show();
		    	
				// Database and file deletes run here; results reach the UI only through
				// onMessageHandler.
				Thread bgThread = new Thread() {
					public void run() {
						Service pService = ServiceAgent.getInstance().takeService(128);
						// Only this result decides between the success toast and the failure
						// dialog; the folder and ebook calls below do not change it.
						boolean result = pService.deleteItemAction(doc);
						boolean bModifyCurrentTag = false;
						boolean bModifyTag = false;
						
						// Any checked folder sets both flags, so the handler passes the bundle to
						// ActivityResult_TagManage instead of removing a single row.
						if (folderAdapter.getCheckdCount() > 0) {
							bModifyTag = true;
							bModifyCurrentTag = true;
							ArrayList<Integer> idList = folderAdapter.getCheckedIdArrayList();
							for(int i = 0; i < idList.size(); i++) {
								RssFolder folder = new RssFolder();
								folder.setId(idList.get(i));
								pService.deleteFolderAction(folder);
							}
						}
						// Extra cleanup is chosen by extension, ignoring case, for example "EPUB"
						// or "pdb"; other types get none.
						if (doc.getFileType().equalsIgnoreCase("epub")) {
							pService.eb_deleteEpub(doc);
						} else if (doc.getFileType().equalsIgnoreCase("pdb")) {
							pService.eb_deletePdb(doc);
						}
						
						// These keys are the ones the 2057 case reads back.
						Bundle param = new Bundle();
						param.putInt("news_id", doc.getId());
						param.putString("news_title", doc.getTitle());
						param.putBoolean("result", result);
						param.putBoolean("ModifyTag", bModifyTag);
						param.putBoolean("ModifyCurrentTag", bModifyCurrentTag);
						Message message = onMessageHandler.obtainMessage(2057);
						message.setData(param);
						onMessageHandler.sendMessage(message);
					}
				};
				bgThread.start();
			}
		})
		.setNegativeButton(R.string.IDS_CANCEL, null)
		.show();
	}

	/**
	 * Request 2051 carries the current folder and the document id; the result either reloads
	 * everything or refreshes this one row.
	 */
	private void properties(final LibraryDoc doc) {
		Intent i = new Intent(this, LibraryDocPropertiesActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("folder_id", mFolderId);
		bundle.putInt("id", doc.getId());
		i.putExtras(bundle);
		startActivityForResult(i, 2051);
	}

	/**
	 * Opens a tapped document by type: html/htm in RssNewsActivity, epub/pdb in ebookActivity if
	 * the file exists, and anything else in an external viewer.
	 */
	private AdapterView.OnItemClickListener onListViewItemClick() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index, long id) {
				// Rows whose id is not positive are ignored.
				if (id > 0) {
					LibraryDocViewHolder viewHolder = (LibraryDocViewHolder) v.getTag();
					final LibraryDoc doc = (LibraryDoc) viewHolder.common;
					if (doc.getFileType().equalsIgnoreCase("html") ||
							doc.getFileType().equalsIgnoreCase("htm")) {
						ArrayList<Integer> newsIdList = new ArrayList<Integer>();
						// Collects the id of every adapter row in order and sends the list as
						// "news_id" with the tapped id.
						for(int i = 0; i < mLibraryDocAdapter.getCount(); i++) {
							newsIdList.add((int)mLibraryDocAdapter.getItemId(i));
						}

						Bundle bundle = new Bundle();
						bundle.putInt("channel_type", mType);
						bundle.putString("channel_title", doc.getTitle());
						bundle.putInt("id", doc.getId());
						bundle.putIntegerArrayList("news_id", newsIdList);
						startActivityForResult(new Intent(TabLibrary.this, RssNewsActivity.class).putExtras(bundle), ID_CHANNEL_NEWS_FINISHED);
					} else if (doc.getFileType().equalsIgnoreCase("epub") || 
							doc.getFileType().equalsIgnoreCase("pdb")) {
						// For ebooks getHtmlURL holds the local file path checked here and shown
						// in the error dialog.
						File file = new File(doc.getHtmlURL());
						if (file.exists()) {
							Bundle bundle = new Bundle();
							bundle.putInt("id", doc.getId());
							startActivity(new Intent(TabLibrary.this, ebookActivity.class).putExtras(bundle));
						} else {
							new AlertDialog.Builder(TabLibrary.this)
							.setTitle(R.string.IDS_EBOOK_FILE_NOT_EXISTS)
							.setMessage(doc.getHtmlURL())
							.show();
						}
					} else {
						// For example, library path "/sdcard/lib", file path "/docs", name
						// "report" and type "txt" give "/sdcard/lib/docs/report.txt" before
						// replaceFileSeparator runs.
						String path = RegData.getInstance().getLibraryPath() + doc.getFilePath() + System.getProperty("file.separator") + doc.getFileName() + "." + doc.getFileType();
						path = FileUtils.replaceFileSeparator(path);
						// Any exception from the count update or the launch is swallowed, so the
						// tap then shows nothing.
						try {
							Service service = ServiceAgent.getInstance().takeService(128);
							// The row at the tapped index is cast to RssNews, and its click count
							// goes up by one and is saved before the viewer opens.
							RssNews news = (RssNews) mLibraryDocAdapter.getItem(index);
							news.setClickCount(news.getClickCount() + 1);
							service.updateItemAction(news);
							
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse("file://" + path), RssUtils.getMimeType(doc.getFileType()));
							intent.addCategory("android.intent.category.DEFAULT");
							startActivity(Intent.createChooser(intent, "talveTra"));
						} catch(Exception err) {
						}
					}
				}
			}			
		};
	}
	
	/**
	 * The menu items follow the array resource: index 0 opens properties and index 1 deletes.
	 */
	private AdapterView.OnItemLongClickListener onListViewItemLongClick() {
		return new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int index,	long id) {
				if (id > 0) {
					LibraryDocViewHolder viewHolder = (LibraryDocViewHolder) v.getTag();
					final LibraryDoc doc = (LibraryDoc) viewHolder.common;
					new AlertDialog.Builder(TabLibrary.this)
					.setTitle(R.string.IDS_MAIN_POPUP_MENU_LIBRARY_TITLE)
					.setItems(R.array.IDR_MAIN_POPUP_MENU_LIBRARY, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
							case 0:
								properties(doc);
								break;
							case 1:
								delete(doc);
								break;
							}
						}
					})
					.show();
				}
				// Returning true for every row, including those with id not above zero, consumes
				// the long press so the item click does not also fire.
				return true;
			}
		};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// On RESULT_OK the "news_id" extra is read as a list of RssNews and fed to an
		// UpdateNewsTaskItem; a null or empty list starts nothing.
		case ID_CHANNEL_NEWS_FINISHED:
			if (resultCode == RESULT_OK) {
				Bundle bundle = intent.getExtras();
				@SuppressWarnings("unchecked")
				ArrayList<RssNews> newsIdList = (ArrayList<RssNews>) bundle.getSerializable("news_id");
				if ((newsIdList != null) && (newsIdList.size() > 0)) {
					UpdateNewsTaskItem updateNewsTask = new UpdateNewsTaskItem("Update News Task", 80, 0);
					updateNewsTask.setItem(null);
					updateNewsTask.setUpdateList(newsIdList);
					updateNewsTask.setTargetType(mType);
					updateNewsTask.setNotification(new BackgroundTaskItem.BackgroundTaskNotification() {
						@Override
						public void onStartNotify(RssCommon param) {}
						@Override
						public void onPeriodNotify(RssCommon param) {
							RssNews item = (RssNews)param;
							mLibraryDocAdapter.update(item);
						}

						@Override
						public void onFinishNotify(RssCommon param) {
							onMessageHandler.sendEmptyMessage(1024);
						}			
					});
					updateNewsTask.startProcess();			
				}
			}
			break;
		// Import finished; reloads so the new document appears.
		case 2050:
			if (resultCode == RESULT_OK) {
				loadData();
			}
			break;
		case 2051:
			if (resultCode == RESULT_OK) {
				// A current-tag change forces a full reload; otherwise only the edited row is
				// refreshed.
				if (intent.getExtras().getBoolean("ModifyCurrentTag"))
					loadData();
				else
					ActivityResult_docProperties(intent.getExtras());
			}
			break;
		default:
			// Other codes, including 2006 from tag manage, go to TabCommon.
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so anything the base class reads during its onCreate already
		// sees type 128.
		setType(128);
		super.onCreate(savedInstanceState);
		
		setOnItemLongClickListener(onListViewItemLongClick());
		setOnItemClickListener(onListViewItemClick());
	}
	
	/**
	 * Left empty, so the base class's calls to update do nothing here.
	 */
	@Override
	public void update() {}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The two top-level entries get icons scaled to this size; the submenu items use the
		// two-argument scale.
		Rect rcMenuSize = RegData.getInstance().getMenuIconSize(this);
		SubMenu menu_tag = menu.addSubMenu(0, 2001, 0, R.string.IDS_TAG).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_group, rcMenuSize.width(), rcMenuSize.height()));
		menu_tag.add(0, 2005, 0, R.string.IDS_TAG_DOC_DELETE).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_group));
		menu_tag.add(0, 2006, 0, R.string.IDS_TAG_MANAGE).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_group));
		menu_tag.add(0, 2020, 0, R.string.IDS_SORT_TYPE2).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.toolbar_sort));
		menu.add(0, 2050, 0, R.string.IDS_LIBRARY_DOC_ADD).setIcon(BitmapUtils.bitmapScale2(getResources(), R.drawable.menu_channel, rcMenuSize.width(), rcMenuSize.height()));
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids 2006 and 2050 are reused as request codes, so their results return to the
		// matching cases in onActivityResult.
		switch(item.getItemId()) {
		case 2020:
			// Broadcasts the "SortType" action and leaves the sort handling to its receivers.
			sendBroadcast(new Intent("SortType")); 
			break;
		case 2006:
			Intent i = new Intent(this, FolderPropertiesActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("type", mType);
			bundle.putInt("folder_id", mFolderId);
			i.putExtras(bundle);
			startActivityForResult(i, 2006);
			break;
		case 2050:
			add();
			break;
		case 2005:
			// Collects the id of every document in the adapter for initPrepareRemoveList.
			ArrayList<Integer> filterList = new ArrayList<Integer>();
			for(int j = 0; j < mLibraryDocAdapter.getRecCount(); j++) {
				filterList.add((int)mLibraryDocAdapter.getItemId(j));
			}
			
			LayoutInflater impInflater = LayoutInflater.from(this);
			final View copy = impInflater.inflate(R.layout.folder_list_confirm, null);
			mTagListView = (TagListView) copy.findViewById(R.id.TagListView);
			mTagListView.initPrepareRemoveList(ListView.CHOICE_MODE_MULTIPLE, mType, true, filterList);
			mTagListView.setOnItemClickListener(TagListViewOnItemClickListener());
			((TextView)copy.findViewById(R.id.TextMsg)).setVisibility(View.GONE);
			
			final FolderAdapter folderAdapter = mTagListView.getAdapter();
			
			// With no documents only a toast is shown, and the dialog view built above is unused.
			if (mLibraryDocAdapter.getRecCount() > 0) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setView(copy);
				if (folderAdapter.getRecCount() == 0) {
					((LinearLayout)copy.findViewById(R.id.TextConfirmLayout)).setVisibility(View.GONE);
					mTagListView.setVisibility(View.GONE);
				} else {
					final CheckBox checkBox = (CheckBox)copy.findViewById(R.id.CheckBox);
					folderAdapter.setAllChecked(false);
					if (folderAdapter.getRecCount() == 1) {
						checkBox.setVisibility(View.INVISIBLE);
					} else {			
						mTagListView.setOnItemCheckedChangeListener(new TagListView.OnItemCheckedChangeListener() {
							@Override
							public void OnItemCheckedChange(int position, long id, boolean oldChecked, boolean newChecked) {
								folderAdapter.setEnabledAllChecked(false);
								checkBox.setChecked(newChecked);
								folderAdapter.setEnabledAllChecked(true);
							}			
						});
						
						checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0, boolean newChecked) {
								folderAdapter.setAllChecked(newChecked);
							}});
					}
				}
				
				dlg.setTitle(R.string.IDS_LIBRARY_DELETE_ALL_CONFIRM);
				dlg.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Holds the checked folder ids; the new empty list is replaced at once.
						ArrayList<Integer> deleteList = new ArrayList<Integer>();		
						deleteList = folderAdapter.getCheckedIdArrayList();
						
						// The search text is passed only while mSearch is set, otherwise an empty
						// string; the finish message is handled by onMessageHandler.
						ChannelDeleteAll cda = new ChannelDeleteAll(TabLibrary.this, onMessageHandler, mType, mFolderId, deleteList, (mSearch ? mSearchText : ""));
						cda.start();
					}
				})
				.setNegativeButton(R.string.IDS_CANCEL, null)
				.show();
			} else {
				Toast.makeText(this, getString(R.string.IDS_LIBRARY_DELETE_NO_DATA), Toast.LENGTH_LONG).show();
			}
			break;
		}
		// Reached after every case, so the base class also sees each item.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sort item is hidden when tabs are in use or only one tab exists, and shown
		// otherwise.
		if( (RegData.getInstance().getUseTab()) || (RegData.getTabCount() == 1) ) {
			menu.findItem(2020).setVisible(false);
		} else {
			menu.findItem(2020).setVisible(true);
		}
		return true;
	}

}
