/*
 * Deletes every channel read from one folder, then any listed tag folders, with progress dialogs
 * and a result sent to a caller's handler. start() reads the channels on the calling thread and
 * stops at a locked one; otherwise it posts a message that makes messageHandler_calcFinished show
 * a progress dialog and launch a worker thread. onMessageHandler, handed to the service, takes the
 * task item and progress steps. The worker always ends by posting Attribute.ID_FINISHED, whose
 * handling closes dialogs, shows a toast, finishes and calls notifyCaller.
 */
package com.talvetra.rssreader.subclass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskitem.DBBatchTaskItem;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.Attribute;

import java.util.ArrayList;
import java.util.Iterator;

public class ChannelDeleteAll extends Activity
{
	// status
	public static final int ID_DELETE_CHANNEL_FINISHED = 1013;
	
	private Handler mHandler;
	
	// for delete operation.
	private static final int ID_DELETE_NEWS_CALC_FINISHED = 1;
	/**
	 * Progress step message; its arg1 is added to the dialog's progress.
	 */
	public static final int ID_DELETE_NEWS_INFO_CHANGED = 2;
	
	private Context mContext;
	private ProgressDialog mProgressDialog = null;
	
	// folder id list for tags that should be deleted.
	private ArrayList<Integer> mRemoveTagList = null;
	
	// cancel flag
	private boolean mCancel = false;
	
	// set by the worker thread when the delete throws.
	private volatile boolean mDeleteFailed = false;
	
	// tag modification flags.
	private boolean modifyTag = false;
	/**
	 * Both tag flags are set on the worker thread and passed to the caller in the result bundle.
	 */
	private boolean modifyCurrentTag = false;
	
	// current folder.
	protected RssFolder folder = null;
	private int mType;
	
	private Service service = null;
	/**
	 * Batch task item received with DBBatchTaskItem.TASK_START; the cancel button and the worker's
	 * cancel check both go through it.
	 */
	private DBBatchTaskItem mTaskItem = null;
	
	private String mSearchText = "";
	
	/**
	 * Built directly from arguments rather than from an intent; the folder starts empty with only
	 * its id, and start() must be called to begin.
	 */
	public ChannelDeleteAll(Context context, Handler handler,
			int type, int folderId, ArrayList<Integer> removeTagList,
			String searchText)
	{
		super();
		
		this.mContext = context;
		this.mHandler = handler;
		this.mType = type;
		this.mRemoveTagList = removeTagList;
		this.mSearchText = searchText;
		
		this.service = ServiceAgent.getInstance().takeService(this.mType);
		
		folder = new RssFolder();
		folder.setId(folderId);
	}
	
