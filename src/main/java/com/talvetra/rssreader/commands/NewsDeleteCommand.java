/*
 * Deletes one news item after the user confirms. execute() only shows a confirmation dialog, and
 * all the work runs in the OK handler. That handler first checks for locked scheduled tasks, then
 * deletes through the service matching the item's type, fixes the parent channel's counters and
 * finally calls notifyResult(). notifyResult() broadcasts the outcome. The success field carries
 * the outcome from the handler to that broadcast.
 */
package com.talvetra.rssreader.commands;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;

public class NewsDeleteCommand implements ICommand {
	
	private Context mContext = null;
	
	private RssNews mNews = null;
	
	private int mPosition = -1;
	
	private boolean success = false;

	public NewsDeleteCommand(Context context, RssNews news, int position) {
		mContext = context;
		mNews = news;
		mPosition = position;
	}
	
	public void execute() {
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.IDS_NEWS_DELETE_CONFIRM)
			.setMessage(mNews.getTitle())
			.setPositiveButton(R.string.IDS_OK, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// check if there are scheduling tasks related news
						boolean isLocked = MyTaskAgent.getInstance().isItemLocked(mNews, false);
						if (isLocked) {
							new AlertDialog.Builder(mContext)
								.setTitle(mNews.getTitle())
								.setMessage(mContext.getApplicationContext()
										.getResources().getString(R.string.IDS_TASK_IS_PROCESSING))
								.setPositiveButton(R.string.IDS_OK, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// still do nothing
										}})
								.show();
							return;
						}
						
						// remove scheduling tasks of the news
						MyTaskAgent.getInstance().removeSchedulingTasks(mNews);

						// The service is chosen by the item's type, so deletion and the channel
						// update go through the same storage service.
						Service service = ServiceAgent.getInstance().takeService(mNews.getType());
						success = service.deleteItemAction(mNews);
						
						if (success) {
							RssChannel parent = (RssChannel)mNews.getParent();
							// The channel counters change only after a successful delete. Total
							// drops by one, and read count drops only if the removed item was
							// read. This keeps readCount from exceeding totalCount, and the parent
							// is then saved.
							parent.setTotalCount(parent.getTotalCount() - 1);
							if (mNews.getIsRead()) {
								parent.setReadCount(parent.getReadCount() - 1);
							}
							service.updateChannelAction(parent);
						}
						
						// This is reached on both success and failure, so listeners get the
						// boolean result either way. Cancel never reaches it.
						notifyResult();
					}
				})
			.setNegativeButton(R.string.IDS_CANCEL, null)
			.show();
	}
	
	/**
	 * notify execution result
	 */
	public void notifyResult() {
		// publish an Intent as a notification to delete-news-incident
		Intent intent = new Intent(ICommand.IDCS_DELETE_NEWS);
		// Listeners filter on the "DeleteNews" action. They read the boolean success under the
		// same key and the title under "news_title".
		intent.putExtra(ICommand.IDCS_DELETE_NEWS, success);
		intent.putExtra("news_title", mNews.getTitle());
		mContext.sendBroadcast(intent);
	}

}
