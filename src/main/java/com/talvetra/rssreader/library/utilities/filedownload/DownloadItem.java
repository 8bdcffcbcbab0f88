/*
 * Ties one news entry to the SiteFileFetch that downloads its enclosure and, optionally, to a row
 * holder that shows progress. The constructor copies the channel title, news title, id and channel
 * type from the RssNews, and routes the fetch's status messages to the holder's handler. When the
 * download completes, done() reloads the news from the podcast database, marks it preloaded with
 * the downloaded file name, and broadcasts a data-update intent from the current context.
 */
package com.talvetra.rssreader.library.utilities.filedownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvetra.rssreader.library.db.DBAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;

public class DownloadItem {
	private String channelName;
	private String newsName;
	private DownloadItemHolder  holder;
	private SiteFileFetch fetch;
	private int newsid = -1;
	private int mType;
	
	public DownloadItem(SiteFileFetch fetch,DownloadItemHolder viewHolder, RssNews news) {
		setFetch(fetch);
		setHolder(viewHolder);
		setChannelName(news.getParent().getTitle());
		setNewsName(news.getTitle());
		newsid = news.getId();
		mType = news.getParent().getType();
		// The holder's handler is attached only when a holder is given; otherwise the fetch's
		// handler is left as it was.
		if(viewHolder!=null)
			fetch.setHandler(getHolder().statusHandler);
	}
	
	public void done(){
		DBAdapter adapter = DBAdapter.getInstance();
		if(adapter.open(RssType.RT_PODCAST)){
			RssNews nk = adapter.getNews(newsid);
			nk.setIsPreload(true);
			nk.setEnclosureName(getFetch().getFileBeans().getSFileName());
			// The type is filled in only when none was stored: a name ending in the FT_MP3 suffix
			// becomes "audio", anything else "video".
			if(nk.getEnclosureType() == null){
				if(nk.getEnclosureName().endsWith(FileType.FT_MP3)){
					nk.setEnclosureType("audio");
				}else
					nk.setEnclosureType("video");
			}
			adapter.updateNews(nk);
			adapter.close();
		}
		// The current context is cast to Activity, so an Activity must be registered as current
		// when done() runs.
		Context context = RegData.getInstance().getCurrentContext();
		Intent intent = new Intent(Attribute.IDS_UPDATE_DATA);
		((Activity)context).sendBroadcast(intent);
	}

	public String getChannelName() {
		return channelName;
	}

	public SiteFileFetch getFetch() {
		return fetch;
	}

	public DownloadItemHolder getHolder() {
		return holder;
	}

	public int getNewsId() {
		return newsid;
	}

	public String getNewsName() {
		return newsName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	/**
	 * This also makes the item the fetch's parent, so a replacement fetch, as created on resume,
	 * is relinked as well.
	 */
	public void setFetch(SiteFileFetch fetch) {
		fetch.setParent(this);
		this.fetch = fetch;
	}

	public void setHolder(DownloadItemHolder holder) {
		this.holder = holder;
	}

	public void setNewsName(String newsName) {
		this.newsName = newsName;
	}
	
}
