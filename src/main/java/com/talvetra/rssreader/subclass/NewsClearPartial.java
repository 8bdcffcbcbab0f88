/*
 * Clears news items from the channels of one folder in two stages, showing progress dialogs and
 * reporting back to a caller's handler. start() loads the folder's channels through the service
 * chosen by type. It stops with an alert if the task agent has any of those channels locked;
 * otherwise it posts a message that starts the clearing stage. That stage shows a bar sized to the
 * channel count, unschedules each channel's tasks and runs the clear on a background thread.
 * onMessageHandler receives the progress steps, the batch task item used for cancelling and the
 * final result, then finishes the activity and notifies the caller.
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

public class NewsClearPartial extends Activity {

    /**
     * Message codes handled by onMessageHandler; as switch case labels they must differ from
     * DBBatchTaskItem.TASK_START and Attribute.ID_FINISHED.
     */
    private static final int ID_CLEAR_NEWS_CALC_FINISHED = 1;
    private static final int ID_CLEAR_NEWS_INFO_CHANGED = 2;

    /**
     * Code of the message sent to the caller's handler when the whole operation ends, carrying a
     * boolean under "result".
     */
    public static final int ID_CLEAR_NEWS_FINISHED = 1012;

    private Context mContext;
    private Handler mHandler;

    private ProgressDialog mProgressDialog = null;
    private ArrayList<Integer> mChannelIdList;

    private int mType;
    /**
     * Date range and number passed unchanged to clearChannelItemsAction; the constructor always
     * replaces the -1 defaults.
     */
    private int mDate = -1;
    private int mNo = -1;

    /**
     * Set once from the cancel button; after that, progress messages are ignored and the outcome
     * is reported as unsuccessful.
     */
    private boolean mCancel = false;
    private Service service = null;
    private RssFolder folder = null;

    /**
     * Received with the TASK_START message; the cancel button forwards the cancel flag to it.
     */
    private DBBatchTaskItem mTaskItem = null;

    private String mSearchText = "";

    public NewsClearPartial(Context context, Handler handler, int type, int folderId, int dateRange, int dateNo, String searchText) {

        mContext = context;
        mHandler = handler;
        mType = type;

        mDate = dateRange;
        mNo = dateNo;

        mSearchText = searchText;

        // The service is picked by type, and the same instance both reads and clears the folder's
        // channels.
        service = ServiceAgent.getInstance().takeService(mType);

        // Only the id is set here; readChannelsAction in start() fills in the channels.
        folder = new RssFolder();
        folder.setId(folderId);
    }

    private void closeProgressDialog() {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Runs on onMessageHandler's thread once start() found no locked channel. With at least one
     * channel it swaps the indeterminate dialog for a horizontal bar whose max is the channel
     * count, e.g. 5 channels give a 0..5 bar advanced by one per INFO_CHANGED message. The
     * clearing thread starts even with no channels and then only reports ID_FINISHED, which closes
     * the dialog left open by start().
     */
    private void messageHandler_calcFinished(Bundle args) {

        if (folder != null && folder.getChannelCount() > 0) {

            closeProgressDialog();

            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(mContext.getString(R.string.IDS_PROCESS));
            mProgressDialog.setMessage(mContext.getString(R.string.IDS_PROCESS_CLEAR_NEWS));

            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(folder.getChannelCount());
            mProgressDialog.setProgress(0);
            mProgressDialog.setCancelable(false);

            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.IDS_CANCEL),
                    new DialogInterface.OnClickListener() {

                        // The first press tells the task item to cancel and shows a non-cancelable
                        // dialog that stays until ID_FINISHED closes it; later presses do nothing.
                        public void onClick(DialogInterface dialog, int which) {

                            if (mCancel == false) {
                                mCancel = true;
                                mTaskItem.setCancel(mCancel);

                                mProgressDialog = new ProgressDialog(mContext);
                                mProgressDialog.setTitle(mContext.getString(R.string.IDS_PROCESS));
                                mProgressDialog.setMessage(mContext.getString(R.string.IDS_PROCESS_CANCEL));
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.show();
                            }
                        }
                    });

            mProgressDialog.show();
            // Cancel stays disabled until the batch task item has been handed over
            mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        }

        new Thread() {

            @Override
            public void run() {
                boolean failed = false;
                try {
                    // Each channel's scheduled tasks are removed first; then the whole folder is
                    // cleared in one call that reports through onMessageHandler.
                    if (folder != null && folder.getChannelCount() > 0) {
                        for (int i = 0; i < folder.getChannelCount(); ++i) {
                            MyTaskAgent.getInstance().removeSchedulingTasks(folder.getChannelByIndex(i));
                        }

                        service.clearChannelItemsAction(folder, onMessageHandler, mDate, mNo, 0);
                    }

                } catch (Exception err) {
                    failed = true;
                } finally {

                    // Sent from finally, so the handler gets ID_FINISHED once the work ends, even
                    // after an exception.
                    onMessageHandler.obtainMessage(Attribute.ID_FINISHED, failed ? 1 : 0, 0).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Removes pending what-0 messages from the caller's handler before posting
     * ID_CLEAR_NEWS_FINISHED; without a handler nothing is sent.
     */
    private void notifyCaller(boolean successful) {

        if (mHandler != null) {

            mHandler.removeMessages(0);

            Bundle b = new Bundle();
            b.putBoolean("result", successful);

            Message m = mHandler.obtainMessage(ID_CLEAR_NEWS_FINISHED, null);
            m.setData(b);
            mHandler.sendMessage(m);
        }
    }

    /**
     * Bound to the looper of the thread that creates this object, so messages posted from the
     * clearing thread are handled there and may touch the dialogs.
     */
    Handler onMessageHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case ID_CLEAR_NEWS_INFO_CHANGED :
                    if (mCancel == false && mProgressDialog != null) {
                        mProgressDialog.incrementProgressBy(1);
                    }
                    break;

                case ID_CLEAR_NEWS_CALC_FINISHED :
                    messageHandler_calcFinished(msg.getData());
                    break;

                case DBBatchTaskItem.TASK_START :
                    mTaskItem = (DBBatchTaskItem) msg.obj;
                    mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                    break;

                case Attribute.ID_FINISHED :

                    // Reached after success, cancel or an exception alike; arg1 is 1 after an
                    // exception. The success toast and a result of true follow only on success.
                    closeProgressDialog();

                    boolean successful = msg.arg1 == 0 && mCancel == false;
                    if (successful) {
                        String toast = mContext.getString(R.string.IDS_CHANNEL_CLEAR_SUCCESS);
                        Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
                    }

                    finish();
                    notifyCaller(successful);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Entry point: shows an indeterminate dialog while the folder's channels are read, then checks
     * each channel for a lock.
     */
    public void start() {

        mProgressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.IDS_PROCESS),
                mContext.getString(R.string.IDS_PROCESS_CLEAR_NEWS_CALC));

        service.readChannelsAction(folder, 9, mSearchText, false);

        for (int i = 0; i < folder.getChannelCount(); ++i) {

            RssChannel channelItem = folder.getChannelByIndex(i);

            // The first locked channel stops the operation. An alert names it, OK closes the
            // progress dialog, and no calc-finished message is posted, so the caller's handler
            // receives no result.
            if (MyTaskAgent.getInstance().isItemLocked(channelItem, false)) {

                new AlertDialog.Builder(mContext)
                        .setTitle(channelItem.getTitle())
                        .setMessage(
                                mContext.getApplicationContext().getResources()
                                        .getString(R.string.IDS_TASK_IS_PROCESSING))
                        .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {

                                closeProgressDialog();
                            }
                        }).show();

                return;
            }
        }

        // Posted rather than called directly, so the clearing stage starts on a later pass of the
        // handler's message loop.
        Message msg = onMessageHandler.obtainMessage(ID_CLEAR_NEWS_CALC_FINISHED);
        onMessageHandler.sendMessage(msg);
    }
}
