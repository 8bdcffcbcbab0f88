/*
 * Handles commands while a track is playing. play loads the current playlist item into a freshly
 * rebuilt player and starts it. next and previous move the index, wrapping when looping, and then
 * call play so the new item starts at once. Reaching the end without looping stops the player,
 * while previous at the first item rewinds it instead. pause and stop switch to PauseState and
 * StopState.
 */
package com.talvetra.rssreader.library.mediaplayer.controller;

import android.media.MediaPlayer;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class PlayState extends IMPState
{
	@Override
	public int getStateCode()
	{
		return IMPState.STATE_PLAY;
	}

	@Override
	public void next() throws Exception
	{
		ArrayList<RssNews> playlist = MediaPlayerController.getInstance().getPlaylist();
		int nowIndex = MediaPlayerController.getInstance().getCurrentPlayIndex();
		// isLast is read before the index changes, so it refers to the item that was playing.
		boolean isLast = MediaPlayerController.getInstance().isLast();

		if (MediaPlayerController.getInstance().isLooping())
		{
			int nextIndex = nowIndex + 1;
			if (nextIndex >= playlist.size())
			{
				nextIndex = 0;
			}
			MediaPlayerController.getInstance().setCurrentPlayIndex(nextIndex);
			this.play();
		}
		else
		{
			if (!isLast)
			{
				MediaPlayerController.getInstance().setCurrentPlayIndex(nowIndex + 1);
				this.play();
			}
			else
			{
				// At the last item without looping, next stops and resets the player and switches
				// to StopState.
				this.stop();
			}
		}
	}

	@Override
	public void pause()
	{
		MediaPlayer mp = MediaPlayerController.getInstance().getMediaPlayer();
		// The player is paused only if it is actually playing, but the state becomes PauseState
		// either way.
		if (mp.isPlaying())
		{
			mp.pause();
		}
		MediaPlayerController.getInstance().setState(new PauseState());
	}

	@Override
	public void play() throws Exception
	{
			// play leaves the state unchanged, since it is called while already in PlayState.
			RssNews nowNews = MediaPlayerController.getInstance().getPlaylist().get(MediaPlayerController.getInstance().getCurrentPlayIndex());
			String filename = nowNews.getEnclosureName();
			File mediaFile = null;
			// The file is resolved the same way as in InitialState and StopState.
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
			// The old player is released and replaced first because a MediaPlayer that already has
			// a source cannot take another without a reset; the new one gets the saved surface,
			// listeners and wake mode.
			MediaPlayerController.getInstance().releaseMediaPlayer();
			MediaPlayer mp = MediaPlayerController.getInstance().getMediaPlayer();
			mp.setDataSource(filePath);
			mp.prepare();
			mp.start();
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
			if (nowIndex == 0)
			{
				// With looping on, index 0 wraps to the last item, for example to index 4 in a
				// 5-item list.
				previousIndex = playlist.size() - 1;
			}
			MediaPlayerController.getInstance().setCurrentPlayIndex(previousIndex);
			this.play();
		}
		else
		{
			if (!isFirst)
			{
				MediaPlayerController.getInstance().setCurrentPlayIndex(nowIndex - 1);
				this.play();
			}
			else
			{
				// Without looping, previous at the first item restarts it from position 0 instead
				// of changing the index.
				MediaPlayerController.getInstance().seekTo(0);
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
		MediaPlayer mp = MediaPlayerController.getInstance().getMediaPlayer();
		// stop then reset leaves the player idle before the switch to StopState.
		mp.stop();
		mp.reset();
		MediaPlayerController.getInstance().setState(new StopState());
	}

}
