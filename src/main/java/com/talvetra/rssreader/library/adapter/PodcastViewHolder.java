/*
 * Holds the item shown by a row, together with its title, description and icon views.
 */
package com.talvetra.rssreader.library.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.library.model.RssCommon;

public class PodcastViewHolder 
{
	public RssCommon 	common;
	public TextView		title;
	public TextView		desc;
	public ImageView	icon;
}
