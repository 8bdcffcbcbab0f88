/*
 * Shows the progress of a sync session that is driven entirely by broadcasts, and can undo what
 * the session wrote. Each "SyncData" broadcast starts a SyncDataThread. That thread parses
 * syncData.xml from the temp path through an RssHandler, creates folders and channels, and stores
 * news in batches of 20 through the Service for the channel's type. Every stored item is recorded
 * in infos, and every newly created channel in newChannels. Cancellation sets cancelTag and runs
 * CancelThread, which waits for the parse thread and then runs RevertThread to undo those records.
 * Worker threads report progress only through updateInfo and mHandler, and syncDone ends the
 * session by finishing the activity.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.CommonDialog;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.MD5Utils;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.library.xml.RssHandler;
import com.talvetra.rssreader.view.SyncImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SyncDataActivity extends BaseActivity {
	/**
	 * Built from the base path, a directory named by the MD5 of "Temp", and "cancel.act". It is
	 * static, so onCreate recomputes it and onDestroy sets it to null.
	 */
	public static String cancelFilePath = RegData.getInstance().getBasePath() + File.separator + MD5Utils.ConvertToMD5("Temp") + File.separator + "cancel.act";
	private ProgressBar mPrograssBar = null;
	private TextView mStatusTextView = null;
	private TextView mMessageTextView = null;
	private TextView mIndexTextView = null;
	private TextView mMaxCountTextView = null;
	private Button mCancelButton = null;
	/**
	 * Maps channel type to a SyncInfo for each item stored this session, which RevertThread walks.
	 * It becomes null in syncDone, and the cancel paths test for null so a finished session is
	 * never cancelled.
	 */
	private Map<Integer, List<SyncInfo>> infos = null;
	/**
	 * Maps channel type to the ids of channels created this session, recorded when
	 * addChannelAction returned 101. Revert deletes these channels whole.
	 */
	private Map<Integer, List<Integer>> newChannels = null;
	private SyncReceiver mReceiver = null;
    private SyncDataThread thread = null;
    private CancelThread cThread = null;
    private RevertThread rThread = null;
	private Handler mHandler = null;
    /**
     * Shared by the receiver, the parse callbacks and the worker threads. Once set, the parse
     * callbacks stop the handler and new SyncData/SyncEnd broadcasts are ignored; only syncDone
     * clears it.
     */
    private boolean cancelTag = false;
    private boolean isRevertDown = false;
	/**
	 * what-codes that worker threads post to mHandler; each is handled on the thread that owns the
	 * Handler.
	 */
	private static final int SYNC_DOWN = 2000;
	private static final int SYNC_INFO_CHANGE = 2900;
	private static final int SYNC_REVERT = 2998;
	private static final int SYNC_CANCEL = 2999;
	/**
	 * Read from the "SyncMajor" extra and compared against 2 when a SyncVerCheck broadcast
	 * arrives.
	 */
	private int mMajorVer = 0;
	private int mMinorVer = 0;
	/**
	 * Set once a version-mismatch alert is shown, so a later SyncCancel broadcast is ignored and
	 * only the alert's OK button cancels.
	 */
	private boolean mAlert = false;
	/**
	 * Total item count read from syncData.xml, used as the progress maximum while parsing.
	 */
	private int mSyncCount = 0;
	private int mSyncDataCount;
	/**
	 * Items already present in a type-576 channel before this parse. Each item the sync re-stores
	 * is removed from the list, and whatever remains is re-added with sort order -1 after the
	 * parse.
	 */
	private ArrayList<RssNews> tmpPlaylist = null;
	
	/**
	 * OK handler for the version alerts; it starts cancellation at most once, and only while the
	 * session's records still exist.
	 */
	protected class OnAlertClickListener implements android.content.DialogInterface.OnClickListener{
		@Override
    	public void onClick(DialogInterface dialog, int which){
     		if(!cancelTag && infos != null){
     			cancelTag = true;
     			cancelSync();
     		}
    	}
    }	
	
	/**
	 * Runs on its own thread because cancellation joins the parse thread, and that must not block
	 * the UI thread.
	 */
	private void cancelSync(){
        cThread = new CancelThread();
        cThread.start();  
	}
	
	/**
	 * Starts the revert, posts SYNC_REVERT for the status text, then joins, so the calling
	 * CancelThread returns only after the revert has finished and syncDone has run.
	 */
	private synchronized void revertDb(){
            rThread = new RevertThread();
            rThread.start();
                        
            mHandler.sendEmptyMessage(SYNC_REVERT);
                        
            try {
            if(rThread != null)
                    rThread.join();
            } catch(InterruptedException e) {
            }

	}
	
	/**
	 * Undoes the session's database changes, using infos and newChannels, on a background thread.
	 */
	private class RevertThread extends Thread {
		
		/**
		 * Deletes every folder that the tag mapping links to the given channel.
		 */
		private void removeFolders(Service s, RssChannel channel) {
			List<Integer> folderIds = new ArrayList<Integer>();
			s.loadTagMapping(folderIds, channel);
			
			for (Integer itFolder : folderIds) {
				RssFolder f = new RssFolder();
				f.setId(itFolder);
				s.deleteFolderAction(f);
			}
		}

		public synchronized void run(){
			// The total is the number of SyncInfo records across all types. It serves as both the
			// progress maximum and the starting value, and progress counts down to 0.
			int iTotalCount = 0;
			
			for(Iterator<Integer> it = infos.keySet().iterator();it.hasNext();){
				int key =it.next();
				iTotalCount +=  infos.get(key).size();
			}
				
			updateInfo(getString(R.string.IDS_SYNC_REVERT), iTotalCount, iTotalCount);
				
			Iterator<Integer> entity = infos.keySet().iterator();
				
			int progress = iTotalCount;
			Service s;
			while(entity.hasNext()){
				int type = entity.next();
				s = ServiceAgent.getInstance().takeService(type);

				// New channels go first: their items are counted, their folders and the channel
				// itself are deleted, and progress drops by that item count. Example: 50 records,
				// and a new channel holding 30 items leaves progress at 20.
				List<Integer> newChannelIds = newChannels.get(type);
				for (Integer itCh : newChannelIds) {
					RssChannel ch = new RssChannel();
					ch.setId(itCh);
					int num = s.queryItemsCountAction(ch);
					removeFolders(s, ch);
					s.deleteChannelAction(ch);

					progress -= num;
					updateInfo(getString(R.string.IDS_SYNC_REVERT), iTotalCount, progress);
				}

				List<SyncInfo> list = infos.get(type);
				for(Iterator<SyncInfo> i = list.iterator();i.hasNext();){	
					SyncInfo info = i.next();
					int channelId = info.getChannelId();
					int newsId = info.getNewsId();	
	
					RssNews rssNews = new RssNews();
					rssNews.setId(newsId);
						
					boolean pre = info.isPreload();
					boolean isNew = info.isNew();
					
					// Items of channels deleted above are skipped; they went with their channel.
					if (newChannelIds.contains(channelId))
						continue;

					progress--;
					// The UI is refreshed only when progress reaches a multiple of 10, to limit
					// Handler messages.
					if(progress % 10 == 0)
						updateInfo(getString(R.string.IDS_SYNC_REVERT), iTotalCount, progress);
					
					// Items the sync inserted are deleted. For type 640 the item id is used as a
					// channel id to load its folder mapping, and this must happen before deletion;
					// afterwards each of those folders that has no mapped items left is deleted.
					if (isNew) {
						List<Integer> itNewsFolderIds = null;
						if (type == 640) {
							RssChannel newsChannel = new RssChannel();
							newsChannel.setId(rssNews.getId());
							itNewsFolderIds = new ArrayList<Integer>();
							s.loadTagMapping(itNewsFolderIds, newsChannel);
						}
						
						//delete SyncPC News
						s.deleteItemAction(rssNews);
						
						if (type == 640) {
							//Remove redundant folder
							for (Integer itNewsFolder : itNewsFolderIds) {
								RssFolder f = new RssFolder();
								f.setId(itNewsFolder);
								List<Integer> newsIds = new ArrayList<Integer>();
								s.loadTagMapping(newsIds, f);
								if (newsIds.isEmpty()) {
									s.deleteFolderAction(f);
								}
							}
						}
						
					} else if (pre) {
						//Revert SyncPhone News
						s.loadSingleItemAction(rssNews);
                        
						if (type == 528) {
							RssChannel c = new RssChannel();
							c.setId(channelId);
							s.loadSingleChannelAction(c);
							FileUtils.deletePodcastFile(rssNews, c.getFilePath());
						} else if (type == 576){
						    FileUtils.deletePodcastFile(rssNews, rssNews.getFilePath());
						}
						s.updateItemAction(rssNews);
					}
				}
			}
			// The final update shows 0 before syncDone runs on this same worker thread.
			updateInfo(getString(R.string.IDS_SYNC_REVERT), iTotalCount, 0);
			isRevertDown = true;
			syncDone();
		}
	}   
	
	/**
	 * Ends the session. It empties and nulls the records, which makes later cancel requests
	 * no-ops, deletes the cancel file and resets cancelTag. It then broadcasts "SyncNotify", and
	 * SYNC_DOWN makes the Handler call finish.
	 */
	private void syncDone(){
		infos.clear();
		infos = null;
		newChannels.clear();
		newChannels = null;
		tmpPlaylist = null;
		File cancel = new File(cancelFilePath);
       	if(cancel.exists())
       		cancel.delete();
       	cancel = null;
       	cancelTag = false;            
    	Intent intent = new Intent("SyncNotify");
    	sendBroadcast(intent);
		mHandler.sendEmptyMessage(SYNC_DOWN);		
	}
	
	/**
	 * Shows the cancel state, waits for the latest parse thread to stop, then reverts. An
	 * interrupt is printed, and the revert still runs.
	 */
	private class CancelThread extends Thread {
		public synchronized void run() {
			try {
				mHandler.sendEmptyMessage(SYNC_CANCEL);
				if(thread != null)
					thread.join();
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
			revertDb();
		}
	}
	
	/**
	 * Packs the text, maximum and index into a Bundle under the keys that the SYNC_INFO_CHANGE
	 * case reads. Worker threads can call it because the Handler was created in onCreate on the
	 * main thread, so handleMessage runs there.
	 */
	private void updateInfo(String msg, int max,int index){
		Message message = null;
		Bundle b = new Bundle();
    	b.putString("message", msg);
    	b.putInt("news_count", max);
    	b.putInt("news_index", index);
    	message = mHandler.obtainMessage();			
    	message.what = SYNC_INFO_CHANGE;
    	message.setData(b);
    	mHandler.sendMessage(message);
	}
	
	/**
	 * One parse of syncData.xml, started for each "SyncData" broadcast.
	 */
	private class SyncDataThread extends Thread {
        /**
         * Number of items recorded by this run; it is the progress index.
         */
        private int syncNewsCount = 0;
        /**
         * For type 640, the id of the folder named after the channel; each stored item is tagged
         * with it.
         */
        private int mFolderId;
        private RssChannel mChannel;
    	private RssFolder mSyncFolder;
    	private RssFolder mParentFolder = null;
    	/**
    	 * Channel setup happens once, on the first news callback, after onAddChannel has filled in
    	 * mChannel.
    	 */
    	private boolean mSetChannel = false;
    	/**
    	 * Set when the sync folder or the channel cannot be added; after that, no news is stored.
    	 */
    	private boolean mError = false;
    	private boolean dbBegin;
    	private int dbModifyCount;
    	/**
    	 * Counts stored items flagged as new; a nonzero value triggers the channel's total-count
    	 * update.
    	 */
    	private int mInsertNewsCount = 0;
    	/**
    	 * Buffer of accepted items, flushed to the database every 20.
    	 */
    	private ArrayList<RssNews> addNewsList = null;
    	
    	/**
    	 * Shows the title read from syncDataTitle.xml, or the default parse message if the title
    	 * is empty, at progress 1 of 1.
    	 */
    	private void parseTitle() {
    		File file = new File(RegData.getInstance().getTempPath().concat("/syncDataTitle.xml"));
			String msg = RssUtils.parseTitle(file);
			if (msg.length() == 0) {
				msg = getString(R.string.IDS_PROCESS_PARSE_DATA);
			}
			updateInfo(msg, 1, 1);	
    	}
    	
    	@Override			
        public void run() {
    		// The .resp file is deleted at the start and recreated at the very end, so its
    		// presence marks that this parse has finished.
    		File check = new File(RegData.getInstance().getTempPath().concat("/syncData.xml.resp"));
    		if(check.exists())
    			check.delete();
    		check = null;

    		parseTitle();
    		
        	mChannel = new RssChannel();
         	addNewsList = new ArrayList<RssNews>();
            final RssHandler rssHandler = new RssHandler(mChannel);
    		// For each channel, shows its title at 0 of mSyncCount and makes sure the sync folder
    		// exists. An add result other than 101 sets mError. A parent folder is found or
    		// created when the channel names one, and its add result is not checked.
    		rssHandler.setOnAddChannel(new RssHandler.OnAddChannelListener() {
    			@Override
    			public void onAddChannel(RssChannel mChannel) {
    				updateInfo(mChannel.getTitle(), mSyncCount, 0);
    				
    				Service s = ServiceAgent.getInstance().takeService(mChannel.getType());
    				
    				mSyncFolder = new RssFolder();
    				mSyncFolder.setTitle("talveTraSyncFolder");
        			if (!s.searchFolderAction(mSyncFolder)) {
        				if (s.addFolderAction(mSyncFolder) != 101) {
            				mError = true;
            			}
        			}
        			
        			if (mChannel.getParentTitle() != null && mChannel.getParentTitle().length() != 0) {
        				mParentFolder = new RssFolder();
            			mParentFolder.setTitle(mChannel.getParentTitle());
            			if (!s.searchFolderAction(mParentFolder)) {
            				if (s.addFolderAction(mParentFolder) == 101) {
            				}
            			}	
        			}
    			}
    		});

            rssHandler.setOnAddNewsListener(new RssHandler.OnAddNewsListener() {
				@Override
    			public void onAddNews(RssNews rssNews) {
					int ret = 0;
    				Service s = ServiceAgent.getInstance().takeService(mChannel.getType());
    				 // After cancellation, the current item is dropped and the handler is told to
    				 // stop.
    				 if (cancelTag) {
    					rssHandler.cancel();
     				} else {
	    				if(!mError){
                            if (!mSetChannel) {
                                mSetChannel = true;
                                // Channel types other than 640 are added as channels. On 131, a
                                // type-576 channel's current items are loaded into tmpPlaylist. On
                                // 101, the id is recorded in newChannels so revert deletes the
                                // whole channel. Any other result sets mError.
                                if (mChannel.getType() != 640) {
                                    ret = s.addChannelAction(mChannel);
                                    if (ret == 131) {
                                        if (mChannel.getType() == 576) {
                                            RssChannel itemChannel = new RssChannel();
                                            itemChannel.setId(mChannel.getId());
                                            s.loadChannelItemsAction(itemChannel, RegData.getInstance().getNewsSortType(64), null, false, false);
                                            if (itemChannel.getAllNews() != null) {
                                                tmpPlaylist = itemChannel.getAllNews();
                                            }
                                        }
                                    } else if (ret == 101) {
                                        newChannels.get(mChannel.getType()).add(mChannel.getId());
                                    } else {
                                        mError = true;
                                    }

                                    // The channel is tagged with the parent folder, when there is
                                    // one, and with the sync folder.
                                    if (!mError) {
                                        List<Integer> folderIds = new ArrayList<Integer>();
                                        if (mParentFolder != null) {
                                            folderIds.add(mParentFolder.getId());
                                        }
                                        if (mSyncFolder != null) {
                                            folderIds.add(mSyncFolder.getId());
                                        }
                                        s.insertTagMappingAction(folderIds, mChannel);
                                    }
                                } else {
                                    // Type 640 adds no channel: the channel takes the sync
                                    // folder's id and parent, and a folder titled after the
                                    // channel is found or created. If that add does not return
                                    // 101, mFolderId keeps its earlier value.
                                    mChannel.setId(mSyncFolder.getId());
                                    mChannel.setParent(mSyncFolder);

                                    RssFolder folder = new RssFolder();
                                    folder.setTitle(mChannel.getTitle());
                                    if (!s.searchFolderAction(folder)) {
                                        if (s.addFolderAction(folder) == 101) {
                                            mFolderId = folder.getId();
                                        }
                                    } else {
                                        mFolderId = folder.getId();
                                    }
                                }
                            }
                        }

	    				// An item is kept only if its title is non-empty, or its enclosure or HTML
	    				// URL is neither empty nor the null-link marker.
	    				if(!mError && (!rssNews.getTitle().equals("") || 
	    						(!rssNews.getEnclosureURL().equals("") && !rssNews.getEnclosureURL().equals("talvetraNullLink"))||
	    						(!rssNews.getHtmlURL().equals("") && !rssNews.getHtmlURL().equals("talvetraNullLink"))) ){
	 	    				rssNews.setChannelId(mChannel.getId());
	 	    				addNewsList.add(rssNews);
		 	    			// Flushes every 20 items. Example: 45 accepted items flush at 20 and
		 	    			// 40, and the remaining 5 are flushed after the parse. After
		 	    			// addAndUpdateItemsAction, each item carries the id and new/preload
		 	    			// flags that are copied into SyncInfo.
		 	    			if(addNewsList.size() == 20) {
		 	    				s.addAndUpdateItemsAction(mChannel, addNewsList);
		 	    				
		 	    				for (RssNews itNews : addNewsList) {
			 	    				if (itNews.getIsNew()) {
			 	    					mInsertNewsCount++;
			 	    				}

				 	    			SyncInfo info = new SyncInfo();
			    					info.setChannelId(mChannel.getId());
			    					info.setPreload(itNews.getIsPreload());
			    					info.setNew(itNews.getIsNew());
			    					info.setNewsId(itNews.getId());	   
			    					
			    					infos.get(mChannel.getType()).add(info);
			 	    				syncNewsCount++;
			 	    				
			 	    				//add folder
			 	    				if (mChannel.getType() == 640) {
			 	    					List<Integer> folderIds = new ArrayList<Integer>();
			 	    					folderIds.add(mFolderId);
			 	    					if(mSyncFolder != null){
			 	    						folderIds.add(mSyncFolder.getId());
			 	    					}
			 	    					s.insertTagMappingAction(folderIds, itNews);
									}
			 	    				
			 	    				// Removing a re-synced item from tmpPlaylist keeps it from
			 	    				// being re-added with sort order -1 later.
			 	    				if (mChannel.getType() == 576) {
			 	    					if (tmpPlaylist != null) {
			 	    						for (RssNews itPList : tmpPlaylist) {
												if (itPList.getId() == itNews.getId()) {
													tmpPlaylist.remove(itPList);
													break;
												}
											}
			 	    					}
			 	    				}
		 	    				}
		 	    				
		 	    				// Progress is reported once per batch, not once per item.
		 	    				updateInfo(mChannel.getTitle(), mSyncCount, syncNewsCount);		    					
		 	    				addNewsList.clear();
		 	    			}
	 	    			}
    				}
    			}
    		});	

            File f = new File(RegData.getInstance().getTempPath().concat("/syncData.xml"));
            // The item count is read before parsing so it can be the progress maximum.
            mSyncCount = RssUtils.getSyncChannelItemCount(f);
            updateInfo(getString(R.string.IDS_PROCESS_PARSE_DATA), mSyncCount, 0);
            dbBegin = true;
            dbModifyCount = 0;
    	
            try {
                // After a successful parse, the leftover batch is flushed. This mirrors the
                // in-callback flush, so the two must be kept in step.
                if (RssUtils.parse(f, mChannel, rssHandler)) {
                    Service s = ServiceAgent.getInstance().takeService(mChannel.getType());

                    //add left news
                    if (!addNewsList.isEmpty()) {
                        s.addAndUpdateItemsAction(mChannel, addNewsList);

                        for (RssNews itNews : addNewsList) {
                            if (itNews.getIsNew()) {
                                mInsertNewsCount++;
                            }

                            SyncInfo info = new SyncInfo();
                            info.setChannelId(mChannel.getId());
                            info.setPreload(itNews.getIsPreload());
                            info.setNew(itNews.getIsNew());
                            info.setNewsId(itNews.getId());

                            infos.get(mChannel.getType()).add(info);
                            syncNewsCount++;

                            //add folder
                            if (mChannel.getType() == 640) {
                                List<Integer> folderIds = new ArrayList<Integer>();
                                folderIds.add(mFolderId);
                                if(mSyncFolder != null){
                                    folderIds.add(mSyncFolder.getId());
                                }
                                s.insertTagMappingAction(folderIds, itNews);
                            }

                            if (mChannel.getType() == 576) {
                                if (tmpPlaylist != null) {
                                    for (RssNews itPList : tmpPlaylist) {
                                        if (itPList.getId() == itNews.getId()) {
                                            tmpPlaylist.remove(itPList);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        updateInfo(mChannel.getTitle(), mSyncCount, syncNewsCount);
                    }

                    //clear Playlist
                    if (tmpPlaylist != null && tmpPlaylist.size() > 0) {
                        for (RssNews rssNews : tmpPlaylist) {
                            s.deleteItemAction(rssNews);
                            rssNews.setSortOrder(-1);
                            s.addItemAction(rssNews);
                        }
                        tmpPlaylist.clear();
                        tmpPlaylist = null;
                    }

                    // The channel's stored total is refreshed only when new items were inserted
                    // and the session is not being cancelled.
                    if (mInsertNewsCount > 0 && !cancelTag) {
                        int size = s.queryItemsCountAction(mChannel);
                        mChannel.setTotalCount(size);
                        s.updateChannelAction(mChannel);
                    }
                }
            } catch (Exception e) {
            }

            // Releases the handler and clears the folder and channel objects.
            if (rssHandler != null) {
                rssHandler.release();
            }
            if (mSyncFolder != null) {
                mSyncFolder.clear();
                mSyncFolder = null;
            }
            if (mChannel != null) {
                mChannel.clear();
                mChannel = null;
            }
            // Deletes both input files and creates the .resp file that marks completion.
            try {
                File xml = new File(RegData.getInstance().getTempPath().concat("/syncData.xml"));
                if (xml.exists()) {
                    xml.delete();
                }

                File title = new File(RegData.getInstance().getTempPath().concat("/syncDataTitle.xml"));
                if (title.exists()) {
                    title.delete();
                }

                File fileResp = new File(RegData.getInstance().getTempPath().concat("/syncData.xml.resp"));
                fileResp.createNewFile();
                fileResp = null;
            } catch (Exception e) {
            }
        }
    }
	
	/**
	 * Dispatches the sync broadcasts registered in onCreate; runs on the main thread.
	 */
	public class SyncReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String msg = intent.getStringExtra("key");
			
			// During a cancel, RevertThread calls syncDone itself, so SyncEnd must not call it a
			// second time.
			if(action.equals("SyncEnd")){
				if(!cancelTag)
					syncDone();
			} else if( action.equals("SyncCheck") || 
					   action.equals("SyncDataInfo")){
			} else if (action.equals("SyncData")){
				// Each broadcast replaces thread, and CancelThread joins only the most recent one.
				if(!cancelTag){
					mSyncDataCount++;
					thread = new SyncDataThread();
					thread.start();
				}
			} else if (action.equals("SyncUpdate")){
				// Shows the default parse text, followed by the "key" extra when present.
				String updateMessage = context.getString(R.string.IDS_PROCESS_PARSE_DATA);
				if(msg != null)
					updateMessage += " : " + msg;
				mMessageTextView.setText(updateMessage);
			} else if (action.equals("SyncFile")) {
				String updateMessage = context.getString(R.string.IDS_SYNC_FILE);
				if(msg != null)
					updateMessage += " : " + msg;
				mMessageTextView.setText(updateMessage);
			} else if (intent.getAction().equals("SyncVerCheck")) {
				if(2 == mMajorVer){
					String path = RegData.getInstance().getTempPath() + "/status_ver_vaild.resp";
					File f = new File(path);
					if (f.exists())
						f.delete();
					try {
						f.createNewFile();
					} catch (IOException e) {
					}
				} else if (2 > mMajorVer){
					mAlert = true;
					AlertDialog dialog = CommonDialog.createNormalOkConfirm(context, R.string.IDS_SYNC_PROCESS, getString(R.string.IDS_MSG_TXT_SYNCPC_FAIL), new OnAlertClickListener());
					dialog.show();					
				} else if (2 < mMajorVer){
					mAlert = true;
					AlertDialog dialog = CommonDialog.createNormalOkConfirm(context, R.string.IDS_SYNC_PROCESS, getString(R.string.IDS_MSG_TXT_SYNCMOBILE_FAIL), new OnAlertClickListener());
					dialog.show();					
				}
			} else if (action.equals("SyncCancel")) {
    			// Cancels at most once, only while records exist and no version alert is showing.
    			if (!cancelTag && infos != null && !mAlert) {
    				cancelTag = true;
    				cancelSync();	
    			}
    		} else if (action.equals("android.intent.action.UMS_DISCONNECTED")) {
    			// Unlike SyncCancel, this also creates the cancel file and ignores mAlert and
    			// infos.
    			if (!cancelTag) {
    				cancelTag = true;
    				
    				File cancelFile = new File(cancelFilePath);
    				try {
						cancelFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
    				cancelSync();
    			}
    		}

		}
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {			
		// Removes a leftover cancel file so a new session does not start out cancelled, then
		// registers one filter per action.
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.sync_data);
		mMajorVer = getIntent().getIntExtra("SyncMajor", 0);
		mMinorVer = getIntent().getIntExtra("SyncMinor", 0);
		cancelFilePath = RegData.getInstance().getBasePath() + File.separator + MD5Utils.ConvertToMD5("Temp") + File.separator + "cancel.act";
		mReceiver = new SyncReceiver();
		File cancel = new File(cancelFilePath);
		if(cancel.exists())
			cancel.delete();
		cancel = null;
		registerReceiver(mReceiver, new IntentFilter("SyncEnd"));
		registerReceiver(mReceiver, new IntentFilter("SyncCheck"));
		registerReceiver(mReceiver, new IntentFilter("SyncData"));
		registerReceiver(mReceiver, new IntentFilter("SyncDataInfo"));
		registerReceiver(mReceiver, new IntentFilter("SyncUpdate"));
		registerReceiver(mReceiver, new IntentFilter("SyncFile"));
		registerReceiver(mReceiver, new IntentFilter("SyncCheckOverTime"));
		registerReceiver(mReceiver, new IntentFilter("SyncVerCheck"));
		registerReceiver(mReceiver, new IntentFilter("SyncCancel"));
		registerReceiver(mReceiver, new IntentFilter("android.intent.action.UMS_DISCONNECTED"));
		
		mPrograssBar = (ProgressBar)findViewById(R.id.progressBar);
		mStatusTextView = (TextView)findViewById(R.id.textView);
		mMessageTextView = (TextView)findViewById(R.id.messageTextView);
		mIndexTextView=(TextView)findViewById(R.id.IndexTextView);
		mMaxCountTextView=(TextView)findViewById(R.id.MaxCountTextView);
		mCancelButton = (Button)findViewById(R.id.Button_Cancel);
		// The button only creates the cancel file; it does not set cancelTag.
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File cancelFile = new File(cancelFilePath);
				try {
					cancelFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// Only these five keys exist, and infos.get(type) and newChannels.get(type) are used
		// without null checks, so every parsed channel type must be one of them.
		infos = new HashMap<Integer, List<SyncInfo>>();
		infos.put(520, new ArrayList<SyncInfo>());
		infos.put(576, new ArrayList<SyncInfo>());
		infos.put(528, new ArrayList<SyncInfo>());
		infos.put(544, new ArrayList<SyncInfo>());
		infos.put(640, new ArrayList<SyncInfo>());

		newChannels = new HashMap<Integer, List<Integer>>();
		newChannels.put(520, new ArrayList<Integer>());
		newChannels.put(576, new ArrayList<Integer>());
		newChannels.put(528, new ArrayList<Integer>());
		newChannels.put(544, new ArrayList<Integer>());
		newChannels.put(640, new ArrayList<Integer>());

        // Set Handler
        mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case SYNC_INFO_CHANGE: 
						Bundle b = msg.getData();
						String s = b.getString("message");
						int max = b.getInt("news_count");
						int index = b.getInt("news_index");

    					mStatusTextView.setText(getString(R.string.IDS_SYNC_PROCESS));
    					mMessageTextView.setText(s);
    					mMessageTextView.setMaxLines(3);
    					mPrograssBar.setMax(max);
    					mMaxCountTextView.setText(String.valueOf(max));
    					
        				// A negative index is shown as 0.
        				index = index < 0 ? 0:index;
    					mPrograssBar.setProgress(index);
    					mIndexTextView.setText(String.valueOf(index));
						break;
					case SYNC_DOWN:
						finish();
						break;
					case SYNC_REVERT:
						mStatusTextView.setText(R.string.IDS_SYNC_REVERT);
						break;
					case SYNC_CANCEL:
						mStatusTextView.setText(R.string.IDS_SYNC_CANCEL);
						mMessageTextView.setText("");
						break;
				}
				super.handleMessage(msg);
			}
       	};
	}

	@Override 
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
		SyncImageView sync = (SyncImageView)findViewById(R.id.SyncImageView);
		sync.release();
		cancelFilePath = null;
		mPrograssBar = null;
		mStatusTextView = null;
		mMessageTextView = null;
		mIndexTextView = null;
		mMaxCountTextView = null;
		mCancelButton = null;
		mReceiver = null;
	    thread = null;
	    cThread = null;
	    rThread = null;
		mHandler = null;
		mAlert = false;
		mMajorVer = 0;
		mMinorVer = 0;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) { 
		if(keyCode == KeyEvent.KEYCODE_BACK){
	        AlertDialog dialog = new AlertDialog.Builder(this)
   	    	.setMessage(R.string.IDS_SYNC_ASK_CANCEL).setTitle(R.string.IDS_SYNC_PROCESS)
			.setCancelable(false).setPositiveButton(R.string.IDS_OK, 
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				File cancelFile = new File(cancelFilePath);
				try {
					cancelFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}}).setNegativeButton(R.string.IDS_CANCEL, null).show();
		return false;
	}else{
		return super.onKeyDown(keyCode, msg);
	}
	}
	
	/**
	 * Record of one stored item: its channel id, its news id, and the new and preload flags that
	 * decide how RevertThread undoes it. Both ids default to -1.
	 */
	private class SyncInfo{
		private int channelId = -1;
		private int newsId = -1;
		private boolean isPreload = false;
		private boolean isNew = false;
		
		public int getChannelId() {
			return channelId;
		}

		public int getNewsId() {
			return newsId;
		}

		public boolean isNew() {
			return isNew;
		}

		public boolean isPreload() {
			return isPreload;
		}

		public void setChannelId(int channelId) {
			this.channelId = channelId;
		}

		public void setNew(boolean isNew) {
			this.isNew = isNew;
		}

		public void setNewsId(int newsId) {
			this.newsId = newsId;
		}

		public void setPreload(boolean isPreload) {
			this.isPreload = isPreload;
		}
	}	
}
