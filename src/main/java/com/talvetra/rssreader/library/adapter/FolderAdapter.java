package com.talvetra.rssreader.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

import java.util.ArrayList;

/**
 * Checkable list of the folders (tags) of one data type, the folder-level twin of
 * ChannelListView.CheckableChannelAdapter. Mode 1 is single choice and mode 2 multi choice
 * (ListView.CHOICE_MODE_SINGLE / CHOICE_MODE_MULTIPLE). The check state lives on the RssFolder
 * items. getAdapterForSpinner shows the same items in a Spinner.
 */
public class FolderAdapter extends BaseAdapter {
	private int mMode;
	private ArrayList<RssFolder> mItems; // folder rows
	private LayoutInflater mInflater;
	private Context mContext;
	private Bitmap mIconTag;
	private int mRecCount;
	private boolean mEnabledAllChecked = true;
	private int mId;// folder picked in the spinner

	/**
	 * The two-argument form defaults to single choice.
	 */
	public FolderAdapter(Context context, int type) {
		this(context, type, ListView.CHOICE_MODE_SINGLE);
	}

	public FolderAdapter(Context context, int type, int mode) {
		mContext = context;
		mMode = mode;
		mItems = new ArrayList<RssFolder>();
		mInflater = LayoutInflater.from(mContext);
		Rect rectSmallListViewIconSize = RegData.getInstance().getSmallListViewIconSize(mContext);
		mIconTag = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.folder), rectSmallListViewIconSize.width(), rectSmallListViewIconSize.height());
	}

	/**
	 * The no-data placeholder is an RssFolder with id -1. It counts in getCount, but mRecCount
	 * stays 0.
	 */
	private void addNoDataItem() {
		RssFolder folder = new RssFolder();
		folder.setId(-1);
		mItems.add(folder);
		mRecCount = 0;
	}

	public void clear() {
		mItems.clear();
		addNoDataItem();
	}

	/**
	 * A new spinner adapter over the same rows, so a spinner position is also a position here.
	 */
	public SpinnerAdapter getAdapterForSpinner() {
		return new FolderSpinnerAdapter();
	}

	public int getCheckdCount() {
		int rc = 0;
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).getChecked())
				rc++;
		}
		return rc;
	}

	public boolean getChecked(int position) {
		return mItems.get(position).getChecked();
	}

	public ArrayList<RssFolder> getCheckedArrayList() {
		ArrayList<RssFolder> checkedArrayList = new ArrayList<RssFolder>();
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).getChecked())
				checkedArrayList.add(mItems.get(i));
		}
		return checkedArrayList;
	}

	public ArrayList<Integer> getCheckedIdArrayList() {
		ArrayList<Integer> checkedIdArrayList = new ArrayList<Integer>();
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).getChecked())
				checkedIdArrayList.add(mItems.get(i).getId());
		}
		return checkedIdArrayList;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * An out-of-range position returns null instead of throwing.
	 */
	@Override
	public Object getItem(int position) {
		Object item = null;
		try {
			item = mItems.get(position);
		} catch (Exception e) {

		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).getId();
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * Real rows: loaded folders plus inserted rows, without the placeholder.
	 */
	public int getRecCount() {
		return mRecCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RssFolder folder = mItems.get(position);
		View v;

		if (folder.getId() != -1) {
			FolderViewHolder list = null;

			// A view without a holder (the placeholder row) is not reused.
			if (convertView == null || convertView.getTag() == null) {
				if (mMode == ListView.CHOICE_MODE_SINGLE) {
					v = mInflater.inflate(R.layout.folder_list_item_single, null);
				} else {
					v = mInflater.inflate(R.layout.folder_list_item_multi, null);
				}
				list = new FolderViewHolder();
				list.icon = (ImageView) v.findViewById(R.id.icon);
				list.checkedTextView = (CheckedTextView) v.findViewById(R.id.title);
				v.setTag(list);
			} else {
				v = convertView;
				list = (FolderViewHolder) v.getTag();
			}
			list.common = folder;
			list.checkedTextView.setText(folder.getTitle());
			list.checkedTextView.setChecked(folder.getChecked());
			list.icon.setImageBitmap(mIconTag);
		} else {
			v = mInflater.inflate(R.layout.simple_list_item_1, null);
			TextView text = (TextView) v.findViewById(android.R.id.text1);
			text.setText(mContext.getString(R.string.IDS_TAG_NO_DATA));
			ImageView icon = (ImageView) v.findViewById(android.R.id.icon);
			icon.setImageBitmap(mIconTag);
		}

		return v;
	}

	/**
	 * Inserts a row; a negative position appends. The placeholder is dropped first. An
	 * out-of-range position throws inside the try, and the insert is silently skipped.
	 */
	public void insertItem(int position, int id, String title) {
		if (mItems.size() == 1 && mItems.get(0).getId() == -1)
			mItems.remove(0);

		try {
			RssFolder folder = new RssFolder();
			folder.setId(id);
			folder.setTitle(title);
			if (position >= 0)
				mItems.add(position, folder);
			else
				mItems.add(folder);
			mRecCount = mItems.size();
		} catch (Exception ex) {
		}
	}

	/**
	 * The rows are the sub-folders of root that have a title. With none, the placeholder is shown.
	 */
	public void load(RssFolder root) {
		mItems.clear();
		for (int i = 0; i < root.getFolderCount(); i++) {
			RssFolder folder = root.getFolderByIndex(i);
			if (folder.getTitle() != null && folder.getTitle().trim().length() != 0)
				mItems.add(folder);
		}
		mRecCount = mItems.size();
		if (mRecCount == 0) {
			addNoDataItem();
		}
	}

	/**
	 * mRecCount drops by one per removal. If the list empties, the placeholder comes back.
	 */
	public void remove(int position) {
		mRecCount--;
		mItems.remove(position);
		if (mItems.size() == 0)
			addNoDataItem();
	}

	/**
	 * A disabled select-all leaves every state unchanged and sends no refresh.
	 */
	public void setAllChecked(boolean isChecked) {
		if (this.mEnabledAllChecked) {
			for (int i = 0; i < mItems.size(); i++) {
				if (mItems.get(i).getId() != -1)
					mItems.get(i).setChecked(isChecked);
			}
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Changes the first row with this id and returns its position, or -1 when none matches.
	 */
	public int setCheckedById(int id, boolean isChecked) {
		int rc = -1;
		for (int i = 0; i < mItems.size(); i++) {
			RssFolder item = mItems.get(i);
			if (item.getId() == id) {
				item.setChecked(isChecked);
				rc = i;
				break;
			}
		}
		return rc;
	}

	/**
	 * Toggles the row. The caller must refresh the view.
	 */
	public void setCheckedByPosition(int position) {
		RssFolder item = mItems.get(position);
		item.setChecked(!item.getChecked());
	}

	public void setCheckedByPosition(int position, boolean isChecked) {
		mItems.get(position).setChecked(isChecked);
	}

	public void setEnabledAllChecked(boolean enabled) {
		this.mEnabledAllChecked = enabled;
	}

	/**
	 * Remembers the folder picked in the spinner; its drop-down row is shown checked.
	 */
	public void setId(int folderId) {
		mId = folderId;
	}

	/**
	 * Spinner view of the folder rows: the closed view shows the title, the drop-down checks the
	 * folder given to setId.
	 */
	class FolderSpinnerAdapter extends BaseAdapter {
		public int getCount() {
			return FolderAdapter.this.getCount();
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			CheckedTextView text = (CheckedTextView) v.findViewById(android.R.id.text1);
			text.setText(mItems.get(position).getTitle());
			text.setChecked(mItems.get(position).getId() == mId);
			return v;
		}

		public Object getItem(int position) {
			return FolderAdapter.this.getItem(position);
		}

		public long getItemId(int position) {
			return FolderAdapter.this.getItemId(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			((TextView) v.findViewById(android.R.id.text1)).setText(mItems.get(position).getTitle());
			return v;
		}
	}
}
