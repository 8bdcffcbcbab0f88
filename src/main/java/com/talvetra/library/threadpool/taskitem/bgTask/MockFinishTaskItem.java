/*
 * Task item whose call does nothing and returns null; clone takes the item, process status and
 * task type from another background task.
 */
package com.talvetra.library.threadpool.taskitem.bgTask;

import com.talvetra.library.threadpool.taskresult.MyTaskResult;

public class MockFinishTaskItem extends BackgroundTaskItem {

	public MockFinishTaskItem() {
		super("Mock Finish Task", 60, -1);
	}

	public MockFinishTaskItem(String name, int targetType, int type) {
		super(name, targetType, type);
	}

	@Override
	public MyTaskResult call() throws Exception {
		return null;
	}

	public void clone(BackgroundTaskItem another) {
		this.setItem(another.getItem());
		this.setProcessStatus(another.getProcessStatus());
		this.setTaskType(another.getTaskType());
	}
}
