/*
 * Lets the user pick podcast items from subscribed channels and append them to a target playlist
 * that arrives through the launching intent. onCreate reads the channels of folder 0 from the
 * service keyed 16 into a Gallery (IconAdapter), and shows the selected channel's preloaded items
 * as a checkable list (PodcastMultiAdapter). When the gallery selection moves, the current
 * channel's checked item ids are saved in mData under its channel id and the new channel's set is
 * restored, so checks survive switching. OK walks every saved set, loads each item with its
 * channel's file path, adds it to the playlist through the service keyed 64, and reports the
 * outcome to the caller.
 */
package com.talvetra.rssreader;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.adapter.NewsViewHolder;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the extras "type", "entry", "channel_list" and "channel_title" in onCreate. The first
 * element of "entry" is the target playlist and "channel_list" holds its current items.
 */
public class PodcastSelectionActivity extends BaseActivity {

    /**
     * Row holder that adds the selection checkbox to the news row fields; getView creates a fresh
     * one for every row and stores it as the view tag.
     */
    private class PodcastSelectHolder extends NewsViewHolder {

        public CheckBox checkbox;
    }

    /**
     * List adapter over one channel's items. mItems is kept non-empty by load and remove: with no
     * real item it holds a placeholder from RssUtils.getEmptyNews, and mRecCount counts only real
     * items. mCheckList holds the ids the user has checked and may be swapped for a list kept in
     * mData.
     */
    private class PodcastMultiAdapter extends BaseAdapter {
        private RssChannel mChannel = null;
        /**
         * Number of real items after the last load or removal; 0 means mItems holds only the
         * placeholder.
         */
        private int mRecCount = 0;
        private int mType;
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<RssNews> mItems;
        private Animation mAnimation = null;

        // These are only used with blue/red marks.
        private Bitmap mBitmapNoReadNoPreload;
        private Bitmap mBitmapReadNoPreload;
        private Bitmap mBtmapNoReadPreload;
        private Bitmap mBitmapReadPreload;
        /**
         * Ids of checked items, not positions, so they stay meaningful when the list reloads; the
         * activity may replace this list with one stored in mData.
         */
        private List<Integer> mCheckList;

