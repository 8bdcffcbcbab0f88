/*
 * Routes database task items to the right store and runs lifecycle work across all stores. One
 * lazily created agent holds five dispatchers, each owning a data database, plus a separate auth
 * database adapter. dBAccess picks a handler from the numeric range of the task type: lifecycle
 * operations, auth records, single data access, or batched data access inside a transaction. The
 * public initial, upgrade, release and reorganize methods wrap a lifecycle code in a DBTaskItem
 * and wait on it. release also marks this agent unusable and clears the shared instance.
 */
package com.talvetra.library.database.controller;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import android.os.Handler;

import com.talvetra.library.database.datadb.BaseDB;
import com.talvetra.library.database.dispatcher.DBDispatcher;
import com.talvetra.library.database.dispatcher.LibraryDispatcher;
import com.talvetra.library.database.dispatcher.PlaylistDispatcher;
import com.talvetra.library.database.dispatcher.PodDispatcher;
import com.talvetra.library.database.dispatcher.RssDispatcher;
import com.talvetra.library.database.dispatcher.WatchDispatcher;
import com.talvetra.library.threadpool.taskitem.AuthDBTaskItem;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.db.AuthDBAdapter;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;

import java.util.ArrayList;
import java.util.List;

public class DBAgent {
	
	/**
	 * Shared instance, created on the first getInstance call; release sets it back to null so the
	 * next call builds a fresh agent.
	 */
	protected static DBAgent _instance = null;
	
	protected List<DBDispatcher> mDispatchers = null;
	protected boolean mIsInitialized = false;
	protected AuthDBAdapter mAuthDB = null;
	
	/**
	 * Set by release; once true, dBAccess returns false for every item passed to this object.
	 */
	protected boolean mReleased = false;
	
	protected DBAgent() {
		mIsInitialized = false;
		mReleased = false;
		
		mDispatchers = new ArrayList<DBDispatcher>();
		
		// Order matters: getDispatcher returns the first dispatcher whose type bits overlap the
		// target, so an earlier entry wins when two masks share a bit.
		mDispatchers.add(new RssDispatcher());
		mDispatchers.add(new PodDispatcher());
		mDispatchers.add(new WatchDispatcher());
		mDispatchers.add(new PlaylistDispatcher());
		mDispatchers.add(new LibraryDispatcher());
		
		mAuthDB = new AuthDBAdapter();
	}
	
	public static DBAgent getInstance() {
		
		if(_instance == null) {
			_instance = new DBAgent();
		}
		
		return _instance;
	}
	
	protected boolean agentDBOperation(DBTaskItem item) {
		
		boolean ret = false;
		switch(item.getTaskType()) {
		case INITIAL_DB: {
			ret = doInitial();
			
			// mIsInitialized mirrors the outcome of the last initial operation, so a failed open
			// leaves it false.
			mIsInitialized = ret;
			break;
		}
		case UPGRADE_DB: {
			ret = doUpgrade();
			break;
		}
		case RELEASE_DB: {
			ret = doRelease();
			break;
		}
		case REORGANIZE_DB: {
			// The item's payload must be an android Handler here; reorganize sets it before
			// waiting.
			ret = doReorganize((Handler) item.getItem());
			break;
		}
		default:
			break;
		}
		
		return ret;
	}
	
