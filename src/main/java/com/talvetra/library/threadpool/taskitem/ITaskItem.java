/*
 * Contract for pool tasks: a Callable that yields a MyTaskResult, carries task and worker type
 * codes and can be started or waited on.
 */
package com.talvetra.library.threadpool.taskitem;

import com.talvetra.library.threadpool.taskresult.MyTaskResult;

import java.util.concurrent.Callable;

public interface ITaskItem extends Callable<MyTaskResult> {
	public int getTaskType();
	
	public int getWorkerType();
	
	public void setTaskType(int aType);
	
	public void setWorkerType(int aType);
	
	public void startProcess();
	
	public MyTaskResult waitProcess();
}
