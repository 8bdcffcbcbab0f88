/*
 * Feeds a list view with podcast episodes (RssNews), or with one placeholder row whose message
 * depends on the channel type when there are none. load, clear, remove and removeItemByID rebuild
 * mItems and keep mRecCount at the number of real records. Each of them adds a placeholder row
 * when the list ends up empty, except that clear does so only for flags -1 and -2. getView builds
 * each row: createConvertView reuses or inflates a layout sized to the list font setting, then
 * getView sets text colours, background, file details and one of six pre-scaled status icons. The
 * holder field is shared by createConvertView and getView, so getView must fill the holder that
 * belongs to the view it returns.
 */
package com.talvetra.rssreader.library.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.DisplayStyle;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

/**
 * Podcastリストアダプタ
 */
public class PodcastAdapter extends BaseAdapter 
{	
	//RSSニュース
	private ArrayList<RssNews>		mItems;	
	private LayoutInflater      	mInflater;
	private Context					mContext;

	/**
	 * Holder of the view most recently inflated or recycled. createConvertView replaces it and
	 * getView reads it straight afterwards, so it is only meaningful within a single getView call.
	 */
	private NewsViewHolder 			holder;

	//ニュースのアイコン
	private Bitmap					mBitmapUnreadUndownload;	//ダウンロード未完了
	private Bitmap					mBitmapUnreadUnpreload;		//Preload未済
	private Bitmap					mBitmapUnreadPreload;		//Preload済み
	private Bitmap					mBitmapReadUndownload;	//ダウンロード未完了
	private Bitmap					mBitmapReadUnpreload;		//Preload未済
	private Bitmap					mBitmapReadPreload;		//Preload済み
	
	/**
	 * Channel type, compared with RssType.RT_PLAYLIST and RssType.RT_LIBRARY to choose the
	 * placeholder message.
	 */
	private int						mType;
	/**
	 * May be null; highlighted rows animate their icon only when an Animation was given.
	 */
	private Animation				mAnimation;

	//カレントレコード数
	private int						mRecCount = 0;
	
	//リストなし表示用　空文字、NoData、Loading表示のため
	private int 					mChannelItemCount = 0;
	//検索中フラグ、空文字を表示するか否かで利用
	private boolean 					mSearch = false;
	
	/**
	 * When true, text colours come from DisplayStyle; when false, titles are white and details
	 * light gray.
	 */
	private boolean					mAutoBackgroundColor;

	/**
	  * @param context  Context context
	  * @param type  int チャンネルのタイプ
	  * @param cursor   Cursor cursor			
	  * @param animation   Animation animation,新着表示用アニメーション
	  * @param autoBackgroundColor   boolean autoBackgroundColor,オート設定か否か
	  */
	public PodcastAdapter(
			Context context, 
			int type, 
			Cursor cursor,
			Animation animation,
			boolean autoBackgroundColor
			) 
	{
		mContext  = context;
		mType 	  = type;
		mAnimation = animation;
		
		//リスト配列の生成
		mItems = new ArrayList<RssNews>();

		mInflater = LayoutInflater.from(mContext);
		
        //リストに表示するアイコンのサイズを取得
        Rect size = RegData.getInstance().getSmallListViewIconSize(mContext);
		
		// All six status icons are decoded once here and scaled by BitmapUtils.bitmapScale1 to the
		// small list icon size from RegData; every row reuses these bitmaps instead of decoding
		// per getView.
		mBitmapUnreadUndownload = BitmapFactory.decodeResource(context.getResources(), R.drawable.pod_item_01);
		mBitmapUnreadUndownload = BitmapUtils.bitmapScale1(mBitmapUnreadUndownload, size.width(), size.height());
		mBitmapUnreadUnpreload = BitmapFactory.decodeResource(context.getResources(), R.drawable.pod_item_02);
		mBitmapUnreadUnpreload = BitmapUtils.bitmapScale1(mBitmapUnreadUnpreload, size.width(), size.height());
		mBitmapUnreadPreload = BitmapFactory.decodeResource(context.getResources(), R.drawable.pod_item_03);
		mBitmapUnreadPreload = BitmapUtils.bitmapScale1(mBitmapUnreadPreload, size.width(), size.height());
		mBitmapReadUndownload = BitmapFactory.decodeResource(context.getResources(), R.drawable.pod_item_04);
		mBitmapReadUndownload = BitmapUtils.bitmapScale1(mBitmapReadUndownload, size.width(), size.height());
		mBitmapReadUnpreload = BitmapFactory.decodeResource(context.getResources(), R.drawable.pod_item_05);
		mBitmapReadUnpreload = BitmapUtils.bitmapScale1(mBitmapReadUnpreload, size.width(), size.height());
		mBitmapReadPreload = BitmapFactory.decodeResource(context.getResources(), R.drawable.pod_item_06);
		mBitmapReadPreload = BitmapUtils.bitmapScale1(mBitmapReadPreload, size.width(), size.height());
		
		//色の設定
		mAutoBackgroundColor = autoBackgroundColor;
	}
	

