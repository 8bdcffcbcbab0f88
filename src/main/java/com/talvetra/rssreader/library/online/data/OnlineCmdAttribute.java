package com.talvetra.rssreader.library.online.data;

public class OnlineCmdAttribute {

	public static final String KEY_COMMAND_TYPE = "CommandType";
	public static final String ONLINE_DOWNLOAD_FILE_NAME = "eodown.opml";
	public static final int ONLINE_DO_IMPORT_CMD = 210;

	/*
	 * Global message
	 */

	public static final int ONLINE_FINISH_TASK_WITH_MESSAGE = 100;

	// OPML
	public static final int ONLINE_GET_FOLDERS_FROM_SERVER = 200;

	public static final int ONLINE_PARSE_OPML = 220;

	public static final int ONLINE_REPROCESS_TASK = 2;

	public static final int ONLINE_RESPONSE_MAJOR_VERSION = 1;

	public static final int ONLINE_RESPONSE_MINOR_VERSION = 0;
	public static final String ONLINE_RESPONSE_TEMP_FILE_NAME = "onlineResp.xml";
	public static final int ONLINE_SHOW_ERROR_MESSAGE = 900;

	public static final int ONLINE_SHOW_LOGIN_DIALOG = 12;

	public static final int ONLINE_SHOW_SERVER_MESSAGE = 10;
	public static final int ONLINE_UNKNOW_ERROR = 999;
	public static final String ONLINE_UPLOAD_FILE_NAME = "eoup.opml";
	public static final int ONLINE_USER_CANCEL = -1;

	/**
	 * online command exception
	 * 
	 */
	public enum ONLINE_CMD_EXCEPTION {
		UNKNOW_EXCEPTION, RESPONSE_PARSER_EXCEPTION, RESPONSE_VERSION_EXCEPTION, NETWORK_EXCEPTION, CONNECTION_EXCEPTION, ERROR_RESPONSE_EXCEPTION, USER_CANCEL_EXCEPTION
	};

	public enum ONLINE_RESPONSE_TYPE {
		UNKNOW_RESPONSE_TYPE, LOGIN_FAILED_TYPE, INFO_RESPONSE_TYPE, WARN_RESPONSE_TYPE, ERROR_RESPONSE_TYPE, WAIT_RESPONSE_TYPE, USER_CANCEL_RESPONSE_TYPE
	};

	/**
	 * this value is used for handler to tell what is the result of the task
	 * 
	 */
	public enum ONLINE_TASK_PROCESS_STATUS {
		/**
		 * terminating the flow of paired commands
		 */
		TASK_TERMINATE,
		/**
		 * finishing current command and continuing next one if it has
		 */
		TASK_FINISH,
		/**
		 * continue to work
		 */
		TASK_WAIT,
		/**
		 * any error from online command
		 */
		TASK_ERROR,
	}

	/**
	 * online command execute status
	 * 
	 * 
	 */

	public enum ONLINE_TASK_STATUS {
		ONLINE_UNKNOW_STATUS, CMD_EXECUTE_SUCCESS, CMD_EXECUTE_WARNING, CMD_EXECUTE_WAITING, CMD_EXECUTE_CANCEL,
	}

}
