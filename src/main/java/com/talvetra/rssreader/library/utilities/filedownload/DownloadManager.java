/*
 * Keeps a process-wide queue of DownloadItems and runs their fetches on a fixed thread pool.
 * submit accepts an item only while the queue holds fewer than max_download entries; cancel, stop
 * and resume act on the entry at index 0. hasDownload and refresh remove entries whose fetch
 * reports DONE or CANCELED, which frees the slot for the next submit.
 */
package com.talvetra.rssreader.library.utilities.filedownload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager{
	public static String DOWNLOAD_STATUS = "Download_Status";
	public static String DOWNLOAD_FILENAME = "Download_FileName";
	private static DownloadManager _instance=null;
	
	/**
	 * Sizes both the thread pool and the queue limit used in submit, so with 1 only one download
	 * can be queued at a time.
	 */
	private int max_download = 1;

	private int max_flow = 200;
	
	private boolean hasDownload = false;
	
	private ExecutorService executor = null;
	
	List<DownloadItem> reference = null;
	
	public static DownloadManager getInstance(){
		if(_instance == null)
			_instance = new DownloadManager();
		return _instance;
	}
	
	private DownloadManager() {
		executor = Executors.newFixedThreadPool(max_download);
		reference = new ArrayList<DownloadItem>();
	}
	
	/**
	 * The head fetch is cancelled and removed only if hasDownload() still reports an active one;
	 * otherwise nothing changes and false is returned.
	 */
	public boolean cancelDownload(){
		if(hasDownload()){
			DownloadItem item = reference.get(0);
			item.getFetch().siteCancel();
			reference.remove(0);
			hasDownload = false;
			return true;
		}
		return false;
	}
	
	public int getDownloadCount(){
		return reference.size();
	}
	
	public DownloadItem getDownloadItem(int pos){
		return reference.get(pos);
	}
	
	/**
	 * The flag alone is not relied on: the head fetch's status is checked, and a finished or
	 * cancelled head is removed before false is returned.
	 */
	public boolean hasDownload(){
		if(hasDownload){
			if(reference==null || reference.isEmpty())
				return false;
			DownloadItem item = reference.get(0);
			SiteFileFetch fetch = item.getFetch();
			// 2004: finished, 2002: failed
			boolean isFinished = fetch.getStatus() == SiteFileFetch.DONE;
			boolean isFailed = fetch.getStatus() == SiteFileFetch.CANCELED;
			if(isFinished || isFailed){
				reference.remove(0);
				return false;
			}
			return true;
		}
		return hasDownload;
	}
	
	/**
	 * An entry is kept only when its fetch thread is not running and its status is neither
	 * CANCELED nor DONE; every other entry is removed.
	 */
	public void refresh(){
		for (Iterator<DownloadItem> it = reference.iterator(); it.hasNext();)
		{
			DownloadItem item = it.next();
			SiteFileFetch fetch = item.getFetch();
			// 2002: failed, 2004: finished
			if(!fetch.isAlive() && fetch.getStatus() != SiteFileFetch.CANCELED && fetch.getStatus() != SiteFileFetch.DONE)
				continue;
			it.remove();
		}
	}
	
	/**
	 * Builds a new SiteFileFetch from the head item's bean and resubmits it, with setFetch
	 * relinking its parent; if the constructor throws, the old fetch is submitted again.
	 */
	public void resumeDownload(){
		DownloadItem item = reference.get(0);
		SiteFileFetch fetch = item.getFetch();
		SiteInfoBean bean = fetch.getFileBeans();
		try {
			fetch = new SiteFileFetch(bean);
			item.setFetch(fetch);
		} catch (IOException e) {
		}
		executor.submit(fetch);
	}
	
	public void stopDownload(){
		DownloadItem item = reference.get(0);
		item.getFetch().siteStop();
	}
	
	public boolean submit(DownloadItem fetch){
		if(reference.size()>=max_download)
			return false;
		else 
			hasDownload = true;
		reference.add(fetch);
		SiteFileFetch fetcher = fetch.getFetch();
		// 2003: waiting
		fetcher.setStatus(SiteFileFetch.SCHEDULING);
		executor.submit(fetcher);
		return true;
	}
	
}
