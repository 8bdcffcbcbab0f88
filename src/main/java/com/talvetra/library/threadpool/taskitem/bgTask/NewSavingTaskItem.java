/*
 * Saves a news item's web page, plus the stylesheets, icons, scripts, images and HTML iframes it
 * references, into a folder of its own under the library's Documents directory, then records the
 * page in the library database. call() runs on the task thread: it creates the folders, fetches
 * the page, posts a message to onMessageHandler and then polls isDone once a second until the
 * handler sets it or the task is cancelled. The handler then runs the remaining steps in order: it
 * parses the page and queues resources, and it keeps at most three download threads running, each
 * of which reports back so the next one can start. At the end it rewrites tags to local paths,
 * writes the .html file and inserts a LibraryDoc. mStep, mCount and mMax are shared with
 * getProgress, so progress can be read while the steps run.
 */
package com.talvetra.library.threadpool.taskitem.bgTask;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.library.threadpool.utility.MyHttpClient;
import com.talvetra.rssreader.library.model.LibraryDoc;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.FeedDateTime;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.HtmlDownloadRec;
import com.talvetra.rssreader.library.utilities.HtmlDownloadThread;
import com.talvetra.rssreader.library.utilities.MD5Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * 
 * @Purpose: 儲存新聞網頁及其資源至文件庫
 * @Notification: Y (回傳自定義資料)
 * @Broadcast:Y
 */
public class NewSavingTaskItem extends BackgroundTaskItem implements Progressable {

    /**
     * Values for mStep that getProgress reads; STEP_PARSE_HTML and any other value fall through to
     * a progress of 0.
     */
    private static final int STEP_GET_FIRST_HTML = 1;
    private static final int STEP_PARSE_HTML = 2;
    private static final int STEP_DOWNLOAD_HTML = 3;
    private static final int STEP_FINISH = 4;
    private static final int STEP_CANCEL = 9;
    /**
     * Upper bound on download threads that run at once; finished threads are replaced one for one
     * from mQueue.
     */
    private static final int MAX_THREAD = 3;
    
    /**
     * Broadcast actions handed to the base class as the finish, start and period broadcasts.
     */
    public static final String BC_NEWS_SAVE_DONE = "Save_News_Done";
    public static final String BC_NEWS_SAVE_START = "Save_News_Start";
    public static final String BC_NEWS_SAVE_PERIOD = "Save_News_Period";

    /**
     * mCount counts finished download threads and mMax is the queue size when downloads begin;
     * together they give the download percentage.
     */
    private int mStep;
    private int mCount;
    private int mMax;

    private RssNews mNews = null;
    /**
     * Tag ids that are mapped to the saved document once it has been inserted; set through
     * setTagList before the task runs.
     */
    private ArrayList<Integer> mTagList = null;
    /**
     * Page body, host and charset copied from the HTTP client, and the output path without
     * extension: the page is written to mFilePath + ".html" and its resources into the directory
     * mFilePath.
     */
    private String mContent;
    private String mHost;
    private boolean mFailure = false;
    private MyHttpClient httpClient = null;
    private String mdocumentsPath;
    private String mCharSet;
    private String mFilePath;
    private HtmlCleaner mCleaner;
    private TagNode mRootNode;
    /**
     * Counter for the -NNN suffix that keeps two different sources with the same file name apart;
     * it starts at 1 and is never reset.
     */
    private int mIndex = 1;
    /**
     * mDownLoadList is keyed by local file name and holds every queued record; mDownloadListCheck
     * is keyed by the source as written in the page; mQueue holds records not yet handed to a
     * thread.
     */
    private Map<String, HtmlDownloadRec> mDownLoadList;
    private Map<String, HtmlDownloadRec> mDownloadListCheck;
    private BlockingQueue<HtmlDownloadRec> mQueue;
    /**
     * Running download threads keyed by record id; a thread is removed when its finish message
     * arrives, and the page is written once this map is empty and the queue gives nothing.
     */
    private Map<Integer, HtmlDownloadThread> mDownloadThreadList;
    /**
     * Cleared when the parsed page already has a meta tag with a charset attribute, so a second
     * charset declaration is not added.
     */
    private boolean mSetMeta = true;
    private String mDocType = "";
    /**
     * Set by the handler when the final step is done; call() polls it to know when it may return.
     */
    private boolean isDone = false;
    /**
     * The saved document; it stays null if saving fails or the task is cancelled, and that null is
     * what the finish notification carries.
     */
    private RssNews doc = null;

