/*
 * Keeps a fixed, ordered list of five feed services (RSS, podcast, watch, playlist, library) and a
 * cursor into it, inside one lazily created shared instance. Callers move the cursor forward or
 * back with wraparound, or jump to a service by type, and then read the current service.
 * takeService finds a service by its masked type without moving the cursor.
 */
package com.talvetra.library.database.service;

import com.talvetra.library.database.service.core.LibraryService;
import com.talvetra.library.database.service.core.PlaylistService;
import com.talvetra.library.database.service.core.PodService;
import com.talvetra.library.database.service.core.RssService;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.database.service.core.WatchService;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;
import java.util.List;

public class ServiceAgent
{
	protected static ServiceAgent _instance = null;

	protected List<Service> mServiceList = null;
	protected int mPosition = 0;

	protected ServiceAgent()
	{
		mServiceList = new ArrayList<Service>();

		mServiceList.add(new RssService(RssType.RT_RSS));
		mServiceList.add(new PodService(RssType.RT_PODCAST));
		mServiceList.add(new WatchService(RssType.RT_WATCH));
		mServiceList.add(new PlaylistService(RssType.RT_PLAYLIST));
		mServiceList.add(new LibraryService(RssType.RT_LIBRARY));
	}

	public static ServiceAgent getInstance()
	{
		if (_instance == null)
		{
			_instance = new ServiceAgent();
		}

		return _instance;
	}

	public void initial()
	{
	}
	
	public void moveNextService()
	{
		int size = mServiceList.size();
		
		if (size != 0)
		{
			// Wraps past the end: with five services, position 4 moves to 0.
			mPosition = (mPosition + 1) % size;
		}
	}
	
	public void movePreviousService()
	{
		int size = mServiceList.size();
		
		if (size != 0)
		{
			// Adding size before subtracting keeps the value non-negative: position 0 becomes (0 +
			// 5 - 1) % 5 = 4.
			mPosition = (mPosition + size - 1) % size;
		}
	}

	/**
	 * The type is compared unmasked here, and an unmatched type leaves the position unchanged.
	 */
	public void putCurrentService(int type)
	{
		for (int i = 0; i < mServiceList.size(); i++)
		{
			if (mServiceList.get(i).getType() == type)
			{
				mPosition = i;
				break;
			}
		}
	}

	public Service takeCurrentService()
	{
		return mServiceList.get(mPosition);
	}

	public Service takeService(int type)
	{
		// only the low byte carries the service type
		type = (type & RssType.RT_MASK);
		for (Service service : mServiceList)
		{
			if (service.getType() == type)
			{
				return service;
			}
		}

		// Returns null when no service has the masked type.
		return null;
	}
}
