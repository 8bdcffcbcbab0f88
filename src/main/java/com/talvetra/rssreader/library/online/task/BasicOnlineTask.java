/*
 * Runs one online command inside a login flow. The constructor gives the same handler and data
 * pack to the caller's command and to its own auth-check and login commands. ProcessTask shows a
 * progress dialog, then checks auth status unless the pack already reports a failed login. If the
 * check answers with a warning, it logs in and returns TASK_WAIT. A cancel stops the flow; a
 * success runs the command. The result of each step is read back from the shared data pack's
 * response type by handleNormalResult.
 */
package com.talvetra.rssreader.library.online.task;

import static com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_PROCESS_STATUS.TASK_ERROR;
import static com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_PROCESS_STATUS.TASK_FINISH;
import static com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_PROCESS_STATUS.TASK_TERMINATE;
import static com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_PROCESS_STATUS.TASK_WAIT;
import static com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_STATUS.CMD_EXECUTE_CANCEL;
import static com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_STATUS.CMD_EXECUTE_SUCCESS;
import static com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_STATUS.CMD_EXECUTE_WAITING;
import static com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_STATUS.CMD_EXECUTE_WARNING;
import static com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_STATUS.ONLINE_UNKNOW_STATUS;

import android.os.Handler;
import android.os.Message;

import com.talvetra.rssreader.OnlineActivity;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.online.commands.CheckAuthStatusCmd;
import com.talvetra.rssreader.library.online.commands.MemberLoginCmd;
import com.talvetra.rssreader.library.online.commands.OnlineCommand;
import com.talvetra.rssreader.library.online.data.CmdDataPack;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_PROCESS_STATUS;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_TASK_STATUS;

public class BasicOnlineTask {

	protected CmdDataPack mDataPack = null;

	protected MemberLoginCmd mLoginCmd = null;

	protected CheckAuthStatusCmd mCheckStatusCmd = null;

	/**
	 * Holds the status from the last step that ran, and getTaskStatus exposes it. When the auth
	 * check is skipped for a failed login, this keeps its earlier value. On a fresh task that is
	 * ONLINE_UNKNOW_STATUS, which matches no branch in ProcessTask and so ends in TASK_ERROR.
	 */
	protected ONLINE_TASK_STATUS mStatus = ONLINE_UNKNOW_STATUS;

	protected OnlineCommand mCommand = null;

	protected Handler mHandler = null;

	/**
	 * All three commands get the same handler and data pack. That shared pack is how
	 * handleNormalResult sees the outcome of whichever command executed last.
	 */
	public BasicOnlineTask(OnlineCommand cmd, Handler handler,
			CmdDataPack dataPack) {
		mHandler = handler;
		mDataPack = dataPack;
		mStatus = ONLINE_UNKNOW_STATUS;
		mCommand = cmd;
		if (mCommand != null) {
			mCommand.setHandler(mHandler);
		}

		mLoginCmd = new MemberLoginCmd();
		mLoginCmd.setHandler(mHandler);
		mLoginCmd.setDataPack(mDataPack);

		mCheckStatusCmd = new CheckAuthStatusCmd();
		mCheckStatusCmd.setHandler(mHandler);
		mCheckStatusCmd.setDataPack(mDataPack);

		if (mCommand != null) {
			mCommand.setDataPack(mDataPack);
		}
	}

	/**
	 * Maps the flow to a process status. A null command gives TASK_ERROR. A warning leads to a
	 * login and TASK_WAIT, without running the command in this call. A cancel gives
	 * TASK_TERMINATE. A success through both the check and the command gives TASK_FINISH. Anything
	 * else, or any exception, gives TASK_ERROR.
	 */
	public ONLINE_TASK_PROCESS_STATUS ProcessTask() {

		if (mCommand == null) {
			return TASK_ERROR;
		}

		try {

			// The progress dialog is requested before any network step. The catch block below
			// closes it when a step throws.
			Message msg = mHandler.obtainMessage();
			msg.what = OnlineActivity.SHOW_PROCESS_DIALOG;
			msg.arg1 = R.string.IDS_MISC_AUTHINFO;
			msg.arg2 = R.string.IDS_PROCESS;
			mHandler.sendMessage(msg);

			if (mDataPack.getType() != OnlineCmdAttribute.ONLINE_RESPONSE_TYPE.LOGIN_FAILED_TYPE) {
				mStatus = doCAS();
			}

			if (mStatus == CMD_EXECUTE_WARNING) {
				// The login outcome is stored in mStatus, but TASK_WAIT is returned whatever it
				// was. The caller must call ProcessTask again to get the command executed.
				mStatus = doLogin();

				return TASK_WAIT;
			} else if (mStatus == CMD_EXECUTE_CANCEL) {
				// 目前登录状态没有变，但用户已经中断了这个操作，因此不执行
				return TASK_TERMINATE;
			}

			// A waiting response fails both success checks. For example, WAIT_RESPONSE_TYPE maps
			// to CMD_EXECUTE_WAITING, skips the command, and falls through to TASK_ERROR.
			if (mStatus == CMD_EXECUTE_SUCCESS) {
				mStatus = doCommand();
			}

			if (mStatus == CMD_EXECUTE_SUCCESS) {
				mHandler.sendEmptyMessage(OnlineCmdAttribute.ONLINE_FINISH_TASK_WITH_MESSAGE);

				return TASK_FINISH;
			}
		} catch (Exception e) {
			// An exception from any command lands here. The dialog is closed, and the method still
			// returns TASK_ERROR below.
			mHandler.sendEmptyMessage(OnlineActivity.CLOSE_PROCESS_DIALOG);
		}

		return TASK_ERROR;
	}

	protected ONLINE_TASK_STATUS doCAS() throws Exception {

		mCheckStatusCmd.execute();

		return handleNormalResult();
	}

	protected ONLINE_TASK_STATUS doCommand() throws Exception {

		if (mCommand == null) {
			mHandler.sendEmptyMessage(OnlineActivity.CLOSE_PROCESS_DIALOG);
			return ONLINE_UNKNOW_STATUS;
		}
		mCommand.execute();

		return handleNormalResult();
	}

	protected ONLINE_TASK_STATUS doLogin() throws Exception {

		mLoginCmd.execute();

		return handleNormalResult();
	}

	public void release() {
	}

	public OnlineCommand getOnlineCommand() {
		return mCommand;
	}

	public ONLINE_TASK_STATUS getTaskStatus() {
		return mStatus;
	}

	/**
	 * Translates the data pack's response type into a task status. Every type not listed,
	 * LOGIN_FAILED_TYPE included, becomes CMD_EXECUTE_WARNING. In ProcessTask that warning
	 * triggers a login.
	 */
	protected ONLINE_TASK_STATUS handleNormalResult() {

		ONLINE_TASK_STATUS status = CMD_EXECUTE_WARNING;

		switch (mDataPack.getType()) {

		case INFO_RESPONSE_TYPE:
			status = CMD_EXECUTE_SUCCESS;
			break;

		case USER_CANCEL_RESPONSE_TYPE:
			status = CMD_EXECUTE_CANCEL;
			break;

		case WAIT_RESPONSE_TYPE:
			status = CMD_EXECUTE_WAITING;
			break;

		default:
			status = CMD_EXECUTE_WARNING;
			break;
		}

		return status;
	}

	/**
	 * Points all three commands at the same server, so the auth check, the login and the command
	 * talk to one host.
	 */
	public void setServerUrl(String serverUrl) {
		mLoginCmd.setServerUrl(serverUrl);
		mCheckStatusCmd.setServerUrl(serverUrl);
		mCommand.setServerUrl(serverUrl);
	}
}