    /**
     * Marks the task observable and sets the three broadcast actions it reports through; the
     * worker and task type numbers are passed on to the base class unchanged.
     */
    public NewSavingTaskItem(String name, int id, int priority) {
        super(name, id, priority);
        setObservable(true);
        mWorkerType = 24576;
        mTaskType = 2;
        mFinishBroadcast = BC_NEWS_SAVE_DONE;
        mStartBroadcast = BC_NEWS_SAVE_START;
        mPeriodBroadcast = BC_NEWS_SAVE_PERIOD;
        
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public MyTaskResult call() throws Exception {

        // The item to save is expected to be an RssNews; the cast throws for any other type.
        mNews = (RssNews) this.getItem();
        service = ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY);
        // A task cancelled before it starts only sends the cancel notifications and creates no
        // folders.
        if (isCancel()) {
            doCancel(null);
        } else {
            doStartNotify(mNews);

            // Each article gets a folder under <library>/Documents/ named by the MD5 of its title
            // plus the current time, so saving the same article twice gives two separate folders.
            mdocumentsPath = RegData.getInstance().getLibraryPath() +System.getProperty("file.separator") + "Documents" + System.getProperty("file.separator");
            mFilePath = mdocumentsPath + MD5Utils.ConvertToMD5(mNews.getTitle() + String.valueOf(FeedDateTime.getCurrentTime()));
            File file = new File(mFilePath);
            if (file.exists() == false) {
                file.mkdirs();
            }

            // A .nomedia file in Documents hides the saved images from the Android media scanner;
            // a failure to create it is ignored and saving goes on.
            String fileName = mdocumentsPath + ".nomedia";

            try {
                File mediaFile = new File(fileName);
                if (mediaFile.exists() == false ) {
                    mediaFile.createNewFile();
                }
            } catch (Exception ex) {
            }

            mStep = STEP_GET_FIRST_HTML;
            httpClient = new MyHttpClient();
            try {
                // The first fetch runs synchronously on this task thread; the parsing that follows
                // runs on the handler's thread.
                httpClient.get(mNews.getHtmlURL());
            } catch (Exception ex) {
                // If the page cannot be fetched, the task is marked finished with this status and
                // returns with no start-to-finish broadcast from this class.
                this.setProcessStatus(272);
                MyTaskAgent.getInstance().setTaskFinish(this);
                return null;
            }

            // check if task canceled
            if (isCancel() == false) {
                //Start parsing data
                onMessageHandler.sendEmptyMessage(MyHttpClient.ID_HTTPCLIENT_FINISHED);

                // Waits for the handler chain to set isDone; a cancel seen here sends the cancel
                // notification and returns, while running download threads keep sending their
                // messages to the handler.
                while (isDone == false) {
                    //Check cancel Flag
                    if (isCancel() == true) {
                        doCancel(null);
                        return null;
                    }
                    // Wait until the handler has finished saving
                    Thread.sleep(1000);
                }
                // The result is always null; the saved document reaches observers through the
                // finish notification.
                return null;
            } else {
                //Task cancelled
                doCancel(null);
            }
        } // end if

        return null;
    }

