/*
 * Runs one download on its own thread, resuming from a ".info" file kept beside the target when
 * that file reads cleanly. On a fresh start run() asks the server for the length through
 * getFileSize() and splits it into nStartPos/nEndPos ranges. It then starts a FileSplitterFetch
 * and polls every 500 ms, sending progress and saving positions with write_nPos() until the
 * fetchers finish or bStop is set. siteStop() and siteCancel(), called from other threads, share
 * bStop, done and status with the loop under the object lock. setParent() must be called before a
 * download completes, since completion calls parent.done().
 */
package com.talvetra.rssreader.library.utilities.filedownload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talvetra.rssreader.notifies.DownloadNotify;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 主类(主线程) 文件下载器
 */

public class SiteFileFetch extends Thread {

    /**
     * Message.what codes: DOWNLOAD_LENGTH carries the length in obj from getFileSize, and
     * FILE_IS_NOT_ACCESS carries the file name in obj from run.
     */
    public final static int DOWNLOAD_LENGTH = 1000;
    public final static int DOWNLOAD_FINISH = 1001;
    public final static int FILE_IS_NOT_ACCESS = 2110;

    /**
     * Status values, sent as Message.what by sendMessage and by the progress loop in run.
     */
    public final static int STOP = 2001;        //　暂停　
    public final static int DOWNLOADING = 2000; //　正在下载
    public final static int CANCELED = 2002;    //　取消
    public final static int SCHEDULING = 2003; //　准备开始
    public final static int DONE = 2004;        //　下载完成
    /**
     * Set by run when positions were loaded from the ".info" file.
     */
    public final static int RESUME = 2005;

    SiteInfoBean siteInfoBean = null; //　文件信息Bean
    FileSplitterFetch[] fileSplitterFetch; //　 负责每条线程下载的文件
    long nFileLength = 0;  //　文件名大小(文件总长度)
    /**
     * Decides whether run queries the server and splits the file, or reuses the saved positions.
     */
    boolean bFirst = true; //　是否第一次下载
    /**
     * Volatile because siteStop and siteCancel set it from another thread while run polls it.
     */
    volatile boolean bStop = false; //　停止标志位
    File tmpFile;  //　缓存的文件
    DataOutputStream output; //　输出到文件中
    /**
     * Stays true unless stop or cancel clears it; run reports DONE only while it is still true.
     */
    private volatile boolean done = true;

    /**
     * One slot per splitter; its length is the count that write_nPos stores first.
     */
    long[] nStartPos; //　 开始位置(下载的起点)
    long[] nEndPos;   //　 结束位置(下载的终点)

    /**
     * Volatile so that getStatus on other threads sees changes made by run, siteStop and
     * siteCancel.
     */
    private volatile int status = STOP;
    private Handler mParentHandler;
    private DownloadItem parent = null;

    /**
     * If the ".info" file exists and reads cleanly, positions and length come from it and bFirst turns false.
     * Otherwise one zeroed start/end slot is made per nSplitter.
     */
    public SiteFileFetch(SiteInfoBean _pSiteInfoBean) throws IOException {
        siteInfoBean = _pSiteInfoBean;
        //初始化文件
        String dir = _pSiteInfoBean.getSFilePath() + File.separator;
        File _tmpfilePath = new File(dir);
        if (!_tmpfilePath.exists()) {
            _tmpfilePath.mkdirs();
        }
        // 缓存文件
        tmpFile = new File(_pSiteInfoBean.getSFilePath() + File.separator + _pSiteInfoBean.getSFileName() + ".info");
        if (tmpFile.exists()) {
            bFirst = false;
            read_nPos(); //读取缓存文件
        } else {
            // 初始化开始位置和结束位置
            nStartPos = new long[_pSiteInfoBean.getNSplitter()];
            nEndPos = new long[_pSiteInfoBean.getNSplitter()];
        }
    }

    /**
     * Same setup as the first constructor, but status messages go to this handler instead of
     * DownloadNotify, and getFileSize also reports the length to it.
     */
    public SiteFileFetch(SiteInfoBean _pSiteInfoBean, Handler _pHandler) throws IOException {
        siteInfoBean = _pSiteInfoBean;
        mParentHandler = _pHandler;
        //初始化文件
        String dir = _pSiteInfoBean.getSFilePath() + File.separator;
        File _tmpfilePath = new File(dir);
        if (!_tmpfilePath.exists()) {
            _tmpfilePath.mkdirs();
        }
        // 缓存文件
        tmpFile = new File(_pSiteInfoBean.getSFilePath() + File.separator + _pSiteInfoBean.getSFileName() + ".info");
        if (tmpFile.exists()) {
            bFirst = false;
            read_nPos();
        } else {
            // 初始化开始位置和结束位置
            nStartPos = new long[_pSiteInfoBean.getNSplitter()];
            nEndPos = new long[_pSiteInfoBean.getNSplitter()];
        }
    }

