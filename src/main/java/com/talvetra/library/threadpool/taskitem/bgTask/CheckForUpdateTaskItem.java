/*
 * Reports whether the database holds any channel, checking RSS first and podcasts only if needed,
 * and returns the answer as a Boolean inside a DBTaskResult.
 */
package com.talvetra.library.threadpool.taskitem.bgTask;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskresult.DBTaskResult;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.Calendar;
import java.util.Date;

public class CheckForUpdateTaskItem extends BackgroundTaskItem {
	protected long mTime = 0;
	
	public CheckForUpdateTaskItem(String name, int targetType, int type) {
		super(name, targetType, type);
		
		this.mWorkerType   = 20480;
	}

	
	@Override
	public MyTaskResult call() throws Exception {
		// Stores today's local midnight as epoch seconds in mTime; milliseconds are left set, but
		// the division by 1000 drops them.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTime(new Date(System.currentTimeMillis()));
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mTime = mCalendar.getTimeInMillis()/1000;

		boolean btest = this.checkForUpdate(RssType.RT_RSS);		
		// Podcasts are only queried when RSS has no channels, so true means at least one of the
		// two types has a channel.
		if (!btest) {
			btest = this.checkForUpdate(RssType.RT_PODCAST);
		}

		final DBTaskResult result = new DBTaskResult(-1);
		result.setResultObject(Boolean.valueOf(btest));
		
		return result;
	}

	/**
	 * Reads every channel of the given service into a new folder with id 0, using that service's
	 * sort type and no search text; any channel found yields true.
	 */
	protected boolean checkForUpdate(int service_type) {
		this.service = ServiceAgent.getInstance().takeService(service_type);
		/* read the channels of the given service */
		RssFolder folder = new RssFolder();
		folder.setId(0);
		this.service.readChannelsAction(folder, RegData.getInstance().getChannelSortType(service_type), null, false);
		
		return folder.getChannelCount() != 0;
	}
}
