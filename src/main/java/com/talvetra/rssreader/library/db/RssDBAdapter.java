/*
 * Stores RSS folders, channels, news items and per-feed login records in SQLite tables whose names
 * all start with the prefix from getTableType(). Each statement is built as text in a StringBuffer
 * and run through the inherited query and execSQL. repair creates the tables and indexes,
 * including the unique (channel, title, link) index that insertNews relies on to detect
 * duplicates, and seeds a root folder and a version row. News bodies are kept outside SQL through
 * RssFileDBAdapter: inserts write the file after the row, and deletes remove files before rows,
 * skipping the SQL step when the file step fails. The channel counters channel_tcnt and
 * channel_rcnt are adjusted by hand in clearNews, deleteNews and updateNewsReadStatus, and most
 * methods swallow exceptions and signal failure through false, null, -1 or a zero count.
 */
package com.talvetra.rssreader.library.db;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Concrete RSS adapter that overrides the base class hooks for table prefix, file name, path and
 * type codes, and holds the RSS-specific statements that read and write news, channels, folders
 * and login records.
 */
public class RssDBAdapter extends BaseDBAdapter {

    /**
     * Schema version that repair writes into the DBVersion table when that table is empty; in this
     * class that is its only use.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Writes the body of one news item through a short-lived file adapter that this method opens
     * and closes itself. It returns false when the adapter cannot be opened, so insertNews only
     * rewrites the row's flags after the file write reports success.
     */
    private boolean insertNewsContent(RssNews news) {
        boolean isSuccess = false;
        BaseFileDBAdapter fileAdapter = new RssFileDBAdapter();
        if (fileAdapter.open()) {
            isSuccess = fileAdapter.insertNewsFile(news);
            fileAdapter.close();
        }
        return isSuccess;
    }

    @Override
    public ArrayList<Integer> getAllNewsId(int channelId) {
        ArrayList<Integer> resultList = null;

        try {
            resultList = new ArrayList<Integer>();
            Cursor c;
            // For channelId 5 the text becomes "SELECT news_id FROM RSSNews WHERE
            // news_channelid=5".
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("SELECT ");
            sbSQL.append("news_id");
            sbSQL.append(" FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("News WHERE ");
            sbSQL.append("news_channelid");
            sbSQL.append("=");
            sbSQL.append(channelId);

            c = query(sbSQL);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    resultList.add(c.getInt(0));
                    c.moveToNext();
                }

            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            resultList = null;
        }
        return resultList;
    }

    @Override
    public int clearNews(int channelId) {
        return clearNews(channelId, null, true);
    }

    /**
     * Removes every news item of a channel, files first and rows second. It returns the number of
     * ids cleared, 0 when the file store could not be opened or its clear failed (the rows then
     * stay), or -1 when a SQL statement threw after the files were removed. A caller-supplied
     * fileAdapter is opened here but left open for the caller to close; only an adapter created
     * here is closed.
     */
    @Override
    public int clearNews(int channelId, BaseFileDBAdapter fileAdapter,
                         boolean isUpdateChannel) {
        // The ids are read before anything is deleted, because they name the files to remove and
        // give the returned count; a channel holding items 4, 9 and 12 returns 3.
        ArrayList<Integer> clearList = getAllNewsId(channelId);
        boolean isNeedClose = false;
        boolean haveSuccess = false;
        StringBuffer sbSQL;
        int count = 0;
        if (fileAdapter == null) {
            isNeedClose = true;
            fileAdapter = new RssFileDBAdapter();
        }
        if (fileAdapter.open()) {
            haveSuccess = fileAdapter.clearNewsFiles(clearList);
            if (isNeedClose) {
                fileAdapter.close();
            }
        }

        if (!haveSuccess) {
            count = 0;
        } else {
            // count reflects the ids found earlier, not the rows the DELETE reports; an empty
            // channel returns 0 on this path too.
            count = clearList.size();
            try {
                sbSQL = new StringBuffer();
                sbSQL.append("DELETE FROM ");
                sbSQL.append(getTableType());
                sbSQL.append("News WHERE ");
                sbSQL.append("news_channelid");
                sbSQL.append("=");
                sbSQL.append(channelId);

                execSQL(sbSQL);

                // With true both counters are set to zero, matching the now empty channel. With
                // false they keep their old values and the caller is left to adjust them.
                if (isUpdateChannel) {
                    sbSQL.setLength(0);
                    sbSQL.append("UPDATE ");
                    sbSQL.append(getTableType());
                    sbSQL.append("Channel SET ");
                    sbSQL.append("channel_tcnt");
                    sbSQL.append("=0, ");
                    sbSQL.append("channel_rcnt");
                    sbSQL.append("=0 WHERE ");
                    sbSQL.append("channel_id");
                    sbSQL.append("=");
                    sbSQL.append(channelId);
                    execSQL(sbSQL);
                }
            } catch (Exception e) {
                count = -1;
            }
        }
        return count;
    }