    /**
     * Accepts only a single path component, so a name taken from a redirect URL stays inside
     * sFilePath; "a.mp3" passes, while "", "..", "x/y" and "x\y" fail.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') == -1 && name.indexOf('\\') == -1
                && name.indexOf(File.separatorChar) == -1
                && name.indexOf('\0') == -1;
    }

    /**
     * Only prints the code to standard error; callers still return their own error value.
     */
    private void processErrorCode(int nErrorCode) {
        System.err.println("Error Code : " + nErrorCode);
    }

    /**
     * Format must match write_nPos: int count, then count pairs of start/end longs, then the total
     * length. Any failure discards the saved positions and falls back to a fresh start.
     */
    private void read_nPos() {
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(tmpFile));
            // A truncated file ends in EOFException and a negative count in
            // NegativeArraySizeException; both catches reset to a fresh start.
            int nCount = input.readInt();
            nStartPos = new long[nCount];
            nEndPos = new long[nCount];
            for (int i = 0; i < nStartPos.length; i++) {
                nStartPos[i] = input.readLong();
                nEndPos[i] = input.readLong();
            }
            nFileLength = input.readLong();
            // Keeps the bean's length in step with the value resumed from the file.
            siteInfoBean.setsFileLength(nFileLength);
            input.close();
        } catch (IOException e) {
            resetPositions();
        } catch (Exception e) {
            resetPositions();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Restores the state of a missing ".info" file, so run queries the length and splits the
     * ranges again.
     */
    private void resetPositions() {
        bFirst = true;
        nFileLength = 0;
        nStartPos = new long[siteInfoBean.getNSplitter()];
        nEndPos = new long[siteInfoBean.getNSplitter()];
    }

    /**
     * Sends the current status as what, with the file name under
     * DownloadManager.DOWNLOAD_FILENAME, falling back to DownloadNotify.downloadNotifyHandler when
     * no handler is set.
     */
    private void sendMessage() {
        //发送下载完成的消息
        Message _pMessage = new Message();
        _pMessage.what = status;
        Bundle _pBundle = new Bundle();
        _pBundle.putString(DownloadManager.DOWNLOAD_FILENAME, siteInfoBean.getSFileName());
        _pMessage.setData(_pBundle);
        if (mParentHandler != null)
            mParentHandler.sendMessage(_pMessage);
        else
            DownloadNotify.downloadNotifyHandler.sendMessage(_pMessage);
    }

    /**
     * Saves live positions from the fetchers rather than nStartPos; slots without a fetcher keep
     * their nStartPos/nEndPos values. On an exception the file may be partly written, and the error is
     * dropped.
     */
    private void write_nPos() {
        try {
            // Truncates and rewrites the whole file on each call; run calls this on every 500 ms
            // pass.
            output = new DataOutputStream(new FileOutputStream(tmpFile));
            output.writeInt(nStartPos.length);
            for (int i = 0; i < nStartPos.length; i++) {
                // run creates a single fetcher, so slot 0 takes its live positions and any later
                // slots keep their stored values.
                if (i < fileSplitterFetch.length) {
                    output.writeLong(fileSplitterFetch[i].getStartPosition());
                    output.writeLong(fileSplitterFetch[i].getEndPosition());
                } else {
                    output.writeLong(nStartPos[i]);
                    output.writeLong(nEndPos[i]);
                }
            }
            output.writeLong(nFileLength);
            output.close();
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // return download percentage
    public synchronized int getDownloadPercentage(){
        int persontage  = 0;
        if ( status == DONE )
            persontage = 100;
        else if(status == CANCELED || status == SCHEDULING || status == STOP){
            persontage = 0;
        }else{
            // Before run has created the fetcher or its fileAccessI, progress reads as 0.
            if (fileSplitterFetch == null || fileSplitterFetch[0] == null || fileSplitterFetch[0].fileAccessI == null)
                return 0;
            else{
                // The value is divided by nFileLength and scaled; 250000 with a length of 1000000
                // gives 25. With an unknown length (-1) the raw value is returned unscaled.
                long lCompleteSize = fileSplitterFetch[0].fileAccessI.getPersontage();
                if ( nFileLength == -1)
                    persontage = (int)lCompleteSize;
                else
                    persontage = (int)(lCompleteSize * 1.0 / nFileLength * 100);
            }
        }
        return persontage;
    }

    public SiteInfoBean getFileBeans() {
        return siteInfoBean;
    }

    /**
     * Returns the cached length when nonzero, -2 for HTTP status 400 or above or a redirect
     * without a Location or past the twentieth, and -1 when no Content-Length is found.
     */
    public long getFileSize() {
        long nFileLength = -1;
        if (this.nFileLength != 0)
            return this.nFileLength;
        HttpURLConnection mHttpCon = null;
        try {
            // This static setting applies to connections opened afterwards; redirects are followed
            // by hand below so the file name can be taken from each new URL.
            HttpURLConnection.setFollowRedirects(false);
            mHttpCon = (HttpURLConnection) (new URL(siteInfoBean.getSSiteURL())).openConnection();
            mHttpCon.setRequestProperty("User-Agent", "talveTra");
            int nRspCode = mHttpCon.getResponseCode();
            if (nRspCode >= 400) {
                processErrorCode(nRspCode);
                return -2;
            }
            mHttpCon.getHeaderField("Content-Length");


            int nRedirects = 0;
            while (nRspCode == HttpURLConnection.HTTP_MOVED_PERM || nRspCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                mHttpCon.disconnect();
                String strNewURL = mHttpCon.getHeaderField("Location");
                // Gives up when Location is missing or after 20 redirects, returning the same -2
                // as an HTTP error.
                if (strNewURL == null || ++nRedirects > 20) {
                    processErrorCode(nRspCode);
                    return -2;
                }
                // Resolves a relative Location against the URL just requested.
                strNewURL = new URL(mHttpCon.getURL(), strNewURL).toString();

                int nBegin = strNewURL.lastIndexOf("/"), nEnd = strNewURL.lastIndexOf("?");
                String strNewFileName = null;

                if (nEnd != -1)
                    strNewFileName = strNewURL.substring(nBegin + 1, nEnd);
                else
                    strNewFileName = strNewURL.substring(nBegin + 1);

                if (isPlainFileName(strNewFileName))
                    siteInfoBean.setSFileName(strNewFileName);

                mHttpCon = (HttpURLConnection) (new URL(strNewURL)).openConnection();
                nRspCode = mHttpCon.getResponseCode();
            }
            if (nRspCode >= 400) {
                processErrorCode(nRspCode);
                return -2;
            }

            mHttpCon.getHeaderField("content-type");
            mHttpCon.getHeaderField("content-length");

            // Index 0 can be the status line, whose key is null and would end the loop at once, so
            // the scan starts at 1; a non-numeric value throws and leaves -1.
            for (int i = 1; ; i++) {
                String header = mHttpCon.getHeaderFieldKey(i);
                if (header == null)
                    break;
                if (header.equalsIgnoreCase("Content-Length")) {
                    nFileLength = Long.parseLong(mHttpCon.getHeaderField(header));
                    break;
                }
            }
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (mHttpCon != null)
                mHttpCon.disconnect();
        }
        Utility.log(String.valueOf(nFileLength));
        Message message = new Message();
        // The length is sent as a boxed Long in obj, and only when a handler was given; the -2
        // returns above skip this and the bean update.
        if (mParentHandler != null) {
            message.what = DOWNLOAD_LENGTH;
            message.obj = nFileLength;
            mParentHandler.sendMessage(message);
        }
        siteInfoBean.setsFileLength(nFileLength);
        return nFileLength;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void run() {
        try {
            if (bFirst) {
                nFileLength = getFileSize();
                // With an unknown length the ranges stay at zero, and the fetcher starts with 0..0
                // and a total of -1.
                if (nFileLength == -1) {
                    Utility.log("File Length is not known!");
                } else if (nFileLength == -2) {
                    Message msg = new Message();
                    msg.what = FILE_IS_NOT_ACCESS;
                    msg.obj = siteInfoBean.getSFileName();
                    if (mParentHandler != null)
                        mParentHandler.sendMessage(msg);
                    else
                        DownloadNotify.downloadNotifyHandler.sendMessage(msg);
                    Utility.log("File is not access!");
                    return;
                } else {
                    // 　分割文件
                    for (int i = 0; i < nStartPos.length; i++) {
                        // A length of 1000 over 3 slots gives a step of 333: starts 0, 333, 666
                        // and ends 333, 666, 1000, so each end is the next start and the last slot
                        // takes the remainder.
                        nStartPos[i] = i * (nFileLength / nStartPos.length);
                    }
                    for (int i = 0; i < nEndPos.length - 1; i++) {
                        nEndPos[i] = nStartPos[i + 1];
                    }
                    nEndPos[nEndPos.length - 1] = nFileLength;
                }
            } else {
                // 如果缓存文件存在，代表已经下载过，转变状态
                status = RESUME;
                sendMessage();
            }

            // Only one fetcher is created, for slot 0, whatever nSplitter is.
            fileSplitterFetch = new FileSplitterFetch[1];

            fileSplitterFetch[0] = new FileSplitterFetch(
                    siteInfoBean.getSSiteURL(),
                    siteInfoBean.getSFilePath() + File.separator + siteInfoBean.getSFileName(),
                    nStartPos[0],
                    nEndPos[0],
                    0, nFileLength);

            Utility.log("Thread 0 , nStartPos = " + nStartPos[0] + ", nEndPos = " + nEndPos[0]);
            fileSplitterFetch[0].start();
            while (!bStop) {
                // Checking bStop and setting DOWNLOADING under the lock keeps this loop from
                // overwriting the STOP or CANCELED status that siteStop or siteCancel set under
                // the same lock.
                synchronized (this) {
                    if (bStop)
                        break;
                    status = DOWNLOADING;
                }
                if (mParentHandler != null) {
                    Message message = new Message();
                    int persontage = getDownloadPercentage();
                    message.what = status;
                    message.arg1 = persontage;
                    // arg2 tells the receiver whether arg1 is a percentage (1) or a raw value from
                    // an unknown length (0).
                    if (nFileLength == -1)
                        message.arg2 = 0;
                    else
                        message.arg2 = 1;
                    mParentHandler.sendMessage(message);
                }
                // Saving positions on each pass lets a later SiteFileFetch resume from about where
                // this one stopped.
                write_nPos();
                Utility.sleep(500);
                boolean breakWhile = true;
                // The loop ends when every fetcher reports isDownloadOver, or earlier when bStop
                // is set.
                for (int i = 0; i < fileSplitterFetch.length; i++) {
                    if (!fileSplitterFetch[i].isDownloadOver()) {
                        breakWhile = false;
                        break;
                    }
                }
                if (breakWhile)
                    break;
            }

            // After stop or cancel done is false, so no DONE message is sent and parent is not
            // told.
            if (done == true) {
                status = DONE;
                sendMessage();
                parent.done();
                // Removing the ".info" file makes the next SiteFileFetch for this bean start
                // fresh.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    public synchronized void setHandler(Handler _pHandler) {
        mParentHandler = _pHandler;
    }

    public void setParent(DownloadItem _pParent) {
        parent = _pParent;
    }

    public void setStatus(int _status) {
        status = _status;
    }

    /**
     * Stops the fetchers and then deletes both the ".info" file and the partial file, so a
     * cancelled download cannot be resumed.
     */
    public void siteCancel() {
        synchronized (this) {
            status = CANCELED;
            bStop = true;
            done = false;
        }
        // The fetchers are null until run has created them, so a cancel before that only changes
        // the flags.
        if (fileSplitterFetch != null)
            for (int i = 0; i < nStartPos.length; i++)
                if (fileSplitterFetch[i] != null)
                    fileSplitterFetch[i].splitterStop();

        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        String path = siteInfoBean.getSFilePath() + File.separator + siteInfoBean.getSFileName();
        File file = new File(path);
        if (file.exists())
            file.delete();
        sendMessage();
    }

    /**
     * Keeps the ".info" file and the partial file, so a new SiteFileFetch on the same bean resumes
     * through read_nPos.
     */
    public void siteStop() {
        synchronized (this) {
            status = STOP;
            bStop = true;
            done = false;
        }
        if (fileSplitterFetch != null)
            for (int i = 0; i < nStartPos.length; i++)
                if (fileSplitterFetch[i] != null)
                    fileSplitterFetch[i].splitterStop();
        sendMessage();
    }
}
