/*
 * Handles commands while nothing is loaded, either after stop or after an index move from a
 * non-playing state. next and previous only move the index, wrapping when looping, and post the
 * new title while the state stays the same. play rebuilds the player, loads the current item and
 * starts it, and only then switches to PlayState. pause and stop do nothing.
 */
package com.talvetra.rssreader.library.mediaplayer.controller;

import android.media.MediaPlayer;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class StopState extends IMPState
{
	@Override
	public int getStateCode()
	{
		return IMPState.STATE_STOP;
	}

	@Override
	public void next()
	{
		ArrayList<RssNews> playlist = MediaPlayerController.getInstance().getPlaylist();
		int nowIndex = MediaPlayerController.getInstance().getCurrentPlayIndex();
		boolean isLast = MediaPlayerController.getInstance().isLast();

		if (MediaPlayerController.getInstance().isLooping())
		{
			// For a 4-item list at index 3 with looping on, nextIndex is 4, which wraps to 0.
			int nextIndex = nowIndex + 1;
			if (nextIndex >= playlist.size())
			{
				nextIndex = 0;
			}
			MediaPlayerController.getInstance().setCurrentPlayIndex(nextIndex);
			this.refreshInfo();
		}
		else
		{
			// Without looping, next at the last item changes nothing and posts no title.
			if (!isLast)
			{
				MediaPlayerController.getInstance().setCurrentPlayIndex(nowIndex + 1);
				this.refreshInfo();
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
		// Rebuilding first gives setDataSource an idle player, whatever state the previous player
		// was left in.
		MediaPlayerController.getInstance().releaseMediaPlayer();
		MediaPlayer mediaPlayer = MediaPlayerController.getInstance().getMediaPlayer();
		try
		{
			RssNews nowNews = MediaPlayerController.getInstance().getPlaylist().get(MediaPlayerController.getInstance().getCurrentPlayIndex());
			String filename = nowNews.getEnclosureName();
			File mediaFile = null;
			// An item with a null or blank enclosure name is located through FileUtils; otherwise
			// the path is built under the base path's "Podcast/" folder.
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
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// The state is switched only after start returns, so a load that throws anything other
			// than IllegalStateException leaves StopState in place.
			MediaPlayerController.getInstance().setState(new PlayState());
		}
		catch (IllegalStateException e)
		{
			// On IllegalStateException the player is stopped and reset, and play runs again, which
			// also rebuilds the player.
			mediaPlayer.stop();
			mediaPlayer.reset();
			this.play();
		}
	}

	@Override
	public void previous()
	{
		ArrayList<RssNews> playlist = MediaPlayerController.getInstance().getPlaylist();
		int nowIndex = MediaPlayerController.getInstance().getCurrentPlayIndex();
		boolean isFirst = MediaPlayerController.getInstance().isFirst();

		if (MediaPlayerController.getInstance().isLooping())
		{
			// With looping on, index 0 wraps to playlist.size() - 1.
			int previousIndex = nowIndex - 1;
			if (nowIndex == 0)
			{
				previousIndex = playlist.size() - 1;
			}
			MediaPlayerController.getInstance().setCurrentPlayIndex(previousIndex);
			this.refreshInfo();
		}
		else
		{
			// Without looping, previous at index 0 changes nothing and posts no title.
			if (!isFirst)
			{
				MediaPlayerController.getInstance().setCurrentPlayIndex(nowIndex - 1);
				this.refreshInfo();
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
