/*
 * Keeps a folder's children in three lists: all children in insertion order, subfolders, and every
 * other child. addItem appends to the first list and to one of the other two. Lookups by id or
 * index cast non-folder children to RssChannel, so any other type there throws ClassCastException.
 */
package com.talvetra.rssreader.library.model;

import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件板对象
 */
public class RssFolder extends RssCommon {

	private static final long serialVersionUID = 3060592283929985694L;
	private ArrayList<RssCommon> mChannelItems;
	private ArrayList<RssCommon> mFolderItems;
	private List<RssCommon> mItems = null;

	public RssFolder() {
		super();
		super.setType(RssType.RT_RSS_FOLDER);
		mItems = new ArrayList<RssCommon>();
		mFolderItems = new ArrayList<RssCommon>();
		mChannelItems = new ArrayList<RssCommon>();
	}

	public void addItem(RssCommon item) {
		// The folder's current id is copied in now. Changing the folder's id later does not update
		// existing children.
		item.setParent(this);
		item.setParentId(getId());
		mItems.add(item);

		if (item instanceof RssFolder) {
			mFolderItems.add(item);
		} else {
			mChannelItems.add(item);
		}

	}

	public void clear() {
		mItems.clear();
		mFolderItems.clear();
		mChannelItems.clear();
	}

	/**
	 * Linear search that returns the first match, or null when there is none.
	 */
	public RssChannel getChannelById(int id) {
		RssChannel channel = null;

		for (RssCommon co : mChannelItems) {
			if (co.getId() == id) {
				channel = (RssChannel) co;
				break;
			}
		}
		return channel;
	}

	public RssChannel getChannelByIndex(int index) {
		return (RssChannel) mChannelItems.get(index);
	}

	public int getChannelCount() {
		return mChannelItems.size();
	}

	public RssFolder getFolderById(int id) {
		RssFolder folder = null;

		for (RssCommon item : mFolderItems) {
			if (item.getId() == id) {
				folder = (RssFolder) item;
				break;
			}
		}
		return folder;
	}

	public RssFolder getFolderByIndex(int index) {
		return (RssFolder) mFolderItems.get(index);
	}

	public int getFolderCount() {
		return mFolderItems.size();
	}

	public RssCommon getItem(int index) {
		return mItems.get(index);
	}

	/**
	 * index counts subfolders only. Subfolders in mItems keep the same order as in mFolderItems,
	 * so with children [chA, f1, chB, f2], index 1 removes f2 from both lists. The removed folder
	 * keeps its parent link.
	 */
	public void removeFolderByIndex(int index) {
		List<RssFolder> temp = new ArrayList<RssFolder>();
		for (RssCommon item : mItems) {
			if (item instanceof RssFolder) {
				temp.add((RssFolder) item);
			}
		}

		RssFolder folder = temp.get(index);
		mItems.remove(folder);
		mFolderItems.remove(index);
	}

	public int size() {
		return mItems.size();
	}

}
