/*
 * Writes downloaded bytes to a file through a 20 KB buffer and keeps a running count of bytes
 * written in nSize. write and getPersontage are synchronized, so another thread can poll the count
 * while a download thread writes.
 */
package com.talvetra.rssreader.library.utilities.filedownload;

import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class FileAccessI implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final int DOWNLOAD_LENGTH = 1000;
	
	private Handler parentHandler;
	private static final int bufferSize = 1024 * 20;
    RandomAccessFile oSavedFile;
    long nPos;
    int nStart = 0;
    long nSize = 0;
    BufferedOutputStream bos;
    
    public FileAccessI() throws IOException
    {
        this("", 0);
    }
 
    /**
     * FileOutputStream opens sName from scratch, replacing any existing content.
     */
    public FileAccessI(String sName, long nPos) throws IOException
    {
    	bos = new BufferedOutputStream(new FileOutputStream(sName), bufferSize );
    }
    
    /**
     * Flushing before close writes out the buffered tail; IOExceptions from either call are
     * swallowed.
     */
    public void close() {
    	try {
			bos.flush();
			bos.close();
		} catch (IOException e) {
		}
	}

    public synchronized long getPersontage() {
		return nSize;
	}
    
    /**
     * On success nLen is returned and added to nSize; if the stream throws, -1 is returned and the
     * count is unchanged.
     */
    public synchronized int write(byte[] b, int nStart, int nLen)
    {
        int n = -1;
        try {
			bos.write(b, nStart, nLen);
			nSize += nLen;
			return nLen;
		} catch (IOException e) {
		}
    	return n;
    }
}