	/*****************************************************************************
	 * 改行可能なテキストリストViewを生成する
	 *****************************************************************************/
	private View createConvertView()
	{
		View view = null;		
		//フォントサイズに合わせたサイズの調整
        switch(RegData.getInstance().getListFontSize())
        {
            // Font size 0 picks the largest layout, 1 the larger and 3 the smaller one; 2 and any
            // other value fall through to the default layout.
            case 0:
            	view = mInflater.inflate(R.layout.channel_list_item_largest, null);
                break;

            case 1:
            	view = mInflater.inflate(R.layout.channel_list_item_larger, null);
                break;

            case 3:
            	view = mInflater.inflate(R.layout.channel_list_item_smaller, null);
                break;

            default:
            	view = mInflater.inflate(R.layout.channel_list_item, null);
                break;
		}
        //アイコン画像は表示しない
        ImageView imageView = (ImageView)view.findViewById(R.id.image);
        imageView.setVisibility(View.GONE);
        
		// Replaces the shared holder field, so when getView calls this method it fills the new
		// view's widgets and not those of the recycled view.
		holder = new NewsViewHolder();
		holder.title 		= (TextView) view.findViewById(R.id.title);
		holder.desc 		= (TextView) view.findViewById(R.id.description);
		holder.icon 		= (ImageView) view.findViewById(R.id.icon);
		holder.fileInfo	= (TextView) view.findViewById(R.id.file_info);
		// The font size used for inflation is stored so that getView can detect a later setting
		// change and inflate a fresh layout.
		holder.fontSize 	= RegData.getInstance().getListFontSize();
		
        //favoritesアイコンは表示しない
        View favoritesIcon = view.findViewById(R.id.favorites_icon);
        favoritesIcon.setVisibility(View.GONE);
        //attribute_iconは表示しない
        View attributeIcon = view.findViewById(R.id.attribute_icon);
        attributeIcon.setVisibility(View.GONE);        
        //attribute_textは表示しない
        View attributeText = view.findViewById(R.id.attribute_text);                	                
        attributeText.setVisibility(View.GONE);
		
        //Viewにタグをセット
		view.setTag(holder);

		return view;
	}

	/*****************************************************************************
	 * アダプタをクリアする
	 *****************************************************************************/
	public void clear()
	{
		// Clearing with -1 leaves exactly one no-data placeholder row.
		clear(-1);
	}
	
	/**
	 * displayFlag -1 adds the no-data placeholder and -2 the processing placeholder; any other
	 * value leaves no rows at all. mRecCount drops to 0 in every case.
	 */
	public void clear(int displayFlag)
	{
		mItems.clear();
		mRecCount = 0;
		
		if (displayFlag == -1)
		{
			mItems.add((RssNews) RssUtils.getEmptyNews(false));
		}
		else if (displayFlag == -2)
		{
			mItems.add((RssNews) RssUtils.getProcessNews(false));			
		}
		notifyDataSetChanged();
	}

