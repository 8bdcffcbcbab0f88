/*
 * Imports the checked channels of every folder in mFolder into the database on a background
 * thread, and reports progress through a handler that runs on the main thread. DoWriteDBThread
 * adds each folder and its checked channels through the Service taken for mType, passing the
 * handler along and posting a progress message after each folder. The handler advances the
 * progress dialog, whose maximum comes from getTotalCount. Once writing ends, the result intent is
 * filled. The activity then either finishes, or first starts one refresh task per checked channel
 * and posts a notification. The shared mCancel flag, set by the dialog's cancel button, stops
 * every loop early.
 */
package com.talvetra.rssreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskitem.DBBatchTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.ChannelRefreshTaskItem;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.MD5Utils;

import java.util.ArrayList;

public class ImportActivity extends BaseActivity {
	/**
	 * Message codes handled by onMessageHandler, alongside DBBatchTaskItem.TASK_START.
	 */
	public static final int ID_INSERT_CHANNEL_INFO_CHANGED = 1;
	public static final int ID_START_AUTO_REFRESH = 2;
	public static final int ID_IMPORT_DONE = 9;
	
	RssFolder mFolder = new RssFolder();
	protected int mType;
	protected Intent mIntent;
	protected Context mContext;
	protected ProgressDialog mProgressDialog = null;
	protected ProgressDialog mExitProgressDialog = null;
	/**
	 * Set only by the cancel button; the writer thread, autoRefresh and the handler all read it.
	 */
	protected boolean mCancel = false;
	/**
	 * Assigned when a TASK_START message arrives; the cancel button stays disabled until then, so
	 * a click always finds this set.
	 */
	protected DBBatchTaskItem mTaskItem = null;
	protected boolean mConnectNetwork = false;
	protected boolean mAutoRefresh = false;
	protected String mKeyTitle = null;
	/**
	 * When true, the writer thread does not post ID_IMPORT_DONE itself.
	 */
	protected boolean mWaitEndProgressDialog = false;
	
	public class DoWriteDBThread extends Thread
	{
		protected void doWriteDB( ArrayList<Integer> folder_id_list, RssFolder rssFolder, RssFolder rssChannels )
		{
			Service service = ServiceAgent.getInstance().takeService(mType);
			if ( rssChannels.getChannelCount() > 0 )
			{

				// The folder id is recorded for the result intent only when addFolderAction
				// returns 101.
				if ( service.addFolderAction(rssFolder) == 101 )
					folder_id_list.add( rssFolder.getId() );
				
				// The channel container carries the folder's id, read after addFolderAction, so
				// addChannelsAction receives it with the channels.
				rssChannels.setId( rssFolder.getId() );
				service.addChannelsAction( rssChannels, onMessageHandler );
				
				Message msg = onMessageHandler.obtainMessage( ID_INSERT_CHANNEL_INFO_CHANGED);
				onMessageHandler.sendMessage( msg );
			}
		}
		
		public void run()
		{
			ArrayList<Integer> folder_id_list = new ArrayList<Integer>();
			// A cancel stops the loop before the next folder, but the result extras below are
			// still filled.
			for (int nFolderNo = 0; nFolderNo < mFolder.getFolderCount() &&
					mCancel==false; nFolderNo++)
			{
				RssFolder rssFolder = mFolder.getFolderByIndex(nFolderNo);
				if ( rssFolder.getChannelCount() > 0 ) {
					// folder insert
					doWriteDB( folder_id_list, rssFolder, getCheckedChannel(rssFolder) );
				}
			} // end for - folders
			
			// The extras are filled even after a cancel; the keys are spelled exactly as the
			// receiver must read them.
			mIntent.putExtra( "type", mType );
			mIntent.putExtra("id", 1);
			mIntent.putExtra( "folder_id_list", folder_id_list );
			mIntent.putExtra("ConnectNetwotk", mConnectNetwork);
			mIntent.putExtra("title", mKeyTitle);

			// With no cancel and auto refresh on, finishing is deferred to autoRefresh. Otherwise
			// the import finishes here, unless mWaitEndProgressDialog is set.
			if( mCancel == false && mAutoRefresh == true )
				onMessageHandler.sendMessage(onMessageHandler.obtainMessage(ID_START_AUTO_REFRESH) );
			else
				if( mWaitEndProgressDialog == false )
					onMessageHandler.sendEmptyMessage( ID_IMPORT_DONE );
		}
	} // end of DoWriteDBThread

	protected void doWriteDBThread() {
	}

	Handler onMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case DBBatchTaskItem.TASK_START:		// batch task item posted, cancelling becomes possible
				mTaskItem = (DBBatchTaskItem) msg.obj;
				if( mProgressDialog != null )
				{
					// progress dialog cancel-button change active status
					Button b = mProgressDialog.getButton( DialogInterface.BUTTON_NEGATIVE );
					if(b != null) b.setEnabled(true);
				}
				break;
			case ID_INSERT_CHANNEL_INFO_CHANGED:
				if( mCancel == false )
				{
					if( mProgressDialog != null )
						mProgressDialog.incrementProgressBy( 1 );
				}
				break;

			case ID_START_AUTO_REFRESH:
				if( mCancel == false )
					autoRefresh();
				break;

			case ID_IMPORT_DONE:
				closeProgressDialog();
				setResult(RESULT_OK, mIntent);
				finish();

