/*
 * Provides a shared base for SQLite-backed stores built on an Android SQLiteDatabase held in mDB.
 * Subclasses set the version, directory, file path and index prefix, and they supply repair() to
 * build the schema and DBUpgrade() for each version step. open() must run before any other call,
 * because the exec, query and transaction helpers all use mDB directly. doDBUpgrade() reads the
 * stored version from the DBVersion table, runs the upgrade steps inside one BEGIN/COMMIT, and
 * then writes the new version.
 */
package com.talvetra.library.database.datadb;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public abstract class BaseDB {
	/**
	 * Null until open() succeeds, and every SQL helper below dereferences it.
	 */
	protected SQLiteDatabase mDB;
	/**
	 * Target schema version, which subclasses set. doDBUpgrade() steps from the stored version up
	 * to this value.
	 */
	protected int DATABASE_VERSION;
	protected String mDBPath = "";
	protected String mDBFilePath = "";
	protected String mIndexPrefix;

	public static int BATCH_SIZE = 50;

	public void adjustDBCache(int cacheSize) {
		execSQL("PRAGMA default_cache_size=" + cacheSize);
	}

	public void begin() {
		mDB.execSQL("BEGIN");
	}

	public void close() {
		// Close the database
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
		}
	}

	public void commit() {
		mDB.execSQL("COMMIT");
	}

	protected void createIndex(String tableName, String fieldName) {
		createIndex(tableName, fieldName, false);
	}

	/**
	 * With isUnique false the text reads "CREATE  INDEX IF NOT EXISTS idx_<prefix>_<field> ON
	 * <table>(<field>)". For example, prefix "search" and field "search_text" give
	 * idx_search_search_text. IF NOT EXISTS makes repeated calls harmless.
	 */
	protected void createIndex(String tableName, String fieldName,
			boolean isUnique) {
		StringBuffer sql;
		sql = new StringBuffer();
		sql.append("CREATE ").append(isUnique ? "UNIQUE" : "")
				.append(" INDEX IF NOT EXISTS idx_").append(mIndexPrefix)
				.append("_").append(fieldName).append(" ON ")
				.append(tableName).append("(").append(fieldName)
				.append(")");
		execSQL(sql);
	}
	
	/**
	 * Builds a composite index named idx_<prefix>_<table>_<name>, lowercasing the table and index
	 * names. For example, fields {a,b} give "(a,b)", because a comma goes before every field
	 * except the first.
	 */
	protected void createIndex(String tableName, String indexName, String[] fieldNames, boolean isUnique) {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE ").append(isUnique ? "UNIQUE" : "")
		.append(" INDEX IF NOT EXISTS idx_").append(mIndexPrefix)
		.append("_").append(tableName.toLowerCase()).append("_").append(indexName.toLowerCase()).append(" ON ")
		.append(tableName).append("(");
		for (int i = 0; i < fieldNames.length; i++) {
			if (i != 0) {
				sql.append(",");
			}
			sql.append(fieldNames[i]);
		}
		sql.append(")");
		execSQL(sql);
	}
	
	/**
	 * Returns true at once if already open. A missing file has its directory created first, and
	 * repair() then builds the schema in the fresh file. An existing file is opened without
	 * repair().
	 */
	public boolean open() {
		if (mDB != null && mDB.isOpen()) {
			return true;
		}
		boolean opened = false;
		try {
			File f = new File(mDBFilePath);
			if (f.exists()) {
				mDB = SQLiteDatabase.openOrCreateDatabase(f, null);
			} else {
				File path = new File(mDBPath);
				path.mkdirs();
				mDB = SQLiteDatabase.openOrCreateDatabase(f, null);
				repair();
			}
			// The database counts as open even if adjusting the cache fails
			opened = true;
			adjustDBCache(5000);
		} catch (Exception e) {
		}
		return opened;
	}
	
	public boolean isOpen() {
		return mDB != null ? mDB.isOpen() : false;
	}

	protected abstract boolean DBUpgrade(int version);

	public SQLiteDatabase getDatabase() {
		return mDB;
	}

	/**
	 * Without a DBVersion row the stored version defaults to 1. For example, stored 2 and target 4
	 * run DBUpgrade(2) and DBUpgrade(3), and the first false result stops the loop. When stored
	 * equals target the loop never runs, upgradeFlag stays false, and the empty transaction is
	 * rolled back with no version write.
	 */
	public void doDBUpgrade() {
		boolean inTransaction = false;
		try {
			boolean hasVersion = false;
			int version = 1;
			Cursor versionCursor = query("SELECT version FROM DBVersion");
			if (versionCursor != null && versionCursor.getCount() != 0) {
				versionCursor.moveToFirst();
				version = versionCursor.getInt(0);
				hasVersion = true;
			}
			if (versionCursor != null) {
				versionCursor.close();
			}
			begin();
			inTransaction = true;
			boolean upgradeFlag = false;
			for (int i = version; i < DATABASE_VERSION; i++) {
				upgradeFlag = DBUpgrade(i);
				if (!upgradeFlag) {
					break;
				}
			}
			if (upgradeFlag) {
				StringBuffer versionSql = new StringBuffer();
				// Updates the existing row or inserts the first one, so the table keeps a single
				// version row.
				if (hasVersion) {
					versionSql.append("UPDATE DBVersion set version=")
							.append(DATABASE_VERSION);
				} else {
					versionSql.append("INSERT INTO DBVersion (version) VALUES (")
							.append(DATABASE_VERSION).append(")");
				}
				execSQL(versionSql);
				commit();
			} else {
				rollback();
			}
		} catch (Exception e) {
			if (inTransaction) {
				try {
					rollback();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public void execSQL(String sql) throws SQLException {
		mDB.execSQL(sql);
	}

	public void execSQL(StringBuffer sql) throws SQLException {
		mDB.execSQL(sql.toString());
	}

	public void execSQL(String sql, Object[] args) throws SQLException {
		mDB.execSQL(sql, args);
	}

	public void execSQL(StringBuffer sql, Object[] args) throws SQLException {
		mDB.execSQL(sql.toString(), args);
	}

	public Cursor query(String sql) throws SQLException {
		return mDB.rawQuery(sql, null);
	}

	public Cursor query(String sql, String[] selectionArgs) throws SQLException {
		return mDB.rawQuery(sql, selectionArgs);
	}

	public Cursor query(StringBuffer sql) throws SQLException {
		return mDB.rawQuery(sql.toString(), null);
	}

	public Cursor query(StringBuffer sql, String[] selectionArgs)
			throws SQLException {
		return mDB.rawQuery(sql.toString(), selectionArgs);
	}

	public void reorganize() throws Exception {
		execSQL("VACUUM");
	}

	public abstract boolean repair();

	public void rollback() {
		mDB.execSQL("ROLLBACK");
	}
}
