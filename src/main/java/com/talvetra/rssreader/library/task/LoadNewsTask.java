/*
 * Loads the news or podcast items of one channel on a background thread and sends them in chunks
 * to a Handler. Only one instance is kept, and getInstance cancels and joins the running one
 * before creating the next, unstarted thread. The database is opened only around each step: the
 * query, each chunk read, and the final cursor close. A NewsAdapter is filled through
 * RssUtils.loadNews and a PodcastAdapter through RssUtils.loadItems.
 */
package com.talvetra.rssreader.library.task;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.BaseAdapter;

import com.talvetra.rssreader.library.adapter.NewsAdapter;
import com.talvetra.rssreader.library.adapter.PodcastAdapter;
import com.talvetra.rssreader.library.db.BaseDBAdapter;
import com.talvetra.rssreader.library.db.DBAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

public class LoadNewsTask extends Thread {

	public static final int PRELOAD_COUNT = 10;
	public static final int LOAD_COUNT = 50;

	private static LoadNewsTask mInstance = null;

	private int mType;
	private int mChannelId;
	private String mSearchText;
	private BaseAdapter mAdapter;
	private Handler mHandler;
	private volatile boolean mCancel = false;

	public LoadNewsTask(int type, int channelId, String searchText, BaseAdapter adapter, Handler handler) {
		mType        = type;
		mChannelId   = channelId;
		mSearchText  = searchText;
		mAdapter     = adapter;
		mHandler     = handler;
	}

	public static LoadNewsTask getInstance(int type, int channelId, String searchText, BaseAdapter adapter, Handler handler) {

		if (mInstance != null) {
			waitUntilDone();
		}

		mInstance = new LoadNewsTask(type, channelId, searchText, adapter, handler);

		return mInstance;
	}

	/**
	 * Sets the cancel flag, joins a live thread, then clears the slot, so a later call does
	 * nothing until getInstance runs again.
	 */
	public static void waitUntilDone() {
		if (mInstance != null) {
			if (mInstance.isAlive()) {
				mInstance.mCancel = true;
				try {
					mInstance.join();
				} catch (Exception e) {
				}
			}
			mInstance = null;
		}
	}

	@Override
	public void run() {

		try {
			sleep(BaseDBAdapter.LONG_IDLE_TIME);
		} catch (Exception e) {
		}

		Cursor cursor = null;
		DBAdapter dbAdapter = DBAdapter.getInstance();

		if (dbAdapter.open(mType)) {
			// The query runs while the database is open, and the database is closed right after.
			// The cursor is then read in later rounds that each reopen it.
			cursor = dbAdapter.loadNews(mChannelId, mSearchText, RegData.getInstance().getNewsSortType(mType));
			dbAdapter.close();
		}

		try {
			if (cursor != null && cursor.getCount() > PRELOAD_COUNT) {
				cursor.moveToFirst();

				int loadFirst = PRELOAD_COUNT;

				while (cursor.isAfterLast() == false) {
					ArrayList<RssNews>newsList = null;
					
					// If the database cannot be opened, newsList stays null and nothing is sent
					// for this round.
					if (dbAdapter.open(mType)) {
						if (mAdapter instanceof NewsAdapter) {
							newsList = RssUtils.loadNews(cursor, mType, loadFirst, LOAD_COUNT, true);
						} else if (mAdapter instanceof PodcastAdapter) {
							newsList = RssUtils.loadItems(cursor, mType, loadFirst, LOAD_COUNT, true);
						}
						
						dbAdapter.close();
					}
					
					if (newsList != null && !mCancel) {
						Bundle data = new Bundle();
						data.putSerializable("news_list", newsList);
						Message mesg = mHandler.obtainMessage(Attribute.ID_LOAD_DATA);
						mesg.setData(data);
						mHandler.sendMessage(mesg);
					}

					if (mCancel) {
						break;
					}

					loadFirst = -1;
					
					try {
						sleep(BaseDBAdapter.SHORT_IDLE_TIME);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			// Read failures are logged, and the task still goes on to close the cursor and report
			// completion.
			Log.e("LoadNewsTask", "Failed to load news", e);
		}
		
		if (cursor != null) {
			// The cursor is closed only when the database can be reopened.
			if (dbAdapter.open(mType)) {
				cursor.close();
				dbAdapter.close();
			}
		}
		
		// Unlike LoadChannelTask, this is sent even when the query never ran, for example when the
		// database failed to open. Only cancellation suppresses it.
		if (!mCancel) {
			mHandler.sendEmptyMessage(Attribute.ID_LOAD_DATA_FINISHED);
		}
	}
}
