/*
 * Stores playlist folders, channels and items in an SQLite database whose tables are all named
 * with the "Playlist" prefix, and keeps per-channel counters and item order consistent as rows
 * change. repair() must run first, because it creates the Folder, Channel, Item, TagMapping and
 * DBVersion tables and seeds the root folder. Items point at their channel through item_channelid
 * and are shown in item_sort_order order: GenSortOrder hands out the next order on insert, and
 * reSortOrder closes gaps after a delete. Deleting items can also remove a downloaded podcast
 * file, but only after hasRelativeItems finds no row in this database or in the podcast database
 * still using the same enclosure URL. New row ids are read back with SELECT MAX(id), and most
 * methods swallow exceptions and report failure as false, -1 or null.
 */
package com.talvetra.rssreader.library.db;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

/**
 * Supplies the playlist-specific table names and SQL on top of BaseDBAdapter; methods such as
 * query, execSQL, begin, commit, createIndex and getAllNewsInfo come from the base class.
 */
public class PlaylistDBAdapter extends BaseDBAdapter {
    /**
     * Written into DBVersion by repair only when that table has no row, so a database that already
     * holds a version row keeps it.
     */
    private final static int DATABASE_VERSION = 1;

    @Override
    public int getDBType() {
        return RssType.RT_PLAYLIST;
    }

    @Override
    public String getName() {
        return "Playlist.db";
    }

    @Override
    protected String getTableType() {
        // Prefix for every table this adapter touches: "Playlist" plus "Folder", "Channel", "Item"
        // or "TagMapping", for example "PlaylistItem".
        return "Playlist";
    }

    @Override
    public String getPath() {
        // Ends with a slash so that a file name can be appended to it directly.
        return RegData.getInstance().getPodcastPath() + "/";
    }

    @Override
    public int getChannelType() {
        return RssType.RT_PLAYLIST_CHANNEL;
    }

    @Override
    public boolean update(RssNews news) {
        boolean bReturn = false;
        try {
            StringBuffer strBuf = new StringBuffer();
            // The enclosure name is inlined as a string literal, so its quotes are escaped with
            // DBUtil.convertQuote; the numeric id and the 0/1 flag need no escaping.
            strBuf.append("UPDATE ").append(getTableType()).append("Item SET ").append("item_isRead=")
                    .append(news.getIsRead() ? 1 : 0).append(", item_enclosure_name='")
                    .append(DBUtil.convertQuote(news.getEnclosureName())).append("'").append(" WHERE item_id=")
                    .append(news.getId());
            execSQL(strBuf);
            bReturn = true;
        } catch (Exception e) {
        }
        return bReturn;
    }

