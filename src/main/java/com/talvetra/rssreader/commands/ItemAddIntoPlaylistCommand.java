/*
 * Turns a news item's local media file into a playlist request. execute() resolves the file and
 * then either reports it missing or opens the playlist picker with the item. notifyResult() does
 * nothing here. The constructor's position and the success and item-list fields are stored but
 * never read by this class.
 */
package com.talvetra.rssreader.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvetra.rssreader.PlaylistSelectionActivity;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class ItemAddIntoPlaylistCommand implements ICommand {
	
	private Context mContext = null;
	
	private RssNews mNews = null;
	
	private int mPosition = -1;
	
	private boolean success = false;
	
	private ArrayList<RssNews> mItems = null;

	public ItemAddIntoPlaylistCommand(Context context, RssNews news, int position) {
		mContext = context;
		mNews = news;
		mPosition = position;
	}
	
	public void execute() {
		File file = null;
		// The path comes from one of two places. If the item has a non-blank enclosure name, the
		// file is built under the base path's Podcast folder. For example, base "B", file path
		// "ch" and name "a.mp3" give "B/Podcast/ch/a.mp3". Otherwise the lookup is left to
		// FileUtils.getMediaFile.
		String filename = mNews.getEnclosureName();
		if (filename != null && !filename.trim().equals("")) {
			String tmp = RegData.getInstance().getBasePath() 
				+ File.separator + "Podcast/";
			file = new File(tmp + mNews.getFilePath() 
					+ File.separator + filename);
		} else {
			file = FileUtils.getMediaFile(mNews, mNews.getFilePath());
		}
		
		// The not-found dialog is shown only for a resolved file that is absent. A null file falls
		// through to the playlist screen.
		if (file != null && !file.exists()) {
			CommonDialog.FileNotFoundDialog(mContext, mNews, 0);
		} else {
			Bundle bundle = new Bundle();
			// The picker expects a list under "entry", so the single item is wrapped in a
			// one-element ArrayList.
			bundle.putInt("type", 64);
			ArrayList<RssNews> news = new ArrayList<RssNews>();
			news.add(mNews);
			bundle.putSerializable("entry", news);
			Intent intent = new Intent();
			intent.setClass(mContext, PlaylistSelectionActivity.class);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * notify execution result
	 */
	public void notifyResult() {
	}

}
