/*
 * An RssChannel whose constructor sets its type to RT_WATCH_CHANNEL, 0x0220.
 */
package com.talvetra.rssreader.library.model;

import com.talvetra.rssreader.library.model.type.RssType;

public class WatchChannel extends RssChannel{
	
	public WatchChannel()
	{
		super();
		
		super.setType(RssType.RT_WATCH_CHANNEL);
	}
}
