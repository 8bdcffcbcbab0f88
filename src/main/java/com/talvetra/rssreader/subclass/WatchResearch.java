/*
 * Copies news that matches watch channels from the RSS and podcast databases into the watch
 * database, on worker threads, while progress dialogs show how far it has got. In folder mode,
 * start() collects channel ids on a thread and posts ID_CALC_FINISHED to onMessageHandler.
 * messageHandler_calcFinished then runs a second thread that searches each channel's title in both
 * stores and inserts the hits. messageHandler_searchFinished copies the prepared lists mRssIdList
 * and mPodIdList into the channel in mCommon in the same batched way. Workers report through
 * onMessageHandler messages that update the dialog, and each worker ends with
 * Attribute.ID_FINISHED, which closes the dialog, shows a toast and finishes the activity.
 */
package com.talvetra.rssreader.subclass;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.db.BaseDBAdapter;
import com.talvetra.rssreader.library.db.DBAdapter;
import com.talvetra.rssreader.library.db.PodcastDBAdapter;
import com.talvetra.rssreader.library.db.RssDBAdapter;
import com.talvetra.rssreader.library.db.WatchDBAdapter;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.Attribute;

import java.util.ArrayList;

/**
 * Built directly from a caller's context and handler rather than launched; the constructor used
 * picks the mode, since mFolderId stays -1 unless the folder constructor sets it.
 */
public class WatchResearch extends Activity {

	/**
	 * Each phase replaces this dialog, and closeProgressDialog dismisses the old one and nulls it
	 * first; message handlers skip dialog updates while it is null.
	 */
	private ProgressDialog mProgressDialog = null;
	
	private Context mContext;
	private Handler mHandler;
	private RssCommon mCommon = null;
	/**
	 * -1 marks the single-channel mode built around mCommon; start() and the ID_FINISHED toast
	 * both branch on it.
	 */
	private int mFolderId = -1;
	/**
	 * Optional preselected channel ids; when null, the folder's ids are read from the watch
	 * database.
	 */
	private ArrayList<Integer> mChannelIdList = null; 
	private boolean mAdd;
	
	
	private final static int ID_CALC_FINISHED = 1;
	private final static int ID_INFO_CHANGED = 2;
	private final static int ID_PROGRESSBAR_INCREMENT = 3;
	
	private final static String KEY_INCREMENT = "Increment";
	private final static String KEY_RSS_ID_LIST = "RssIdList";
	private final static String KEY_POD_ID_LIST = "PodIdList";
	
	/**
	 * Set on the UI thread by the cancel buttons and polled by the worker loops, which commit any
	 * open batch and stop.
	 */
	private boolean mCancel = false;
	
	/**
	 * Ids of news rows in the RSS and podcast stores that messageHandler_searchFinished copies; a
	 * null list counts as empty.
	 */
	private ArrayList<Integer> mRssIdList = null;
	private ArrayList<Integer> mPodIdList = null;
	
