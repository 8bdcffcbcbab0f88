/*
 * Caches the icon and the checkable title view of one watch-term row so getView can reuse them.
 */
package com.talvetra.rssreader.library.adapter;

import android.widget.CheckedTextView;
import android.widget.ImageView;

public class WatchPropertiesViewHolder 
{
	public ImageView icon;
	public CheckedTextView text;
}
