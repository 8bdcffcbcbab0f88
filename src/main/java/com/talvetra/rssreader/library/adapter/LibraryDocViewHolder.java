/*
 * Caches one document row's views, the item bound to it, and the list font size the row was
 * inflated for.
 */
package com.talvetra.rssreader.library.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.library.model.RssCommon;

public class LibraryDocViewHolder {
	public ImageView icon;
	public TextView title;
	public TextView type;
	public TextView desc;
	public ImageView favoritesIcon;
	public RssCommon common;
	public int fontSize;
}
