/*
 * Shows one tab's list of feed channels and runs channel and folder actions from a long-press
 * popup and from the options menu. Each slow action runs on a background thread or task item, then
 * posts a Message to onMessageHandler, and that handler updates the adapters and dialogs on the UI
 * thread. The mChannel field is set by the long-press and read later by the popup actions, the
 * refresh methods and the worker threads. Refresh requests first pass a network-confirmation gate
 * and then hand ChannelRefreshTaskItem objects to the task system, posting a status-bar
 * notification. The type code mType selects the service, the adapter and some dialog checks.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskitem.bgTask.ChannelRefreshTaskItem;
import com.talvetra.rssreader.library.adapter.ChannelViewHolder;
import com.talvetra.rssreader.library.adapter.FolderAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.filedownload.DownloadManager;
import com.talvetra.rssreader.subclass.ChannelDeleteAll;
import com.talvetra.rssreader.subclass.NewsClearAll;
import com.talvetra.rssreader.subclass.NewsClearPartial;
import com.talvetra.rssreader.view.TagListView;

import java.util.ArrayList;

/**
 * Relies on the TabCommon superclass for mType, mFolderId, mSearch, mSearchText, the channel and
 * library adapters, mProgressDialog, loadData and the ActivityResult_ helpers used below.
 */
public class TabRss extends TabCommon 
{
	/**
	 * Replaced each time a delete-confirmation dialog is built, by popup item 3 or menu item 2005;
	 * the click forwarder reads it when a click happens, so it always refers to the most recently
	 * built list.
	 */
	private TagListView   mTagListView;
	/**
	 * Set only when a channel row is long-pressed; refresh, clear, delete and encode all read this
	 * field when they run rather than a copy taken at click time.
	 */
	private RssChannel    mChannel;

