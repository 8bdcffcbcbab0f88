/*
 * Asks the server for its member service URL. The parse handler stores the text of the first
 * memberSvcUrl inside the first service element in resultUrl, which stays "" until a parse sets
 * it.
 */
package com.talvetra.rssreader.library.online.commands;

import com.talvetra.rssreader.library.online.data.CmdResponse;

import org.w3c.dom.Element;

public class FindServiceUrlCmd extends OnlineCommand {
	private String resultUrl;

	public String getResultUrl() {
		return resultUrl;
	}

	public FindServiceUrlCmd() {
		super();
		resultUrl="";
		String cmdUrl = "/remoting/findServiceUrl.cmd";
		this.setCommand(cmdUrl);
		mParseResultHandler = this.new OnParseResultExt();
	}

	public class OnParseResultExt implements CmdResponse.OnParseResult {
		public void parseResult(Element xmlRoot) {
			// The reply must contain a service element with a memberSvcUrl child holding text.
			Element serviceList = (Element) xmlRoot.getElementsByTagName("service").item(0);
			Element nodeColumn = (Element) serviceList.getElementsByTagName("memberSvcUrl").item(0);
			resultUrl = nodeColumn.getFirstChild().getNodeValue();
		}
	}
}
