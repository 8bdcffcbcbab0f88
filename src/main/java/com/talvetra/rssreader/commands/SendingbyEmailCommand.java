/*
 * Shares a news item through any app that handles ACTION_SEND, shown in a chooser. Items of type
 * 16 send only their enclosure URL. Other items send the description and then the page URL, each
 * on its own line, with the title as the subject. Position and success are stored but never read.
 */
package com.talvetra.rssreader.commands;

import android.content.Context;
import android.content.Intent;

import com.talvetra.rssreader.library.model.RssNews;

public class SendingbyEmailCommand implements ICommand {
	
	private Context mContext = null;
	
	private RssNews mNews = null;
	
	private int mPosition = -1;
	
	private boolean success = false;

	public SendingbyEmailCommand(Context context, RssNews news, int position) {
		mContext = context;
		mNews = news;
		mPosition = position;
	}
	
	public void execute() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		if (mNews.getType() == 16) {
			intent.putExtra(Intent.EXTRA_TEXT, mNews.getEnclosureURL());
		} else {
			// A null description is dropped entirely, leaving only "<htmlURL>\n". An empty
			// description still adds its own newline.
			intent.putExtra(Intent.EXTRA_TEXT, 
					(mNews.getDesc() == null ? "" 
						: mNews.getDesc() + "\n")
					+ mNews.getHtmlURL() + "\n");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, mNews.getTitle());
		mContext.startActivity(Intent.createChooser(intent, "FeedReader"));
	}
	
	/**
	 * notify execution result
	 */
	public void notifyResult() {
	}


}
