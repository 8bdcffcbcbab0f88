/*
 * A list view of folders read from the service picked by a type number, where rows can be checked
 * singly or in multiples. init or initPrepareRemoveList must run first, since they create the
 * adapter that every other method uses. initPrepareRemoveList keeps only the folders whose
 * contents all appear in a given id list. Clicks update the adapter's checked flags. In single
 * mode mCheckedLocation remembers the one checked row, and in multiple mode a registered listener
 * is told each change.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.adapter.FolderAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;

import java.util.ArrayList;

public class TagListView extends ListView implements AdapterView.OnItemClickListener {
	
	/**
	 * Receives the clicked position and id, its checked state after the click, and whether every
	 * row is now checked.
	 */
	public interface OnItemCheckedChangeListener {
		public void OnItemCheckedChange(int position, long id, boolean newState, boolean allCheked);
	}

	private FolderAdapter mAdapter;
	private int mType;
	private boolean mIgnoreRoot;
	private int mChoiceType;
	/**
	 * Index of the checked row in single-choice mode, or -1 when none is checked.
	 */
	private int mCheckedLocation = -1;
	private OnItemCheckedChangeListener onItemCheckedChangeListener = null;
	
	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * Keeps a folder only if it has channels and every channel id is in removed; kept folders
	 * start checked. For example, channels {3,5} with removed [3,5,9] stay, but {3,7} are dropped.
	 */
	private void loadDataPrepareRemoveList(ArrayList<Integer> removed) {
		Service service = ServiceAgent.getInstance().takeService(mType);
		RssFolder rootFolder = new RssFolder();
		rootFolder.setId(0);
		service.readFoldersAction(rootFolder, mIgnoreRoot, false);
		mAdapter.load(rootFolder);
		// Walks backwards so removing a row does not shift the rows still to be visited.
		for (int index = mAdapter.getCount()-1; index >=0; index--) {
			RssFolder folder = (RssFolder) mAdapter.getItem(index);
			service.readChannelsAction(folder, RegData.getInstance().getNewsSortType(mType), null, false);
			boolean remove = folder.getChannelCount() == 0;
			if (remove == false) {
				for (int pos = 0; pos < folder.getChannelCount(); ++pos) {
					int channelId = folder.getChannelByIndex(pos).getId();
					if (removed.indexOf(channelId) == -1) {
						remove = true;
					}
				}
			}
			if (remove) {
				mAdapter.remove(index);
			} else {
				mAdapter.setCheckedByPosition(index, true);
			}
		}
	}
	
	/**
	 * Same filtering, but tests the news items of each folder's channel with id -1 against
	 * removed, and kept folders are not pre-checked. A folder is dropped when that channel's news
	 * list is null or empty, or when any news id is missing from removed.
	 */
	private void loadDataPrepareRemoveList_Library(ArrayList<Integer> removed) {
		Service service = ServiceAgent.getInstance().takeService(mType);
		RssFolder rootFolder = new RssFolder();
		rootFolder.setId(0);
		service.readFoldersAction(rootFolder, mIgnoreRoot, false);
		mAdapter.load(rootFolder);
		for (int index = mAdapter.getCount()-1; index >=0; index--) {
			RssFolder folder = (RssFolder) mAdapter.getItem(index);
			service.readChannelsAction(folder, RegData.getInstance().getNewsSortType(mType), null, false);
			RssChannel channel  = folder.getChannelById(-1);
			boolean remove = false;
			if (channel.getAllNews() != null) {
				if (channel.getAllNews().size() == 0) {
					remove = true;
				} else {
					for (RssNews news: channel.getAllNews()) {
						int newsId = news.getId(); 
						if (removed.indexOf(newsId) == -1) {
							remove = true;
						}						
					}
				}
			} else {
				remove = true;
			}
			if (remove) {
				mAdapter.remove(index);
			}
		}
	}
	
	@Override
	public FolderAdapter getAdapter() {
		return mAdapter;
	}
	
	public int getCheckedPosition() {
		return mCheckedLocation;
	}
	
	/**
	 * Any choiceType other than CHOICE_MODE_SINGLE builds a multiple-choice adapter.
	 */
	public void init(int choiceType, int type, boolean ignoreRoot) {
		
		mType = type;
		mIgnoreRoot = ignoreRoot;
		mChoiceType = choiceType;
		if (mChoiceType == ListView.CHOICE_MODE_SINGLE) {
			mAdapter = new FolderAdapter(getContext(), mType, ListView.CHOICE_MODE_SINGLE);
		} else {
			mAdapter = new FolderAdapter(getContext(), mType, ListView.CHOICE_MODE_MULTIPLE);
		}
		setAdapter(mAdapter);
		loadData();
	}
	
	public void initPrepareRemoveList(int choiceType, int type, boolean ignoreRoot, ArrayList<Integer> removed) {
		mType = type;
		mIgnoreRoot = ignoreRoot;
		mChoiceType = choiceType;
		if (mChoiceType == ListView.CHOICE_MODE_SINGLE) {
			mAdapter = new FolderAdapter(getContext(), mType, ListView.CHOICE_MODE_SINGLE);
		} else {
			mAdapter = new FolderAdapter(getContext(), mType, ListView.CHOICE_MODE_MULTIPLE);
		}
		// Filtering runs before setAdapter, so the list is attached only after rows are removed.
		if (mType != 128) {
			loadDataPrepareRemoveList(removed);
		} else {
			loadDataPrepareRemoveList_Library(removed);
		}
		setAdapter(mAdapter);
	}
	
	/**
	 * Clears the adapter first so that repeated calls do not duplicate rows, then rebuilds it from
	 * the folder tree under root id 0.
	 */
	public void loadData() {
		mAdapter.clear();
		RssFolder rootFolder = new RssFolder();
		rootFolder.setId(0);
		ServiceAgent.getInstance().takeService(mType).readFoldersAction(rootFolder, mIgnoreRoot, false);
		mAdapter.load(rootFolder);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mChoiceType == ListView.CHOICE_MODE_SINGLE) {
			// Clicking the row that is already checked changes nothing.
			if (mCheckedLocation != position) {
				if (mCheckedLocation != -1) {
					mAdapter.setCheckedByPosition(mCheckedLocation, false);
				}
				// A row whose adapter id is -1 cannot become the checked row.
				if (mAdapter.getItemId(position) != -1) {
					mCheckedLocation = position;
					mAdapter.setCheckedByPosition(position, true);
					mAdapter.notifyDataSetChanged();
				} 
			}
		} else {
			// Uses the single-argument form, then reads getChecked(position) back to report the
			// row's new state to the listener.
			mAdapter.setCheckedByPosition(position);					
			mAdapter.notifyDataSetChanged();
			if (onItemCheckedChangeListener != null) {
				boolean allChecked = mAdapter.getCheckdCount() == mAdapter.getCount();
				onItemCheckedChangeListener.OnItemCheckedChange(position, id, mAdapter.getChecked(position), allChecked);
			}
		}
	}

	/**
	 * Has an effect only in single-choice mode with a row checked; checks made in multiple-choice
	 * mode are left alone.
	 */
	public void removeChoices() {
		if (mChoiceType == ListView.CHOICE_MODE_SINGLE && mCheckedLocation != -1) {
			mAdapter.setCheckedByPosition(mCheckedLocation, false);
			mCheckedLocation = -1;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Forgets the index without clearing the adapter's checked flag for that row.
	 */
	public void resetCheckedLocation() {
		mCheckedLocation = -1;
	}
	
	public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener listener) {
		onItemCheckedChangeListener = listener;
	}
}
