/*
 * Handles commands while the player is paused after PlayState.pause. play resumes the same player,
 * and stop stops and resets it before moving to StopState. next and previous move the index,
 * wrapping when looping, post the new title and switch to StopState, so the following play loads
 * the new item. pause does nothing.
 */
package com.talvetra.rssreader.library.mediaplayer.controller;

import android.media.MediaPlayer;

import com.talvetra.rssreader.library.model.RssNews;

import java.util.ArrayList;

public class PauseState extends IMPState
{
	@Override
	public int getStateCode()
	{
		return IMPState.STATE_PAUSE;
	}

	@Override
	public void next()
	{
		ArrayList<RssNews> playlist = MediaPlayerController.getInstance().getPlaylist();
		int nowIndex = MediaPlayerController.getInstance().getCurrentPlayIndex();
		boolean isLast = MediaPlayerController.getInstance().isLast();

		// With looping on, next from the last item wraps to 0, as in the other states.
		if (MediaPlayerController.getInstance().isLooping())
		{
			int nextIndex = nowIndex + 1;
			if (nextIndex >= playlist.size())
			{
				nextIndex = 0;
			}
			MediaPlayerController.getInstance().setCurrentPlayIndex(nextIndex);
			this.refreshInfo();
			MediaPlayerController.getInstance().setState(new StopState());
		}
		else
		{
			// Without looping, next at the last item keeps the index and stays paused.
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
	public void play()
	{
		// Resumes at the paused position on the existing player without loading the file again.
		MediaPlayerController.getInstance().getMediaPlayer().start();
		MediaPlayerController.getInstance().setState(new PlayState());
	}

	@Override
	public void refreshInfo()
	{
		MediaPlayerController.getInstance().refreshInfo();
	}

	@Override
	public void previous()
	{
		ArrayList<RssNews> playlist = MediaPlayerController.getInstance().getPlaylist();
		int nowIndex = MediaPlayerController.getInstance().getCurrentPlayIndex();
		boolean isFirst = MediaPlayerController.getInstance().isFirst();

		if (MediaPlayerController.getInstance().isLooping())
		{
			int previousIndex = nowIndex - 1;
			// With looping on, index 0 wraps to the last item.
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
			// Without looping, previous at the first item keeps the index and stays paused.
			if (!isFirst)
			{
				MediaPlayerController.getInstance().setCurrentPlayIndex(nowIndex - 1);
				this.refreshInfo();
				MediaPlayerController.getInstance().setState(new StopState());
			}
		}
	}

	@Override
	public void stop()
	{
		MediaPlayer mp = MediaPlayerController.getInstance().getMediaPlayer();
		// stop then reset leaves the player idle, so a new data source can be set later.
		mp.stop();
		mp.reset();
		MediaPlayerController.getInstance().setState(new StopState());
	}

}
