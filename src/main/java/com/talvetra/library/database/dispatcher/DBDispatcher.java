package com.talvetra.library.database.dispatcher;

import com.talvetra.library.database.datadb.BaseDB;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.rssreader.library.model.type.RssType;

/**
 * Top level class for all dispatcher implementation.
 * 
 * This class defines the dispatcher of one db action(s) for specific DB operation.
 */
public abstract class DBDispatcher {
	
	/**
	 * Defaults to 2304. Subclasses overwrite it in their constructors, with 128 for the library
	 * and 64 for the playlist.
	 */
	protected int mType;
	
	/**
	 * Created lazily by each subclass's getDataDB and reused afterwards.
	 */
	protected BaseDB mDB = null;
	
	public DBDispatcher(){
		mType = RssType.RT_UNKNOWN;
	}

	public int getType(){
		return mType;
	}
	
	/**
	 * This interface will make the dispatcher implementation only as the provider of the data action, regardless of the data manipulation.
	 * As such, the result will be returned by different implementation class of the BaseDB class, and just like a 'black box' to dispatcher ;)
	 */
	abstract public BaseDB getDataDB();
	
	/**
	 * Batch operation, like, FOR SYNC between the rss server and its local DB.
	 */
	abstract public boolean batchDBAccess(DBTaskItem dbTaskItem);
	
	/**
	 * DB operation of single task
	 */
	abstract public boolean singleDBAccess(DBTaskItem dbTaskItem);

}
