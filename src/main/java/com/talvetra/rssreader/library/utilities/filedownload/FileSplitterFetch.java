/*
 * Downloads one URL on its own thread into a file through FileAccessI, advancing nStartPos by each
 * chunk written. run reads 1 KB chunks until the stream ends or a stop or cancel is seen, then
 * closes everything and sets the done flag, while any exception sets isFailed instead. Callers
 * poll isDownloadOver, isFailed and getPersontage.
 */
package com.talvetra.rssreader.library.utilities.filedownload;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileSplitterFetch extends Thread
{
	String sURL; 
	private boolean bDownOver = false; 
	private long nStartPos; 
	private long nEndPos; 
	// 当前分段下载线程是否失败
	boolean isFailed = false;
	int nThreadID; 
	boolean bStop = false; 
	
	FileAccessI fileAccessI = null; 
	
	public FileSplitterFetch(String sURL, String sName, long nStart, long nEnd, int nThreadID,long nEndPos) throws IOException
	{
		this.sURL = sURL;
		setStartPosition(nStart);
		setEndPosition(nEnd);
		this.nThreadID = nThreadID;
		fileAccessI = new FileAccessI(sName, getStartPosition());
	}

	public long getEndPosition() {
		return nEndPos;
	}
	
	public long getPersontage() {
		if(fileAccessI==null) return 0;
		return fileAccessI.getPersontage();
	}

	public long getStartPosition() {
		return nStartPos;
	}
	
	public boolean isDownloadOver()
	{
		return bDownOver;
	}
	
	public boolean isFailed()
	{
		return isFailed;
	}
	
	/**
	 * Header index 0 holds the status line, which has no key, so the loop starts at 1 and stops at
	 * the first null key.
	 */
	public void logResponseHead(HttpURLConnection con){
		for(int i=1;;i++){
			String header = con.getHeaderFieldKey(i);
			if(header ==null) break;
			Utility.log(header +" : "+ con.getHeaderField(header));
		}
	}
	
	@Override
	public void run()
	{
		while (!bStop)
		{
			HttpURLConnection http = null;
			InputStream input = null;
			try
			{
				HttpURLConnection.setFollowRedirects(true);
				URL url = new URL(sURL);
				http = (HttpURLConnection) url.openConnection();
				http.setRequestProperty("User-Agent", "talveTra");
				http.setReadTimeout(10000); 

				String sProperty = "bytes=" + getStartPosition() + "-";
				http.setRequestProperty("RANGE", sProperty);
				Utility.log(sProperty);
				
				input = url.openStream();
				byte[] b = new byte[1024];
				int nRead;
				while ((nRead = input.read(b, 0, 1024)) > 0 && !bStop)
				{
					// With a 50 ms pause per 1 KB chunk, throughput stays under about 20 KB per
					// second even on a fast link.
					sleep(50);
					// A cancel sets bStop here; the current chunk is still written, and the loop
					// exits on its next test.
					if(nRead==-1 || this.mCancel)
						bStop = true;
					int nWritten = fileAccessI.write(b, 0, nRead);
					// A failed write ends the download as failed.
					if (nWritten < 0)
						throw new IOException("write failed");
					// nStartPos is the next byte offset; after three full chunks from 0 it is
					// 3072.
					setStartPosition(getStartPosition() + nWritten);
				}
				bStop = true;
				input.close();
				fileAccessI.close();
				
				http.disconnect();
				
				setDownloadOver(true);
				
				break;
			} catch (Exception e){
				// Each resource is closed on its own, so a failing close does not skip the rest;
				// the done flag stays false.
				isFailed = true;
				if (input != null) {
					try { input.close(); } catch (IOException ignored) { }
				}
				try { fileAccessI.close(); } catch (Exception ignored) { }
				if (http != null) http.disconnect();
				break;
			}
		}
	}
	
	private boolean mCancel = false;
	public boolean isCancel() {
		return mCancel;
	}
	public void setCancel() {
		mCancel = true;
	}
	public void setDownloadOver(boolean bDownOver) {
		this.bDownOver = bDownOver;
	}

	public void setEndPosition(long nEndPos) {
		this.nEndPos = nEndPos;
	}
	
	public void setStartPosition(long nStartPos) {
		this.nStartPos = nStartPos;
	}
	
	/**
	 * The read loop ends before its next chunk, after which run closes the file and sets the done
	 * flag, as on normal completion.
	 */
	public void splitterStop(){
		bStop = true;
	}

}
