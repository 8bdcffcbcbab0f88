/*
 * Asks the server which saved folders can be restored, for channels or podcasts depending on the
 * flag. The parse handler appends one OnlineFolder per folder element to folderList. doAction
 * marks the reply as waiting and sends that same list object to the handler with
 * ONLINE_GET_FOLDERS_FROM_SERVER, then runs the base action. queryUserAction is overridden empty,
 * so the base class's user-query step is skipped here.
 */
package com.talvetra.rssreader.library.online.commands;

import android.os.Message;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.online.data.CmdResponse;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_RESPONSE_TYPE;
import com.talvetra.rssreader.library.online.data.OnlineFolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FindRestorableFoldersCmd extends OnlineCommand {
	/**
	 * Created once per command and only ever appended to. A second run adds to the earlier
	 * entries.
	 */
	private List<OnlineFolder> folderList = null;

	private boolean mIsPodcast = false;

	public FindRestorableFoldersCmd() {
		super();
		String cmdUrl = "/remoting/findRestorableFolders.cmd";
		this.setCommand(cmdUrl);
		mParseResultHandler = this.new OnParseResultExt();
		folderList = new ArrayList<OnlineFolder>();
	}

	public FindRestorableFoldersCmd(boolean flag) {
		super();
		String cmdUrl = "/remoting/findRestorableFolders.cmd";
		this.setCommand(cmdUrl);
		mParseResultHandler = this.new OnParseResultExt();
		folderList = new ArrayList<OnlineFolder>();
		mIsPodcast = flag;
	}

	@Override
	protected void queryUserAction() {

	}

	@Override
	protected void setPreference() {
		super.setPreference();
		// Sent as "Channel" by default and as "Podcast" when the flag is true.
		String folderType = "Channel";
		if (mIsPodcast) {
			folderType = "Podcast";
		}
		mParams.add(new BasicNameValuePair("folderType", folderType));

		String langId = String.valueOf(RegData.getInstance().getLangId());
		mParams.add(new BasicNameValuePair("language_gui", langId));
	}

	@Override
	protected void doAction() {

		mDataPack.setType(ONLINE_RESPONSE_TYPE.WAIT_RESPONSE_TYPE);
		Message msg = mHandler.obtainMessage();
		// The message carries this list object itself, so the receiver sees the entries parsed
		// before doAction.
		msg.obj = folderList;
		msg.what = OnlineCmdAttribute.ONLINE_GET_FOLDERS_FROM_SERVER;
		mHandler.sendMessage(msg);
		super.doAction();
	}

	public class OnParseResultExt implements CmdResponse.OnParseResult {
		public void parseResult(Element xmlRoot) {
			// Every folder element in the reply is read, wherever it is nested.
			NodeList folderList2 = xmlRoot.getElementsByTagName("folder");
			int length = folderList2.getLength();
			for (int i = 0; i < length; i++) {
				Element folderNode = (Element) folderList2.item(i);
				// Each folder must have id, name and title children with text, because the first
				// child of each is read without a check.
				String id = folderNode.getElementsByTagName("id").item(0).getFirstChild().getNodeValue();
				String name = folderNode.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
				String title = folderNode.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();
				OnlineFolder mFolder = new OnlineFolder();
				mFolder.setId(id);
				mFolder.setName(name);
				mFolder.setTitle(title);
				folderList.add(mFolder);
			}
		}
	}
}
