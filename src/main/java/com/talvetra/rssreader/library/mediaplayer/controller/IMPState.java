/*
 * Base of the player's states; MediaPlayerController holds one instance and forwards each command
 * to it, and the subclass may swap in another state.
 */
package com.talvetra.rssreader.library.mediaplayer.controller;

public abstract class IMPState
{
	/**
	 * These codes are posted to the handler as arg1 of state-change messages.
	 */
	public static final int STATE_INIT = 700;
	public static final int STATE_PLAY = 710;
	public static final int STATE_PAUSE = 720;
	public static final int STATE_STOP = 730;
	public abstract int getStateCode();
	public abstract void next() throws Exception;
	public abstract void pause();
	public abstract void play() throws Exception;
	public abstract void previous() throws Exception;
	public abstract void refreshInfo();
	public abstract void stop();
}
