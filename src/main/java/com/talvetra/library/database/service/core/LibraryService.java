/*
 * Library service that, after a successful item delete, also clears tag mappings for the deleted
 * item.
 */
package com.talvetra.library.database.service.core;

import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;

public class LibraryService extends FeedService
{

	public LibraryService(int type)
	{
		super(type);
	}

	@Override
	public boolean doDeleteItem(RssNews newsItem)
	{
		boolean result = super.doDeleteItem(newsItem);

		if (result)
		{
			RssChannel channel = new RssChannel();

			// The deleted item's id is put on a bare channel, and that channel is what the
			// tag-mapping clear receives.
			channel.setId(newsItem.getId());

			clearTagMappingbyChannel(channel);
		}

		return result;
	}

}
