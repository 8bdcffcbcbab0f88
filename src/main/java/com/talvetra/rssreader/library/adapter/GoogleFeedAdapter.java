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
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.GoogleFeedObject;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

import java.util.ArrayList;

/**
 * Checklist of feed search results. The rows are the GoogleFeedObject items themselves, so a check
 * made here is read back from the search's list. Every change refreshes the list itself. The
 * "no result" row has id -1 and is never counted or checked.
 */
public class GoogleFeedAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<GoogleFeedObject> mItems;
	private Bitmap mIcon;

	/**
	 * Type 16 shows the podcast icon, any other type the rss icon.
	 */
	public GoogleFeedAdapter(Context context, int type) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mItems = new ArrayList<GoogleFeedObject>();
		Rect rect = RegData.getInstance().getSmallListViewIconSize(mContext);
		mIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(mContext.getResources(),
				type == RssType.RT_PODCAST ? R.drawable.channel_pod_icon : R.drawable.channel_rss_icon), rect.width(), rect.height());
	}

	private void select(boolean checked) {
		for (int i = 0; i < mItems.size(); i++) {
			GoogleFeedObject item = mItems.get(i);
			if (item.id != -1)
				item.checked = checked;
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces the rows with the single "no result" row.
	 */
	public void addEmptyItem() {
		GoogleFeedObject item = new GoogleFeedObject();
		item.id = -1;
		mItems = new ArrayList<GoogleFeedObject>();
		mItems.add(item);
		notifyDataSetChanged();
	}

	public int getCheckedCount() {
		int count = 0;
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).checked)
				count++;
		}
		return count;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return mItems.get(position).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GoogleFeedObject item = mItems.get(position);
		View v = convertView;

		if (item.id != -1) {
			FolderViewHolder holder;

			// The "no result" row has no tag and is not reused.
			if (convertView == null || convertView.getTag() == null) {
				v = mInflater.inflate(R.layout.folder_list_item_multi, null);
				holder = new FolderViewHolder();
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.checkedTextView = (CheckedTextView) v.findViewById(R.id.title);
				v.setTag(holder);
			} else {
				holder = (FolderViewHolder) convertView.getTag();
			}
			holder.checkedTextView.setText(item.title);
			holder.checkedTextView.setChecked(item.checked);
			holder.icon.setImageBitmap(mIcon);
		} else {
			v = mInflater.inflate(R.layout.simple_list_item_1, null);
			TextView text = (TextView) v.findViewById(android.R.id.text1);
			text.setText(mContext.getString(R.string.IDS_CHANNEL_NO_DATA));
			ImageView icon = (ImageView) v.findViewById(android.R.id.icon);
			icon.setImageBitmap(mIcon);
		}
		return v;
	}

	public void selectAll() {
		select(true);
	}

	public void selectNone() {
		select(false);
	}

	/**
	 * Toggles the row; the "no result" row stays unchecked.
	 */
	public void setCheckedInvert(int position) {
		GoogleFeedObject item = mItems.get(position);
		if (item.id != -1) {
			item.checked = !item.checked;
			notifyDataSetChanged();
		}
	}

	/**
	 * Shows the given objects. The list is copied, so clearing the search's list for a new search
	 * does not change the rows behind the adapter's back, but the objects are the same.
	 */
	public void setItems(ArrayList<GoogleFeedObject> items) {
		mItems = new ArrayList<GoogleFeedObject>(items);
		notifyDataSetChanged();
	}
}