				break;
			} // end of switch
			// Every message, known or not, is still passed to the base Handler.
			super.handleMessage(msg);
		}

	}; // end of Handler onMessageHandler

	/**
	 * Builds a new folder holding only the checked channels, but the channels are the same objects
	 * and are modified in place. For example, mType 3 sets each channel's type to 515. Both the
	 * writer thread and autoRefresh call this, and each call reapplies the same values.
	 */
	protected RssFolder getCheckedChannel(RssFolder rssFolder) {
		RssFolder rssNewFolder = new RssFolder();
		for (int nSubChannelNo = 0; nSubChannelNo < rssFolder.getChannelCount(); nSubChannelNo++)
		{
			RssChannel rssChannel = rssFolder.getChannelByIndex(nSubChannelNo);
			if (rssChannel.getChecked())
			{
				// The file path is the MD5 of the title after makeFolderNameValid.
				rssChannel.setFilePath(MD5Utils.ConvertToMD5(FileUtils.makeFolderNameValid(rssChannel.getTitle())));
				rssChannel.setType(mType + 512);
				rssNewFolder.addItem(rssChannel);
			}
		} // end for - subchannel

		return rssNewFolder;
	}

	protected void doChannelRefresh( RssChannel rssChannel ) {
	        ChannelRefreshTaskItem task = new ChannelRefreshTaskItem("Channel Refresh", 80, 0);
	        task.setContext(this);
	        task.setItem(rssChannel);
	        task.setBroadcast(true);
	        task.setTargetType(mType);
	        task.startProcess();
	}

	/**
	 * Called from the handler, so it runs on the main thread, including its 10 ms pause per
	 * channel.
	 */
	protected void autoRefresh()
	{
		for (int nFolderNo = 0; nFolderNo < mFolder.getFolderCount() &&
				mCancel==false; nFolderNo++)
		    {
			RssFolder rssFolder = mFolder.getFolderByIndex(nFolderNo);
		    	if ( rssFolder.getChannelCount() > 0 ) {
		    		RssFolder rssChannels = getCheckedChannel(rssFolder);
			    	for (int nSubChannelNo = 0; nSubChannelNo < rssChannels.getChannelCount(); nSubChannelNo++)
				{
		    		    RssChannel rssSubChannel = rssChannels.getChannelByIndex(nSubChannelNo);
			    	    if ( mCancel==false )
			    		    doChannelRefresh( rssSubChannel );
			    	    // not blocking
			    	    try { Thread.sleep(10); } catch (InterruptedException e) { 	e.printStackTrace(); }
			    	} // end for - channels
		    	}// end if
		    }// end for - folder

		// The notification and ID_IMPORT_DONE follow even when a cancel cut the loops short.
		notification();
		onMessageHandler.sendEmptyMessage( ID_IMPORT_DONE );
	}

	protected void showProgressDialog()
	{
		// Closing first ensures that a repeated call does not leave earlier dialogs showing.
		closeProgressDialog();

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
		mProgressDialog.setMessage(getString(R.string.IDS_PROCESS_WRITE_DATA));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum is the number of checked channels; for example, folders with 3 and 2 checked
		// channels give 5.
		mProgressDialog.setMax( getTotalCount() );
		mProgressDialog.setProgress(0);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.IDS_CANCEL),
			new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int whichButton) {
                				// This guard makes repeated clicks do nothing after the first
                				// cancel.
                				if ( mCancel == false )
                				{
		                			mCancel = true;
		                			// mTaskItem is non-null here because the button is enabled
		                			// only in the TASK_START branch.
		                			mTaskItem.setCancel(mCancel);

		                			// The exit dialog stays up until closeProgressDialog dismisses
		                			// it on ID_IMPORT_DONE.
		                			mExitProgressDialog = new ProgressDialog(mContext);
		                			mExitProgressDialog.setTitle(getString(R.string.IDS_PROCESS));
		                			mExitProgressDialog.setMessage(getString(R.string.IDS_PROCESS_CANCEL));
		                			mExitProgressDialog.setCancelable(false);
		                			mExitProgressDialog.show();
                				}
                			}
                		});
		mProgressDialog.show();
		Button b = mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		// The button is disabled until the batch task item exists; after show() it can be fetched.
		b.setEnabled(false);
	}

	protected void closeProgressDialog()
	{
		if (mProgressDialog != null) {
	    		mProgressDialog.dismiss();
	    		mProgressDialog = null;
	    	}
		if (mExitProgressDialog != null) {
	    		mExitProgressDialog.dismiss();
	    		mExitProgressDialog = null;
	    	}
	}

	/**
	 * Counts only checked channels across all folders; it matches the set that getCheckedChannel
	 * selects.
	 */
	public int getTotalCount()
	{
		int nCount = 0;
		for (int nFolderNo = 0; nFolderNo < mFolder.getFolderCount(); nFolderNo++) {
			RssFolder rssFolder = mFolder.getFolderByIndex(nFolderNo);
			for (int nSubChannelNo = 0; nSubChannelNo < rssFolder.getChannelCount(); nSubChannelNo++) {
				RssChannel rssChannel = rssFolder.getChannelByIndex(nSubChannelNo);
				if (rssChannel.getChecked())
					nCount++;
			} // end for - subchannel
		}

		return nCount;
	}

	protected void notification()
	{
	    	// Tapping the notification opens TaskReportActivity in a new task with tab 0 focused.
	    	Intent notIntent = new Intent( mContext, TaskReportActivity.class );
	    	notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	notIntent.putExtra( "Tab_Focus", 0 );
	    	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notIntent, 0 );

	    	Notification notification = new Notification();
		notification.icon = R.drawable.notification_anim;
		notification.tickerText = getString(R.string.IDS_TASK_NOTIFY_TITLE);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.setLatestEventInfo(mContext, getString(R.string.IDS_TASK_NOTIFY_TITLE),
				getString(R.string.IDS_TASK_NOTIFY_MSG), contentIntent);

		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// notify() with a fixed id replaces any earlier notification posted under that same id.
		nm.notify( 4660, notification);
	}
}
