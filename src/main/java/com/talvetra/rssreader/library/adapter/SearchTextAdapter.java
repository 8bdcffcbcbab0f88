/*
 * An ArrayAdapter of strings that uses the given row layout and adds no behaviour of its own.
 */
package com.talvetra.rssreader.library.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * 検索テキストアダプタ
 */
public class SearchTextAdapter extends ArrayAdapter<String>
{
	public SearchTextAdapter(Context context, int resource)
	{
		super(context, resource);
	}
}
