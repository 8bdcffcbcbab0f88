/*
 * Holds the title and image views of one item row.
 */
package com.talvetra.rssreader.library.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class ImageAdapterViewHolder {
	public TextView title;
	public ImageView image;
}