    /**
     * Add download objects to collection and queue.
     * @param node
     * @param attrName
     * @param orgSource
     */
    private void addToDownloadList(TagNode node, String attrName, String orgSource) {
        String actSource = orgSource;
        try {          
            new URL(orgSource);
        } catch (Exception ex) {
            if (actSource.startsWith("/")) {
                actSource = mHost + actSource;
            } else {
                actSource = mHost + "/" + actSource;
            }
        }

        // An unparsable URL is treated as having no query
        boolean noQuery = true;
        // Add only src name not containing query
        try {
            // A query is looked for on the resolved URL; an empty query string counts as no query.
            URL url = new URL(actSource);
            if (url.getQuery() == null) {
                noQuery = true;
            } else {
                noQuery = url.getQuery().length() == 0;
            }
        } catch (Exception ex) {
        }

        try {
            // Retrieve filename from HREF attribute
            String fileName;
            // The local name is the last path segment of the source as written, with everything
            // from "?" on removed when there is a query, e.g. "img/logo.png?v=2" becomes
            // "logo.png".
            if (noQuery == true) {
                fileName = orgSource.substring(orgSource.lastIndexOf("/") + 1);
            } else {
                fileName = orgSource.substring(orgSource.lastIndexOf("/") + 1, orgSource.indexOf("?"));
            }

            // found means this tag reuses an existing download and needs no record of its own in
            // the queue.
            boolean found = false;
            // Check if resource is already in list
            if (mDownLoadList.containsKey(fileName) == true) {
                // If file not exist, index next
                if (mDownloadListCheck.containsKey(orgSource) == false) {
                    // Same file name from a different source: a counter is inserted before the
                    // extension, e.g. a second "logo.png" becomes "logo-001.png" and the next
                    // "logo-002.png". A name with no dot makes substring throw, and the catch
                    // below drops that resource.
                    int index = fileName.lastIndexOf(".");
                    fileName = String.format("%s-%03d%s", fileName.substring(0, index), mIndex, fileName.substring(index));
                    mIndex++;
                } else {
                    // resource already download or downloading: this tag gets the same local path
                    found = true;
                    HtmlDownloadRec same = new HtmlDownloadRec();
                    same.setAttrName(attrName);
                    same.setNode(node);
                    mDownloadListCheck.get(orgSource).addSameSource(same);
                }
            }

            if (found == false) {
                // Add to list and queue
                HtmlDownloadRec rec = new HtmlDownloadRec();
                // Ids run 1, 2, 3... in the order records are added, and the handler uses them to
                // find each running thread.
                rec.setId(mDownLoadList.size() + 1);
                rec.setOrgSource(orgSource);
                rec.setActSource(actSource);
                rec.setFileName(fileName);
                rec.setAttrName(attrName);
                rec.setNode(node);
                mDownLoadList.put(fileName, rec);
                // Keyed by the source exactly as written in the page, so a repeated identical src
                // or href is queued only once and its later tags are rewritten with the first.
                mDownloadListCheck.put(orgSource, rec);
                mQueue.add(rec);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Generate resource list by parsing the downloaded html data.
     */
    private void getDownloadList() {

        // Parse the downloaded html data
        mStep = STEP_PARSE_HTML;
        // Fresh collections for each parse; the handler reads them after this method posts
        // ID_PARSE_DATA_FINISHED.
        mDownLoadList = new HashMap<String, HtmlDownloadRec>();
        mDownloadListCheck = new HashMap<String, HtmlDownloadRec>();
        mQueue = new LinkedBlockingQueue<HtmlDownloadRec>();
        int size = 0;
        try {
            mCleaner = new HtmlCleaner();
            // HtmlCleaner output options: empty elements are written with open and close tags, and
            // script and style bodies are not wrapped in CDATA.
            mCleaner.getProperties().setUseEmptyElementTags(false);
            mCleaner.getProperties().setUseCdataForScriptAndStyle(false);
            // The content is encoded back to bytes with the page charset and parsed with that same
            // charset, so mCharSet must be a charset name that Java knows.
            InputStream is = new ByteArrayInputStream(mContent.getBytes(mCharSet));
            mRootNode = mCleaner.clean(is, mCharSet);

            // Check stylesheet information
            if (isCancel() == false) {
                // Link tags are queued only when href ends in "css" or "ico"; the href is trimmed
                // first, unlike the src values below.
                TagNode linkList[] = mRootNode.getElementsByName("link", true);
                size = linkList.length;

                // Find all styles for download
                for (int i = 0; i < size; i++) {
                    TagNode linkNode = linkList[i];

                    // Skip if cancelled
                    if (isCancel() == true) {
                        break;
                    }

                    // Check if HREF attribute exists
                    boolean flag = linkNode.hasAttribute("href");
                    if (flag == true) {
                        String orgSource = linkNode.getAttributeByName("href").trim();
                        // Process if the link is a stylesheet
                        if (orgSource.endsWith("css") || orgSource.endsWith("ico")) {
                            addToDownloadList(linkNode, "href", orgSource );
                        }
                    }
                }
            }

            // Check script information
            if (isCancel() == false) {
                TagNode scriptList[] = mRootNode.getElementsByName("script", true);
                size = scriptList.length;

                for (int i = 0; i < size; i++) {

                    TagNode scriptNode = scriptList[i];
                    // Skip if cancelled
                    if (isCancel() == true) {
                        break;
                    }

                    boolean flag = scriptNode.hasAttribute("src");
                    if (flag == true) {
                        String orgSource = scriptNode.getAttributeByName("src");
                        // Only scripts whose src ends in "js" are queued, so a script URL that has
                        // a query is left pointing at the web.
                        if (orgSource.endsWith("js")) {
                            addToDownloadList(scriptNode, "src", orgSource );
                        }
                    }
                }
            }

            // Check image information
            if (isCancel() == false) {
                // Every img with a src is queued, whatever its extension.
                TagNode imgList[] = mRootNode.getElementsByName("img", true);
                size = imgList.length;

                for (int i = 0; i < size; i++) {
                    TagNode imgNode = imgList[i];
                    // Skip if cancelled
                    if (isCancel() == true) {
                        break;
                    }

                    boolean flag = imgNode.hasAttribute("src");
                    if (flag == true) {
                        String orgSource = imgNode.getAttributeByName("src");
                        addToDownloadList(imgNode, "src", orgSource);
                    }
                }
            }

            // Check iframe information
            if (isCancel() == false) {
                // Iframes are queued only when src ends in one of the two HTML file type suffixes.
                TagNode frameList[] = mRootNode.getElementsByName("iframe", true);
                size = frameList.length;
                for (int i = 0; i < size; i++) {
                    TagNode frameNode = frameList[i];
                    // Skip if cancelled
                    if (isCancel() == true) {
                        break;
                    }

                    boolean flag = frameNode.hasAttribute("src");
                    if (flag == true) {
                        String orgSource = frameNode.getAttributeByName("src");
                        if (orgSource.endsWith(FileType.FT_HTML1) || orgSource.endsWith(FileType.FT_HTML2)) {
                            addToDownloadList(frameNode, "src", orgSource);
                        }
                    }
                }
            }
            
            // Check base tag information
            if (isCancel() == false) {
                // Any base href is replaced by the local Documents path, so relative links in the
                // saved page resolve there and not on the original host.
                TagNode baseList[] = mRootNode.getElementsByName("base", true);
                size = baseList.length;

                for (int i = 0; i < size; i++) {
                    TagNode baseNode = baseList[i];

                    //Skip if cancelled
                    if (isCancel() == true) {
                        break;
                    }

                    // if base tag containing HREF, set the local path
                    boolean flag = baseNode.hasAttribute("href");
                    if (flag == true) {
                        // set local path
                        baseNode.addAttribute("href", mdocumentsPath);
                    }
                }
            }
            
            // Check meta tag information
            if (isCancel() == false) {
                // A charset meta tag anywhere in the page turns off the charset meta that is added
                // when the file is written.
                TagNode metaList[] = mRootNode.getElementsByName("meta", true);
                size = metaList.length;

                for (int i = 0; i < size; i++) {
                    TagNode metaNode = metaList[i];

                    // Skip if cancelled
                    if (isCancel() == true) {
                        break;
                    }

                    // if a meta tag already contains CHARSET, no charset meta tag is added
                    boolean flag = metaNode.hasAttribute("charset");
                    if (flag == true) {
                        mSetMeta = false;
                    }
                }
            }

            // A parse or encoding failure ends up in the catch below; the handler is still told,
            // and with nothing queued it goes straight to the finish step.
            is.close();
        } catch (Exception ex) {
        }

        // Parsing runs inside the handler, so the next step is posted as a new message and not
        // called directly.
        if (isCancel() == false) {
            // Notify there exist items to be downloaded
            Message message = onMessageHandler.obtainMessage(Attribute.ID_PARSE_DATA_FINISHED);
            onMessageHandler.sendMessage(message);
        }
    }

    /**
     * Handle different state from message
     */
    Handler onMessageHandler = new Handler() {

            // Runs on the Looper of the thread that built this task, since the Handler is created
            // with no Looper, and steps through fetch finished, parse finished and one message per
            // finished download. The download threads receive this handler and report back through
            // it.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Task cancelled
                    case STEP_CANCEL:
                        // Sends the cancel notification and empties the queue so that finishing
                        // threads start no new downloads.
                        doCancel(null);
                        mQueue.clear();
                        break;

                    // Complete reading data from net
                    case MyHttpClient.ID_HTTPCLIENT_FINISHED:
                        // Copies the fetched page out of the client, then deletes the client's
                        // content file and drops the client.
                        mHost = httpClient.getHost();
                        mCharSet = httpClient.getCharSet();
                        mContent = httpClient.getContent();

                        // Works on a copy of the page: every letter-case spelling of "doctype"
                        // becomes "DOCTYPE" so one indexOf can find the declaration. The page
                        // content itself is not changed here.
                        mDocType = mContent;
                        mDocType = mDocType.replaceAll("(D|d)(O|o)(C|c)(T|t)(Y|y)(P|p)(E|e)", "DOCTYPE");
                        int docTypeIdx = mDocType.indexOf("!DOCTYPE");

                        // The declaration is cut from the "<" before it to the first ">" after it,
                        // e.g. "<!doctype html><html>" gives "<!DOCTYPE html>". If it is not
                        // found, no DOCTYPE is put back when the file is saved.
                        if (docTypeIdx > 0) {
                            int endIdx = mDocType.indexOf(">", docTypeIdx) + 1;
                            int startIdx = mDocType.lastIndexOf("<", docTypeIdx);
                            mDocType = mDocType.substring(startIdx, endIdx);
                        } else {
                            mDocType = "";
                        }

                        httpClient.deleteContentFile();
                        httpClient = null;

                        if (isCancel() == false) {
                            //Start processing the downloaded html data
                            getDownloadList();
                        }

                        break;

                    // Complete adding download object to queue
                    case Attribute.ID_PARSE_DATA_FINISHED:
                        // The queue size is fixed as the progress total before any record is
                        // polled.
                        mMax = mQueue.size();
                        mStep = STEP_DOWNLOAD_HTML;

                        //Check if download list is empty
                        if (mQueue.size() > 0) {

                            // Starts up to three threads from the queue; if fewer records are
                            // queued, the loop stops early at the first null.
                            mDownloadThreadList = new HashMap<Integer, HtmlDownloadThread>();

                            // Limit thread count down to 3
                            for (int i = 0; i < MAX_THREAD; i++) {
                                HtmlDownloadRec rec = mQueue.poll();

                                //Check Download Object
                                if (rec == null) {
                                    break;
                                }

                                //Start download in thread
                                HtmlDownloadThread thread = new HtmlDownloadThread(this, mFilePath, rec);
                                // Registered before start so the thread's finish message can
                                // remove it by id.
                                mDownloadThreadList.put(rec.getId(), thread);
                                thread.start();
                            }

                        } else {
                            //downloadlist is empty, complete the task
                            Message message = onMessageHandler.obtainMessage(Attribute.ID_LIBRARY_DOWNLOAD_FINISHED);
                            onMessageHandler.sendMessage(message);
                        }
                        break;

                    // Complete downloading html data
                    case Attribute.ID_LIBRARY_DOWNLOAD_FINISHED:

                        // Sent once per finished download, and once more when the queue was empty
                        // from the start.
                        doPeriodNotify(mNews);
                        //Current thread id
                        int id = 0;
                        HtmlDownloadThread thread;

                        //Check download thread id, then remove from list if it is finished
                        Bundle bundle = msg.getData();
                        // Only messages from a download thread carry an "id"; the message posted
                        // for an empty queue carries none, so mCount is not raised and no thread
                        // is removed.
                        if (bundle.containsKey("id")) {
                            id = bundle.getInt("id");
                            mDownloadThreadList.remove(id);
                            mCount++;
                        }

                        //Get Download obect and start downloading another resouce
                        HtmlDownloadRec rec = null;
                        // Once cancelled, no new downloads start; the code waits for running
                        // threads to report and then takes the cleanup path below.
                        if (isCancel() == false) {
                            rec = mQueue.poll();
                        }

                        //Continue downloading next resouce
                        if (rec != null) {
                            // Replaces the finished thread with one for the next queued record, so
                            // at most three downloads run at once.
                            thread = new HtmlDownloadThread(this, mFilePath, rec);
                            mDownloadThreadList.put(rec.getId(), thread);
                            thread.start();
                        } else if (mDownloadThreadList == null || mDownloadThreadList.size() == 0) {
                            // Complete processing the file
                            boolean error = false;
                            // Reached when the queue is empty and no thread is still running, or
                            // when no thread was ever started.
                            if (isCancel() == false) {
                                // Construct file infomation
                                for (String key : mDownLoadList.keySet()) {
                                    HtmlDownloadRec tempRec = mDownLoadList.get(key);
                                    if (tempRec.getSuccess() == true) {
                                        // Each downloaded resource's tag gets a path relative to
                                        // the .html file, which sits next to its folder, e.g.
                                        // mFilePath ".../Documents/ab12" gives "./ab12/logo.png".
                                        tempRec.setNodeAttrValue("./" + mFilePath.substring(mFilePath.lastIndexOf("/")+1) + System.getProperty("file.separator") + tempRec.getFileName());
                                    }
                                }

                                // Save the file
                                try {
                                    // Serializes the changed tree; the cleaner and tree are
                                    // released in any case because the page is now held as a
                                    // string.
                                    mContent = mCleaner.getInnerHtml(mRootNode);
                                } catch (Exception ex) {
                                    error = true;
                                } finally {
                                    // Clear cleaner object
                                    mCleaner = null;
                                    mRootNode = null;
                                    System.gc();
                                }

                                if (error == false) {

                                    // Add CHARSET meta tag to content
                                    if (mSetMeta == true) {
                                        // The charset meta is put in front of the page, and the
                                        // DOCTYPE is then put in front of that, so the DOCTYPE
                                        // ends up first in the file.
                                        mContent = "<meta charset=" + mCharSet + "><!-- added by talveTra -->" + mContent;
                                    }

                                    // Add DOCTYPE header to content
                                    if (mDocType.length() > 0) {
                                        mContent = mDocType + mContent;
                                    }

                                    //Create htmlfile
                                    try {
                                        // The page is encoded in its original charset, to match
                                        // the charset meta that is added or kept.
                                        FileOutputStream fos = new FileOutputStream(mFilePath + ".html");
                                        try {
                                            fos.write(mContent.getBytes(mCharSet));
                                        } finally {
                                            fos.close();
                                        }
                                        // The saved record copies the news fields and points at
                                        // the Documents folder and the MD5 file name without
                                        // ".html".
                                        doc = new LibraryDoc();
                                        doc.setTitle(mNews.getTitle());
                                        doc.setHtmlURL(mNews.getHtmlURL());
                                        doc.setLastUpdateTime(mNews.getLastUpdateTime());
                                        doc.setDesc(mNews.getDesc());
                                        doc.setFileType(FileType.FT_HTML1);
                                        doc.setFilePath("\\Documents");
                                        doc.setFileName(mFilePath.substring(mFilePath.lastIndexOf("/") + 1));
                                        doc.setSource(mNews.getSource());
                                        Service service = ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY);
                                        service.addItemAction(doc);

                                        // Tags are mapped after the document has been added, using
                                        // the same doc object.
                                        service.insertTagMappingAction(mTagList, doc);

                                    } catch (Exception ex) {
                                        error = true;
                                    }
                                }

                            } else {
                                //Task cancelled
                                error = true;
                            } // end if

                            // On failure or cancel, the .html file and the resource folder are
                            // deleted, and doc stays null.
                            if (error == true) {
                                //执行异常, 清理目录
                                File htmlFile = new File(mFilePath + ".html");
                                if (htmlFile.exists() == true) {
                                    htmlFile.delete();
                                }
                                FileUtils.deleteDir(new File(mFilePath));
                            }

                            // The finish notification carries doc, which is null on failure, both
                            // as its argument and in the bundle.
                            mStep = STEP_FINISH;

                            Bundle bd = new Bundle();
                            bd.putSerializable(KEY_BACKGROUND_OBJECT, doc);
                            doFinishNotify(doc, bd);

                            // clear data
                            mCleaner = null;
                            mContent = null;
                            mRootNode = null;
                            mDocType = null;
                            mDownLoadList = null;
                            mDownloadListCheck = null;
                            mQueue = null;
                            mDownloadThreadList = null;
                            // Releasing the collections and setting isDone lets call() return on
                            // its next poll.
                            isDone = true;
                            System.gc();

                        }
                        break;

                    // Message codes not handled above are ignored.
                    default:
                        return;
                }//End switch
            }
        };

