/*
 * Holds the shared channel, item and folder-tag SQL for feed stores, and leaves per-store loading,
 * insertion and update to subclasses. Table names and the item column prefix come from fields that
 * subclasses set, so each item column is built as prefix + "_isRead", prefix + "_channelid" and so
 * on. Tag-mapping rows pair a folder_id with a channel_id in mTagTableName. Most count queries
 * share one pattern: build SQL, optionally append a raw WHERE condition, read column 0 of the
 * first row, then close the cursor. Item deletes and bulk updates are skipped when mType is
 * RT_LIBRARY.
 */
package com.talvetra.library.database.datadb;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ChannelDB extends TagDB {
	protected String mItemTableName;
	protected String mChannelTableName;
	protected String mItemFieldPrefix;
	protected String mNewsFileTableName;

	public abstract boolean addChannel(RssChannel rssChannel);

	public abstract boolean addSingleItem(RssNews rssNews);

	/**
	 * The parent id is stored as folder_id and the channel id as channel_id, both passed as bound
	 * arguments. An SQLException gives false.
	 */
	public boolean addSingleTagMapping(RssChannel channel) {
		boolean result = false;
		try {
			String sql = String.format("INSERT INTO %s (%s, %s) VALUES(?, ?)",
					mTagTableName, "folder_id", "channel_id");
			execSQL(sql, new Object[] { Integer.valueOf(channel.getParentId()),
					Integer.valueOf(channel.getId()) });
			result = true;
		} catch (SQLException e) {
		}
		return result;
	}

	/**
	 * Removes every mapping row for this channel, whatever its folder.
	 */
	public boolean clearTagMappingByChannel(RssChannel channel) {
		boolean result = false;
		try {
			String sql = String.format("DELETE FROM %s WHERE %s=%d",
					mTagTableName, "channel_id", Integer.valueOf(channel
							.getId()));
			execSQL(sql);
			result = true;
		} catch (SQLException e) {
		}
		return result;
	}

	/**
	 * Unlike the mapping helpers, this lets an SQLException propagate. Otherwise it reports true.
	 */
	public boolean deleteChannel(RssChannel channel) {
		String sql = String.format("DELETE FROM %s WHERE %s=%d",
				mChannelTableName, "channel_id",
				Integer.valueOf(channel.getId()));
		execSQL(sql);

		return true;
	}

	/**
	 * For RT_LIBRARY stores no rows are deleted, yet the result is still true.
	 */
	public boolean deleteChannelItems(RssChannel channel) {
		if (mType != RssType.RT_LIBRARY) {
			String sql = String.format("DELETE FROM %s WHERE %s=%d",
					mItemTableName, mItemFieldPrefix + "_channelid", Integer
							.valueOf(channel.getId()));
			execSQL(sql);
		}
		return true;
	}
	
	/**
	 * The extra arguments are unused here, and only the channel's own id selects rows.
	 */
	public boolean deleteChannelItems(RssChannel channel, int channelId, int isRead, ArrayList<RssNews> needToRemoveItems, int isPreload) {
		return deleteChannelItems(channel);
	}

	/**
	 * Deletes every channel whose channel_parentid equals the folder id.
	 */
	public boolean deleteChannelsbyFolder(RssFolder folder) {
		boolean result = false;
		try {
			String sql = String.format("DELETE FROM %s WHERE %s=%d",
					mChannelTableName, "channel_parentid", Integer
							.valueOf(folder.getId()));
			execSQL(sql);
			result = true;
		} catch (SQLException e) {
		}
		return result;
	}

	public boolean deleteSingleItem(RssNews rssNews) {
		String sql = String.format("DELETE FROM %s WHERE %s=%d",
				mItemTableName, mItemFieldPrefix + "_id", Integer
						.valueOf(rssNews.getId()));
		execSQL(sql);
		return true;
	}

	@Deprecated
	public boolean deleteTagMapping(List<Integer> tagIdList, RssChannel channel) {
		try {
			begin();
			Iterator<Integer> it = tagIdList.iterator();
			while (it.hasNext()) {
				Integer id = it.next();
				String sql = String.format(
						"DELETE FROM %s WHERE %s=%d AND %s=%d", mTagTableName,
						"folder_id", id, "channel_id", Integer
								.valueOf(channel.getId()));
				execSQL(sql);
			}
			commit();
		} catch (SQLException e) {
		}
		return false;
	}

	public abstract int findExistItem(RssNews rssNews);

	/**
	 * All inserts run in one transaction, which a failed insert rolls back. The result is always
	 * false whatever happens.
	 */
	@Deprecated
	public boolean insertTagMapping(List<Integer> tagIdList, RssChannel channel) {
		try {
			begin();
			Iterator<Integer> it = tagIdList.iterator();
			while (it.hasNext()) {
				Integer id = it.next();
				// The statement text is identical on every pass, and only the bound folder id
				// changes.
				String sql = String.format(
						"INSERT INTO %s (%s, %s) VALUES(?, ?)", mTagTableName,
						"folder_id", "channel_id");
				execSQL(sql, new Object[] { id, Integer
								.valueOf(channel.getId()) });
			}
			commit();
		} catch (SQLException e) {
			rollback();
		}
		return false;
	}

	public abstract boolean isChannelExist(RssChannel rssChannel);

	/**
	 * Counts rows that match the id and all four stored fields: read flag, preload flag, channel
	 * and click count. A count of 0 means at least one field differs or the row is absent, and
	 * then true is returned. For example, item 7 stored unread but now read gives count 0, so the
	 * result is true. A null item, a null or empty cursor, or an SQLException gives false.
	 */
	public boolean isItemModified(RssNews rssNews) {
		boolean udpateFlag;
		udpateFlag = false;
		if (rssNews == null) {
			return false;

		}
		try {
			String sql = String
					.format("SELECT COUNT(*) FROM %s WHERE (%s=%d AND %s=%d AND %s=%d AND %s=%d AND %s=%d) LIMIT 1",
							/* Table Name */mItemTableName,
							/* Item Id */mItemFieldPrefix + "_id",
							Integer.valueOf(rssNews.getId()),
							/* Is Read */mItemFieldPrefix + "_isRead",
							Integer.valueOf(rssNews.getIsRead() ? 1 : 0),
							/* Is Preload */mItemFieldPrefix + "_isPreload",
							Integer.valueOf(rssNews.getIsPreload() ? 1 : 0),
							/* ChannelId */mItemFieldPrefix + "_channelid",
							Integer.valueOf(rssNews.getChannelId()),
							/* Click Count */mItemFieldPrefix + "_click",
							Integer.valueOf(rssNews.getClickCount()));
			Cursor cursor = query(sql);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (cursor.getInt(0) > 0) {
					udpateFlag = false;
				} else {
					udpateFlag = true;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLException e) {
		}
		return udpateFlag;
	}

	/**
	 * True only when COUNT(*) is exactly 1. Two duplicate mapping rows give 2, and so false.
	 */
	public boolean isTagMappingExist(RssChannel channel) {
		boolean result = false;
		try {
			String sql = String
					.format("SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=%d LIMIT 1",
							mTagTableName, "folder_id", Integer.valueOf(channel
									.getParentId()), "channel_id", Integer
									.valueOf(channel.getId()));
			Cursor cursor = query(sql);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (cursor.getInt(0) == 1) {
					result = true;
				} else {
					result = false;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLException e) {
		}
		return result;
	}

	public abstract boolean loadAllChannels(RssFolder rssfolder, int type,
			String keyword);

	public abstract boolean loadChannelItemsWithSearch(RssChannel rssfolder,
			int channelId, String keyword, int order, int offset, int at_once,
			boolean isPreload, boolean isFirstTime);

	public abstract boolean loadSingleChannel(RssChannel channel);

	public abstract boolean loadSingleItem(RssNews rssNews);

	/**
	 * Appends folder ids to the caller's list without clearing it first. Returns true when at
	 * least one mapping row exists.
	 */
	public boolean loadTagMapping(List<Integer> tagIdList, RssChannel channel) {
		boolean result = false;
		try {
			String sql = String.format("SELECT %s FROM %s WHERE %s=%d",
					"folder_id", mTagTableName, "channel_id", Integer
							.valueOf(channel.getId()));

			Cursor cursor = query(sql);

			if (cursor != null && cursor.getCount() > 0) {
				result = true;
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					tagIdList.add(Integer.valueOf(cursor.getInt(0)));
				}
			} else {
				result = false;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLException e) {
		}
		return result;
	}

	/**
	 * A tagId of 0 or below means no filter. For example, tagId 3 becomes the condition
	 * "folder_id=3".
	 */
	public int queryChannelCounts(int tagId) {
		String cond = tagId > 0 ? "folder_id=" + tagId : "";
		return queryChannelCountsWithCondition(cond);
	}

	/**
	 * cond must not be null. It is pasted raw after WHERE, and an empty string counts all rows.
	 */
	public int queryChannelCountsWithCondition(String cond) {
		String sql = String.format("SELECT COUNT(*) FROM %s", mChannelTableName);
		if (!cond.equals("")) {
			sql += String.format(" WHERE %s", cond);
		}
		Integer channelCount = Integer.valueOf(0);
		Cursor cursor = query(sql);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			channelCount = Integer.valueOf(cursor.getInt(0));
		}
		if (cursor != null) {
			cursor.close();
		}
		return channelCount.intValue();
	}

	/**
	 * Returns -1 only when the cursor is null or has no rows.
	 */
	public int queryChannelItemCounts(RssChannel rssChannel) {
		int result = -1;
		String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=%d",
				mItemTableName, mItemFieldPrefix + "_channelid", Integer
						.valueOf(rssChannel.getId()));
		Cursor cursor = query(sql);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Counts items of the channel whose read flag is 1, and falls back to 0 rather than -1.
	 */
	public int queryChannelReadItemCount(RssChannel rssChannel) {
		int result = 0;
		String sql = String.format(
				"SELECT COUNT(*) FROM %s WHERE %s=%d AND %s=1", mItemTableName,
				mItemFieldPrefix + "_channelid", Integer.valueOf(rssChannel
						.getId()), mItemFieldPrefix + "_isRead");
		Cursor cursor = query(sql);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Uses only the first matching row and writes its id into the given channel. The channel is
	 * left unchanged when nothing matches. The result is true when the id read back is positive.
	 */
	public boolean queryChannelWithCondition(RssChannel rssChannel, String cond) {
		String sql = String.format("SELECT %s FROM %s", "channel_id",
				mChannelTableName);
		if (!cond.equals("")) {
			sql += String.format(" WHERE %s", cond);
		}
		boolean result = false;
		Cursor cursor = query(sql);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			rssChannel.setId(cursor.getInt(0));
			result = rssChannel.getId() > 0;
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * An empty cond counts every item, and a null or empty cursor gives -1.
	 */
	public int queryItemCounts(String cond) {
		int result = -1;
		String sql = String.format("SELECT COUNT(*) FROM %s", mItemTableName);
		if (!cond.equals("")) {
			sql += String.format(" WHERE %s", cond);
		}
		Cursor cursor = query(sql);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * For a prefix p the condition becomes "p_isPreload=1".
	 */
	public int queryPreloadItemCount() {
		return queryItemCounts(String.format("%s=1", new Object[] { mItemFieldPrefix + "_isPreload" }));
	}

	/**
	 * Returns the folder row count minus one, so 5 rows give 4 and an empty table gives -1.
	 */
	public int queryTagCounts() {
		int result = -1;
		String sql = String.format("SELECT COUNT(*) FROM %s", mFolderTableName);

		Cursor cursor = query(sql);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getInt(0) - 1;
		}
		if (cursor != null) {
			cursor.close();
		}

		return result;
	}

	public abstract boolean syncUpdateSingleItem(RssNews rssNews);

	public abstract boolean updateChannel(RssChannel rssChannel);

	/**
	 * The read flag of the first item is applied to every listed id, so the list must be non-empty
	 * and hold only RssNews.
	 */
	public boolean updateItemsFast(List<RssCommon> newsList) {
		boolean result = false;
		if (newsList == null) {
			return false;
		}
		if (mType != RssType.RT_LIBRARY) {
			boolean isRead = ((RssNews) newsList.get(0)).getIsRead();
			String sql = String.format("UPDATE %s SET %s=%d WHERE %s IN(",
					mItemTableName, mItemFieldPrefix + "_isRead", Integer
							.valueOf(isRead ? 1 : 0), mItemFieldPrefix + "_id");
			Iterator<RssCommon> it = newsList.iterator();
			while (it.hasNext()) {
				// For example, ids 4 and 9 build "IN(4,9,". The last comma is then cut, leaving
				// "IN(4,9)".
				sql = sql + ((RssNews) it.next()).getId() + ",";
			}
			int idx = sql.lastIndexOf(",");
			sql = sql.substring(0, idx) + ")";
			execSQL(sql);
			result = true;
		}
		return result;
	}

	public abstract boolean updateSingleItem(RssNews rssNews);

}
