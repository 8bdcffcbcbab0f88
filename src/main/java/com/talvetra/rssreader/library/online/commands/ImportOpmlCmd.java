/*
 * Restores one server folder as OPML. setPreference sends the folder id, the folder type and the
 * GUI language. The parse handler copies the reply's first opml subtree back into XML text in
 * mOpmlStr. doAction parses that text into an RssFolder tree. When parsing succeeds, it posts the
 * tree to the handler with ONLINE_PARSE_OPML and then runs the base action. mOpmlStr is the only
 * link between parsing and doAction. If serialization fails, it stays "" and RssUtils.parse
 * decides the outcome.
 */
package com.talvetra.rssreader.library.online.commands;

import android.os.Message;
import android.util.Xml;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.online.data.CmdResponse;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute;
import com.talvetra.rssreader.library.online.data.OnlineCmdAttribute.ONLINE_RESPONSE_TYPE;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ImportOpmlCmd extends OnlineCommand {

	private String mFolderId = "";
	private String mFolderType = "";
	private String mOpmlStr = "";
	
	public ImportOpmlCmd(String folderId, String folderType) {
		super();
		mFolderId = folderId;
		mFolderType = folderType;
		mParseResultHandler = this.new OnParseResultExt();
		String cmdUrl = "/remoting/restoreOpml.cmd";
		this.setCommand(cmdUrl);
	}
	
	private class OnParseResultExt implements CmdResponse.OnParseResult {

		/**
		 * Rewrites a DOM subtree depth-first: the start tag, its attributes, then each child in
		 * order. Text and CDATA children are written as escaped text, and element children
		 * recurse. Any other node type, such as a comment, is dropped.
		 */
		private void dom2String(Node node, XmlSerializer serializer)
				throws IllegalArgumentException, IllegalStateException,
				IOException {
			serializer.startTag("", node.getNodeName());
			parseAttributes(node, serializer);
			NodeList nodeChild = node.getChildNodes();
			for (int i = 0; i < nodeChild.getLength(); i++) {
				Node child = nodeChild.item(i);
				if (child.getNodeType() == Node.TEXT_NODE
						|| child.getNodeType() == Node.CDATA_SECTION_NODE) {
					serializer.text(new String(child.getNodeValue().getBytes("UTF-8")));
				} else if (child.getNodeType() == Node.ELEMENT_NODE) {
					dom2String(child, serializer);
				}
			}
			serializer.endTag("", node.getNodeName());
		}

		private void parseAttributes(Node node, XmlSerializer serializer)
				throws IllegalArgumentException, IllegalStateException,
				IOException {
			NamedNodeMap attributes = node.getAttributes();

			// Nodes without an attribute map get a bare start tag.
			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++) {

					Attr att = (Attr) attributes.item(i);

					serializer.attribute("", att.getName(), att.getValue());

				}

			}

		}

		public void parseResult(Element xmlRoot) {
			XmlSerializer serializer = Xml.newSerializer();
			OutputStream os = new ByteArrayOutputStream();
			try {
				serializer.setOutput(os, "UTF-8");
				// The declaration is written with UTF-8 and standalone set to true.
				serializer.startDocument("UTF-8", true);

				// Only the first opml element is copied, so the reply must contain one.
				Node opmlNode = xmlRoot.getElementsByTagName("opml").item(0);
				dom2String(opmlNode, serializer);
				serializer.endDocument();
				mOpmlStr = os.toString();
				os.close();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
	     }	
	}
	@Override
	protected void setPreference() {
		super.setPreference();
		mParams.add(new BasicNameValuePair("folderId", mFolderId));
		mParams.add(new BasicNameValuePair("folderType", mFolderType));
		String langId = String.valueOf(RegData.getInstance().getLangId());
		mParams.add(new BasicNameValuePair("language_gui", langId));
		
	}

	@Override
	protected void queryUserAction() {		
		super.queryUserAction();
	}
	
	@Override
	protected void doAction() {
		// The reply is marked as waiting before the parsed tree is handed off.
		mDataPack.setType(ONLINE_RESPONSE_TYPE.WAIT_RESPONSE_TYPE);
		RssFolder rootFolder = new RssFolder();
		// The tree is posted only when parsing succeeds; otherwise only the base action runs.
		if(RssUtils.parse(mOpmlStr, rootFolder)) {
			
			Message msg = mHandler.obtainMessage();
			msg.what = OnlineCmdAttribute.ONLINE_PARSE_OPML;
			msg.obj = rootFolder;
			mHandler.sendMessage(msg);
		}

		super.doAction();
	}
}
