/*
 * Holds the URL, save folder, file name, splitter count and length of one download. SiteFileFetch
 * reads these values and writes back the name from a redirect and the length it learns.
 */
package com.talvetra.rssreader.library.utilities.filedownload;

/**
 * 文件信息Bean
 *
 *
 */
public class SiteInfoBean{
    
    /**
     * 下载路径
     */
    private String sSiteURL = "";

    /**
     * 文件名称
     */
    private String sFileName = "";

    /**
     * 　保存路径
     */
    private String sFilePath = "";    

    /**
     * 下载线程数
     */
    private int nSplitter = 1;
    /**
     * Stays 0 until SiteFileFetch stores a length from the ".info" file or the server; -1 means
     * the server gave none.
     */
    private long sFileLength = 0;

    /**
     * Empty URL, path and name with one splitter.
     */
    public SiteInfoBean() {
        this("", "", "", 1);
    }

    /**
     * Note the order: the save folder comes before the file name.
     */
    public SiteInfoBean(String sURL, String sPath, String sName, int nSpiltter) {
        this.sSiteURL = sURL;
        this.sFilePath = sPath;
        this.sFileName = sName;
        this.nSplitter = nSpiltter;
    }

    /*以下全是set,get方法*/

    public int getNSplitter() {
        return nSplitter;
    }

    public String getSFileName() {
        return sFileName;
    }

    public String getSFilePath() {
        return sFilePath;
    }

    public String getSSiteURL() {
        return sSiteURL;
    }

    public void setNSplitter(int splitter) {
        this.nSplitter = splitter;
    }

    public void setSFileName(String name) {
        this.sFileName = name;
    }

    public void setSFilePath(String path) {
        this.sFilePath = path;
    }

    public void setSSiteURL(String URL) {
        this.sSiteURL = URL;
    }
    
    public long getsFileLength(){
        return sFileLength;
    }
    
    public void setsFileLength(long length){
        sFileLength = length;
    }
}
