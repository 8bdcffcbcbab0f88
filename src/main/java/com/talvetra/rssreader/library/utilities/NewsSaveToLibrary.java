/*
 * Saves a news article's web page into the library as a local HTML file plus a folder of its
 * resources. The constructor creates the target folder and starts an HTTP fetch of the page.
 * onMessageHandler takes the result, extracts any doctype, and calls getDownloadList, which parses
 * the page on a background thread and queues stylesheets, icons, scripts, images and HTML iframes.
 * The handler then runs up to MAX_THREAD download threads, starting another as each reports. When
 * none remain, it points tags at the local copies and writes the page with a library record, or
 * deletes the partial files. notifyCaller reports success, cancel or failure to the caller's
 * handler.
 */
package com.talvetra.rssreader.library.utilities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.network.MyHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class NewsSaveToLibrary {
	// threads
	private static final int MAX_THREAD = 5;

	// step
	private static final int STEP_GET_FIRST_HTML = 1;
	/**
	 * mStep picks what a Cancel press does; the first dialog's button acts only on the fetch and
	 * parse steps, and the download dialog's button acts only on STEP_DOWNLOAD_HTML.
	 */
	private static final int STEP_PARSE_HTML = 2;
	private static final int STEP_DOWNLOAD_HTML = 3;

	private Context mContext = null;
	private Handler mHandler;
	private RssNews mNews = null;
	private ArrayList<Integer> mTagList = null;
	private ProgressDialog mProgressDialog = null;
	private int mStep;
	/**
	 * Set by the Cancel buttons and read by the parse thread's loops, which stop at their next
	 * check; notifyCaller reports cancel ahead of failure.
	 */
	private boolean mCancel = false;
	private boolean mFailure = false;

	// 0b. main document
	private MyHttpClient httpClient = null;
	/**
	 * The page charset is used to parse the content, to encode the saved file and in the added
	 * meta tag.
	 */
	private String mCharSet;
	private String mContent;
	/**
	 * Prefix for sources that are not full URLs in addToDownloadList.
	 */
	private String mHost;

	// 1. download html/css
	private String mFilePath;
	/**
	 * Running threads keyed by record id; created only when the queue is non-empty, so it can
	 * still be null when the finish case runs.
	 */
	private Map<Integer, HtmlDownloadThread> mDownloadThreadList;
	private BlockingQueue<HtmlDownloadRec> mQueue;

	// 2. parse html
	private Map<String, HtmlDownloadRec> mDownLoadList;
	/**
	 * Keyed by original source text, whereas mDownLoadList is keyed by local file name; together
	 * they let addToDownloadList tell a name clash from a repeated source.
	 */
	private Map<String, HtmlDownloadRec> mDownloadListCheck;
	private HtmlCleaner mCleaner;
	/**
	 * Parsed tree whose nodes the records hold; attributes are edited in place and the tree is
	 * serialized on save.
	 */
	private TagNode mRootNode;
	/**
	 * Starts at 1, so the first renamed clash gets the suffix -001.
	 */
	private int mIndex = 1;
	private boolean mSetMeta = true;

	/**
	 * Either the page's doctype tag or empty; prepended to the saved page.
	 */
	private String mDocType = "";
	private String mdocumentsPath;

	public NewsSaveToLibrary(Context context, Handler handler, RssNews news,
			ArrayList<Integer> tagList) {
		// init
		mContext = context;
		mHandler = handler;
		mNews = news;
		mTagList = tagList;
		// create fold
		mdocumentsPath = RegData.getInstance().getLibraryPath()
				+ System.getProperty("file.separator") + "Documents"
				+ System.getProperty("file.separator");
		// The resource folder is named by the MD5 of the title plus the current time, and the page
		// is later written beside it as the same path plus ".html".
		mFilePath = mdocumentsPath
				+ MD5Utils.ConvertToMD5(mNews.getTitle()
						+ String.valueOf(FeedDateTime.getCurrentTime()));
		File file = new File(mFilePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// A .nomedia file in the Documents folder keeps the Android media scanner out; failure to
		// create it is ignored.
		String nomediafilePath = mdocumentsPath + ".nomedia";
		try {
			File nomediafile = new File(nomediafilePath);
			if (!nomediafile.exists()) {
				nomediafile.createNewFile();
			}
		} catch (Exception e) {
		}

		// initial progress dialog
		mProgressDialog = new ProgressDialog(mContext);
		// Back and outside taps do nothing; only the Cancel button cancels.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(mContext.getString(R.string.IDS_CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// During the fetch, Cancel also aborts the HTTP client; during parsing it
						// only sets the flag.
						switch (mStep) {
						case STEP_GET_FIRST_HTML:
							mCancel = true;
							showCancelDialog();
							httpClient.abort();
							break;
						case STEP_PARSE_HTML:
							mCancel = true;
							showCancelDialog();
							break;
						default:
							break;
						}
					}
				});

		// start download
		mStep = STEP_GET_FIRST_HTML;
		httpClient = new MyHttpClient(mContext, onMessageHandler,
				mProgressDialog);
		httpClient.get(mNews.getHtmlURL());
	}

	// main
	Handler onMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MyHttpClient.ID_HTTPCLIENT_FINISHED: {
				int statusCode = msg.getData().getInt("HTTP_Result");
				// Status -3 reaches notifyCaller with neither flag set, so it is reported as a
				// success.
				if (statusCode == 200) {
					mHost = httpClient.getHost();
					mCharSet = httpClient.getCharSet();
					mContent = httpClient.getContent();

					mDocType = mContent;
					// Any casing becomes DOCTYPE in this copy only; mContent keeps the page as
					// fetched.
					mDocType = mDocType.replaceAll("(D|d)(O|o)(C|c)(T|t)(Y|y)(P|p)(E|e)","DOCTYPE");
					int nFind1 = mDocType.indexOf("!DOCTYPE");
					// For "<!DOCTYPE html><html>", nFind1 is 1, nFind2 is 15 and nFind3 is 0, so
					// mDocType becomes "<!DOCTYPE html>".
					if( nFind1 > 0 ){
						int nFind2 = mDocType.indexOf(">", nFind1) + 1;
						int nFind3 = mDocType.lastIndexOf("<", nFind1);
						mDocType = mDocType.substring(nFind3, nFind2);
					}else{
						mDocType = "";
					}
					
					// delete RSS's content file
					httpClient.deleteContentFile();
					httpClient = null;

					if (mCancel == false) {
						getDownloadList();
					} else {
						notifyCaller();
					}
				} else if (statusCode == -3) {
					// just like normal case: close dialog
					notifyCaller();
				} else {
					// failure
					mFailure = true;
					notifyCaller();
				}
				break;
			}
			// Arrives either per finished thread with an "id", or once with no id when nothing was
			// queued.
			case Attribute.ID_LIBRARY_DOWNLOAD_FINISHED: {
				// parsing metadata
				if (msg.getData().containsKey("id")) {
					int id = msg.getData().getInt("id");
					if (mProgressDialog != null) {
						mProgressDialog.incrementProgressBy(1);
					}
					// delete it from thread MAP
					mDownloadThreadList.remove(id);
				}
				// processed done
				HtmlDownloadRec rec = null;
				// After a cancel no new thread starts; the rest of the queue is never downloaded.
				if (mCancel == false) {
					rec = mQueue.poll();
				}
				if (rec != null) {
					HtmlDownloadThread thread = new HtmlDownloadThread(onMessageHandler,
							mFilePath, rec);
					mDownloadThreadList.put(rec.getId(), thread);
					thread.start();
					break;
				}
				// wait for the running threads
				if (mDownloadThreadList != null && mDownloadThreadList.size() != 0) {
					break;
				}
				// stays true until the html file is saved
				boolean createFile = true;
				// create html file; a page that failed to parse is not written
				if (mCancel == false && mFailure == false) {
					// Only records that downloaded successfully are repointed; failed ones keep
					// their original attribute. If mFilePath ends in "/abc", a record for
					// "logo.png" gets "./abc/logo.png", relative to the saved abc.html.
					for (String fileName : mDownLoadList.keySet()) {
						rec = mDownLoadList.get(fileName);
						if (rec.getSuccess()) {
							// replace the attribute
							StringBuilder buffer = new StringBuilder();
							String fold = mFilePath.substring(mFilePath.lastIndexOf("/") + 1);
							buffer.append("./").append(fold).append(System.getProperty("file.separator"));
							buffer.append(rec.getFileName());
							rec.setNodeAttrValue(buffer.toString());
						}
					}
					// create file in the local platform
					mContent = mCleaner.getInnerHtml(mRootNode);
					// add meta tag
					if (mSetMeta) {
						// The meta tag goes before the page and the doctype before that, giving
						// doctype, meta, page.
						StringBuilder sb = new StringBuilder();
						sb.append("<meta charset=")
						.append(mCharSet)
						.append("><!-- added by talveTra -->")
						.append(mContent);
						mContent = sb.toString();
					}
					if( mDocType.length() > 0 ){
						StringBuilder sb = new StringBuilder();
						sb.append(mDocType).append(mContent);
						mContent = sb.toString();
					}
					
					try {
						FileOutputStream fos = new FileOutputStream( mFilePath+".html");
						// Encoded in the page's charset so the bytes match the declared charset.
						fos.write(mContent.getBytes(mCharSet));
						fos.close();
						RssNews news = new RssNews();
						news.setTitle(mNews.getTitle());
						news.setHtmlURL(mNews.getHtmlURL());
						news.setLastUpdateTime(mNews.getLastUpdateTime());
						news.setDesc(mNews.getDesc());
						news.setFileType(FileType.FT_HTML1);
						// Stored relative to the library directory; the file name is the folder
						// name without ".html".
						news.setFilePath("\\Documents");		//in library directory
						news.setFileName(mFilePath.substring(mFilePath.lastIndexOf("/") + 1));
						news.setSource(mNews.getSource());
						// update news
						Service service = ServiceAgent.getInstance().takeService(RssType.RT_LIBRARY);
						service.addItemAction(news);
						service.insertTagMappingAction(mTagList, news);
						// Reached only after the write and both service calls succeed; any
						// exception sets mFailure and leaves createFile true.
						createFile = false;
					} catch (Exception e) {
						mFailure = true;
					}
				}
				// True after a cancel, a failure or an exception while saving.
				if( createFile ){
					// delete
					File file = null;
					file = new File( mFilePath+".html" );
					if( file.exists() ){
						file.delete();
					}
					FileUtils.deleteDir(new File( mFilePath ));
				}
				notifyCaller();
			}
				break;
			// Sent by the parse thread unless cancelled, even after a parse exception; then the
			// queue is empty and the finish case skips writing and cleans up because mFailure is
			// set.
			case Attribute.ID_PARSE_DATA_FINISHED: {
				// new progress dialog for downloading
				closeProgressDialog();
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setTitle(mContext.getString(R.string.IDS_PROCESS));
				mProgressDialog.setMessage(mContext
						.getString(R.string.IDS_FILE_IS_DOWNLOADING));
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// One step per queued record; each id-carrying finish message adds one.
				mProgressDialog.setMax(mQueue.size());
				mProgressDialog.setProgress(0);
				mProgressDialog.setButton(mContext
						.getString(R.string.IDS_CANCEL),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (mStep) {
								case STEP_DOWNLOAD_HTML:
									// Repeated presses are ignored; each running thread is
									// aborted, and queued records never start because the finish
									// case stops polling.
									if (mCancel == false) {
										mCancel = true;
										showCancelDialog();
										if (mDownloadThreadList != null) {
											for (int threadId : mDownloadThreadList
													.keySet()) {
												mDownloadThreadList.get(
														threadId).abort();
											}
										}
									}
									break;
								default:
									break;
								}
							}
						});
				mProgressDialog.show();
				mStep = STEP_DOWNLOAD_HTML;

				// start off number of MAX_THREAD
				if( mQueue.size() > 0 ){
					mDownloadThreadList = new HashMap<Integer, HtmlDownloadThread>();	
					for (int i = 0; i < MAX_THREAD; i++) {
						HtmlDownloadRec rec = mQueue.poll();
						if (rec == null) {
							break;
						} else {
							// new thread work based on rec
							HtmlDownloadThread thread = new HtmlDownloadThread(
									onMessageHandler, mFilePath, rec);
							mDownloadThreadList.put(rec.getId(), thread);
							thread.start();
						}
					}
				}else{
					// With nothing to download, one finish message without an id goes straight to
					// saving.
					Message msg1 = onMessageHandler.obtainMessage(Attribute.ID_LIBRARY_DOWNLOAD_FINISHED);
					onMessageHandler.sendMessage(msg1); 
				}
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Parsing runs off the handler's thread; the maps and queue are filled there before
	 * ID_PARSE_DATA_FINISHED is posted, and read only afterwards in the handler.
	 */
	private void getDownloadList() {
		// reset data
		mStep = STEP_PARSE_HTML;
		mProgressDialog.setMessage(mContext
				.getString(R.string.IDS_PROCESS_PARSE_DATA));
		mProgressDialog.show();

		// parse html: get download list
		Thread thread = new Thread() {
			public void run() {
				mDownLoadList = new HashMap<String, HtmlDownloadRec>();
				mDownloadListCheck = new HashMap<String, HtmlDownloadRec>();
				// Created before the try, so a parse exception still leaves an empty queue for the
				// handler.
				mQueue = new LinkedBlockingQueue<HtmlDownloadRec>();
				ByteArrayInputStream input = null;

				try {
					// parse content
					mCleaner = new HtmlCleaner();

					// set properties
					mCleaner.getProperties().setUseEmptyElementTags(false);
					mCleaner.getProperties().setUseCdataForScriptAndStyle(false);
					

					input = new ByteArrayInputStream(mContent
							.getBytes(mCharSet));
					mRootNode = mCleaner.clean(input, mCharSet);

					// links: css and icons
					if (mCancel == false) {
						TagNode[] list;
						list = mRootNode.getElementsByName("link", true);
						for (int i = 0; i < list.length && mCancel == false; i++) {
							TagNode node = list[i];
							if (node.hasAttribute("href")) {
								String src = node.getAttributeByName("href")
										.trim();
								// The check runs on the trimmed href, so "style.css?v=2" does not
								// match and is not saved.
								if ( src.endsWith("css")||src.endsWith("ico") ) {
									addToDownloadList(node, "href", src);
								}
							}
						}
					}

					// scripts
					if (mCancel == false) {
						TagNode[] list;
						list = mRootNode.getElementsByName("script", true);
						for (int i = 0; i < list.length && mCancel == false; i++) {
							TagNode node = list[i];
							if (node.hasAttribute("src")) {
								String src = node.getAttributeByName("src");
								// check if download is needed
								if (src.endsWith("js")) {
									addToDownloadList(node, "src", src);
								}
							}
						}
					}
					// images
					if (mCancel == false) {
						TagNode[] list;
						list = mRootNode.getElementsByName("img", true);
						for (int i = 0; i < list.length && mCancel == false; i++) {
							TagNode node = list[i];
							if (node.hasAttribute("src")) {
								String src = node.getAttributeByName("src");
								// Every image with a src is queued, with no extension check.
								addToDownloadList(node, "src", src);
							}
						}
					}
					// iframe
					if (mCancel == false) {
						TagNode[] list;
						list = mRootNode.getElementsByName("iframe", true);
						for (int i = 0; i < list.length && mCancel == false; i++) {
							TagNode node = list[i];
							if (node.hasAttribute("src")) {
								String src = node.getAttributeByName("src");
								// check if download is needed
								if (src.endsWith(FileType.FT_HTML1) || src.endsWith(FileType.FT_HTML2)) {
									addToDownloadList(node, "src", src);
								}
							}
						}
					}
					// base
					if (mCancel == false) {
						TagNode[] list;
						list = mRootNode.getElementsByName("base", true);
						for (int i = 0; i < list.length && mCancel == false; i++) {
							TagNode node = list[i];
							if (node.hasAttribute("href")) {
								// Any base href is replaced with the local Documents path.
								node.addAttribute("href", mdocumentsPath);
							}
						}
					}
					// meta: skip adding a charset if the page has one
					if (mCancel == false) {
						TagNode[] list;
						list = mRootNode.getElementsByName("meta", true);
						for (int i = 0; i < list.length && mCancel == false; i++) {
							TagNode node = list[i];
							// A page that already declares a charset gets no added meta tag.
							if (node.hasAttribute("charset")) {
								mSetMeta = false;
							}
						}
					}

				} catch (Exception e) {
					mFailure = true;
				}

				// A cancel reports directly from this thread without entering the download step.
				if( mCancel ){
					notifyCaller();
				}else{
					// Start downloading html/css
					Message msg = onMessageHandler
							.obtainMessage(Attribute.ID_PARSE_DATA_FINISHED);
					onMessageHandler.sendMessage(msg);
				}
			}
		};
		thread.start();
	}

	private void addToDownloadList(TagNode node, String key, String source) {
		URL url = null;
		String actualSource = null;
		try {
			// check actual source: for example: full http://....; host:
			// http://.... or /xxxxxx
			url = new URL(source);
			actualSource = source;
		} catch (Exception e) {
			// root folder
			if (source.startsWith("/")) {
				actualSource = mHost + source;
			} else {
				actualSource = mHost + "/" + source;
			}
		}

		// dynamic url has a query string
		boolean bIsStaticURL = true;
		try {
			url = new URL(actualSource);
			// A non-empty query string marks the source dynamic, and its local name drops the
			// query.
			if (url.getQuery() != null && url.getQuery().length() != 0) {
				bIsStaticURL = false;
			}
		} catch (Exception e) {
		}

		try {
			// generate local file's name: last '/' position
			int p = source.lastIndexOf("/");
			String fileName = "";
			if (bIsStaticURL) {
				fileName = source.substring(p + 1);
			} else {
				int p1 = source.indexOf("?");
				fileName = source.substring(p + 1, p1);
			}
			// append a three-digit index if the file name is already used
			boolean bIsDuplicated = false;
			if (mDownLoadList.containsKey(fileName)) {
				// A name already used by a different source gets a counter suffix, e.g. "logo.png"
				// becomes "logo-001.png". mIndex is shared across all names. A repeated source is
				// queued only once, and its later tags are rewritten with the first.
				if (mDownloadListCheck.containsKey(source) == false) {
					// same file name from another source: rename
					p = fileName.lastIndexOf(".");
					String name = fileName.substring(0, p);
					String subfix = fileName.substring(p);

					// append index
					fileName = String.format("%s-%03d%s", name, mIndex,
							subfix);
					mIndex++;
				} else {
					bIsDuplicated = true;
					HtmlDownloadRec same = new HtmlDownloadRec();
					same.setAttrName(key);
					same.setNode(node);
					mDownloadListCheck.get(source).addSameSource(same);
				}

			}
			// add to queue if it's first time
			if (bIsDuplicated == false) {
				HtmlDownloadRec rec = new HtmlDownloadRec();
				// Ids follow the size of mDownLoadList, so the first record gets 1.
				rec.setId(mDownLoadList.size() + 1);
				rec.setOrgSource(source);
				rec.setActSource(actualSource);
				rec.setFileName(fileName);
				rec.setAttrName(key);
				rec.setNode(node);
				mDownLoadList.put(fileName, rec);
				mDownloadListCheck.put(source, rec);
				mQueue.add(rec);
			}
		} catch (Exception e) {

		}
	}

	private void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Dismisses any dialog first; cancel takes precedence over failure, and neither flag means
	 * success.
	 */
	private void notifyCaller() {
		closeProgressDialog();
		int result = Attribute.ID_LIBRARY_SAVE_SUCCESS;
		if (mCancel) {
			result = Attribute.ID_LIBRARY_SAVE_CANCEL;
		} else if (mFailure) {
			result = Attribute.ID_LIBRARY_SAVE_FAILURE;
		}
		Bundle bundle = new Bundle();
		bundle.putInt(Attribute.KEY_NEWSTOLIBRARY_FINISHED, result);
		Message message = mHandler
				.obtainMessage(Attribute.ID_FINISHED);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	/**
	 * Replaces the current dialog with a button-less, non-cancelable one that stays until
	 * notifyCaller closes it.
	 */
	private void showCancelDialog() {
		closeProgressDialog();
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle(mContext.getString(R.string.IDS_PROCESS));
		mProgressDialog
				.setMessage(mContext.getString(R.string.IDS_PROCESS_CANCEL));
		mProgressDialog.show();
	}

}
