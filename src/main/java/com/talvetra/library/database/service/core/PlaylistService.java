/*
 * Extends the feed service so that deleting or clearing playlist records also removes downloaded
 * podcast files from storage. Each channel-level operation first loads the channel's items and
 * collects those marked preloaded, then runs the inherited database operation, then tries to
 * delete each collected file. A file is deleted only when no podcast or playlist record still
 * refers to the same enclosure link. Files are located through each item's own file path.
 */
package com.talvetra.library.database.service.core;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import android.os.Handler;

import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.FileUtils;

import java.util.ArrayList;

public class PlaylistService extends FeedService
{

	public PlaylistService(int type)
	{
		super(type);
	}

	protected void deletePodFile(RssNews newsItem)
	{
		// check the file
		if (queryItemByEnclosureLink(newsItem) <= 0)
		{
			FileUtils.deletePodcastFile(newsItem, newsItem.getFilePath());
		}
	}

	@Override
	public boolean doClearChannelItems(RssFolder folder, Handler handler, int type, int day, int count)
	{
		RssChannel channel = null;
		ArrayList<RssNews> fileList = new ArrayList<RssNews>();
		ArrayList<RssNews> sublist = null;

		for (int i = 0; i < folder.getChannelCount(); i++)
		{
			channel = folder.getChannelByIndex(i);

			// Items are loaded and collected before the base operation runs, because once the
			// records are removed the preloaded ones can no longer be found.
			loadItems(channel, 9, "", 0, 0, false, false);

			sublist = getFilePath(channel);
			if (!sublist.isEmpty())
			{
				fileList.addAll(sublist);
			}
		}

		// Every collected preloaded item is checked afterwards, not just the cleared ones; items
		// that survive the clear still count in the link query, so their files stay.
		boolean reuslt = super.doClearChannelItems(folder, handler, type, day, count);

		for (RssNews item : fileList)
		{
			deletePodFile(item);
		}

		return reuslt;
	}

	@Override
	public boolean doDeleteChannel(RssChannel channel)
	{
		ArrayList<RssNews> fileList = new ArrayList<RssNews>();
		ArrayList<RssNews> sublist = null;

		loadItems(channel, 9, "", 0, 0, false, false);

		sublist = getFilePath(channel);
		if (!sublist.isEmpty())
		{
			fileList.addAll(sublist);
		}

		boolean reuslt = super.doDeleteChannel(channel);

		for (RssNews item : fileList)
		{
			deletePodFile(item);
		}

		return reuslt;
	}

	@Override
	public boolean doDeleteChannels(RssFolder folder, Handler handler)
	{
		RssChannel channel = null;
		ArrayList<RssNews> fileList = new ArrayList<RssNews>();
		ArrayList<RssNews> sublist = null;

		for (int i = 0; i < folder.getChannelCount(); i++)
		{
			channel = folder.getChannelByIndex(i);

			loadItems(channel, 9, "", 0, 0, false, false);

			sublist = getFilePath(channel);
			if (!sublist.isEmpty())
			{
				fileList.addAll(sublist);
			}
		}

		boolean reuslt = super.doDeleteChannels(folder, handler);

		for (RssNews item : fileList)
		{
			deletePodFile(item);
		}

		return reuslt;
	}

	@Override
	public boolean doDeleteItem(RssNews newsItem)
	{
		// The record is deleted first, so the link count below no longer includes this item
		// itself.
		boolean result = super.doDeleteItem(newsItem);

		// check the file
		if (queryItemByEnclosureLink(newsItem) <= 0)
		{
			FileUtils.deletePodcastFile(newsItem, newsItem.getFilePath());
		}

		return result;
	}

	@Override
	public boolean doDeleteItems(RssChannel channel)
	{
		ArrayList<RssNews> fileList = new ArrayList<RssNews>();
		ArrayList<RssNews> sublist = null;

		loadItems(channel, 9, "", 0, 0, false, false);

		sublist = getFilePath(channel);
		if (!sublist.isEmpty())
		{
			fileList.addAll(sublist);
		}

		boolean reuslt = super.doDeleteItems(channel);

		for (RssNews item : fileList)
		{
			deletePodFile(item);
		}

		return reuslt;
	}

	/**
	 * Returns the channel's loaded items whose preload flag is set, each given the channel as
	 * parent; the list is empty when none are preloaded.
	 */
	protected ArrayList<RssNews> getFilePath(RssChannel channel)
	{
		ArrayList<RssNews> fileList = new ArrayList<RssNews>();
		RssNews newsItem = null;

		for (int i = 0; i < channel.getTotalCount(); i++)
		{
			newsItem = channel.get(i);

			if (newsItem.getIsPreload())
			{
				newsItem.setParent(channel);

				fileList.add(newsItem);
			}
		}

		return fileList;
	}

	protected int queryItemByEnclosureLink(RssNews newsItem)
	{
		DBTaskItem task = new DBTaskItem("Query Item Count by Enclosure Link", 100, DB_QUERY_CHANNEL_BY_EN_LINK);

		// query
		task.setTargetType(RssType.RT_PODCAST);
		task.setItem(newsItem);

		// The result object is turned into an int through its string form; for example, a podcast
		// count of 1 and a playlist count of 0 sum to 1, so the file is kept.
		int count_POD = Integer.valueOf(task.waitProcess().getResultObject().toString());

		DBTaskItem task2 = new DBTaskItem("Query Item Count by Enclosure Link", 100, DB_QUERY_CHANNEL_BY_EN_LINK);

		// query
		task2.setTargetType(RssType.RT_PLAYLIST);
		task2.setItem(newsItem);

		int count_PLAYLIST = Integer.valueOf(task2.waitProcess().getResultObject().toString());

		return count_POD + count_PLAYLIST;
	}
}
