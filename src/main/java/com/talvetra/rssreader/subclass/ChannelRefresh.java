/*
 * Refreshes either a single feed channel or a queue of channels. The feed is fetched over HTTP or
 * read from a given file, then parsed on a worker thread. New items go into the database in
 * batched transactions, matching items are copied into watch channels, and the outcome is reported
 * to the caller's Handler. Control moves through messages on onMessageHandler: folder mode posts
 * 1001 for each channel, MyHttpClient answers with ID_HTTPCLIENT_FINISHED, the parse thread posts
 * 3003, and after the last channel notifyCaller sends 3009 to mHandler. The main thread and the
 * worker threads share mDb, mNewsIdList, the batch counters, mModifyChannel and mCancel. Call
 * start() once, after construction.
 */
package com.talvetra.rssreader.subclass;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.db.BaseDBAdapter;
import com.talvetra.rssreader.library.db.DBAdapter;
import com.talvetra.rssreader.library.db.PodcastDBAdapter;
import com.talvetra.rssreader.library.db.RssDBAdapter;
import com.talvetra.rssreader.library.db.WatchDBAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.network.MyHttpClient;
import com.talvetra.rssreader.library.network.UpdaterCheck;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.NetworkUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.library.xml.RssHandler;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ChannelRefresh {
    private Context mContext;

    /**
     * Caller's Handler; its only message from this class is 3009, sent by notifyCaller with the
     * result flags and channel ids.
     */
    private Handler mHandler;

    /**
     * Passed to DBAdapter.open, RegData.getPath and the HTTP client; 8 and 16 also pick the source
     * adapter in watchSearch.
     */
    private int mType;

    /**
     * MD_CHANNEL refreshes mChannel only; MD_FOLDER walks mQueue and reports a list of channel
     * ids.
     */
    private int mMode;

    /**
     * Used only when the folder constructor got a null list, to load every channel of this folder
     * from the database.
     */
    private int mFolderId = -1;

    private RssChannel mChannel = null;

    /**
     * False when the caller handed in its own dialog; closeProgressDialog then leaves that dialog
     * open.
     */
    private boolean mCreateProgressDialog = true;

    private ProgressDialog mProgressDialog = null;

    /**
     * Shown by the cancel button and dismissed by closeProgressDialog once the refresh winds down.
     */
    private ProgressDialog mExitProgressDialog = null;

    /**
     * Set on the main thread and on worker threads whenever an item is inserted or artwork is
     * saved; sent to the caller as "ModifyChannel".
     */
    private boolean mModifyChannel = false;

    /**
     * Set when watchSearch copied at least one item; sent as "ModifyWatch".
     */
    private boolean mModifyWatch = false;

    private ArrayList<RssChannel> mChannelInfoList = null;

    /**
     * Filled by loadWatchData, which only folder mode calls, so in channel mode it stays null and
     * watchSearch copies nothing.
     */
    private RssFolder mWatchFolder = null;

    /**
     * Channels still waiting in folder mode; each 1001 message polls one. notifyCaller sets it to
     * null.
     */
    private BlockingQueue<RssChannel> mQueue;

    /**
     * Reused across requests; the parse thread sets it to null after taking the content file name,
     * so the next 1001 builds a new client.
     */
    private MyHttpClient mHttpClient = null;

    /**
     * Ids of channels that refreshed successfully in folder mode, filled by processSuccess.
     */
    private ArrayList<Integer> mChannelIdList;

    /**
     * Opened by the parse thread and used by the insert listener, so it belongs to whichever
     * channel is being parsed.
     */
    private DBAdapter mDb = null;

    /**
     * Ids of items inserted for the current channel; cleared per channel and used for the totals
     * and the watch search.
     */
    private ArrayList<Integer> mNewsIdList = null;

    /**
     * True means the next insert must first call begin(); set again after every commit so each
     * batch gets its own transaction.
     */
    private boolean mDbBegin;

    /**
     * Inserts since the last commit; reaching INSERT_BATCH_SIZE triggers a commit and a reset to
     * 0.
     */
    private int mDbModifyCount;

    /**
     * Inserts attempted for the current channel, successful or not; non-zero lets a failed parse
     * still count as success.
     */
    private int mDbModifyTotalCount;

    /**
     * When true, start skips the network confirmation dialog.
     */
    private boolean mDirectConnect;

    /**
     * Set only by the cancel button; checked by the queue loop, the insert listener and the watch
     * search loops.
     */
    private boolean mCancel = false;

    /**
     * Number of 1001 messages handled; 0 marks the first one, which builds the horizontal progress
     * dialog.
     */
    private int mProcessCount = 0;

    /**
     * Failed channels in folder mode; compared with the list size to decide whether to show the
     * failure toast.
     */
    private int mFailCount = 0;

    /**
     * Local feed file; when set, no HTTP request is made and the file is deleted after parsing,
     * just like a downloaded file.
     */
    private String mFileName = null;

    private static final int ID_UPDATE_SEARCH_INFO = 9999;

    private static final int ID_UPDATE_PARSE_INFO = 9998;

    /**
     * Dot count for the animated progress text; cycles 1, 2, 3, 1 in the handler.
     */
    private int mDotCount = 1;

    private static final int MD_FOLDER = 1;

    private static final int MD_CHANNEL = 2;

    /**
     * Single-channel refresh whose feed comes from mChannel's XML URL over HTTP.
     */
    public ChannelRefresh(Context context, Handler handler, int type, boolean directConnect, RssChannel channel) {
        mContext = context;
        mHandler = handler;
        mType = type;
        mDirectConnect = directConnect;
        mChannel = channel;

        // チャンネル更新
        mMode = MD_CHANNEL;
    }

    /**
     * Folder refresh over the given channels; a null list means all channels of mFolderId are
     * loaded from the database in doRefresh.
     */
    public ChannelRefresh(Context context, Handler handler, int type, boolean directConnect, ArrayList<RssChannel> channels) {
        mContext = context;
        mHandler = handler;
        mType = type;
        mDirectConnect = directConnect;
        mChannelInfoList = channels;

        // フォルダ更新
        mMode = MD_FOLDER;
    }

    /**
     * Single-channel refresh that parses fileName instead of downloading; mDirectConnect stays
     * false, but start skips the confirmation because a file name is set.
     */
    public ChannelRefresh(Context context, Handler handler, int type, String fileName, RssChannel channel,
            ProgressDialog pDlg) {
        mContext = context;
        mHandler = handler;
        mType = type;
        mFileName = fileName;
        mChannel = channel;

        // ファイル指定のチャンネル更新
        mMode = MD_CHANNEL;

        // A caller-supplied dialog is reused for progress text and is never dismissed by this
        // class.
        if (pDlg != null) {
            mCreateProgressDialog = false;
            mProgressDialog = pDlg;
        }
    }

    /**
     * Downloads the channel artwork into the Images directory under the type's path, and replaces
     * the stored image only when the new file differs in name or size.
     */
    private class DownloadImageTask extends Thread {
        private RssChannel mChannel;

        public DownloadImageTask(RssChannel channel) {
            mChannel = channel;
        }

        @Override
        public void run() {
            // Gives this worker thread a Looper before it creates its own MyHttpClient.
            Looper.prepare();
            try {
                String dirName = RegData.getInstance().getPath(mType) + "/Images/";

                /* ディレクトリがなければディレクトリ作成 */
                File dirFile = new File(dirName);
                // The .nomedia file is created only when the directory itself is newly created.
                if (!dirFile.exists()) {
                    dirFile.mkdirs();

                    /* メディアスキャンを無効にするファイルを作成 */
                    File mediaScanFile = new File(dirName + ".nomedia");
                    if (!mediaScanFile.exists()) {
                        mediaScanFile.createNewFile();
                    }
                }

                /* URLからファイル名を取得 */
                URL url = new URL(mChannel.getItunesImageURL());

                /* 登録済みのアートワークのファイル名を取得 */
                String localImageFile = RssUtils.getImageFilename(mType, mChannel);

                // The saved name is "<channel id>-<last segment of URL path>". For id 12 and
                // "/img/art.jpg" it gives "12-art.jpg". getPath() drops the query, so "/a.jpg?x=1"
                // gives "12-a.jpg".
                String saveFileName = dirName + String.valueOf(mChannel.getId()) + "-"
                        + url.getPath().substring(url.getPath().lastIndexOf("/") + 1);
                // Downloading to a .tmp name first keeps the current image untouched when the
                // download does not return 200.
                String saveFileNameTmp = saveFileName + ".tmp";

                /* アートワークをダウンロード */
                MyHttpClient httpClientTmp = new MyHttpClient(mContext.getApplicationContext());
                // A separate client built from the application context, so this thread does not
                // share mHttpClient with the feed request.
                int resStatus = httpClientTmp.downloadFile(mChannel.getItunesImageURL(), saveFileNameTmp);

                // Any status other than 200 leaves the stored artwork and mModifyChannel as they
                // were.
                if (resStatus == 200) {
                    /* アートワークが未登録かチェック */
                    boolean isNewImage = (localImageFile == null || localImageFile.length() == 0);

                    File currentFile = null;
                    if (!isNewImage) {
                        /* 既にイメージファイルが存在する場合、カレントイメージファイル */
                        currentFile = new File(localImageFile);
                        // A registered name whose file is gone is handled like a first download.
                        isNewImage = !currentFile.exists();
                    }

                    if (isNewImage) {
                        /* アートワークを新規に登録 */
                        File saveFile = new File(saveFileNameTmp);
                        saveFile.renameTo(new File(saveFileName));
                        mModifyChannel = true;

                    } else {
                        /* アートワークを上書き */
                        File saveFile = new File(saveFileNameTmp);
                        // Same size and same name counts as the same image; if the URL's file name
                        // changed, the old file is replaced even at equal size.
                        if (currentFile.length() == saveFile.length() && localImageFile.equals(saveFileName)) {
                            /* ファイルサイズが同じ（イメージが同じ）ならば、一時ファイルを削除 */
                            saveFile.delete();
                        } else {
                            /* カレントイメージファイルを削除、一時ファイルを保存ファイル名にリネーム */
                            currentFile.delete();
                            saveFile.renameTo(new File(saveFileName));
                            mModifyChannel = true;
                        }
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Blocks the calling thread until the artwork thread ends; returns at once for null or a
     * finished thread.
     */
    public void DownloadImageTask_waitUntilDone(DownloadImageTask downloadImageTask) {
        if (downloadImageTask != null && downloadImageTask.isAlive()) {
            try {
                downloadImageTask.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts one item with the same transaction batching as the parse thread's onAddNews
     * listener.
     */
    class InsertNewsTask extends Thread {
        private RssNews mNews;

        public InsertNewsTask(RssNews news) {
            mNews = news;
        }

        @Override
        public void run() {
            /* SQLite のAutoCommit モードを解除 */
            if (mDbBegin) {
                mDbBegin = false;
                mDb.begin();
            }

            // A return of 0 counts as inserted; any other value leaves the item out of
            // mNewsIdList.
            if (mDb.insertNews(mNews, false) == 0) {
                /* DB挿入に成功したら、ニュース更新あり */
                mModifyChannel = true;
                mNewsIdList.add(mNews.getId());
            }

            mDbModifyCount++;
            mDbModifyTotalCount++;

            /* INSERT_BATCH_SIZE毎にコミット */
            if (mDbModifyCount == BaseDBAdapter.INSERT_BATCH_SIZE) {
                /* コミット */
                mDb.commit();
                mDbBegin = true;
                mDbModifyCount = 0;

                /* コミット中であることを表示 */
                Message msg = onMessageHandler.obtainMessage(ID_UPDATE_PARSE_INFO);
                // The handler uses this message only to animate the "parsing" dots.
                msg.arg1 = mDbModifyTotalCount;
                onMessageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Same join helper as for the artwork task; a null or finished thread returns at once.
     */
    public void InsertNewsTask_waitUntilDone(InsertNewsTask insertNewsTask) {
        if (insertNewsTask != null && insertNewsTask.isAlive()) {
            try {
                insertNewsTask.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A caller-supplied progress dialog is left open, while the cancel dialog is always dismissed.
     */
    private void closeProgressDialog() {
        if (mCreateProgressDialog && mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mExitProgressDialog != null) {
            mExitProgressDialog.dismiss();
            mExitProgressDialog = null;
        }
    }

    /**
     * Prepares the progress dialog and starts work. Folder mode loads watch data, fills mQueue and
     * posts 1001. Channel mode starts the HTTP request or, for a file, posts a synthetic
     * successful finish.
     */
    private void doRefresh() {
        if (mCreateProgressDialog) {
            mProgressDialog = new ProgressDialog(mContext);
        }
        // When the caller supplied the dialog, its title and cancelable flag are overwritten here.
        mProgressDialog.setTitle(R.string.IDS_PROCESS);
        mProgressDialog.setCancelable(false);

        // The cancel button is offered only when more than one channel is known at this point; a
        // null list gets none yet.
        if (mMode == MD_FOLDER && mChannelInfoList != null && mChannelInfoList.size() > 1) {
            mProgressDialog.setButton(mContext.getString(R.string.IDS_CANCEL), onCancelListener());
        }

            // フォルダ更新
        if (mMode == MD_FOLDER) {

            mProgressDialog.setMessage(mContext.getString(R.string.IDS_PROCESS_REFRESH_CHANNEL_CALC));
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }

            // Watch channels are loaded only here, so the watch search runs only for folder
            // refreshes.
            loadWatchData();

                // チャンネルリストが設定されていない場合、フォルダ内のすべてのチャンネルを取得
            if (mChannelInfoList == null) {
                DBAdapter db = DBAdapter.getInstance();
                if (db.open(mType)) {
                    mChannelInfoList = db.getAllChannelInfo(mFolderId);
                    db.close();
                }
            }
            if (mChannelInfoList != null) {
                mQueue = new LinkedBlockingQueue<RssChannel>();
                mChannelIdList = new ArrayList<Integer>();
                for (int i = 0; i < mChannelInfoList.size(); i++) {
                    mQueue.add(mChannelInfoList.get(i));
                }

                // Starts the per-channel loop; the handler builds the counting dialog and requests
                // the first channel.
                onMessageHandler.sendEmptyMessage(1001);
            }

        } else {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            if (mFileName == null) {
                if (mHttpClient == null) {
                    mHttpClient = new MyHttpClient(mContext, onMessageHandler, mProgressDialog);
                }
                // The reply arrives on onMessageHandler as ID_HTTPCLIENT_FINISHED with
                // "HTTP_Result" in its data.
                mHttpClient.get(mChannel.getXmlURL(), mType, mChannel.getId());
                UpdaterCheck.exec(mContext);

            } else {
                // ファイル指定時はHTTP取得を行わず、取得成功として解析へ進む
                Bundle bundle = new Bundle();
                bundle.putInt("HTTP_Result", 200);
                Message message = onMessageHandler.obtainMessage(MyHttpClient.ID_HTTPCLIENT_FINISHED);
                message.setData(bundle);
                onMessageHandler.sendMessage(message);
            }
        }
    }

    /**
     * Reads the title and id of every watch channel (database type 32) into mWatchFolder; with no
     * rows it stays null. watchSearch uses the title as the search term and the id as the copy
     * target.
     */
    private void loadWatchData() {
        DBAdapter db = DBAdapter.getInstance();
        if (db.open(32)) {
            Cursor crs = db.loadChannel(0, null, RegData.getInstance().getChannelSortType(32));
            if (crs != null && crs.getCount() > 0) {
                mWatchFolder = new RssFolder();

                // チャンネルを追加
                crs.moveToFirst();
                while (!crs.isAfterLast()) {
                    String strTitle = crs.getString(crs.getColumnIndex("channel_title"));
                    RssChannel channel = new RssChannel();
                    channel.setTitle(strTitle);
                    channel.setId(crs.getInt(crs.getColumnIndex("channel_id")));
                    mWatchFolder.addItem(channel);

                    // 次のレコードチェック
                    crs.moveToNext();
                }
            }
            if (crs != null) {
                crs.close();
            }
            db.close();
        }
    }

    /**
     * On status 200, starts the parse thread; any other status posts 3003 with -1, which leads to
     * processFailed.
     */
    private void messageHandler_httpClient(Bundle data) {
        if (data.getInt("HTTP_Result") == 200) {
            // 処理中
            mProgressDialog.setTitle(R.string.IDS_PROCESS);
            mProgressDialog.setMessage(mContext.getString(R.string.IDS_PROCESS_PARSE_DATA));

            // XMLファイルの解析処理を行う
            Thread loader = new Thread() {
                    // Held per parse, so at most one artwork download starts even if the image
                    // callback fires several times.
                    private DownloadImageTask downloadImageTask = null;
                    private InsertNewsTask insertNewsTask = null;
                @Override
                    public void run() {
                    int httpResult = -1;

                    try {
                        RssChannel addChannel = new RssChannel();
                        addChannel.setId(mChannel.getId());
                        RssHandler handler = new RssHandler(addChannel);

                        // イベントリスナー登録
                        handler.setOnSetChannelImage(new RssHandler.OnSetChannelImageListener() {
                                @Override
                                public void onSetChannelImage(RssChannel channel) {
                                    // Only a non-empty artwork URL starts a download.
                                    if (channel.getItunesImageURL() != null && channel.getItunesImageURL().length() != 0) {
                                        if (downloadImageTask == null) {
                                            downloadImageTask = new DownloadImageTask(channel);
                                            downloadImageTask.start();
                                        }
                                    }
                                }
                            });
                        handler.setOnAddNewsListener(new RssHandler.OnAddNewsListener() {
                                @Override
                                public void onAddNews(RssNews news) {
                                    // After cancel the parser keeps running, but further items are
                                    // dropped.
                                    if (!mCancel) {
                                        // SQLite のAutoCommit モードを解除
                                        if (mDbBegin) {
                                            mDbBegin = false;
                                            mDb.begin();
                                        }

                                        if (mDb.insertNews(news, false) == 0) {
                                            // DB挿入に成功したら、ニュース更新あり
                                            mModifyChannel = true;
                                            mNewsIdList.add(news.getId());
                                        }

                                        mDbModifyCount++;
                                        mDbModifyTotalCount++;

                                        // INSERT_BATCH_SIZE毎にコミット
                                        if (mDbModifyCount == BaseDBAdapter.INSERT_BATCH_SIZE) {

                                            // コミット中であることを表示
                                            Message msg = ChannelRefresh.this.onMessageHandler.obtainMessage(ID_UPDATE_PARSE_INFO);
                                            msg.arg1 = mDbModifyTotalCount;
                                            ChannelRefresh.this.onMessageHandler.sendMessage(msg);

                                            // コミット
                                            mDb.commit();
                                            mDbBegin = true;
                                            mDbModifyCount = 0;
                                        }
                                    }
                                }
                            });

                        // A downloaded file comes from the HTTP client; in file mode the client
                        // was never created, so mFileName is used.
                        String fileName = null;
                        if (mHttpClient != null) {
                            fileName = mHttpClient.getContentFileName();
                            mHttpClient = null;
                        } else {
                            fileName = mFileName;
                        }

                        // RSSの解析処理を行う
                        mDb = DBAdapter.getInstance();
                        if (mDb.open(mType)) {
                            // The list is reused across channels in folder mode and cleared so
                            // each channel's totals count only its own items.
                            if (mNewsIdList == null) {
                                mNewsIdList = new ArrayList<Integer>();
                            } else {
                                mNewsIdList.clear();
                            }

                            // Counters reset per channel, so the first insert begins a transaction
                            // and the total starts at 0.
                            mDbBegin = true;
                            mDbModifyCount = 0;
                            mDbModifyTotalCount = 0;
                            File file = new File(fileName);
                            boolean isSuccess = RssUtils.parse(file, addChannel, handler);

                            // A parse that fails after at least one item still counts as success;
                            // for example, a failure after 3 items keeps those 3 items and reports
                            // 200.
                            if (isSuccess || (!isSuccess && mDbModifyTotalCount != 0)) {
                                httpResult = 200;

                                // 全ての項目挿入完了を待つ
                                InsertNewsTask_waitUntilDone(insertNewsTask);

                                // Commits the last partial batch; with batch size N and N+3 items,
                                // the first N were committed in the listener and these 3 here.
                                if (mDbModifyCount != 0) {
                                    // 処理中DBインスタンスをコミット
                                    mDb.commit();
                                }

                                // The channel total and update time change only when at least one
                                // item was actually inserted.
                                if (mNewsIdList.size() > 0) {
                                    mDb.incChannelTotalCount(addChannel.getId(), mNewsIdList.size());
                                    mDb.updateChannelLastUpdateTime(addChannel.getId());
                                }
                                // Closed before the watch search, which opens its own adapters for
                                // the watch and source databases.
                                mDb.close();

                                // ウォッチ検索
                                if (mNewsIdList.size() > 0 && !mCancel) {
                                    addChannel.clear();
                                    for (int newsId : mNewsIdList) {
                                        RssNews news = addChannel.add();
                                        news.setId(newsId);
                                        news.setIsNew(true);
                                    }
                                    int count = watchSearch(addChannel);
                                    if (count > 0) {
                                        mModifyWatch = true;
                                    }
                                }
                            } else {
                                // Parse failed with nothing inserted: httpResult stays -1 and
                                // processFailed runs later.
                                mDb.close();
                            }
                        }

                        // The feed file is deleted whether parsing succeeded or not, so a file
                        // passed in by the caller is consumed as well.
                        try {
                            File fileObj = new File(fileName);
                            if (fileObj.exists()) {
                                fileObj.delete();
                            }
                        } catch (Exception fe) {
                        }
                    } catch (Exception e) {
                    } finally {
                        // 全ての項目挿入完了を待つ
                        DownloadImageTask_waitUntilDone(downloadImageTask);
                        InsertNewsTask_waitUntilDone(insertNewsTask);

                        Bundle bundle = new Bundle();
                        bundle.putInt("HTTP_Result", httpResult);
                        // Posted from the worker thread; onMessageHandler handles it on the thread
                        // that created this object.
                        Message message = ChannelRefresh.this.onMessageHandler.obtainMessage(3003);
                        message.setData(bundle);
                        ChannelRefresh.this.onMessageHandler.sendMessage(message);
                    }
                }
            };
            loader.start();

        } else {
            // Failed transfer: reported with the same 3003 message as a parse, with result -1.
            Bundle bundle = new Bundle();
            bundle.putInt("HTTP_Result", -1);
            Message message = onMessageHandler.obtainMessage(3003);
            message.setData(bundle);
            onMessageHandler.sendMessage(message);
        }
    }

    /**
     * Switches the dialog text to the watch-search string; triggered by message 2036 from
     * watchSearch.
     */
    public void messageHandler_watchSearch() {
        mProgressDialog.setMessage(mContext.getString(R.string.IDS_PROCESS_WATCH_SEARCH));
    }

    /**
     * Reports the channel result, then either asks for the next channel or finishes. A null bundle
     * comes from the 1001 case when the queue is empty, and reports nothing.
     */
    private void messageHandler_parseData(Bundle data) {
        if (data != null) {
            // HTTP転送が成功したかの確認
            if (data.getInt("HTTP_Result") == 200) {
                processSuccess();
            } else {
                processFailed();
            }
        }

        // Cancel stops the loop after the current channel even if channels remain in the queue.
        if (mMode == MD_FOLDER) {
            // 次のチャンネルを取得
            if (!mQueue.isEmpty() && !mCancel) {
                onMessageHandler.sendEmptyMessage(1001);
            } else {
                closeProgressDialog();
                notifyCaller();
            }

        } else {
            // In channel mode the dialog was already closed by processSuccess or processFailed.
            notifyCaller();
        }
    }

    /**
     * Sends 3009 to the caller with both modify flags, plus the success id list in folder mode or
     * mChannel's id in channel mode.
     */
    private void notifyCaller() {
        mQueue = null;

        Bundle bd = new Bundle();
        bd.putBoolean("ModifyChannel", mModifyChannel);
        bd.putBoolean("ModifyWatch", mModifyWatch);
        if (mMode == MD_FOLDER && mChannelIdList != null) {
            bd.putIntegerArrayList("channel_id_list", mChannelIdList);
        } else {
            bd.putInt("channel_id", mChannel.getId());
        }
        Message message = mHandler.obtainMessage(3009);
        message.setData(bd);
        mHandler.sendMessage(message);
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // コールバック処理
    //
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * MyHttpClientとのメッセージリスナー
     */
    Handler onMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String dot = "";

            switch (msg.what) {

                // Builds a horizontal bar with max equal to the channel count on the first call,
                // then adds one per channel. With 3 channels it shows 0, 1 and 2 before the dialog
                // closes; an empty list polls null and finishes at once.
                case 1001: {
                    if (mProcessCount == 0) {
                        // Dismisses the "calculating" dialog from doRefresh; folder mode always
                        // owns its dialogs.
                        closeProgressDialog();

                        mProgressDialog = new ProgressDialog(mContext);
                        mProgressDialog.setTitle(R.string.IDS_PROCESS);
                        mProgressDialog.setMessage(mContext.getString(R.string.IDS_PROCESS_REFRESH_CHANNEL_CALC));
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDialog.setMax(mChannelInfoList.size());
                        mProgressDialog.setProgress(0);
                        mProgressDialog.setCancelable(false);
                        // Unlike doRefresh, this dialog gets the cancel button even for a single
                        // channel.
                        mProgressDialog.setButton(mContext.getString(R.string.IDS_CANCEL), onCancelListener());
                        mProgressDialog.show();
                    } else {
                        mProgressDialog.incrementProgressBy(1);
                    }
                    mProcessCount++;

                        // キューからチャンネル情報を取得
                    mChannel = mQueue.poll();

                        // 次のチャンネル情報が存在するか確認
                    if (mChannel != null) {

                            // HTTP送信を行う
                        if (mHttpClient == null) {
                            mHttpClient = new MyHttpClient(mContext, onMessageHandler, mProgressDialog);
                        }
                        // With several channels, authentication prompts are suppressed so one
                        // protected feed does not halt the batch.
                        if (mMode == MD_FOLDER && mChannelInfoList != null && mChannelInfoList.size() > 1) {
                            mHttpClient.setIgnoreHttpAuth(true);
                        }
                        // Folder requests pass a value derived from mType (8 gives 520, anything
                        // else 528) instead of mType itself.
                        mHttpClient.get(mChannel.getXmlURL(), mType == 8 ? 520 : 528, mChannel.getId());
                        UpdaterCheck.exec(mContext);

                    } else {
                            // 次のチャンネル情報が存在しない場合、ループを終了する
                        messageHandler_parseData(null);
                    }
                }
                break;

                case 3003:
                    messageHandler_parseData(msg.getData());
                    break;

                case MyHttpClient.ID_HTTPCLIENT_FINISHED:
                    messageHandler_httpClient(msg.getData());
                    break;

                case 2036:
                    messageHandler_watchSearch();
                    break;

                // Drops the last three characters of the string and adds 1 to 3 dots, so
                // successive messages show ".", "..", "..." and then "." again.
                case ID_UPDATE_SEARCH_INFO:
                    for (int i = 0; i < mDotCount; i++) {
                        dot += ".";
                    }
                    mDotCount++;
                    if (mDotCount > 3) {
                        mDotCount = 1;
                    }
                    String msg2 = mContext.getString(R.string.IDS_PROCESS_WATCH_SEARCH);
                    msg2 = msg2.substring(0, msg2.length() - 3);
                    mProgressDialog.setMessage(msg2 + dot);
                    break;

                // Same dot animation as above, applied to the parsing string and driven by batch
                // commits.
                case ID_UPDATE_PARSE_INFO:
                    for (int i = 0; i < mDotCount; i++) {
                        dot += ".";
                    }
                    mDotCount++;
                    if (mDotCount > 3) {
                        mDotCount = 1;
                    }
                    String msg3 = mContext.getString(R.string.IDS_PROCESS_PARSE_DATA);
                    msg3 = msg3.substring(0, msg3.length() - 3);
                    mProgressDialog.setMessage(msg3 + dot);
                    break;
            }
        }
    };

    /**
     * Shows a "cancelling" dialog, sets mCancel and aborts the current HTTP request; an exception
     * from abort is ignored.
     */
    private DialogInterface.OnClickListener onCancelListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mExitProgressDialog = new ProgressDialog(mContext);
                mExitProgressDialog.setMessage(mContext.getString(R.string.IDS_PROCESS_CANCEL));
                mExitProgressDialog.setCancelable(false);
                mExitProgressDialog.show();

                mCancel = true;
                if (mHttpClient != null) {
                    try {
                        mHttpClient.abort();
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    /**
     * チャンネル更新失敗時の処理
     */
    private void processFailed() {
        if (mMode == MD_FOLDER) {
                // フォルダ更新で全てのチャンネル取得に失敗した場合は、エラーメッセージを出力する
            mFailCount++;
            if (mFailCount == mChannelInfoList.size()) {
                String message;
                ConnectivityManager cm = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null) {
                    message = mContext.getString(R.string.IDS_NETWOTK_FAILED);
                } else {
                    message = mContext.getString(R.string.IDS_CHANNEL_REFRESH_FAILED);
                }
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        } else {
            closeProgressDialog();

            new AlertDialog.Builder(mContext).setTitle(R.string.IDS_CHANNEL_REFRESH_FAILED)
                    .setMessage(mChannel.getTitle()).setPositiveButton(R.string.IDS_OK, null).show();
        }
    }

    /**
     * チャンネル更新成功時の処理
     */
    private void processSuccess() {
        if (mMode == MD_FOLDER) {
            mChannelIdList.add(mChannel.getId());
        } else {
            closeProgressDialog();
        }
        String msg = String.format("%s (%s)", mContext.getString(R.string.IDS_CHANNEL_REFRESH_SUCCESS),
                mChannel.getTitle());
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * For each watch channel, searches the source database by the watch title within addChannel's
     * items and copies each hit into the watch database under the watch channel's id, committing
     * in batches. Returns a positive number when any watch channel gained items.
     */
    private int watchSearch(RssChannel addChannel) {
        int newCount = 0;

        if (mWatchFolder != null) {
            // Restarts the dots and, through message 2036, switches the dialog to watch-search
            // text.
            mDotCount = 1;
            onMessageHandler.sendEmptyMessage(2036);

            // Watchチャンネルを取得
            DBAdapter watchDb = DBAdapter.getInstance();
            if (watchDb.open(32)) {
                WatchDBAdapter watchDbAdp = (WatchDBAdapter) watchDb.getWatchDB();

                DBAdapter podcastDb = null;
                DBAdapter rssDb = null;
                RssDBAdapter rssDbAdp = null;
                PodcastDBAdapter podcastDbAdp = null;

                // Only types 8 and 16 have a source adapter; for any other type no search runs and
                // 0 is returned.
                if (mType == 8) {
                    rssDb = DBAdapter.getInstance();
                    if (rssDb.open(8)) {
                        rssDbAdp = (RssDBAdapter) rssDb.getRssDB();
                    }
                } else if (mType == 16) {
                    podcastDb = DBAdapter.getInstance();
                    if (podcastDb.open(16)) {
                        podcastDbAdp = (PodcastDBAdapter) podcastDb.getPodcastDB();
                    }
                }

                int processCount = 0;
                // Cancel ends the loop before the next watch channel.
                for (int k = 0; k < mWatchFolder.getChannelCount() && !mCancel; k++) {
                    ArrayList<Integer> rssArray = null;
                    ArrayList<Integer> podcastArray = null;
                    RssChannel channel = mWatchFolder.getChannelByIndex(k);

                    // 各項目を順番に取得
                    if (mType == 8 && rssDbAdp != null && rssDbAdp.isOpen()) {
                        rssArray = rssDbAdp.searchNews(channel.getTitle(), addChannel);

                    } else if (mType == 16 && podcastDbAdp != null && podcastDbAdp.isOpen()) {
                        podcastArray = podcastDbAdp.searchNews(channel.getTitle(), addChannel);
                    }

                    int matchRss = 0;
                    int matchPodcast = 0;
                    // 検索結果を処理
                    if (rssArray != null) {
                        // Each result list opens its own transaction on its first found item and
                        // commits its remainder after the loop.
                        boolean begin = true;
                        RssNews news;

                        for (int j = 0; j < rssArray.size(); j++) {
                            news = rssDbAdp.getNews(rssArray.get(j));
                            if (news != null) {
                                // The copy gets the watch channel's id, so it is listed under the
                                // watch channel rather than the source one.
                                news.setChannelId(channel.getId());
                                if (begin) {
                                    begin = false;
                                    watchDbAdp.begin();
                                }

                                // 項目をデータベースに追加
                                if (watchDbAdp.insertNews(news, false) == 0) {
                                    matchRss += 1;
                                }
                                processCount++;

                                // INSERT_BATCH_SIZE毎にコミット
                                if (processCount == BaseDBAdapter.INSERT_BATCH_SIZE) {
                                    // コミット中であることを表示
                                    Message msg = onMessageHandler.obtainMessage(ID_UPDATE_SEARCH_INFO);
                                    msg.arg1 = matchRss + matchPodcast;
                                    onMessageHandler.sendMessage(msg);

                                    // コミット
                                    begin = true;
                                    watchDbAdp.commit();
                                    processCount = 0;
                                }
                            }
                            // Cancel stops copying the current list. The outer loop then ends
                            // without searching the remaining watch channels.
                            if (mCancel) {
                                break;
                            }
                        }

                        // Commits items left after the last full batch, then resets the counter so
                        // the next list starts a fresh batch.
                        if (processCount != 0) {
                            // 処理中DBインスタンスをコミット
                            watchDbAdp.commit();
                            processCount = 0;
                        }
                    }

                    if (podcastArray != null) {
                        boolean begin = true;
                        RssNews news;

                        for (int j = 0; j < podcastArray.size(); j++) {
                            news = podcastDbAdp.getNews(podcastArray.get(j));
                            if (news != null) {
                                news.setChannelId(channel.getId());
                                if (begin) {
                                    begin = false;
                                    watchDbAdp.begin();
                                }

                                // 項目をデータベースに追加
                                if (watchDbAdp.insertNews(news, false) == 0) {
                                    matchPodcast += 1;
                                }
                                processCount++;

                                // INSERT_BATCH_SIZE毎にコミット
                                if (processCount == BaseDBAdapter.INSERT_BATCH_SIZE) {
                                    // コミット中であることを表示
                                    Message msg = onMessageHandler.obtainMessage(ID_UPDATE_SEARCH_INFO);
                                    msg.arg1 = matchRss + matchPodcast;
                                    onMessageHandler.sendMessage(msg);

                                    // コミット
                                    begin = true;
                                    watchDbAdp.commit();
                                    processCount = 0;
                                }
                            }
                            if (mCancel) {
                                break;
                            }
                        }

                        if (processCount != 0) {
                            // 処理中DBインスタンスをコミット
                            watchDbAdp.commit();
                            processCount = 0;
                        }
                    }
                    // newCount is overwritten, not summed, so it holds the matches of the last
                    // watch channel that gained items.
                    if (matchRss != 0 || matchPodcast != 0) {
                        // 一致したウォッチチャンネルの追加件数
                        newCount = matchRss + matchPodcast;
                        watchDbAdp.incChannelTotalCount(channel.getId(), matchRss + matchPodcast);
                        watchDbAdp.updateLastUpdateTime(channel.getId());
                    }
                }
                // Source databases are closed only if this call created them; the watch database
                // is closed last.
                if (podcastDb != null) {
                    podcastDb.close();
                }
                if (rssDb != null) {
                    rssDb.close();
                }

                watchDb.close();
            }
        }

        return newCount;
    }

    /**
     * Entry point. A confirmation dialog appears only for HTTP refreshes without direct connect,
     * when the setting is on and the network check returns ID_NETWORK_OTHER. Ticking the box turns
     * the setting off; pressing Cancel ends without refreshing and without any message to
     * mHandler.
     */
    public void start() {
        if (mFileName == null && !mDirectConnect) {
            if (RegData.getInstance().getConnectNetworkConfirm()
                    && NetworkUtils.isWifiConnect(mContext) == Attribute.ID_NETWORK_OTHER) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                LayoutInflater factory = LayoutInflater.from(mContext);
                final View dlgView = factory.inflate(R.layout.network_confirm, null);

                dlg.setView(dlgView);
                dlg.setTitle(R.string.IDS_NETWORK_CONNECT_CONFIRM);
                if (mMode == MD_CHANNEL) {
                    dlg.setMessage(mChannel.getTitle());
                }
                dlg.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CheckBox checkbox = (CheckBox) dlgView.findViewById(R.id.CheckBox);
                        if (checkbox.isChecked()) {
                            RegData.getInstance().setConnectNetworkConfirm(false);
                        }
                        doRefresh();
                    }
                }).setNegativeButton(R.string.IDS_CANCEL, null).show();

            } else {
                doRefresh();
            }
        } else {
            doRefresh();
        }
    }
}
