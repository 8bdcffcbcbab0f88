/*
 * Watch feed service adding nothing beyond the inherited behaviour.
 */
package com.talvetra.library.database.service.core;

public class WatchService extends FeedService
{

	public WatchService(int type)
	{
		super(type);
	}

}