    /**
     * Deletes the login record with this primary key; true means the statement ran, even if no row
     * matched.
     */
    public boolean deleteAuthInfo(int authId) {
        boolean isSuccess = false;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("DELETE FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("AuthInfo WHERE ");
            sbSQL.append("auth_id");
            sbSQL.append("=");
            sbSQL.append(authId);

            execSQL(sbSQL);
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Same as the id form but matches on auth_tag. The tag is passed through DBUtil.convertQuote
     * before it is placed between single quotes.
     */
    public boolean deleteAuthInfo(String tag) {
        boolean isSuccess = false;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("DELETE FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("AuthInfo WHERE ");
            sbSQL.append("auth_tag");
            sbSQL.append("='");
            sbSQL.append(DBUtil.convertQuote(tag));
            sbSQL.append("'");

            execSQL(sbSQL);
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public boolean deleteNews(int newsId) {
        ArrayList<Integer> deleteList = new ArrayList<Integer>();
        deleteList.add(newsId);
        return deleteNews(deleteList, null);
    }

    @Override
    public boolean deleteNews(int newsId, BaseFileDBAdapter fileAdapter) {
        ArrayList<Integer> deleteList = new ArrayList<Integer>();
        deleteList.add(newsId);
        return deleteNews(deleteList, fileAdapter);
    }

    /**
     * Deletes a list of news items in three steps: files through the file adapter, then the
     * counter update, then the rows. It returns false when the adapter cannot be opened, the file
     * delete fails, or any SQL step throws. If the file step passes, an empty list also ends in
     * false because get(0) throws inside the try. A caller-supplied adapter stays open.
     */
    @Override
    public boolean deleteNews(ArrayList<Integer> deleteList,
                              BaseFileDBAdapter fileAdapter) {
        boolean isNeedCloseFileAdapter = false;
        boolean isFileSuccess = false;
        StringBuffer sbSQL;
        boolean isSuccess = false;
        if (fileAdapter == null) {
            fileAdapter = new RssFileDBAdapter();
            isNeedCloseFileAdapter = true;
        }
        if (fileAdapter.open()) {
            isFileSuccess = fileAdapter.deleteNewsFile(deleteList);
            if (isNeedCloseFileAdapter) {
                fileAdapter.close();
            }
        }
        // When the file step fails no SQL runs at all, so the rows and counters stay as they were.
        if (!isFileSuccess) {
            isSuccess = false;
        } else {
            try {
                // newsId is only used by the single-id DELETE further down.
                int newsId = deleteList.get(0);
                sbSQL = new StringBuffer();
                // Counters are only adjusted when this method created the file adapter itself,
                // that is when the caller passed null. Each UPDATE has to run before the DELETE
                // below, because its subquery finds the channel through the news row the DELETE
                // removes. Run afterwards, the subquery would match nothing and no channel would
                // change.
                for (int k = 0; isNeedCloseFileAdapter && k < deleteList.size(); k++) {
                    sbSQL.setLength(0);
                    sbSQL.append("UPDATE ");
                    sbSQL.append(getTableType());
                    sbSQL.append("Channel SET ");
                    sbSQL.append("channel_tcnt");
                    sbSQL.append("=");
                    sbSQL.append("channel_tcnt-1, ");
                    sbSQL.append("channel_rcnt");
                    sbSQL.append("=");
                    sbSQL.append("channel_rcnt-");
                    // isNewsRead returns only 0 or 1, so the text becomes "channel_rcnt-1" for a
                    // read item and "channel_rcnt-0" for an unread one. Counters change once for
                    // every id in deleteList, with tcnt lowered by 1 each time.
                    sbSQL.append(isNewsRead(deleteList.get(k)));
                    sbSQL.append(" WHERE ");
                    sbSQL.append("channel_id");
                    sbSQL.append("=(");
                    sbSQL.append("SELECT ");
                    sbSQL.append("news_channelid");
                    sbSQL.append(" FROM ");
                    sbSQL.append(getTableType());
                    sbSQL.append("News ");
                    sbSQL.append("WHERE ");
                    sbSQL.append("news_id");
                    sbSQL.append("=");
                    sbSQL.append(deleteList.get(k));
                    sbSQL.append(")");
                    execSQL(sbSQL);
                }

                // One id uses '=' and several use 'IN'. Ids 5, 8 and 13 build "news_id IN
                // (5,8,13)", and a lone 7 builds "news_id=7".
                sbSQL.setLength(0);
                if (deleteList.size() == 1) {
                    sbSQL.append("DELETE FROM ");
                    sbSQL.append(getTableType());
                    sbSQL.append("News WHERE ");
                    sbSQL.append("news_id");
                    sbSQL.append("=");
                    sbSQL.append(newsId);
                } else {
                    sbSQL.append("DELETE FROM ");
                    sbSQL.append(getTableType());
                    sbSQL.append("News WHERE ");
                    sbSQL.append("news_id");
                    sbSQL.append(" IN (");
                    for (int i = 0; i < deleteList.size(); i++) {
                        if (i != 0) {
                            sbSQL.append(",");
                        }
                        sbSQL.append(deleteList.get(i));
                    }
                    sbSQL.append(")");
                }

                execSQL(sbSQL);
                isSuccess = true;
            } catch (Exception e) {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * Looks up a login record by tag, passing channel id -1 to the two-argument form.
     */
    public AuthInfo getAuthInfo(String tag) {
        return getAuthInfo(tag, -1);
    }

    /**
     * Reads the first row whose auth_tag equals tag. It returns null when none matches or when any
     * step throws, a null cursor included, since getCount is called on it.
     */
    public AuthInfo getAuthInfo(String tag, int channelId) {
        Cursor c;
        AuthInfo authInfo = null;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("SELECT * FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("AuthInfo WHERE ");
            sbSQL.append("auth_tag");
            sbSQL.append("='");
            sbSQL.append(DBUtil.convertQuote(tag));
            sbSQL.append("'");

            c = query(sbSQL);

            if (c.getCount() != 0) {
                c.moveToFirst();

                authInfo = new AuthInfo();
                authInfo.setId(c.getInt(c.getColumnIndex("auth_id")));
                authInfo.setTag(c.getString(c.getColumnIndex("auth_tag")));
                authInfo.setType(c.getInt(c.getColumnIndex("auth_type")));

                // auth_zen holds the user name, auth_koulin the password
                byte[] zen = c.getBlob(c.getColumnIndex("auth_zen"));
                byte[] koulin = c.getBlob(c.getColumnIndex("auth_koulin"));

                // The bytes become text again with the platform default charset, the same one
                // String.getBytes() uses in insertAuthInfo and updateAuthInfo, so the text
                // round-trips while that charset stays the same.
                authInfo.setUsername(new String(zen));
                authInfo.setPassword(new String(koulin));
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            authInfo = null;
        }

        return authInfo;
    }

    @Override
    public RssChannel getChannel(int channelId) {
        RssChannel channel = null;
        Cursor c;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("SELECT * FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("Channel WHERE ");
            sbSQL.append("channel_id");
            sbSQL.append("=");
            sbSQL.append(channelId);

            c = query(sbSQL);
            // channel_id is the primary key, so a count other than 1 means there is no such
            // channel.
            if (c.getCount() == 1) {
                c.moveToFirst();
                channel = new RssChannel();
                channel.setType(RssType.RT_RSS_CHANNEL);
                channel.setId(channelId);
                channel.setTitle(c.getString(c
                        .getColumnIndex("channel_title")));
                channel.setXmlURL(c.getString(c
                        .getColumnIndex("channel_xmlURL")));
                channel.setHtmlURL(c.getString(c
                        .getColumnIndex("channel_htmlURL")));
                channel.setDesc(c.getString(c.getColumnIndex("channel_desc")));
                channel.setTotalCount(c.getInt(c
                        .getColumnIndex("channel_tcnt")));
                channel.setReadCount(c.getInt(c
                        .getColumnIndex("channel_rcnt")));
                channel.setParentId(c.getInt(c
                        .getColumnIndex("channel_parentid")));
                channel.setLastUpdateTime(c.getInt(c
                        .getColumnIndex("channel_lastUpdateTime")));
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }

        return channel;
    }

    @Override
    public int getChannelType() {
        return RssType.RT_RSS_CHANNEL;
    }

    @Override
    public int getDBType() {
        return RssType.RT_RSS;
    }

    @Override
    public String getName() {
        return "RSS.db";
    }

    @Override
    public RssNews getNews(int newsId) {
        RssNews news = null;
        Cursor c;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("SELECT * FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("News WHERE ");
            sbSQL.append("news_id");
            sbSQL.append("=");
            sbSQL.append(newsId);

            c = query(sbSQL);
            if (c != null & c.getCount() == 1) {
                c.moveToFirst();
                news = new RssNews();
                news.setId(newsId);
                news.setTitle(c.getString(c.getColumnIndex("news_title")));
                news.setHtmlURL(c.getString(c
                        .getColumnIndex("news_htmlURL")));
                news.setDesc(c.getString(c.getColumnIndex("news_desc")));
                news.setChannelId(c.getInt(c
                        .getColumnIndex("news_channelid")));
                news.setIsRead(c.getInt(c.getColumnIndex("news_isRead")) != 0);
                news.setIsPreload(c.getInt(c
                        .getColumnIndex("news_isPreload")) != 0);
                news.setLastUpdateTime(c.getInt(c
                        .getColumnIndex("news_lastUpdateTime")));
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }

        return news;
    }

    @Override
    public int getNewsCount(int channelId) {
        int newsCount = 0;
        Cursor c;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("SELECT COUNT(*) FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("News");

            if (channelId != 0) {
                sbSQL.append(" WHERE ");
                sbSQL.append("news_channelid");
                sbSQL.append("=");
                sbSQL.append(channelId);
            }

            c = query(sbSQL);
            if (c != null && c.getCount() == 1) {
                c.moveToFirst();
                newsCount = c.getInt(0);
            } else {
                newsCount = 0;
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }

        return newsCount;
    }

    @Override
    public ArrayList<Integer> getNewsIdByDate(int channelId, long date) {
        ArrayList<Integer> resultList = null;

        try {
            resultList = new ArrayList<Integer>();
            Cursor c;
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("SELECT ");
            sbSQL.append("news_id");
            sbSQL.append(" FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("News WHERE ");
            sbSQL.append("news_channelid");
            sbSQL.append(" = ");
            sbSQL.append(channelId);
            if (date != -1) {
                sbSQL.append(" AND ");
                sbSQL.append("news_lastUpdateTime");
                sbSQL.append(" < ");
                sbSQL.append(date);
            }

            c = query(sbSQL);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    resultList.add(c.getInt(0));
                    c.moveToNext();
                }

            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            resultList = null;
        }

        return resultList;
    }

    @Override
    public int getOldestNewsId(int channelId) {
        int newsId = 0;
        Cursor c;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("SELECT ");
            sbSQL.append("news_id");
            sbSQL.append(" FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("News");
            sbSQL.append(" WHERE ");
            sbSQL.append("news_channelid");
            sbSQL.append("=");
            sbSQL.append(channelId);
            sbSQL.append(" ORDER BY ");
            sbSQL.append("news_lastUpdateTime");
            sbSQL.append(" LIMIT 1");

            c = query(sbSQL);
            if (c.getCount() == 1) {
                c.moveToFirst();
                newsId = c.getInt(0);
            } else {
                newsId = 0;
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            newsId = -1;
        }

        return newsId;
    }

    @Override
    public String getPath() {
        return (RegData.getInstance().getPath(RssType.RT_RSS) + "/");
    }

    @Override
    protected String getTableType() {
        return "RSS";
    }

    @Override
    public boolean hasRelativeItems(String path) {
        return false;
    }

    @Override
    public boolean incNewsClick(int newsId, int click) {
        boolean isSuccess = false;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("UPDATE ");
            sbSQL.append(getTableType());
            sbSQL.append("News");
            sbSQL.append(" SET ");
            sbSQL.append("news_click");
            sbSQL.append("=");
            sbSQL.append("news_click");
            sbSQL.append("+");
            sbSQL.append(click);
            sbSQL.append(" WHERE ");
            sbSQL.append("news_id");
            sbSQL.append("=");
            sbSQL.append(newsId);
            execSQL(sbSQL);
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Upserts a login record keyed by tag: it inserts a new row when getAuthInfo finds none, and
     * otherwise overwrites the found row by its auth_id. A null user name or password throws at
     * getBytes and ends in false.
     */
    public boolean insertAuthInfo(AuthInfo authInfo) {
        boolean isSuccess = false;

        try {
            // getAuthInfo also returns null when it fails with an exception, so that case takes
            // the insert path too.
            AuthInfo storedInfo = getAuthInfo(authInfo.getTag(),
                    authInfo.getChannelId());

            if (storedInfo == null) {
                StringBuffer sbSQL = new StringBuffer();
                sbSQL.append("INSERT INTO ");
                sbSQL.append(getTableType());
                sbSQL.append("AuthInfo ");
                sbSQL.append("( ");
                sbSQL.append("auth_type");
                sbSQL.append(",");
                sbSQL.append("auth_tag");
                sbSQL.append(",");
                sbSQL.append("auth_zen");
                sbSQL.append(",");
                sbSQL.append("auth_koulin");
                sbSQL.append(",");
                sbSQL.append("auth_reserve1");
                sbSQL.append(")");
                sbSQL.append(" VALUES ");
                sbSQL.append("(?,?,?,?,?)");

                // New rows get auth_type 1 and store the channel id in auth_reserve1. User name
                // and password are bound as byte arrays, not text.
                execSQL(
                        sbSQL,
                        new Object[]{1,
                                authInfo.getTag(),
                                authInfo.getUsername().getBytes(),
                                authInfo.getPassword().getBytes(),
                                authInfo.getChannelId()});
            } else {
                StringBuffer sbSQL = new StringBuffer();
                sbSQL.append("UPDATE ");
                sbSQL.append(getTableType());
                sbSQL.append("AuthInfo ");
                sbSQL.append("SET ");
                sbSQL.append("auth_type");
                sbSQL.append("=?");
                sbSQL.append(",");
                sbSQL.append("auth_tag");
                sbSQL.append("=?");
                sbSQL.append(",");
                sbSQL.append("auth_zen");
                sbSQL.append("=?");
                sbSQL.append(",");
                sbSQL.append("auth_koulin");
                sbSQL.append("=?");
                sbSQL.append(" WHERE ");
                sbSQL.append("auth_id");
                sbSQL.append("=");
                sbSQL.append(storedInfo.getId());

                // The stored type is written back unchanged and auth_reserve1 is left as it was,
                // so only the tag, user name and password change.
                execSQL(
                        sbSQL,
                        new Object[]{storedInfo.getType(), authInfo.getTag(),
                                authInfo.getUsername().getBytes(),
                                authInfo.getPassword().getBytes()});
            }

            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Stores a login record with channel id -1.
     */
    public boolean insertAuthInfo(String tag, String username, String password) {
        return insertAuthInfo(tag, username, password, -1);
    }

    /**
     * Packs the values into a new AuthInfo and delegates to insertAuthInfo(AuthInfo). No type is
     * set here, because the insert path writes 1 and the update path keeps the stored type.
     */
    public boolean insertAuthInfo(String tag, String username,
                                  String password, int channelId) {
        AuthInfo authInfo = new AuthInfo();
        authInfo.setTag(tag);
        authInfo.setUsername(username);
        authInfo.setPassword(password);
        authInfo.setChannelId(channelId);
        return insertAuthInfo(authInfo);
    }

    @Override
    public boolean insertChannel(RssChannel channel) {
        boolean isSuccess = false;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("INSERT INTO ");
            sbSQL.append(getTableType());
            sbSQL.append("Channel ");
            sbSQL.append("( ");
            sbSQL.append("channel_title");
            sbSQL.append(",");
            sbSQL.append("channel_rcnt");
            sbSQL.append(",");
            sbSQL.append("channel_tcnt");
            sbSQL.append(",");
            sbSQL.append("channel_xmlURL");
            sbSQL.append(",");
            sbSQL.append("channel_htmlURL");
            sbSQL.append(",");
            sbSQL.append("channel_lastUpdateTime");
            sbSQL.append(",");
            sbSQL.append("channel_parentid");
            sbSQL.append(",");
            sbSQL.append("channel_desc");
            sbSQL.append(",");
            sbSQL.append("channel_kind");
            sbSQL.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

            // The current time becomes channel_lastUpdateTime; the other time columns in the
            // schema are left null.
            long ctime = RssUtils.getCurrentTime();
            // Values bind in column order. A channel without a parent gets channel_parentid 0, and
            // the channel's own type goes into channel_kind.
            execSQL(sbSQL, new Object[]{
                    channel.getTitle(), 0, 0,
                    channel.getXmlURL(), channel.getHtmlURL(), ctime,
                    (channel.getParent() == null ? 0 : channel.getParent()
                            .getId()), channel.getDesc(), channel.getType()});

            sbSQL.setLength(0);
            sbSQL.append("SELECT MAX(");
            sbSQL.append("channel_id");
            sbSQL.append(") FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("Channel");

            Cursor c = query(sbSQL);
            if (c != null && c.getCount() == 1) {
                c.moveToFirst();
                channel.setId(c.getInt(0));
                isSuccess = true;
            } else {
                isSuccess = false;
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }

        return isSuccess;
    }

    @Override
    public int insertFolder(RssFolder folder, boolean isCheckFolder) {
        int result = -1;

        try {
            StringBuffer sbSQL = new StringBuffer();
            if (!isCheckFolder) {
                boolean bInsert = true;
                sbSQL.append("SELECT COUNT(*) FROM ");
                sbSQL.append(getTableType());
                sbSQL.append("Folder ");
                sbSQL.append("WHERE ");
                sbSQL.append("folder_title='");
                sbSQL.append(DBUtil.convertQuote(folder.getTitle()));
                sbSQL.append("'");

                Cursor c = query(sbSQL);
                if (c != null && c.getCount() == 1) {
                    c.moveToFirst();
                    if (c.getInt(0) != 0) {
                        bInsert = false;
                    }
                }

                if (c != null) {
                    c.close();
                }

                // A folder with this title already exists
                if (!bInsert) {
                    return 1;
                }
            }

            sbSQL.setLength(0);
            sbSQL.append("INSERT INTO ");
            sbSQL.append(getTableType());
            sbSQL.append("Folder ");
            sbSQL.append("( ");
            sbSQL.append("folder_title");
            sbSQL.append(",");
            sbSQL.append("folder_rcnt");
            sbSQL.append(",");
            sbSQL.append("folder_tcnt");
            sbSQL.append(",");
            sbSQL.append("folder_expand");
            sbSQL.append(",");
            sbSQL.append("folder_parentid");
            sbSQL.append(",");
            sbSQL.append("folder_type");
            sbSQL.append(") VALUES (?,?,?,?,?,?)");

            // The bound values are counters 0, folder_expand 0, folder_parentid 1 and folder_type
            // 1. In a freshly created table the root row seeded by repair is the first insert, so
            // it gets id 1.
            execSQL(
                    sbSQL,
                    new Object[]{folder.getTitle(), 0, 0,
                            0, 1,
                            1});

            sbSQL.setLength(0);
            sbSQL.append("SELECT MAX(");
            sbSQL.append("folder_id");
            sbSQL.append(") FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("Folder");

            Cursor c = query(sbSQL);
            if (c != null && c.getCount() == 1) {
                c.moveToFirst();
                folder.setId(c.getInt(0));
                result = 0;
            }

            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    public int insertNews(RssNews news, boolean isUpdateNews) {
        int returnFlag = -1;
        StringBuffer sbSQL;
        Object[] args;

        try {
            sbSQL = new StringBuffer();
            // OR FAIL makes SQLite raise a constraint error when the unique index on
            // (news_channelid, news_title, news_htmlURL) from repair already holds this triple.
            // That error is what sends duplicates into the catch block below.
            sbSQL.append("INSERT OR FAIL INTO ");
            sbSQL.append(getTableType());
            sbSQL.append("News ");
            sbSQL.append("( ");
            sbSQL.append("news_title");
            sbSQL.append(",");
            sbSQL.append("news_htmlURL");
            sbSQL.append(",");
            sbSQL.append("news_lastUpdateTime");
            sbSQL.append(",");
            sbSQL.append("news_createTime");
            sbSQL.append(",");
            sbSQL.append("news_desc");
            sbSQL.append(",");
            sbSQL.append("news_channelid");
            sbSQL.append(",");
            sbSQL.append("news_isRead");
            sbSQL.append(",");
            sbSQL.append("news_isPreload");
            sbSQL.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

            // The channel id comes from the parent when one is set and from news itself otherwise;
            // the duplicate lookup below makes the same choice so both find the same row.
            // news_createTime is always bound as 0 here.
            args = new Object[]{
                    news.getTitle(),
                    news.getHtmlURL(),
                    news.getLastUpdateTime(),
                    0,
                    news.getDesc(),
                    (news.getParent() == null ? news.getChannelId() : news
                            .getParent().getId()),
                    (news.getIsRead() ? 1 : 0),
                    (news.getIsPreload() ? 1 : 0)};
        } catch (Exception e) {
            return returnFlag;
        }

        try {
            execSQL(sbSQL, args);

            sbSQL.setLength(0);
            sbSQL.append("SELECT MAX(");
            sbSQL.append("news_id");
            sbSQL.append(") FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("News");

            Cursor c = query(sbSQL);
            if (c != null && c.getCount() == 1) {
                c.moveToFirst();
                news.setId(c.getInt(0));
            }

            if (c != null) {
                c.close();
            }

            // isNew is set true only on this path and false on the duplicate path; searchNews
            // later keeps only items whose isNew is true.
            news.setIsNew(true);

            // The content file is written only for preloaded items, and update then rewrites
            // news_isRead and news_isPreload from the object. If the file write fails, the row
            // keeps the flags it was inserted with.
            if (news.getIsPreload() && insertNewsContent(news)) {
                update(news);
            }
            returnFlag = 0;
        } catch (Exception e) {
            // The news already exists: look up its id to store the preloaded content
            try {
                // On the duplicate path the existing row's id is found by the three columns that
                // make up the unique index, with the text values escaped by convertQuote.
                news.setIsNew(false);
                if (news.getIsPreload()) {
                    sbSQL.setLength(0);
                    sbSQL.append("SELECT ");
                    sbSQL.append("news_id");
                    sbSQL.append(" FROM ");
                    sbSQL.append(getTableType());
                    sbSQL.append("News WHERE ");
                    sbSQL.append("news_channelid");
                    sbSQL.append("=");
                    sbSQL.append(news.getParent() == null ? news
                            .getChannelId() : news.getParent().getId());
                    sbSQL.append(" AND ");
                    sbSQL.append("news_title");
                    sbSQL.append("='");
                    sbSQL.append(DBUtil.convertQuote(news.getTitle()));
                    sbSQL.append("'");
                    sbSQL.append(" AND ");
                    sbSQL.append("news_htmlURL");
                    sbSQL.append("='");
                    sbSQL.append(DBUtil.convertQuote(news.getHtmlURL()));
                    sbSQL.append("'");

                    Cursor c = query(sbSQL);
                    if (c != null && c.getCount() != 0) {
                        c.moveToFirst();
                        news.setId(c.getInt(0));

                        if (insertNewsContent(news)) {
                            update(news);
                        }
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                // This path and its own failure both report 1, so the caller sees "already
                // present" even when refreshing the content failed.
                returnFlag = 1;
            } catch (Exception e1) {
                returnFlag = 1;
            }
        }

        return returnFlag;
    }

    @Override
    public int isNewsRead(int newsId) {
        int result = 0;

        StringBuffer sbSQL = new StringBuffer();
        sbSQL.append("SELECT ");
        sbSQL.append("news_isRead");
        sbSQL.append(" FROM ");
        sbSQL.append(getTableType());
        sbSQL.append("News WHERE ");
        sbSQL.append("news_id");
        sbSQL.append("=");
        sbSQL.append(newsId);

        Cursor c = query(sbSQL);
        if (c.getCount() == 1) {
            c.moveToFirst();
            result = (c.getInt(0) == 0) ? 0 : 1;
        }

        if (c != null) {
            c.close();
        }

        return result;
    }

    /**
     * Returns an open cursor, or null on error, that pairs each login record with the title of the
     * channel whose channel_xmlURL equals its auth_tag; the caller must close it. The inner join
     * leaves out records with no matching channel. SQLite ignores case in table names, so
     * "RssChannel" names the same table as getTableType() + "Channel".
     */
    public Cursor loadAuthInfo() {
        Cursor c = null;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("SELECT a.auth_id, a.auth_zen, a.auth_koulin, ");
            sbSQL.append("b.channel_title FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("AuthInfo a, ");
            sbSQL.append("RssChannel b WHERE ");
            sbSQL.append("b.channel_xmlURL=");
            sbSQL.append("a.auth_tag");
            c = query(sbSQL.toString());
        } catch (Exception e) {
            c = null;
        }

        return c;
    }

    @Override
    public Cursor loadNews(int channelId, String keyText, int sortMode) {
        return loadNews(channelId, keyText, sortMode, 0);
    }

    @Override
    public Cursor loadNews(int channelId, String keyText, int sortMode,
                           int reserver) {
        Cursor c = null;

        try {
            String sort = DBUtil.getNewsSortTypeString(sortMode,
                    RssType.RT_RSS_NEWS);
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("SELECT * FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("News WHERE ");
            sbSQL.append("news_channelid");
            sbSQL.append("=");
            sbSQL.append(channelId);

            // '!' is declared as the LIKE escape character for this pattern, and one '!' is placed
            // directly before the converted keyword.
            if (keyText != null && keyText.length() != 0) {
                sbSQL.append(" AND ");
                sbSQL.append("news_title");
                sbSQL.append(" like '%");
                sbSQL.append("!");
                sbSQL.append(DBUtil.checkPercentageChar(DBUtil
                        .convertQuote(keyText)));
                sbSQL.append("%' ESCAPE '");
                sbSQL.append("!");
                sbSQL.append("'");
            }

            if (sort != null) {
                sbSQL.append(" ORDER BY ");
                sbSQL.append(sort);
            }

            if (reserver != 0) {
                sbSQL.append(" LIMIT ");
                sbSQL.append(reserver);
            }

            c = query(sbSQL.toString());
        } catch (Exception e) {
            c = null;
        }

        return c;
    }

    @Override
    public boolean repair() {
        boolean isSuccess = false;

        try {

            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("CREATE TABLE IF NOT EXISTS ");
            sbSQL.append(getTableType());
            sbSQL.append("Folder (");
            sbSQL.append("folder_id integer PRIMARY KEY AUTOINCREMENT,");
            sbSQL.append("folder_title text NOT NULL,");
            sbSQL.append("folder_rcnt integer NOT NULL,");
            sbSQL.append("folder_tcnt integer NOT NULL,");
            sbSQL.append("folder_expand integer NOT NULL,");
            sbSQL.append("folder_parentid integer NOT NULL,");
            sbSQL.append("folder_type integer NOT NULL)");
            execSQL(sbSQL);

            createIndex("Folder", "folder_id");
            createIndex("Folder", "folder_parentid");

            sbSQL.setLength(0);
            sbSQL.append("CREATE TABLE IF NOT EXISTS ");
            sbSQL.append(getTableType());
            sbSQL.append("Channel (");
            sbSQL.append("channel_id integer PRIMARY KEY AUTOINCREMENT,");
            sbSQL.append("channel_title text NOT NULL,");
            sbSQL.append("channel_rcnt integer NOT NULL,");
            sbSQL.append("channel_tcnt integer NOT NULL,");
            sbSQL.append("channel_xmlURL text NOT NULL,");
            sbSQL.append("channel_htmlURL text,");
            sbSQL.append("channel_pubDate integer,");
            sbSQL.append("channel_lastUpdateTime integer,");
            sbSQL.append("channel_lastPNewsTime integer,");
            sbSQL.append("channel_parentid integer NOT NULL,");
            sbSQL.append("channel_setUtime integer,");
            sbSQL.append("channel_desc text,");
            sbSQL.append("channel_kind ingeter NOT NULL,");
            sbSQL.append("channel_filepath text,");
            sbSQL.append("channel_source_id integer,");
            sbSQL.append("channel_iTunesAuthor text,");
            sbSQL.append("channel_iTunesImage text,");
            sbSQL.append("channel_iTunesSubtitle text,");
            sbSQL.append("channel_iTunesSummary text,");
            sbSQL.append("channel_click integer DEFAULT 0)");
            execSQL(sbSQL);

            createIndex("Channel", "channel_id");
            createIndex("Channel", "channel_title");
            createIndex("Channel", "channel_parentid");
            createIndex("Channel", "channel_xmlURL");
            createIndex("Channel", "channel_lastUpdateTime");
            createIndex("Channel", "channel_click");

            sbSQL.setLength(0);
            sbSQL.append("CREATE TABLE IF NOT EXISTS ");
            sbSQL.append(getTableType());
            sbSQL.append("News (");
            sbSQL.append("news_id integer PRIMARY KEY AUTOINCREMENT,");
            sbSQL.append("news_title text,");
            sbSQL.append("news_htmlURL text NOT NULL,");
            sbSQL.append("news_lastUpdateTime integer,");
            sbSQL.append("news_createTime integer NOT NULL,");
            sbSQL.append("news_desc text,");
            sbSQL.append("news_channelid integer NOT NULL,");
            sbSQL.append("news_isRead integer NOT NULL,");
            sbSQL.append("news_isPreload integer NOT NULL,");
            sbSQL.append("news_guid text,");
            sbSQL.append("news_author text,");
            sbSQL.append("news_subject text,");
            sbSQL.append("news_comments_cnt integer,");
            sbSQL.append("news_comments_link text,");
            sbSQL.append("news_click integer DEFAULT 0)");
            execSQL(sbSQL);

            createIndex("News", "news_id");
            createIndex("News", "news_channelid");
            createIndex("News", "news_createTime");
            createIndex("News", "news_lastUpdateTime");
            createIndex("News", "news_htmlURL");
            createIndex("News", "news_guid");
            createIndex("News", "news_title");
            createIndex("News", "news_isRead");
            createIndex("News", "news_click");
            // This unique index over channel, title and link is what makes the INSERT OR FAIL in
            // insertNews reject a repeated item. Two items in one channel may still share a title
            // when their links differ.
            createIndex("News", "unique", new String[]{"news_channelid",
                    "news_title", "news_htmlURL"}, true);

            sbSQL.setLength(0);
            sbSQL.append("CREATE TABLE IF NOT EXISTS DBVersion(");
            sbSQL.append("version integer PRIMARY KEY)");
            execSQL(sbSQL);

            sbSQL.setLength(0);
            sbSQL.append("CREATE TABLE IF NOT EXISTS ");
            sbSQL.append(getTableType());
            sbSQL.append("TagMapping(");
            sbSQL.append("id integer PRIMARY KEY AUTOINCREMENT,");
            sbSQL.append("folder_id integer NOT NULL,");
            sbSQL.append("channel_id integer NOT NULL)");
            execSQL(sbSQL);
            // Each pair of folder and channel can be mapped only once.
            createIndex("TagMapping", "unique",
                    new String[]{"folder_id", "channel_id"}, true);

            int count;
            Cursor c = query("SELECT COUNT(*) FROM " + getTableType()
                    + "Folder");
            // The root folder is added only to an empty folder table, with parent id 0 and
            // folder_expand 1; a folder table that already has rows is left as is.
            if (c != null) {
                c.moveToFirst();
                count = c.getInt(0);
                if (count == 0) {
                    sbSQL.setLength(0);
                    sbSQL.append("INSERT INTO ");
                    sbSQL.append(getTableType());
                    sbSQL.append("Folder");
                    sbSQL.append("(folder_title, folder_rcnt, folder_tcnt, ");
                    sbSQL.append("folder_expand, folder_parentid, folder_type)");
                    sbSQL.append("VALUES ('root', 0, 0, 1, 0, 0)");
                    execSQL(sbSQL);
                }
                c.close();
            }

            // DBVersion gets DATABASE_VERSION only when it holds no row; an existing version row
            // is never changed here.
            c = query("SELECT COUNT(*) FROM DBVersion");
            if (c != null) {
                c.moveToFirst();
                count = c.getInt(0);
                if (count == 0) {
                    sbSQL.setLength(0);
                    sbSQL.append("INSERT INTO DBVersion(version)");
                    sbSQL.append(" VALUES (");
                    sbSQL.append(DATABASE_VERSION);
                    sbSQL.append(")");
                    execSQL(sbSQL);
                }
                c.close();
            }

            isSuccess = true;
        } catch (SQLException e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public ArrayList<Integer> searchNews(String str, RssChannel channel) {
        ArrayList<Integer> resultList = null;
        StringTokenizer st;
        String keyword;
        Cursor c;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("SELECT ");
            sbSQL.append("news_id");
            sbSQL.append(" FROM ");
            sbSQL.append(getTableType());
            sbSQL.append("News WHERE (");
            // StringTokenizer skips empty tokens, so "a;;b" yields only the keywords "a" and "b".
            st = new StringTokenizer(str, ";");
            int count = 0;
            while (st.hasMoreElements()) {
                keyword = (String) st.nextElement();
                if (count != 0) {
                    sbSQL.append(" OR ");
                }
                sbSQL.append("news_title");
                sbSQL.append(" like '%");
                sbSQL.append("!");
                sbSQL.append(DBUtil.checkPercentageChar(DBUtil
                        .convertQuote(keyword)));
                sbSQL.append("%' ESCAPE '");
                sbSQL.append("!");
                sbSQL.append("'");
                sbSQL.append(" OR ");
                sbSQL.append("news_desc");
                sbSQL.append(" like '%");
                sbSQL.append("!");
                sbSQL.append(DBUtil.checkPercentageChar(DBUtil
                        .convertQuote(keyword)));
                sbSQL.append("%' ESCAPE '");
                sbSQL.append("!");
                sbSQL.append("'");
                count++;
            }

            sbSQL.append(")");
            if (channel != null && channel.size() > 0) {
                sbSQL.append(" AND (");
                sbSQL.append("news_id");
                sbSQL.append(" IN (");
                RssNews news;
                count = 0;
                for (int i = 0; i < channel.size(); i++) {
                    news = channel.get(i);
                    if (news.getIsNew()) {
                        if (count != 0) {
                            sbSQL.append(",");
                        }
                        sbSQL.append(news.getId());
                        count++;
                    }
                }

                // When no item is marked new, "IN (0)" keeps the SQL valid. AUTOINCREMENT ids
                // start at 1, so this matches no row and the result is null.
                if (count == 0) {
                    sbSQL.append("0");
                }
                sbSQL.append("))");
            }

            c = query(sbSQL);
            if (c != null && c.getCount() > 0) {
                resultList = new ArrayList<Integer>();
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    resultList.add(c.getInt(0));
                    c.moveToNext();
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }

        return resultList;
    }

    @Override
    protected ArrayList<RssNews> toArrayList(Cursor c) {
        ArrayList<RssNews> newsList = new ArrayList<RssNews>();
        RssNews news;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                news = new RssNews();
                news.setId(c.getInt(c.getColumnIndex("news_id")));
                news.setTitle(c.getString(c.getColumnIndex("news_title")));
                news.setDesc(c.getString(c.getColumnIndex("news_desc")));
                news.setLastUpdateTime(c.getInt(c
                        .getColumnIndex("news_lastUpdateTime")));
                news.setIsRead((c.getInt(c.getColumnIndex("news_isRead")) == 1));
                news.setIsPreload((c.getInt(c
                        .getColumnIndex("news_isPreload")) == 1));
                news.setHtmlURL(c.getString(c.getColumnIndex("news_htmlURL")));
                news.setChannelId(c.getInt(c
                        .getColumnIndex("news_channelid")));
                news.setType(RssType.RT_RSS_NEWS);
                newsList.add(news);
                c.moveToNext();
            }
        }

        return newsList;
    }

    @Override
    public boolean update(RssNews news) {
        boolean isSuccess = false;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("UPDATE ");
            sbSQL.append(getTableType());
            sbSQL.append("News SET ");
            sbSQL.append("news_isRead");
            sbSQL.append("=");
            sbSQL.append((news.getIsRead() ? 1 : 0));
            sbSQL.append(", ");
            sbSQL.append("news_isPreload");
            sbSQL.append("=");
            sbSQL.append((news.getIsPreload() ? 1 : 0));
            sbSQL.append(" WHERE ");
            sbSQL.append("news_id");
            sbSQL.append("=");
            sbSQL.append(news.getId());

            execSQL(sbSQL);
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Replaces the user name and password of the record with authInfo's id, leaving tag and type
     * as they are. Null fields throw at getBytes and give false.
     */
    public boolean updateAuthInfo(AuthInfo authInfo) {
        boolean isSuccess = false;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("UPDATE ");
            sbSQL.append(getTableType());
            sbSQL.append("AuthInfo SET ");
            sbSQL.append("auth_zen");
            sbSQL.append("=?");
            sbSQL.append(",");
            sbSQL.append("auth_koulin");
            sbSQL.append("=?");
            sbSQL.append(" WHERE ");
            sbSQL.append("auth_id");
            sbSQL.append("=");
            sbSQL.append(authInfo.getId());

            execSQL(sbSQL, new Object[]{authInfo.getUsername().getBytes(),
                    authInfo.getPassword().getBytes()});
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public boolean updateNewsPreloadStatus(int newsId, boolean isPreload) {
        boolean isSuccess = false;

        try {
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("UPDATE ");
            sbSQL.append(getTableType());
            sbSQL.append("News SET ");
            sbSQL.append("news_isPreload");
            sbSQL.append("=");
            sbSQL.append((isPreload ? 1 : 0));
            sbSQL.append(" WHERE");
            sbSQL.append(" news_id");
            sbSQL.append("=");
            sbSQL.append(newsId);

            execSQL(sbSQL);
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    @Override
    public boolean updateNewsReadStatus(int newsId, int channelId,
                                        boolean isRead) {
        boolean isSuccess = false;

        try {
            // The old flag has to be read before the UPDATE below overwrites it, or the difference
            // would always be 0. Marking an unread item read gives 1 - 0 = +1, marking it read
            // again gives 1 - 1 = 0, and marking a read item unread gives 0 - 1 = -1.
            int readDelta = (isRead ? 1 : 0) - isNewsRead(newsId);
            StringBuffer sbSQL = new StringBuffer();
            sbSQL.append("UPDATE ");
            sbSQL.append(getTableType());
            sbSQL.append("News SET ");
            sbSQL.append("news_isRead");
            sbSQL.append("=");
            sbSQL.append((isRead ? 1 : 0));
            sbSQL.append(" WHERE ");
            sbSQL.append("news_id");
            sbSQL.append("=");
            sbSQL.append(newsId);
            execSQL(sbSQL);

            sbSQL.setLength(0);
            sbSQL.append("UPDATE ");
            sbSQL.append(getTableType());
            sbSQL.append("Channel ");
            sbSQL.append("SET ");
            sbSQL.append("channel_rcnt");
            sbSQL.append("=");
            sbSQL.append("channel_rcnt");
            sbSQL.append("+");
            sbSQL.append(readDelta);
            sbSQL.append(" WHERE ");
            sbSQL.append("channel_id");
            sbSQL.append("=");
            sbSQL.append(channelId);
            // channel_rcnt changes by the difference between isRead and the flag the row held
            // before.
            execSQL(sbSQL);

            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
        }

        return isSuccess;
    }
}
