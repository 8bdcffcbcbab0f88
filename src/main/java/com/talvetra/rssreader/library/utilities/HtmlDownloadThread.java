/*
 * Downloads one record's source into a file on a background thread and tells a Handler when it
 * finishes. run() joins the constructor's directory with the record's file name, fetches through
 * MyHttpClient, marks the record successful only on status 200, then posts
 * ID_LIBRARY_DOWNLOAD_FINISHED carrying the record id.
 */
package com.talvetra.rssreader.library.utilities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talvetra.rssreader.library.network.MyHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class HtmlDownloadThread extends Thread {

	private String mFilePath;
	private Handler mHandler;
	private HtmlDownloadRec mDlRec;
	private MyHttpClient mHttpClient;
	
	public HtmlDownloadThread(Handler handler, String dirPath, HtmlDownloadRec dlRec) {
		mHandler = handler;
		mDlRec = dlRec;
		// The platform separator is appended here so run() can concatenate a bare file name.
		mFilePath = dirPath + System.getProperty("file.separator");
	}
	
	public int downloadFile(String urlStr, String outputFile) {
		// Returns 200 unless an exception sets 417 or the file ends up empty, which gives 404.
		int respStatus = 200;
		BufferedInputStream in = null;
	    BufferedOutputStream out = null;
	    try {
	        URL url = new URL(urlStr);
	        URLConnection uCon = url.openConnection();
	        in = new BufferedInputStream(uCon.getInputStream());
	        out = new BufferedOutputStream(new FileOutputStream(outputFile));
	        int i = 0;
	        while ((i = in.read()) != -1) {
	            out.write(i);
	        }
	    } catch (Exception e) {
	    	respStatus = 417;
	    	
	    } finally {
	        if (in != null) {
	            try {
					in.close();
				} catch (IOException e) { }
	        }
	        if (out != null) {
	            try {
					out.flush();
					out.close();
					// an empty output file counts as not found
					File fo = new File(outputFile);
					// The size check runs after close, so a failed fetch leaving a zero-byte file
					// reports 404 rather than 417, and that file is deleted.
					if(fo.length() == 0) {
						respStatus = 404;
						fo.delete();
					}
				} catch (IOException e) {
				}
	        }
	    }
	    return respStatus;
	}
	
	@Override
	public void run() {
		Looper.prepare();
		String outFile = mFilePath + mDlRec.getFileName();
		mHttpClient = new MyHttpClient();
		mHttpClient.downloadFile(mDlRec.getActSource(), outFile);
		if(mHttpClient.getStatusCode() == 200)
			mDlRec.setSuccess(true);
		else
			mDlRec.setSuccess(false);
		Bundle b = new Bundle();
		// Only the id travels in the message; the handler must read the success flag from the
		// shared record object.
		b.putInt("id",mDlRec.getId());
		Message m = mHandler.obtainMessage(Attribute.ID_LIBRARY_DOWNLOAD_FINISHED);
		m.setData(b);
		mHandler.sendMessage(m);
	}

	public void abort() {
	}

}
