/*
 * Backs a news list view with RssNews items taken from an RssChannel, and keeps a single
 * placeholder entry whenever no real news is present. load, remove, removeItemByID and clear
 * change mItems and mRecCount. getView then fills a row, inflated by createConvertView in a layout
 * chosen by the list font-size setting, through a NewsViewHolder. Rows with a positive id show
 * title, date and a read/preload state icon; other ids show a status message chosen from the
 * adapter type, the channel item count and the search flag. The four state icons are decoded and
 * scaled once in the constructor and shared by every row.
 */
package com.talvetra.rssreader.library.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<RssNews> mItems;
	/**
	 * Compared with RssType.RT_PLAYLIST and RssType.RT_LIBRARY in getView to choose the empty-list
	 * message.
	 */
	private int mType;
	private Animation mAnimation;
	/**
	 * Count of real items after a load or removal; it is taken before any placeholder is added,
	 * and load treats 0 as meaning the list holds only a placeholder that must be dropped.
	 */
	private int mRecCount = 0;
	/**
	 * Only read in getView: a nonzero count with no search turns the empty message into "no
	 * unread" rather than "no data".
	 */
	private int mChannelItemCount = 0;
	private boolean mSearch = false;
	private boolean hasMore  = false ;

	/**
	 * One bitmap for each read/preload combination, shared by all rows so none is decoded per
	 * bind.
	 */
	private Bitmap mBitmapUnreadUnpreload = null, mBitmapReadUnpreload = null, mBtmapUnreadPreload = null, mBitmapReadPreload = null;
	/**
	 * The holder of the row being built or rebound; createConvertView and getView both write it,
	 * so getView must fill the row only after one of them has set it.
	 */
	private NewsViewHolder holder;
	
	public NewsAdapter(Context context, int type, Cursor cursor, Animation anim) {

		mContext = context;
		mType = type;
		mAnimation = anim;

		mItems = new ArrayList<RssNews>();
		mInflater = LayoutInflater.from(mContext);

		// All four state icons use the small list-view icon size from RegData.
		Rect sbtnrt = RegData.getInstance().getSmallListViewIconSize(mContext);

		mBitmapUnreadUnpreload = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(context.getResources(), R.drawable.rss_news_01), sbtnrt.width(), sbtnrt.height());
		mBitmapReadUnpreload = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(context.getResources(), R.drawable.rss_news_02), sbtnrt.width(), sbtnrt.height());
		mBtmapUnreadPreload = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(context.getResources(), R.drawable.rss_news_03), sbtnrt.width(), sbtnrt.height());
		mBitmapReadPreload = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(context.getResources(), R.drawable.rss_news_04), sbtnrt.width(), sbtnrt.height());
	}
	
	private View createConvertView() {
		View convertView = null;

		// Font setting picks the layout: 0 largest, 1 larger, 3 smaller, and any other value (such
		// as 2) the default.
		switch(RegData.getInstance().getListFontSize()) {
		case 0: convertView = mInflater.inflate(R.layout.channel_list_item_largest, null); break;
		case 1: convertView = mInflater.inflate(R.layout.channel_list_item_larger, null); break;
		case 3: convertView = mInflater.inflate(R.layout.channel_list_item_smaller, null); break;
		default: convertView = mInflater.inflate(R.layout.channel_list_item, null); break;
		}
		
		// News rows do not use the image, attribute text or attribute icon, so all three are
		// hidden once at inflation.
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		image.setVisibility(View.GONE);

		holder = new NewsViewHolder();

		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.desc = (TextView) convertView.findViewById(R.id.description);
		holder.icon = (ImageView) convertView.findViewById(R.id.icon);
		// Recorded so getView can spot a recycled row that was inflated under an older font
		// setting and rebuild it.
		holder.fontSize = RegData.getInstance().getListFontSize();
		
		TextView attribute_text = (TextView) convertView.findViewById(R.id.attribute_text);
		attribute_text.setVisibility(View.GONE);
		ImageView attribute_icon = (ImageView) convertView.findViewById(R.id.attribute_icon);
		attribute_icon.setVisibility(View.GONE);
		
		convertView.setTag(holder);
		
		return convertView;
	}
	
	public void clear() {
		clear(-1);
	}

	/**
	 * Mode -1 adds an empty-news placeholder, -2 a processing placeholder; any other mode leaves
	 * the list empty, so getCount returns 0. mRecCount is reset to 0 in every mode.
	 */
	public void clear(int mode) {
		mItems.clear();
		mRecCount = 0;
		if( mode == -1)
			mItems.add((RssNews) RssUtils.getEmptyNews(false));
		else if(mode == -2)
			mItems.add((RssNews) RssUtils.getProcessNews(false));
		notifyDataSetChanged();
	}

	public int getCount() {return mItems.size();}

    /**
     * Placeholder entries are included, so their ids appear in the result too.
     */
    public ArrayList<Integer> getIdArrayList() {
	    ArrayList<Integer> itemIds= new ArrayList<Integer>();

		for(int i = 0; i < mItems.size(); i++ ) {
			RssNews item = mItems.get(i);
			itemIds.add(item.getId());		
        }

	    return itemIds;
    }

	public Object getItem(int position) {return mItems.get(position);}

	/**
	 * Linear search by id; returns null when no item matches.
	 */
	public RssNews getItemById(long id) {
		RssNews news;
		for(int i = 0; i < mItems.size(); i++ ) {
			news = mItems.get(i);
			if(news.getId() == id) return news;
		}
		return null;
	}
	
	/**
	 * An out-of-range position throws inside get and is caught, giving 0 instead of a crash.
	 */
	public long getItemId(int position) {
		try {
			RssNews news = mItems.get(position);
			return news.getId();
		} catch(Exception e) {
			return 0;
		}
	}	
	
	/**
	 * Hands out the live list, so changes made through it bypass mRecCount and
	 * notifyDataSetChanged.
	 */
	public ArrayList<RssNews> getItems() {return mItems;}

	public int getRecCount() {return mRecCount;}

	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		
		if(v == null) {
			v = createConvertView();
		} else {
			holder = (NewsViewHolder)v.getTag();
			// A row inflated at a different font size is discarded and replaced; createConvertView
			// also replaces holder.
			if( holder.fontSize != RegData.getInstance().getListFontSize() ) {
				v = createConvertView();
			}
		}
		
		// A position past the end of the list yields a null view.
		if (position < mItems.size()) {
			RssNews news = mItems.get(position);
			
			holder.common = news;
			
			int titleColor = DisplayStyle.getTitleTextColor();
			int descColor = DisplayStyle.getAttributeTextColor();

			holder.title.setTextColor(titleColor);
			holder.desc.setTextColor(descColor);
			
			// The background is cleared explicitly when not styled, so a recycled row does not
			// keep an earlier background.
			if(RssUtils.getOsVersion() >= 1.6 && DisplayStyle.isItem())
				v.setBackgroundResource(DisplayStyle.getBackgroundResource());
			else
				v.setBackgroundDrawable(null);

			String strDes = "";
			// Positive ids are real news; zero and negative ids are status rows.
			if (news.getId() > 0) {
				holder.title.setText(news.getTitle());

				strDes = RssUtils.millisToDateString(news.getLastUpdateTime(), mContext);

				holder.desc.setText(strDes);

				holder.icon.setVisibility(View.VISIBLE);
				
				// The four branches cover every read/preload pair; for example read and not
				// preloaded shows mBitmapReadUnpreload.
				if (news.getIsRead() == false && news.getIsPreload() == false)
					holder.icon.setImageBitmap(mBitmapUnreadUnpreload);
				else if (news.getIsRead() == true && news.getIsPreload() == false)
					holder.icon.setImageBitmap(mBitmapReadUnpreload);
				else if (news.getIsRead() == false && news.getIsPreload() == true)
					holder.icon.setImageBitmap(mBtmapUnreadPreload);
				else if (news.getIsRead() == true && news.getIsPreload() == true)
					holder.icon.setImageBitmap(mBitmapReadPreload);
				
				// Highlighted items animate; otherwise any animation left on a recycled icon is
				// reset.
				if (news.getHighlight() && mAnimation != null)
					holder.icon.startAnimation(mAnimation);
				else {
					// Try to stop
					if( holder.icon.getAnimation() != null )
						holder.icon.getAnimation().reset();					
				}
				
			} else {
				String strTitle = null;
				
				// For id -1 the message depends on mType; for channels, e.g. mChannelItemCount 12
				// with mSearch false gives the "no unread" text, while 0 or a search gives "no
				// data".
				if (news.getId() == -1) {
					if (mType == RssType.RT_PLAYLIST)
						strTitle = mContext.getResources().getString(R.string.IDS_PLAYLIST_NO_ITEM);
					else if (mType == RssType.RT_LIBRARY)
						strTitle = mContext.getResources().getString(R.string.IDS_LIBRARY_NO_DATA);
					else {
                        if (mChannelItemCount != 0 && !mSearch)
							strTitle = mContext.getResources().getString(R.string.IDS_NEWS_NO_UNREAD_DATA);
						else
							strTitle = mContext.getResources().getString(R.string.IDS_NEWS_NO_DATA);
					}
				} else if (news.getId() == -2)
					strTitle = mContext.getResources().getString(R.string.IDS_PROCESS_LOAD_DATA);

				// Any other non-positive id leaves strTitle null here.
				holder.title.setText(strTitle);

				holder.desc.setText("");

				// Status rows hide the icon so only the message is shown.
				holder.icon.setVisibility(View.GONE);
				
			}
		} else {
			v = null;
		}
		
		return v;
	}

	/**
	 * With more true, news is appended; otherwise the list is replaced by a new copy. A null news
	 * list changes nothing. Example: placeholder present (mRecCount 0), load(channel with 5, true)
	 * clears the placeholder, adds 5 and sets mRecCount to 5. Unlike clear, this does not call
	 * notifyDataSetChanged.
	 */
	public void load(RssChannel channel, boolean more) {
		synchronized(mItems) {
			if (channel.getAllNews() != null) {
				if( more ) {
					if( mRecCount == 0 )
						mItems.clear();
					mItems.addAll(channel.getAllNews());
				} else {
					mItems = new ArrayList<RssNews>(channel.getAllNews());
				}
				mRecCount = mItems.size();

		        if (mItems.isEmpty())
		        	mItems.add((RssNews) RssUtils.getEmptyNews(false));
	        }
		}
	}

	/**
	 * Removing the last real item puts a placeholder back while mRecCount stays 0.
	 */
	public void remove(int position) {
		mItems.remove(position);
		mRecCount = mItems.size();
		if (mItems.size() == 0) mItems.add((RssNews) RssUtils.getEmptyNews(false));
	}

	/**
	 * Only the first item with a matching id is removed; an unknown id leaves the list and
	 * mRecCount unchanged.
	 */
	public void removeItemByID(int id) {
		for(int i = 0; i < mItems.size(); i++) {
			if(mItems.get(i).getId() == id) {
				mItems.remove(i);
				mRecCount = mItems.size();
				break;
			}
		}
		
		if (mItems.size() == 0) mItems.add((RssNews) RssUtils.getEmptyNews(false));
	}

	public void setChannelItemCount(int count) {
		if (mChannelItemCount != count)
			mChannelItemCount = count;
	}

	public void setSearch(boolean search) {
		if (mSearch != search)
			mSearch = search;
	}
	
}