    /**
     * Notifies the observer with the given item (null from every caller here) and, when
     * broadcasting is on, sends the finish broadcast with a new RssNews whose id is -1 in place of
     * a saved document.
     */
    @Override
    protected void doCancel(RssCommon common) {
        
        // 通知Observers(Activity)
        if (mNotification != null) {
            mNotification.onFinishNotify(common);
        }
        
        Bundle bd = new Bundle();
        RssNews news = new RssNews();
        news.setId(-1);
        bd.putSerializable(KEY_BACKGROUND_OBJECT, news);
        if (isBroadcast) {
            sendBroadcast(mFinishBroadcast, bd);
        }
    }

    /**
     * Percentage of downloads finished, e.g. 3 of 8 gives 37.5, truncated to 37. With mMax at 0
     * the double division gives NaN, and casting NaN to int gives 0.
     */
    @Override
    public int getProgress() {
        int progress = 0;
        switch (mStep) {
            case STEP_GET_FIRST_HTML:
                progress = 0;
                break;
            case STEP_DOWNLOAD_HTML:                
                double d = mCount * 1.0 / mMax * 100;
                progress = (int) d;
                break;
            case STEP_FINISH:
                progress = 100;
                break;
        }

        return progress;
    }

    /**
     * 設定Tag標籤
     * @param tagList
     */
    public void setTagList(ArrayList<Integer> tagList) {
        // Stores the tag id list itself; it is used only when the finished document is inserted.
        mTagList = tagList;
    }
}