        /**
         * Builds the four mark bitmaps once so getView only assigns them. onCreate passes null for
         * both the cursor and the animation; the real items arrive later through
         * loadItems(RssChannel).
         */
        public PodcastMultiAdapter(Context context, int type, Cursor cursor, Animation animation) {
            mContext = context;
            mType = type;

            mAnimation = animation;
            mItems = new ArrayList<RssNews>();
            mInflater = LayoutInflater.from(context);

            // Pre loads the bitmaps of blue and red marks.
            mBitmapNoReadNoPreload = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.rss_news_01));
            mBitmapReadNoPreload = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.rss_news_02));
            mBtmapNoReadPreload = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.rss_news_03));
            mBitmapReadPreload = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.rss_news_04));

            mCheckList = new ArrayList<Integer>();

            // Converts the cursor to an arraylist.
            mItems = RssUtils.loadItems(cursor, mType, false);
        }

        /**
         * When mRecCount is 0 the first entry is taken to be the placeholder and dropped before
         * appending.
         */
        public void add(RssNews item) {
            if (0 == mRecCount)
                mItems.remove(0);
            mItems.add(item);
        }

        /**
         * Leaves a single placeholder entry, so getView shows the no-item row.
         */
        public void clear() {
            mItems.clear();
            RssNews item = (RssNews) RssUtils.getEmptyNews(false);
            mItems.add(item);
        }

        public List<Integer> getCheckList() {
            return mCheckList;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Linear search by item id; returns null when no item matches.
         */
        public RssNews getItemById(long id) {
            for (int i = 0; i < mItems.size(); i++) {
                RssNews item = mItems.get(i);
                if (item.getId() == id) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).getId();
        }

        public int getRecCount() {
            return mRecCount;
        }

        @Override
        public View getView(final int position, View arg1, ViewGroup parent) {
            RssNews item;
            View convertView = mInflater.inflate(R.layout.podcast_select_list_item, null);

            // Basic settings without listener.
            ((ImageView) convertView.findViewById(R.id.image)).setVisibility(View.GONE);

            PodcastSelectHolder holder = new PodcastSelectHolder();

            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.desc = (TextView) convertView.findViewById(R.id.description);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.Pod_check);
            final CheckBox cb = (CheckBox) convertView.findViewById(R.id.Pod_check);

            // Each click updates mCheckList by item id; position is captured by the closure, so
            // the id comes from the row this view was built for.
            cb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int id = (int) PodcastMultiAdapter.this.getItemId(position);
                    if (cb.isChecked()) {
                        mCheckList.add(id);
                    } else if (mCheckList.contains(id)) {
                        // The Integer cast selects List.remove(Object); a plain int would remove
                        // by index instead.
                        mCheckList.remove((Integer) id);
                    }
                }
            });

            convertView.setTag(holder);
            item = mItems.get(position);
            holder.common = item;
            String tmpContent;
            // Ids of 0 or below mark the placeholder: it shows the no-item text with no icon and
            // no checkbox, and no listener state matters for it.
            if (item.getId() <= 0) {

                // Sets default values.
                tmpContent = mContext.getResources().getString(R.string.IDS_PLAYLIST_NO_ITEM);
                holder.title.setText(tmpContent);
                holder.desc.setText("");
                holder.icon.setImageBitmap(null);
                holder.checkbox.setVisibility(View.GONE);
                return convertView;
            }
            // Sets the title.
            tmpContent = item.getTitle();
            holder.title.setText(tmpContent);

            // Sets the description, which contains the time only.
            tmpContent = RssUtils.millisToDateString(item.getLastUpdateTime(), mContext);
            holder.desc.setText(tmpContent);

            // Selects the proper red or blue mark.
            if (!item.getIsRead() && !item.getIsPreload()) {

                // Red and not preloaded.
                holder.icon.setImageBitmap(mBitmapNoReadNoPreload);
            } else if (item.getIsRead() && !item.getIsPreload()) {

                // Blue and not preloaded.
                holder.icon.setImageBitmap(mBitmapReadNoPreload);
            } else if (!item.getIsRead() && item.getIsPreload()) {

                // Red and preloaded.
                holder.icon.setImageBitmap(mBtmapNoReadPreload);
            } else if (item.getIsRead() && item.getIsPreload()) {

                // Blue and preloaded.
                holder.icon.setImageBitmap(mBitmapReadPreload);
            }

            // Checks item if it is already in the playlist.
            boolean alreadyInList = false;
            // Matches playlist entries by enclosure URL, not by id. The scan stops at the first
            // entry with a negative id.
            for (RssNews news : mTargetNews_list) {
                if (news.getId() < 0)
                    break;
                if (news.getEnclosureURL().equals(item.getEnclosureURL())) {
                    alreadyInList = true;
                }
            }
            holder.checkbox.setChecked(alreadyInList);
            // Items already in the playlist show as checked and cannot be toggled.
            holder.checkbox.setEnabled(!alreadyInList);

            // Refresh the checklist.
            int id = (int) getItemId(position);
            // A saved check turns the box on, but never re-enables a box locked above.
            if (mCheckList != null) {
                if (mCheckList.contains(id))
                    holder.checkbox.setChecked(true);
            }
            if (!item.getIsPreload())
                holder.checkbox.setEnabled(false);
            return convertView;
        }

        /**
         * mRecCount is taken before the placeholder is added, so it stays 0 for an empty result.
         */
        public void loadItems(Cursor cursor) {
            // Converts the cursor to an array list and preloads
            // those items which has not been preloaded.
            mItems = RssUtils.loadItemsWithPreload(cursor, mType);

            // Updates count.
            mRecCount = mItems.size();

            // Adds the empty indication item
            // when there is no any item in the list.
            if (mItems.size() == 0) {
                RssNews item = (RssNews) RssUtils.getEmptyNews(false);
                mItems.add(item);
            }
        }

        /**
         * Keeps only preloaded items from the channel's news. The walk runs from the end so each
         * removal leaves the indexes still to visit unchanged; for preload flags [true, false,
         * false] index 2 then index 1 are removed, leaving one item and mRecCount 1.
         */
        public void loadItems(RssChannel channel) {
            // Copies the data(news).
            if (channel.getAllNews() == null) {
                mItems.clear();
            } else {
                mItems = channel.getAllNews();
            }

            for (int i = mItems.size() - 1; i >= 0; i--)
                if (!mItems.get(i).getIsPreload())
                    mItems.remove(i);

            // Updates count.
            mRecCount = mItems.size();

            // Adds the empty indication item
            // when there is no any item in the list.
            if (mItems.size() == 0) {
                RssNews item = (RssNews) RssUtils.getEmptyNews(false);
                mItems.add(item);
            }
        }

        /**
         * Removes by position and recomputes mRecCount, adding the placeholder back when the last
         * real item goes.
         */
        public void remove(int index) {
            mItems.remove(index);
            mRecCount = mItems.size();
            // Adds the empty indication item
            // when all item are flushed out.
            if (0 == mRecCount) {
                mItems.add((RssNews) RssUtils.getEmptyNews(false));
            }
        }

        /**
         * Starts a new list instead of clearing, so a list handed in earlier through setCheckList
         * and also held in mData is left intact.
         */
        public void resetCheckList() {
            mCheckList = new ArrayList<Integer>();
        }

        /**
         * Adds the id of every current row and redraws only when at least one id was new.
         */
        public void selectAll() {
            boolean ret = false;
            for (RssNews item : mItems) {
                int id = item.getId();
                if (!mCheckList.contains(id)) {
                    mCheckList.add(id);
                    ret = true;
                }
            }
            if (ret)
                notifyDataSetChanged();
        }

        /**
         * Removes the id of every current row and redraws only when at least one id was present.
         */
        public void selectNone() {
            boolean ret = false;
            for (RssNews item : mItems) {
                int id = item.getId();
                if (mCheckList.contains(id)) {
                    mCheckList.remove((Integer) id);
                    ret = true;
                }
            }
            if (ret)
                notifyDataSetChanged();
        }

        public void setChannel(RssChannel channel) {
            this.mChannel = channel;
        }

        /**
         * Shares the given list: later checks write straight into it, so a list taken from mData
         * is updated in place.
         */
        public void setCheckList(List<Integer> list) {
            this.mCheckList = list;
        }
    }

    /**
     * Leaves with RESULT_CANCELED and no data.
     */
    public class CancelButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Stores the current channel's checks in mData first, since otherwise they are saved only when
     * the channel changes. Every channel id and item id pair is then resolved through the service
     * for mType. Each kept item is re-parented to the target playlist, marked unread and added
     * through the service keyed 64.
     */
    public class OkButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Stores the selected items.

            int id = mChannelList.get(mChannelIdIndex).getId();
            List<Integer> checkList = mAdapter.getCheckList();
            if (mData.containsKey(id)) {
                mData.remove(id);
            }
            mData.put(id, checkList);

            // Prepare to load items.
            Collection<Integer> set = mData.keySet();
            List list = new ArrayList();

            // The channel is reloaded for every item id, so each news gets the file path of the
            // channel it was checked under.
            Service service = ServiceAgent.getInstance().takeService(mType);
            for (int key : set) {
                checkList = mData.get(key);
                for (int newsId : checkList) {

                    // The file path of the source channel.
                    RssChannel channel = new RssChannel();
                    channel.setId(key);
                    service.loadSingleChannelAction(channel);
                    String path = channel.getFilePath();

                    // Loads one item from its channel.
                    RssNews news = new RssNews();
                    news.setId(newsId);
                    service.loadSingleItemAction(news);

                    // Items without an enclosure URL are dropped here and never reach the
                    // playlist.
                    if (news.getEnclosureURL() != null && news.getEnclosureURL().length() != 0) {
                        news.setFilePath(path);
                        list.add(news);
                    }
                }
            }

            // Writes items to the target playlist.
            Service playlistService = ServiceAgent.getInstance().takeService(64);
            int channelId = mTargetPlaylist.getId();
            int count = 0;
            for (int i = 0; i < list.size(); i++) {
                RssNews news = (RssNews) list.get(i);
                news.setChannelId(channelId);
                news.setParent(mTargetPlaylist);
                news.setIsRead(false);
                // Only a return of 101 counts toward count; any other result leaves the item
                // uncounted.
                if (playlistService.addItemAction(news) == 101) {
                    count++;
                }
            }

            // Updates data for the target playlist.
            int total = count + mTargetPlaylist.getTotalCount();
            mTargetPlaylist.setTotalCount(total);
            if (count > 0) {
                long lastUpdate = Calendar.getInstance().getTimeInMillis() / 1000;
                mTargetPlaylist.setLastUpdateTime(lastUpdate);
            }
            playlistService.updateChannelAction(mTargetPlaylist);

            Intent intent = new Intent();
            // With nothing added the result is RESULT_CANCELED. Otherwise the caller gets
            // RESULT_OK with the playlist title, and the tab registered for the playlist's type
            // receives message 3019 carrying the playlist's parent folder id.
            if (count > list.size() || count == 0) {

                // Error occurs, exit directly.
                if (count == 0) {
                    setResult(RESULT_CANCELED);
                }
            } else {

                // Returns to the playlist UI.
                intent.putExtra("channel_title", mTargetPlaylist.getTitle());
                setResult(RESULT_OK, intent);

                // Updates folder ui, give the folder id as an extra.

                Bundle bundle = new Bundle();
                bundle.putInt("folder_id", mTargetPlaylist.getParentId());

                Message msg = new Message();
                msg.what = 3019;
                msg.setData(bundle);
                // When no tab context is registered for the type, no message is sent.
                TabCommon tabCommon = (TabCommon) RegData.getInstance().getTabContext(mTargetPlaylist.getType());
                if (tabCommon != null) {
                    tabCommon.onMessageHandler.sendMessage(msg);
                }
                mAdapter.notifyDataSetChanged();
            }
            finish();
        }
    }

    /**
     * Click-driven counterpart of PlaylistSelectionListener; its saveSelection stores the
     * adapter's list object itself in mData rather than a copy.
     */
    public class PlaylistClickListener implements AdapterView.OnItemClickListener {
        private void reLoadSelection() {
            // Restores the stored checklist of the current channel.
            int id = mChannelList.get(mChannelIdIndex).getId();
            if (mData.containsKey(id)) {
                mAdapter.setCheckList(mData.get(id));
            } else {
                mAdapter.resetCheckList();
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Picking the channel already shown does nothing. Otherwise the old channel's checks
            // are saved before mChannelIdIndex moves, because saveSelection reads the id at the
            // current index.
            if (mChannelIdIndex != position) {

                // Saves selections.
                saveSelection();

                // Re-assigns current channel id and resets checklist.
                mChannelIdIndex = position;
                reLoadSelection();
                loadData();

                // Changes channel title.
                podcast_name.setText(mChannel.getTitle());
            }
        }

        public void saveSelection() {
            // Stores the selected items.
            int id = mChannelList.get(mChannelIdIndex).getId();
            List<Integer> checkList = mAdapter.getCheckList();
            if (mData.containsKey(id)) {
                mData.remove(id);
            }
            mData.put(id, checkList);
        }
    }

    /**
     * Registered on the gallery in onCreate; moving the selection swaps the adapter's checklist
     * and items to the newly selected channel.
     */
    public class PlaylistSelectionListener implements AdapterView.OnItemSelectedListener {
        private void reLoadSelection() {
            // Restores the stored checklist of the current channel.
            int id = mChannelList.get(mChannelIdIndex).getId();
            if (mData.containsKey(id)) {
                mAdapter.setCheckList(mData.get(id));
            } else {
                mAdapter.resetCheckList();
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Reselecting the shown channel is ignored. The save must run before mChannelIdIndex
            // changes, since it keys mData by the id at the current index.
            if (mChannelIdIndex != position) {

                // Saves selections.
                saveSelection();

                // Re-assigns current channel id and resets checklist.
                mChannelIdIndex = position;
                reLoadSelection();
                loadData();

                // Changes channel title.
                podcast_name.setText(mChannel.getTitle());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        /**
         * Copies the adapter's checklist before clearing the stored one: after reLoadSelection the
         * adapter may hold that very object, so clearing first would empty the copy's source. For
         * example, checks {7, 9} restored from mData are copied to a new list, then the old list
         * is cleared and replaced.
         */
        public void saveSelection() {
            // Stores the selected items.
            int id = mChannelList.get(mChannelIdIndex).getId();
            List<Integer> checkList = new ArrayList<Integer>(mAdapter.getCheckList());
            if (mData.containsKey(id)) {
                mData.get(id).clear();
                mData.remove(id);
            }
            mData.put(id, checkList);
        }
    }

    /**
     * Gallery adapter that draws each channel as a 100 by 100 cell, using the channel's image file
     * when it decodes to a usable size and the bundled podcast icon otherwise.
     */
    public class IconAdapter extends BaseAdapter {
        private Context mContext;
        private int mGalleryItemBackground;

        private Bitmap mPodcastIcon;

        private ArrayList<RssCommon> mItems;

        public IconAdapter(Context context, int type, ArrayList<RssCommon> items) {
            mContext = context;

            // Reads the gallery item background from the first styled attribute.
            TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
            // Falls back to 0, meaning no background resource, when the attribute is unset.
            mGalleryItemBackground = a.getResourceId(0, 0);
            a.recycle();

            // Decoded once and shared as the fallback for every channel without a usable image.
            mPodcastIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.podcast);
            mItems = items;
        }

        public int getCount() {
            return mItems.size();
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        public long getItemId(int position) {
            return mItems.get(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Makes a ImageView for the image.
            RssChannel channel = (RssChannel) mItems.get(position);
            // A missing image path is looked up with RssUtils.getImageFilename and written back to
            // the channel, so later calls reuse it.
            if (channel.getImageFilename() == null || channel.getImageFilename().length() == 0) {
                String path = RssUtils.getImageFilename(16, channel);
                if (path != null && path.length() != 0) {
                    channel.setImageFilename(path);
                }
            }

            boolean hasError = true;
            Bitmap bitmap = null;
            if (channel.getImageFilename() != null && channel.getImageFilename().length() != 0) {
                hasError = true;
                try {
                    // Two-pass decode: the first pass reads only the dimensions, the second
                    // subsamples by the larger of width/50 and height/50. A 400 by 200 image gives
                    // max(8, 4) = 8 and decodes near 50 by 25; images under 50 pixels give 0,
                    // which BitmapFactory treats as 1.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(channel.getImageFilename(), options);
                    int scale = Math.max(options.outWidth / 50, options.outHeight / 50);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;

                    bitmap = BitmapFactory.decodeFile(channel.getImageFilename(), options);
                    // Controls the size of thumbnail.
                    if (bitmap == null || bitmap.getWidth() < 5 || bitmap.getHeight() < 5) {
                        hasError = true;
                        bitmap.recycle();
                        bitmap = null;
                    } else {
                        hasError = false;
                    }
                } catch (Exception e) {
                    hasError = true;
                }
            }

            if (hasError) {
                bitmap = mPodcastIcon;
            }

            ImageView imageView = new ImageView(mContext);
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Fixed 100 by 100 cell; CENTER_INSIDE scales larger images down to fit without
            // cropping.
            imageView.setLayoutParams(new Gallery.LayoutParams(100, 100));
            imageView.setBackgroundResource(mGalleryItemBackground);

            return imageView;
        }
    }

    private RssChannel mChannel;
    /**
     * Playlist the chosen items are added to, taken from the first element of the "entry" extra.
     */
    private RssChannel mTargetPlaylist;
    /**
     * Items already in the target playlist, used by getView to check and lock matching rows.
     */
    private ArrayList<RssNews> mTargetNews_list;

    private Gallery podcast_list;
    private ListView podcast_detail;
    private TextView podcast_name;
    private TextView playlist_name;
    private Button ok_button;
    private Button cancel_button;

    private int mType;

    private PodcastMultiAdapter mAdapter;

    /**
     * Channels shown in the gallery; mChannelIdIndex indexes into it and follows the gallery
     * position.
     */
    private ArrayList<RssCommon> mChannelList;

    /**
     * Checked item ids per channel id, filled as the user leaves each channel or presses OK, and
     * read by the OK button.
     */
    private Map<Integer, List<Integer>> mData;

    private int mChannelIdIndex = 0;

    /**
     * Reloads without a category filter.
     */
    private void loadData() {
        loadData(null);
    }

    /**
     * Rebuilds mChannel from the channel at mChannelIdIndex, loads its details and items with the
     * sort and unread settings for mType, then hands it to the adapter, which keeps only preloaded
     * items. Callers set mChannelIdIndex before calling.
     */
    private void loadData(String categoryId) {
        int id = mChannelList.get(mChannelIdIndex).getId();
        mChannel = new RssChannel();
        mChannel.setId(id);

        // Re-loads channel's detail.
        Service service = ServiceAgent.getInstance().takeService(mType);
        service.loadSingleChannelAction(mChannel);
        service.loadChannelItemsAction(mChannel, RegData.getInstance().getNewsSortType(mType), categoryId,
                RegData.getInstance().getNewsShowAllUnRead(mType), false);

        // Refreshes the podcast detail (list view).
        mAdapter.setChannel(mChannel);
        mAdapter.loadItems(mChannel);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreateWithLayoutResId(savedInstanceState, R.layout.playlist_selection);

        // Folder 0 is read through the service keyed 16 with that key's channel sort setting; its
        // channels fill the gallery list.
        RssFolder folderList = new RssFolder();
        folderList.setId(0);
        Service service2 = ServiceAgent.getInstance().takeService(16);
        int sortType = RegData.getInstance().getChannelSortType(16);
        service2.readChannelsAction(folderList, sortType, null, false);

        if (mChannelList == null) {
            mChannelList = new ArrayList<RssCommon>();
        }
        for (int i = 0; i < folderList.getChannelCount(); i++) {
            mChannelList.add(folderList.getChannelByIndex(i));
        }

        // mType selects the service used for channel and item lookups; "entry" supplies the target
        // playlist and "channel_list" its current items.
        Bundle bundle = getIntent().getExtras();
        mType = bundle.getInt("type");
        mTargetPlaylist = ((ArrayList<RssChannel>) bundle.getSerializable("entry"))
                .get(0);
        mTargetNews_list = (ArrayList<RssNews>) bundle.getSerializable("channel_list");

        // Created before the views so the list view gets its adapter here; items arrive in
        // loadData below.
        mAdapter = new PodcastMultiAdapter(this, mType, null, null);
        mData = new HashMap<Integer, List<Integer>>();

        podcast_list = (Gallery) findViewById(R.id.Playlist_list);
        podcast_list.setOnItemSelectedListener(new PlaylistSelectionListener());

        podcast_detail = (ListView) findViewById(R.id.Playlist_detail);
        podcast_detail.setAdapter(mAdapter);

        playlist_name = (TextView) findViewById(R.id.PL_PodName);
        podcast_name = (TextView) findViewById(R.id.Playlist_name);

        ok_button = (Button) findViewById(R.id.Add_button);
        ok_button.setOnClickListener(new OkButtonClickListener());
        cancel_button = (Button) findViewById(R.id.Cancel_button);
        cancel_button.setOnClickListener(new CancelButtonClickListener());

        // Both buttons share the configured icon bounds and full opacity.
        Rect rect = RegData.getInstance().getButtonIconSize(this);

        Drawable icon = getResources().getDrawable(R.drawable.ok);
        icon.setBounds(rect);
        icon.setAlpha(0xFF);
        ok_button.setCompoundDrawables(icon, null, null, null);

        icon = getResources().getDrawable(R.drawable.cancel);
        icon.setBounds(rect);
        icon.setAlpha(0xFF);
        cancel_button.setCompoundDrawables(icon, null, null, null);

        podcast_list.setUnselectedAlpha(100);
        // Generates and assigns default adapter.
        IconAdapter iconAdapter;
        // On a freshly created activity the gallery has no adapter yet, so the first branch runs.
        if (podcast_list.getAdapter() == null) {
            iconAdapter = new IconAdapter(this, mType, mChannelList);
            podcast_list.setAdapter(iconAdapter);
        } else {
            iconAdapter = (IconAdapter) podcast_list.getAdapter();
        }
        iconAdapter.notifyDataSetChanged();
        // Selecting index 0 matches mChannelIdIndex, so the selection listener skips its reload
        // and loadData is called directly below.
        podcast_list.setSelection(mChannelIdIndex);

        loadData();

        playlist_name.setText(bundle.getString("channel_title"));
        // Shows the first channel's title, matching the initial index 0.
        podcast_name.setText(mChannelList.get(0).getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item ids 0 and 1 are the values onOptionsItemSelected switches on.
        Rect rect = RegData.getInstance().getMenuIconSize(this);
        menu.add(0, 0, 0, R.string.IDS_SELECT_ALL).setIcon(
                BitmapUtils.bitmapScale2(getResources(), R.drawable.select_all, rect.width(), rect.height()));
        menu.add(0, 1, 1, R.string.IDS_SELECT_NONE).setIcon(
                BitmapUtils.bitmapScale2(getResources(), R.drawable.select_none, rect.width(), rect.height()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back cancels and returns the launching intent as the result data, bypassing the OK path
        // so nothing is added.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            setResult(RESULT_CANCELED, getIntent());
            finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids match those set in onCreateOptionsMenu; every item is still passed to the
        // superclass.
        switch (item.getItemId()) {
        case 0:
            mAdapter.selectAll();
            break;
        case 1:
            mAdapter.selectNone();
            break;
        }

        return super.onOptionsItemSelected(item);
    }
}
