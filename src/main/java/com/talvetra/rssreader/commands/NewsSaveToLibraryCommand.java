/*
 * Opens the save-to-library screen for one news item. Only the item's type and id are passed, not
 * the object. The constructor accepts a position but ignores it, and notifyResult() does nothing.
 */
package com.talvetra.rssreader.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvetra.rssreader.NewsSaveToLibraryActivity;
import com.talvetra.rssreader.library.model.RssNews;

public class NewsSaveToLibraryCommand implements ICommand {
	
	private Context mContext = null;
	
	private RssNews mNews = null;

	public NewsSaveToLibraryCommand(Context context, RssNews news, int position) {
		mContext = context;
		mNews = news;
	}
	
	public void execute() {
		Bundle bundle = new Bundle();
		// Type and id are passed instead of the object, presumably so the receiving screen can
		// look the item up again.
		bundle.putInt("type", mNews.getType());
		bundle.putInt("news_id", mNews.getId());
		Intent intent = new Intent();
		intent.setClass(mContext, NewsSaveToLibraryActivity.class);
		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}
	
	/**
	 * notify execution result
	 */
	public void notifyResult() {
	}

}
