/*
 * Loads the channel list, or library documents, for one RSS type on a background thread and sends
 * it in chunks to a Handler. Each type has one static slot. getInstance cancels and joins the
 * previous thread of that type, then stores and returns a new, unstarted one that the caller must
 * start. run waits LONG_IDLE_TIME, queries the database, and sends chunks until the cursor ends or
 * mCancel is set. It then closes the cursor and database and reports completion unless cancelled.
 */
package com.talvetra.rssreader.library.task;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.talvetra.rssreader.library.adapter.ChannelAdapter;
import com.talvetra.rssreader.library.adapter.LibraryDocAdapter;
import com.talvetra.rssreader.library.db.BaseDBAdapter;
import com.talvetra.rssreader.library.db.DBAdapter;
import com.talvetra.rssreader.library.db.LibraryDBAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;

import java.util.ArrayList;

public class LoadChannelTask extends Thread {

	/**
	 * Only results with more than PRELOAD_COUNT rows are streamed: with 10 rows or fewer, no
	 * ID_LOAD_DATA messages are sent. The first loadEx call gets loadFirst 10 and LOAD_COUNT 50;
	 * later calls get -1.
	 */
	public static final int PRELOAD_COUNT = 10;
	public static final int LOAD_COUNT = 50;

	private static LoadChannelTask mRssInstance = null;
	private static LoadChannelTask mPodcastInstance = null;
	private static LoadChannelTask mWatchInstance = null;
	private static LoadChannelTask mPlaylistInstance = null;
	private static LoadChannelTask mLibraryInstance = null;

	private int mFolderId;
	private int mType;
	private String mSearchText;
	private BaseAdapter mAdapter;
	private Handler mHandler;
	/**
	 * Written by whichever thread calls waitUntilDone and read by this thread's loop, which is why
	 * it is volatile.
	 */
	private volatile boolean mCancel = false;

	public LoadChannelTask(int type, int folderId, String searchText, BaseAdapter adapter, Handler handler) {
		mType = type;
		mFolderId = folderId;
		mSearchText = searchText;
		mAdapter = adapter;
		mHandler = handler;
	}

	/**
	 * Returns null for a type without a slot. Otherwise it blocks until an older thread of the
	 * same type has stopped before replacing it.
	 */
	public static LoadChannelTask getInstance(int type, int folderId, String searchText, BaseAdapter adapter, Handler handler) {
		if (getInstanceEx(type) != null) {
			waitUntilDone(type);
		}

		if (type == RssType.RT_RSS) {
			mRssInstance = new LoadChannelTask(type, folderId, searchText, adapter, handler);
		} else if (type == RssType.RT_PODCAST) {
			mPodcastInstance = new LoadChannelTask(type, folderId, searchText, adapter, handler);
		} else if (type == RssType.RT_WATCH) {
			mWatchInstance = new LoadChannelTask(type, folderId, searchText, adapter, handler);
		} else if (type == RssType.RT_PLAYLIST) {
			mPlaylistInstance = new LoadChannelTask(type, folderId, searchText, adapter, handler);
		} else if (type == RssType.RT_LIBRARY) {
			mLibraryInstance = new LoadChannelTask(type, folderId, searchText, adapter, handler);
		}

		return getInstanceEx(type);
	}

	private static LoadChannelTask getInstanceEx(int type) {
		if (type == RssType.RT_RSS) {
			return mRssInstance;
		} else if (type == RssType.RT_PODCAST) {
			return mPodcastInstance;
		} else if (type == RssType.RT_WATCH) {
			return mWatchInstance;
		} else if (type == RssType.RT_PLAYLIST) {
			return mPlaylistInstance;
		} else if (type == RssType.RT_LIBRARY) {
			return mLibraryInstance;
		}

		return null;
	}

	/**
	 * Sets the cancel flag and blocks in join until the thread exits. The slot keeps the finished
	 * thread until getInstance overwrites it.
	 */
	public static void waitUntilDone(int type) {
		LoadChannelTask instance = getInstanceEx(type);

		if (instance != null) {
			if (instance.isAlive()) {
				instance.mCancel = true;
				try {
					instance.join();
				} catch (Exception e) {}
			}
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
			if (mAdapter instanceof ChannelAdapter) {
				cursor = dbAdapter.loadChannel(mFolderId, mSearchText, RegData.getInstance().getChannelSortType(mType));
			} else {
				cursor = ((LibraryDBAdapter)dbAdapter.getLibraryDB()).loadDocumentEx(mFolderId, mSearchText,
						RegData.getInstance().getChannelSortType(mType));
			}

			try {
				if (cursor != null && cursor.getCount() > PRELOAD_COUNT) {
					cursor.moveToFirst();

					int loadFirst = PRELOAD_COUNT;

					while (cursor.isAfterLast() == false) {
						if (mAdapter instanceof ChannelAdapter) {
							ArrayList<RssChannel> channelList = ((ChannelAdapter)mAdapter).loadEx(cursor, loadFirst, LOAD_COUNT);
							
							// A chunk read after cancellation is dropped rather than sent.
							if (channelList != null && !mCancel) {
								Bundle data = new Bundle();
								data.putSerializable("channel_list", channelList);
								Message mesg = mHandler.obtainMessage(Attribute.ID_LOAD_DATA);
								mesg.setData(data);
								mHandler.sendMessage(mesg);
							}
						} else {
							ArrayList<RssNews> channelList = ((LibraryDocAdapter)mAdapter).loadEx(cursor, loadFirst, LOAD_COUNT);
							
							if (channelList != null && !mCancel) {
								Bundle data = new Bundle();
								data.putSerializable("channel_list", channelList);
								Message mesg = mHandler.obtainMessage(Attribute.ID_LOAD_DATA);
								mesg.setData(data);
								mHandler.sendMessage(mesg);
							}
						}
						
						if (mCancel == true) {
							break;
						}

						// Only the first round passes PRELOAD_COUNT; every later round passes -1.
						loadFirst = -1;
						
						try {
							sleep(BaseDBAdapter.SHORT_IDLE_TIME);
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}

			if (cursor != null) {
				cursor.close();
			}

			dbAdapter.close();
			
			// A cancelled task sends no finish message. If the database fails to open, no messages
			// are sent at all.
			if (!mCancel) {
				mHandler.sendEmptyMessage(Attribute.ID_LOAD_DATA_FINISHED);
			}
		}
	}
}
