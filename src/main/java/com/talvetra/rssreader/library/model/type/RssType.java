package com.talvetra.rssreader.library.model.type;

public class RssType {
	
	/**
	 * A type is a kind in bits 8 to 11 (RT_FOLDER to RT_FILE) plus a branch in the low byte.
	 * Example: RT_RSS_NEWS 0x0308 = RT_ITEM 0x0300 | RT_RSS 0x0008.
	 */
	public static final int RT_CATEGORY_MASK   = 0x0F00;
	
	/**
	 * Its kind bits, 0x0900, match none of the kinds below.
	 */
	public static final int RT_UNKNOWN   = 0x0900;      // =0x0900, Unknown
	/**
	 * type & RT_MASK gives the branch and type & RT_CATEGORY_MASK the kind. Example: 0x0220 &
	 * 0x00FF = 0x0020, RT_WATCH.
	 */
	public static final int RT_MASK			= 0x00FF;

	public static final int RT_PLAYLIST			= 0x0040;		//=0x0040, Playlist
	public static final int RT_PLAYLIST_FOLDER	= 0x0140;		//=0x0140
	public static final int RT_PLAYLIST_CHANNEL	= 0x0240;		//=0x0240
	public static final int RT_PLAYLIST_ITEM	= 0x0340;		//=0x0340

	public static final int RT_LIBRARY			= 0x0080;		//=0x0080, Library
	public static final int RT_LIBRARY_FOLDER	= 0x0180;		//=0x0180
	public static final int RT_LIBRARY_CHANNEL	= 0x0280;		//=0x0280
	public static final int RT_LIBRARY_ITEM		= 0x0380;		//=0x0380
	public static final int RT_LIBRARY_FILE		= 0x0440;		//=0x0440;	
	
	public static final int RT_WATCH			= 0x0020;		//=0x0020, Watch
	public static final int RT_WATCH_FOLDER		= 0x0120;		//=0x0120
	public static final int RT_WATCH_CHANNEL	= 0x0220;		//=0x0220
	public static final int RT_WATCH_NEWS		= 0x0320;		//=0x0320
	public static final int RT_WATCH_FILE		= 0x0420;		//=0x0420;
	
	public static final int RT_PODCAST			= 0x0010;		//=0x0010, Podcast
	public static final int RT_PODCAST_FOLDER	= 0x0110;		//=0x0110
	public static final int RT_PODCAST_CHANNEL	= 0x0210;		//=0x0210
	public static final int RT_PODCAST_ITEM		= 0x0310;		//=0x0310
	public static final int RT_PODCAST_FILE		= 0x0410;		//=0x0410;	
	
	public static final int RT_RSS				= 0x0008;		//=0x0008, RSS
	public static final int RT_RSS_FOLDER		= 0x0108;		//=0x0108
	public static final int RT_RSS_CHANNEL		= 0x0208;		//=0x0208
	public static final int RT_RSS_NEWS			= 0x0308;		//=0x0308
	public static final int RT_RSS_FILE			= 0x0408;		//=0x0408;
	
	public static final int RT_FOLDER			= 0x0100;		//=0x0100, Folder
	public static final int RT_CHANNEL			= 0x0200;		//=0x0200, Channel
	public static final int RT_ITEM				= 0x0300;		//=0x0300, Item
	public static final int RT_FILE				= 0x0400;		//=0x0400;
	
	public static final int RT_AUTH				= 0x0480;		//=0x0480, Authentication
}
