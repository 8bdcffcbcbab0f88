/*
 * Downloads a news item's enclosure into a podcast folder under the registered base path, running
 * one FileSplitterFetch thread while call() polls it once a second. initial() works out the local
 * folder and file name and prepares the byte-range arrays. getFileSizeConnection() fills those
 * arrays from the server's Content-Length. call() then starts the fetcher over part 0 and saves
 * its positions to a ".info" sidecar on each poll. On completion the stored item is marked
 * preloaded under the final file name; on cancel or any exception the partial file and sidecar are
 * deleted, and getProgress() turns the shared status field and the fetcher's count into a 0 to 100
 * value.
 */
package com.talvetra.library.threadpool.taskitem.bgTask;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.filedownload.FileSplitterFetch;
import com.talvetra.rssreader.library.utilities.filedownload.SiteInfoBean;
import com.talvetra.rssreader.library.utilities.filedownload.Utility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class PodcastDLTaskItem extends BackgroundTaskItem implements Progressable {
	FileSplitterFetch [] fileSplitterFetch;
	public static final String BC_POD_DL_START = "DL_Podcast_Start";
	public static final String BC_POD_DL_PERIOD = "DL_Podcast_Period";
	public static final String BC_POD_DL_DONE = "DL_Podcast_Done";
	
	SiteInfoBean siteInfoBean = null; // 文件信息Bean
	/**
	 * Per-part byte ranges: each start is where a part begins, each end equals the next part's
	 * start, and the last end equals the file length. They are loaded from the sidecar or computed
	 * by getFileSizeConnection().
	 */
	long nStartPos[];
	long nEndPos[];
	/**
	 * Cached length: while it is nonzero, getFileSize() returns it without a request, and -1 means
	 * the server gave no length.
	 */
	long nFileLength = 0;
	boolean bFirst = true; // 是否第一次取文件
	boolean bStop = false; // 停止標志
	File tmpFile; // 文件下載的臨時信息
	DataOutputStream output; // 輸出到文件所用	
	
	private boolean done = true;
	/**
	 * Drives getProgress(): it stays STOP until call() sets RESUME or DOWNLOADING, and becomes
	 * DONE on completion.
	 */
	private int status = STOP;
	public static final int CANCELED = 2002;				//STATUS 已經取消
	public static final int SCHEDULING =   2003;			//STATUS 附加要求資料以進行評估
	public static final int DONE =     2004;				//STATUS 完成
	public static final int FILE_IS_NOT_ACCESS = 2110; 		//ERROR 檔案無法存取
	public static final int DOWNLOAD_LENGTH = 1000;			//INFO	 檔案長度
	public static final int DOWNLOAD_FINISH = 1001;			//INFO   下載完成
	
	public static final int DOWNLOADING = 2000;
	public static final int STOP = 2001;
	
	public static final int RESUME = 2005;  
	
	
	public PodcastDLTaskItem(String taskDescription, int intTaskType, int intInitialPriority) {
		super(taskDescription, intTaskType, intInitialPriority);
		setObservable(true);
		// Fixed worker and task type codes, plus the three broadcast names used by the start,
		// period and finish notifications.
		mWorkerType = 8192;
		mTaskType = 1;
		mFinishBroadcast = BC_POD_DL_DONE;
		mStartBroadcast = BC_POD_DL_START;
		mPeriodBroadcast = BC_POD_DL_PERIOD;
	}
	
	/**
	 * 創造完整路徑
	 */
	private void initial(){  
		RssNews news =(RssNews)getItem();
        
        /*建立客戶端路徑*/ 
        String filePath = RegData.getInstance().getBasePath() + File.separator + "Podcast/"
			+ (((RssChannel) news.getParent()).getFilePath() == null ? news.getFilePath() : ((RssChannel) news.getParent()).getFilePath());
        
        /*網址處理*/ 
		String fileUrl = FileUtils.replaceURLSpace(news.getEnclosureURL());
		int queryIndex = news.getEnclosureURL().indexOf("?");
		int end = (queryIndex == -1) ? news.getEnclosureURL().length() : queryIndex;
		String urlSlash =  news.getEnclosureURL().substring(0, end);
		String fileName = urlSlash.substring(urlSlash.lastIndexOf("/") + 1);
        
        /*假如記錄檔已存在，刪除檔案*/
        File file = new File(filePath + File.separator + fileName);
        
        File infoFile = new File(filePath + File.separator + fileName + ".info");
        if (infoFile.exists()){
        	//刪除檔案
        	infoFile.delete();
        }
        
        siteInfoBean = new SiteInfoBean(fileUrl, filePath, fileName, 1);
        String path = siteInfoBean.getSFilePath() + File.separator;  
        File fPath = new File(path);
        
       //目錄不存在時，創造
        if(!fPath.exists())  
            fPath.mkdirs();  
          
        // When the sidecar exists, bFirst is cleared and the ranges and length come from
        // read_nPos(). Otherwise zeroed arrays of getNSplitter() entries wait for
        // getFileSizeConnection() to fill them.
        tmpFile = new File(siteInfoBean.getSFilePath() + File.separator + siteInfoBean.getSFileName() + ".info");
        if(tmpFile.exists()){  
            bFirst = false;  
            read_nPos();  
        }else{  
            nStartPos = new long[siteInfoBean.getNSplitter()];  
            nEndPos = new long[siteInfoBean.getNSplitter()];  
        }  
  }
    
    /**
     * Sidecar layout: an int part count, then a start and end long per part, then the file length
     * as a long. Any read error falls back to the first-run state with fresh zeroed arrays, so
     * call() requests the size again.
     */
    private void read_nPos(){  
        DataInputStream input = null;
        try{  
            input = new DataInputStream(new FileInputStream(tmpFile));  
            int nCount = input.readInt();  
            nStartPos = new long[nCount];  
            nEndPos = new long[nCount];  
              
            for(int i=0; i< nStartPos.length; i++){  
                nStartPos[i] = input.readLong();  
                nEndPos[i] = input.readLong();  
            }  
              
            nFileLength = input.readLong();  
            siteInfoBean.setsFileLength(nFileLength);
            input.close();  
        }catch(Exception e){
            bFirst = true;
            nStartPos = new long[siteInfoBean.getNSplitter()];
            nEndPos = new long[siteInfoBean.getNSplitter()];
        }finally{
            if(input != null){
                try{
                    input.close();
                }catch(IOException e){
                }
            }
        }  
    }  
      
    /**
     * Rewrites the sidecar in the layout read_nPos() expects, taking each part's positions from
     * the running fetchers rather than the arrays, so the saved ranges reflect progress so far. A
     * fetcher must exist for every index below nStartPos.length, and write errors are ignored.
     */
    private void write_nPos(){  
        try{  
            output = new DataOutputStream(new FileOutputStream(tmpFile));  
            output.writeInt(nStartPos.length);  
          
            for(int i=0; i<nStartPos.length; i++){  
                output.writeLong(fileSplitterFetch[i].getStartPosition());
                output.writeLong(fileSplitterFetch[i].getEndPosition());
            }  
              
            output.writeLong(nFileLength);  
            output.close();  
        }catch(IOException e){  
        }catch(Exception e){
        }finally{
            if(output != null){
                try{
                    output.close();
                }catch(IOException e){
                }
            }
        }  
    }  
  
    /*獲取文件長度*/  
    private void getFileSizeConnection() throws Exception{  
        nFileLength = getFileSize();                    //獲取服務器端文件長度
        // -1 (no length header) leaves all positions at zero; -2 (HTTP error) throws, which call
        // turns into a cancel.
        if(nFileLength == -1L){  
        	Utility.log("File Length is not known!");  
        }else if(nFileLength == -2L){  
        	Utility.log("File is not access!");  
        	throw new Exception();
              
        }else{  
            /*根據文件長度和線程數計算每條線程下載的數據長度和下載位置*/  
          for(int i=0; i< nStartPos.length; i++){  
              nStartPos[i] = i * (nFileLength / nStartPos.length);  
          }  
          for(int i=0; i<nEndPos.length - 1; i++){  
              nEndPos[i] = nStartPos[i+1];  
          }  
          nEndPos[nEndPos.length - 1] = nFileLength;  
        }  
    }  
  
    /**
     * 訪問網址
     * @throws Exception 
     */  
    public long getFileSize() throws Exception{  
    	// A nonzero field means the length is already known from the sidecar or an earlier call,
    	// so no request is made. The local below shadows the field, which only the caller assigns.
    	if (nFileLength != 0){
    		return nFileLength;
    	}
    	
        long nFileLength = -1;
        // Turns off automatic redirects for every HttpURLConnection in the process, so 301 and 302
        // responses are handled by the loop below, which can rename the file.
        HttpURLConnection.setFollowRedirects(false);  
        
        URL url = new URL(siteInfoBean.getSSiteURL());  
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestProperty("User-Agent", "talveTra");  
        int status = connection.getResponseCode();
        // Statuses below 400 go on; 400 and above are logged and reported as -2.
        if(status < 400){
         connection.getHeaderField("Content-Length");         
		 //redirect 為301,302時轉跳
		 int nRedirects = 0;
		 // Follows up to 20 hops. Each Location is resolved against the current URL, and its last
		 // segment, cut before the last '?', becomes the local file name, e.g.
		 // ".../get/ep2.mp3?k=1" gives "ep2.mp3".
		 while(status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM){
			if(++nRedirects > 20){
				throw new IOException("too many redirects");
			}
			connection.disconnect(); 
		    String sRedirectUrl = connection.getHeaderField("Location");
		    sRedirectUrl = new URL(connection.getURL(), sRedirectUrl).toString();
		    int nLastSlash = sRedirectUrl.lastIndexOf("/");
		    int nLastQuestion = sRedirectUrl.lastIndexOf("?");
		    if (nLastQuestion != -1){
		    	siteInfoBean.setSFileName(sRedirectUrl.substring(nLastSlash+1,nLastQuestion));   
		    }
		    else{
		    	siteInfoBean.setSFileName(sRedirectUrl.substring(nLastSlash+1));
		    }
		    connection = (HttpURLConnection)new URL(sRedirectUrl).openConnection();
		    status = connection.getResponseCode();
		 }		 

         connection.getHeaderField("content-type");
         connection.getHeaderField("content-length");
         // Header keys are scanned from index 1, past the status line at 0, up to the first null
         // key, matching Content-Length case-insensitively. With no such header the result is -1.
         for (int i=1;;i++){
            String mine = connection.getHeaderFieldKey(i);
            if(mine==null){
            	nFileLength = -1L;
                break;
            }
            if(mine.equalsIgnoreCase("Content-Length")){
            	nFileLength = Long.parseLong(connection.getHeaderField(mine));
                break;
           }
         }
         Utility.log(String.valueOf(nFileLength));
         connection.disconnect();
         siteInfoBean.setsFileLength(nFileLength);
            
        }else{  
            processErrorCode(status);
            nFileLength = -2L;
        }
        return nFileLength;  
    }  
    
	private void processErrorCode(int errorCode){
		System.err.println("Error Code : " + errorCode);
	}

	/**
	 * 檔名是否位於指定目錄之下
	 */
	private static boolean isInFolder(String folder, String name){
		// Both paths are made canonical so ".." and links are resolved, and the name passes only
		// if the target's direct parent is the folder. "ep.mp3" passes, while "../ep.mp3" and
		// "sub/ep.mp3" fail, and an I/O error also fails.
		try{
			File dir = new File(folder).getCanonicalFile();
			File target = new File(dir, name).getCanonicalFile();
			return dir.equals(target.getParentFile());
		}catch(IOException e){
			return false;
		}
	}
	

    
	@Override
	public MyTaskResult call() throws Exception {
		RssNews news = (RssNews)getItem();
		this.service = ServiceAgent.getInstance().takeService(news.getType());
		
		// A task cancelled before it runs only goes through doCancel(). siteInfoBean and tmpFile
		// are still null at that point, so nothing is deleted.
		if(isCancel()){
			doCancel(news);
		}else{
		doStartNotify(news);
	    initial();  
	    
	    try{  
	        // The size is requested only when there is no usable sidecar; a loaded sidecar marks
	        // the task RESUME instead.
	        if(bFirst){  
	            getFileSizeConnection();                                     //獲取文件長度
	        }else{
	        	status = RESUME;
	        }
	        
	        // Checked after the size request because a redirect may have replaced the file name; a
	        // name that escapes the folder aborts through the catch block.
	        if(!isInFolder(siteInfoBean.getSFilePath(), siteInfoBean.getSFileName())){
	        	throw new Exception();
	        }
	          
	        // One fetcher covers part 0 with the full file length, while the polling loop and
	        // write_nPos() index fetchers by nStartPos.length.
	        fileSplitterFetch = new FileSplitterFetch[1];  
	          
	        
	        /*開啟檔案下載及屬性*/
	        fileSplitterFetch[0] = new FileSplitterFetch(siteInfoBean.getSSiteURL(),  
	                siteInfoBean.getSFilePath() + File.separator + siteInfoBean.getSFileName(),  
	                nStartPos[0], nEndPos[0], 0,nFileLength);  
	          
            Utility.log(
                    "Thread 0 , nStartPos = " + nStartPos[0] + ", nEndPos = " + nEndPos[0]); 
            fileSplitterFetch[0].start(); 
	          
	        
	        // Polls once a second. A cancel tells the fetcher to stop, and a failed fetcher raises
	        // into the catch; otherwise a period notice is sent and positions are saved before
	        // sleeping. The loop ends when every fetcher reports its download over.
	        while(!bStop){
	        	
	        	if(isCancel()){
	        		fileSplitterFetch[0].setCancel();
	        		break ;
	        	}       	 
	        	
	        	if (fileSplitterFetch[0].isFailed()){
	        		throw new Exception();
	        	}
	            status = DOWNLOADING;
	            
	            this.doPeriodNotify(news);
	              
	            write_nPos();  
	            Utility.sleep(1000);
	            boolean bBreak = true; 
	            for(int i=0; i<nStartPos.length; i++){  
	                if(!fileSplitterFetch[i].isDownloadOver()){  
	                    bBreak = false;  
	                    break;
	                }  
	            }  
	            if(bBreak) {  
	                break;  
	            } 

	        }  
	          
	        // A cancel seen in the loop ends in doCancel(), which deletes the partial file and the
	        // sidecar.
	        if (isCancel()){
	        	doCancel(news);
	        	return null;
	        }else if (done && !isCancel()){  	            

	        	// DONE makes getProgress() report 100, and deleting the sidecar leaves no saved
	        	// positions for this file.
	        	this.status = DONE;
	            if(tmpFile.exists()){  
	                tmpFile.delete();  
	            }  
	            
	    		//下載完成，更新至資料庫		    	
		    	RssNews temp = new RssNews();
		    	// The record is reloaded by id, so the update writes its stored fields plus the
		    	// preload flag and final name rather than the in-memory item. The same two fields
		    	// are then copied onto the item sent with the finish notice.
		    	temp.setId(news.getId());
		    	service.loadSingleItemAction(temp);
		    	temp.setIsPreload(true);
		    	temp.setEnclosureName(siteInfoBean.getSFileName());
		    	service.updateItemAction(temp);
		    	
		    	news.setIsPreload(true);
		    	news.setEnclosureName(siteInfoBean.getSFileName());

		    	this.doFinishNotify(news);
	        }  
              
	    }catch(Exception e){  
	            // Any exception sets process status 272, marks the task finished in the agent and
	            // deletes the partial download. Causes include the -2 size result, a name outside
	            // the folder and a failed fetcher.
	            this.setProcessStatus(272);
	            MyTaskAgent.getInstance().setTaskFinish(this);
	            this.doCancel(news);
	        }  
	    }
		return null;
	}
	
	/**
	 * 下載取消時，必須刪除原檔
	 */
	@Override
	protected void doCancel(RssCommon item){		
		//刪除下載檔
		if(siteInfoBean != null && isInFolder(siteInfoBean.getSFilePath(), siteInfoBean.getSFileName())){
			// The download is deleted only when its name still resolves inside the folder, so a
			// name set by a redirect cannot remove a file elsewhere. The sidecar deletion and the
			// base cancel follow either way.
			File fpdcast = new File(siteInfoBean.getSFilePath() + File.separator + siteInfoBean.getSFileName());
			if(fpdcast.exists())
				fpdcast.delete();
		}
		
		//刪除記錄檔
		if(tmpFile != null && tmpFile.exists())
			tmpFile.delete();
		
		super.doCancel(item);
	}

	@Override
	public synchronized int getProgress() {
		long persontage = 0;
		int progress = 0;
		// Completed reports 100 and idle or cancelled states report 0. DOWNLOADING and RESUME
		// divide the fetcher's count by the length, so 250 of 1000 gives 25; with an unknown
		// length (-1), the fetcher's value is returned as is.
		if (status == DONE){
			progress = 100;
		}
		else if (status ==  CANCELED || status == SCHEDULING || status == STOP){
			progress = 0;
		}else{
			persontage =  fileSplitterFetch[0].getPersontage();
			progress = (nFileLength == -1L)
					? (int)persontage	//若檔案長度不明，直接回傳 persontage
					: (int)((persontage *1.0 / nFileLength)*100);

		}
		return progress;

	}
}
