package com.talvetra.rssreader.commands;

public interface ICommand {

	/**
	 * interface of command execution
	 */
	void execute();
	
	/**
	 * notify the result of execution to listeners
	 */
	void notifyResult();
	
	/**
	 * Action string of the delete-news broadcast, also the key of its boolean success extra.
	 */
	public static final String IDCS_DELETE_NEWS = "DeleteNews";
}
