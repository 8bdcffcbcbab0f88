/*
 * Holds a list row's views and bound item for the adapters to reuse; fontSize records the font
 * setting at inflation.
 */
package com.talvetra.rssreader.library.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.library.model.RssCommon;

public class NewsViewHolder {
	public RssCommon common;
	public TextView title;
	public TextView desc;
	public TextView fileInfo;
	public ImageView icon;
	public int fontSize;
}