	/**
	 * close progress dialog.
	 */
	private void closeProgressDialog()
	{
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	Handler onMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// progress changed
			case ID_DELETE_NEWS_INFO_CHANGED:
				if (mCancel) {
					return;
				}
				if (mProgressDialog != null) {
					mProgressDialog.incrementProgressBy(msg.arg1);
				}
				break;

			// task item ready
			case DBBatchTaskItem.TASK_START:
				// The task item arrives here, so the cancel button is enabled only once there is
				// an item to cancel.
				mTaskItem = (DBBatchTaskItem)msg.obj;
				mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(true);
				break;
				
			case ID_DELETE_NEWS_CALC_FINISHED:
				messageHandler_calcFinished(msg.getData());
				break;
				
			// operation finished for delete.
			case Attribute.ID_FINISHED:
				{
					closeProgressDialog();
					
					// message depends on the service type.
					String mess = "";
					// Types 8, 16 and 32 share the channel message, 64 and 128 have their own, and
					// any other type leaves the text empty.
					switch ( mType ) {
					case 8:
					case 16:
					case 32:
						mess = mContext.getString( R.string.IDS_CHANNEL_DELETE_SUCCESS );
						break;
					case 64:
						mess = mContext.getString( R.string.IDS_PLAYLIST_DELETE_ALL_SUCCESS );
						break;
					case 128:
						mess = mContext.getString( R.string.IDS_LIBRARY_DELETE_SUCCESS );
						break;
					}
					
					// show results.
					if (!mDeleteFailed && !mCancel) {
					Toast.makeText(mContext, mess, Toast.LENGTH_LONG)
					.show();
					}

					// finish() comes before notifyCaller, and the result is true only when neither
					// flag is set; e.g. a cancel during the delete reports false.
					finish();
					notifyCaller(!mDeleteFailed && !mCancel);
				}
				break;

			}
		} // end of handleMessage
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/*
	 * Destroy contexts.
	 */
	@Override
	protected void onDestroy()
	{
		mContext = null;
		
		super.onDestroy();
	}

	/**
	 * message handler - calcFinished
	 * 
	 * @param bundle
	 */
	private void messageHandler_calcFinished(Bundle bundle)
	{
		// max progress count.
		int maxCount = (folder.getChannelById(-1) == null) ? folder.getChannelCount() : folder.getChannelById(-1).getTotalCount();
				
		// create dialog and show
		if ( folder != null && folder.getChannelCount() > 0 ) { // delete
			// close first and show progress dialog
			closeProgressDialog();
			
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setTitle( mContext.getString( R.string.IDS_PROCESS ) );
			mProgressDialog.setMessage( mContext.getString( R.string.IDS_PROCESS_DELETE_DATA ) ); 
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Max is the total count of the channel with id -1 when the folder has one, otherwise
			// the channel count; e.g. 3 channels, none with id -1, give a max of 3.
			mProgressDialog.setMax(maxCount);
			mProgressDialog.setProgress(0);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString( R.string.IDS_CANCEL ), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				if (mCancel == false) {
	    				mCancel = true;
	    				
	    				// Marks the batch task as cancelled; the worker reads this flag after
	    				// deleteChannelsAction and then skips the tag removal.
	    				mTaskItem.setCancel(mCancel);
	    				
	    				// The pressed button closes the progress dialog, so a cancel-in-progress
	    				// dialog replaces it; closeProgressDialog dismisses this one when
	    				// ID_FINISHED arrives.
	    				mProgressDialog = new ProgressDialog(mContext);
	    				mProgressDialog.setTitle( mContext.getString( R.string.IDS_PROCESS ) );
	    				mProgressDialog.setMessage( mContext.getString( R.string.IDS_PROCESS_CANCEL ) );
	    				mProgressDialog.setCancelable(false);
	    				mProgressDialog.show();
    				}
    			}
    		});
			mProgressDialog.show();
			// Done after show() so the button exists; it stays disabled until TASK_START supplies
			// mTaskItem.
			mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(false);
		}
		
        // delete channels in a background thread.
        Thread deleteThread = new Thread() {
            // Runs even when the folder has no channels, so the empty case still reaches the
            // finally and ends with ID_FINISHED.
            public void run() {
            	try {
            		if ( folder != null && folder.getChannelCount() > 0 ) {
            			// remove scheduling tasks for the channels.
            			for ( int i = 0; i < folder.getChannelCount(); i++ )
            				MyTaskAgent.getInstance().removeSchedulingTasks( folder.getChannelByIndex( i ) );

        				service.deleteChannelsAction( folder, onMessageHandler );
        				
        				// check cancel or not.
        				try {
        					// A cancelled batch returns here, leaving the tag folders, and the
        					// finally still posts ID_FINISHED. If the check throws, e.g. with no
        					// task item yet, the error is ignored and removal goes on.
        					if (mTaskItem.isCancel() == true) {
        						return;
        					}
        				} catch (Exception e) {
        				}
        				
        				// check modify tag list. ( multi select )
        				if ( mRemoveTagList.size() > 0 )
        					modifyTag = true;
        				
        				// process remove tags.
        				Iterator<Integer> tagIds = mRemoveTagList.iterator();
        				// Each listed tag id is removed as a folder carrying only that id; a null
        				// list throws and is reported as a failure.
        				while ( tagIds.hasNext() ) {
        					int tagId = tagIds.next();
    						// check current tag
        					if (folder.getId() == (tagId)) {
        						// Set when the folder being emptied is also in the removal list.
        						modifyCurrentTag = true;
        					}

    						// create folder.
    						RssFolder tmpFolder = new RssFolder();
    						tmpFolder.setId( tagId );

    						service.deleteFolderAction( tmpFolder );
        				}
            		}
            	} catch(Exception e) {
            		// Any exception, from the service or the tag loop, makes the result false; the
            		// flag is volatile because the handler's thread reads it.
            		mDeleteFailed = true;
            	} finally {
            		// Sent on every path, including errors and an empty folder, so the dialog
            		// always closes and the caller always gets a result.
            		onMessageHandler.sendEmptyMessage(Attribute.ID_FINISHED);
            	}
            }
        };
        deleteThread.start();
	}
	
	/**
	 * notify results to caller.
	 * 
	 * @param result
	 */
	private void notifyCaller(boolean result)
	{
		if (mHandler != null) {
			mHandler.removeMessages(0);
	
	    	// send result to main thread.
	    	Bundle param = new Bundle();
	    	param.putBoolean("result", result);
	    	// The data bundle carries the keys "result", "ModifyTag" and "ModifyCurrentTag".
	    	Message msg = mHandler.obtainMessage(ChannelDeleteAll.ID_DELETE_CHANNEL_FINISHED, null);
	    	msg.setData(param);
	    	
	    	param.putBoolean("ModifyTag", modifyTag);
	    	param.putBoolean("ModifyCurrentTag",modifyCurrentTag);
	    	mHandler.sendMessage(msg);
		}
	}

	/**
	 * The channel read runs on the calling thread and fills folder before the lock check below.
	 */
	public void start()
	{
		// 1. get all channel information for the folderId.
		mProgressDialog = ProgressDialog.show( mContext, mContext.getString( R.string.IDS_PROCESS ), mContext.getString( R.string.IDS_PROCESS_DELETE_NEWS_CALC ) );

		// 2. read channels of the folder.
		service.readChannelsAction( folder, 9, mSearchText, false );
		
		// check locked
		RssChannel item;
		for ( int i = 0; i < folder.getChannelCount(); i++ )
		{
			item = folder.getChannelByIndex( i );
			
			// The first locked channel stops the whole delete: its alert's OK closes the
			// calculation dialog, and no finish message or caller result is sent.
			if ( MyTaskAgent.getInstance().isItemLocked( item, false ) ) {
				new AlertDialog.Builder(mContext)
				.setTitle(item.getTitle())
				.setMessage(mContext.getApplicationContext().getResources().getString(R.string.IDS_TASK_IS_PROCESSING))
				.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
						closeProgressDialog();
					}  
				})
				.show();
				
				return;
			}
		}
		
		Message msg = onMessageHandler.obtainMessage( ID_DELETE_NEWS_CALC_FINISHED );
		onMessageHandler.sendMessage( msg );
	}
}
