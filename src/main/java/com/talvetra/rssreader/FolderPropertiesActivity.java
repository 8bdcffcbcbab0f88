/*
 * Manages the folders of one item type: adds them, renames them and deletes them, showing the
 * result in a TagListView. The type and the caller's current folder id come from the launching
 * intent. Add and rename call the Service synchronously. Deletion first asks which of the folder's
 * channels to delete, then runs on a worker thread that sends message 2005 to onMessageHandler,
 * and the list is updated on that message. Successful changes set two flags that the Back key
 * returns to the caller. A SyncNotify broadcast reloads the list.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.rssreader.library.adapter.FolderAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.view.ChannelListView;
import com.talvetra.rssreader.view.TagListView;

import java.util.ArrayList;

public class FolderPropertiesActivity extends BaseActivity {
	/**
	 * These values only choose the prompt text in showSelectItemDialog.
	 */
	private static final byte PT_UPDATE = 1;
	private static final byte PT_DELETE = 2;
	
	/**
	 * mType is the "type" extra, and it selects the Service, the header icon and which folders the
	 * list loads.
	 */
	private int mType;
	/**
	 * mModifyCurrentTag is set only when the folder whose id equals mFolderId is renamed or
	 * deleted. mModifyTag is set on any successful add, rename or delete.
	 */
	private boolean mModifyCurrentTag = false;
	private boolean mModifyTag = false;
	private int mFolderId;
	
	private FolderAdapter mAdapter;
	/**
	 * The launching intent is reused as the result intent, so its extras come back with the two
	 * flags added.
	 */
	private Intent mIntent;
	private TagListView mTagListView;
	/**
	 * The progress dialog is created on the main thread in the delete confirmation, then dismissed
	 * and cleared in the worker thread's finally block.
	 */
	private ProgressDialog mProgressDialog;
	
    /**
     * The trimmed edit-box text is the title, and an empty title only prompts. Any result code
     * other than the three handled ones falls through and does nothing.
     */
    private View.OnClickListener OnAppendClick(){
    	return new View.OnClickListener(){
    		public void onClick(View v){
    			EditText editText = (EditText) findViewById(R.id.FolderProperties_EditText_Title);
    			String title = editText.getText().toString().trim();
    			
    			if (title.length() != 0){
	    			RssFolder object = new RssFolder();
	    			object.setTitle(title);
	    	    	Service service = ServiceAgent.getInstance().takeService(mType);
	    	    	
	    	    	int result = service.addFolderAction(object);
	    	    	String msg = "";
	    	    	switch (result) {
	    	    		// Duplicate folder
						case 131 :
							new AlertDialog.Builder(FolderPropertiesActivity.this)
							.setTitle(R.string.IDS_FOLDER_INSERT_DUPLICATE)
							.setMessage(title)
							.setPositiveButton(R.string.IDS_OK, null)
							.show();
							break;
						// Insert failed
						case 121 :
							new AlertDialog.Builder(FolderPropertiesActivity.this)
							.setTitle(R.string.IDS_FOLDER_INSERT_FAILED)
							.setMessage(title)
							.setPositiveButton(R.string.IDS_OK, null)
							.show();
							break;
						// Insert succeeded
						case 101 :
							mModifyTag = true;
							
							// The new folder goes into the adapter at -1 using the id read from
							// object after addFolderAction, rather than reloading the list.
							mAdapter.insertItem(-1, object.getId(), object.getTitle());
							// The selection and checks are cleared, so no folder stays selected
							// for Update or Delete after an add.
							mTagListView.resetCheckedLocation();
							mAdapter.setAllChecked(false);
							mAdapter.notifyDataSetChanged();
							editText.setText("");
							// This re-enables Update and Delete now that the list has at least one
							// record.
							changeActionButtonStatus();
							
							msg = (String)getString(R.string.IDS_FOLDER_INSERT_SUCCESS) + " (" + object.getTitle() + ")";
							
							Toast toast = Toast.makeText(FolderPropertiesActivity.this, msg, Toast.LENGTH_LONG);
            				toast.show();
            				
            				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
            				// getCurrentFocus supplies the window token used to hide the soft
            				// keyboard.
            				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            				
							break;
					}
    			}
    			else {
    				showInputTitleDialog();
    			}
    		}
     	};
    }
   
    private View.OnClickListener OnDeleteClick(){
    	return new View.OnClickListener(){
    		public void onClick(View view){
    			// Without a selected folder only a prompt is shown. Otherwise the dialog lists the
    			// folder's channels, where checked ones are deleted and unchecked ones are kept.
    			if (mTagListView.getCheckedPosition() == -1){
    				showSelectItemDialog(PT_DELETE);
        		}
    			else {
    				// The folder is final because the confirm listener and the worker thread use
    				// it after this click returns.
    				final RssFolder folder = (RssFolder) mAdapter.getItem(mTagListView.getCheckedPosition());
    				
					LayoutInflater layoutInflater = LayoutInflater.from(FolderPropertiesActivity.this);
					View v = layoutInflater.inflate(R.layout.channel_list_confirm, null);
					final ChannelListView channelListView = (ChannelListView) v.findViewById(R.id.ChannelListView);
					channelListView.initPrepareRemoveList(mType, folder.getId());
					final ChannelListView.CheckableChannelAdapter channelAdapter = channelListView.getAdapter();
					RssCommon object = (RssCommon) mTagListView.getAdapter().getItem(mTagListView.getCheckedPosition());
					
					TextView textView = (TextView) v.findViewById(R.id.TextMsg);
					textView.setText(object.getTitle());
					
					AlertDialog.Builder builder = new AlertDialog.Builder(FolderPropertiesActivity.this);
					builder.setView(v);
					
					// Hide the channel list when the folder holds no channels
					if (channelAdapter.getRecCount() == 0){
						LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.TextConfirmLayout);
						linearLayout.setVisibility(View.GONE);
						channelListView.setVisibility(View.GONE);
					}
					else {
						final CheckBox checkBox = (CheckBox) v.findViewById(R.id.CheckBox);
						// All channels start unchecked, so by default none is deleted and all are
						// remapped to tag 1.
						channelAdapter.setAllChecked(false);
						
						if (channelAdapter.getRecCount() == 1){
							// With a single channel the check-all box is hidden but keeps its
							// space, leaving the row itself as the only toggle.
							checkBox.setVisibility(View.INVISIBLE);
						}
						else {
							// Keep the "check all" box in sync with the list
							channelListView.setOnItemCheckedChangeListener(new ChannelListView.OnItemCheckedChangeListener(){
								@Override
								public void OnItemCheckedChange(int position, long id, boolean isChecked, boolean checked) {
					            	// setChecked on the box fires its change listener below.
					            	// Turning off the adapter's all-checked handling around the
					            	// call keeps that mirrored update from being applied back to
					            	// the list.
					            	channelAdapter.setEnabledAllChecked(false);
					            	checkBox.setChecked(checked);
					            	channelAdapter.setEnabledAllChecked(true);
								}
							});
					    
							checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									channelAdapter.setAllChecked(isChecked);
								}
							});
						}
					}
					
					builder.setTitle(R.string.IDS_FOLDER_DELETE_CONFIRM);
					builder.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							mProgressDialog = new ProgressDialog(FolderPropertiesActivity.this); 
   	        	        	mProgressDialog.setTitle(getString(R.string.IDS_PROCESS)); 
   	        	        	String msg = getString(R.string.IDS_PROCESS_DELETE_FOLDER);
   	        	        	mProgressDialog.setMessage(msg); 
							// The dialog cannot be cancelled, so it stays up until the worker
							// thread dismisses it.
							mProgressDialog.setCancelable(false);
   	        	        	mProgressDialog.show();
   	        	        	
   	    	    			// Database work runs off the main thread. Its outcome comes back
   	    	    			// through onMessageHandler, which is created as a field of the
   	    	    			// activity and so runs on the main thread.
   	    	    			new Thread(){
   	    	    				public void run(){
   	    	    					// entry marks a checked channel held by a running task, and
   	    	    					// result holds deleteFolderAction's return. Both stay false
   	    	    					// unless those points are reached.
   	    	    					boolean entry = false;
   	    	    					boolean result = false;
   	    	    					
   	    	    					try {
	   	    	    					// Checked channels, to be deleted
	   	        	    			    RssFolder folderEntry = new RssFolder();
	   	        	    			    // Unchecked channels, to be kept
	   	        	    			    RssFolder folderNomal = new RssFolder();
	   	    	    			    	Service service = ServiceAgent.getInstance().takeService(mType);
	   	    	    			    	
	   	    	    			    	boolean found = false;
	   	    	    			    	// For example, with A unchecked, B checked and free, and C
	   	    	    			    	// checked and locked, A goes to folderNomal, B to
	   	    	    			    	// folderEntry, and C breaks the loop. Because found is
	   	    	    			    	// set, nothing in the database changes, and the handler
	   	    	    			    	// shows IDS_TASK_IS_PROCESSING.
	   	    	    			    	for (int i = 0; i < channelAdapter.getRecCount(); i++) {
	   	    	    			    		RssChannel channelItem = (RssChannel)channelAdapter.getItem(i);
										    if (channelItem.getChecked() == false) {
										    	folderNomal.addItem(channelItem);
										    }
										    else if (channelItem.getChecked() == true){
										    	// A channel in use by a running task stops the deletion
										    	if (MyTaskAgent.getInstance().isItemLocked(channelItem, false)) {
										    		entry = true;
										    		found = true;
										    		break;
										    	}
										    	else {
										    		folderEntry.addItem(channelItem);
										    	}
										    }
	   	    	    			    	}
	   	    	    			    	
	   	    	    			    	if (!found) {
		   		    	    			    for (int i = 0; i < folderNomal.getChannelCount(); i++) {
		    			    	    			RssChannel channelItem = (RssChannel) folderNomal.getChannelByIndex(i);
		    			    	    			
		    			    	    			// A fresh one-element list holding tag id 1 is built
		    			    	    			// for each kept channel.
		    			    	    			ArrayList<Integer> tagIdArrayList = new ArrayList<Integer>();
		    			    	    			tagIdArrayList.add(Integer.valueOf(1));
		    			    	    			
		    			    	    			// Move the kept channel's tag mapping to tag 1.
		    		    	    				service.clearTagMappingAction(channelItem);
		    		    	    				service.insertTagMappingAction(tagIdArrayList, channelItem);
		    		    	    			}
		    		    	    			
		    	    			    		// Delete the checked channels.
		    	    			    		for (int i = 0; i < folderEntry.getChannelCount(); i++) {
		    			    	    			RssChannel channelItem = (RssChannel) folderEntry.getChannelByIndex(i);
		    			    	    			
						                        // Scheduled tasks for the channel are removed before
						                        // the channel itself is deleted.
						                        MyTaskAgent.getInstance().removeSchedulingTasks(channelItem);
		    			    	    			service.deleteChannelAction(channelItem);
		    			    	    		}
		    			    	    		
		    	    			    		// The folder is deleted only after every channel has
		    	    			    		// been remapped or deleted, and the reported result is
		    	    			    		// this call's return alone.
		    	    			    		result = service.deleteFolderAction(folder);
	   	    	    			    	}
   	    	    					}
   	    	    					finally {
	   	    	    					// The finally block dismisses the dialog and posts the
	   	    	    					// message even if a service call throws. In that case
	   	    	    					// result is still false, so it is reported as a failure.
	   	    	    					mProgressDialog.dismiss();
	   	    	    					mProgressDialog = null;
	   	    	    					
	   	    	    					Bundle bundle = new Bundle();
	   	    	    					bundle.putBoolean("result", result);
	   	    	    					bundle.putBoolean("entry", entry);
	   	    	    					// The id and title are copied so the handler can compare
	   	    	    					// the id with mFolderId and build the toast without the
	   	    	    					// folder object.
	   	    	    					bundle.putInt("folder_id", folder.getId());
	   	    	    					bundle.putString("folder_title", folder.getTitle());
	   	    	    					
	   	    	    					Message newMsg = new Message();
	   	    	    					newMsg.setData(bundle);
	   	    	    					newMsg.what = 2005;
	   	    	    					onMessageHandler.sendMessage(newMsg);
	   	    	    				}
   	    	    				}
   	    	    			}.start();
						}
					});
					builder.setNegativeButton(R.string.IDS_CANCEL, null);
					builder.show();
	        	 }
    		}
     	};
    }
    
    private View.OnClickListener OnUpdateClick(){
    	return new View.OnClickListener(){
    		public void onClick(View v){
    			// A selection is required, and then a non-empty trimmed title.
    			if (mTagListView.getCheckedPosition() != -1){
    				EditText editText = (EditText) findViewById(R.id.FolderProperties_EditText_Title);
        			String title = editText.getText().toString().trim();
        			
        			if (title.length() != 0){
	    				RssFolder object = (RssFolder) mAdapter.getItem(mTagListView.getCheckedPosition());
	    				
	    				boolean duplicate = false;
	    				// For example, with rows "News" and "Tech" and row 0 selected, typing
	    				// "Tech" matches row 1 and is a duplicate. Typing "News" skips row 0, so
	    				// saving an unchanged title is allowed.
	    				for (int i = 0; i < mAdapter.getCount(); i++) {
	    					if (i != mTagListView.getCheckedPosition()) {
	    						RssFolder element = (RssFolder) mAdapter.getItem(i);
	    						// equals is case-sensitive, so "tech" does not count as a
	    						// duplicate of "Tech".
	    						if (element.getTitle().equals(title)) {
	    							duplicate = true;
	    							break;
	    						}
	    					}
	    				}
	    				
	    				if (duplicate) {
							new AlertDialog.Builder(FolderPropertiesActivity.this)
							.setTitle(R.string.IDS_FOLDER_UPDATE_DUPLICATE)
							.setMessage(title)
							.setPositiveButton(R.string.IDS_OK, null)
							.show();
	    				}
	    				else {
		    				String oldTitle = object.getTitle();
		    				// The title is set on the adapter's own object before the service
		    				// call, so notifyDataSetChanged shows it. On failure it is restored
		    				// from oldTitle.
		    				object.setTitle(title);
		    				
		    		    	Service service = ServiceAgent.getInstance().takeService(mType);
		    		    	boolean result = service.updateFolderAction(object);
		    		    	
		    		    	if (result){
		    		    		if (object.getId() == mFolderId) {
		    		    			mModifyCurrentTag = true;
		    		    		}
		    					mModifyTag = true;
		    					
		    		    		mAdapter.notifyDataSetChanged();
		    		    		
		    		        	String msg = (String)getString(R.string.IDS_FOLDER_UPDATE_SUCCESS) + " (" + object.getTitle() + ")";
		    					Toast toast = Toast.makeText(FolderPropertiesActivity.this, msg, Toast.LENGTH_LONG);
		        				toast.show();
		        				
		        				// Only a successful rename clears the selection and the edit box.
		        				// A failure keeps both so the user can retry.
		        				mTagListView.removeChoices();
		        				editText.setText("");
		        				
		        				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		        				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    		    	}
		    		    	else {
		    		    		object.setTitle(oldTitle);
		    		    		new AlertDialog.Builder(FolderPropertiesActivity.this)
								.setTitle(R.string.IDS_FOLDER_UPDATE_FAILED)
								.setMessage(title)
								.setPositiveButton(R.string.IDS_OK, null)
								.show();
		    		    	}
	    				}
        			}
        			else {
        				showInputTitleDialog();
        			}
        		}
        		else {
    				showSelectItemDialog(PT_UPDATE);
        		}
        	}
     	};
    }
    
    private AdapterView.OnItemClickListener TagListViewOnItemClickListener(){
    	return new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			// TagListView handles the click first so its checked position is updated before
    			// the title is copied into the edit box.
    			mTagListView.onItemClick(parent, view, position, id);
    			// Put the selected folder's title into the edit box
				EditText editText = (EditText) findViewById(R.id.FolderProperties_EditText_Title);
				editText.setText(((RssFolder) mAdapter.getItem(position)).getTitle());
        		changeActionButtonStatus();
        	} 
    	};
    }
    
    private void changeActionButtonStatus() {
		// Update and Delete are enabled only when the adapter has records, while Append is never
		// touched here. Disabled icons are drawn at alpha 100 of 255 with fresh drawables on each
		// call.
		boolean isEnabled = mAdapter.getRecCount() == 0 ? false : true;
		int alpha = isEnabled ? 255 : 100;
		Rect rect = RegData.getInstance().getButtonIconSize(this);
		
		Button editButton = (Button) findViewById(R.id.FolderProperties_Button_Update);
		Button deleteButton = (Button) findViewById(R.id.FolderProperties_Button_Delete);
		editButton.setEnabled(isEnabled);
		deleteButton.setEnabled(isEnabled);
		
		Drawable drawable = getResources().getDrawable(R.drawable.edit);
		drawable.setBounds(rect);
		drawable.setAlpha(alpha);
		editButton.setCompoundDrawables(drawable, null, null, null);
		
		drawable = getResources().getDrawable(R.drawable.remove);
		drawable.setBounds(rect);
		drawable.setAlpha(alpha);
		deleteButton.setCompoundDrawables(drawable, null, null, null);
	}
    
    /**
     * Only what 2005 is handled here, and every message is also passed to the base Handler.
     */
    Handler onMessageHandler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
        	switch (msg.what) { 
	    		// Folder deletion finished
	    		case 2005 :
	    			messageHandler_deleteFinished(msg.getData());
	    			break;
        	} 
        	super.handleMessage(msg); 
        } 
    }; 
    
    /**
     * On success the row at the current checked position is removed, rather than being looked up
     * by folder_id.
     */
    private void messageHandler_deleteFinished(Bundle bundle){
		if (bundle.getBoolean("result")) {
			if (bundle.getInt("folder_id") == mFolderId) {
				mModifyCurrentTag = true;
			}
			mModifyTag = true;
			
			mAdapter.remove(mTagListView.getCheckedPosition());
			mTagListView.resetCheckedLocation();
			mAdapter.setAllChecked(false);
			((EditText) findViewById(R.id.FolderProperties_EditText_Title)).setText("");
			changeActionButtonStatus();
			
			String msg = (String)getString(R.string.IDS_FOLDER_DELETE_SUCCESS) + " (" + bundle.getString("folder_title") + ")";
			
			Toast toast = Toast.makeText(FolderPropertiesActivity.this, msg, Toast.LENGTH_LONG);
			toast.show();
		}
		else {
			// A locked channel shows the processing message, and any other failure shows the
			// generic delete failure.
			String msg = bundle.getBoolean("entry") ? getString(R.string.IDS_TASK_IS_PROCESSING) : getString(R.string.IDS_FOLDER_DELETE_FAILED);
			
			new AlertDialog.Builder(FolderPropertiesActivity.this)
			.setTitle(msg)
			.setPositiveButton(R.string.IDS_OK, null)
			.show();
		}
    }
    
    private void showInputTitleDialog(){
		new AlertDialog.Builder(FolderPropertiesActivity.this)
		.setTitle(R.string.IDS_DLG_FOLDER_PROPERTIES_MSG_INPUT_TITLE)
		.setPositiveButton(R.string.IDS_OK, null)
		.show();
		EditText editText = (EditText) findViewById(R.id.FolderProperties_EditText_Title);
		// Focus returns to the title box so the user can type right after closing the prompt.
		editText.requestFocus();
    }
    
    private void showSelectItemDialog(byte type){
		// PT_UPDATE picks the update prompt, and any other value picks the delete prompt.
		int id = (type == PT_UPDATE) ? R.string.IDS_SELECT_UPDATE_ITEM : R.string.IDS_SELECT_DELETE_ITEM;
		new AlertDialog.Builder(FolderPropertiesActivity.this)
		.setTitle(id)
		.setPositiveButton(R.string.IDS_OK, null)
		.show();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithLayoutResId(savedInstanceState, R.layout.folder_properties);
        
	    mIntent = getIntent();
	    
	    // The extras bundle is used directly, so the launcher must supply "type" and "folder_id".
	    Bundle bundle = getIntent().getExtras();
	    mType = bundle.getInt("type");
	    mFolderId = bundle.getInt("folder_id");
	    
	    // Pick the header icon for the item type
	    int imageId = 0;
	    // Types 8, 16, 32, 64 and 128 each map to their own header drawable.
	    switch (mType){
	    	case 8:
	    		imageId = R.drawable.rss; break;
	    	case 16:
	    		imageId = R.drawable.podcast; break;
	    	case 32:
	    		imageId = R.drawable.watch; break;
	    	case 64:
	    		imageId = R.drawable.playlist; break;
	    	case 128:
	    		imageId = R.drawable.library; break;
	    }
	    
	    Rect menuIconSize = RegData.getInstance().getMenuIconSize(this);
	    ImageView imageView = (ImageView) findViewById(R.id.FolderProperties_ImageView);

		// The header icon is scaled to the menu icon size from RegData.
		Bitmap bitmap = BitmapUtils.bitmapScale1(getResources(), imageId, menuIconSize.width(), menuIconSize.height());
		
	    imageView.setImageBitmap(bitmap);
	    
	    Button button;
	    button = (Button)findViewById(R.id.FolderProperties_Button_Append);
        button.setOnClickListener(OnAppendClick());
        
        Drawable drawable = getResources().getDrawable(R.drawable.add);
		Rect rect = RegData.getInstance().getButtonIconSize(this);
        drawable.setBounds(rect);
        
        int alpha = 255;
		
		drawable.setAlpha(alpha);
		button.setCompoundDrawables(drawable, null, null, null);
		
        // The Update and Delete icons are drawn by changeActionButtonStatus, because they depend
        // on the record count.
        button = (Button)findViewById(R.id.FolderProperties_Button_Update);
        button.setOnClickListener(OnUpdateClick());
        button = (Button)findViewById(R.id.FolderProperties_Button_Delete);
        button.setOnClickListener(OnDeleteClick());
        
        mTagListView = (TagListView) findViewById(R.id.TagListView);
        // A single-choice folder list is loaded for mType, and its adapter is shared as mAdapter.
        mTagListView.init(ListView.CHOICE_MODE_SINGLE, mType, true);
        mAdapter = mTagListView.getAdapter();
        
        mTagListView.setOnItemClickListener(TagListViewOnItemClickListener());
        
        // This runs after the list is initialized, so the buttons match the initial record count.
        changeActionButtonStatus();
	    
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    IntentFilter filter = new IntentFilter(); 
		filter.addAction("SyncNotify");
		// This registers the base class's mBaseReceiver for SyncNotify broadcasts.
		registerReceiver(mBaseReceiver, filter); 
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
  		if(keyCode == KeyEvent.KEYCODE_BACK){
  			// Report folder changes back to the caller
  			mIntent.putExtra("ModifyCurrentTag", mModifyCurrentTag);
  			mIntent.putExtra("ModifyTag", mModifyTag);
  			setResult(RESULT_OK, mIntent);
  			finish();
  			result = true;
		}
  		else {
	       result = super.onKeyDown(keyCode, event);
  		}
  		
  		return result;
    }
	
    @Override
    protected void processReceive(Context context, Intent intent) {
    	if (intent.getAction().equals("SyncNotify")) {
    		// A sync reloads the folder list from storage, and then the base class processes the
    		// broadcast as well.
    		mTagListView.loadData();
    	}
    	
    	super.processReceive(context, intent);
    }
}