	/**
	 * Handles code 3006 from the clear worker, whose bundle carries result, ModifyChannel,
	 * channel_id and, on success, title.
	 */
	private void messageHandler_clearFinished(Bundle bundle)
	{ 
		// The worker sets ModifyChannel only when the channel's total count is zero after
		// clearing, so the view is refreshed with a fresh bundle holding just that flag and the
		// channel id.
		if(bundle.getBoolean("ModifyChannel"))
		{
			Bundle newBundle = new Bundle();
			newBundle.putBoolean("ModifyChannel", true);
			newBundle.putInt("channel_id", bundle.getInt("channel_id"));
            ActivityResult_ViewChannel(newBundle);
		}
		// Closed after the view refresh, so the progress dialog stays up while the channel view
		// reloads.
		closeProgressDialog();
		String title = bundle.getString("title");
	    
		if (bundle.getBoolean("result"))
		{
			// For a channel titled "Tech News" the toast reads "<success string> (Tech News)".
			title = String.format("%s (%s)", getString(R.string.IDS_CHANNEL_CLEAR_SUCCESS), title);	
			// A duration of 1 is Toast.LENGTH_LONG.
			Toast.makeText(TabRss.this, title, 1).show();
		}
		else
		{
			// On failure the alert uses the bundle title as its message; the OK listener is empty,
			// so the button only dismisses.
			new AlertDialog.Builder(TabRss.this)
			.setTitle(R.string.IDS_CHANNEL_CLEAR_FAILED)
			.setMessage(title)
			.setPositiveButton(R.string.IDS_OK,
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
		        }
			})
			.show();
		}		
	}
	
	/**
	 * Handles code 3005, posted by the single-channel delete worker; allSuccess stays false unless
	 * result is true, which routes every other case to the failure alert.
	 */
	private void messageHandler_deleteFinished(Bundle bundle)
	{
		boolean allSuccess = false;
		closeProgressDialog();
		
		if (bundle.getBoolean("result"))
		{
			boolean ModifyTag = false, ModifyCurrentTag = false;
			// These keys are present only when the worker deleted at least one checked folder, so
			// an absent key counts as false.
			if(bundle.containsKey("ModifyTag"))
				ModifyTag = bundle.getBoolean("ModifyTag");
			if(bundle.containsKey("ModifyCurrentTag"))
				ModifyCurrentTag = bundle.getBoolean("ModifyCurrentTag");
			
			// With no folder change only the long-pressed row is removed, by the position the
			// worker echoed back; when mType is 128 the row comes from mLibraryDocAdapter instead
			// of the channel adapter.
			if(!ModifyTag && !ModifyCurrentTag){
				if (mType != 128)
				{
					mChannelAdapter.remove(bundle.getInt("position"));
					mChannelAdapter.notifyDataSetChanged();
				}
				else
				{
					mLibraryDocAdapter.remove(bundle.getInt("position"));
					mLibraryDocAdapter.notifyDataSetChanged();
				}
			}
			else
				ActivityResult_TagManage(bundle);

			String title = bundle.getString("title");
			title = String.format("%s (%s)", getString(R.string.IDS_CHANNEL_DELETE_SUCCESS), title);	
			Toast.makeText(TabRss.this, title, 1).show();
			allSuccess = true;
		}
		
		if (!allSuccess)
		{
			new AlertDialog
					.Builder(TabRss.this)
					.setTitle(R.string.IDS_CHANNEL_DELETE_FAILED)
					.setPositiveButton(R.string.IDS_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		}		
	}

	/**
	 * The Handler is built with the activity on its creating thread, so worker threads post here
	 * to touch views; each message code selects one follow-up action.
	 */
	Handler onMessageHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Code 1012 reloads the list, keeping the current search filter when a search is
				// active.
				case 1012:
		        	if(mSearch == true)
		        		loadData(mSearchText);
		        	else
		        		loadData();
					break;
		        // Posted by ChannelDeleteAll. The adapter is emptied first; it is reloaded here
		        // only when no folder was deleted, and when ModifyCurrentTag alone is true both
		        // the reload and ActivityResult_TagManage run.
		        case ChannelDeleteAll.ID_DELETE_CHANNEL_FINISHED:
		        	mChannelAdapter.clear();
		        	boolean ModifyTag = false;
		        	if(msg.getData().containsKey("ModifyTag"))
		        		ModifyTag = msg.getData().getBoolean("ModifyTag");
		        	boolean ModifyCurrentTag = false;
		        	if(msg.getData().containsKey("ModifyCurrentTag"))
		        		ModifyCurrentTag = msg.getData().getBoolean("ModifyCurrentTag");
		        	
		        	if(!ModifyTag)
		        	{
			        	if(mSearch == true)
			        		loadData(mSearchText);
			        	else
			        		loadData();
		        	}
		        	
		        	if(ModifyTag || ModifyCurrentTag)
		        		ActivityResult_TagManage(msg.getData());
		        	break;
		        // Code 2002 hands its bundle straight to ActivityResult_TagManage.
		        case 2002:
		        	ActivityResult_TagManage(msg.getData());
		        	break;
				case 3005:
					messageHandler_deleteFinished(msg.getData());
					break;
				case 3006:
					messageHandler_clearFinished(msg.getData());
					break;
				// Code 3009 hands its bundle straight to ActivityResult_ViewChannel.
				case 3009:
					ActivityResult_ViewChannel(msg.getData());
					break;
				default:
					break;
			}
		}
	};
	
	public TabRss()
	{
		super();
		// Sets this tab's type code at construction, before onCreate, so mType already holds 8
		// when the menus and services read it.
		setType(8);
	}

    
    /**
     * Builds the clear-news dialog for the listed channels. For mType 16, 528, 64 or 576 it first
     * asks DownloadManager, and if a download is pending only a try-later alert appears and no
     * clear dialog is built.
     */
    private void createClearSettingDialog()
    {
    	boolean isProcessing = false;
    	
    	if( (mType == 16 || mType == 528) ||
    			(mType == 64 || mType == 576)){
    		if(DownloadManager.getInstance().hasDownload()){
    			isProcessing = true;
    			new AlertDialog.Builder(this)
    			.setTitle(R.string.IDS_DLG_FILE_HAS_DOWNLOAD)
    	    	.setMessage(R.string.IDS_DLG_FILE_TRY_LATER)
    	    	.setPositiveButton(R.string.IDS_OK,new DialogInterface.OnClickListener()
    	    	{
    	    		public void onClick(DialogInterface dialog, int whichButton)
    	    		{
    	    		}
    	    	})
    	    	.show();
    		}
    	} 
    	if(!isProcessing){
	    	// The dialog is assembled from the clear_setting_dialog layout, so all widgets are
	    	// found through this inflated view.
	    	final AlertDialog dlg = new AlertDialog.Builder(this).create();
	        final View view = LayoutInflater.from(this).inflate(R.layout.clear_setting_dialog,null);
	        dlg.setView(view); 
	        dlg.setTitle(R.string.IDS_TAG_CLEAR);
	        
	        final LinearLayout partialClearSetting =   
	        	(LinearLayout)view.findViewById(R.id.PartialClearSetting); 

	        Spinner spinner = (Spinner) view.findViewById(R.id.Spinner01);  
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(  
	                this, R.array.IDA_CLEAR_DATE_STRING, android.R.layout.simple_spinner_item ); 

	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );   
	        spinner.setAdapter(adapter);
	        // Both criterion spinners start disabled, preselected at positions 2 and 5; each is
	        // enabled only while its own checkbox is ticked and clear-all is not.
	        spinner.setEnabled(false);  
	        spinner.setSelection(2);
	        
	        Spinner spinner2 = (Spinner) view.findViewById(R.id.Spinner02);  
	        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(  
	                this, R.array.IDA_CLEAR_NO_STRING, android.R.layout.simple_spinner_item );   
	        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );   
	        spinner2.setAdapter(adapter2);  
	        spinner2.setEnabled(false);  
	        spinner2.setSelection(5);

	        final CheckBox byDate = (CheckBox)view.findViewById(R.id.byDateCheckBox);
	        // The two criterion checkboxes start disabled; setWidgetEnable below enables them when
	        // the clear-all box is unchecked.
	        byDate.setEnabled(false); 
	        // Ticking this box enables the date row's label and spinner together, and unticking
	        // disables both.
	        byDate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					( (TextView) view.findViewById(R.id.TextView01)).setEnabled(isChecked);  
		    		(( Spinner )view.findViewById(R.id.Spinner01)).setEnabled(isChecked); 
				}
			});
	        
	        final CheckBox byNo = (CheckBox)view.findViewById(R.id.byNoCheckBox);
	        byNo.setEnabled(false); 
	        byNo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					( (TextView) view.findViewById(R.id.TextView02)).setEnabled(isChecked);  
		    		(( Spinner )view.findViewById(R.id.Spinner02)).setEnabled(isChecked); 
				}
			});
	                
	        final CheckBox checkClearAll =
	        	(CheckBox)view.findViewById(R.id.CheckClearAll);
	        	                
	        // Ticking clear-all disables both criterion rows; unticking re-enables both checkboxes
	        // and restores each row's label and spinner to match that row's own checkbox.
	        checkClearAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
	        {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{ 
					setWidgetEnable(!isChecked);
				}
	        	
				private void setWidgetEnable(boolean flag)
	        	{
					byDate.setEnabled(flag);
					byNo.setEnabled(flag);
	        		if(flag)
	        		{
						if(byDate.isChecked())
						{
							( (TextView) view.findViewById(R.id.TextView01)).setEnabled(true);  
				    		(( Spinner )view.findViewById(R.id.Spinner01)).setEnabled(true); 
						}
						if(byNo.isChecked())
						{
							( (TextView) view.findViewById(R.id.TextView02)).setEnabled(true);  
				    		(( Spinner )view.findViewById(R.id.Spinner02)).setEnabled(true); 
						}
	        		}
	        		else
	        		{
						( (TextView) view.findViewById(R.id.TextView01)).setEnabled(false);  
			    		(( Spinner )view.findViewById(R.id.Spinner01)).setEnabled(false);
			    		( (TextView) view.findViewById(R.id.TextView02)).setEnabled(false);  
			    		(( Spinner )view.findViewById(R.id.Spinner02)).setEnabled(false); 
	        		}
				}
			});
	        
	        // The buttons live inside the custom view, so their listeners can be attached after
	        // show without the dialog being rebuilt.
	        dlg.show();
	        Button okButton = (Button) view.findViewById(R.id.okButton);
	        Drawable ok_ico=getResources().getDrawable(R.drawable.ok);
	        // setCompoundDrawables draws a drawable only with bounds set, so the size comes from
	        // RegData's button icon rectangle.
	        ok_ico.setBounds(RegData.getInstance().getButtonIconSize(this));
	        ok_ico.setAlpha(255);
	        okButton.setCompoundDrawables(ok_ico, null, null, null);
	        okButton.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	            public void onClick(View v)
	            {
	            	// Clear-all hands the tab type, folder and search text to NewsClearAll,
	            	// passing an empty string when no search is active.
	            	if (checkClearAll.isChecked())
	            	{
	            		new NewsClearAll(TabRss.this, 
	            				onMessageHandler, mType, mFolderId, 
	            				(mSearch == true ? mSearchText : "") 
	                        ).start();
	                    dlg.dismiss();
	                }
	                else
	                { 
	                	// A value of -1 means the criterion is unused. The selected spinner
	                	// position indexes the parallel IDA_CLEAR_DATE int array, so position 2
	                	// yields dateInt[2]; that array must be at least as long as the string
	                	// array shown in the spinner.
	                	int date = -1;
		                if(byDate.isChecked())
		                {
		                	Spinner spinner = 
				        		(Spinner) view.findViewById(R.id.Spinner01); 
			                int i = spinner.getSelectedItemPosition();  
			                int[] dateInt = getResources().getIntArray(  
			                        R.array.IDA_CLEAR_DATE );  
			                date = Integer.valueOf(dateInt[i]);
		                }  
			                
		                int no = -1;
		                if(byNo.isChecked())
		                {
		                	Spinner spinner2 = 
				        		(Spinner) view.findViewById(R.id.Spinner02);
			                int i2 = spinner2.getSelectedItemPosition();
			                int[] noInt = getResources().getIntArray( 
			                		R.array.IDA_CLEAR_NO );  
			                no = Integer.valueOf(noInt[i2]);
		                }
		                
		                // At least one criterion must be ticked; otherwise an alert appears and
		                // the clear dialog stays open.
		                if (byNo.isChecked() || byDate.isChecked())
		                {
			                new NewsClearPartial(TabRss.this, 
		            				onMessageHandler, mType, 
		            				mFolderId, date, no,
		            				(mSearch == true ? mSearchText : "")
		                    ).start();
			                dlg.dismiss();
		                }
		                else
		                	new AlertDialog
							.Builder(TabRss.this)
							.setTitle(R.string.IDS_DLG_CLEAR_SETTING_ALERT)
							.setPositiveButton(R.string.IDS_OK,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {

										}
									}).show();
	                }
	            }
	        });
	        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
	        Drawable cancel_ico=getResources().getDrawable(R.drawable.cancel);
	        cancel_ico.setBounds(RegData.getInstance().getButtonIconSize(this));
	        cancel_ico.setAlpha(255);
	        cancelButton.setCompoundDrawables(cancel_ico, null, null, null);
	        cancelButton.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	            public void onClick(View view)
	            {
	                dlg.dismiss();
	            }
	        });  
    	} 
    } 
    
    /**
     * Forwards list item clicks to whatever list mTagListView holds when the click arrives.
     */
    private AdapterView.OnItemClickListener TagListViewOnItemClickListener()
    {
    	return new AdapterView.OnItemClickListener() {  
            public void onItemClick(AdapterView<?> parent, View view, int position,  
                    long id) {   
                mTagListView.onItemClick(parent, view, position, id);  
            }
    	};
    }
    
	/**
	 * Refreshes mChannel. When the confirm preference is on and NetworkUtils reports
	 * ID_NETWORK_OTHER, a dialog asks first; ticking its checkbox before OK turns the prompt off
	 * for later refreshes, and Cancel does nothing.
	 */
	protected void channelRefreshAction()
	{
		if(RegData.getInstance().getConnectNetworkConfirm()==true && NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER)
        {
     	   final AlertDialog dlg = CommonDialog.createConnectNetworkConfirmDlg(this);
     	   
     	   DialogInterface.OnClickListener o =new DialogInterface.OnClickListener() 
    	   {
        		public void onClick(DialogInterface dialog, int whichButton) 
        		{
                	CheckBox  checkBox  = (CheckBox ) dlg.findViewById(R.id.CheckBox);
                	if(checkBox.isChecked() == true)
                	{
                		RegData.getInstance().setConnectNetworkConfirm(false); 
                	}
       	        	doChannelRefresh();
    	    	}
    		};
    		
    		DialogInterface.OnClickListener o1 =new DialogInterface.OnClickListener() 
    	   {
    			public void onClick(DialogInterface dialog, int whichButton) 
    			{
    				
    			}
    		};
    		
    		dlg.setButton(getString(R.string.IDS_OK), o);
    		dlg.setButton2(getString(R.string.IDS_CANCEL), o1);
    		 
    		dlg.show();
         }
         else
        	 doChannelRefresh();
	}
	
	/**
	 * Posts a status-bar notification that opens TaskReportActivity on tab 0, shows a short toast,
	 * starts one refresh task for mChannel, then sends 1099 to the superclass handler.
	 */
	protected void doChannelRefresh()
	{		
		Intent notificationIntent = new Intent(this, TaskReportActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("Tab_Focus", 0);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		    	
		// Set the info for the views that show in the notification panel.
		Notification noti = new Notification();
		noti.icon = R.drawable.notification_anim;  		// the status icon
		noti.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);    	// the status text
		noti.defaults = Notification.DEFAULT_SOUND;
		noti.setLatestEventInfo(this, getString(R.string.IDS_TASK_NOTIFY_TITLE),getString(R.string.IDS_TASK_NOTIFY_MSG), contentIntent);  // the contents of the entry
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the same as in doBatchChannelRefresh, so a later refresh replaces
		// this entry instead of adding a second one.
		notificationManager.notify(4660, noti);

		// A duration of 0 is Toast.LENGTH_SHORT.
		Toast.makeText(this, getString(R.string.IDS_TASK_CHANNEL_REFRESH) + "(" + mChannel.getTitle() + ")", 0).show();

		// Built with the same name and numeric arguments as each batch item, differing only in
		// carrying mChannel.
		ChannelRefreshTaskItem channelItem=new ChannelRefreshTaskItem("Channel Refresh", 80, 0);
		channelItem.setContext(this);
		channelItem.setItem(mChannel);
		channelItem.setBroadcast(true);
		channelItem.setTargetType(mType);
		channelItem.startProcess();
        super.onMessageHandler.sendEmptyMessage(1099);

	}
	
	protected void batchChannelRefreshAction()
	{
		// Same network-confirmation gate as channelRefreshAction, but OK leads to the batch
		// refresh.
		if(RegData.getInstance().getConnectNetworkConfirm()==true && NetworkUtils.isWifiConnect(this) == Attribute.ID_NETWORK_OTHER)
        {
     	   final AlertDialog dlg = CommonDialog.createConnectNetworkConfirmDlg(this);
     	   
     	   DialogInterface.OnClickListener o =new DialogInterface.OnClickListener() 
    	   {
        		public void onClick(DialogInterface dialog, int whichButton) 
        		{
                	CheckBox  checkBox  = (CheckBox ) dlg.findViewById(R.id.CheckBox);
                	if(checkBox.isChecked() == true)
                	{
                		RegData.getInstance().setConnectNetworkConfirm(false); 
                	}
       	        	doBatchChannelRefresh();
    	    	}
    		};
    		
    		DialogInterface.OnClickListener o1 =new DialogInterface.OnClickListener() 
    	   {
    			public void onClick(DialogInterface dialog, int whichButton) 
    			{
    				
    			}
    		};
    		
    		dlg.setButton(getString(R.string.IDS_OK), o);
    		dlg.setButton2(getString(R.string.IDS_CANCEL), o1);
    		 
    		dlg.show();
         }
         else
        	 doBatchChannelRefresh();
	}
	
	/**
	 * Refreshes every channel currently listed, resetting mUpdateCount first, and posts the same
	 * notification as the single refresh.
	 */
	protected void doBatchChannelRefresh()
	{
		mUpdateCount = 0;
		Intent notificationIntent = new Intent(this, TaskReportActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra("Tab_Focus", 0);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		    	
		// Set the info for the views that show in the notification panel.
		Notification noti = new Notification();
		noti.icon = R.drawable.notification_anim;  		// the status icon
		noti.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);    	// the status text
		noti.defaults = Notification.DEFAULT_SOUND;
		noti.setLatestEventInfo(this, getString(R.string.IDS_TASK_NOTIFY_TITLE),getString(R.string.IDS_TASK_NOTIFY_MSG), contentIntent);  // the contents of the entry
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(4660, noti);
    	
		Spinner spinner = (Spinner)findViewById(R.id.Rss_Spinner_Folder); 
		// The toast names the folder selected in the folder spinner.
		RssFolder folder = (RssFolder)spinner.getSelectedItem(); 		
		String title = folder.getTitle();
		title = String.format("%s (%s)", getString(R.string.IDS_TAG_REFRESH), title);
		
		Toast.makeText(this, title, 0).show();
		// Rows are copied on the UI thread so the worker never reads the adapter while the list
		// may be changing.
		final ArrayList<RssChannel> channels = new ArrayList<RssChannel>();
		for(int i=0; i < mChannelAdapter.getRecCount(); i++)
			channels.add((RssChannel)mChannelAdapter.getItem(i));
		new Thread() {
    		public void run() {
    			// The channels are copied from the adapter on the UI thread before this worker
    			// starts, so the loop covers the list as it was then. The pause comes before
    			// items 0, 10, 20 and so on: 25 channels give three pauses, about 300 ms in all.
    			// An interrupt only cuts a pause short; the loop carries on.
    			for(int i=0; i < channels.size(); i++)
    			{
    				// short pause every ten channels
    				if (i % 10 == 0)
    				{
    		        	try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
    				}
    				// Each channel gets its own task item carrying this tab's type, and
    				// startProcess is called from the worker thread.
    				RssChannel channel = channels.get(i);
    				String taskName;
    				taskName="Channel Refresh";
    				ChannelRefreshTaskItem channelItem=new ChannelRefreshTaskItem(taskName, 80, 0);
    				channelItem.setContext(TabRss.this);
    				channelItem.setItem(channel);
    				channelItem.setTargetType(mType);
    				channelItem.setBroadcast(true);
    				channelItem.startProcess();
    				
    			}
    	        // Sent once, after every task item has been started; the qualified super reaches
    	        // the superclass handler from inside the anonymous Thread.
    	        TabRss.super.onMessageHandler.sendEmptyMessage(1099);
    		}
    	}.start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered after super.onCreate so the superclass setup runs before the listener is
		// attached.
		this.setOnItemLongClickListener(onListViewItemLongClick());
	}
	
	private AdapterView.OnItemLongClickListener onListViewItemLongClick()
	{
		return new AdapterView.OnItemLongClickListener()
    	{		
			public boolean onItemLongClick(AdapterView<?> parent, final View view,final int position, long id) 
    		{
    			// Rows with an id of zero or less get no popup, yet the method still returns true
    			// and so consumes the long press.
    			if (id > 0)
    			{
    				// The row's ChannelViewHolder keeps the channel in its common field, which
    				// becomes mChannel for every later popup action.
    				ChannelViewHolder holder = (ChannelViewHolder)view.getTag();
    				mChannel = (RssChannel)holder.common;
    				 
    				new AlertDialog.Builder(TabRss.this)
    				.setTitle(R.string.IDS_MAIN_POPUP_MENU_CHANNEL_TITLE)
    				.setItems(R.array.IDR_MAIN_POPUP_MENU_CHANNEL, new DialogInterface.OnClickListener()
    				{
						public void onClick(DialogInterface dialog, int which)
						{
							// The index follows the order of IDR_MAIN_POPUP_MENU_CHANNEL: 0
							// refresh, 1 clear, 2 properties, 3 delete, 4 encode the feed URL.
							switch (which)
							{
								case 0:
									channelRefreshAction();
									break;
								case 1:
									new AlertDialog
									.Builder(TabRss.this)
									.setTitle(R.string.IDS_CHANNEL_CLEAR_CONFIRM)
									.setMessage(mChannel.getTitle())
									.setPositiveButton(R.string.IDS_OK,
											new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog,	int whichButton) 
										{
											// A channel that the task agent reports as locked is
											// left untouched; the user gets an alert and the
											// confirm handler returns.
											if (MyTaskAgent.getInstance().isItemLocked(mChannel, false)==true) {
												new AlertDialog
			        							.Builder(TabRss.this)
			        							.setTitle(mChannel.getTitle())
			                    				.setMessage(getApplicationContext().getResources().getString(R.string.IDS_TASK_IS_PROCESSING))
			                    				.setPositiveButton(R.string.IDS_OK, 
			            								new DialogInterface.OnClickListener() {
					                                    public void onClick(DialogInterface dialog, int whichButton) {
					                                    }
					                                }).show();
					                        return;
					                    	}
											
											// The progress dialog opens on the UI thread before
											// the worker starts and is closed in
											// messageHandler_clearFinished.
											mProgressDialog = ProgressDialog.show(
						        					TabRss.this, 
						        					getString(R.string.IDS_PROCESS), 
						        					getString(R.string.IDS_PROCESS_CLEAR_CHANNEL));
											
											new Thread()
											{
												public void run()
												{
													boolean result = false;
													boolean ModifyChannel = false;
													// Scheduled tasks for the channel are dropped first,
													// then the service for this tab's type clears it.
													MyTaskAgent.getInstance().removeSchedulingTasks(mChannel);
													ServiceAgent.getInstance().takeService(mType).clearChannelAction(mChannel);
													// Success is judged by the channel's total count
													// reaching zero afterwards, not by a return value;
													// the title is added only on success.
													if (mChannel.getTotalCount() == 0)
													{
														ModifyChannel = true;
														result = true;
													}
													Bundle bundle = new Bundle();
													bundle.putBoolean("result", result);
													bundle.putBoolean("ModifyChannel", ModifyChannel);
							    					bundle.putInt("channel_id", mChannel.getId());
													if (result)
														bundle.putString("title", mChannel.getTitle());
													Message msg = new Message();
							    					msg.setData(bundle);
													msg.what = 3006;
													onMessageHandler.sendMessage(msg);
												}
											}.start();
										}
									})
									.setNegativeButton(R.string.IDS_CANCEL, null)
									.show();
									break;
								case 2:
								{
									Intent intent; 									
									Bundle bundle;
									
									// Opens the properties screen with request code 2010, passing
									// the channel id, title and feed URL along with the type and
									// folder.
									bundle = new Bundle();
									bundle.putInt("type", mType);
									bundle.putInt("folder_id", mFolderId);
									bundle.putInt("channel_id", mChannel.getId());
									bundle.putString("title", mChannel.getTitle());
									bundle.putString("xmlUrl", mChannel.getXmlURL());
									intent = (new Intent(TabRss.this, ChannelPropertiesActivity.class)).putExtras(bundle);
									startActivityForResult(intent, 2010);
								}
									break;
								case 3:
				                	{
		        						// Same lock check as the clear action; a busy channel gets
		        						// no delete dialog.
		        						if (MyTaskAgent.getInstance().isItemLocked(mChannel, false)==true) {
		        							new AlertDialog
		        							.Builder(TabRss.this)
		        							.setTitle(mChannel.getTitle())
		                    				.setMessage(getApplicationContext().getResources().getString(R.string.IDS_TASK_IS_PROCESSING))
		                    				.setPositiveButton(R.string.IDS_OK, 
		            								new DialogInterface.OnClickListener() {
				                                    public void onClick(DialogInterface dialog, int whichButton) {
				                                    }
				                                }).show();
				                        return;
				                    }
				                	
				                	
		        					// The list holds only this channel's id and is handed to
		        					// initPrepareRemoveList, which fills the folder list shown in
		        					// the dialog.
		        					ArrayList<Integer> tmpChannelList = new ArrayList<Integer>();
		        					tmpChannelList.add(mChannel.getId());
				        			
		        					LayoutInflater inflater = LayoutInflater.from(TabRss.this);
		        		            final View view = inflater.inflate(R.layout.folder_list_confirm, null);
		        		            mTagListView = (TagListView) view.findViewById(R.id.TagListView);  
		        		            mTagListView.initPrepareRemoveList(ListView.CHOICE_MODE_MULTIPLE, TabRss.this.mType,true, tmpChannelList);
		        		            mTagListView.setOnItemClickListener(TagListViewOnItemClickListener());  		       
		        		            TextView deleteServiceMessage = ((TextView)view.findViewById(R.id.TextMsg));
		        		        	deleteServiceMessage.setText(mChannel.getTitle());
		        		            
		        		            AlertDialog.Builder builder = 
		        		            	new AlertDialog.Builder(TabRss.this);
		        					
		        		            builder.setView(view); 
		        		            final FolderAdapter folderAdapter = mTagListView.getAdapter();
		        		            // With no folders listed, the confirm section and the list are
		        		            // hidden, leaving only the channel title as the message.
		        		            if(folderAdapter.getRecCount()== 0)
		        		            {
		        		            	((LinearLayout)view.findViewById(R.id.TextConfirmLayout)).setVisibility(View.GONE);
		        		            	mTagListView.setVisibility(View.GONE);
		        		            }
		        		            else
		        		            {
		        		            	final  CheckBox checkBox =
		        		            		(CheckBox)view.findViewById(R.id.CheckBox);        	
		        		                // Every folder starts unchecked; with exactly one folder
		        		                // the select-all checkbox is hidden and no sync listeners
		        		                // are set.
		        		                folderAdapter.setAllChecked(false);
		        		                
		        		                if(folderAdapter.getRecCount() == 1)
		        		            		checkBox.setVisibility(View.INVISIBLE);
		        		            	else
		        		            	{
		        		            		mTagListView.setOnItemCheckedChangeListener( 
			        				    			new TagListView.OnItemCheckedChangeListener()   
			                                {
			                                    // setChecked here fires the checkbox listener below,
			                                    // which calls setAllChecked;
			                                    // setEnabledAllChecked(false) is held around that
			                                    // call.
			                                    public void OnItemCheckedChange(int position, long id, boolean all, boolean checked)   
			                                    {
			                                        folderAdapter.setEnabledAllChecked(false);  
			                                        checkBox.setChecked(checked);  
			                                        folderAdapter.setEnabledAllChecked(true); 
			                                    }  
			                                });
		        		            		
		        		            		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() 
			        				    {
			                                    public void onCheckedChanged(CompoundButton buttonView,  
			                                            boolean isChecked) 
			                                    {  
			                                        folderAdapter.setAllChecked(isChecked);  
			                                    }  
			                                });
		        		            	}
		        		            }
		        		            
		        		    		
		        		            builder.setTitle(R.string.IDS_CHANNEL_DELETE_CONFIRM);
		        		            builder.setPositiveButton(R.string.IDS_OK, 
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog,
												int whichButton)
										{
											// The progress dialog is shown before the worker so it
											// covers the whole delete.
											mProgressDialog = ProgressDialog.show(
								        					TabRss.this, 
								        					getString(R.string.IDS_PROCESS), 
								        					getString(R.string.IDS_PROCESS_DELETE_CHANNEL));
											
											new Thread() 
								            {
								                public void run()
								                {
								                    Service service = ServiceAgent.getInstance().takeService(mType);
								    				Message msg = null;
								    				Bundle bundle;
								    				
								    				boolean delChannelResult = false;
								    				boolean tagDeleted = false, currentTagDeleted = false;

								    				try {
								    					MyTaskAgent.getInstance().removeSchedulingTasks(mChannel);
								    					// Image files are removed only when the channel
								    					// delete returns true, while checked folders are
								    					// deleted whatever that result was.
								    					delChannelResult = service.deleteChannelAction(mChannel);
														if(delChannelResult)
															FileUtils.deleteImageFile(mType,mChannel);
														
														if(folderAdapter.getCheckdCount() > 0)
														{
															// Both flags become true together as soon as any
															// folder is checked.
															tagDeleted = currentTagDeleted = true;
															ArrayList<RssFolder> tmpFolderIdList = folderAdapter.getCheckedArrayList();
															for (int i=0;i<tmpFolderIdList.size() ; i++)
															{
																service.deleteFolderAction(tmpFolderIdList.get(i));
															}
														}
													} catch (Exception e) {
														// the outcome is reported through the result flags below
													} finally {
														 
														// The finally block posts code 3005 even when an
														// exception cut the work short; position and title
														// are added only when the channel delete succeeded.
														closeProgressDialog();
														bundle = new Bundle();
														bundle.putBoolean("result", delChannelResult);
														if (delChannelResult)
														{
															bundle.putInt("position", position);
															bundle.putString("title", mChannel.getTitle());
														}
														if(tagDeleted || currentTagDeleted)
								    					{
									    					bundle.putBoolean("ModifyTag", tagDeleted);
								    						bundle.putBoolean("ModifyCurrentTag", currentTagDeleted);
								    					}
														
														msg = onMessageHandler.obtainMessage(3005);
														msg.setData(bundle);
														onMessageHandler.sendMessage(msg);
													}
												}
								             }.start();
								        }
								    }
		        		            )
		        		            .setNegativeButton(R.string.IDS_CANCEL, null)
		        		            .show();
								}
									break;
							case 4:
								// Asks any installed activity handling this ENCODE action to
								// encode the feed URL as text; with none installed the
								// ActivityNotFoundException leads to an error dialog.
								Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
								intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
								intent.putExtra("ENCODE_DATA",mChannel.getXmlURL());
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									 AlertDialog errorDialog = CommonDialog.createNormalOkConfirm(TabRss.this, R.string.IDS_FAILED, getString(R.string.IDS_QRCODE_ERROR), null);
									 errorDialog.show();
								}
								break;
							default:
								break;
							}
						}
			        })
			        .show();
    			}
    			// Every long press is reported as handled, so no click event follows it.
    			return true;
    		}
    	};
	}
	
	/**
	 * Builds two submenus: folder actions under 2001 (items 2002, 2004, 2005, 2006, 2020) and
	 * add-channel actions under 2011 (items 2012, 2016, 2014, 2017, 2018, 2015, 7011). Only the
	 * submenu icons are scaled to RegData's menu icon size.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{	
		SubMenu subMenu;
		
		Rect rect= RegData.getInstance().getMenuIconSize(this);
		
		subMenu = menu.addSubMenu(
			Menu.NONE, 
			2001, 
			Menu.NONE, 
			R.string.IDS_TAG);
		subMenu.setIcon(
			BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_group,rect.width(),rect.height()));
		subMenu.add(
			Menu.NONE, 
			2002, 
			Menu.NONE, 
			R.string.IDS_TAG_REFRESH).setIcon(
			BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_group));
		subMenu.add(Menu.NONE, 2004, Menu.NONE,
				R.string.IDS_TAG_CLEAR).setIcon(
				BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_group));
		subMenu.add(Menu.NONE, 2005, Menu.NONE,
				R.string.IDS_TAG_CHANNEL_DELETE).setIcon(
				BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_group));
		subMenu.add(Menu.NONE, 2006, Menu.NONE,
				R.string.IDS_TAG_MANAGE).setIcon(
				BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_group));
		subMenu.add(Menu.NONE, 2020, Menu.NONE,
				R.string.IDS_SORT_TYPE2).setIcon(
				BitmapUtils.bitmapScale2(getResources(),R.drawable.toolbar_sort));

		subMenu = menu.addSubMenu(
			Menu.NONE, 
			2011, 
			Menu.NONE, 
			R.string.IDS_CHANNEL_ADD);
		subMenu.setIcon(
			BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_channel,rect.width(),rect.height()));
		subMenu.add(
			Menu.NONE, 
			2012, 
			Menu.NONE, 
			R.string.IDS_CHANNEL_ADD_FEED).setIcon(
			BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_channel));
		subMenu.add(Menu.NONE, 2016, Menu.NONE,
				R.string.IDS_CHANNEL_ADD_COMMEND).setIcon(
				BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_channel));
		subMenu.add(Menu.NONE, 2014, Menu.NONE,
				R.string.IDS_CHANNEL_ADD_URL).setIcon(
				BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_channel));
		subMenu.add(Menu.NONE, 2017, Menu.NONE,
				R.string.IDS_CHANNEL_ADD_FILE).setIcon(
				BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_channel));
		subMenu.add(Menu.NONE, 2018, Menu.NONE,
				R.string.IDS_CHANNEL_ADD_GOOGLE_FEED_SEARCH).setIcon(
				BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_channel));
		subMenu.add(Menu.NONE, 2015, Menu.NONE, 
				R.string.IDS_CHANNEL_ADD_GOOGLE).setIcon(
				BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_channel));
		subMenu.add(Menu.NONE, 7011, Menu.NONE, 
				R.string.IDS_CHANNEL_ADD_ONLINE).setIcon(
				BitmapUtils.bitmapScale2(getResources(),R.drawable.menu_channel));
		
		// The superclass result is returned, so any items it adds also appear.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Left empty; this tab does nothing when update is called.
	 */
	@Override
	public void update() {
	}

	/**
	 * Dispatches menu ids to dialogs or activities, then always returns the superclass's result.
	 * Item 7010 is handled here though onCreateOptionsMenu above does not add it.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent; 
		Bundle bundle;
		
		switch (item.getItemId())
		{
			// Opens the import screen in its Commend mode, with the advanced flag taken from
			// RegData's default.
			case 2016:
				intent = new Intent(TabRss.this, ImportCommendActivity.class);
				intent.putExtra("type", mType);
				intent.putExtra("Advance", RegData.getInstance().getAdvanceImportDefault());
				intent.putExtra("Commend", true);
				startActivityForResult(intent, 2016);
				break;
			
			case 2020:
	            // Sort is requested by a broadcast with the action "SortType" rather than by a
	            // direct call.
	            sendBroadcast(new Intent("SortType"));
				break;
				
			case 2014:
				intent = new Intent(TabRss.this, ImportOpmlUrlActivity.class);
				intent.putExtra("type", mType);
				startActivityForResult(intent, 2014);
				break;
			case 2017:
				intent = new Intent(TabRss.this, ImportOpmlFileActivity.class);
				intent.putExtra("type", mType);
				startActivityForResult(intent, 2017);	
				break;
			// With an empty list, refresh silently does nothing, while clear at 2004 shows a
			// no-data toast.
			case 2002:
				if(mChannelAdapter.getRecCount()!=0)
				{
					batchChannelRefreshAction();
				}
				break;
			case 2004:
				if(mChannelAdapter.getRecCount()!=0)
				{
					createClearSettingDialog();
				}
				else
					Toast.makeText(TabRss.this, getString(R.string.IDS_CHANNEL_DELETE_NO_DATA), 1).show();
				break;
				
			case 2005:
				//Delete all listed channels and the checked tags
				ArrayList<Integer>tmpChannelList = new ArrayList<Integer>();
	        	
				// Collects the ids of every listed row, narrowing each long id to int.
				for(int i=0;i<mChannelAdapter.getRecCount();i++)
	        		tmpChannelList.add((int)mChannelAdapter.getItemId(i));
				
				// Unlike popup item 3, this inflater is built from the application context.
				LayoutInflater inflater = LayoutInflater.from(TabRss.this.getApplication());
	            final View view = inflater.inflate(R.layout.folder_list_confirm, null);
	            mTagListView = (TagListView) view.findViewById(R.id.TagListView);  
	            mTagListView.initPrepareRemoveList(ListView.CHOICE_MODE_MULTIPLE, mType,true, tmpChannelList);
	            mTagListView.setOnItemClickListener(TagListViewOnItemClickListener());  		       
	            TextView deleteServiceMessage = ((TextView)view.findViewById(R.id.TextMsg));
	            deleteServiceMessage.setVisibility(View.GONE);
	            final FolderAdapter folderAdapter = mTagListView.getAdapter();
	            
	            // An empty list shows a no-data toast and no dialog.
	            if(mChannelAdapter.getRecCount() > 0){
		            AlertDialog.Builder builder = 
	            		new AlertDialog.Builder(this);
	            
		            builder.setView(view); 
	            
		            if(folderAdapter.getRecCount()== 0)
		            {
		            	((LinearLayout)view.findViewById(R.id.TextConfirmLayout)).setVisibility(View.GONE);
		            	mTagListView.setVisibility(View.GONE);
		            }
		            else
		            {
	            	final  CheckBox checkBox =
	            		(CheckBox)view.findViewById(R.id.CheckBox);        	
		            folderAdapter.setAllChecked(false); 
		            if(folderAdapter.getRecCount() == 1)
		            	checkBox.setVisibility(View.INVISIBLE);
	            	else
	            	{
	            		mTagListView.setOnItemCheckedChangeListener( 
	    				    			new TagListView.OnItemCheckedChangeListener()   
	                                {
	                                    public void OnItemCheckedChange(int position, long id, boolean all, boolean checked)   
	                                    {
	                                        folderAdapter.setEnabledAllChecked(false);  
	                                        checkBox.setChecked(checked);  
	                                        folderAdapter.setEnabledAllChecked(true); 
	                                    }  
	                                });
	            		
	            		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() 
	    				    {
	                                @Override  
	                                public void onCheckedChanged(CompoundButton buttonView,  
	                                        boolean isChecked) 
	                                {  
	                                    folderAdapter.setAllChecked(isChecked);  
	                                }  
	                            });
	            	}
	            }
		    		
	            builder.setTitle(R.string.IDS_CHANNEL_DELETE_ALL_CONFIRM);
	            builder.setPositiveButton(R.string.IDS_OK, 
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int whichButton)
						{								
							// The ids returned by getCheckedIdArrayList go to ChannelDeleteAll
							// with onMessageHandler, which handles its ID_DELETE_CHANNEL_FINISHED
							// code above.
							ArrayList<Integer>channelIDs  = new ArrayList<Integer>();
							channelIDs = folderAdapter.getCheckedIdArrayList();
							
							new ChannelDeleteAll(TabRss.this, 
	                				onMessageHandler, mType, mFolderId, channelIDs, 
	                				(mSearch == true ? mSearchText : "") 
	                		).start();
				        }
				    }
	            )
	            .setNegativeButton(R.string.IDS_CANCEL, null)
	            .show();
	            }else{
	            	Toast.makeText(TabRss.this, getString(R.string.IDS_CHANNEL_DELETE_NO_DATA), 1).show();
	            }
				break;
			case 2006:
				bundle = new Bundle();
				bundle.putInt("type", mType);
				bundle.putInt("folder_id", mFolderId);
				intent = new Intent(TabRss.this, FolderPropertiesActivity.class).putExtras(bundle);
				startActivityForResult(intent, 2006);
				break;
			case 7010:
				  intent = new Intent(TabRss.this, OnlineActivity.class);
				  intent.putExtra("channel_type", mType);
				  intent.putExtra("CommandType", 7010);
				  // Opens OnlineActivity in command 7010 with request code 7001.
				  startActivityForResult(intent, 7001);
				  break;
			case 7011: 
				  intent = new Intent(TabRss.this, OnlineActivity.class);
				  intent.putExtra("channel_type", mType);
				  intent.putExtra("CommandType", 7011);
				  // Item 7011 reuses request code 2017, the same code as the file import at 2017,
				  // so a result handler cannot tell the two apart by code.
				  startActivityForResult(intent,  
				2017);
				  break; 
			case 2012:
				intent = new Intent(TabRss.this, ImportFeedUrlActivity.class);
				intent.putExtra("type", mType);
				startActivityForResult(intent, 2012);
				break;
			case 2018:
				intent = new Intent(this, ImportGoogleFeedSearchActivity.class);
				intent.putExtra("type", mType);
				startActivityForResult(intent, 2018);
				break;
			case 2015:
				intent = new Intent(this, ImportGoogleReaderActivity.class);
				intent.putExtra("type", mType);
				startActivityForResult(intent, 2015);
				break;
			default:
				break;
		}
		
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The sort item is shown only when tabs are off and the tab count is not 1; the method
		// returns true without calling the superclass.
		if(!RegData.getInstance().getUseTab() && RegData.getTabCount() != 1)
			menu.findItem(2020).setVisible(true);
		else
			menu.findItem(2020).setVisible(false);
		
		return true;
	}
}
