/*
 * Holds the saved content of watch-list items in the WatchFile table, one row per news id, in the
 * database named by getName under the watch directory from getPath. Its methods follow
 * RssFileDBAdapter: repair creates the schema, insertNewsFile and getNewsFile write and read one
 * row, clearNewsFiles deletes in batched transactions, and deleteNewsFile deletes in one
 * statement. Here news_id is a plain primary key and file_content may be null.
 */
package com.talvetra.rssreader.library.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.RssNewsFile;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;

public class WatchFileDBAdapter extends BaseFileDBAdapter {
    private static final int DATABASE_VERSION = 1;

    /**
     * Ids are packed into DELETE statements of up to BaseDBAdapter.DELETE_BATCH_SIZE each,
     * committing after every ten. With a batch size of 50, 120 ids give statements of 50, 50 and
     * 20, all in one transaction committed at the end. Exceptions per batch are swallowed and true
     * is always returned.
     */
    @Override
    public boolean clearNewsFiles(ArrayList<Integer> nids) {
        boolean result = false;
        StringBuffer sb1 = new StringBuffer();
        int queryCount = 0;
        int executed = 0;
        boolean needBegin = true;
        for (int i = 0; i < nids.size(); i++) {

            // A zero count starts a new statement: the buffer is cleared and the prefix rewritten.
            if (queryCount == 0) {
                sb1.setLength(0);
                sb1.append("DELETE FROM WatchFile WHERE news_id IN (");
            } else {
                sb1.append(",");
            }
            sb1.append(nids.get(i));

            queryCount++;
            // The last id closes the statement even when it is not full.
            if ((queryCount == BaseDBAdapter.DELETE_BATCH_SIZE) || (i == (nids.size() - 1))) {
                try {
                    sb1.append(")");
                    // a transaction is opened before the first batch and after every commit
                    if (needBegin) {
                        needBegin = false;
                        begin();
                    }
                    execSQL(sb1);
                    executed++;
                    if (executed == 10) {
                        executed = 0;
                        needBegin = true;
                        commit();
                    }
                } catch (Exception e1) {
                }
                queryCount = 0;
            }
        }
        // Commits the transaction still open after the loop, if any.
        if (!needBegin) {
            commit();
        }
        result = true;
        return result;
    }


    @Override
    public boolean deleteNewsFile(long nid) {
        ArrayList<Integer> nids = new ArrayList<Integer>();
        nids.add((int) nid);
        return deleteNewsFile(nids);
    }


    /**
     * Every id goes in one IN list, run outside a transaction; only an SQLException makes the
     * result false.
     */
    @Override
    public boolean deleteNewsFile(ArrayList<Integer> nids) {
        boolean result = false;
        try {
            StringBuffer sb1 = new StringBuffer();
            sb1.append("DELETE FROM WatchFile WHERE news_id IN (");
            for (int i = 0; i < nids.size(); i++) {
                if (i != 0) {
                    sb1.append(",");
                }
                sb1.append(nids.get(i));
            }
            sb1.append(")");

            execSQL(sb1);
            result = true;
        } catch (SQLException e1) {
        }
        return result;
    }


    @Override
    public String getName() {
        return "WatchFile.db";
    }


    @Override
    public RssNewsFile getNewsFile(long nid) {
        RssNewsFile newsFile = null;
        try {
            StringBuffer sb1 = new StringBuffer();
            sb1.append("SELECT * FROM WatchFile WHERE news_id=").append(nid);
            Cursor cursor = query(sb1);
            // A row is used only when the count is exactly one; otherwise null is returned.
            if ((cursor != null) && (cursor.getCount() == 1)) {
                cursor.moveToFirst();

                newsFile = new RssNewsFile();
                newsFile.setContent(cursor.getBlob(cursor.getColumnIndex("file_content")));
                newsFile.setType(cursor.getString(cursor.getColumnIndex("file_type")));
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLException e1) {
        }
        return newsFile;

    }


    @Override
    public String getPath() {
        // The watch directory path is returned ending in a slash.
        return RegData.getInstance().getPath(RssType.RT_WATCH) + "/";
    }


    /**
     * Nothing is stored for null or empty content. The stored length counts characters, while the
     * blob holds default-charset bytes, so the two can differ.
     */
    @Override
    public boolean insertNewsFile(RssNews rssNews) {
        boolean result = false;

        if ((rssNews.getContent() != null) && (rssNews.getContent().length() != 0)) {

            try {
                ContentValues cv = new ContentValues();
                cv.put("news_id", rssNews.getId());
                cv.put("file_length", rssNews.getContent().length());
                cv.put("file_content", rssNews.getContent().getBytes());

                // A -1 row id from insert, such as on a repeated news_id, gives false.
                result = getDatabase().insert("WatchFile", null, cv) != -1;
            } catch (Exception e) {
            }
        }
        return result;
    }


    /**
     * Safe to repeat because both statements use IF NOT EXISTS; an exception gives false.
     */
    @Override
    public boolean repair() {
        boolean result = false;

        try {
            StringBuffer sb = new StringBuffer();

            sb.append("CREATE TABLE IF NOT EXISTS WatchFile(").
                    append("news_id integer PRIMARY KEY,").
                    append("file_length integer NOT NULL,").
                    append("file_content text,").
                    append("file_type integer)");
            execSQL(sb);


            sb.setLength(0);
            sb.append("CREATE INDEX IF NOT EXISTS idx_watchfile_news_id ON WatchFile(news_id)");
            execSQL(sb);

            result = true;
        } catch (Exception e) {
        }
        return result;
    }
}
