/*
 * Reads and writes two tables: a folder table of titled folders, and a tag table that maps
 * folder_id to channel_id. Each method builds its SQL with String.format around the table names in
 * mTagTableName and mFolderTableName. Subclasses must set those names before any call, because the
 * empty defaults leave the table name blank in every statement. Most methods catch their own
 * exceptions and report failure as false, -1 or null, so callers see a failed statement only
 * through that return value.
 */
package com.talvetra.library.database.datadb;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.db.DBUtil;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;
import java.util.List;

/*
 * DB layer for schema "TAG"
 * This class will define the access action to db table for TAG.
 */

public abstract class TagDB extends BaseDB {

	/**
	 * Names the mapping table used by the add, clear and query methods. Each row pairs one
	 * folder_id with one channel_id.
	 */
	protected String mTagTableName = "";
	protected String mFolderTableName = "";

	protected int mType = RssType.RT_UNKNOWN;

	/**
	 * Inserts one mapping row per channel in the folder. It returns true if at least one insert
	 * did not throw. A null folder or one with no channels returns false before any SQL runs.
	 */
	public boolean addTagMappings(RssFolder folder) {
		boolean result = false;

		if (folder == null || folder.getChannelCount() <= 0) {
			return result;
		}

		String strSQL = new String();
		for (int i = 0; i < folder.getChannelCount(); i++) {
			try {
				strSQL = String.format(
						"INSERT OR IGNORE INTO %s (%s, %s) VALUES (?, ?)",
						mTagTableName, "folder_id",
						"channel_id");

				// Both ids are bound as parameters. Rows rejected by a table constraint are
				// skipped without error because of INSERT OR IGNORE.
				execSQL(strSQL, new Object[] { folder.getId(),
						folder.getChannelByIndex(i).getId() });

				// Once set, result stays true. For example, with three channels where only the
				// second insert throws, the swallowed exception leaves result true.
				result = true;
			} catch (Exception ex) {
			}
		}

		return result;
	}

	/**
	 * Removes every mapping of this folder. A null folder throws a NullPointerException inside the
	 * try, which is caught, so the method returns false.
	 */
	public boolean clearTagMappingByFolder(RssFolder folder) {
		boolean result = false;
		String strSQL = null;

		try {
			strSQL = String.format("DELETE FROM %s WHERE %s=%d", mTagTableName, "folder_id", folder.getId());
			execSQL(strSQL);
			result = true;
		} catch (SQLException ex) {

		} catch (Exception ex) {

		}

		return result;
	}

	/**
	 * Deletes only the folder row. Mappings in the tag table stay until clearTagMappingByFolder is
	 * called for the same folder.
	 */
	public boolean deleteFolder(RssFolder folder) {
		boolean result = false;
		String strSQL = null;

		try {
			strSQL = String.format("DELETE FROM %s WHERE %s=%d", mFolderTableName, "folder_id", folder.getId());
			execSQL(strSQL);
			result = true;
		} catch (SQLException ex) {

		} catch (Exception ex) {

		}

		return result;
	}

	/**
	 * Quotes in the title are passed through DBUtil.convertQuote before the title is placed in
	 * single quotes. The id is returned only when exactly one row matches. No match or two folders
	 * with the same title both give -1.
	 */
	public int getFolderId(String strFolderName) {
		int result = -1;
		String strSQL = null;
		Cursor cursor = null;

		try {
			strSQL = String.format("SELECT %s FROM %s WHERE %s='%s'", "folder_id", mFolderTableName, "folder_title",
					DBUtil.convertQuote(strFolderName));
			cursor = query(strSQL);

			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				result = cursor.getInt(0);
			}

			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		} catch (SQLException ex) {

		} catch (Exception ex) {

		}

