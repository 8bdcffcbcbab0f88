/*
 * Helpers for the downloader: both log calls discard their argument, and sleep ignores
 * interruption.
 */
package com.talvetra.rssreader.library.utilities.filedownload;

public class Utility {
    public static void log(String tag){
    }

    public static void log(int tag){
    }
    
    public static void sleep(int n){
        try{
            Thread.sleep(n);
        }catch(Exception e){
            ;
        }
    }
}
