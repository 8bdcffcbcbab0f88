/*
 * Fetches default or resource-center lists of channels or podcasts from the server. The
 * constructor picks one of four endpoints from the folder type and the resource-center flag.
 * setPreference sends the internal code and a locale, where "all" stands for language 0. The parse
 * handler checks mLangId again. With 0 it collects one ChannelListItem per opml element. Otherwise
 * it keeps only the first URL in mPath. Callers read getChannelList or getPath after the command
 * runs.
 */
package com.talvetra.rssreader.library.online.commands;

import com.talvetra.rssreader.library.model.ChannelListItem;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.online.data.CmdResponse;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;

/** the format of response
 *  <opml_list>
 *    <opml localeId="1">
 *      <url>...</url>
 *      <title>...</title>
 *    </opml>
 *    <opml>.......</opml>
 *  </opml_list>
 */

public class FindDefaultChannel extends OnlineCommand {
	/**
	 * Filled only when mLangId is 0; never cleared, so running the command twice appends to it.
	 */
	private ArrayList<ChannelListItem> mChannelListItem;
	/**
	 * Set only for a non-zero mLangId; otherwise stays null.
	 */
	private String mPath = null;
	private int mLangId = 0;

	public FindDefaultChannel(int mFolderType,boolean mIsResCenter, int mLangId) {
		super();
		mChannelListItem = new ArrayList<ChannelListItem>();
		this.mLangId = mLangId;
		// Any folder type other than RT_RSS selects the podcast endpoint in both branches.
		if(mIsResCenter) {
			if(mFolderType == RssType.RT_RSS) {
				this.setCommand("/remoting/mobile/findResCenterChannel.cmd");
			}
			else {
				this.setCommand("/remoting/mobile/findMedCenterPodcast.cmd");
			}
		} else {
			if(mFolderType == RssType.RT_RSS) {
				String cmdUrl = "/remoting/mobile/findDefaultChannel.cmd";
				this.setCommand(cmdUrl);
			} else {
				this.setCommand("/remoting/mobile/findDefaultPodcast.cmd");
			}
		}

		mParseResultHandler = this.new OnParseResultExt();
	}
	
	public ArrayList<ChannelListItem> getChannelList() {
		return mChannelListItem;
	}
	
	public String getPath() {
		return mPath;
	}
	
	/**
	 * Changing this after construction affects both the localeId sent and which parse branch runs.
	 */
	public void setLangId(int langId) {
        if(mLangId != langId) {
        	mLangId = langId;
        }
	}
	
	@Override
	protected void setPreference() {
		super.setPreference();
		String internalCode = RegData.getInstance().getDataFile().getInternalCode();
		String localeId = "";
		// 0 requests every locale. For example, 3 sends "3".
		if(mLangId == 0) {
			localeId = "all";
		}
		else {
			localeId = String.valueOf(mLangId);
		}
		
		mParams.add(new BasicNameValuePair("internalCode", internalCode));
		mParams.add(new BasicNameValuePair("localeId", localeId));
	}
	
    public class OnParseResultExt implements CmdResponse.OnParseResult {
    	public void parseResult(Element xmlDoc) 
    	{
    		 if(mLangId == 0) {
			    	int opmlLength = xmlDoc.getElementsByTagName("opml").getLength();

			    	for(int i = 0; i < opmlLength; i++) {
			    		Element opmlElement = (Element)xmlDoc.getElementsByTagName("opml").item(i);
				    	Element urlElement = (Element)opmlElement.getElementsByTagName("url").item(0);
				    	Element titleElement = (Element)opmlElement.getElementsByTagName("title").item(0);
				    	// Every opml element must carry a numeric localeId attribute, or
				    	// Integer.valueOf throws.
				    	int langId = Integer.valueOf(opmlElement.getAttribute("localeId"));
				    	// The url and title elements must contain text, because their first child
				    	// node is read.
				    	String strUrl = urlElement.getFirstChild().getNodeValue();
				    	String strTitle = titleElement.getFirstChild().getNodeValue();
				    	
				    	ChannelListItem chItem = new ChannelListItem(langId, strUrl, strTitle);
				    	
				    	mChannelListItem.add(chItem);
			    	}
			    	
    		 } else {
			    	// Only the first opml element is used; any others are ignored.
			    	Element opmlElement = (Element)xmlDoc.getElementsByTagName("opml").item(0);
			    	Element urlElement = (Element)opmlElement.getElementsByTagName("url").item(0);
			    	mPath = urlElement.getFirstChild().getNodeValue();
    		 }
      }
    }
}
