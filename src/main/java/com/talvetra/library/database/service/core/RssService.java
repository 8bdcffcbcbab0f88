/*
 * RSS feed service adding nothing beyond the inherited behaviour.
 */
package com.talvetra.library.database.service.core;

public class RssService extends FeedService
{

	public RssService(int type)
	{
		super(type);
	}

}
