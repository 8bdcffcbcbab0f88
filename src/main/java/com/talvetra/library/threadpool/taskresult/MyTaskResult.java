/*
 * Base for task results. It keeps the task type fixed at construction, a result type code and a
 * message, and leaves storage of the result object to subclasses. The result type starts at 191
 * and the message at "Done..." until their setters replace them.
 */
package com.talvetra.library.threadpool.taskresult;

public abstract class MyTaskResult {
	protected int mTaskType;
	protected int mResultType = 191;
	protected String mMessage = "Done...";

	public MyTaskResult(int taskType) {
		super();
		this.mTaskType = taskType;
	}

	/**
	 * @return the mMessage
	 */
	public String getMessage() {
		return mMessage;
	}
	
	public abstract Object getResultObject();

	public int getResultType() {
		return mResultType;
	}

	public int getTaskType() {
		return mTaskType;
	}

	/**
	 * @param mMessage
	 *            the mMessage to set
	 */
	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public abstract void setResultObject(Object object);

	public void setResultType(int mResultType) {
		this.mResultType = mResultType;
	}

}
