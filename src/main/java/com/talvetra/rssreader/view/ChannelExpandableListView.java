/*
 * Expandable list of check boxes in which each group is a sub-folder of a loaded root folder and
 * each child is one of that sub-folder's channels. load() hands the root to the inner adapter,
 * which builds rows from it and decodes a channel icon chosen by type; the view and the adapter
 * hold the same root reference. Ticking a channel updates its folder's checked flag, ticking a
 * folder sets all of its channels, and each change redraws the list and reports to an optional
 * listener. The counting methods and selectAll/selectNone read and write the checked flags on the
 * model objects themselves.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

public class ChannelExpandableListView extends ExpandableListView {

    /**
     * Same root as the adapter's, kept here for the counting methods; null until load().
     */
    private RssFolder mFolder;

    private ChannelExpandableListViewAdapter mAdapter;

    public ChannelExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAdapter = new ChannelExpandableListViewAdapter(context);

        setAdapter(mAdapter);
        setLongClickable(false);
    }

    /**
     * Counts checked channels inside the root's sub-folders only; channels held directly by the
     * root are not counted. E.g. sub-folders with 2 of 3 and 1 of 4 channels checked give 3.
     */
    public int getChannelCheckedCount() {

        int count = 0;

        if (mFolder != null) {
            for (int i = 0; i < mFolder.getFolderCount(); ++i) {
                RssFolder folderItem = mFolder.getFolderByIndex(i);
                for (int j = 0; j < folderItem.getChannelCount(); ++j) {
                    RssChannel channel = folderItem.getChannelByIndex(j);
                    if (channel.getChecked())
                        ++count;
                }
            }
        }

        return count;
    }

    /**
     * Total channels across the sub-folders, on the same scope as getChannelCheckedCount, so
     * sub-folders of 3 and 4 channels give 7.
     */
    public int getChannelTotalCount() {

        int count = 0;

        if (mFolder != null) {
            for (int i = 0; i < mFolder.getFolderCount(); ++i) {
                RssFolder folderItem = mFolder.getFolderByIndex(i);
                count += folderItem.getChannelCount();
            }
        }

        return count;
    }

    /**
     * Counts sub-folders whose own checked flag is set; the flag is not recomputed from the
     * channels here.
     */
    public int getFolderCheckedCount() {

        int count = 0;

        if (mFolder != null) {
            for (int i = 0; i < mFolder.getFolderCount(); ++i) {
                RssFolder item = mFolder.getFolderByIndex(i);
                if (item.getChecked())
                    ++count;
            }
        }

        return count;
    }

    /**
     * Until this is called, all counts return 0. The adapter also reloads the channel icon for the
     * type before the redraw.
     */
    public void load(RssFolder folder, int type) {

        this.mFolder = folder;

        mAdapter.load(folder, type);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws rows after checked flags were changed elsewhere, without reloading the icon.
     */
    public void reload() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * selectAll and selectNone also set the root's direct channels, which the counting methods
     * ignore.
     */
    public void selectAll() {

        mAdapter.selectAll();
        mAdapter.notifyDataSetChanged();
    }

    public void selectNone() {

        mAdapter.selectNone();
        mAdapter.notifyDataSetChanged();
    }

    public void setOnChannelClickListener(OnChannelClickListener onChannelClickListener) {
        mAdapter.setOnChannelClickListener(onChannelClickListener);
    }

    public void setOnFolderClickedListener(OnFolderClickListener onFolderClickListener) {
        mAdapter.setOnFolderClickedListener(onFolderClickListener);
    }

    /**
     * Binds the root's sub-folders as groups and their channels as children; the check boxes
     * mirror and toggle the model's checked flags.
     */
    public class ChannelExpandableListViewAdapter extends BaseExpandableListAdapter {
        /**
         * The channel icon is rebuilt on each load(), while the folder icon is decoded once for
         * the adapter's lifetime.
         */
        private Bitmap mChannelIcon;
        private Bitmap mFolderIcon;

        private LayoutInflater mInflater;
        private RssFolder mFolder = null;
        private Context mContext;

        private OnFolderClickListener onFolderClickListener = null;
        private OnChannelClickListener onChannelClickListener = null;

        /**
         * Holds a row's widgets; channel is set only for child rows, while group rows keep their
         * folder in the check box tag instead.
         */
        private class ViewHolder {
            private TextView title;
            private CheckBox checked;
            private ImageView icon;
            private RssChannel channel;
        }

        public ChannelExpandableListViewAdapter(Context context) {

            mChannelIcon = null;
            mFolderIcon = null;
            mContext = context;

            mInflater = LayoutInflater.from(context);

            // The folder icon is decoded once here. The channel icon waits for load() because it
            // depends on the type.
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.folder);
            mFolderIcon = BitmapUtils.bitmapScale1(bitmap);
        }

        /**
         * Builds a listener for a child row or its check box; both carry the ViewHolder as tag, so
         * a tap on either reads the channel last bound to that recycled row.
         */
        private View.OnClickListener OnChildClick() {
            return new View.OnClickListener() {

                public void onClick(View v) {

                    ViewHolder holder = (ViewHolder) v.getTag();
                    // The new state is the opposite of the model flag, not read from the check
                    // box, so tapping the row and tapping the box toggle the same way.
                    boolean selected = !holder.channel.getChecked();

                    holder.channel.setChecked(selected);
                    RssChannel channel = holder.channel;

                    // The cast requires the channel's parent to be an RssFolder.
                    RssFolder parent = (RssFolder) channel.getParent();

                    // The folder is checked only when all of its channels are checked
                    int count = 0;
                    for (int i = 0; i < parent.getChannelCount(); ++i) {
                        RssChannel item = parent.getChannelByIndex(i);
                        if (item.getChecked()) {
                            ++count;
                        }
                    }

                    // E.g. a folder with 3 channels, 2 of them checked: ticking the third makes
                    // the count 3, equal to 3, and checks the folder; unticking any one then gives
                    // 2 and clears it.
                    if (parent.getChannelCount() == count) {
                        parent.setChecked(true);
                    } else {
                        parent.setChecked(false);
                    }

                    // Redraws so the group row shows the folder's new flag along with the child.
                    ChannelExpandableListViewAdapter.this.notifyDataSetChanged();

                    if (onChannelClickListener != null) {
                        // The listener gets the channel and its new state after the model and the
                        // view are updated.
                        onChannelClickListener.onClick(channel, selected);
                    }
                }
            };
        }

        /**
         * Toggles the folder taken from the check box tag and copies the new state to each of its
         * channels, e.g. unticking a folder with 4 checked channels clears all 4.
         */
        private View.OnClickListener OnGroupClick() {
            return new View.OnClickListener() {

                public void onClick(View v) {

                    RssFolder folder = (RssFolder) v.getTag();
                    boolean selected = !folder.getChecked();

                    folder.setChecked(selected);

                    for (int i = 0; i < folder.getChannelCount(); ++i) {
                        RssChannel channelItem = folder.getChannelByIndex(i);
                        channelItem.setChecked(selected);
                    }

                    notifyDataSetChanged();

                    if (onFolderClickListener != null) {
                        onFolderClickListener.onClick(folder, selected);
                    }
                }
            };
        }

        /**
         * Sets the root's own channels, every sub-folder and every channel in them to the given
         * state; with no folder loaded it does nothing. The rows redraw only through the caller's
         * notifyDataSetChanged.
         */
        private void select(boolean selected) {

            if (mFolder != null) {
                for (int i = 0; i < mFolder.getChannelCount(); ++i) {
                    RssChannel channelItem = mFolder.getChannelByIndex(i);
                    channelItem.setChecked(selected);
                }

                for (int i = 0; i < mFolder.getFolderCount(); ++i) {
                    RssFolder folderItem = mFolder.getFolderByIndex(i);

                    folderItem.setChecked(selected);

                    for (int j = 0; j < folderItem.getChannelCount(); ++j) {
                        RssChannel channelItem = folderItem.getChannelByIndex(j);
                        channelItem.setChecked(selected);
                    }
                }
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.widget.ExpandableListAdapter#getChild(int, int)
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {

            // Null when no root is loaded or the group is missing; otherwise whatever
            // getChannelByIndex returns for the child index.
            RssChannel result = null;

            if (mFolder != null) {

                RssFolder folder = mFolder.getFolderByIndex(groupPosition);
                if (folder != null) {
                    result = folder.getChannelByIndex(childPosition);
                }
            }

            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.widget.ExpandableListAdapter#getChildId(int, int)
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Channel id, or 0 when the root, group or channel is missing; with hasStableIds true,
            // these ids must stay tied to the same items.
            long result = 0l;

            if (mFolder != null) {

                RssFolder folder = mFolder.getFolderByIndex(groupPosition);

                if (folder != null) {

                    RssChannel channel = folder.getChannelByIndex(childPosition);

                    if (channel != null) {
                        result = channel.getId();
                    }
                }
            }

            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#getChildView(int,
         * int, boolean, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {

            // Relies on the list asking only for positions counted by getGroupCount and
            // getChildrenCount, both 0 while no folder is loaded.
            RssFolder folder = mFolder.getFolderByIndex(groupPosition);
            if (folder == null) {
                return null;
            }

            RssChannel channel = folder.getChannelByIndex(childPosition);
            if (channel == null) {
                return null;
            }

            ViewHolder holder = null;

            // A new row gets its holder and listeners once; a recycled row reuses them, and only
            // the data bound below changes.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.channel_expandable_item_child, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.checked = (CheckBox) convertView.findViewById(R.id.checkBox);
                holder.checked.setTag(holder);
                holder.checked.setOnClickListener(OnChildClick());

                convertView.setTag(holder);
                convertView.setOnClickListener(OnChildClick());

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The icon is unset only before the first load(), since load() always decodes one.
            if (mChannelIcon != null) {
                holder.icon.setImageBitmap(mChannelIcon);
            }

            // Rebinding the channel on every call keeps the click handlers pointing at the channel
            // the row currently shows.
            holder.channel = channel;
            holder.title.setText(channel.getTitle());
            holder.checked.setChecked(channel.getChecked());

            return convertView;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#getChildrenCount
         * (int)
         */
        @Override
        public int getChildrenCount(int groupPosition) {

            int result = 0;

            if (mFolder != null) {

                RssFolder folder = mFolder.getFolderByIndex(groupPosition);

                if (folder != null) {
                    result = folder.getChannelCount();
                }
            }

            return result;
        }

        public RssFolder getFolder() {
            return mFolder;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#getGroup(int)
         */
        @Override
        public Object getGroup(int groupPosition) {
            return mFolder == null ? null : mFolder.getFolderByIndex(groupPosition);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#getGroupCount()
         */
        @Override
        public int getGroupCount() {
            return mFolder == null ? 0 : mFolder.getFolderCount();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.widget.ExpandableListAdapter#getGroupId(int)
         */
        @Override
        public long getGroupId(int groupPosition) {

            long result = 0l;

            if (mFolder != null) {

                RssFolder folder = mFolder.getFolderByIndex(groupPosition);

                if (folder != null) {
                    result = folder.getId();
                }
            }

            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#getGroupView(int,
         * boolean, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            RssFolder folder = mFolder.getFolderByIndex(groupPosition);
            if (folder == null) {
                return null;
            }

            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.channel_expandable_item_group, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.checked = (CheckBox) convertView.findViewById(R.id.checkBox);
                // Only the group's check box gets this listener; taps elsewhere on the row are
                // left to ExpandableListView's own group handling, such as expanding.
                holder.checked.setOnClickListener(OnGroupClick());

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.icon.setImageBitmap(mFolderIcon);
            holder.title.setText(folder.getTitle());
            holder.checked.setChecked(folder.getChecked());
            // Set on every bind, because a recycled group row may now show a different folder and
            // OnGroupClick reads the folder from this tag.
            holder.checked.setTag(folder);

            return convertView;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#hasStableIds()
         */
        @Override
        public boolean hasStableIds() {
            // The ids come from the folder and channel ids returned by getGroupId and getChildId.
            return true;
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.widget.ExpandableListAdapter#isChildSelectable
         * (int, int)
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * @param folder
         * @param type 16 selects the podcast channel icon, anything else the RSS one
         */
        public void load(RssFolder folder, int type) {

            this.mFolder = folder;

            int resId = 0;
            if (type == 16) {
                resId = R.drawable.channel_pod_icon;
            } else {
                resId = R.drawable.channel_rss_icon;
            }

            // The previous icon is recycled before the one for the new type is decoded; the outer
            // load() then redraws so the rows pick up the new bitmap.
            if (mChannelIcon != null) {
                mChannelIcon.recycle();
                mChannelIcon = null;
            }

            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
            mChannelIcon = BitmapUtils.bitmapScale1(bitmap);
        }

        public void selectAll() {
            select(true);
        }

        public void selectNone() {
            select(false);
        }

        public void setOnChannelClickListener(OnChannelClickListener onChannelClickListener) {
            this.onChannelClickListener = onChannelClickListener;
        }

        public void setOnFolderClickedListener(OnFolderClickListener onFolderClickListener) {
            this.onFolderClickListener = onFolderClickListener;
        }

    }

    public interface OnChannelClickListener {
        public void onClick(RssChannel channel, boolean checked);
    }

    public interface OnFolderClickListener {
        public void onClick(RssFolder folder, boolean checked);
    }
}
