package com.talvetra.rssreader.library.adapter;

import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.talvetra.rssreader.library.model.RssCommon;

/**
 * Caches the views of a folder_list_item_single or folder_list_item_multi row, kept in the row's
 * tag. common is the item the row shows.
 */
public class FolderViewHolder {
	public ImageView icon;
	public CheckedTextView checkedTextView;
	public RssCommon common;
}
