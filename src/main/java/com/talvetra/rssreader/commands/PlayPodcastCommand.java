/*
 * Starts media playback of a podcast item within a list of items. The caller must call
 * setPlayItems() before execute(), because execute() iterates that list. execute() fills blank
 * file paths from the parent channel, resolves the local media file, and then either shows a
 * not-found dialog or opens the media player with the list, start index and optional channel
 * image.
 */
package com.talvetra.rssreader.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvetra.rssreader.MediaPlayerActivity;
import com.talvetra.rssreader.library.mediaplayer.controller.MediaPlayerController;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.io.File;
import java.util.ArrayList;

public class PlayPodcastCommand implements ICommand {
	
	private Context mContext = null;
	
	private RssNews mNews = null;
	
	private int mPosition = -1;
	
	private boolean success = false;
	
	private ArrayList<RssNews> mItems = null;

	public PlayPodcastCommand(Context context, RssNews news, int position) {
		mContext = context;
		mNews = news;
		mPosition = position;
	}
	
	public void execute() {
		Bundle bundle = new Bundle();
		bundle.putString(MediaPlayerController.MEDIA_KEY_NAME, mNews.getTitle());
		RssChannel parent = (RssChannel)mNews.getParent();
		// A blank file path on the played item, and on every list item, is replaced by the parent
		// channel's path. This edits the objects in place before they are passed to the player.
		if (mNews.getFilePath() == null || mNews.getFilePath().trim().equals("")) {
			mNews.setFilePath(parent.getFilePath());
		}
		
		for (RssNews news : mItems) {
			if (news.getFilePath() == null || news.getFilePath().trim().equals("")) {
				news.setFilePath(parent.getFilePath());
			}
		}
		// check file exists or not
		File file = null;
		// The file is resolved the same way as when adding to a playlist. A non-blank enclosure
		// name means "<base>/Podcast/<filePath>/<name>". Otherwise FileUtils.getMediaFile is used.
		String filename = mNews.getEnclosureName();
		if (filename != null && !filename.trim().equals("")) {
			String tmp = RegData.getInstance().getBasePath() 
				+ File.separator + "Podcast/";
			file = new File(tmp + mNews.getFilePath() 
					+ File.separator + filename);
		} else {
			file = FileUtils.getMediaFile(mNews, mNews.getFilePath());
		}
		
		if (!file.exists()) {
			CommonDialog.FileNotFoundDialog(mContext, mNews, mPosition);
		} else {
			String imgPath = null;
			// A channel image is looked up only for parent types 16 and 528. For any other type
			// the image key is stored as null.
			if (mNews.getParent().getType() == 16
					|| mNews.getParent().getType() == 528) {
				imgPath = RssUtils.getImageFilename(mNews.getParent().getType(), 
						(RssChannel)mNews.getParent());
			}
			bundle.putString(MediaPlayerController.MEDIA_KEY_IMG_PATH, imgPath);
			bundle.putSerializable(MediaPlayerController.MEDIA_KEY_LIST, mItems);
			// A position of -1 means no position was given, so playback starts at the first list
			// entry.
			bundle.putInt(MediaPlayerController.MEDIA_KEY_INDEX, 
					mPosition == -1 ? 0 : mPosition);
			bundle.putString(MediaPlayerController.MEDIA_KEY_ACTION, 
					MediaPlayerController.MEDIA_ACTION_PLAY);
			bundle.putBoolean(MediaPlayerController.MEDIA_KEY_ISLOOPING, false);
			bundle.putInt(MediaPlayerController.MEDIA_KEY_TYPE, 16);
			Intent intent = new Intent();
			intent.setClass(mContext, MediaPlayerActivity.class);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * notify execution result
	 */
	public void notifyResult() {
	}
	
	/**
	 * Must be called before execute(). The list becomes both the playback queue and the set of
	 * items whose file paths get filled in.
	 */
	public void setPlayItems(ArrayList<RssNews> items) {
		mItems = items;
	}

}
