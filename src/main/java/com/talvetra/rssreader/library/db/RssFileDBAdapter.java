/*
 * Keeps each RSS news item's downloaded content as one row of the NewsFile table, keyed by news
 * id, in the database named by getName under the directory from getPath. repair creates the table
 * and index if they are absent, insertNewsFile writes a row, and getNewsFile reads it back.
 * clearNewsFiles deletes large id lists in batches inside transactions from the inherited begin
 * and commit, while deleteNewsFile sends every id in one statement.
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

public class RssFileDBAdapter extends BaseFileDBAdapter {
    private static final int DATABASE_VERSION = 1;


    /**
     * Each DELETE holds at most BaseDBAdapter.DELETE_BATCH_SIZE ids, and the transaction is
     * committed after every ten statements. With a batch size of 100 and 2,500 ids, 25 statements
     * run in three transactions of 10, 10 and 5. An empty list runs nothing. A failing batch is
     * caught and skipped, and the result is true in every case.
     */
    @Override
    public boolean clearNewsFiles(ArrayList<Integer> nids) {
        boolean result = false;
        StringBuffer sb1 = new StringBuffer();
        int queryCount = 0;
        int executed = 0;
        boolean needBegin = true;
        for (int i = 0; i < nids.size(); i++) {

            if (queryCount == 0) {
                sb1.setLength(0);
                sb1.append("DELETE FROM NewsFile WHERE news_id IN (");
            } else {
                sb1.append(",");
            }
            sb1.append(nids.get(i));

            queryCount++;
            // A statement is closed when it is full or at the last id, so the final partial batch
            // still runs.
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
                    // Setting needBegin here makes the next batch open a fresh transaction.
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
        // needBegin is false only while a transaction is open, which holds the statements run
        // since the last commit.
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
     * Builds a single IN list with no transaction and returns false only when execSQL throws
     * SQLException.
     */
    @Override
    public boolean deleteNewsFile(ArrayList<Integer> nids) {
        boolean result = false;
        try {
            StringBuffer sb1 = new StringBuffer();
            sb1.append("DELETE FROM NewsFile WHERE news_id IN (");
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
        return "RSSFile.db";
    }


    @Override
    public RssNewsFile getNewsFile(long nid) {
        RssNewsFile newsFile = null;
        try {
            StringBuffer sb1 = new StringBuffer();
            sb1.append("SELECT * FROM NewsFile WHERE news_id=").append(nid);
            Cursor cursor = query(sb1);
            // Returns null unless exactly one row matches.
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
        return RegData.getInstance().getPath(RssType.RT_RSS) + "/";
    }


    /**
     * Null or empty content is not stored and gives false. file_length is the String's character
     * count, while file_content holds getBytes() in the platform default charset, so the two
     * differ for multi-byte text; file_type is left unset.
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

                // insert returns -1 on failure, for example on a duplicate news_id.
                result = getDatabase().insert("NewsFile", null, cv) != -1;
            } catch (Exception e) {
            }
        }
        return result;
    }


    /**
     * IF NOT EXISTS lets repair run on an existing database without changing it; any exception
     * gives false.
     */
    @Override
    public boolean repair() {
        boolean result = false;

        try {
            StringBuffer sb = new StringBuffer();

            sb.append("CREATE TABLE IF NOT EXISTS NewsFile(").
                    append("news_id integer PRIMARY KEY AUTOINCREMENT,").
                    append("file_length integer NOT NULL,").
                    append("file_content text NOT NULL,").
                    append("file_type integer)");
            execSQL(sb);


            sb.setLength(0);
            sb.append("CREATE INDEX IF NOT EXISTS idx_newsfile_news_id ON NewsFile(news_id)");
            execSQL(sb);

            result = true;
        } catch (Exception e) {
        }
        return result;
    }
}
