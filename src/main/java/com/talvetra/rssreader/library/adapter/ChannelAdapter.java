package com.talvetra.rssreader.library.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.library.imageconverter.ImageDownloader;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.PodcastChannel;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.type.DisplayStyle;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

/**
 * Adapter over RssCommon items; getView casts each item to RssChannel. The list is guarded by
 * synchronizing on mItems. Most paths that can empty the list (one-arg clear, load, remove,
 * setItem) insert a placeholder item, so getCount() is then 1 rather than 0.
 */
public class ChannelAdapter extends BaseAdapter {
    /**
     * Number of real records, with any placeholder left out. After load() of an empty folder,
     * getCount() is 1 and getRecCount() is 0.
     */
    private int mRecCount;
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<RssCommon> mItems;
    
    /**
     * Decides which bitmaps the constructor decodes and which no-data title a placeholder shows.
     * 512 + mType gives the key for getDefaultIcon.
     */
    private int mType;

    private Bitmap mRssIcon;
    private Bitmap mPodIcon;
    private Bitmap mWatchIcon;
    private Bitmap mTwitterIcon;

    private final ImageDownloader imageDownloader = new ImageDownloader();
    
    /**
     * Shared across calls. Each getView sets it from the tag or from createConvertView before
     * binding, so within one call it always belongs to the returned view.
     */
    private ChannelViewHolder holder;
    
    private Bitmap favouriteIcon;
    private Bitmap mAttributeIcon1, mAttributeIcon2, mAttributeIcon3;
    