	/*****************************************************************************
	 * リストカウントを返す
	 *****************************************************************************/
    public int getCount() 
    {
        // Includes a placeholder row, so a list showing only "no data" returns 1 here; use
        // getRecCount for real records.
        return mItems.size();
    }

	/**
	 * Ids in list order, including the placeholder's id when the list holds one.
	 */
	public ArrayList<Integer> getIdArrayList()
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i=0; i<mItems.size(); i++)
			list.add(mItems.get(i).getId());
		
		return list;
	}

	/*****************************************************************************
	 * アイテムを返す
	 *****************************************************************************/
    public Object getItem(int position) 
    {
    	return mItems.get(position);
    }

    /**
     * Linear search that compares each int id with the given long and returns the first match, or
     * null when none matches.
     */
    public RssNews getItemById(long id)
	{
		RssNews item = null;
		for (int i=0; i<mItems.size(); i++)
		{
			item = mItems.get(i);
			if (item.getId() == id)
				return item;
		}
		return null;
	}
    
	/*****************************************************************************
	 * アイテムIDを返す
	 *****************************************************************************/
    public long getItemId(int position) 
    {
    	long id = 0;
    	
    	// Any failure, such as a position outside the list, yields 0 instead of an exception.
    	try
    	{
    		id = mItems.get(position).getId();
    	}
    	catch(Exception ex)
    	{
    		id = 0;
    	}
    	
    	return id;
    }

	/*****************************************************************************
	 * カレントのアイテムリストを返す
	 *****************************************************************************/
	public ArrayList<RssNews> getItems()
	{
		// Returns the live list, so changes made through it bypass mRecCount and the placeholder
		// handling.
		return mItems;
	}

    /**
     * Real records as set by load, clear, remove and removeItemByID. A placeholder is not counted,
     * so this is 0 while getCount is 1.
     */
    public int getRecCount() 
    {
    	return mRecCount; 
	}
     
	/*****************************************************************************
	 * リスト生成
	 *****************************************************************************/
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view;

        //convertViewが空の場合、レイアウトを生成する。
	    if (convertView == null)
	    {
	    	view = createConvertView();
        }
	    else
	    {
	    	view = convertView;
           	// Takes the recycled view's holder, which also sets the shared holder field used
           	// below.
           	holder = (NewsViewHolder) view.getTag();

           	//フォントサイズが変更の場合、レイアウトを再生成する。
           	if (holder.fontSize != RegData.getInstance().getListFontSize())
           	{
           		// The recycled layout was inflated for another font size, so a new one is built
           		// and createConvertView points holder at it.
           		view = createConvertView();
           	}
	    }

        //範囲外の位置はcountでガードする。
        if (position < mItems.size())
        {
			RssNews data = mItems.get(position);
			// Links the row's holder, reachable through the view's tag, to the item it now shows.
			holder.common = data;

			int titleColor;
			int attributeColor;
			if (mAutoBackgroundColor)
			{					
				titleColor = DisplayStyle.getTitleTextColor();
				attributeColor = DisplayStyle.getAttributeTextColor();
			}
			else
			{
				titleColor = Color.WHITE;
				attributeColor = Color.LTGRAY;
			}
			
			holder.title.setTextColor(titleColor);
			holder.desc.setTextColor(attributeColor);
			holder.fileInfo.setTextColor(attributeColor);
		    
			// The background resource is applied only on OS version 1.6 or later and when
			// DisplayStyle.isItem() is true. Otherwise it is set to null, which also drops a
			// background left on a recycled view.
			double osVersion = RssUtils.getOsVersion();		
			//Android 1.6以上
			if (osVersion >= 1.6d && DisplayStyle.isItem())
			{
		    	view.setBackgroundResource(DisplayStyle.getBackgroundResource());
			}
			//Android 1.5以下
			else
			{
				view.setBackgroundDrawable(null);
			}	   					  					
			
            //空以外の場合
            if (data.getId() > 0)
            {
            	holder.title.setText(data.getTitle());

            	String lastUpdate = RssUtils.millisToDateString(data.getLastUpdateTime(), mContext);
            	holder.desc.setText(lastUpdate);

            	// Holds the enclosure type plus a space, then the size from RssUtils.sizeFormat in
            	// megabyte units in parentheses. For example, type "audio/mpeg" with length 0
            	// gives "audio/mpeg ", no type with a positive length gives only the parenthesised
            	// size, and neither gives IDS_WITHOUT_FILE.
            	String fileInfo = "";
            	
            	//Enclosureタイプの指定がある場合は表示
        		if (data.getEnclosureType() != null && data.getEnclosureType().length() != 0)
        			fileInfo = String.format("%s ", data.getEnclosureType());
        		
        		//ファイルサイズの指定がある場合は表示
           		if (data.getEnclosureLength() > 0L)
        			fileInfo += String.format("(%s)", RssUtils.sizeFormat(data.getEnclosureLength(), Attribute.ID_FILESIZE_TYPE_MB));
           		
           		if (fileInfo.length() == 0)
           			fileInfo = mContext.getResources().getString(R.string.IDS_WITHOUT_FILE);
           		
            	holder.fileInfo.setText(fileInfo);
            	// Made visible again because placeholder rows set the icon to GONE and this view
            	// may have been one.
            	holder.icon.setVisibility(View.VISIBLE);
            	
            	//既読の場合
                if (data.getIsRead() == true)
                {
                	//プリロードされていない場合
                	if (data.getIsPreload() == false)
                	{
                		//EnclosureのURLが無い場合
	                	if (data.getEnclosureURL() == null || data.getEnclosureURL().length() == 0 || data.getEnclosureURL().equals(Attribute.TALVETRA_NULL_LINK))
		                {
	                		// The icon depends on read state, preload state and whether an
	                		// enclosure URL exists. An empty URL and the literal "talvetraNullLink"
	                		// both count as no URL.
	                		holder.icon.setImageBitmap(mBitmapReadUndownload);
		                }
	                	//EnclosureのURLがある場合
		                else
		                {
		                	holder.icon.setImageBitmap(mBitmapReadUnpreload);
		                }
                	}
                	//プリロード済の場合
                	else
                	{
                		// Preload state is checked before the URL: a preloaded item gets the
                		// preload icon whether or not it has an enclosure URL.
                		holder.icon.setImageBitmap(mBitmapReadPreload);
                	}
                }
                //未読の場合
                else
                {
                	//プリロードされていない場合
                	if (data.getIsPreload() == false)
                	{
                		//EnclosureのURLが無い場合
	                	if (data.getEnclosureURL() == null || data.getEnclosureURL().length() == 0 || data.getEnclosureURL().equals(Attribute.TALVETRA_NULL_LINK))
	                	{
	                		holder.icon.setImageBitmap(mBitmapUnreadUndownload);
	                	}
	                	//EnclosureのURLがある場合
	                	else
	                	{
	                		// Unread rows use the same three-way choice as read rows, with the
	                		// unread bitmaps.
	                		holder.icon.setImageBitmap(mBitmapUnreadUnpreload);
	                	}
                	}
                	//プリロード済の場合
                	else
                	{
                		holder.icon.setImageBitmap(mBitmapUnreadPreload);
                	}
                }
                
            	//Highlight表示の場合、アニメーションを開始する。
            	if (data.getHighlight() == true && mAnimation != null)
            	{
            		// Every highlighted row starts the same Animation object on its icon.
            		holder.icon.startAnimation(mAnimation);
            	}
            	//Highlight表示でない場合、Animation中の場合は停止する。
            	else
            	{
            		// A recycled icon may still carry the animation from a highlighted row, so it
            		// is reset.
            		if (holder.icon.getAnimation() != null)
            			holder.icon.getAnimation().reset();
            	}
            }
            //空の場合
            else
            {
            	String title;
            	
            	//Item無の場合
            	if (data.getId() == -1)
            	{
            		// Id -1 is the no-data placeholder; its message depends on mType and, for
            		// other types, on whether the channel has items at all.
            		if (mType == RssType.RT_PLAYLIST)
            		{
            			title = mContext.getResources().getString(R.string.IDS_PLAYLIST_NO_ITEM);
            		}
            		else if (mType == RssType.RT_LIBRARY)
            		{
            			title = mContext.getResources().getString(R.string.IDS_LIBRARY_NO_DATA);
            		}
            		else
            		{
                		// For example, a channel with 12 items but none listed shows
                		// IDS_NEWS_NO_UNREAD_DATA, while a count of 0 or an active search shows
                		// IDS_NEWS_NO_DATA.
                		if (mChannelItemCount == 0 || mSearch == true)
                			title = mContext.getResources().getString(R.string.IDS_NEWS_NO_DATA);
                		else
                			title = mContext.getResources().getString(R.string.IDS_NEWS_NO_UNREAD_DATA);
            		}
            	}
            	//表示処理中の場合
            	else
            	{
            		// Any other id of zero or below is shown with the loading message.
            		title = mContext.getResources().getString(R.string.IDS_PROCESS_LOAD_DATA);            		
            	}

            	holder.title.setText(title);
            	// Detail texts are blanked and the icon is hidden, so nothing from a recycled
            	// episode row remains.
            	holder.desc.setText("");
            	holder.fileInfo.setText("");
            	holder.icon.setVisibility(View.GONE);
            }
        }
        else 
        {
    		//ここって本当はありえないはずだけどねぇ・・・。
    		view = null;
        }
        return view;
    }

	/*****************************************************************************
	 * アイテムロード
	 *****************************************************************************/
	public void load(RssChannel channel, boolean append)
	{
		//リストが複数スレッドから変更されるので同期を取る
		synchronized (mItems)
		{
			// A null news list leaves the adapter untouched.
			if (channel.getAllNews() != null)
			{
				//追加オプションがONの場合
				if (append == true)
				{
					// mRecCount 0 means only a placeholder (or nothing) is present, so it is
					// dropped before appending. A placeholder followed by 5 appended news gives 5
					// rows, not 6.
					if (mRecCount == 0)
						mItems.clear();
					
					mItems.addAll(channel.getAllNews());
				}
				//追加オプションがOFFの場合
				else
				{
					// Without append, the list is replaced by a new ArrayList copied from the
					// channel news.
					mItems = new ArrayList<RssNews>(channel.getAllNews());
				}
				
				//カレントレコード数の更新
				mRecCount = mItems.size();
				
				// An empty result still gets one placeholder row, while mRecCount stays 0.
				if (mItems.isEmpty() == true)
					mItems.add((RssNews) RssUtils.getEmptyNews(false));
			}
		}	
	}

	/*****************************************************************************
	 * アダプタからレコードを削除する
	 *****************************************************************************/
	public void remove(int index)
	{
		//アダプタから削除
		mItems.remove(index);
		
		//レコード数を更新
		mRecCount = mItems.size();
		
		// Removing the last real record puts a no-data placeholder back, so getCount stays at
		// least 1 while mRecCount is 0.
		if (mRecCount == 0)
			mItems.add((RssNews) RssUtils.getEmptyNews(false));
	}

	//idからアイテムを削除する
	public void removeItemByID(int id)
	{
		// Only the first item with a matching id is removed; the loop stops there.
		for (int i=0; i<mItems.size(); i++)
		{
			//削除対象のアイテムのチェック
			if (mItems.get(i).getId() == id)
			{
				mItems.remove(i);
				break;
			}
		}
		
		//レコード数を更新
		mRecCount = mItems.size();
		
		if (mItems.size() == 0)
			mItems.add((RssNews) RssUtils.getEmptyNews(false));
			
	}

	/*****************************************************************************
	 * 変数のセット
	 *****************************************************************************/
	//RSSニュースのカレントチャンネルレコード数をセット
	public void setChannelItemCount(int channelItemCount)
	{
		// The value is only stored; it takes effect when getView next draws a placeholder row.
		if (mChannelItemCount != channelItemCount)
		{
			mChannelItemCount = channelItemCount;
		}
	}
	
	//検索フラグ
	public void setSearch(boolean flg)
	{
		if (mSearch != flg)
		{
			mSearch = flg;
		}
	}
}
