/*
 * Feed-level service that only passes its type through to Service.
 */
package com.talvetra.library.database.service.core;

public class FeedService extends Service
{

	public FeedService(int type)
	{
		super(type);
	}

}
