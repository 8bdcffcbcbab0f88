/*
 * Base database task: it fixes the worker type at 4096, creates a DBTaskResult for its task type
 * and, when run, passes itself to the DBAgent singleton and records the outcome in that result.
 */
package com.talvetra.library.threadpool.taskitem;

import com.talvetra.library.database.controller.DBAgent;
import com.talvetra.library.threadpool.taskresult.DBTaskResult;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.model.type.RssType;

public class DBTaskItem extends BaseTaskItem {
	protected String	mName		= "";
	protected int		mTargetType	= RssType.RT_UNKNOWN;

	protected MyTaskResult	mResult	= null;
	
	public DBTaskItem(String aName, int aPriority, int aTaskType) {
		mName		= aName;
		mPriority	= aPriority;
		mTaskType	= aTaskType;
		mWorkerType	= 4096;
		
		mResult	= new DBTaskResult(mTaskType);
	}
	
	@Override
	public MyTaskResult call() throws Exception {
		// Success sets type 101; on failure a result still at 191 becomes 121, while any other
		// type that dBAccess left is kept.
		if( DBAgent.getInstance().dBAccess(this) )
			mResult.setResultType(101);
		else {
			if( mResult.getResultType() == 191 )
				mResult.setResultType(121);
		}
		return mResult;
	}

	
	public MyTaskResult getResult() {
		return mResult;
	}
	
	public int getTargetType() {
		return mTargetType;
	}
	
	public void setTargetType(int aType) {
		mTargetType	= aType;
	}
	
	public void setTaskResult(MyTaskResult aResult) {
		mResult	= aResult;
	}
	
}
