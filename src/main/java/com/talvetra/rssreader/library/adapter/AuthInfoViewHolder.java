/*
 * Holds one row's title and icon views so rows skip lookups.
 */
package com.talvetra.rssreader.library.adapter;

import android.widget.CheckedTextView;
import android.widget.ImageView;

public class AuthInfoViewHolder {
	public CheckedTextView title;
	public ImageView icon;
}
