/*
 * Podcast service that removes downloaded episode files together with database deletions,
 * including batch cleanup by age and count. Channel-level deletes follow a collect-then-delete
 * pattern: load the channel's items, gather the preloaded ones, run the inherited operation, then
 * delete each gathered file once no podcast or playlist record shares its enclosure link. File
 * locations come from the parent channel's file path, so every item reaching deletePodFile needs a
 * channel parent. clearItems runs a batch-clean task and deletes the files of the items that task
 * returns.
 */
package com.talvetra.library.database.service.core;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import android.os.Handler;

import com.talvetra.library.threadpool.taskitem.DBDeleteTaskItem;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.FileUtils;

import java.util.ArrayList;

public class PodService extends FeedService
{

	public PodService(int type)
	{
		super(type);
	}

	@Override
	protected boolean clearItems(RssChannel channel, int dayInterval, int countInterval, int readMode, int sortOrder)
	{
		DBDeleteTaskItem task = new DBDeleteTaskItem("Clear Items", 100, DB_BATCH_CLEAN_ITEMS);

		// query
		task.setTargetType(getType());
		task.setDay(dayInterval);
		task.setCount(countInterval);
		// The sort order travels in the task's id field.
		task.setId(sortOrder);
		task.setItem(channel);
		MyTaskResult result = task.waitProcess();

		if (result.getResultType() == 101)
		{
			// On the accepted result type, the result object is read as the list of removed items;
			// a null list skips file deletion but still returns true.
			ArrayList<RssNews> itemlist = (ArrayList<RssNews>) result.getResultObject();
			if (itemlist != null)
			{				
				for (RssNews item : itemlist)
				{
					// The parent is set because deletePodFile reads the storage folder from the
					// parent channel.
					item.setParent(channel);
					deletePodFile(item);
				}
			}

			return true;
		}

		return false;
	}

	protected void deletePodFile(RssNews newsItem)
	{
		// check the file
		if (queryItemByEnclosureLink(newsItem) <= 0)
		{
			// The cast needs a channel parent; getFilePath and clearItems set it before calling
			// here.
			RssChannel channel = (RssChannel) newsItem.getParent();
			FileUtils.deletePodcastFile(newsItem, channel.getFilePath());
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

			loadItems(channel, 9, "", 0, 0, false, false);

			sublist = getFilePath(channel);
			if (!sublist.isEmpty())
			{
				fileList.addAll(sublist);
			}
		}

		// Files are checked only after the base clear, so rows removed by it no longer count,
		// while items that survived it keep their files.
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
		// Deleted first so this item's own record is excluded from the link count.
		boolean result = super.doDeleteItem(newsItem);

		// check the file
		if (queryItemByEnclosureLink(newsItem) <= 0)
		{
			// Unlike the bulk paths, here the parent is whatever the caller set, since the item
			// does not pass through getFilePath.
			RssChannel channel = (RssChannel) newsItem.getParent();
			FileUtils.deletePodcastFile(newsItem, channel.getFilePath());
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
	 * Collects the loaded items whose preload flag is set and attaches the channel as their parent
	 * so their files can be located later.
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

		// Counts across both podcast and playlist records, since either may share the same
		// downloaded file.
		int count_POD = Integer.valueOf(task.waitProcess().getResultObject().toString());

		DBTaskItem task2 = new DBTaskItem("Query Item Count by Enclosure Link", 100, DB_QUERY_CHANNEL_BY_EN_LINK);

		// query
		task2.setTargetType(RssType.RT_PLAYLIST);
		task2.setItem(newsItem);

		int count_PLAYLIST = Integer.valueOf(task2.waitProcess().getResultObject().toString());

		return count_POD + count_PLAYLIST;
	}
}