    /**
     * Decodes and scales every fixed bitmap once here, so binding a row only assigns bitmaps.
     * Large icons use the large list-view size and small ones the small size.
     */
    public ChannelAdapter(Context context, int type) {
        mContext = context;
        mType = type;
        mItems = new ArrayList<RssCommon>();
        mInflater = LayoutInflater.from(mContext);

        Rect r1 = RegData.getInstance().getLargeListViewIconSize(mContext);
        
        // Only these types decode the rss, pod and twitter icons. For any other mType these fields
        // stay null.
        if (mType == RssType.RT_RSS || mType == RssType.RT_PODCAST) {
            mRssIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
                    mContext.getApplicationContext().getResources(), R.drawable.channel_rss_icon),
                    r1.width(), r1.height());
            mPodIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
                    mContext.getApplicationContext().getResources(), R.drawable.channel_pod_icon),
                    r1.width(), r1.height());
            
            mTwitterIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
                    mContext.getApplicationContext().getResources(), R.drawable.twitter),
                    r1.width(), r1.height());
        }
        
        if (mType == RssType.RT_WATCH) {
            mWatchIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
                    mContext.getApplicationContext().getResources(), R.drawable.channel_watch_icon),
                    r1.width(), r1.height());
        }
        
        Rect r2 = RegData.getInstance().getSmallListViewIconSize(mContext);
        
        // The attribute and favourite icons are decoded for every mType.
        mAttributeIcon1 = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
                mContext.getApplicationContext().getResources(), R.drawable.rss_news_01),
                r2.width(), r2.height());
        mAttributeIcon2 = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
                mContext.getApplicationContext().getResources(), R.drawable.rss_news_02),
                r2.width(), r2.height());
        mAttributeIcon3 = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
                mContext.getApplicationContext().getResources(), R.drawable.channel_scheduling),
                r2.width(), r2.height());
        
        favouriteIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
                mContext.getApplicationContext().getResources(), R.drawable.favourite_yellow),
                r2.width(), r2.height());
    }
    
    /**
     * Picks a layout by list font size: 0 largest, 1 larger, 3 smaller, 2 or any other value the
     * default. The size is stored in the holder so a recycled row can be recognised as stale.
     */
    private View createConvertView(int type) {
        View v = null;
        
        switch (RegData.getInstance().getListFontSize()) {
        case 0:
            v = mInflater.inflate(R.layout.channel_list_item_largest, null);
            break;
        case 1:
            v = mInflater.inflate(R.layout.channel_list_item_larger, null);
            break;

        case 3:
            v = mInflater.inflate(R.layout.channel_list_item_smaller, null);
            break;

        case 2:
        default:
            v = mInflater.inflate(R.layout.channel_list_item, null);
            break;
        }
        
        holder = new ChannelViewHolder();

        holder.title = (TextView) v.findViewById(R.id.title);
        holder.desc = (TextView) v.findViewById(R.id.description);
        holder.attribute_text = (TextView) v.findViewById(R.id.attribute_text);
        holder.favorites_icon = (ImageView) v.findViewById(R.id.favorites_icon);
        holder.attribute_icon = (ImageView) v.findViewById(R.id.attribute_icon);
        holder.icon = (ImageView) v.findViewById(R.id.icon);
        // Hidden by default; only the 544 and 576 cases show it.
        holder.icon.setVisibility(View.GONE);
        
        holder.iconImage = (ImageView) v.findViewById(R.id.image);
        // For example, mType 16 gives key 528 (mPodIcon) and mType 8 gives key 520 (mRssIcon).
        holder.iconImage.setImageBitmap(getDefaultIcon(RssType.RT_CHANNEL + mType));
        
        holder.fontSize = RegData.getInstance().getListFontSize();
        
        v.setTag(holder);
        
        return v;
    }
    
    public void clear() {
        clear(-1);
    }

    /**
     * -1 adds the empty placeholder and -2 adds the processing placeholder. Any other value leaves
     * the list really empty. mRecCount is 0 in every case.
     */
    public void clear(int empty) {
        synchronized (mItems) {
            mItems.clear();
            mRecCount = 0;
            
            if (empty == -1) {
                mItems.add((RssChannel) RssUtils.getEmptyNews(true));
            } else if (empty == -2) {
                mItems.add((RssChannel) RssUtils.getProcessNews(true));
            }
        }
    }
    
    public void clearImageCache() {
        imageDownloader.clearCache();
    }
    
    public int getCount() {
        synchronized (mItems) {
            return mItems.size();
        }
    }
    
    /**
     * 528 maps to the pod icon, 544 to the watch icon, and 520 or any other key to the rss icon.
     * The result is null when that bitmap was not decoded for this mType.
     */
    public Bitmap getDefaultIcon(int iconType) {
        Bitmap bitmap = null;
        
        switch (iconType) {
        case RssType.RT_PODCAST_CHANNEL:
            bitmap = mPodIcon; 
            break;
        
        case RssType.RT_WATCH_CHANNEL:
            bitmap = mWatchIcon; 
            break;
            
        case RssType.RT_RSS_CHANNEL:
        default:
            bitmap = mRssIcon;
            break;
        }
        
        return bitmap;
    }
    
    public ArrayList<Integer> getIdArrayList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        
        for (int i = 0; i < mItems.size(); i++) {
            list.add(mItems.get(i).getId());
        }
        
        return list;
    }
    
    /**
     * Throws IndexOutOfBoundsException for a position past the end, whereas getItemId returns -1.
     */
    public Object getItem(int position) {
        synchronized (mItems) {
            return mItems.get(position);
        }
    }

    /**
     * Linear scan that returns the first item whose id matches, or null if none does.
     */
    @Deprecated
    public RssCommon getItemById(long id) {
        RssCommon data = null;
        
        for (int i = 0; i < mItems.size(); i++) {
            data = mItems.get(i);
            if (data.getId() == id) {
                return data;
            }
        }
        
        return null;
    }
    
    public long getItemId(int position) {
        synchronized (mItems) {
            long id = -1;
            if (position < mItems.size()) {
                id = mItems.get(position).getId();                
            }
            
            return id;
        }
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public ArrayList<RssCommon> getItems() {
        synchronized (mItems) {
            return mItems;
        }
    }
    
    public int getRecCount() {
        synchronized (mItems) {
            return mRecCount;
        }
    }

    public ArrayList<String> getTitleArrayList() {
        ArrayList<String> list = new ArrayList<String>();
        
        for (int i = 0; i < mItems.size(); i++) {
            list.add(mItems.get(i).getTitle());
        }
        
        return list;
    }
    
    /**
     * Reuses convertView unless the list font size changed after it was inflated. Items with a
     * positive id are bound as channels; all others are bound as placeholders showing only a
     * title.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        synchronized (mItems) {
            final RssChannel channel = (RssChannel) mItems.get(position); 
            
            final int type = channel.getType();
            
            View v = null;        
            
            if (convertView == null) {
                v = createConvertView(type);
            } else {
                v = convertView;
                // The holder must come from the tag before the font-size check. If the view is
                // re-inflated, createConvertView replaces holder and binding continues on the new
                // view.
                holder = (ChannelViewHolder)v.getTag();
                if (holder.fontSize != RegData.getInstance().getListFontSize()) {
                    v = createConvertView(type);
                }
            }
            
            holder.common = channel;
            
            int titleTextColor = DisplayStyle.getTitleTextColor();
            int attributeTextColor = DisplayStyle.getAttributeTextColor();
        
            holder.title.setTextColor(titleTextColor);
            holder.desc.setTextColor(attributeTextColor);
            holder.attribute_text.setTextColor(attributeTextColor);
            
            // If the style does not apply, the background is cleared so a recycled row does not
            // keep an earlier one.
            if (RssUtils.getOsVersion() >= 1.6 && DisplayStyle.isItem()) {
                v.setBackgroundResource(DisplayStyle.getBackgroundResource());
            } else {
                v.setBackgroundDrawable(null);
            }
            
            if (channel.getId() > 0) {
                holder.title.setText(channel.getTitle());
                
                // Rows are recycled across types, so each case sets the visibility of both icon
                // and iconImage.
                switch (type) {
                case RssType.RT_RSS_CHANNEL: 
                case RssType.RT_PODCAST_CHANNEL:
                    holder.desc.setText(RssUtils.millisToDateString(channel.getLastUpdateTime(), mContext));
                    
                    try {
                        // Null is normalised to empty, so the lookup below and the click handler
                        // only test for the empty name.
                        if (channel.getImageFilename() == null) {
                            channel.setImageFilename("");
                        }
                        
                        // Sets the default first. The twitter icon or the downloader may replace
                        // it below.
                        if (type == RssType.RT_RSS_CHANNEL) {
                            holder.iconImage.setImageBitmap(mRssIcon);
                        } else {
                            holder.iconImage.setImageBitmap(mPodIcon);                    
                        }
                        
                        if (RegData.getInstance().getUseChannelImage()) {
                            // The URL is lower-cased first, so the match ignores case. Any
                            // exception in this block is swallowed by the catch below.
                            if (channel.getXmlURL().toLowerCase().indexOf(Attribute.TWITTER_URL) != -1) {
                                holder.iconImage.setImageBitmap(mTwitterIcon);
                            }

                            if (channel.getImageFilename() == null ||
                                    channel.getImageFilename().equals("")) {
                                
                                // The name is looked up only when the channel has none, and the
                                // result is stored on the channel so later binds skip the lookup.
                                String imageName = RssUtils.getImageFilename(mType, channel.getId());

                                // Strip a trailing ".tmp" suffix from the cached image name
                                if (imageName != null && imageName.length() != 0) {
                                    // For example, "img/42.png.tmp" becomes "img/42.png". A name
                                    // whose ".tmp" starts at index 0 is kept as it is.
                                    channel.setImageFilename(imageName.lastIndexOf(".tmp") > 0
                                            ? imageName.substring(0, imageName.lastIndexOf(".tmp"))
                                            : imageName);
                                }
                            }
                            
                            // Reached only when channel images are enabled; otherwise the default
                            // icon set above stays.
                            imageDownloader.download(channel, holder.iconImage);
                        }
                         
                        holder.iconImage.setVisibility(View.VISIBLE);  
                         
                        // A new listener is attached on each bind and captures this channel, so a
                        // recycled view opens the dialog for its current item. The filename and
                        // the setting are checked again at click time.
                        holder.iconImage.setOnClickListener(new View.OnClickListener() {
                             public void onClick(View v) {
                                 if (channel.getImageFilename() != null &&
                                         channel.getImageFilename().length() != 0) {
                                     if (RegData.getInstance().getUseChannelImage()) {
                                        // The file is decoded on each click, and the decoded
                                        // bitmap is recycled when OK is pressed.
                                        final Bitmap bitmap = BitmapFactory.decodeFile(channel.getImageFilename());
                                        
                                        final ImageView imageView = new ImageView(mContext);
                                        imageView.setImageBitmap(bitmap);
                                        
                                        new AlertDialog.Builder(mContext)
                                         .setTitle(channel.getTitle())
                                         .setView(imageView)
                                         .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                                             public void onClick(DialogInterface dialog, int whichButton) {
                                                 dialog.dismiss();
                                                 // The view's reference is dropped before recycle()
                                                 // so the ImageView is not left holding a recycled
                                                 // bitmap.
                                                 imageView.setImageBitmap(null);
                                              
                                                 if (bitmap != null) {
                                                     bitmap.recycle();
                                                 }
                                             }
                                         })
                                         .show();
                                    }                                 
                                 }
                             }                            
                        });                       
                    } catch (Exception e) { }
                     
                    holder.icon.setVisibility(View.GONE);
                    
                    break;

                case RssType.RT_WATCH_CHANNEL:
                    holder.desc.setText(RssUtils.millisToDateString(channel.getLastUpdateTime(), mContext));
                    
                    holder.icon.setImageBitmap(mWatchIcon);
                    holder.icon.setVisibility(View.VISIBLE);
                    
                    holder.iconImage.setVisibility(View.GONE);
                    
                    break;
                case RssType.RT_PLAYLIST_CHANNEL:
                    {
                        holder.desc.setText(RssUtils.millisToDateString(channel.getLastUpdateTime(), mContext));
                        
                        // Indexes Attribute.PLAYLIST_ICONS directly; an out-of-range id throws
                        // here, outside any catch. Unlike the other icons, this one is decoded on
                        // every bind.
                        int iconId = channel.getIconid();
                        Bitmap iconBitmap = null;
                        iconBitmap = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
                            mContext.getApplicationContext().getResources(), Attribute.PLAYLIST_ICONS[iconId]));
                        
                        holder.icon.setImageBitmap(iconBitmap);	
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.iconImage.setVisibility(View.GONE);
                    }
                    break;
                }
                
                // Attribute icon priority: an executing task shows the animation, a scheduled task
                // shows mAttributeIcon3, otherwise icon 1 means unread and icon 2 means all read.
                if (type == RssType.RT_RSS_CHANNEL || type == RssType.RT_PODCAST_CHANNEL || 
                        type == RssType.RT_WATCH_CHANNEL || type == RssType.RT_PLAYLIST_CHANNEL) {
                    
                    if (MyTaskAgent.getInstance().isItemExecuting(channel, 20480)) {
                         // The image is cleared so only the animated background is visible.
                         holder.attribute_icon.setImageBitmap(null);
                         holder.attribute_icon.setBackgroundResource(R.anim.notification_anim);
                         
                         AnimationDrawable mDrawable = (AnimationDrawable)holder.attribute_icon.getBackground();
                         mDrawable.start();
                    } else if (MyTaskAgent.getInstance().isItemScheduling(channel, 20480)) {
                        holder.attribute_icon.setBackgroundDrawable(null);
                        holder.attribute_icon.setImageBitmap(mAttributeIcon3);
                    } else {
                         // Stops an animation left over from an earlier bind of this recycled view
                         // before its background is cleared.
                         AnimationDrawable mDrawable = (AnimationDrawable)holder.attribute_icon.getBackground();
                        
                         if (mDrawable != null && mDrawable.isRunning()) {
                             mDrawable.stop();
                         }
                         
                         holder.attribute_icon.setBackgroundDrawable(null);
                         
                        if (channel.getTotalCount() != channel.getReadCount()) {
                            holder.attribute_icon.setImageBitmap(mAttributeIcon1);
                        } else {
                            holder.attribute_icon.setImageBitmap(mAttributeIcon2);
                        }
                    }                     

                    // For example, total 12 and read 5 give "7/12".
                    String attr = String.format("%d/%d", channel.getTotalCount() - channel.getReadCount(), 
                            channel.getTotalCount());
                    holder.attribute_text.setText(attr);
                    holder.attribute_text.setVisibility(View.VISIBLE);
                    holder.attribute_icon.setVisibility(View.VISIBLE);
                } else {
                    holder.attribute_icon.setVisibility(View.GONE);
                    holder.attribute_text.setVisibility(View.GONE);
                }
                
                // The star is shown only when getFavorites() is exactly 1.
                if (channel.getFavorites() == 1) {
                    holder.favorites_icon.setImageBitmap(favouriteIcon);
                    holder.favorites_icon.setVisibility(ImageView.VISIBLE);
                } else {
                    holder.favorites_icon.setImageBitmap(null);
                    holder.favorites_icon.setVisibility(ImageView.GONE);
                }
            } else {
                // Placeholder row: id -1 gets a no-data title chosen by mType, and id -2 gets the
                // loading text. Any other non-positive id leaves the title null. Every other field
                // is hidden because the view may be recycled.
                String title = null;
                
                if (channel.getId() == -1) {
                    if (mType == RssType.RT_PLAYLIST) {
                        title = mContext.getResources().getString(R.string.IDS_PLAYLIST_NO_DATA);
                    }
                    else if (mType == RssType.RT_LIBRARY){
                        title = mContext.getResources().getString(R.string.IDS_LIBRARY_NO_DATA);
                    }
                    else if (mType == RssType.RT_WATCH) {
                        title = mContext.getResources().getString(R.string.IDS_WATCH_NO_DATA);
                    } else {
                        if (mType == RssType.RT_PODCAST) {
                            title = mContext.getResources().getString(R.string.IDS_CHANNEL_NO_DATA);
                        } else {
                            title = mContext.getResources().getString(R.string.IDS_CHANNEL_NO_DATA);            
                        }
                    }
                } else if (channel.getId() == -2) {
                    title = mContext.getResources().getString(R.string.IDS_PROCESS_LOAD_DATA);
                }
                
                holder.title.setText(title);
                holder.desc.setText("");
                holder.attribute_text.setText("");
                holder.attribute_text.setVisibility(View.GONE);
                
                holder.favorites_icon.setImageBitmap(null);
                holder.favorites_icon.setVisibility(View.GONE);
                
                holder.attribute_icon.setImageBitmap(null);
                holder.attribute_icon.setVisibility(View.GONE);
                
                holder.icon.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.GONE);
            }
            
            return v;
        }
    }
    
    public ArrayList<String> getXmlUrlArrayList() {
        ArrayList<String> list = new ArrayList<String>();
        
        for (int i = 0; i < mItems.size(); i++) {
            list.add(((RssChannel)mItems.get(i)).getXmlURL());
        }
        
        return list;
    }    
    
    /**
     * Copies the folder's channels by index, then replaces mItems with a new list. mRecCount is
     * set before the placeholder is added.
     */
    public void load(RssFolder rssFolder) {
        ArrayList<RssChannel> list = new ArrayList<RssChannel>();
        
        int count = rssFolder.getChannelCount();
        
        RssChannel data = null;
        
        for (int i = 0; i < count; i++) {
            data = rssFolder.getChannelByIndex(i);
            list.add(data);
        }
        
        synchronized (mItems) {
            if (mItems != null) {
                mItems.clear();    
            }
            
            mItems = new ArrayList<RssCommon>(list);
            
            mRecCount = mItems.size();
            
            if (mRecCount == 0) {
                mItems.add((RssChannel) RssUtils.getEmptyNews(true));
            }
        }
    }

    @Deprecated
    public ArrayList<RssChannel> loadEx(Cursor cursor, int fromIndex, int toIndex) {
        ArrayList<RssChannel> tmpLst = new ArrayList<RssChannel>();
        
        if (cursor != null && cursor.getCount() > 0) {
            if (fromIndex == 0) {
                cursor.moveToFirst();
            } else if (fromIndex > 0) {
                cursor.moveToPosition(fromIndex);
            }
            
            int i = 0;
            while (cursor.isAfterLast() == false) {
                PodcastChannel channel = new PodcastChannel();
                
                channel.setId(cursor.getInt(cursor.getColumnIndex("channel_id")));
                channel.setTitle(cursor.getString(cursor.getColumnIndex("channel_title")));
                
                int nIndex = cursor.getColumnIndex("channel_rcnt");
                if (nIndex != -1) {
                    channel.setReadCount(cursor.getInt(nIndex));
                }
                
                nIndex = cursor.getColumnIndex("channel_tcnt");
                if (nIndex != -1) {
                    channel.setTotalCount(cursor.getInt(nIndex));
                }
                
                nIndex = cursor.getColumnIndex("channel_lastUpdateTime");
                if (nIndex != -1) {
                    channel.setLastUpdateTime(cursor.getInt(nIndex));
                }
                
                nIndex = cursor.getColumnIndex("channel_xmlURL");
                if (nIndex != -1) {
                    channel.setXmlURL(cursor.getString(nIndex));
                }
                
                nIndex = cursor.getColumnIndex("channel_filepath");
                if (nIndex != -1) {
                    channel.setFilePath(cursor.getString(nIndex));
                }

                channel.setDesc(cursor.getString(cursor.getColumnIndex("channel_desc")));
                
                // When both columns exist, the creation date overwrites lastUpdateTime set above.
                nIndex = cursor.getColumnIndex("channel_crtDate");
                if (nIndex != -1) {
                    channel.setLastUpdateTime(cursor.getInt(nIndex));
                }
                
                tmpLst.add(channel);
                
                // mType 8 or 16 gives 520, or 528 when channel_kind is 528. mType 32 gives 544,
                // and mType 64 gives 576 and also reads the icon id.
                if (mType == RssType.RT_RSS || mType == RssType.RT_PODCAST) {
                    channel.setType(RssType.RT_RSS_CHANNEL);
                    
                    if (cursor.getInt(cursor.getColumnIndex("channel_kind")) == RssType.RT_PODCAST_CHANNEL) {                    
                        channel.setType(RssType.RT_PODCAST_CHANNEL);
                    }
                } else if (mType == RssType.RT_WATCH) {
                    channel.setType(RssType.RT_WATCH_CHANNEL);
                } else if (mType == RssType.RT_PLAYLIST) {
                    channel.setType(RssType.RT_PLAYLIST_CHANNEL);
                    channel.setIconid(cursor.getInt(cursor.getColumnIndex("channel_iconid")));
                }
                
                cursor.moveToNext();
                i++;
                
                if (toIndex != 0 && i == toIndex) {
                    break;
                }
            }
        }
        
        return tmpLst;
    }

    @Override
    public void notifyDataSetChanged() {
        // Notifies under the list lock so the call cannot interleave with a synchronized mutation.
        synchronized (mItems) {
            super.notifyDataSetChanged();
        }
    }
    
    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
    }

    /**
     * A position at or past the end is ignored. mRecCount is updated before the placeholder is
     * re-added for an emptied list.
     */
    public void remove(int position) {
        synchronized (mItems) {
            if (position < mItems.size()) {
                mItems.remove(position);
                mRecCount = mItems.size();
                
                if (mItems.size() == 0) {
                    mItems.add((RssChannel) RssUtils.getEmptyNews(true));
                }
            }
        }
    }

    /**
     * Removes only the first match. Calling remove() while already holding the lock is allowed
     * because Java monitors are reentrant.
     */
    public void removeById(long id) {
        synchronized (mItems) {
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).getId() == id) {
                    remove(i);
                    break;
                }
            }
        }
    }
    
    /**
     * Replaces the list, or appends to it when append is true. An empty result gets the
     * getEmptyNews(false) placeholder, unlike the other paths, which pass true.
     */
    public void setItem(ArrayList<RssChannel> items, boolean append) {
        synchronized (mItems) {
            if (append == false) {
                mItems.clear();
            }
            
            mItems.addAll(items);
            
            mRecCount = mItems.size();
            
            if (mItems.size() == 0) {
                mItems.add((RssChannel) RssUtils.getEmptyNews(false));
            }
        }
    }
    
    /**
     * Matches on both id and type and updates only the first match. Only the title, counts, time
     * and status are copied. Observers are not notified here.
     */
    public void update(RssChannel data) {
        for (int i = 0; i < mItems.size(); i++) {
            RssChannel item = (RssChannel)mItems.get(i);
            if (item.getId() == data.getId() &&
                    item.getType() == data.getType()) {

                item.setTitle(data.getTitle());
                item.setReadCount(data.getReadCount());
                item.setTotalCount(data.getTotalCount());
                item.setLastUpdateTime(data.getLastUpdateTime());
                
                item.setStatus(data.getStatus());
                
                return;
            }
        }
    }
}