	/**
	 * Requires an AuthDBTaskItem, and every single-record case needs the input record at index 0
	 * of its auth list; the auth database is opened on first use.
	 */
	protected boolean authDBAccess(DBTaskItem item) {
		
		if(!mAuthDB.isOpen()) {
			mAuthDB.open();
		}
		
		boolean ret = false;
		AuthDBTaskItem authTaskItem = (AuthDBTaskItem) item;
		switch(item.getTaskType()) {
		case DB_AUTH_LOAD_ALL: {
			ArrayList<AuthInfo> authInfos = mAuthDB.load();
			// Results are appended to the caller's list, and true is returned only when at least
			// one record was loaded.
			authTaskItem.getAuthInfos().addAll(authInfos);
			if(!authInfos.isEmpty()) {
				ret = true;
			}
			
			break;
		}
		case DB_AUTH_LOAD_SINGLE: {
			// The first entry is both the query key and the output: on a hit every stored field is
			// copied onto it, and on a miss it is left as passed and the result stays false.
			AuthInfo authInfo = authTaskItem.getAuthInfos().get(0);
			
			AuthInfo sourceAuthInfo = null;
			if(authTaskItem.isByTag()) {
				final String tag = authInfo.getTag();
				sourceAuthInfo = mAuthDB.get(tag);
			}
			else {
				int id = authInfo.getId();
				
				// channel type 2304 entries are looked up by id only
				if(authInfo.getChannelType() == RssType.RT_UNKNOWN) {
					sourceAuthInfo = mAuthDB.getById(id);
				}
				else {
					sourceAuthInfo = mAuthDB.get(authInfo.getChannelType(), authInfo.getChannelId());
				}
			}
				
			if(sourceAuthInfo != null) {
				authInfo.setId(sourceAuthInfo.getId());
				authInfo.setType(sourceAuthInfo.getType());
				authInfo.setTag(sourceAuthInfo.getTag());
				authInfo.setUsername(sourceAuthInfo.getUsername());
				authInfo.setPassword(sourceAuthInfo.getPassword());
				authInfo.setChannelType(sourceAuthInfo.getChannelType());
				authInfo.setChannelId(sourceAuthInfo.getChannelId());
				authInfo.setChannelTitle(sourceAuthInfo.getChannelTitle());
				
				ret = true;
			}
			break;
		}
		case DB_AUTH_ADD_SINGLE: {
			AuthInfo authInfo = authTaskItem.getAuthInfos().get(0);
			final int type = authInfo.getType();
			final String username = authInfo.getUsername();
			final String password = authInfo.getPassword();
			final String tag = authInfo.getTag();
			
			// Records without a channel use the insert overload that leaves out channel type and
			// id.
			if(authInfo.getChannelType() == RssType.RT_UNKNOWN) {
				ret = mAuthDB.insert(type, tag, username, password);
			}
			else {
				ret = mAuthDB.insert(type, tag, username, password, authInfo.getChannelType(), authInfo.getChannelId());
			}
			break;
		}
		case DB_AUTH_UPDATE_SINGLE: {
			AuthInfo authInfo = authTaskItem.getAuthInfos().get(0);
			// By tag only the channel binding changes; by id only the username and password
			// change.
			if(authTaskItem.isByTag()) {
				final String tag = authInfo.getTag();
				ret = mAuthDB.updateChannel(tag, authInfo.getChannelType(), authInfo.getChannelId());
			}
			else {
				final int id = authInfo.getId();
				final String username = authInfo.getUsername();
				final String password = authInfo.getPassword();
				
				ret = mAuthDB.updateAuth(id, username, password);
			}
			break;
		}
		case DB_AUTH_DELETE_SINGLE: {
			final AuthInfo authInfo = authTaskItem.getAuthInfos().get(0);
			if(authTaskItem.isByTag()) {
				final String tag = authInfo.getTag();
				ret = mAuthDB.delete(tag);
			}
			else {
				final int id = authInfo.getId();
				ret = mAuthDB.delete(id);
			}
			break;
		}
		default:
			break;
		}
		
		return ret;
	}
	
	/**
	 * Runs the dispatcher's batch inside one transaction; an exception from the batch rolls the
	 * transaction back, is swallowed, and leaves the result false.
	 */
	protected boolean batchDBAccess(DBTaskItem item) {
		
		boolean ret = false;
		DBDispatcher dispatcher = getDispatcher(item);
		if(dispatcher != null) {
			BaseDB dataDB = dispatcher.getDataDB();
			if(!dataDB.isOpen()) {
				dataDB.open();
			}
			
			dataDB.begin();
			try {
				ret = dispatcher.batchDBAccess(item);
				
				dataDB.commit();
			}
			catch (Exception e) {
				dataDB.rollback();
			}
		}

		return ret;
	}
	
	public boolean dBAccess(DBTaskItem item) {
		
		if(mReleased) {
			return false;
		}
		
		if(item == null) {
			return false;
		}
		
		boolean ret = false;
		
		// the task type range selects the handler
		if(item.getTaskType() > DB_DEFAULT_AGENT_OPERATION_TYPE) {
			ret = agentDBOperation(item);
		}
		else if(item.getTaskType() < DB_DEFAULT_AGENT_OPERATION_TYPE && item.getTaskType() > DB_DEFAULT_AUTH_OPERATION_TYPE) {
			ret = authDBAccess(item);
		}
		else if(item.getTaskType() < DB_DEFAULT_BATCH_TYPE) {
			ret = singleDBAccess(item);
		}
		else {
			ret = batchDBAccess(item);
		}
	
		return ret;
	}
	
