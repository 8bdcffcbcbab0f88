/*
 * Keeps a capped history of search texts with how often each was searched, stored in its own
 * search.db. addAndUpdateSearchText() is the main entry point. It looks a text up, then either
 * raises its count, inserts it, or (at the cap) evicts the least-used entry before inserting.
 * repair() builds the table, two indexes and a DBVersion row on first creation.
 */
package com.talvetra.library.database.datadb;

import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;

public class SearchTextDB extends BaseDB {
	private String mSearchTableName;
	/**
	 * Once this many texts are stored, adding a new one first evicts an entry.
	 */
	private static final int MAX_TEXT_LIMIT = 20;

	/**
	 * Sets the directory and file that open() creates or opens.
	 */
	public SearchTextDB() {
		mSearchTableName = "SearchTexts";
		this.DATABASE_VERSION = 1;
		mDBPath = "./sdcard/talveTra/talveTra2/userdata/";
		mDBFilePath = mDBPath + "search.db";
		mIndexPrefix = "search";
	}

	/**
	 * Always false, so any doDBUpgrade() pass ends in a rollback. With version 1 and a stored
	 * version of 1 the loop never runs anyway.
	 */
	@Override
	protected boolean DBUpgrade(int version) {
		return false;
	}

	/**
	 * isTextExists() returns the stored count, not an id, so a non-zero value means the text is
	 * present. For example, count 3 is raised to 4 and 4 is returned. An insert returns 1 and a
	 * failure -1. If the eviction delete fails, nothing is inserted and 0 is returned.
	 */
	public int addAndUpdateSearchText(String searchText) {
		int lastIndex = isTextExists(searchText);
		int result = lastIndex;
		if (lastIndex != 0) {
			// Update search count
			result = updateTextCount(searchText, lastIndex);
		} else if (queryTextCount() >= MAX_TEXT_LIMIT) {
			// Delete last one and add to DB
			if (deleteText(getLastTextId())) {
				result = addNewText(searchText);
			}
		} else {
			result = addNewText(searchText);
		}
		return result;
	}

	/**
	 * New texts start with a count of 1. Returns 1 on success and -1 on any exception.
	 */
	public int addNewText(String searchText) {
		int result = -1;
		String sql = "INSERT INTO " + mSearchTableName
				+ "(search_text,search_count) VALUES(?,?)";
		Object[] args = new Object[] { searchText, 1 };
		try {
			execSQL(sql, args);
			result = 1;
		} catch (Exception e) {
		}
		return result;
	}

	public boolean deleteText(int textId) {
		boolean result = false;
		String sql = "DELETE FROM " + mSearchTableName + " WHERE _id=" + textId;
		try {
			execSQL(sql);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Picks the least-searched entry, breaking ties by the lowest _id. Returns 0 for an empty
	 * table.
	 */
	public int getLastTextId() {
		String sql = "SELECT _id FROM " + mSearchTableName
				+ " ORDER BY search_count ASC, _id ASC LIMIT 1";
		Cursor cursor = query(sql);
		int result = 0;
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
	 * Returns 0 when absent. Stored counts start at 1 and are NOT NULL, so a present text never
	 * reads as 0.
	 */
	public int isTextExists(String searchText) {
		String sql = "SELECT search_count FROM " + mSearchTableName
				+ " WHERE search_text=? LIMIT 1";
		Cursor cursor = query(sql, new String[] { String.valueOf(searchText) });
		int result = 0;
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
	 * Returns null rather than an empty array when there are no texts. The most-searched texts
	 * come first.
	 */
	public String[] loadSearchTexts() {
		String sql = "SELECT search_text FROM " + mSearchTableName + " ORDER BY search_count DESC";
		Cursor cursor = query(sql);
		String[] results = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			ArrayList<String> textList = new ArrayList<String>();
			while (!cursor.isAfterLast()) {
				textList.add(cursor.getString(0));
				cursor.moveToNext();
			}
			results = textList.toArray(new String[0]);
		}
		if (cursor != null) {
			cursor.close();
		}
		return results;
	}
	
	public int queryTextCount() {
		String sql = "SELECT COUNT(*) FROM " + mSearchTableName;
		Cursor cursor = query(sql);
		int result = 0;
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
	 * Every step uses IF NOT EXISTS, and the version row is inserted only when DBVersion is empty,
	 * so repeated calls do not duplicate anything. An SQLException gives false.
	 */
	@Override
	public boolean repair() {
		boolean result = false;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("CREATE TABLE IF NOT EXISTS ").append(mSearchTableName).append(" (")
			.append("_id integer PRIMARY KEY AUTOINCREMENT,")
			.append("search_text text NOT NULL,")
			.append("search_count integer NOT NULL)");
			execSQL(sb);
			
			sb.setLength(0);
			sb.append("CREATE INDEX IF NOT EXISTS idx_").append(mIndexPrefix).append("_search_text ON ")
			.append(mSearchTableName).append("(search_text)");
			execSQL(sb);

			sb.setLength(0);
			sb.append("CREATE INDEX IF NOT EXISTS idx_").append(mIndexPrefix).append("_search_count ON ")
			.append(mSearchTableName).append("(search_count)");
			execSQL(sb);

			sb.setLength(0);
			sb.append("CREATE TABLE IF NOT EXISTS DBVersion(version integer PRIMARY KEY)");
			execSQL(sb);

			Cursor cursor = query("SELECT COUNT(*) FROM DBVersion");
			cursor.moveToFirst();

			int count = cursor.getInt(0);
			if (count == 0) {
				sb.setLength(0);
				sb.append("INSERT INTO DBVersion(version) VALUES (").append(this.DATABASE_VERSION).append(")");
				execSQL(sb);
			}

			if (cursor != null) {
				cursor.close();
			}

			result = true;
		} catch (SQLException e) {
			result = false;
		}
		return result;
	}

	/**
	 * lastIndex is the current count, and the stored value becomes count + 1. Every row holding
	 * this exact text is updated, and -1 signals failure.
	 */
	public int updateTextCount(String searchText, int lastIndex) {
		int result = -1;
		lastIndex++;
		try {
			execSQL("UPDATE " + mSearchTableName + " SET search_count=" + lastIndex
					+ " WHERE search_text=?", new Object[] { String.valueOf(searchText) });
			result = lastIndex;
		} catch (Exception e) {
		}
		return result;
	}
}