	/**
	 * 计算完成操作，并开始检索实际新闻内容
	 * @param bundle
	 */
	private void messageHandler_calcFinished( Bundle bundle )
	{
		// When the id lookup failed the message has no data, so ids is null and no dialog is
		// shown, but the thread still starts and reports ID_FINISHED.
		ArrayList<Integer> ids = bundle.getIntegerArrayList("channel_id");
		if(ids != null
				&&ids.size()>0)
		{
			
			closeProgressDialog();
			mProgressDialog = new ProgressDialog( mContext );
			mProgressDialog.setTitle( mContext.getString( R.string.IDS_WATCH_PROCESS_RESEARCH ) );
			mProgressDialog.setMessage( mContext.getString( R.string.IDS_PROCESS ) );
			mProgressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			// The bar counts channels and moves by one per channel through
			// ID_PROGRESSBAR_INCREMENT.
			mProgressDialog.setMax( ids.size() );
			mProgressDialog.setProgress( 0 );
			mProgressDialog.setCancelable( false );
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					mCancel = true;
				}
			};
			// setCancelable(false) blocks dismissal by the back key, so this button is how the
			// user stops the copy.
			mProgressDialog.setButton( mContext.getString( R.string.IDS_CANCEL ), listener );
			mProgressDialog.show();
		}
		Thread calcThread = new Thread(){
			public void run()
			{
				// Each database is opened through its own getInstance() result, and all of them
				// are closed in finally.
				DBAdapter dba = DBAdapter.getInstance();
				DBAdapter rssDba = null;
				DBAdapter podDba = null;
				
				
				try
				{
					// database selectors: 32 = watch, 8 = rss, 16 = podcast
					if( ids != null &&
							ids.size() > 0 &&
							dba.open( 32 ) == true )
					{
						WatchDBAdapter watchDB = ( WatchDBAdapter )dba.getWatchDB();
						RssDBAdapter rssDB = null;
						PodcastDBAdapter podDB = null;
						rssDba = DBAdapter.getInstance();
						// If the RSS or podcast store fails to open, its adapter stays null and
						// that source is skipped for every channel.
						if( rssDba.open( 8 ) == true )
						{
							rssDB = ( RssDBAdapter )rssDba.getRssDB();
						}

						podDba = DBAdapter.getInstance();
						if( podDba.open( 16 ) == true )
						{
							podDB = ( PodcastDBAdapter )podDba.getPodcastDB();
						}
						
	
						for( int i=0; i<ids.size(); i++ )
						{
							// Channels missing from the watch database are skipped without a
							// progress increment, so the bar can end short of its max.
							RssChannel channel = watchDB.getChannel( ids.get( i ) );
							if( channel != null )
							{
								Bundle b= new Bundle();
								b.putString( "channel_title", channel.getTitle() );
								Message msg = onMessageHandler.obtainMessage( ID_INFO_CHANGED );
								msg.setData( b );
								onMessageHandler.sendMessage( msg );

								ArrayList<Integer> ids_rss = null;
								ArrayList<Integer> ids_pod = null;
								int count_rss=0;
								int count_pod=0;
								// a failure while copying one channel's news does not stop the other channels
								try
								{
									// Both stores are searched by the channel's title, and the
									// hits are copied in, RSS first and then podcast.
									if(rssDB != null && rssDB.isOpen())
									 ids_rss = rssDB.searchNews( channel.getTitle() );
									
								if(podDB != null && podDB.isOpen())
									ids_pod = podDB.searchNews( channel.getTitle() );
								
									int size_rss = ids_rss == null? 0:ids_rss.size();
									int size_pod = ids_pod == null? 0:ids_pod.size();
								
								// Inserts run in transactions of INSERT_BATCH_SIZE rows: begin
								// opens one before a batch's first row, and commit closes it at
								// the batch's last slot or the list's last row. If the size were
								// 50 and there were 120 RSS hits, commits would follow j=49, 99
								// and 119.
								boolean bBegin = true;
								if( ids_rss != null )
								{
									for(int j=0;j<ids_rss.size();j++)
									{
										if(bBegin){
											bBegin = false;
											watchDB.begin();
										}
										RssNews n = rssDB.getNews(ids_rss.get(j));
										if(n!=null){
											n.setChannelId(channel.getId());
											// A return of 0 counts as a successful insert; other
											// results add nothing to the channel total.
											int result = watchDB.insertNews(n, false);
											if(result==0)
												count_rss++;
										}
										// Text is sent only at the start of each batch and shows
										// the position across both lists; for a channel titled
										// News with 3 RSS and 2 podcast hits, the first update
										// reads News (0/5).
										if((j%BaseDBAdapter.INSERT_BATCH_SIZE)==0)
										{
											String progressText = String.format( "%s (%d/%d)", 
													  channel.getTitle(), 
													  j, 
													  size_rss+size_pod );
											Bundle data = new Bundle();
											data.putString( "channel_title", progressText );
											Message message = onMessageHandler.obtainMessage( ID_INFO_CHANGED );
											message.setData( data );
											onMessageHandler.sendMessage( message );
										}
										
										if(j==(ids_rss.size()-1)||(j%BaseDBAdapter.INSERT_BATCH_SIZE)==(BaseDBAdapter.INSERT_BATCH_SIZE-1)){
											bBegin = true;
											watchDB.commit();
										}
										
										// On cancel an open batch is committed, so rows already
										// inserted are kept, and then the loop stops.
										if(mCancel){
											if(!bBegin){
												watchDB.commit();
											}
											break;
										}
									}
								}
								
								if(ids_pod!=null && !mCancel){
									for(int j=0; j<ids_pod.size(); j++)
									{
										if(bBegin){
											bBegin = false;
											watchDB.begin();
										}
										RssNews n = podDB.getNews(ids_pod.get(j));
										if(n!=null){
											n.setChannelId(channel.getId());
											int result = watchDB.insertNews(n, false);
											if(result==0)
												count_pod++;
										}
										
										if(j%BaseDBAdapter.INSERT_BATCH_SIZE==0)
										{
											// The position is offset by size_rss so the count
											// carries on from the RSS list; with 3 RSS and 2
											// podcast hits, the first podcast row shows (3/5).
											String progressText = String.format( "%s (%d/%d)", 
													  channel.getTitle(), 
													  j+size_rss, 
													  size_rss+size_pod );
											Bundle data = new Bundle();
											data.putString( "channel_title", progressText );
											Message message = onMessageHandler.obtainMessage( ID_INFO_CHANGED );
											message.setData( data );
											onMessageHandler.sendMessage( message );
										}
										
										if((j%BaseDBAdapter.INSERT_BATCH_SIZE)==(BaseDBAdapter.INSERT_BATCH_SIZE-1)
												||j==(ids_pod.size()-1)){
											bBegin = true;
											watchDB.commit();
										}
										
										if(mCancel){
											if(!bBegin){
												watchDB.commit();
											}
											break;
										}
									}
								}
								}
								catch( Exception e )
								{
								}
								
								// The channel total and last update time change only when a row
								// was inserted; counts made before an exception in the inner try
								// still reach the total.
								if(count_pod!=0 || count_rss!=0)
								{
									watchDB.incChannelTotalCount( channel.getId(), count_rss+count_pod );
									watchDB.updateLastUpdateTime( channel.getId() );
								}
								
								{
									// One increment per processed channel, whether or not anything
									// was copied.
									Message message = onMessageHandler.obtainMessage( ID_PROGRESSBAR_INCREMENT );
									Bundle data = new Bundle();
									data.putInt( KEY_INCREMENT, 1 );
									message.setData( data );
									onMessageHandler.sendMessage( message );
								}
								
								if(mCancel)
									break;
								
							}
						}
					}
				}
				catch( Exception ex )
				{
				}
				finally
				{
					// The finally block closes the adapters and then sends ID_FINISHED, so the
					// dialog closes and the activity finishes after a failure or an empty id list
					// too.
					if( rssDba != null )
						rssDba.close();
					if( podDba != null )
						podDba.close();
					if( dba != null )
						dba.close();
										
					onMessageHandler.sendEmptyMessage( Attribute.ID_FINISHED );				
				}
			}
		};
		calcThread.start();
	}
	
	/**
	 * 检索完成，以及写入数据库信息
	 * @param bundle
	 */
	private void messageHandler_searchFinished( Bundle bundle )
	{
		// The two totals size the bar, and the dialog is shown only when there is something to
		// copy.
		int total_rss = mRssIdList == null? 0 : mRssIdList.size();
		int total_pod = mPodIdList == null? 0 : mPodIdList.size();
		if(total_rss!=0 || total_pod!=0){
			closeProgressDialog();
			mProgressDialog = new ProgressDialog( mContext );
			mProgressDialog.setTitle( mContext.getString( R.string.IDS_WATCH_PROCESS_WRITE_DATA ) );
			mProgressDialog.setMessage( mCommon.getTitle() );
			mProgressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			mProgressDialog.setMax( total_rss+total_pod );
			mProgressDialog.setProgress( 0 );
			mProgressDialog.setCancelable( false );
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					mCancel = true;
				}
			};
			mProgressDialog.setButton( mContext.getString( R.string.IDS_CANCEL ), listener );
			mProgressDialog.show();
		}
		Thread thread = new Thread(){
			public void run()
			{
				DBAdapter base = DBAdapter.getInstance();
				try
				{
					// database selectors: 32 = watch, 8 = rss, 16 = podcast
					if(total_rss==0 && total_pod==0 ||
							!base.open( 32 )){
						// Returning here still runs finally, so the watch adapter is closed and
						// ID_FINISHED is sent even when nothing is copied.
						return;
					}

					WatchDBAdapter watchDB = ( WatchDBAdapter )base.getWatchDB();
					boolean bBegin = true;
					int inserted_rss = 0;
					int inserted_pod = 0;
					if(mRssIdList != null)
					{
						DBAdapter db = DBAdapter.getInstance();
						if(db.open(8)){
							RssDBAdapter rDB = (RssDBAdapter)db.getRssDB();
							int count = 0;
							for(int i=0; i<mRssIdList.size(); i++){
								if(bBegin){
									bBegin = false;
									watchDB.begin();
								}
								
								RssNews n = rDB.getNews(mRssIdList.get(i));
								if(n!=null){
									n.setChannelId(mCommon.getId());
									// Copied rows are reassigned to the mCommon channel and marked
									// unread.
									n.setIsRead(false);
									int result = watchDB.insertNews(n, false);
									if(result==0){
										inserted_rss ++;
									}
								}

								// count holds the rows in the current batch. When it reaches
								// INSERT_BATCH_SIZE or the list ends, the batch commits and the
								// bar moves by the full INSERT_BATCH_SIZE, even for a short last
								// batch. After the loop, setProgress sets the bar to the exact
								// list size.
								count++;
								if(count==BaseDBAdapter.INSERT_BATCH_SIZE || i==mRssIdList.size()-1 ){
									Message message = onMessageHandler.obtainMessage( ID_PROGRESSBAR_INCREMENT );
									Bundle data = new Bundle();
									data.putInt( KEY_INCREMENT, BaseDBAdapter.INSERT_BATCH_SIZE );
									message.setData( data );
									onMessageHandler.sendMessage( message );
									watchDB.commit();
									bBegin = true;
									count = 0;
								}
								
								if(mCancel){
									if(!bBegin){
										watchDB.commit();
									}
									break;
								}
							}
							db.close();						
							mProgressDialog.setProgress( mRssIdList.size() );
						}


											
					}
					
					if(mPodIdList != null && !mCancel){
						DBAdapter db = DBAdapter.getInstance();
						if(db.open(16)){
							PodcastDBAdapter pdb = (PodcastDBAdapter)db.getPodcastDB();
							// Reset so the podcast copy opens its own first batch.
							bBegin=true;
							int count = 0;
							for(int i=0; i<mPodIdList.size(); i++){
								if(bBegin){
									bBegin = false;
									
									watchDB.begin();
								}
									
								RssNews n = pdb.getNews(mPodIdList.get(i));
								if(n!=null){
									n.setChannelId(mCommon.getId());
									n.setIsRead(false);
									int result = watchDB.insertNews(n, false);
									if(result==0){
										inserted_pod ++;
									}
								}

								count++;
								if(count==BaseDBAdapter.INSERT_BATCH_SIZE || i==mPodIdList.size()-1 ){
									Message message = onMessageHandler.obtainMessage( ID_PROGRESSBAR_INCREMENT );
									Bundle data = new Bundle();
									data.putInt( KEY_INCREMENT, BaseDBAdapter.INSERT_BATCH_SIZE );
									message.setData( data );
									onMessageHandler.sendMessage( message );
									watchDB.commit();
									bBegin = true;
									count = 0;
								}
								
								if(mCancel){
									if(!bBegin){
										watchDB.commit();
									}
									break;
								}
							}
							db.close();
							// Sets the bar to the combined total, counting the RSS list only when
							// it exists.
							if(mRssIdList !=null){
								mProgressDialog.setProgress( mRssIdList.size()+mPodIdList.size() );
							}
							else{
								mProgressDialog.setProgress( mPodIdList.size());
							}
						}
					}
					
					
					// The channel's total and update time change only if a row was inserted.
					if(inserted_rss!=0 || inserted_pod!=0){
						watchDB.incChannelTotalCount( mCommon.getId(), inserted_rss+inserted_pod );
						watchDB.updateLastUpdateTime(mCommon.getId());
					}
					
				}catch(Exception ex){
				}finally{
					base.close();
					
					onMessageHandler.sendEmptyMessage( Attribute.ID_FINISHED );
				}				
				
			}
		};
		thread.start();
	}
	
	/**
	 * Folder mode: copies into every channel of the folder, or only into the given channel ids
	 * when list is non-null.
	 */
	public WatchResearch(Context context, Handler handler, 
									     int folderid,
									     ArrayList<Integer> list)
	{
		mContext = context;
		mHandler = handler;
		mFolderId = folderid;
		mChannelIdList = list;
	}
	
	/**
	 * Single-channel mode: mFolderId stays -1, which start() and the finish toast use to pick this
	 * path.
	 */
	public WatchResearch(Context context,
									     Handler handler,
									     RssCommon common,
									     boolean add)
	{
		mContext = context;
		mHandler = handler;
		mCommon = common;
		mAdd = add;
	}
	
	private void notifyCaller( boolean result ){}
	
	private void closeProgressDialog()
	{
		if( mProgressDialog != null )
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Made with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * builds this object; workers post here so dialog and toast calls run on that thread.
	 */
	Handler onMessageHandler = new Handler()
	{
		public void handleMessage( Message msg )
		{
			switch( msg.what )
			{
				case ID_CALC_FINISHED: messageHandler_calcFinished( msg.getData() ); break;
				case ID_INFO_CHANGED:
					// Text updates are dropped after a cancel or when no dialog exists.
					if( !mCancel && mProgressDialog != null )
					{
						Bundle b = msg.getData();
						mProgressDialog.setMessage( b.getString( "channel_title" ) );
					}
					break;
				// end of processing
				case Attribute.ID_FINISHED:
					{
						closeProgressDialog();
						String msgStr = mContext.getString( R.string.IDS_WATCH_RESEARCH_SUCCESS );
						// In single-channel mode the channel's title is added to the success text.
						if( mFolderId == -1 )
						{
							msgStr += String.format( " (%s)", mCommon.getTitle() );
						}
						Toast.makeText( mContext, msgStr, Toast.LENGTH_LONG ).show();
						// Finishes the activity whether rows were copied, a step failed or the
						// user cancelled.
						finish();
						// notify caller
						notifyCaller( true );
					}
					break;
				case ID_PROGRESSBAR_INCREMENT:
					if(!mCancel && mProgressDialog!=null) {
						Bundle b = msg.getData();
						int increament = b.getInt(KEY_INCREMENT);
						mProgressDialog.incrementProgressBy(increament);
						break;
					}									
			}
		}
	};
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}
	
	public void start()
	{
		// Folder mode looks up channel ids on a thread; the other mode only shows a dialog titled
		// with mCommon.
		if( mFolderId != -1 )
		{
			mProgressDialog = ProgressDialog.show( mContext,
												   mContext.getString( R.string.IDS_PROCESS ),
												   mContext.getString( R.string.IDS_WATCH_PROCESS_CHANNEL_CALC ) );
			/**
			 * 检索的过程。
			 */
			Thread thread = new Thread() {
				public void run(){
					
					ArrayList<Integer> list = null;
					try{						
						// A list given by the caller takes precedence over reading the folder's
						// channels.
						if(mChannelIdList == null){
							DBAdapter db = DBAdapter.getInstance();
							// 32 selects the watch database
							if(db.open(32)){
								list = db.getChannelId( mFolderId );
								db.close();
							}
						}	
						else
							list = mChannelIdList;	
						
					}catch(Exception ex){
						
					}finally{
						// Sent from finally, so calcFinished runs even after a failure; in that
						// case the message carries no channel_id list.
						Message msg = onMessageHandler.obtainMessage( ID_CALC_FINISHED );
						if(list!=null){
							Bundle data = new Bundle();
							data.putIntegerArrayList("channel_id", list);
							msg.setData( data );
						}						
						onMessageHandler.sendMessage( msg );
					}
				}
			};
			
			thread.start();
		}
		else
		{
			String message = mContext.getString( R.string.IDS_WATCH_PROCESS_RESEARCH );
			mProgressDialog = ProgressDialog.show( mContext, message, mCommon.getTitle() );
		}
	}

}
