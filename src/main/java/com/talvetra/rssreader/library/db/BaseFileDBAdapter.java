package com.talvetra.rssreader.library.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.RssNewsFile;

import java.io.File;
import java.util.ArrayList;

/**
 * DBアクセス基底クラス
 */
public abstract class BaseFileDBAdapter {

    private SQLiteDatabase mDB;

    /**
     * トランザクション開始
     */
    public boolean begin() {

        boolean b = false;

        try {
            mDB.beginTransaction();
            b = true;
        } catch (Exception e) {
            ;
        }
        return b;
    }

    /**
     * 記事に関連するファイル情報を記事IDで全削除(指定されたニュースIDのみ削除)
     */
    public abstract boolean clearNewsFiles(ArrayList<Integer> idArray);

    /**
     * DBを閉じる
     */
    public void close() {

        if (mDB != null && mDB.isOpen()) {
            mDB.close();
        }
    }

    /**
     * コミット
     */
    public boolean commit() {

        boolean b = false;

        try {
            mDB.setTransactionSuccessful();
            mDB.endTransaction();
            b = true;
        } catch (Exception e) {
            ;
        }
        return b;
    }

    /**
     * 報知削除
     */
    public abstract boolean deleteNewsFile(long id);

    /**
     * 記事ファイル削除
     */
    public abstract boolean deleteNewsFile(ArrayList<Integer> id);

    /**
     * SQLを実行
     * 
     * @param sql 発行するSQL
     * @throws SQLException
     */
    public void execSQL(String sql)
            throws SQLException {
        mDB.execSQL(sql);
    }

    /**
     * SQLを実行
     * 
     * @param sql 発行するSQL
     * @param bindArgs バインド引数
     * @throws SQLException
     */
    public void execSQL(String sql, Object bindArgs[])
            throws SQLException {
        mDB.execSQL(sql, bindArgs);
    }

    /**
     * SQLを実行
     * 
     * @param sql 発行するSQL
     * @throws SQLException
     */
    public void execSQL(StringBuffer sql)
            throws SQLException {
        mDB.execSQL(sql.toString());
    }

    /**
     * SQLを実行
     * 
     * @param sql 発行するSQL
     * @param bindArgs バインド引数
     * @throws SQLException
     */
    public void execSQL(StringBuffer sql, Object bindArgs[])
            throws SQLException {
        mDB.execSQL(sql.toString(), bindArgs);
    }

    /**
     * DBオブジェクトを取得
     * 
     * @return DBオブジェクト null 未オープン
     */
    public SQLiteDatabase getDatabase() {
        return mDB;
    }

    /**
     * DB名を取得 実装クラス毎に定義する
     * 
     * @return DB名
     */
    public abstract String getName();

    /**
     * ニュースファイルを取得
     * 
     * @return RssNewsFileオブジェクト null 失敗
     */
    public abstract RssNewsFile getNewsFile(long id);

    /**
     * DBファイル保存パスを取得
     * 
     * @return DBパス
     */
    public abstract String getPath();

    /**
     * 報知登録
     */
    public abstract boolean insertNewsFile(RssNews news);

    /**
     * DBがオープンしているかを取得
     * 
     * @return true オープン false 未オープン
     */
    public boolean isOpen() {
        return mDB != null && mDB.isOpen();
    }

    /**
     * DBをオープン
     * 
     * @return true 成功 false 失敗
     */
    public boolean open() {

        boolean b = false;

        if (mDB != null && (mDB == null || mDB.isOpen())) {
            b = true;
        } else {
            try {
                File file = new File(getPath() + getName());
                if (file.exists()) {
                    mDB = SQLiteDatabase.openOrCreateDatabase(file, null);
                } else {
                    new File(getPath()).mkdirs();
                    mDB = SQLiteDatabase.openOrCreateDatabase(file, null);
                    repair();
                }
                b = true;
            } catch (Exception e) {
                ;
            }
        }
        return b;
    }

    /**
     * SQLを問い合わせ
     * 
     * @param sql SQL
     * @return sql実行結果
     * @throws SQLException
     */
    public Cursor query(String sql)
            throws SQLException {
        return mDB.rawQuery(sql, null);
    }

    /**
     * SQLを問い合わせ
     * 
     * @param sql SQL
     * @return sql実行結果
     * @throws SQLException
     */
    public Cursor query(StringBuffer sql)
            throws SQLException {
        return mDB.rawQuery(sql.toString(), null);
    }

    /**
     * db使わなかった領域のデフラグ
     */
    public void reorganize() {
        try {
            // db使わなかった領域のデフラグ
            execSQL("VACUUM");
        } catch (Exception e) {
            ;
        }

    }

    /**
     * テーブル構造を整備
     * 
     * @return true 成功 false 失敗
     */
    public abstract boolean repair();

}
