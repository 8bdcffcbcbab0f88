/*
 * Process-wide controller, reached through getInstance, that holds one static MediaPlayer, the
 * playlist, the current index and the current state object. Its play, pause, stop, next and
 * prevoius calls forward to the state, which may replace itself through setState, and then post
 * the resulting state code to the handler. setHandler must be called before these calls, init or
 * refreshInfo, since all of them post through mHandler, and init must run before any command
 * because the commands dereference mState. Exceptions from play, next and prevoius become an error
 * message instead of propagating.
 */
package com.talvetra.rssreader.library.mediaplayer.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.SurfaceHolder;

import com.talvetra.rssreader.MediaPlayerActivity;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class MediaPlayerController
{
	// For Error Handling
	public static final int ERROR_UNSUPPORTED_FORMAT = 901;
	/**
	 * Sent as arg1 when the current item's media file does not exist; ERROR_UNSUPPORTED_FORMAT is
	 * sent when the file exists but the command threw.
	 */
	public static final int ERROR_UNEXISTED_FILE = 902;

	public static String MEDIA_KEY_ISLOOPING = "Media_IsLooping";
	public static String MEDIA_KEY_LIST = "Media_List";
	public static String MEDIA_KEY_INDEX = "Media_Index";
	public static String MEDIA_KEY_PATH = "Media_Path";
	public static String MEDIA_KEY_NAME = "Media_Name";
	public static String MEDIA_KEY_IMG_PATH = "Media_Image_Path";
	public static String MEDIA_KEY_TYPE = "Media_Type";
	public static String MEDIA_KEY_ACTION = "Media_Action";
	public static String MEDIA_TYPE_VIDEO = "VIDEO";
	public static String MEDIA_TYPE_AUDIO = "AUDIO";
	public static String MEDIA_ACTION_VIEW = "ACTION_VIEW";
	public static String MEDIA_ACTION_PLAY = "ACTION_PLAY";

	// CONSTS
	public static int MEDIA_CONSTS_OFFSET = 5000;

	/**
	 * Static, so every controller object shares one player; release and releaseMediaPlayer set it
	 * to null, and getInstance replaces a null player with a new one.
	 */
	private static MediaPlayer _mediaPlayer = null;
	protected static MediaPlayerController _instance = null;
	
	
	
	/**
	 * These three hold the last values given to setWakeMode, setListener and setDisplay, so
	 * releaseMediaPlayer can apply them to a new player.
	 */
	private Context mContext;
	private MediaPlayerActivity mMediaPlayerActivity;
	private SurfaceHolder mSurfaceHolder;
	
	
	protected ArrayList<RssNews> mPlaylist = new ArrayList<RssNews>();
	/**
	 * Index into mPlaylist; the states move it, and isFirst, isLast, getNowPlaying and refreshInfo
	 * read it.
	 */
	protected int mCurrentIndex = 0;
	protected Handler mHandler = null;
	protected IMPState mState = null;
	/**
	 * Counted up only through incUnSupportedCnt and set back to 0 by release.
	 */
	protected int unSupportedCnt = 0;
	protected boolean isLooping = false;

	/**
	 * Used by getInstance; unlike the public constructor it does not set the audio stream type.
	 */
	protected MediaPlayerController()
	{
		MediaPlayerController._mediaPlayer = new MediaPlayer();

	}

	/**
	 * This constructor replaces the shared player but does not set _instance, so getInstance does
	 * not return the object built here.
	 */
	public MediaPlayerController(MediaPlayer mediaPlayer)
	{
		MediaPlayerController._mediaPlayer = mediaPlayer;
		MediaPlayerController._mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	
	
	private void errorHandling(int errorCode)
	{
		// mHandler must already be set; the error code travels in arg1 of an ERROR_HANDLING
		// message.
		Message msg = mHandler.obtainMessage();
		// error event
		msg.what = MediaPlayerActivity.ERROR_HANDLING;
		msg.arg1 = errorCode;
		mHandler.sendMessage(msg);
	}

	public static MediaPlayerController getInstance()
	{
		if (_instance == null)
		{
			_instance = new MediaPlayerController();
		}
		// Covers the case where release or releaseMediaPlayer left the shared player null.
		if (_instance.getMediaPlayer() == null)
		{
			_instance.setMediaPlayer(new MediaPlayer());
		}
		return _instance;
	}

	private void sendStatusMessage()
	{
		Message msg = mHandler.obtainMessage();
		// status changed event
		msg.what = MediaPlayerActivity.STATE_CHANGE;
		// For example, arg1 is 710 after StopState.play has started a track.
		msg.arg1 = this.mState.getStateCode();
		mHandler.sendMessage(msg);
	}

	private void setMediaPlayer(MediaPlayer mediaplayer)
	{
		MediaPlayerController._mediaPlayer = mediaplayer;
	}

	public int getCurrentPlayIndex()
	{
		return mCurrentIndex;
	}

	public int getCurrentPosition()
	{
		int result = 0;
		// Any exception from the player yields 0 instead of reaching the caller.
		try
		{
			result = _mediaPlayer.getCurrentPosition();
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public int getDuration()
	{
		return _mediaPlayer.getDuration();
	}

	public MediaPlayer getMediaPlayer()
	{
		return MediaPlayerController._mediaPlayer;
	}

	public RssNews getNowPlaying()
	{
		// ArrayList.get throws if the playlist is empty or the index is out of range.
		return mPlaylist.get(mCurrentIndex);
	}

	public ArrayList<RssNews> getPlaylist()
	{
		return mPlaylist;
	}

	public int getStateCode()
	{
		return mState.getStateCode();
	}
	
	public int getUnSupportedCnt()
	{
		return unSupportedCnt;
	}

	public int getVideoHeight()
	{
		return _mediaPlayer.getVideoHeight();
	}

	public int getVideoWidth()
	{
		return _mediaPlayer.getVideoWidth();
	}
	
	
	public int incUnSupportedCnt()
	{
		unSupportedCnt++;
		return unSupportedCnt;
	}

	/**
	 * Sets InitialState and posts its code 700.
	 */
	public void init()
	{
		mState = new InitialState();
		this.sendStatusMessage();
	}

	public boolean isFirst()
	{
		boolean isFirst = false;
		if (mCurrentIndex == 0)
		{
			isFirst = true;
		}
		return isFirst;
	}

	public boolean isLast()
	{
		boolean isLast = false;
		// For an empty playlist the right side is -1, so index 0 does not count as last.
		if (mCurrentIndex == mPlaylist.size() - 1)
		{
			isLast = true;
		}
		return isLast;
	}

	public boolean isLooping()
	{
		return this.isLooping;
	}

	public boolean isPlaying()
	{
		return _mediaPlayer.isPlaying();
	}

	public void next()
	{
		try
		{
			// The state may move the index before it fails, so the check in the catch block looks
			// at the item now current, not the one current when next was called.
			mState.next();
			this.sendStatusMessage();
		}
		catch (Exception e)
		{
			RssNews nowNews = this.getNowPlaying();
			File mediaFile = FileUtils.getMediaFile(nowNews, nowNews.getFilePath());
			// The error code depends on whether the item's FileUtils media file exists: 902 if it
			// does not, 901 if it does.
			if (!mediaFile.exists())
			{
				this.errorHandling(ERROR_UNEXISTED_FILE);
			}
			else
			{
				this.errorHandling(ERROR_UNSUPPORTED_FORMAT);
			}
		}
	}

	public void pause()
	{
		// The status message is posted even when the state ignores the command.
		mState.pause();
		this.sendStatusMessage();
	}

	public void play()
	{
		try
		{
			mState.play();
			this.sendStatusMessage();
		}
		catch (Exception e)
		{
			RssNews nowNews = this.getNowPlaying();
			File mediaFile = FileUtils.getMediaFile(nowNews, nowNews.getFilePath());
			if (!mediaFile.exists())
			{
				this.errorHandling(ERROR_UNEXISTED_FILE);
			}
			else
			{
				this.errorHandling(ERROR_UNSUPPORTED_FORMAT);
			}
		}
	}

	public void prevoius()
	{
		try
		{
			// Same flow as next, calling the state's previous instead.
			mState.previous();
			this.sendStatusMessage();
		}
		catch (Exception e)
		{
			RssNews nowNews = this.getNowPlaying();
			File mediaFile = FileUtils.getMediaFile(nowNews, nowNews.getFilePath());
			if (!mediaFile.exists())
			{
				this.errorHandling(ERROR_UNEXISTED_FILE);
			}
			else
			{
				this.errorHandling(ERROR_UNSUPPORTED_FORMAT);
			}
		}
	}

	/**
	 * refreshInfo 현재 플레이 중인 미디어 정보를 재설정한다.
	 */
	public void refreshInfo()
	{
		Message msg = mHandler.obtainMessage();
		// media info changed event
		msg.what = MediaPlayerActivity.REFRESH_INFO;
		// arg1 is fixed at 0; the title of the current item goes in obj.
		String trackName = mPlaylist.get(mCurrentIndex).getTitle();
		msg.obj = trackName;
		msg.arg1 = 0;
		mHandler.sendMessage(msg);
	}
	
	
	
	
	/**
	 * release 미디어 플레이어를 메모리에서 제거한다.
	 */
	public void release()
	{
		if (_mediaPlayer != null)
		{
			// The player is stopped and reset only while it is playing, but it is released either
			// way.
			if (_mediaPlayer.isPlaying())
			{
				_mediaPlayer.stop();
				_mediaPlayer.reset();
			}
			_mediaPlayer.release();
			_mediaPlayer = null;
		}

		this.resetUnSupportCnt();
		// getInstance creates a new, unconfigured player here, and the state returns to
		// InitialState without a status message being posted.
		MediaPlayerController.getInstance().setState(new InitialState());
	}

	public void releaseMediaPlayer()
	{
		// Unlike release, this keeps the current state and the unsupported count.
		if (_mediaPlayer != null)
		{
			if (_mediaPlayer.isPlaying())
			{
				_mediaPlayer.stop();
				_mediaPlayer.reset();
			}
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
	
		// A new player has no surface or listeners, so the last ones saved are applied again. Wake
		// mode is applied again too, once a context has been saved.
		_mediaPlayer = new MediaPlayer();
		this.setDisplay(mSurfaceHolder);
		this.setListener(mMediaPlayerActivity);
		if (mContext != null)
		{
			this.setWakeMode(mContext);
		}
	}

	public void resetUnSupportCnt()
	{
		this.unSupportedCnt = 0;
	}

	public void seekTo(int pos)
	{
		_mediaPlayer.seekTo(pos);
	}

	public void setCurrentPlayIndex(int index)
	{
		this.mCurrentIndex = index;
	}

	public void setDisplay(SurfaceHolder surfaceHolder)
	{
		this.mSurfaceHolder = surfaceHolder;
		// The holder is saved first so a rebuilt player can be given the same surface.
		_mediaPlayer.setDisplay(surfaceHolder);
	}

	public void setHandler(Handler handler)
	{
		this.mHandler = handler;
	}

	public void setIsLooping(boolean isLooping)
	{
		this.isLooping = isLooping;
	}

	public void setListener(MediaPlayerActivity mediaPlayerActivity)
	{
		this.mMediaPlayerActivity = mediaPlayerActivity;
		// The activity receives completion, prepared and video-size events, and is saved so
		// releaseMediaPlayer can attach it again.
		_mediaPlayer.setOnCompletionListener(mediaPlayerActivity);
		_mediaPlayer.setOnPreparedListener(mediaPlayerActivity);
		_mediaPlayer.setOnVideoSizeChangedListener(mediaPlayerActivity);
	}
	
	public void setPlaylist(ArrayList<RssNews> playlist)
	{
		// The caller's list is stored as is, and mCurrentIndex is not reset, so the index must be
		// valid for the new list.
		this.mPlaylist = playlist;
	}

	public void setState(IMPState state)
	{
		this.mState = state;
	}
	
	public void setWakeMode(Context context)
	{
		this.mContext = context;
		// FULL_WAKE_LOCK keeps the screen and CPU on while the player plays.
		_mediaPlayer.setWakeMode(mContext, PowerManager.FULL_WAKE_LOCK);
		
	}
	
	public void stop()
	{
		mState.stop();
		this.sendStatusMessage();
	}

}