		return result;
	}

	public boolean insertFolder(RssFolder folder) {
		boolean result = false;
		String strSQL = null;
		Cursor cursor = null;

		try {
			strSQL = String
					.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s) VALUES (?,?,?,?,?,?)",
							mFolderTableName, "folder_title",
							"folder_rcnt", "folder_tcnt",
							"folder_expand", "folder_parentid", "folder_type");
			// Values follow the column order: rcnt 0, tcnt 0, expand 0, parentid 1, type 1.
			execSQL(strSQL, new Object[] { folder.getTitle(), 0, 0, 0, 1, 1 });

			// The largest folder_id is taken as the id of the row just inserted and written back
			// into the folder.
			strSQL = String.format("SELECT MAX(%s) FROM %s",
					"folder_id", mFolderTableName);
			cursor = query(strSQL);

			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				folder.setId(cursor.getInt(0));
				result = true;
			}

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

		} catch (Exception ex) {

		}

		return result;
	}

	/**
	 * Matches by title and copies the first row's id into the folder as a side effect. That id is
	 * copied even when it is not positive. The method returns true only for an id above zero.
	 */
	public boolean isFolderExist(RssFolder folder) {
		boolean result = false;
		String strSQL = null;
		Cursor cursor = null;

		try {
			strSQL = String.format("SELECT %s FROM %s WHERE %s='%s'", "folder_id", mFolderTableName, "folder_title",
					DBUtil.convertQuote(folder.getTitle()));
			cursor = query(strSQL);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				folder.setId(cursor.getInt(0));

				if (folder.getId() > 0) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} catch (Exception ex) {

		}

		return result;
	}

	/**
	 * Appends one RssFolder per row to folderAll without clearing it first. Each new folder gets
	 * only its id and title.
	 */
	public boolean loadFolder(RssFolder folderAll, boolean excludeFirstFolder) {
		boolean result = false;
		String strSQL = null;
		Cursor cursor = null;

		try {
			strSQL = String.format("SELECT * FROM %s", mFolderTableName);

			if (excludeFirstFolder) {
				// The leading space keeps the WHERE clause separate from the table name. This
				// drops the folder whose id is 1.
				strSQL += " WHERE folder_id <> 1";
			}

			cursor = query(strSQL);

			if (cursor != null && cursor.getCount() > 0) {
				result = true;
				cursor.moveToFirst();
				while(cursor.isAfterLast() == false){
					RssFolder folder = new RssFolder();

					folder.setId(cursor.getInt(cursor.getColumnIndex("folder_id")));
					folder.setTitle(cursor.getString(cursor.getColumnIndex("folder_title")));

					folderAll.addItem(folder);

					cursor.moveToNext();
				}
			} else {
				result = false;
			}

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

		} catch (Exception ex) {

		}

		return result;
	}

	/**
	 * Only SQLException is caught here. A null folder or list therefore throws out of this method
	 * instead of returning false.
	 */
	@Deprecated
	public boolean loadTagMapping(List<Integer> listChannelIds,
			RssFolder folder) {
		boolean result = false;

		try {
			String strSQL = String.format("SELECT %s FROM %s WHERE %s=%d",
					"channel_id", mTagTableName, "folder_id",
					folder.getId());
			Cursor cursor = query(strSQL);

			if (cursor != null && cursor.getCount() > 0) {
				result = true;

				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					listChannelIds.add(cursor.getInt(0));

					cursor.moveToNext();
				}

				result = true;
			} else {
				result = false;
			}

			if (cursor != null) {
				cursor.close();

				cursor = null;
			}
		} catch (SQLException ex) {

		}

		return result;
	}

	/*
	 * Query the ids of the channels mapped to the folder.
	 */
	public List<Integer> queryChannelByFolder(RssFolder folder){
		// Returns null, not an empty list, when the folder has no mappings. There is no try block,
		// so exceptions from query reach the caller.
		List<Integer> listChannelIds = null;
		
		String strSQL = String.format("SELECT %s FROM %s WHERE %s=%d", "channel_id", mTagTableName, "folder_id", folder.getId() );
		Cursor cursor = query(strSQL);
		
		if(cursor != null && cursor.getCount() > 0){
			listChannelIds = new ArrayList<Integer>();
			
			cursor.moveToFirst();
			while(cursor.isAfterLast() == false){
				listChannelIds.add(cursor.getInt(cursor.getColumnIndex("channel_id")));
				
				cursor.moveToNext();
			}
		}
		
		if(cursor != null){
			cursor.close();
			cursor = null;
		}
		
		return listChannelIds;
	}
	
	/**
	 * Query all the tags for specified rss channel, with single sql operation.
	 */
	public ArrayList<Integer> queryTagByChannel(RssChannel rssChannel){
		// This list collects folder ids for the channel. It stays null when
		// there are no rows or when an error occurs.
		ArrayList<Integer> alTagIds = null;
		String strSQL = null;
		Cursor cursor = null;
		
		try{
			// This is the reverse lookup of queryChannelByFolder. For example, a channel 7 mapped
			// to folders 2 and 5 yields [2, 5], with the order left to the database since there is
			// no ORDER BY.
			strSQL = String.format("SELECT %s FROM %s WHERE %s=%d", "folder_id", mTagTableName, "channel_id", rssChannel.getId());
			cursor = query(strSQL);
			
			if(cursor != null && cursor.getCount() > 0){
				alTagIds = new ArrayList<Integer>(); 
				
				cursor.moveToFirst();
				while(cursor.isAfterLast() == false){
					alTagIds.add(cursor.getInt(0));
					
					cursor.moveToNext();
				}
			}
			
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
			
		}catch(Exception ex){
			
		}
		
		return alTagIds;
	}

	public boolean updateFolder(RssFolder folder) {
		boolean result = false;
		String strSQL = null;

		try {
			// Changes only the title; the title is bound as a parameter and the id is formatted
			// in. True means execSQL did not throw, not that a row changed.
			strSQL = String.format("UPDATE %s SET %s=? WHERE %s=%d",
					mFolderTableName, "folder_title",
					"folder_id", folder.getId());
			execSQL(strSQL, new Object[] { folder.getTitle() });

			result = true;
		} catch (Exception ex) {

		}

		return result;
	}
}
