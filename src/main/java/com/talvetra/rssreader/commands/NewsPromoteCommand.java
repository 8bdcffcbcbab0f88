/*
 * Opens the promote screen for one news item by passing the whole item object, serialized in a
 * Bundle under "news". No result is reported back. Position and success are stored but never read.
 */
package com.talvetra.rssreader.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvetra.rssreader.NewsPromoteActivity;
import com.talvetra.rssreader.library.model.RssNews;

public class NewsPromoteCommand implements ICommand {
	
	private Context mContext = null;
	
	private RssNews mNews = null;
	
	private int mPosition = -1;
	
	private boolean success = false;

	public NewsPromoteCommand(Context context, RssNews news, int position) {
		mContext = context;
		mNews = news;
		mPosition = position;
	}
	
	public void execute() {
		Bundle bundle = new Bundle();
		// The receiving activity gets the object itself, not an id, so it works on that snapshot
		// of the item.
		bundle.putSerializable("news", mNews);
		Intent intent = new Intent();
		intent.setClass(mContext, NewsPromoteActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}
	
	/**
	 * notify execution result
	 */
	public void notifyResult() {
	}

}