    @Override
    public int insertFolder(RssFolder folder, boolean isCheckID) {
        int ret = -1;
        try {
            StringBuffer strBuf = new StringBuffer();
            if (!isCheckID) {
                // Returns 1 when a folder with the same title already exists
                strBuf.append("SELECT COUNT(*) FROM ").append(getTableType()).append("Folder ")
                        .append("WHERE folder_title='").append(DBUtil.convertQuote(folder.getTitle())).append("'");
                Cursor cursor = query(strBuf);
                boolean bExist = false;
                // COUNT(*) always yields one row, so any non-zero value in it means the title is
                // taken.
                if (cursor != null && cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    bExist = cursor.getInt(0) != 0;
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (bExist) {
                    return 1;
                }
            }

            // The same buffer is reused for each statement, so it is cleared before the next SQL
            // is built.
            strBuf.setLength(0);
            strBuf.append("INSERT INTO ").append(getTableType()).append("Folder (").append("folder_title,")
                    .append("folder_tcnt,").append("folder_expand,").append("folder_parentid,")
                    .append("folder_type) VALUES (?,?,?,?,?)");
            // Bound parameters carry the title here, so no quote escaping is needed, unlike the
            // SELECT above. The new folder starts with count 0, collapsed, parent id 1 and type 1.
            execSQL(strBuf, new Object[]{folder.getTitle(), 0, 0, 1, 1});
            strBuf.setLength(0);
            // The new id is taken as the largest folder_id. This relies on AUTOINCREMENT giving
            // each new row an id above all earlier ones and on no other insert running in between.
            strBuf.append("SELECT MAX(folder_id) FROM ").append(getTableType()).append("Folder");
            Cursor cursor = query(strBuf);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                folder.setId(cursor.getInt(0));
                ret = 0;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * For id > 0, returns the ids of channels whose parent is that folder, plus channels linked to
     * it through TagMapping. For example, id 3 yields channels with channel_parentid=3 together
     * with those mapped to folder_id=3. For id <= 0, every channel id is returned. Any exception
     * makes the result null rather than a partial list.
     */
    public ArrayList<Integer> getChannelId(int id) {
        ArrayList<Integer> list = null;
        try {
            list = new ArrayList<Integer>();
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SELECT channel_id FROM ").append(getTableType()).append("Channel");
            if (id > 0) {
                strBuf.append(" WHERE ")
                        .append("channel_parentid=")
                        .append(id)
                        .append(" OR channel_id IN (SELECT channel_id FROM ")
                        .append(getTableType())
                        .append("TagMapping WHERE folder_id=")
                        .append(id)
                        .append(")");
            }

            Cursor cursor = query(strBuf);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(cursor.getInt(0));
                cursor.moveToNext();
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            list = null;
        }

        return list;
    }

    @Override
    public boolean deleteNews(ArrayList<Integer> list, BaseFileDBAdapter fileDB) {
        return false;
    }

    /**
     * Renumbers one channel's items to 0..n-1, keeping their current order, so that deletions
     * leave no gaps. For example, orders 0,1,3,4 become 0,1,2,3. The updates run between begin()
     * and commit(), so they are applied together.
     */
    private void reSortOrder(int channelId) {
        try {
            Cursor cursor = null;
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SELECT * FROM ").append(getTableType()).append("Item").append(" WHERE ").append("item_channelid").append("=")
                    .append(channelId).append(" ORDER BY ").append("item_sort_order");
            cursor = query(strBuf);
            // An empty channel needs no renumbering and starts no transaction.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int index = 0;
                begin();
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor.getColumnIndex("item_id"));
                    // The buffer can be rebuilt while the cursor is open because the cursor
                    // already holds the SELECT result; each UPDATE matches one row by item_id.
                    strBuf.setLength(0);
                    strBuf.append("UPDATE ").append(getTableType()).append("Item SET ").append("item_sort_order")
                            .append("=").append(index).append(" WHERE").append(" item_id=").append(id);
                    execSQL(strBuf);
                    cursor.moveToNext();
                    index++;
                }
                commit();
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean deleteNews(int id, BaseFileDBAdapter fileDB) {
        Cursor cursor = null;
        boolean bReturn = false;
        int channelId = 0;
        RssNews news = getNews(id);
        try {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SELECT item_channelid FROM ").append(getTableType()).append("Item WHERE item_id=").append(id);
            cursor = query(strBuf);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                channelId = cursor.getInt(0);
            }

            if (cursor != null) {
                cursor.close();
            }
            // A null fileDB means the channel counters are adjusted: the total drops by 1 and the
            // read count drops by isNewsRead, which is 0 or 1. This must run before the DELETE,
            // while the row can still be read.
            if (fileDB == null) {
                strBuf.setLength(0);
                strBuf.append("UPDATE ").append(getTableType()).append("Channel SET ")
                        .append("channel_tcnt=channel_tcnt-1, ")
                        .append("channel_rcnt=channel_rcnt-").append(isNewsRead(id)).append(" WHERE channel_id=")
                        .append(channelId);
                execSQL(strBuf);
            }
            strBuf.setLength(0);
            // The literal table name is the same as getTableType() + "Item" for this adapter.
            strBuf.append("DELETE FROM ").append("PlaylistItem").append(" WHERE item_id=").append(id);
            execSQL(strBuf);
            bReturn = true;
        } catch (SQLException e) {
            bReturn = false;
        } catch (Exception e) {
            bReturn = false;
        }

        // File cleanup runs after the row is gone, so hasRelativeItems counts only other rows that
        // share the enclosure URL. It also runs when the SQL above failed.
        if (news != null) {
            if (news.getIsPreload()) {
                if (!hasRelativeItems(news.getEnclosureURL())) {
                    FileUtils.deletePodcastFile(news, news.getFilePath());
                }
            }
        }
        // Renumbering runs on every call, even after a failure; when the item was missing,
        // channelId is 0 and that channel is renumbered.
        reSortOrder(channelId);
        return bReturn;
    }

    @Override
    public boolean hasRelativeItems(String url) {
        boolean bRet = true;
        Cursor findEnclosureUrlCursor = null;
        DBAdapter dbObj = DBAdapter.getInstance();
        Cursor findPlayListCursorcursor = null;
        try {
            findEnclosureUrlCursor = getPodcastReltiveItems(url);
            // If the podcast database does not open, its cursor stays null, the getCount call
            // below throws, and the catch returns true.
            if (dbObj.open(RssType.RT_PODCAST)) {
                findPlayListCursorcursor = dbObj.getPodcastReltiveItems(url);
            }
            int subscribeCount = findEnclosureUrlCursor.getCount();
            int playlistCount = findPlayListCursorcursor.getCount();
            if (findEnclosureUrlCursor == null || playlistCount >= 1 || findPlayListCursorcursor == null || subscribeCount >= 1) {
                bRet = true;
            } else {
                bRet = false;
            }
        } catch (Exception e) {
            bRet = true;
        } finally {
            if (findEnclosureUrlCursor != null) {
                findEnclosureUrlCursor.close();
            }
            if (findPlayListCursorcursor != null) {
                findPlayListCursorcursor.close();
            }
            // The shared podcast DBAdapter is closed in finally, so every call leaves it closed
            // regardless of its state beforehand.
            if (dbObj != null) {
                dbObj.close();
            }
        }
        return bRet;
    }

    /**
     * Returns the next free sort order in the item's channel: the current maximum plus 1, or 0 for
     * an empty channel. The channel is the parent's id when a parent is set, and the item's own
     * channel id otherwise. For example, 5 items with a maximum of 4 give 5.
     */
    public int GenSortOrder(RssNews rssNews) {
        int sortOrder = -1;
        int channelId = 0;
        if (rssNews.getParent() == null) {
            channelId = rssNews.getChannelId();
        } else {
            channelId = rssNews.getParent().getId();
        }
        int nNewsCount = getNewsCount(channelId);
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("SELECT ").append("max(item_sort_order) ").append(" FROM ").append(getTableType()).append("Item")
                .append(" WHERE ").append("item_channelid").append("=").append(channelId);

        Cursor cursor = query(strBuf);
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            cursor.getInt(0);
            // For an empty channel, MAX returns a single NULL row. The count check keeps sortOrder
            // at -1 in that case, so the increment below gives 0.
            if (nNewsCount != 0) {
                sortOrder = cursor.getInt(0);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        sortOrder++;
        return sortOrder;
    }

    @Override
    public int insertNews(RssNews rssNews, boolean isCheckID) {
        int ret = -1;
        boolean bExist = false;
        try {
            StringBuffer strBuf = new StringBuffer();
            if (!isCheckID) {
                strBuf.append("SELECT item_id FROM ").append(getTableType()).append("Item WHERE ")
                        .append("item_channelid=")
                        .append(rssNews.getParent() == null ? rssNews.getChannelId() : rssNews.getParent().getId())
                        .append(" AND item_enclosure_link='").append(DBUtil.convertQuote(rssNews.getEnclosureURL()))
                        .append("'");

                Cursor cursor = query(strBuf);
                if (cursor == null || cursor.getCount() == 0) {
                    ret = -1;
                } else {
                    cursor.moveToFirst();
                    // AUTOINCREMENT ids start at 1, so any matching row is treated as existing.
                    if (cursor.getInt(0) != 0) {
                        ret = 1;
                        rssNews.setId(cursor.getInt(0));
                        bExist = true;
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
            }

            if (!bExist) {
                strBuf.setLength(0);
                strBuf.append("INSERT INTO ")
                        .append(getTableType())
                        .append("Item (")
                        .append("item_title,")
                        .append("item_htmlURL,")
                        .append("item_lastUpdateTime,")
                        .append("item_createTime,")
                        .append("item_desc,")
                        .append("item_channelid,")
                        .append("item_isRead,")
                        .append("item_isPreload,")
                        .append("item_type,")
                        .append("item_enclosure_link,")
                        .append("item_enclosure_type,")
                        .append("item_enclosure_leng,")
                        .append("item_sort_order,")
                        .append("item_folder_path,")
                        .append("item_favorite,")
                        .append("item_enclosure_name")
                        .append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                String htmlURL = rssNews.getHtmlURL();
                // item_htmlURL is NOT NULL in the schema, so a missing or empty link is replaced
                // with Attribute.TALVETRA_NULL_LINK.
                if (htmlURL == null || htmlURL.length() == 0) {
                    htmlURL = Attribute.TALVETRA_NULL_LINK;
                }

                // item_createTime and item_type are always stored as 0. A sort order of -1 on the
                // item means "append at the end" and is resolved by GenSortOrder.
                execSQL(strBuf, new Object[]{rssNews.getTitle(), htmlURL, rssNews.getLastUpdateTime(), 0,
                        rssNews.getDesc(),
                        rssNews.getParent() == null ? rssNews.getChannelId() : rssNews.getParent().getId(),
                        rssNews.getIsRead() ? 1 : 0, rssNews.getIsPreload() ? 1 : 0, 0,
                        rssNews.getEnclosureURL(), rssNews.getEnclosureType(), rssNews.getEnclosureLength(),
                        rssNews.getSortOrder() == -1 ? GenSortOrder(rssNews) : rssNews.getSortOrder(),
                        rssNews.getFilePath(),
                        rssNews.getRate(), rssNews.getEnclosureName()});

                // ret becomes 0 once the insert has run, even if the id read-back below finds no
                // row.
                ret = 0;
                strBuf.setLength(0);
                strBuf.append("SELECT MAX(item_id) FROM ").append(getTableType()).append("Item");
                Cursor cursor = query(strBuf);
                if (cursor != null && cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    rssNews.setId(cursor.getInt(0));
                }
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                // Existing item: only its sort order is refreshed
                rssNews.setIsNew(false);
                // For an item already in the channel, GenSortOrder returns the current maximum
                // plus 1, which moves that item to the end unless an explicit sort order was
                // given.
                try {
                    strBuf.setLength(0);
                    strBuf.append("UPDATE ").append(getTableType()).append("Item SET ").append("item_sort_order")
                            .append("=")
                            .append(rssNews.getSortOrder() == -1 ? GenSortOrder(rssNews) : rssNews.getSortOrder())
                            .append(" WHERE").append(" item_id=").append(rssNews.getId());
                    execSQL(strBuf);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // On an exception the method returns early, without updating the channel's timestamp.
            return ret;
        }
        try {
            updateLastUpdateTime(
                    rssNews.getParent() == null ? rssNews.getChannelId() : rssNews.getParent().getId());
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public boolean deleteFolder(int folderid, boolean isDeleteSubFolder) {
        boolean bReturn = false;
        try {
            if (isDeleteSubFolder) {
                ArrayList<Integer> list = getChannelId(folderid);
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        int channelId = list.get(i);
                        if (getChannelTagCount(channelId) <= 1) {
                            deleteChannel(channelId);
                        } else {
                            deleteChannelTag(channelId, folderid);
                        }
                    }
                }
            }

            StringBuffer strBuf = new StringBuffer();
            strBuf.append("DELETE FROM ").append(getTableType()).append("Folder WHERE folder_id=").append(folderid);
            execSQL(strBuf);
            deleteTagWithFolder(folderid);
            bReturn = true;
        } catch (Exception e) {
        }
        return bReturn;
    }

    @Override
    public boolean deleteNews(int id) {
        return deleteNews(id, null);
    }

    @Override
    public RssNews getNews(int id) {
        RssNews news = null;
        try {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SELECT * FROM ").append(getTableType()).append("Item WHERE item_id=").append(id);
            Cursor cursor = query(strBuf);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                news = new RssNews();
                news.setId(id);
                news.setTitle(cursor.getString(cursor.getColumnIndex("item_title")));
                news.setHtmlURL(cursor.getString(cursor.getColumnIndex("item_htmlURL")));
                news.setDesc(cursor.getString(cursor.getColumnIndex("item_desc")));
                news.setChannelId(cursor.getInt(cursor.getColumnIndex("item_channelid")));
                news.setIsRead(cursor.getInt(cursor.getColumnIndex("item_isRead")) != 0);
                news.setIsPreload(cursor.getInt(cursor.getColumnIndex("item_isPreload")) != 0);
                news.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex("item_lastUpdateTime")));

                news.setEnclosureURL(cursor.getString(cursor.getColumnIndex("item_enclosure_link")));
                news.setEnclosureType(cursor.getString(cursor.getColumnIndex("item_enclosure_type")));
                news.setEnclosureLength(cursor.getInt(cursor.getColumnIndex("item_enclosure_leng")));
                news.setSortOrder(cursor.getInt(cursor.getColumnIndex("item_sort_order")));
                news.setRate(cursor.getInt(cursor.getColumnIndex("item_favorite")));

                news.setFilePath(cursor.getString(cursor.getColumnIndex("item_folder_path")));
                news.setEnclosureName(cursor.getString(cursor.getColumnIndex("item_enclosure_name")));
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
        }
        return news;
    }

    @Override
    public ArrayList<Integer> getAllNewsId(int channelId) {
        return null;
    }

    @Override
    public ArrayList<Integer> getNewsIdByDate(int channelId, long createTime) {
        ArrayList<Integer> list = null;
        try {
            list = new ArrayList<Integer>();
            Cursor cursor = null;
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SELECT item_id FROM ").append(getTableType()).append("Item WHERE item_channelid").append(" = ")
                    .append(channelId);
            if (createTime != -1) {
                strBuf.append(" AND item_createTime < ").append(createTime);
            }
            cursor = query(strBuf);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            list = null;
        }
        return list;
    }

    /**
     * Returns item ids of one channel in no guaranteed order: empty when the channel has none,
     * null on error.
     */
    public ArrayList<Integer> getNewsId(int channelId) {
        ArrayList<Integer> list = null;
        try {
            list = new ArrayList<Integer>();
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SELECT item_id FROM ").append(getTableType()).append("Item WHERE item_channelid=")
                    .append(channelId);

            Cursor cursor = query(strBuf);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    list.add(cursor.getInt(0));
                    cursor.moveToNext();
                }

            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            list = null;
        }
        return list;
    }

    @Override
    public RssChannel getChannel(int id) {
        RssChannel channel = null;
        try {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SELECT * FROM ").append(getTableType()).append("Channel WHERE channel_id=").append(id);

            Cursor cursor = query(strBuf);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                channel = new RssChannel();
                channel.setId(id);
                channel.setType(RssType.RT_PLAYLIST_CHANNEL);
                channel.setTitle(cursor.getString(cursor.getColumnIndex("channel_title")));
                channel.setDesc(cursor.getString(cursor.getColumnIndex("channel_desc")));
                channel.setParentId(cursor.getInt(cursor.getColumnIndex("channel_parentid")));
                channel.setTotalCount(cursor.getInt(cursor.getColumnIndex("channel_tcnt")));
                channel.setReadCount(cursor.getInt(cursor.getColumnIndex("channel_rcnt")));
                channel.setIconid(cursor.getInt(cursor.getColumnIndex("channel_iconid")));
                channel.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex("channel_lastUpdateTime")));
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException e) {
        } catch (Exception e) {
        }

        return channel;
    }

    @Override
    public int getNewsCount(int channelId) {
        Cursor cursor = null;
        int nCount = 0;
        try {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SELECT ").append("COUNT(*) ").append(" FROM ").append(getTableType()).append("Item");
            if (channelId != 0) {
                strBuf.append(" WHERE ").append("item_channelid").append("=").append(channelId);
            }

            cursor = query(strBuf);
            if (cursor == null || cursor.getCount() != 1) {
                nCount = 0;
            } else {
                cursor.moveToFirst();
                nCount = cursor.getInt(0);
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
        }
        return nCount;
    }

    @Override
    public int isNewsRead(int id) {
        Cursor cursor = null;
        int isRead = 0;
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("SELECT item_isRead FROM ").append(getTableType()).append("Item WHERE item_id=").append(id);

        cursor = query(strBuf);
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            isRead = (cursor.getInt(0) == 0 ? 0 : 1);
        }

        if (cursor != null) {
            cursor.close();
        }
        return isRead;
    }

    @Override
    public int getOldestNewsId(int channelId) {
        Cursor cursor = null;
        int id = -1;
        try {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SELECT item_id FROM ").append(getTableType()).append("Item WHERE item_channelid=")
                    .append(channelId).append(" ORDER BY item_lastUpdateTime LIMIT 1");

            cursor = query(strBuf);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                id = cursor.getInt(0);
            } else {
                id = 0;
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (SQLException e) {
            id = -1;
        } catch (Exception e) {
            id = -1;
        }
        return id;
    }

    @Override
    public boolean updateNewsPreloadStatus(int id, boolean isPreload) {
        return false;
    }

    /**
     * Stamps the channel with RssUtils.getCurrentTime(). insertNews calls this after every
     * successful insert or update.
     */
    public boolean updateLastUpdateTime(int id) {
        boolean bReturn = false;
        try {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("UPDATE ").append(getTableType()).append("Channel SET ").append("channel_lastUpdateTime=")
                    .append(RssUtils.getCurrentTime()).append(" WHERE channel_id=").append(id);
            execSQL(strBuf);
            bReturn = true;
        } catch (Exception e) {
        }
        return bReturn;
    }

    @Override
    public boolean insertChannel(RssChannel channel) {
        boolean bRet = false;
        try {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("INSERT INTO ").append(getTableType()).append("Channel (").append("channel_title,")
                    .append("channel_rcnt,").append("channel_tcnt,").append("channel_iconid,")
                    .append("channel_parentid,").append("channel_desc,").append("channel_lastUpdateTime,")
                    .append("channel_sort_order").append(") VALUES (?,?,?,?,?,?,?,?)");

            execSQL(strBuf, new Object[]{channel.getTitle(), 0, 0, channel.getIconid(),
                    channel.getParent() == null ? 0 : channel.getParent().getId(), "",
                    RssUtils.getCurrentTime(), 0});
            strBuf.setLength(0);
            strBuf.append("SELECT MAX(channel_id) FROM ").append(getTableType()).append("Channel");

            Cursor cursor = query(strBuf);
            if (cursor == null || cursor.getCount() != 1) {
                bRet = false;
            } else {
                cursor.moveToFirst();
                channel.setId(cursor.getInt(0));
                bRet = true;
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return bRet;
    }

    @Override
    public int clearNews(int channelId) {
        return clearNews(channelId, null, true);
    }

    @Override
    public int clearNews(int channelId, BaseFileDBAdapter fileDb, boolean isDeleteChannel) {
        ArrayList<RssNews> list = getAllNewsInfo(channelId);
        int newsNum = list.size();
        try {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("DELETE FROM ").append(getTableType()).append("Item WHERE item_channelid=").append(channelId);
            execSQL(strBuf);
            if (isDeleteChannel) {
                strBuf.setLength(0);
                strBuf.append("UPDATE ").append(getTableType()).append("Channel SET ").append("channel_tcnt=0, ")
                        .append("channel_rcnt=0 WHERE channel_id=").append(channelId);
                execSQL(strBuf);
            }

            // Files are checked only after all rows are deleted, so hasRelativeItems sees
            // references from other channels or from the podcast database, not from the items just
            // removed.
            for (RssNews news : list) {
                if (news != null) {
                    if (news.getIsPreload()) {
                        if (!hasRelativeItems(news.getEnclosureURL())) {
                            FileUtils.deletePodcastFile(news, news.getFilePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            newsNum = -1;
        }
        return newsNum;
    }

    @Override
    public boolean incNewsClick(int id, int clickNum) {
        boolean bRet = false;
        try {
            if ("item_id" != null && "item_click" != null) {
                StringBuffer strBuf = new StringBuffer();
                strBuf.append("UPDATE ")
                        .append(getTableType())
                        .append("Item")
                        .append(" SET ")
                        .append("item_click")
                        .append("=")
                        .append("item_click")
                        .append("+")
                        .append(clickNum)
                        .append(" WHERE ")
                        .append("item_id")
                        .append("=")
                        .append(id);
                execSQL(strBuf);
                bRet = true;
            }
        } catch (Exception e) {
        }
        return bRet;
    }

    @Override
    public boolean updateNewsReadStatus(int id, int channelId, boolean isRead) {
        boolean bRet = true;
        try {
            // The delta must be computed before the item is updated; afterwards isNewsRead would
            // already report the new state and the delta would always be 0. For example, unread to
            // read gives 1, read to read gives 0, and read to unread gives -1.
            int delta = (isRead ? 1 : 0) - isNewsRead(id);
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("UPDATE ").append(getTableType()).append("Item SET ").append("item_isRead=")
                    .append(isRead ? 1 : 0).append(" WHERE item_id=").append(id);
            execSQL(strBuf);

            strBuf.setLength(0);
            strBuf.append("UPDATE ").append(getTableType()).append("Channel SET ").append("channel_rcnt=channel_rcnt+")
                    .append(delta).append(" WHERE channel_id=").append(channelId);
            execSQL(strBuf);
        } catch (Exception e) {
            bRet = false;
        }
        return bRet;
    }

    @Override
    public boolean repair() {
        boolean bReturn = false;
        try {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("CREATE TABLE IF NOT EXISTS ")
                    .append(getTableType())
                    .append("Folder (")
                    .append("folder_id integer PRIMARY KEY AUTOINCREMENT,")
                    .append("folder_title text NOT NULL,")
                    .append("folder_tcnt integer NOT NULL,")
                    .append("folder_expand integer NOT NULL,")
                    .append("folder_parentid integer NOT NULL,")
                    .append("folder_type integer NOT NULL)");
            execSQL(strBuf);
            createIndex("Folder", "folder_id");
            createIndex("Folder", "folder_parentid");

            strBuf.setLength(0);
            strBuf.append("CREATE TABLE IF NOT EXISTS ")
                    .append(getTableType())
                    .append("Channel (")
                    .append("channel_id integer PRIMARY KEY AUTOINCREMENT,")
                    .append("channel_title text NOT NULL,")
                    .append("channel_tcnt integer NOT NULL,")
                    .append("channel_rcnt integer NOT NULL,")
                    .append("channel_iconid integer NOT NULL,")
                    .append("channel_parentid integer NOT NULL,")
                    .append("channel_desc text,")
                    .append("channel_sort_order integer,")
                    .append("channel_lastUpdateTime integer,")
                    .append("channel_click integer DEFAULT 0)");
            execSQL(strBuf);
            createIndex("Channel", "channel_id");
            createIndex("Channel", "channel_title");
            createIndex("Channel", "channel_parentid");
            createIndex("Channel", "channel_lastUpdateTime");
            createIndex("Channel", "channel_click");

            strBuf.setLength(0);
            strBuf.append("CREATE TABLE IF NOT EXISTS ")
                    .append(getTableType())
                    .append("Item(")
                    .append("item_id integer PRIMARY KEY AUTOINCREMENT,")
                    .append("item_title text,")
                    .append("item_htmlURL text NOT NULL,")
                    .append("item_lastUpdateTime integer,")
                    .append("item_createTime integer NOT NULL,")
                    .append("item_desc text,")
                    .append("item_channelid integer NOT NULL,")
                    .append("item_isRead integer NOT NULL,")
                    .append("item_isPreload integer NOT NULL,")
                    .append("item_guid text,")
                    .append("item_author text,")
                    .append("item_subject text,")
                    .append("item_comments_cnt integer,")
                    .append("item_comments_link text,")
                    .append("item_favorite integer,")
                    .append("item_type integer NOT NULL,")
                    .append("item_duration integer,")
                    .append("item_downloadTime integer,")
                    .append("item_playTime integer,")
                    .append("item_enclosure_link text NOT NULL,")
                    .append("item_enclosure_type text,")
                    .append("item_enclosure_leng integer,")
                    .append("item_enclosure_name text,")
                    .append("item_source_id integer,")
                    .append("item_download_fileid integer,")
                    .append("item_sort_order integer,")
                    .append("item_folder_path text,")
                    .append("item_click integer DEFAULT 0)");
            execSQL(strBuf);
            createIndex("Item", "item_id");
            createIndex("Item", "item_channelid");
            createIndex("Item", "item_createTime");
            createIndex("Item", "item_lastUpdateTime");
            createIndex("Item", "item_htmlURL");
            createIndex("Item", "item_guid");
            createIndex("Item", "item_title");
            createIndex("Item", "item_isRead");
            createIndex("Item", "item_click");

            strBuf.setLength(0);
            strBuf.append("CREATE TABLE IF NOT EXISTS DBVersion(version integer PRIMARY KEY)");
            execSQL(strBuf);

            strBuf.setLength(0);
            strBuf.append("CREATE TABLE IF NOT EXISTS ").append(getTableType()).append("TagMapping(").append("id integer PRIMARY KEY AUTOINCREMENT,")
                    .append("folder_id integer NOY NULL,").append("channel_id integer NOT NULL)");
            execSQL(strBuf);
            // The unique index on the (folder_id, channel_id) pair keeps a channel from being
            // linked to the same folder twice.
            createIndex("TagMapping", "unique", new String[]{"folder_id", "channel_id"}, true);

            // Seed the root folder and the schema version on first creation
            String strSQL = "SELECT COUNT(*) FROM " + getTableType() + "Folder";
            Cursor cursor = query(strSQL);
            if (cursor != null) {
                cursor.moveToFirst();
                // The root folder ('root', parent 0, type 0, expanded) is inserted only when the
                // folder table is empty, so repeated repairs do not add duplicates.
                if (cursor.getInt(0) == 0) {
                    strBuf.setLength(0);
                    strBuf.append("INSERT INTO ").append(getTableType()).append("Folder(folder_title, folder_tcnt, folder_expand, folder_parentid, folder_type)")
                            .append("VALUES ('root', 0, 1, 0, 0)");
                    execSQL(strBuf);
                }
                cursor.close();
            }

            strSQL = "SELECT COUNT(*) FROM DBVersion";
            cursor = query(strSQL);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getInt(0) == 0) {
                    strBuf.setLength(0);
                    strBuf.append("INSERT INTO DBVersion(version) VALUES (").append(DATABASE_VERSION).append(")");
                    execSQL(strBuf);
                }
                cursor.close();
            }

            bReturn = true;
        } catch (SQLException e) {
        }
        return bReturn;
    }

    @Override
    public Cursor loadNews(int channelId, String searchString, int sortWay) {
        return loadNews(channelId, searchString, sortWay, 0);
    }

    @Override
    public Cursor loadNews(int channelId, String searchString, int sortWay, int maxCount) {
        Cursor cursor = null;
        try {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SELECT * FROM ").append(getTableType()).append("Item WHERE item_channelid=").append(channelId);
            if (searchString != null && searchString.length() != 0) {
                strBuf.append(" AND ").append("item_title").append(" like '%").append("!")
                        .append(DBUtil.checkPercentageChar(DBUtil.convertQuote(searchString)))
                        .append("%' ESCAPE '")
                        .append("!")
                        .append("'");
            }
            strBuf.append(" ORDER BY ").append("item_sort_order");

            if (maxCount != 0) {
                strBuf.append(" LIMIT ").append(maxCount);
            }

            cursor = query(strBuf.toString());
        } catch (Exception e) {
            cursor = null;
        }
        return cursor;
    }

    @Override
    protected ArrayList<RssNews> toArrayList(Cursor cursor) {
        ArrayList<RssNews> newsList = new ArrayList<RssNews>();
        if (cursor == null || cursor.getCount() <= 0) {
            return newsList;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            RssNews news = new RssNews();
            news.setId(cursor.getInt(cursor.getColumnIndex("item_id")));
            news.setTitle(cursor.getString(cursor.getColumnIndex("item_title")));
            news.setDesc(cursor.getString(cursor.getColumnIndex("item_desc")));
            news.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex("item_lastUpdateTime")));
            news.setIsRead(cursor.getInt(cursor.getColumnIndex("item_isRead")) == 1 ? true : false);
            news.setIsPreload(cursor.getInt(cursor.getColumnIndex("item_isPreload")) == 1 ? true : false);
            news.setHtmlURL(cursor.getString(cursor.getColumnIndex("item_htmlURL")));
            news.setChannelId(cursor.getInt(cursor.getColumnIndex("item_channelid")));
            news.setFilePath(cursor.getString(cursor.getColumnIndex("item_folder_path")));

            news.setType(RssType.RT_PLAYLIST_ITEM);
            String enclosureURL = cursor.getString(cursor.getColumnIndex("item_enclosure_link"));
            String enclosureType = cursor.getString(cursor.getColumnIndex("item_enclosure_type"));
            long enclosureLength = cursor.getLong(cursor.getColumnIndex("item_enclosure_leng"));
            String enclosureTitle = cursor.getString(cursor.getColumnIndex("item_enclosure_name"));
            news.setEnclosureURL(enclosureURL);
            news.setEnclosureType(enclosureType);
            news.setEnclosureLength(enclosureLength);
            news.setEnclosureName(enclosureTitle);
            newsList.add(news);
            cursor.moveToNext();
        }
        return newsList;
    }

    @Override
    public ArrayList<Integer> searchNews(String searchString, RssChannel channel) {
        return null;
    }
}
