/*
 * Shows the bookmarks of one RssNews item as a list in which a tap checks the tapped row and
 * unchecks the row checked before it. init must run first because it creates the BookmarkAdapter
 * that every other method uses. mCheckedLocation mirrors the adapter's checked row, and -1 means
 * no row is checked.
 */
package com.talvetra.rssreader.library.ebook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvetra.rssreader.library.ebook.adapter.BookmarkAdapter;
import com.talvetra.rssreader.library.model.RssNews;

public class BookmarkListView extends ListView implements AdapterView.OnItemClickListener
{
	private BookmarkAdapter mAdapter;
	private RssNews mNews;
	/**
	 * -1 means no row is checked; any other value is the list position last checked through
	 * onItemClick.
	 */
	private int mCheckedLocation = -1;

	public BookmarkListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnItemClickListener(this);
	}

	/**
	 * Returns the adapter created in init, so it is null until init has run.
	 */
	@Override
	public BookmarkAdapter getAdapter()
	{
		return this.mAdapter;
	}

	public int getCheckedPosition()
	{
		return mCheckedLocation;
	}

	/**
	 * Builds a fresh adapter for the given news item, attaches it and fills it.
	 */
	public void init(RssNews news)
	{
		this.mNews = news;
		mAdapter = new BookmarkAdapter(getContext());
		this.setAdapter(mAdapter);
		load();
	}

	public void load()
	{
		mAdapter.load(mNews);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		// Tapping the row that is already checked does nothing, so a second tap does not uncheck
		// it.
		if (mCheckedLocation != position)
		{
			if (mCheckedLocation != -1)
				mAdapter.setCheckedByPosition(mCheckedLocation, false);
			// A row whose adapter id is -1 is neither checked nor recorded.
			if (mAdapter.getItemId(position) != -1)
			{
				mCheckedLocation = position;
				mAdapter.setCheckedByPosition(position, true);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	public void removeChoices()
	{
		if (mCheckedLocation != -1)
		{
			mAdapter.setCheckedByPosition(mCheckedLocation, false);
			mCheckedLocation = -1;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Unlike removeChoices, this clears every row through the adapter and does not call
	 * notifyDataSetChanged.
	 */
	public void resetCheckedLocation()
	{
		mCheckedLocation = -1;
		mAdapter.setAllChecked(false);
	}
}
