/*
 * Exception that OnlineCommand.checkAction throws with an ONLINE_CMD_EXCEPTION code;
 * OnlineCommand.execute catches it like any other exception, so only ONLINE_UNKNOW_ERROR reaches
 * the handler.
 */
package com.talvetra.rssreader.library.online.data;

import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_CMD_EXCEPTION;

public class OnlineCommandException extends Exception {
	private static final long serialVersionUID = 1L;
	@SuppressWarnings ( "unused")
	private ONLINE_CMD_EXCEPTION mCode = ONLINE_CMD_EXCEPTION.UNKNOW_EXCEPTION;
	@SuppressWarnings ( "unused")
	private String mMessage = "";

	public OnlineCommandException() {
		super();
	}

	/**
	 * online command exception
	 * 
	 * @param code
	 *            online command exception code
	 */
	public OnlineCommandException( ONLINE_CMD_EXCEPTION code ) {
		mCode = code;

	}

	/**
	 * The text goes to Exception itself, while mMessage stays empty and mCode stays
	 * UNKNOW_EXCEPTION.
	 */
	public OnlineCommandException( String message ) {
		super( message );
	}

	public void handleException() {
		switch ( mCode ) {
		default:
			break;
		}

	}

}
