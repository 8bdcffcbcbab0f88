/*
 * Holds the outcome of one server response: its type, message, result text and a major and minor
 * version, all reset to unknown, empty or zero by clear(). OnlineCommand.parseResponse fills it
 * through the string setters only after CmdResponse.parse succeeds, and OnlineCommand.checkAction
 * then treats a major version still at zero as a failed parse.
 */
package com.talvetra.rssreader.library.online.data;

import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_RESPONSE_TYPE;

/**
 * This class stores results from server response
 * 
 * 
 */
public class CmdDataPack {

	OnlineCmdAttribute.ONLINE_RESPONSE_TYPE mType = ONLINE_RESPONSE_TYPE.UNKNOW_RESPONSE_TYPE;
	private String mMessage = "";
	private String mResult = "";
	private int mMajorVer = 0;
	private int mMinorVer = 0;

	/**
	 * The constructor, clear all data
	 * 
	 */
	public CmdDataPack() {
		clear();
	}

	public void clear() {
		mType = ONLINE_RESPONSE_TYPE.UNKNOW_RESPONSE_TYPE;
		mMessage = "";
		mResult = "";
		mMajorVer = 0;
		mMinorVer = 0;
	}

	public int getMajorVersion() {
		return mMajorVer;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getMinorVersion() {
		return mMinorVer;
	}

	public String getResult() {
		return mResult;
	}

	public ONLINE_RESPONSE_TYPE getType() {
		return mType;
	}

	public void setMajorVersion( int ver ) {
		mMajorVer = ver;
	}

	public void setMessage( String message ) {
		mMessage = message;
	}

	public void setMinorVersion( int ver ) {
		mMinorVer = ver;
	}

	public void setResult( String result ) {
		mResult = result;
	}

	public void setType( OnlineCmdAttribute.ONLINE_RESPONSE_TYPE ret ) {
		mType = ret;
	}

	/**
	 * Set type value from string
	 * 
	 * @param ret
	 */
	public void setType( String ret ) {
		// The match is case-sensitive, so "info" or "Error" become UNKNOW_RESPONSE_TYPE; ret must
		// not be null.
		if ( ret.equals( "INFO" ) ) {
			mType = ONLINE_RESPONSE_TYPE.INFO_RESPONSE_TYPE;

		} else if ( ret.equals( "WARN" ) ) {
			mType = ONLINE_RESPONSE_TYPE.WARN_RESPONSE_TYPE;

		} else if ( ret.equals( "ERROR" ) ) {
			mType = ONLINE_RESPONSE_TYPE.ERROR_RESPONSE_TYPE;

		} else {
			mType = ONLINE_RESPONSE_TYPE.UNKNOW_RESPONSE_TYPE;
		}

	}

	public void setVersion( String ver ) {
		// "1.0" gives major 1 and minor 0, and "1.2.3" ignores the third part; text with no dot or
		// a non-number throws, which OnlineCommand.execute reports as ONLINE_UNKNOW_ERROR.
		String[] verList = ver.split( "\\." );
		mMajorVer = Integer.valueOf( verList[0] );
		mMinorVer = Integer.valueOf( verList[1] );
	}

}
