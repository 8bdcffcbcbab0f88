/*
 * Shared SQLite layer that concrete adapters extend. Subclasses supply the table-name prefix,
 * database type, channel type, file path and name, and the news-level operations; this class
 * builds the SQL for channels, folders, tag mappings and enclosures around them. Every statement
 * goes through query() or execSQL() on the one SQLiteDatabase held in mDB, so open() must succeed
 * before any other call, and close() releases the handle. Table names are formed by appending a
 * suffix such as Channel, Folder, TagMapping, Item or Document to getTableType(). Most public
 * methods swallow exceptions and report failure as false, -1, 0 or null; begin() and commit()
 * group writes into one transaction.
 */
package com.talvetra.rssreader.library.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class BaseDBAdapter {
  
    /**
     * The one connection every method uses. It is null until open() succeeds and set back to null
     * by close(). Calls made while it is null fail inside their try blocks, where they have one,
     * and return their failure value.
     */
    private SQLiteDatabase mDB = null;
    public static int SHORT_IDLE_TIME = 100;
    public static int LONG_IDLE_TIME  = 100;
    public static int INSERT_BATCH_SIZE = 50;
    public static int DELETE_BATCH_SIZE = 100;

    public abstract boolean updateNewsReadStatus(int mid, int cid, boolean isRead);
    public abstract boolean updateNewsPreloadStatus(int mid, boolean isPreload);
    public abstract boolean incNewsClick(int mid, int cid);
    /**
     * Loads every news row of channel cid through the subclass's loadNews, with no title filter
     * and sort type 2 passed through unchanged. It turns the rows into objects with the subclass's
     * toArrayList and closes the cursor before returning, so the caller gets only the list.
     */
    public ArrayList<RssNews> getAllNewsInfo(int cid) {
        Cursor cursor = loadNews(cid, null, 2);
        ArrayList<RssNews> news = toArrayList(cursor);
        cursor.close();
        return news;
    }
    public abstract ArrayList<Integer> getAllNewsId(int cid);
    public abstract boolean deleteNews(int mid);
    public abstract int insertNews(RssNews news, boolean newsOnly);
    public abstract boolean deleteNews(ArrayList<Integer> aNews, BaseFileDBAdapter aFileDBAdapter);
    public abstract boolean update(RssNews news);
    /**
     * Convenience overload that searches with a null channel; how a null channel limits the search
     * is decided by the subclass's implementation.
     */
    public ArrayList<Integer> searchNews(String key) {
        return searchNews(key, null);
    }
    public abstract ArrayList<Integer> searchNews(String key, RssChannel channel);
    public abstract boolean hasRelativeItems(String url);
    public abstract boolean deleteNews(int mid, BaseFileDBAdapter aFileDBAdapter);
    public abstract boolean insertChannel(RssChannel channel);
    public abstract RssChannel getChannel(int nCid);
    protected abstract ArrayList<RssNews> toArrayList(Cursor news);
    public abstract Cursor loadNews(int cid, String subString, int sortType);
    public abstract Cursor loadNews(int cid, String subString, int sortType, int limit);
    public abstract int clearNews(int cid, BaseFileDBAdapter aFileDBAdapter, boolean isClearStar);
    public abstract int clearNews(int cid);
    public abstract int getChannelType();
    public abstract boolean repair();
    public abstract RssNews getNews(int mid);
    public abstract int getNewsCount(int cid);
    public abstract int getOldestNewsId(int cid);
    public abstract int isNewsRead(int mid);
    public abstract ArrayList<Integer> getNewsIdByDate(int cid, long date);
    
    /**
     * Starts a transaction on mDB and returns false instead of throwing when mDB is null or the
     * call fails. Each successful begin() must be paired with commit(), the only method here that
     * ends a transaction.
     */
    public boolean begin() {
        try {
            mDB.beginTransaction();
            return true;
        } catch (Exception e) {
        }
        return false;
    }
    
    /**
     * Marks the transaction successful and then ends it, which commits the writes. If
     * setTransactionSuccessful throws, for example because no transaction is active,
     * endTransaction is skipped and false is returned.
     */
    public boolean commit() {
        boolean bRst = false;
        try {
            mDB.setTransactionSuccessful();
            mDB.endTransaction();
            bRst = true;
        } catch (Exception e) {
        }
        return bRst;
    }
    
    public boolean isOpen() {
        if(mDB != null) {
            return mDB.isOpen();
        } else {
            return false;
        }
    }
    
    /**
     * Returns the channel ids for a folder. A positive nFolderId keeps channels whose parent is
     * that folder or that are tagged with it through TagMapping; zero or a negative id returns
     * every channel. The order comes from the stored channel sort preference for this database
     * type, and a null sort string leaves SQLite's own order. An empty table gives an empty list;
     * null is returned only when an exception occurs.
     */
    public ArrayList<Integer> getAllChannelId(int nFolderId) {
        try {
            ArrayList<Integer> channels = new ArrayList<Integer>();
            Cursor cursor;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT channel_id FROM ").append(getTableType()).append("Channel");
            if(nFolderId > 0 ) {
                sql.append(" WHERE channel_parentid=").append(nFolderId)
                   .append(" OR channel_id IN (SELECT channel_id FROM ")
                   .append(getTableType()).append("TagMapping WHERE folder_id=")
                   .append(nFolderId).append(")");
            }
            String sqlSort = DBUtil.getChannelSortTypeString(getDBType(), RegData.getInstance().getChannelSortType(getDBType()));
            if(sqlSort != null) {
                sql.append(" ORDER BY ").append(sqlSort);
            }
            cursor = query(sql);
            if(cursor != null) {
                int nId;
                // moveToFirst on an empty cursor leaves isAfterLast true, so an empty result never
                // enters the loop.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    nId = cursor.getInt(0);
                    channels.add(nId);
                }
                cursor.close();
            }
            return channels;
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Same folder filter and stored sort order as getAllChannelId, but each row becomes an
     * RssChannel with only type, id, title and xmlURL read. The parent id is set to nFolderId
     * rather than the row's channel_parentid, so a channel found through a tag reports the folder
     * being listed, and with nFolderId 0 every channel reports 0. On an exception the list built
     * so far is returned, not null.
     */
    public ArrayList<RssChannel> getAllChannelInfo(int nFolderId) {
        ArrayList<RssChannel> channels = null;
        try {
            channels = new ArrayList<RssChannel>();
            RssChannel channel;
            Cursor cursor;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM ").append(getTableType()).append("Channel");
            if (nFolderId > 0) {
                sql.append(" WHERE channel_parentid=").append(nFolderId)
                   .append(" OR channel_id IN (SELECT channel_id FROM ")
                   .append(getTableType()).append("TagMapping WHERE folder_id=")
                   .append(nFolderId).append(")");
            }
            String sqlSort = DBUtil.getChannelSortTypeString(getDBType(), RegData.getInstance().getChannelSortType(getDBType()));
            if (sqlSort != null) {
                sql.append(" ORDER BY ").append(sqlSort);
            }
            cursor = query(sql);
            if (cursor != null && cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    channel = new RssChannel();
                    channel.setType(getChannelType());
                    channel.setParentId(nFolderId);
                    channel.setId(cursor.getInt(cursor.getColumnIndex("channel_id")));
                    channel.setTitle(cursor.getString(cursor.getColumnIndex("channel_title")));
                    channel.setXmlURL(cursor.getString(cursor.getColumnIndex("channel_xmlURL")));
                    channels.add(channel);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return channels;
    }
    
    /**
     * Looks up a channel by exact title, with quotes escaped by DBUtil.convertQuote. A channel is
     * built only when exactly one row matches, so zero or several matches give null.
     */
    public RssChannel getChannelByTitle(String strTitle) {
        RssChannel channel = null;
        try {
            Cursor curChannel;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM ").append(getTableType())
               .append("Channel WHERE channel_title='")
               .append(DBUtil.convertQuote(strTitle)).append("'");
            curChannel = query(sql);
            if(curChannel.getCount() == 1) {
                curChannel.moveToFirst();
                channel = new RssChannel();
                channel.setId(curChannel.getInt(curChannel.getColumnIndex("channel_id")));
                channel.setTitle(curChannel.getString(curChannel.getColumnIndex("channel_title")));
                channel.setTotalCount(curChannel.getInt(curChannel.getColumnIndex("channel_tcnt")));
                // getColumnIndex returns -1 when the column is absent from this table, and the
                // read count and last update time then default to 0 instead of being read.
                int index = curChannel.getColumnIndex("channel_rcnt");
                channel.setReadCount((index == -1) ? 0 : curChannel.getInt(index));
                index = curChannel.getColumnIndex("channel_lastUpdateTime");
                channel.setLastUpdateTime((index == -1) ? 0 : curChannel.getInt(index));
                // The parent is a bare RssFolder that carries only the id from channel_parentid,
                // not the folder's title or counts.
                RssFolder folder = new RssFolder();
                folder.setId(curChannel.getInt(curChannel.getColumnIndex("channel_parentid")));
                channel.setParent(folder);
            }
            curChannel.close();
        } catch (Exception e) {
        }
        return channel;
    }
    
    /**
     * Looks up a channel by exact feed URL and, like getChannelByTitle, builds one only for a
     * single matching row. It fills more fields, including htmlURL and description, and reads the
     * read count and last update time without checking for a missing column.
     */
    public RssChannel getChannelByXmlURL(String strXmlURL) {
        RssChannel channel = null;
        try {
            Cursor curChannel;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM ").append(getTableType())
               .append("Channel WHERE channel_xmlURL='")
               .append(DBUtil.convertQuote(strXmlURL)).append("'");
            curChannel = query(sql);
            if(curChannel.getCount() == 1) {
                curChannel.moveToFirst();
                channel = new RssChannel();
                channel.setId(curChannel.getInt(curChannel.getColumnIndex("channel_id")));
                channel.setTitle(curChannel.getString(curChannel.getColumnIndex("channel_title")));
                channel.setXmlURL(curChannel.getString(curChannel.getColumnIndex("channel_xmlURL")));
                channel.setHtmlURL(curChannel.getString(curChannel.getColumnIndex("channel_htmlURL")));
                channel.setDesc(curChannel.getString(curChannel.getColumnIndex("channel_desc")));
                channel.setTotalCount(curChannel.getInt(curChannel.getColumnIndex("channel_tcnt")));
                channel.setReadCount(curChannel.getInt(curChannel.getColumnIndex("channel_rcnt")));
                channel.setLastUpdateTime(curChannel.getInt(curChannel.getColumnIndex("channel_lastUpdateTime")));
                RssFolder folder = new RssFolder();
                folder.setId(curChannel.getInt(curChannel.getColumnIndex("channel_parentid")));
                channel.setParent(folder);
            }
            curChannel.close();
        } catch (Exception e) {
        }
        return channel;
    }
    
    /**
     * Counts channels. A nonzero nFolderId filters on channel_parentid alone, so channels linked
     * only through TagMapping are not counted, unlike getAllChannelId. A negative id also filters
     * here: -1 counts the channels the deleteTag methods have detached by setting their parent to
     * -1.
     */
    public int getChannelCount(int nFolderId) {
        int nCnt = 0;
        try {
            Cursor cursor;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT COUNT(*) FROM ").append(getTableType()).append("Channel");
            if (nFolderId != 0) {
                sql.append(" WHERE channel_parentid=").append(nFolderId);
            }
            cursor = query(sql);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                nCnt = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return nCnt;
    }
    
    /**
     * Counts the TagMapping rows, that is the folder links, held by channel nCid. It returns 0
     * both for an untagged channel and on error.
     */
    public int getChannelTagCount(int nCid) {
        int nCnt = 0;
        try {
            Cursor cursor;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT COUNT(*) FROM ").append(getTableType())
               .append("TagMapping WHERE channel_id=").append(nCid);
            cursor = query(sql);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                nCnt = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return nCnt;
    }
    
    /**
     * Removes the one mapping between channel cid and folder fid. It returns true even when no row
     * matched, because execSQL does not report how many rows it changed.
     */
    public boolean deleteChannelTag(int cid, int fid) {
        boolean rst = false;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM ").append(getTableType())
               .append("TagMapping WHERE ").append("channel_id=").append(cid)
               .append(" AND ").append("folder_id=").append(fid);
            execSQL(sql);
            rst = true;
        } catch (Exception e) {
        }
        return rst;
    }
    
    /**
     * Return codes: 1 when clean is false and a folder with the same title already exists, 0 after
     * inserting and writing the new id back into folder, and -1 on failure. Passing clean as true
     * skips the duplicate check, so a second folder with that title can be created.
     */
    public int insertFolder(RssFolder folder, boolean clean) {
        int rst = -1;
        try {
            Cursor cursor;
            StringBuffer sql = new StringBuffer();
            if(!clean) {
                sql.append("SELECT COUNT(*) FROM ").append(getTableType()).append("Folder ")
                   .append("WHERE folder_title='")
                   .append(DBUtil.convertQuote(folder.getTitle())).append("'");
                cursor = query(sql);
                boolean bExists = false;
                if(cursor != null && cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    bExists = (cursor.getInt(0) != 0);
                }
                if(cursor != null) cursor.close();
                if(bExists) return 1;
            }
            // The buffer may still hold the count query, so it is cleared before the INSERT text
            // is appended.
            sql.setLength(0);
            sql.append("INSERT INTO ").append(getTableType()).append("Folder (")
                .append("folder_title,")
                .append("folder_rcnt,")
                .append("folder_tcnt,")
                .append("folder_expand,")
                .append("folder_parentid,")
                .append("folder_type) VALUES (?,?,?,?,?,?)");
            // The title is bound as a parameter, so it needs no quote escaping. The two counters
            // start at 0, and the remaining columns get the fixed values 0, 1 and 1 as written.
            execSQL(sql, new Object[]{
            		folder.getTitle(), 0, 0, 0, 1, 1});
            sql.setLength(0);
            // The new id is read back as MAX(folder_id). This matches the inserted row only while
            // ids grow and no other insert runs between the two statements.
            sql.append("SELECT MAX(folder_id) FROM ").append(getTableType()).append("Folder");
            cursor = query(sql);
            if(cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                folder.setId(cursor.getInt(0));
                rst = 0;
            }
            if(cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return rst;
    }
    
    /**
     * Adds nIncCnt to the channel's total count, or to the folder's count when the database type
     * is RT_LIBRARY. A negative value also works: nIncCnt -3 builds "channel_tcnt+-3", which
     * SQLite evaluates as a subtraction of 3.
     */
    public boolean incChannelTotalCount(int id, int nIncCnt) {
        try {
            StringBuffer sql = new StringBuffer();
            if(getDBType() != RssType.RT_LIBRARY) {
                sql.append("UPDATE ").append(getTableType())
                   .append("Channel SET channel_tcnt=channel_tcnt+")
                   .append(nIncCnt).append(" WHERE channel_id=")
                   .append(id);
            } else {
                sql.append("UPDATE ").append(getTableType())
                   .append("Folder SET folder_tcnt=folder_tcnt+")
                   .append(nIncCnt).append(" WHERE folder_id=")
                   .append(id);
            }
            execSQL(sql);
            return true;
        } catch (SQLException e) {
        } catch (Exception e) {
        } 
        return false;
    }
    
    /**
     * Package-private overload that passes 0, which the two-argument form replaces with the
     * current time.
     */
    boolean updateChannelLastUpdateTime(int nCid) {
    	return updateChannelLastUpdateTime(nCid, 0);
    }
    
    /**
     * Stores the last update time in whole seconds. A dwTime of 0 is replaced by the clock time
     * divided by 1000, so 5,999 ms becomes 5. Both values are bound as parameters.
     */
    boolean updateChannelLastUpdateTime(int nCid, long dwTime) {
        boolean bRst = false;
        try {
            long dwCurTime = dwTime;
            if(dwCurTime == 0) {
            	dwCurTime = Calendar.getInstance().getTimeInMillis() / 1000;
            }
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(getTableType()).append("Channel SET ")
               .append("channel_lastUpdateTime=? WHERE channel_id=?");
            execSQL(sql, new Object[]{dwCurTime, nCid});
            bRst = true;
        } catch (Exception e) {
        }
		return bRst;
    }
    
    /**
     * Adds exactly one to the read counter per call. An RT_LIBRARY database updates folder_rcnt on
     * the Folder row with that id instead of the channel's counter.
     */
    public boolean updateChannelReadCount(int nCid) {
        boolean bRst = false;
        try {
            StringBuffer sql = new StringBuffer();
            sql.setLength(0);
            if(getDBType() == RssType.RT_LIBRARY) {
                sql.setLength(0);
                sql.append("UPDATE ").append(getTableType())
                   .append("Folder SET folder_rcnt=folder_rcnt+1")
                   .append(" WHERE folder_id=").append(nCid);
            } else {
                sql.append("UPDATE ").append(getTableType())
                .append("Channel SET channel_rcnt=channel_rcnt+1")
                .append(" WHERE channel_id=").append(nCid);
            }
            execSQL(sql);
            bRst = true;
        } catch (Exception e) {
        }
		return bRst;
    }
    
    /**
     * Adds one to channel_click. There is no RT_LIBRARY branch, so this always targets the Channel
     * table.
     */
    public boolean incChannelClick(int cid) {
        boolean bRst = false;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(getTableType())
               .append("Channel SET channel_click=channel_click+1")
               .append(" WHERE channel_id=").append(cid);
            execSQL(sql);
            bRst = true;
        } catch (Exception e) {
        }
        return bRst;
    }
    
    /**
     * Renames a folder and changes no other column. The title is bound as a parameter, while the
     * id is appended as a number.
     */
    public boolean updateFolder(RssFolder folder) {
        boolean rst = false;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(getTableType()).append("Folder SET ")
                .append("folder_title=? WHERE folder_id=")
                .append(folder.getId());
            execSQL(sql, new Object[] {folder.getTitle()});
            rst = true;
        } catch (Exception e) {
        }
        return rst;
    }

    /**
     * Always rewrites the title. A playlist channel type also rewrites channel_iconid. Any type
     * other than watch and library channels rewrites channel_xmlURL instead. The branch follows
     * getChannelType(), not getDBType(), and values are inlined into the SQL after
     * DBUtil.convertQuote rather than bound.
     */
    public boolean updateChannelProperties(RssChannel channel) {
        boolean bRst = false;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("UPDATE ").append(getTableType()).append("Channel SET ")
               .append("channel_title='")
               .append(DBUtil.convertQuote(channel.getTitle()))
               .append("'");
            if (getChannelType() == RssType.RT_PLAYLIST_CHANNEL) {
                sql.append(",").append("channel_iconid='")
                   .append(channel.getIconid()).append("'");
            } else if(getChannelType() != RssType.RT_WATCH_CHANNEL && getChannelType() != RssType.RT_LIBRARY_CHANNEL) {
                sql.append(",").append("channel_xmlURL='")
                   .append(DBUtil.convertQuote(channel.getXmlURL()))
                   .append("'");
            }
            sql.append(" WHERE channel_id=")
               .append(channel.getId());
            execSQL(sql);
            bRst = true;
        } catch (Exception e) {
        }
        return bRst;
    }
    
    /**
     * Loads id and title for the given ids, building IN lists of at most 100 ids each; 250 ids,
     * for example, run three queries of 100, 100 and 50. Results follow batch order but SQLite's
     * order within a batch, not the input order, and ids missing from the table are skipped. An
     * empty list returns an empty result without querying; a null list ends in the catch and
     * returns null.
     */
    public ArrayList<RssCommon> loadChannelById(ArrayList<Integer> channelId) {
        try {
            ArrayList<RssCommon> channels = new ArrayList<RssCommon>();
            Cursor cursor;
            boolean bNeedPrepare = true;
            int nCount = 0;
            StringBuffer sql = new StringBuffer();
            for (int i = 0; i < channelId.size(); i++) {
                // bNeedPrepare restarts the SELECT header after each flush, and nCount decides
                // whether a comma goes before the next id.
                if(bNeedPrepare) {
                    sql.setLength(0);
                    sql.append("SELECT channel_id, channel_title FROM ")
                       .append(getTableType()).append("Channel ")
                       .append("WHERE channel_id IN (");
                }
                bNeedPrepare = false;
                if(nCount == 0) {
                    sql.append(String.format("%d", channelId.get(i)));
                } else {
                    sql.append(String.format(",%d", channelId.get(i)));
                }
                nCount++;
                // query in batches of 100 ids
                if (nCount == 100 || i == (channelId.size() - 1)) {
                    sql.append(")");
                    cursor = query(sql);
                    if (cursor != null) {
                        RssChannel channel;
                        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                            channel = new RssChannel();
                            channels.add(channel);
                            channel.setId(cursor.getInt(0));
                            channel.setTitle(cursor.getString(1));
                        }
                        cursor.close();
                    }
                    nCount = 0;
                    bNeedPrepare = true;
                }
            }
            return channels;
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Lists the folder ids linked to channel cid. It returns null, not an empty list, when the
     * channel has no tags or the query fails, so callers must check for null.
     */
    public ArrayList<Integer> loadTag(int cid) {
        ArrayList<Integer> folderId = null;
        try {
            Cursor cursor;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT folder_id FROM ").append(getTableType())
               .append("TagMapping WHERE ").append("channel_id=").append(cid);
            cursor = query(sql);
            if(cursor != null && cursor.getCount() > 0) {
                folderId = new ArrayList<Integer>();
                int id;
                for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    id = cursor.getInt(0);
                    folderId.add(id);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        return folderId;
    }
    
    /**
     * Returns the id of the one folder with this exact title, or -1 when none or several match, or
     * when the query fails.
     */
    public int getFolderId(String title) {
        int nFolderId = -1;
        try {
            Cursor cursor;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT folder_id FROM ").append(getTableType()).append("Folder ")
               .append("WHERE folder_title='")
               .append(DBUtil.convertQuote(title))
               .append("'");
            cursor = query(sql);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                nFolderId = cursor.getInt(0);
            }
            cursor.close();
        } catch (SQLException e) {
        } catch (Exception e) {
        }
        return nFolderId;
    }
    
    /**
     * Returns an open cursor that the caller must close, or null on error. A folder id of 0
     * selects all channels, -3 selects channels updated within the last day that hold items, and
     * any other id selects channels whose parent is that folder or that are tagged with it. A null
     * or blank subString adds no title filter. Sorting uses the sortType argument with
     * getChannelType(), not the stored preference, and a limit of 0 means no LIMIT clause.
     */
    public Cursor loadChannel(int nFolderId, String subString, int sortType, int limit) {
        try {
            Cursor cursor;
            StringBuffer sql = new StringBuffer();
            if(nFolderId == 0) {
                sql.append("SELECT * FROM ").append(getTableType()).append("Channel");
                if (subString != null && subString.trim().length() != 0) {
                    // The search text is passed through the DBUtil helpers and wrapped in %
                    // wildcards, with '!' declared as the LIKE escape character.
                    sql.append(" WHERE channel_title like '%").append("!")
                       .append(DBUtil.checkPercentageChar(DBUtil.convertQuote(subString)))
                       .append("%' ESCAPE '").append("!").append("'");
                }
            } else {
                if(nFolderId == -3) {
                    // channels updated since yesterday that have items
                    Calendar nowCal = Calendar.getInstance();
                    // Calendar.set(year, month, day) changes only the date fields and keeps the
                    // current time of day. At 15:20 the cutoff is therefore 15:20 on the day
                    // before. Day 1 minus 1 rolls back to the previous month's last day because
                    // the Calendar is lenient.
                    nowCal.set(nowCal.getTime().getYear()+1900, nowCal.getTime().getMonth(), nowCal.getTime().getDate()-1);
                    long latestTime = nowCal.getTimeInMillis() / 1000;
                    sql.append("SELECT * FROM ").append(getTableType()).append("Channel")
                       .append(" WHERE channel_lastUpdateTime >=").append(latestTime).append(" AND channel_tcnt>0");
                    if (subString != null && subString.trim().length() != 0) {
                        sql.append(" AND channel_title like '%").append("!")
                           .append(DBUtil.checkPercentageChar(DBUtil.convertQuote(subString)))
                           .append("%' ESCAPE '").append("!").append("'");
                    }
                } else {
                    sql.append("SELECT * FROM ").append(getTableType())
                       .append("Channel WHERE (channel_parentid=")
                       .append(nFolderId)
                       .append(" OR channel_id IN (SELECT channel_id FROM ")
                       .append(getTableType()).append("TagMapping WHERE folder_id=")
                       .append(nFolderId).append("))");
                    if (subString != null && subString.trim().length() != 0) {
                        sql.append(" AND channel_title like '%").append("!")
                           .append(DBUtil.checkPercentageChar(DBUtil.convertQuote(subString)))
                           .append("%' ESCAPE '").append("!").append("'");
                    }
                }
            }
            String sqlSort = DBUtil.getChannelSortTypeString(getChannelType(), sortType);
            if(sqlSort != null) {
                sql.append(" ORDER BY ").append(sqlSort);
            }
            if(limit != 0) {
                sql.append(" LIMIT ").append(limit);
            }
            cursor = query(sql);
            return cursor;
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Returns an open, caller-owned cursor over all folder rows. When bRemoveLatest is true the
     * row with folder_id 1 is left out.
     */
    public Cursor loadFolder(boolean bRemoveLatest) {
        try {
            Cursor cursor;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM ").append(getTableType()).append("Folder");
            if(bRemoveLatest) sql.append(" WHERE folder_id <> 1");
            cursor = query(sql);
            return cursor;
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Unlinks a folder. Its TagMapping rows are deleted, then every channel, or document for
     * RT_LIBRARY, whose parent is the folder is given parent -1. The items themselves are kept.
     * The SELECT runs only so that the UPDATE is skipped when nothing points at the folder.
     */
    public boolean deleteTagWithFolder(int nFolderId) {
        String field1;
        String field2;
        if (getDBType() == RssType.RT_LIBRARY) {
            field1 = "doc_folderid";
            field2 = "Document";
        } else {
            field1 = "channel_parentid";
            field2 = "Channel";
        }
        try {
            boolean rst = false;
            Cursor curChannel;
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM ").append(getTableType())
               .append("TagMapping WHERE ").append("folder_id=")
               .append(nFolderId);
            execSQL(sql);
            sql.setLength(0);
            sql.append("SELECT * FROM ").append(getTableType())
               .append(field2).append(" WHERE (")
               .append(field1).append("=")
               .append(nFolderId).append(")");
            curChannel = query(sql);
            if (curChannel != null && curChannel.getCount() != 0) {
                sql.setLength(0);
                sql.append("UPDATE ").append(getTableType()).append(field2).append(" SET ")
                   .append(field1).append("=-1 ")
                   .append("WHERE ").append(field1).append("=")
                   .append(nFolderId);
                execSQL(sql);
            }
            if(curChannel != null) curChannel.close();
            rst = true;
            return rst;
        } catch (SQLException e) {
        } catch (Exception e) {
        }
        return false;
    }
    
    /**
     * Unlinks one channel, or one document for RT_LIBRARY, from all folders. Its TagMapping rows
     * are removed by channel_id in both modes, since insertTagEx stores document ids in that
     * column. A parent other than -1 is then reset to -1.
     */
    public boolean deleteTagWithChannel(int nCid) {
        String field1;
        String field2;
        String field3;
        if(getDBType() == RssType.RT_LIBRARY) {
            field1 = "doc_folderid";
            field2 = "doc_id";
            field3 = "Document";
        } else {
            field1 = "channel_parentid";
            field2 = "channel_id";
            field3 = "Channel";
        }
        try {
            boolean rst = false;
            Cursor curChannel;
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM ").append(getTableType())
               .append("TagMapping WHERE channel_id=")
               .append(nCid);
            execSQL(sql);
            sql.setLength(0);
            sql.append("SELECT * FROM ").append(getTableType()).append(field3).append(" WHERE (")
               .append(field2).append("=")
               .append(nCid).append(" AND ")
               .append(field1).append(" <> -1)");
            curChannel = query(sql);
            if (curChannel != null && curChannel.getCount() != 0) {
                sql.setLength(0);
                sql.append("UPDATE ").append(getTableType()).append(field3).append(" SET ")
                   .append(field1).append("=-1 ")
                   .append("WHERE ").append(field2).append("=").append(nCid);
                execSQL(sql);
            }
            if(curChannel != null) curChannel.close();
            rst = true;
            return rst;
        } catch (SQLException e) {
        } catch (Exception e) {
        }
        return false;
    }
    
    /**
     * Inserts one mapping per folder id, and INSERT OR IGNORE skips pairs that already exist
     * without an error. A failing insert does not stop the rest. The result is true if at least
     * one statement ran without an exception, and false for a null or empty list.
     */
    public boolean insertTag(int nCid, ArrayList<Integer> fids) {
        if (fids != null && fids.size() > 0) {
            boolean rst = false;
            StringBuffer sql = new StringBuffer();
            for (int i = 0; i < fids.size(); i++) {
                try {
                    sql.setLength(0);
                    sql.append("INSERT OR IGNORE INTO ").append(getTableType())
                       .append("TagMapping (folder_id, channel_id) VALUES (?, ?)");
                    execSQL(sql, new Object[]{fids.get(i), nCid});
                    rst = true;
                } catch (Exception e) {
                }
            }
            return rst;
        }
        return false;
    }
    
    /**
     * Links folder fid to the channel, or to the document for RT_LIBRARY, with the highest id. It
     * must be called right after that row is inserted, or it tags whichever row currently has the
     * largest id.
     */
    public boolean insertTagEx(int fid) {
        try {
            boolean rst = false;
            StringBuffer sql = new StringBuffer();
            if(getDBType() != RssType.RT_LIBRARY) {
                sql.append("INSERT OR IGNORE INTO ").append(getTableType())
                   .append("TagMapping (channel_id, folder_id)")
                   .append(" VALUES ((SELECT MAX(channel_id) FROM ")
                   .append(getTableType()).append("Channel), ?)");
            } else {
                sql.append("INSERT OR IGNORE INTO ").append(getTableType())
                .append("TagMapping (channel_id, folder_id)")
                .append(" VALUES ((SELECT MAX(doc_id) FROM ")
                .append(getTableType()).append("Document), ?)");
            }
            execSQL(sql, new Object[]{fid});
            rst = true;
            return rst;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Despite returning a String, this reports existence: it gives the title of the first channel
     * whose feed URL matches exactly, or null when none matches or the query fails.
     */
    public String isChannelExists(String xmlUrl) {
        String strTitle = null;
        try {
            Cursor cursor;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM ").append(getTableType())
               .append("Channel WHERE channel_xmlURL='").append(DBUtil.convertQuote(xmlUrl))
               .append("'");
            cursor = query(sql);
            if(cursor.getCount() != 0) {
                cursor.moveToFirst();
                strTitle = cursor.getString(cursor.getColumnIndex("channel_title"));
            }
            cursor.close();
        } catch (SQLException e) {
        } catch (Exception e) {
        }
        return strTitle;
    }
    
    /**
     * Passes null adapters: deleteChannel then creates and closes its own AuthDBAdapter, and
     * clearNews receives a null file adapter.
     */
    public boolean deleteChannel(int cid) {
        return deleteChannel(cid, null, null);
    }
    
    /**
     * Runs the steps in order: clear the channel's news with isClearStar false, remove its tags,
     * delete the auth entry keyed by the channel's feed URL, then delete the Channel row unless
     * this is an RT_LIBRARY database. getChannel must run while the row still exists. If any step
     * throws, the later steps are skipped and false is returned. When open() on the auth adapter
     * fails, only the auth step is skipped.
     */
    public boolean deleteChannel(int cid, AuthDBAdapter authDBAdapter, BaseFileDBAdapter aFileDBAdapter) {
        try {
            boolean rst = false;
            String strXmlURL = null;
            clearNews(cid, aFileDBAdapter, false);
            deleteTagWithChannel(cid);
            AuthDBAdapter adapter = null;
            boolean needClose = false;
            if (authDBAdapter == null) {
                adapter = new AuthDBAdapter();
                needClose = true;
            } else {
            	adapter = authDBAdapter;
            }
            if (adapter.open()) {
                RssChannel channel = getChannel(cid);
                strXmlURL = channel.getXmlURL();
                adapter.delete(strXmlURL);
                // An adapter created here is closed here. One passed in by the caller is opened
                // but left open for the caller to close.
                if (needClose) {
                	adapter.close();
                }
            }
            if (getDBType() == RssType.RT_LIBRARY) {
                rst = true;
            } else {
                StringBuffer sql = new StringBuffer();
                sql.append("DELETE FROM ").append(getTableType()).append("Channel WHERE ")
                   .append("channel_id=").append(cid);
                execSQL(sql);
                rst = true;
            }
            return rst;
        } catch (Exception e) {
        }
        return false;
    }
    
    /**
     * When isNews is true, every channel in or tagged with folder fid is deleted first, each
     * through deleteChannel with its own temporary auth adapter, and each result is ignored. The
     * folder row is then deleted, and deleteTagWithFolder removes its mappings and sets any
     * remaining children to parent -1.
     */
    public boolean deleteFolder(int fid, boolean isNews) {
        try {
            boolean rst = false;
            if (isNews) {
                ArrayList<Integer> cids = getAllChannelId(fid);
                if (cids != null) {
                    for (int i = 0; i < cids.size(); i++) {
                        deleteChannel(cids.get(i));
                    }
                }
            }
            StringBuffer sql = new StringBuffer();
            sql.append("DELETE FROM ").append(getTableType()).append("Folder WHERE ")
               .append("folder_id=").append(fid);
            execSQL(sql);
            deleteTagWithFolder(fid);
            rst = true;
            return rst;
        } catch (SQLException e) {
        } catch (Exception e) {
        }
        return false;
    }
    
    /**
     * VACUUM rebuilds the database file to reclaim space. SQLite refuses VACUUM inside an open
     * transaction, so this should not run between begin() and commit(); any error is swallowed.
     */
    public void reorganize() {
        try {
            execSQL("VACUUM");
        } catch (Exception e) {
        }
    }

    protected abstract String getTableType();
    /**
     * Builds an index named idx_ plus the lowercased table prefix and the column, on the prefixed
     * table. For prefix P and index item_link it gives idx_p_item_link ON PItem(item_link). IF NOT
     * EXISTS makes repeat calls harmless, unlike the multi-column overload the name does not
     * include the table, and SQL errors are thrown to the caller.
     */
    protected void createIndex(String table, String index, boolean unique) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE ").append(unique ? "UNIQUE" : "").append(" INDEX IF NOT EXISTS ")
           .append("idx_").append(getTableType().toLowerCase()).append("_").append(index)
           .append(" ON ").append(getTableType()).append(table).append("(").append(index).append(")");
        execSQL(sql);
    }
    protected void createIndex(String table, String index) {
        createIndex(table, index, false);
    }
    /**
     * Creates a composite index whose columns are listed in index2 in order, so {"a","b"} gives
     * "(a,b)". The index argument is used only for the name, which also includes the lowercased
     * table.
     */
    protected void createIndex(String table, String index, String[] index2, boolean unique) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE ").append(unique ? "UNIQUE" : "").append(" INDEX IF NOT EXISTS ")
           .append("idx_").append(getTableType().toLowerCase()).append("_").append(table.toLowerCase()).append("_").append(index.toLowerCase())
           .append(" ON ").append(getTableType()).append(table).append("(");
        for (int i = 0; i < index2.length; i++) {
            if (i != 0) {
                sql.append(",");
            }
            sql.append(index2[i]);
        }
        sql.append(")");
        execSQL(sql);
    }
    
    /**
     * Stores the enclosure length for item mid, but only in playlist or podcast databases; for any
     * other type it does nothing. Errors are swallowed.
     */
    public void updateEnclosureLength(long dwLength, int mid) {
        if (getDBType() == RssType.RT_PLAYLIST || getDBType() == RssType.RT_PODCAST) {
            try {
                StringBuffer sql = new StringBuffer();
                sql.append("UPDATE ").append(getTableType()).append("Item SET ")
                   .append("item_enclosure_leng=").append(dwLength)
                   .append(" WHERE item_id=").append(mid);
                execSQL(sql);
            } catch (Exception e) {
            }
        }
    }
    /**
     * Returns an open, caller-owned cursor over items whose enclosure link matches exactly and
     * whose item_isPreload is 1. There is no catch, so SQL errors reach the caller.
     */
    public Cursor getPodcastReltiveItems(String link) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(getTableType()).append("Item")
           .append(" WHERE item_enclosure_link='")
           .append(DBUtil.convertQuote(link))
           .append("' AND item_isPreload=1");
        return query(sql);
    }

    public abstract int getDBType();
    
    public abstract String getName();

    public abstract String getPath();
    
    /**
     * Exposes the raw handle for direct use; it is null before open() and after close().
     */
    public SQLiteDatabase getDatabase() {
        return mDB;
    }
    
    /**
     * Returns true at once when the handle is already open. An existing file is opened read-write
     * without creating anything. A missing file gets its directories created and a new database,
     * and then the subclass's repair() runs, only in that case, with its result ignored. getPath()
     * and getName() are joined directly, so the path must end with a separator.
     */
    public boolean open() {
        if (mDB != null && (mDB == null || mDB.isOpen())) {
        	return true;
        }
        try {
            File file = new File(getPath() + getName());
            if (file.exists()) {
                // a journal left behind is rolled back by SQLite when the file is opened
                mDB = SQLiteDatabase.openDatabase(getPath() + getName(), null, SQLiteDatabase.OPEN_READWRITE);
            } else {
                new File(getPath()).mkdirs();
                mDB = SQLiteDatabase.openOrCreateDatabase(file, null);
                repair();
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Setting mDB to null after closing lets a later open() reopen the file instead of returning
     * early.
     */
    public void close() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }

    /**
     * Each execSQL and query overload forwards straight to mDB. Each needs an open database and
     * throws SQLException on failure, and each cursor returned by a query belongs to the caller,
     * who must close it.
     */
    public void execSQL(String sql) throws SQLException {
        mDB.execSQL(sql);
    }
    
    public void execSQL(String sql, Object[] paras) throws SQLException {
        mDB.execSQL(sql, paras);
    }
    
    public void execSQL(StringBuffer sql) throws SQLException {
        mDB.execSQL(sql.toString());
    }
    
    public void execSQL(StringBuffer sql, Object[] paras) throws SQLException {
        mDB.execSQL(sql.toString(), paras);
    }
    
    public Cursor query(String sql) throws SQLException {
        return mDB.rawQuery(sql, null);
    }
    
    public Cursor query(StringBuffer sql) throws SQLException {
        return mDB.rawQuery(sql.toString(), null);
    }
}
