/*
 * Online command bound to the auth-status endpoint; its doAction does nothing.
 */
package com.talvetra.rssreader.library.online.commands;

public class CheckAuthStatusCmd extends OnlineCommand {

	public CheckAuthStatusCmd() {
		super();
		String cmdUrl = "/remoting/checkAuthStatus.cmd";
		this.setCommand(cmdUrl);
	}

	@Override
	protected void doAction() {
	}

}
