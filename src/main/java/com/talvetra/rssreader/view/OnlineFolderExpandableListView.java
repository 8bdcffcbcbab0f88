/*
 * Shows online folders in a two-level expandable list, grouped under their name, and lets the user
 * pick a single one. load wraps each OnlineFolder in an OnlineFolderExt that carries a selection
 * flag, groups the wrappers into a map keyed by name, hands that map to the adapter and expands
 * the first group. The adapter works out every group and child position from that map and keeps
 * one selected wrapper, whose flag sets the check mark on its row. A child click moves the
 * selection and makes the adapter redraw.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.online.data.OnlineFolder;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnlineFolderExpandableListView extends ExpandableListView implements
		ExpandableListView.OnChildClickListener {

	/**
	 * Created in each constructor before setAdapter, so it is non-null for every public method.
	 */
	MyAdapter mAdapter;

	/**
	 * Adds a selection flag to a folder; the adapter reads the flag to set the check state of a
	 * child row.
	 */
	private class OnlineFolderExt extends OnlineFolder {
		private boolean mIsSelected = false;

		/**
		 * Assigns the source folder's id, title and name to this wrapper and resets the flag, so a
		 * newly loaded folder starts unchecked.
		 */
		public void clone(OnlineFolder folder) {

			mId = folder.getId();
			mTitle = folder.getTitle();
			mName = folder.getName();
			mIsSelected = false;
		}

		public boolean isSelected() {
			return mIsSelected;
		}

		public void setSelected(boolean selected) {

			mIsSelected = selected;
		}

	}

	private class MyAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;
		/**
		 * Maps a group name to the folders with that name; it is null until setFolders, and every
		 * query treats null as no groups or children.
		 */
		private Map<String, List<OnlineFolderExt>> mFolderMap = null;
		private Bitmap mFolderIcon;
		private Bitmap mChannelIcon = null;
		/**
		 * The one wrapper whose flag is true; setSelectedFolder keeps this rule by clearing the
		 * old flag before setting the new one.
		 */
		private OnlineFolderExt selected = null;

		public MyAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);

			// getResources is the enclosing view's, so the folder icon is decoded once per adapter
			// and reused for every group row.
			Resources res = getResources();
			mFolderIcon = BitmapUtils
					.bitmapScale1(BitmapFactory.decodeResource(res,
							R.drawable.folder));
		}

		/**
		 * Resolves the group name from its position, then indexes that name's list; returns null
		 * when no map is loaded or the name has no list.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			Object child = null;

			if (mFolderMap != null) {
				String name = getGroup(groupPosition).toString();
				List<OnlineFolderExt> folderList = mFolderMap.get(name);
				if (folderList != null) {
					child = folderList.get(childPosition);
				}
			}
			return child;
		}

		public long getChildId(int groupPosition, int childPosition) {

			long ret = 0;
			if (mFolderMap != null) {
				String name = getGroup(groupPosition).toString();
				List<OnlineFolderExt> folderList = mFolderMap.get(name);
				if (folderList != null) {
					// Converts the folder's id to a long with Long.valueOf, so child ids follow
					// the folders rather than their positions.
					ret = Long.valueOf(folderList.get(childPosition).getId());
				}
			}
			return ret;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View ret = null;

			OnlineFolderExt folder = (OnlineFolderExt) getChild(groupPosition,
					childPosition);
			// Reuses convertView and its ViewHolder when one is given, and inflates and tags a new
			// child row only when none is given.
			if (folder != null) {
				ViewHolder holder;
				if (convertView == null) {
					ret = mInflater.inflate(
							R.layout.online_folder_expandable_item_child, null);
					holder = new ViewHolder();
					holder.icon = (ImageView) ret.findViewById(R.id.icon);
					holder.title = (CheckedTextView) ret
							.findViewById(R.id.title);
					ret.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					ret = convertView;
				}
				if (mChannelIcon != null) {
					holder.icon.setImageBitmap(mChannelIcon);
				}
				// Title and check mark are set on every bind, because a reused row may still show
				// another folder's state.
				holder.title.setText(folder.getTitle());
				((CheckedTextView) holder.title).setChecked(folder
						.isSelected());
			}
			return ret;
		}

		public int getChildrenCount(int groupPosition) {
			int count = 0;
			if (mFolderMap != null) {
				String name = getGroup(groupPosition).toString();
				List<OnlineFolderExt> folderList = mFolderMap.get(name);
				if (folderList != null) {
					count = folderList.size();
				}
			}
			return count;
		}

		public Object getGroup(int groupPosition) {
			Object obj = null;
			if (mFolderMap == null) {
				return null;
			}
			// Group positions follow the map's key iteration order; for the HashMap built by load
			// that order is unspecified but stays fixed while the map is unchanged, so
			// getGroupCount, getGroup and getChild agree.
			Set<String> keySet = mFolderMap.keySet();
			if (keySet != null) {
				obj = keySet.toArray()[groupPosition];
			}
			return obj;
		}

		public int getGroupCount() {
			if (mFolderMap == null) {
				return 0;
			}
			Set<String> keySet = mFolderMap.keySet();
			return (keySet == null ? 0 : keySet.size());
		}

		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View ret = null;

			String groupName = getGroup(groupPosition).toString();
			if (groupName != null) {
				ViewHolder holder;
				if (convertView == null) {
					ret = mInflater.inflate(
							R.layout.online_folder_expandable_item_group, null);

					holder = new ViewHolder();
					holder.icon = (ImageView) ret.findViewById(R.id.icon);
					holder.title = (TextView) ret.findViewById(R.id.title);
					ret.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					ret = convertView;
				}
				holder.icon.setImageBitmap(mFolderIcon);
				holder.title.setText(groupName);
			}
			return ret;
		}

		public OnlineFolderExt getSelectedFolder() {

			return selected;
		}

		public boolean hasStableIds() {

			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

		/**
		 * folderMap must not be null, since isEmpty is called on it. When it has a group, the
		 * first child of group 0 is selected; load only creates a list when it adds a folder to
		 * it, so that child exists.
		 */
		public void setFolders(Map<String, List<OnlineFolderExt>> folderMap) {

			mFolderMap = folderMap;
			if (!folderMap.isEmpty()) {
				setSelectedFolder((OnlineFolderExt) getChild(0, 0));
			}
		}

		/**
		 * fd must not be null, as its flag is set directly; passing the wrapper that is already
		 * selected leaves it selected.
		 */
		public void setSelectedFolder(OnlineFolderExt fd) {

			if (selected != null) {
				selected.setSelected(false);
			}

			fd.setSelected(true);
			selected = fd;

		}

	}

	/**
	 * Used by both group and child rows; a child row stores a CheckedTextView in title.
	 */
	private class ViewHolder {
		private TextView title;
		private ImageView icon;

	}

	public OnlineFolderExpandableListView(Context context) {

		super(context);

		mAdapter = new MyAdapter(context);
		setAdapter(mAdapter);

		setOnChildClickListener(this);
	}

	public OnlineFolderExpandableListView(Context context, AttributeSet attrs) {

		super(context, attrs);

		mAdapter = new MyAdapter(context);
		setAdapter(mAdapter);

		setOnChildClickListener(this);
	}

	public OnlineFolder getSelectedFolder() {

		return mAdapter.getSelectedFolder();
	}

	/**
	 * Groups folders by getName and keeps input order within each group: A and C named News and B
	 * named Tech give News with A then C, and Tech with B. Each entry is a new wrapper, so earlier
	 * flags are not carried over.
	 */
	public void load(List<OnlineFolder> folders) {

		Map<String, List<OnlineFolderExt>> folderMap = new HashMap<String, List<OnlineFolderExt>>();
		for (OnlineFolder folder : folders) {
			String name = folder.getName();
			if (!folderMap.containsKey(name)) {
				folderMap.put(name, new ArrayList<OnlineFolderExt>());
			}
			List<OnlineFolderExt> fdList = folderMap.get(name);
			OnlineFolderExt fd = new OnlineFolderExt();
			fd.clone(folder);
			fdList.add(fd);

		}

		// setFolders selects the first child of group 0, and expanding that group shows the
		// checked row.
		mAdapter.setFolders(folderMap);

		if (!folderMap.isEmpty()) {
			expandGroup(0);
		}

	}

	/**
	 * Moves the selection to the clicked wrapper when it differs, then notifies the adapter so the
	 * old and new rows redraw their check marks. Returns true to mark the click handled, or false
	 * when the position gives no folder.
	 */
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		boolean ret = false;

		OnlineFolderExt folder = (OnlineFolderExt) mAdapter.getChild(
				groupPosition, childPosition);
		if (folder != null) {
			if (mAdapter.getSelectedFolder() != folder) {
				mAdapter.setSelectedFolder(folder);
			}
			mAdapter.notifyDataSetChanged();
			ret = true;
		}

		return ret;
	}
}
