/*
 * Handles commands given before anything has played, and after release. play resolves the current
 * playlist item to a file and starts it. next and previous only move the index, post the new title
 * and switch to StopState. pause and stop do nothing here.
 */
package com.talvetra.rssreader.library.mediaplayer.controller;

import android.media.MediaPlayer;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class InitialState extends IMPState
{
	@Override
	public int getStateCode()
	{
		return IMPState.STATE_INIT;
	}

	@Override
	public void next() throws Exception
	{
		ArrayList<RssNews> playlist = MediaPlayerController.getInstance().getPlaylist();
		int nowIndex = MediaPlayerController.getInstance().getCurrentPlayIndex();
		boolean isLast = MediaPlayerController.getInstance().isLast();

		// With looping on, the index wraps to 0; for a 3-item list at index 2 the next index is 3,
		// which becomes 0.
		if (MediaPlayerController.getInstance().isLooping())
		{
			int nextIndex = nowIndex + 1;
			if (nextIndex >= playlist.size())
			{
				nextIndex = 0;
			}
			MediaPlayerController.getInstance().setCurrentPlayIndex(nextIndex);
			this.refreshInfo();
			// Moving to StopState means the next play goes through StopState.play, which rebuilds
			// the player before loading.
			MediaPlayerController.getInstance().setState(new StopState());
		}
		else
		{
			// Without looping, next at the last item leaves the index and the state unchanged.
			if (!isLast)
			{
				MediaPlayerController.getInstance().setCurrentPlayIndex(nowIndex + 1);
				this.refreshInfo();
				MediaPlayerController.getInstance().setState(new StopState());
			}
		}
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void play() throws Exception
	{
		MediaPlayer mediaPlayer = MediaPlayerController.getInstance().getMediaPlayer();
		try
		{
			RssNews nowNews = MediaPlayerController.getInstance().getPlaylist().get(MediaPlayerController.getInstance().getCurrentPlayIndex());
			String filename = nowNews.getEnclosureName();
			File mediaFile = null;
			// An item whose enclosure name is null or blank is located through FileUtils;
			// otherwise the path is base path, separator, "Podcast/", the item's file path,
			// separator, enclosure name.
			if ((filename == null) || (filename.trim().equals("")))
			{
				mediaFile = FileUtils.getMediaFile(nowNews, nowNews.getFilePath());
			}
			else
			{
				String basePath = RegData.getInstance().getBasePath() + File.separator + "Podcast/";
				mediaFile = new File(basePath + nowNews.getFilePath() + File.separator + filename);
			}
			String filePath = null;
			if (mediaFile != null)
			{
				filePath = mediaFile.getPath();
			}
			// The state becomes PlayState before the player is prepared, so it is already
			// PlayState if a later step throws.
			MediaPlayerController.getInstance().setState(new PlayState());
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.start();
		}
		catch (IllegalStateException e)
		{
			// On IllegalStateException the player is stopped and reset to idle, and play then runs
			// again from the start.
			mediaPlayer.stop();
			mediaPlayer.reset();
			this.play();
		}
	}

	@Override
	public void previous() throws Exception
	{
		ArrayList<RssNews> playlist = MediaPlayerController.getInstance().getPlaylist();
		int nowIndex = MediaPlayerController.getInstance().getCurrentPlayIndex();
		boolean isFirst = MediaPlayerController.getInstance().isFirst();

		if (MediaPlayerController.getInstance().isLooping())
		{
			int previousIndex = nowIndex - 1;
			// With looping on, index 0 wraps to the last item; for a 3-item list that is index 2.
			if (nowIndex == 0)
			{
				previousIndex = playlist.size() - 1;
			}
			MediaPlayerController.getInstance().setCurrentPlayIndex(previousIndex);
			this.refreshInfo();
			MediaPlayerController.getInstance().setState(new StopState());
		}
		else
		{
			// Without looping, previous at index 0 does nothing.
			if (!isFirst)
			{
				MediaPlayerController.getInstance().setCurrentPlayIndex(nowIndex - 1);
				this.refreshInfo();
				MediaPlayerController.getInstance().setState(new StopState());
			}
		}
	}

	@Override
	public void refreshInfo()
	{
		MediaPlayerController.getInstance().refreshInfo();
	}

	@Override
	public void stop()
	{
	}
}
