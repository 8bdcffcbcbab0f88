/*
 * Stores watch-type folders, channels and news items in SQLite tables, and keeps news item bodies
 * in a separate WatchFileDBAdapter. The constructor fills the table names, path and version that
 * the inherited query helpers and every SQL string here depend on. repair builds the schema and
 * DBUpgrade migrates it from an older version. Insert methods bind values as parameters and then
 * read back the largest id to set on the model object. Load methods build SELECT text and map
 * cursor columns onto RssChannel or RssNews. Most methods catch exceptions and return false
 * instead of throwing.
 */
package com.talvetra.library.database.datadb;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.db.DBUtil;
import com.talvetra.rssreader.library.db.WatchFileDBAdapter;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.RssNewsFile;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WatchDB extends ChannelDB {		
	
	protected String mFileDBFilePath;
	protected String mNewsFileTableName;	
	/**
	 * Opened in the constructor and closed in close(), so each instance holds it open for its
	 * whole life; item bodies are stored, read and deleted here by news id, apart from the item
	 * table rows.
	 */
	protected WatchFileDBAdapter mFileDB;
	
 /**
  * Must set every table name and prefix before any other method runs, because the SQL in this
  * class and its parent is assembled from these fields.
  */
 public WatchDB() {
 	mDBPath = "./sdcard/talveTra/talveTra2/RSS/";
		// The database file location is derived from mDBPath, so changing the directory also moves
		// the file.
		mDBFilePath = mDBPath + "Watch.db";			
		// repair writes this value into DBVersion when that table is empty, and DBUpgrade handles
		// databases still at version 1.
		DATABASE_VERSION = 2;		
		mType = RssType.RT_WATCH;
		mFolderTableName = "WatchFolder";
		mChannelTableName = "WatchChannel";
		mItemTableName = "WatchNews";
		mItemFieldPrefix = "news";
		mIndexPrefix = "watch";
		mTagTableName = "WatchTagMapping";
		mNewsFileTableName = "NewsFile";
		mFileDB = new WatchFileDBAdapter();
		mFileDB.open();
	}
    
    @Override
    public boolean DBUpgrade(int oldVersion){
    	
    	boolean retval = false;
    	StringBuffer sb = new StringBuffer();
    	try{
    		switch(oldVersion){
    		case 1:
    			//Add favorites field to channel table
        		sb.setLength(0);
        		sb.append("ALTER table ");
        		sb.append(mChannelTableName);
        		sb.append(" ADD channel_favorites integer");
        		this.execSQL(sb);
        		// loadAllChannels filters on channel_favorites=1 for folder id -2, which this
        		// index serves.
        		createIndex(mChannelTableName, "channel_favorites");
        		
        		break;
    		default:
    			break;
    		}    		 
    		retval = true;
    	}
    	catch(Exception e){
    		retval = false;
    	}
		
		return retval;
    }

// Functions for Channel Table

	@Override
	public boolean addChannel(RssChannel entry){
		boolean retval = false;
		try{
			StringBuffer sb = new StringBuffer();
			sb.append("INSERT INTO ");
			sb.append(mChannelTableName);
			sb.append(" (");
			sb.append("channel_title,");
			sb.append("channel_rcnt,");
			sb.append("channel_tcnt,");
			sb.append("channel_crtDate,");		
			sb.append("channel_parentid,");
			sb.append("channel_favorites");		
			
			sb.append(") VALUES (?,?,?,?,?,?)");
			// The title is bound as a parameter rather than concatenated, so quotes in it need no
			// escaping.
			this.execSQL(sb, new Object[]{
					entry.getTitle(), 
					0,
					0,
					RssUtils.getCurrentTime(),
					entry.getParent() == null ? 0 : entry.getParent().getId(),
					0					
					});
			
			//read back the id of the new channel
			sb.setLength(0);
			// Ids come from AUTOINCREMENT, so the newest row has the largest id: with ids 3 and 7
			// already present, the insert gets 8 and MAX returns 8. This assumes no other insert
			// happens between the two statements.
			sb.append("SELECT MAX(channel_id) FROM ");
			sb.append(mChannelTableName);
			Cursor cur = this.query(sb);
			if(cur != null && cur.getCount() == 1){
				cur.moveToFirst();
				int channelId = cur.getInt(0);
				entry.setId(channelId);
				retval = true;
			}
			else{
				retval = false;
			}
			if(cur != null)cur.close();
			
		}
		catch(Exception e){
			retval = false;
		}
		return retval;
	}
	
//Functions in mItemTableName

	public boolean addSingleFileItem(RssNews entry){

		boolean retval = false;
		if(entry.getContent().length() == 0)return false;
		retval = mFileDB.insertNewsFile(entry);
		return retval;
	}
	
	@Override
	public boolean addSingleItem(RssNews entry){
		boolean retval = false;		
		try{
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			sb.append("INSERT INTO ");
			sb.append(mItemTableName);
			sb.append(" (");
			sb.append("news_title,");
			sb.append("news_htmlURL,");
			sb.append("news_lastUpdateTime,");
			sb.append("news_createTime,");
			sb.append("news_desc,");
			sb.append("news_channelid,");
			sb.append("news_isRead,");
			sb.append("news_isPreload,");				
			sb.append("news_author,");
			sb.append("news_subject,");
			sb.append("news_comments_cnt,");
			sb.append("news_comments_link,");
			sb.append("source_channel_id,");
			sb.append("source_channel_title,");			
			sb.append("item_favorite,");
			sb.append("item_type,");
			sb.append("item_duration,");
			sb.append("item_downloadTime,");
			sb.append("item_playTime,");
			sb.append("item_enclosure_link,");
			sb.append("item_enclosure_type,");		
			sb.append("item_enclosure_leng,");
			sb.append("item_source_id,");
			sb.append("item_download_fileid)");
			// There are 24 columns and 24 placeholders; the value array below must keep the same
			// order and count, or values land in the wrong columns.
			sb.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			
			this.execSQL(sb, new Object[]{
					DBUtil.checkString(entry.getTitle()),
					DBUtil.checkString(entry.getHtmlURL()),
					entry.getLastUpdateTime(),
					0,
					DBUtil.checkString(entry.getDesc()),
					entry.getParent() == null ? entry.getChannelId() : entry.getParent().getId(),
					entry.getIsRead() ? 1 : 0,
					entry.getIsPreload() ? 1 : 0,
					DBUtil.checkString(entry.getAuthor()),
					DBUtil.checkString(entry.getSubject()),
					0,//comments count
					"",//comments link
					0,//source channel id
					"",//source channel title
					0,//favorite
					0,//item type
					0,//duration
					0,//download time,
					0,//play time,
					DBUtil.checkString(entry.getEnclosureURL()),
					DBUtil.checkString(entry.getEnclosureType()),
					entry.getEnclosureLength(),
					0,//source id
					0, //download file id
					});
			// Once the insert succeeds the method returns true, even if reading the id back yields
			// nothing and entry keeps its old id.
			retval = true;
			
			//update news id of the item
			sb.setLength(0);
			sb.append("SELECT MAX(news_id) FROM ");
			sb.append(mItemTableName);
			Cursor cur = this.query(sb);
			if(cur != null && cur.getCount() == 1){
				cur.moveToFirst();
				int newsID = cur.getInt(0);
				entry.setId(newsID);
			}
			if(cur != null){
				cur.close();
			}
						
			// Marks the entry as newly added only after the insert has succeeded.
			entry.setIsNew(true);
			
			retval = true;		
		}
		catch(Exception e){
			retval = false;
		}
		
		return retval;
	}	
		
	@Override
	public void close() {
		mFileDB.close();
		super.close();
	}

	@Override
	public boolean deleteChannelItems(RssChannel channel, int maxDays, int maxCount, ArrayList<RssNews> deletedEntries, int opentimes) {

		if(maxDays <= 0 && maxCount <= 0){
			return this.deleteChannelItems(channel);
		}
		
		boolean retval = false;
		if(channel == null){
			return retval;
		}
		
		String dayCondition = "";
		String limitCondition = "";
		if (maxDays > 0){
			Calendar boundCal = Calendar.getInstance();
			boundCal.setTime(new Date(System.currentTimeMillis()));
			// Calendar.add on DAY_OF_WEEK shifts the date by whole days, so the bound is now minus
			// maxDays days; dividing by 1000 compares it in seconds against news_lastUpdateTime.
			boundCal.add(Calendar.DAY_OF_WEEK, -maxDays);	

			// Starts with AND because it is appended after the channel condition in the inner
			// query.
			dayCondition = String.format("AND news_lastUpdateTime > %d", boundCal.getTimeInMillis() / 1000);
		}
		if (maxCount > 0){
			limitCondition = String.format("LIMIT %d", maxCount);
		}

		// select the items that fall outside the kept (newest / within range) set
		Cursor cur = this.query(String.format("SELECT news_id FROM %s WHERE %s=%d AND NOT news_id IN (SELECT news_id FROM %s WHERE %s=%d %s ORDER BY news_lastUpdateTime DESC %s)",
				mItemTableName,
				"news_channelid", channel.getId(),
				mItemTableName,
				"news_channelid", channel.getId(),
				dayCondition, limitCondition
				));
		
		if(cur != null && cur.getCount() > 0){
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				int newsID = cur.getInt(0);			
				RssNews res = new RssNews();
				res.setId(newsID);
				// The object passed to deleteSingleItem carries only the id, so deletion must rely
				// on the id alone.
				this.deleteSingleItem(res);
				cur.moveToNext();
			}
		}
		// Returns true whenever the query produced a cursor, even if no rows were deleted.
		retval = cur != null;
		if(cur != null)cur.close();
		
		return retval;
	}

	/**
	 * Removes only the stored body for this news id; the item table row is untouched.
	 */
	public boolean deleteSingleFileItem(RssNews entry) {
		return mFileDB.deleteNewsFile(entry.getId());
	}

	@Override
	public int findExistItem(RssNews entry) {

		int retval = 0;
		
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT news_id");		
		sb.append(" FROM ");
		sb.append(mItemTableName);
		sb.append(" ");
		
		sb.append("WHERE ");
		sb.append("news_title='");
		sb.append(DBUtil.convertQuote(entry.getTitle()));
		sb.append("'");
		sb.append(" AND news_channelid=");
		// Same channel choice as addSingleItem: the parent's id when a parent is set, otherwise
		// the entry's own channel id.
		sb.append(entry.getParent() == null ? entry.getChannelId() : entry.getParent().getId());
		if(entry.getHtmlURL() != null && !entry.getHtmlURL().equals(Attribute.TALVETRA_NULL_LINK)){
			sb.append(" AND news_htmlURL='");
			sb.append(DBUtil.convertQuote(entry.getHtmlURL()));
			sb.append("'");
		}
		
		if(entry.getEnclosureURL() != null 
				&& !entry.getEnclosureURL().trim().equals("")){ 
			sb.append(" AND item_enclosure_link='");
			sb.append(DBUtil.convertQuote(entry.getEnclosureURL()));
			sb.append("'");
		}
		Cursor cursor = this.query(sb);					
		if(cursor != null && cursor.getCount() == 1){
			cursor.moveToFirst();
			int pos = 0;
			int id = cursor.getInt(pos++);
			entry.setId(id);					
			retval = entry.getId();
			
		}else{
			retval = 0;
		}
		if(cursor != null)cursor.close();
		return retval;
	}

	public String getColumnName(String postfix) {
		// With the prefix "news", a postfix of "title" gives "news_title".
		return mItemFieldPrefix + "_" + postfix;
	}

	@Override
	public boolean isChannelExist(RssChannel entry) {
		boolean retval = false;
		StringBuffer sb = new StringBuffer();
		Cursor cur;
				
		sb.append("SELECT ");
		sb.append("channel_id");
		sb.append(" FROM " + mChannelTableName + " WHERE ");
		sb.append("channel_title" + "=");
		sb.append("'" + DBUtil.convertQuote(entry.getTitle()) + "'");
		sb.append(" LIMIT 1");
		cur = this.query(sb);			
		if(cur != null && cur.getCount() > 0){		
			cur.moveToFirst();
			entry.setId(cur.getInt(cur.getColumnIndex("channel_id")));
			retval = true;
		}
		else{
			retval = false;
		}
		if(cur != null)cur.close();
		
		return retval;
	}

	@Override
	public boolean loadAllChannels(RssFolder retval, int sortType, String searchTerm) {
		boolean reval = false;
		String sortedExp = "";
		StringBuffer sb = new StringBuffer();
		
		Cursor cur = null;
		
		try{
			sortedExp = DBUtil.getChannelSortTypeString(RssType.RT_WATCH_CHANNEL, sortType);
			sb.append("SELECT * FROM ");
			sb.append(mChannelTableName);
			
			if(retval.getId() > 0){
				sb.append(" WHERE (channel_parentid=");
				sb.append(retval.getId());
				//Add Tag
				sb.append(" OR channel_id IN (SELECT channel_id FROM ").append(mTagTableName)
					.append(" WHERE folder_id=").append(retval.getId()).append("))");
			}			
			else if(retval.getId() == -2){
				// favorites folder
				sb.append(" WHERE channel_favorites=1");
			}			
			else if(retval.getId() == -3){
				// channels created since yesterday that have items
				Calendar g = Calendar.getInstance();
				// set(year, month, day) keeps the current clock time, so the bound is this time
				// yesterday, not midnight. On the 1st, the day becomes 0, and the lenient calendar
				// rolls it to the last day of the previous month.
				g.set(g.getTime().getYear() + 1900, g.getTime().getMonth(), g.getTime().getDate() -1);
				long day = g.getTimeInMillis() / 1000;
				sb.append(" WHERE channel_crtDate >=");
				sb.append(day);
				sb.append(" AND channel_tcnt>0");
			}
			// The search clause opens with WHERE only for folder id 0 and is joined with AND for
			// the filtered ids above. The term is quote-converted, passed through
			// checkPercentageChar, and matched with '!' declared as the LIKE escape character.
			if(searchTerm != null && searchTerm.length() != 0){
				if(retval.getId() == 0){
					sb.append(" WHERE ");
				}else {
					sb.append(" AND ");
				}
				
				sb.append("channel_title");					
				sb.append(" like '%");
				sb.append("!");	//escape character
				sb.append(DBUtil.checkPercentageChar(DBUtil.convertQuote(searchTerm)));
				sb.append("%'" + " ESCAPE '!'");
			}
			// A null sort expression leaves the rows in SQLite's default order.
			if(sortedExp != null){
				sb.append(" ORDER BY ").append(sortedExp);
			}					
			cur = this.query(sb);
			if(cur != null && cur.getCount() > 0) {
				
				try{
					cur.moveToFirst();
					while(!cur.isAfterLast()) {
						int pos;
						RssChannel entry = new RssChannel();
						entry.setType(RssType.RT_WATCH_CHANNEL);
						// Optional columns are read only when getColumnIndex finds them (it
						// returns -1 for a missing column).
						pos = cur.getColumnIndex("channel_id");					
						entry.setId(cur.getInt(pos));
						pos = cur.getColumnIndex("channel_title");
						entry.setTitle(cur.getString(pos));
						pos = cur.getColumnIndex("channel_rcnt");
						if(pos != -1)entry.setReadCount(cur.getInt(pos));
						pos = cur.getColumnIndex("channel_tcnt");
						if(pos != -1)entry.setTotalCount(cur.getInt(pos));
						pos = cur.getColumnIndex("channel_lastUpdateTime");
						if(pos != -1)entry.setLastUpdateTime(cur.getInt(pos));
						pos = cur.getColumnIndex("channel_xmlURL");
						if(pos != -1)entry.setXmlURL(cur.getString(pos));
						pos = cur.getColumnIndex("channel_filepath");
						if(pos != -1)entry.setFilePath(cur.getString(pos));					
						pos = cur.getColumnIndex("channel_crtDate");
						// When present, channel_crtDate overwrites the value set from
						// channel_lastUpdateTime, so the creation date wins.
						if(pos != -1)entry.setLastUpdateTime(cur.getInt(pos));
						
						// Read without a -1 check, so a table lacking this column throws here.
						entry.setFavorites(cur.getInt(cur.getColumnIndex("channel_favorites")));
					
						retval.addItem(entry);
						cur.moveToNext();
					}
				}
				catch(Exception e){
					// An error while reading rows ends the loop, but the method still reports true
					// with the channels added so far.
					reval = true;
				}
				reval = true;
			}
		}
		catch(Exception e){
			reval = false;
		}
		
		// Closing runs in its own try, so a close failure cannot change the result.
		try{
			if(cur != null){
				cur.close();
			}
		}catch(Exception e){
			// ignore close failure
		}
		
		return reval;
	}

	@Override
	public boolean loadChannelItemsWithSearch(RssChannel channel, int sortType, String searchTerm, int page, int offset, int length, boolean isRead, boolean update_Item_GUID) {
		boolean retval = false;
		try{
			String sortExp = DBUtil.getNewsSortTypeString(sortType, RssType.RT_RSS_NEWS);
			StringBuffer sb = new StringBuffer();				
			sb.append("SELECT * FROM ");
			sb.append(mItemTableName);
			sb.append(" WHERE ");
			sb.append("news_channelid=");
			sb.append(channel.getId());
			if(searchTerm != null && searchTerm.length() != 0){
				sb.append(" AND ");
				sb.append("news_title");					
				sb.append(" like '%");
				sb.append("!");	//escape character
				sb.append(DBUtil.checkPercentageChar(DBUtil.convertQuote(searchTerm)));
				sb.append("%'" + " ESCAPE '!'");
			}	
			if(isRead){
				sb.append(" AND news_isRead = '0'");
			}
			if(sortExp != null){
				sb.append(" ORDER BY ").append(sortExp);
			}
			if (length != 0){
				
				sb.append(" LIMIT " + length);
				sb.append(" OFFSET " + offset);
			}
			String strSQL = sb.toString();	
			
			Cursor cursor = this.query(strSQL);
			if(cursor != null && cursor.getCount() > 0){					
				retval = true;
				channel.addAll(RssUtils.loadNews(
						cursor, 
						RssType.RT_WATCH, 
						update_Item_GUID), 
						false);
			}
			else{
				retval = false;
			}
			if(cursor != null)cursor.close();
		}
		catch(Exception e){
			retval = false;
		}				
		
		return retval;
	}

	
	@Override
	public boolean loadSingleChannel(RssChannel channel) {
		boolean retval = false;		
		try{
			StringBuffer s = new StringBuffer();
			s.append("SELECT * FROM ");
			s.append(mChannelTableName);
			s.append(" WHERE ");
			s.append("channel_id" + "=");
			s.append(channel.getId());
			Cursor c = this.query(s);
			if(c.getCount() == 1){
				retval = true;
				int pos;
				c.moveToFirst();					
				channel.setType(RssType.RT_WATCH_CHANNEL);
				channel.setId(c.getInt(c.getColumnIndex("channel_id")));
				channel.setTitle(c.getString(c.getColumnIndex("channel_title")));
				pos = c.getColumnIndex("channel_rcnt");
				if(pos != -1)channel.setReadCount(c.getInt(pos));
				pos = c.getColumnIndex("channel_tcnt");
				if(pos != -1)channel.setTotalCount(c.getInt(pos));
				pos = c.getColumnIndex("channel_lastUpdateTime");
				if(pos != -1)channel.setLastUpdateTime(c.getInt(pos));
				pos = c.getColumnIndex("channel_xmlURL");
				if(pos != -1)channel.setXmlURL(c.getString(pos));
				pos = c.getColumnIndex("channel_filepath");
				if(pos != -1)channel.setFilePath(c.getString(pos));
				pos = c.getColumnIndex("channel_click");
				if(pos != -1)channel.setClickCount(c.getInt(pos));
				pos = c.getColumnIndex("channel_crtDate");
				// As in loadAllChannels, the creation date overwrites lastUpdateTime.
				if(pos != -1)channel.setLastUpdateTime(c.getInt(pos));
				
				channel.setFavorites(c.getInt(c.getColumnIndex("channel_favorites")));
				
				retval = true;
				
			}
			if(c != null)c.close();
		}
		catch(Exception e){
			retval = false;
		}
		return retval;
	}

	/**
	 * Fetches the stored body by news id and decodes its bytes with the platform default charset.
	 * Empty content returns false. There is no try/catch here, so errors from the adapter
	 * propagate to the caller.
	 */
	public boolean loadSingleFileItem(RssNews entry) {
		boolean retval = false;
		RssNewsFile item1 = null;
		item1 = mFileDB.getNewsFile(entry.getId());
		if(item1.getContent().length == 0)retval = false;
		else{
			entry.setContent(new String(item1.getContent()));
			retval = true;				 
		}
		return retval;
	}

	@Override
	public boolean loadSingleItem(RssNews entry) {
		boolean retval = false;
		
		try{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM ");
			sb.append(mItemTableName);
			sb.append(" WHERE news_id=").append(entry.getId());
			Cursor cursor = this.query(sb);
			if(cursor.getCount() == 1){
				retval = true;
				cursor.moveToFirst();
				entry.setType(RssType.RT_WATCH_NEWS);
				entry.setTitle(cursor.getString(cursor.getColumnIndex("news_title")));
				entry.setHtmlURL(cursor.getString(cursor.getColumnIndex("news_htmlURL")));
				entry.setDesc(cursor.getString(cursor.getColumnIndex("news_desc")));
				entry.setParentId(cursor.getInt(cursor.getColumnIndex("news_channelid")));
				entry.setClickCount(cursor.getInt(cursor.getColumnIndex("news_click")));					
				entry.setIsPreload(cursor.getInt(cursor.getColumnIndex("news_isPreload")) == 1);
				entry.setIsRead(cursor.getInt(cursor.getColumnIndex("news_isRead")) == 1);
				entry.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex("news_lastUpdateTime")));
				entry.setEnclosureURL(cursor.getString(cursor.getColumnIndex("item_enclosure_link")));
				entry.setEnclosureType(cursor.getString(cursor.getColumnIndex("item_enclosure_type")));
				entry.setEnclosureLength(cursor.getInt(cursor.getColumnIndex("item_enclosure_leng")));
				retval = true;
			}
			else{
				retval = false;
			}
			if(cursor != null)cursor.close();
		}
		catch(Exception e){
			retval = false;
		}
		
		return retval;
	}

	@Override
	public boolean repair() {
		boolean retval = true;
		Cursor cursor = null;
		try{
			StringBuffer sc = new StringBuffer();
			
			// Create folder table
			sc.append("CREATE TABLE IF NOT EXISTS ");
			sc.append(mFolderTableName);
			sc.append("(");
			sc.append("folder_id integer PRIMARY KEY AUTOINCREMENT,");
			sc.append("folder_title text NOT NULL,");
			sc.append("folder_rcnt integer NOT NULL,");
			sc.append("folder_tcnt integer NOT NULL,");
			sc.append("folder_expand integer NOT NULL,");
			sc.append("folder_parentid integer NOT NULL,");
			sc.append("folder_type integer NOT NULL)");
			this.execSQL(sc);
			
			//Create indexes for folder table			
			createIndex(mFolderTableName, "folder_id");
			createIndex(mFolderTableName, "folder_parentid");
			
			sc.setLength(0);			
			sc.append("CREATE TABLE IF NOT EXISTS ");
			sc.append(mChannelTableName);
			sc.append("(");
			sc.append("channel_id integer PRIMARY KEY AUTOINCREMENT,");
			sc.append("channel_title text NOT NULL,");			
			sc.append("channel_rcnt integer NOT NULL,");
			sc.append("channel_tcnt integer NOT NULL,");
			sc.append("channel_crtDate integer NOT NULL,");		
			sc.append("channel_parentid integer NOT NULL,");
			sc.append("channel_click integer DEFAULT 0,");					
			// A fresh table already includes channel_favorites, so a new database at version 2
			// needs no DBUpgrade step.
			sc.append("channel_favorites integer DEFAULT 0)");
			this.execSQL(sc);
			
			//Create indexes
			createIndex(mChannelTableName, "channel_id");
			createIndex(mChannelTableName, "channel_title");
			createIndex(mChannelTableName, "channel_parentid");	
			createIndex(mChannelTableName, "channel_crtDate");
			createIndex(mChannelTableName, "channel_click");
			createIndex(mChannelTableName, "channel_favorites");
			
			//create table news items
			sc.setLength(0);						
			sc.append("CREATE TABLE IF NOT EXISTS ");
			sc.append(mItemTableName);
			sc.append(" (");
			sc.append("news_id integer PRIMARY KEY AUTOINCREMENT,");
			sc.append("news_title text,");
			sc.append("news_htmlURL text NOT NULL,");
			sc.append("news_lastUpdateTime integer,");
			sc.append("news_createTime integer NOT NULL,");
			sc.append("news_desc text,");								
			sc.append("news_channelid integer NOT NULL,");		
			sc.append("news_isRead integer NOT NULL,");
			sc.append("news_isPreload integer NOT NULL,");
			sc.append("news_guid text,");
			sc.append("news_author text,");							
			sc.append("news_subject text,");
			sc.append("news_comments_cnt integer,");
			sc.append("news_comments_link text,");
			sc.append("news_click integer DEFAULT 0,");
			sc.append("source_channel_id integer NOT NULL,");
			sc.append("source_channel_title text NOT NULL,");				
			sc.append("item_favorite integer,");
			sc.append("item_type integer NOT NULL,");
			sc.append("item_duration integer,");
			sc.append("item_downloadTime integer,");
			sc.append("item_playTime integer,");
			sc.append("item_enclosure_link text NOT NULL,");
			sc.append("item_enclosure_type text,");
			sc.append("item_enclosure_leng integer,");
			sc.append("item_source_id integer,");
			sc.append("item_download_fileid integer)");
			this.execSQL(sc);
			
			// Create news items' indexes
			createIndex(mItemTableName, "news_id");
			createIndex(mItemTableName, "news_channelid");
			createIndex(mItemTableName, "news_createTime");
			createIndex(mItemTableName, "news_lastUpdateTime");
			createIndex(mItemTableName, "news_htmlURL");
			createIndex(mItemTableName, "news_guid");
			createIndex(mItemTableName, "source_channel_id");
			createIndex(mItemTableName, "news_title");
			createIndex(mItemTableName, "news_isRead");
			createIndex(mItemTableName, "news_click");
			
			sc.setLength(0);
			sc.append("CREATE TABLE IF NOT EXISTS ");
			sc.append("DBVersion");
			sc.append("(");
			sc.append("version integer PRIMARY KEY)");
			this.execSQL(sc);
			
			
			//Create tag mapping table			
			sc.setLength(0);
			sc.append("CREATE TABLE IF NOT EXISTS ");
			sc.append(mTagTableName);
			sc.append("(");
			sc.append("id integer PRIMARY KEY AUTOINCREMENT,");			
			sc.append("folder_id integer NOY NULL,");
			sc.append("channel_id integer NOT NULL)");
			this.execSQL(sc);
			createIndex(mTagTableName, "unique", 
					new String[]{"folder_id", "channel_id"}, true);
					
			//Add the root folder
			cursor = this.query("SELECT COUNT(*) FROM " + mFolderTableName);
			if(cursor != null){
				cursor.moveToFirst();
				if(cursor.getInt(0) == 0){
					sc.setLength(0);
					sc.append("INSERT INTO ").append(mFolderTableName);
					sc.append("(folder_title, folder_rcnt, folder_tcnt, folder_expand, folder_parentid, folder_type) ");
					// Seeds the root folder as expanded (1), with parent 0 and zero counts.
					sc.append("VALUES " + "('root', 0, 0, 1, 0, 0)");
					this.execSQL(sc);			
				}						
			}
			if(cursor != null)cursor.close();	 
			
			cursor = this.query("SELECT COUNT(*) FROM DBVersion");
			if(cursor != null){
				cursor.moveToFirst();
				// The version row is inserted only when none exists, so an existing stored version
				// is never overwritten here.
				if(cursor.getInt(0) == 0){
					sc.setLength(0);
					sc.append("INSERT INTO DBVersion(version) VALUES (").append(this.DATABASE_VERSION).append(")");
					this.execSQL(sc);			
				}						
			}
			if(cursor != null)cursor.close();
		}
		catch(SQLException e){
			retval = false;
		}
		
		return retval;
	}

	@Override
	public boolean syncUpdateSingleItem(RssNews entry) {
		boolean retval = false;
		try{			
			StringBuffer sb = new StringBuffer();
			sb.append("UPDATE ");
			sb.append(mItemTableName);
			sb.append(" SET");
			sb.append(" " + "news_click" + "=");
			sb.append(entry.getClickCount());
			sb.append(", " + "news_title" + "=?,");
			sb.append(" " + "news_htmlURL" + "=?,");
			sb.append(" " + "news_lastUpdateTime" + "=");
			sb.append(entry.getLastUpdateTime());
			sb.append(",");
			sb.append(" " + "news_desc" + "=?");
			if (entry.getIsPreload()){
				sb.append("," + " " + "news_isPreload" + "=");
				sb.append(1);
			}
			if(entry.getIsRead()){
				sb.append("," + " " + "news_isRead" + "=");
				sb.append(1);
			}
			sb.append(" WHERE " + "news_id" + "=");
			sb.append(entry.getId());
								
			this.execSQL(sb, new Object[]{
					DBUtil.checkString(entry.getTitle()),
					DBUtil.checkString(entry.getHtmlURL()),
					DBUtil.checkString(entry.getDesc())
					});
			retval = true;
		}
		catch(Exception e){
			retval = false;
		}
		return retval;
	}

	@Override
	public boolean updateChannel(RssChannel channel) {
		boolean retval = false;
		try{
			StringBuffer sb = new StringBuffer();
			sb.append("UPDATE ").append(mChannelTableName).append(" SET ");
			sb.append("channel_title" + "=?,");
			sb.append("channel_crtDate" + "=").append(channel.getLastUpdateTime()).append(",");
			sb.append("channel_rcnt" + "=").append(channel.getReadCount()).append(",");
			sb.append("channel_tcnt" + "=").append(channel.getTotalCount()).append(",");
			sb.append("channel_parentid" + "=").append(channel.getParentId()).append(",");
			sb.append("channel_click" + "=").append(channel.getClickCount()).append(",");
			sb.append("channel_favorites" + "=").append(channel.getFavorites());
			sb.append(" WHERE ").append("channel_id" + "=").append(channel.getId());					
			this.execSQL(sb, new Object[]{
					DBUtil.checkString(channel.getTitle())
					});
			retval = true;
		}
		catch(Exception e){
			retval = false;
		}
		
		return retval;
	}

	@Override
	public boolean updateSingleItem(RssNews entry) {
		boolean retval = false;
		
		try{
			StringBuffer sb = new StringBuffer();			
			sb.append("UPDATE ");
			sb.append(mItemTableName);
			sb.append(" SET");
			sb.append(" " + "news_isRead" + "=");
			sb.append(entry.getIsRead() ? 1 : 0);
			sb.append(",");
			sb.append(" " + "news_isPreload" + "=");
			sb.append(entry.getIsPreload() ? 1 : 0);
			sb.append(",");
			sb.append(" " + "news_click" + "=");
			sb.append(entry.getClickCount());
			sb.append(",");
			sb.append(" " + "news_title" + "=?,");
			sb.append(" " + "news_htmlURL" + "=?,");
			sb.append(" " + "news_lastUpdateTime" + "=");
			sb.append(entry.getLastUpdateTime());
			sb.append(",");
			sb.append(" " + "news_desc" + "=?");
			sb.append(" WHERE " + "news_id" + "=");
			sb.append(entry.getId());
								
			this.execSQL(sb, new Object[]{
					DBUtil.checkString(entry.getTitle()),
					DBUtil.checkString(entry.getHtmlURL()),
					DBUtil.checkString(entry.getDesc())
					});
			retval = true;
		}
		catch(Exception e){
			retval = false;
		}
		return retval;
	}

	

}
