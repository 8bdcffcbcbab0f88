/*
 * Clears the stored items of every channel read from one folder, showing a calculation dialog,
 * then a progress dialog, and reporting success or failure to a caller's handler. start() reads
 * the channels and stops at a locked one; otherwise messageHandler_calcFinished, reached through
 * onMessageHandler, opens the progress dialog and runs the clear on a worker thread. The worker
 * always posts Attribute.ID_FINISHED, which closes the dialog, shows a toast on success, finishes
 * and calls notifyCaller.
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

public class NewsClearAll extends Activity
{
	// status
	public static final int ID_CLEAR_NEWS_FINISHED = 1012;
	
	private Handler mHandler;
	
	// for clear operation.
	private static final int ID_CALC_FINISHED = 1;
	/**
	 * Progress message; each one advances the bar by exactly one, whatever its arguments.
	 */
	public static final int ID_INFO_CHANGED = 2;
	
	private Context mContext;
	private ProgressDialog mProgressDialog = null;
	
	// cancel flag
	private boolean mCancel = false;
	// set when the background clear throws.
	private volatile boolean mClearFailed = false;
	
	// current folder.
	private RssFolder folder = null;
	private int mType;

	private Service service = null;
	private DBBatchTaskItem mTaskItem = null;
	
	private String mSearchText = "";
	
	/**
	 * The folder holds only its id until start() reads its channels; the service comes from the
	 * type.
	 */
	public NewsClearAll(Context context, Handler handler,
			int type, int folderId, String searchText)
	{
		super();
		
		this.mContext = context;
		this.mHandler = handler;
		this.mType = type;
		this.mSearchText = searchText;
		
		this.service = ServiceAgent.getInstance().takeService(this.mType);
		
		this.folder = new RssFolder();
		this.folder.setId(folderId);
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
			case ID_INFO_CHANGED:
				// Progress after a cancel is ignored, since the dialog on screen is then the
				// cancel notice.
				if (mCancel) {
					return;
				}
				if (mProgressDialog != null) {
					mProgressDialog.incrementProgressBy(1);
				}
				break;
				
			case ID_CALC_FINISHED:
				messageHandler_calcFinished(msg.getData());
				break;

			// task item ready
			case DBBatchTaskItem.TASK_START:
				// Cancel stays disabled until this message supplies the task item it acts on.
				mTaskItem = (DBBatchTaskItem)msg.obj;
				mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(true);
				break;

			// operation finished for clear.
			case Attribute.ID_FINISHED:
				{
					closeProgressDialog();
					
					// Toast only on full success; a failure or cancel skips it, but the caller
					// still gets false.
					if (!mClearFailed && !mCancel) {
					String mess = mContext.getString( R.string.IDS_CHANNEL_CLEAR_SUCCESS );
					
					// show results.
					Toast.makeText(mContext, mess, Toast.LENGTH_LONG)
					.show();
					}

					finish();
					notifyCaller(!mClearFailed && !mCancel);
				}
				break;

			}
		} // end of handleMessage
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * message handler - calcFinished
	 * 
	 * @param bundle
	 */
	private void messageHandler_calcFinished(Bundle bundle)
	{
		// create dialog and show
		if ( folder != null && folder.getChannelCount() > 0 ) {
			// close first and show progress dialog
			closeProgressDialog();
			
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setTitle( mContext.getString( R.string.IDS_PROCESS ) );
			mProgressDialog.setMessage( mContext.getString( R.string.IDS_PROCESS_CLEAR_NEWS ) ); 
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// One step per channel; e.g. 4 channels give a max of 4, filled by four progress
			// messages.
			mProgressDialog.setMax(folder.getChannelCount());
			mProgressDialog.setProgress(0);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString( R.string.IDS_CANCEL ), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// A second press is ignored; the first marks the task item and swaps in a
    				// cancel-in-progress dialog, which ID_FINISHED later dismisses.
    				if (mCancel == false) {
	    				mCancel = true;
	    				
	    				mTaskItem.setCancel(mCancel);
	    				
	    				mProgressDialog = new ProgressDialog(mContext);
	    				mProgressDialog.setTitle( mContext.getString( R.string.IDS_PROCESS ) );
	    				mProgressDialog.setMessage( mContext.getString( R.string.IDS_PROCESS_CANCEL ) );
	    				mProgressDialog.setCancelable(false);
	    				mProgressDialog.show();
    				}
    			}
    		});
			mProgressDialog.show();
			// Disabled right after showing, because no task item exists before TASK_START.
			mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(false);
		}
		
        // clear news in a background thread.
        Thread clearThread = new Thread() {
            public void run() {
            	try {
            		// With no channels nothing runs, but the finally still posts ID_FINISHED so
            		// the calculation dialog closes.
            		if ( folder != null && folder.getChannelCount() > 0 ) {
            			// Scheduled tasks for each channel are removed before their items are
            			// cleared.
            			for ( int i = 0; i < folder.getChannelCount(); i++ )
            				MyTaskAgent.getInstance().removeSchedulingTasks( folder.getChannelByIndex( i ) );
                		
         				// Gets onMessageHandler so the task item and progress steps can reach the
         				// dialog.
         				service.clearChannelItemsAction( folder, onMessageHandler );
            		}
            	} catch(Exception e) {
            		// Written here and read on the handler's thread, hence volatile.
            		mClearFailed = true;
            	} finally {	
            		// Sent on every path, including errors and an empty folder, so the dialog
            		// closes and the caller is always told the result.
            		onMessageHandler.sendEmptyMessage(Attribute.ID_FINISHED);
            	}
            }
        };
        clearThread.start();
	}
	
	/**
	 * notify results to caller.
	 * 
	 * @param result
	 */
	private void notifyCaller(boolean result)
	{
		if (mHandler != null) {
			// Clears pending what-0 messages on the caller's handler first.
			mHandler.removeMessages(0);
	
	    	// send result to main thread.
	    	Bundle param = new Bundle();
	    	param.putBoolean("result", result);
	    	// Data holds just a "result" boolean under ID_CLEAR_NEWS_FINISHED.
	    	Message msg = mHandler.obtainMessage(NewsClearAll.ID_CLEAR_NEWS_FINISHED, null);
	    	msg.setData(param);

	    	mHandler.sendMessage(msg);
		}
	}

	/**
	 * Reads the channels synchronously into folder, with 9 and the search text passed as given,
	 * then checks locks before any clearing starts.
	 */
	public void start()
	{
		// 1. get all channel information for the folderId.
		mProgressDialog = ProgressDialog.show( mContext, mContext.getString( R.string.IDS_PROCESS ), mContext.getString( R.string.IDS_PROCESS_CLEAR_NEWS_CALC ) );

		// 2. read channels of the folder.
		service.readChannelsAction( folder, 9, mSearchText, false );
		
		// check locked
		RssChannel item;
		for ( int i = 0; i < folder.getChannelCount(); i++ )
		{
			item = folder.getChannelByIndex( i );
			
			// Any locked channel aborts before clearing; the alert's OK closes the calculation
			// dialog, and the caller gets no result.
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
		
		// Posted to the handler so the dialog setup runs on the handler's thread.
		Message msg = onMessageHandler.obtainMessage( ID_CALC_FINISHED );
		onMessageHandler.sendMessage( msg );
	}
}