	protected boolean doInitial() {
		
		// Stops at the first data database that fails to open, leaving the later ones and the auth
		// database unopened; the result of opening the auth database is not checked.
		for(DBDispatcher dispatcher : mDispatchers) {
			if(!dispatcher.getDataDB().open()) {
				return false;
			}
		}
		
		mAuthDB.open();
		return true;
	}

	protected boolean doRelease() {
		
		for(DBDispatcher dispatcher : mDispatchers) {
			dispatcher.getDataDB().close();
		}
		
		mAuthDB.close();
		
		return true;
	}
	
	/**
	 * Reports progress through listener, which must not be null: one status message per
	 * dispatcher, whether its database is open or not, then a finished message. Any other
	 * reorganize error sends a failed message and ends the loop at once.
	 */
	protected boolean doReorganize(Handler listener) {
		
		boolean result = true;
		for(DBDispatcher dispatcher : mDispatchers) {
			final BaseDB dataDB = dispatcher.getDataDB();
			if(dataDB.isOpen()) {
				try {
					dataDB.reorganize();
				} 
				catch (Exception e) {
					// a VACUUM disk I/O error is tolerated
					if(!"disk I/O error: VACUUM".equalsIgnoreCase(e.getMessage())) {
						result = false;
						listener.sendEmptyMessage(Attribute.ID_DB_REORGANIZE_FAILED);
						return result;
					}
				}
			}

			listener.sendEmptyMessage(Attribute.ID_DB_REORGANIZE_UPDATE_STATUS);
		}
		listener.sendEmptyMessage(Attribute.ID_DB_REORGANIZE_FINISHED);
		
		return result;
	}
	
	protected boolean doUpgrade() {
		
		for(DBDispatcher dispatcher : mDispatchers) {
			final BaseDB dataDB = dispatcher.getDataDB();
			// Closed databases are skipped, so an upgrade only reaches databases that initial has
			// already opened.
			if(dataDB.isOpen()) {
				dataDB.doDBUpgrade();
			}
		}
		
		return true;
	}
	
	@Override
	protected void finalize() throws Throwable {
		
		// Closes every database if the agent is collected without release having been called.
		doRelease();
		
		super.finalize();
	}
	
	protected DBDispatcher getDispatcher(int targetType) {
		
		DBDispatcher dispatcher = null;
		for(DBDispatcher tmp : mDispatchers) {
			// Matching uses bitwise overlap, not equality, so a target carrying several type bits
			// maps to the first dispatcher that holds any of them.
			if((tmp.getType() & targetType) != 0) {
				dispatcher = tmp;
				break;
			}
		}
		return dispatcher;
	}
	
	protected DBDispatcher getDispatcher(DBTaskItem item) {
		DBDispatcher ret = null;
		// An RT_UNKNOWN target yields no dispatcher, so single and batch access then return false.
		if(item.getTargetType() != RssType.RT_UNKNOWN) {
			ret = getDispatcher(item.getTargetType());
		}
		
		return ret;
	}
	
	public boolean initial() {

		DBTaskItem task = new DBTaskItem("Initial", 100, INITIAL_DB);
		
		// The waitProcess result is ignored, so initial returns true even when opening failed.
		task.waitProcess();
		
		return true;
	}
	
	public boolean release() {

		DBTaskItem task = new DBTaskItem("Release", 100, RELEASE_DB);
		
		task.waitProcess();
		
		// Set only after the release task has been waited on; from then on dBAccess rejects items
		// on this object.
		mReleased = true;
		
		_instance = null;
		
		return true;
	}
	
	public boolean reorganize(Handler listener) {

		DBTaskItem task = new DBTaskItem("Reorganize", 100, REORGANIZE_DB);
		task.setItem(listener);
		
		MyTaskResult tmp = task.waitProcess();
		
		// Only a result type of 101 counts as success.
		if(tmp.getResultType() == 101) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same dispatcher lookup and lazy open as batchDBAccess, but with no transaction around the
	 * call.
	 */
	protected boolean singleDBAccess(DBTaskItem item) {
		
		boolean ret = false;
		DBDispatcher dispatcher = getDispatcher(item);
		if(dispatcher != null) {
			BaseDB dataDB = dispatcher.getDataDB();
			if(!dataDB.isOpen()) {
				dataDB.open();
			}

			ret = dispatcher.singleDBAccess(item);
		}

		return ret;
	}
	
	public boolean upgrade() {

		DBTaskItem task = new DBTaskItem("upgrade", 100, UPGRADE_DB);
		
		// As with initial, the outcome of the task is not checked.
		task.waitProcess();
		
		return true;
	}
}
