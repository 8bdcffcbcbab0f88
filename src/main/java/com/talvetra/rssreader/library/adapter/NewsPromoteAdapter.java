/*
 * Presents social-network targets as checkable rows, starting with a Twitter entry and a Plurk
 * entry, both checked. Each ExtCommLink pairs an AuthInfoType id with a title and a checked flag.
 * The setChecked and clearChecked methods change flags by position or id, and getCheckdCount and
 * getCheckedIdArrayList read them back. getView renders the title and checkmark through a
 * CheckedTextView and picks an icon from the id; none of the setters calls notifyDataSetChanged.
 */
package com.talvetra.rssreader.library.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.type.AuthInfoType;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

import java.util.ArrayList;

public class NewsPromoteAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<ExtCommLink> mItems;

	/**
	 * Cached in the row tag so a reused row skips findViewById.
	 */
	class NewsPromoteViewHolder {
		ExtCommLink extCommLink;
		CheckedTextView checkedTextView;
		ImageView icon;
	}
	
	/**
	 * A single target: its AuthInfoType id, display title and whether it is selected.
	 */
	class ExtCommLink {
		private int mId;
		private String mTitle;
		private boolean mChecked;
		
		public boolean getChecked() {
			return mChecked;
		}
		
		public int getId() {
			return mId;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		public void setChecked(boolean checked) {
			if (mChecked != checked)
				mChecked = checked;
		}
		
		public void setId(int id) {
			if (mId != id)
				mId = id;
		}
		
		public void setTitle(String title) {
			// A null current title is assigned directly, since calling equals on null would throw.
			if (mTitle == null) {
				mTitle = title;
			} else if (!(mTitle.equals(title))) {
				mTitle = title;
			}
		}
	}
	
	public NewsPromoteAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mItems = new ArrayList<ExtCommLink>();
		
	    ExtCommLink commLink = new ExtCommLink();
	    commLink.setId(AuthInfoType.AT_TWITTER);
	    commLink.setTitle(mContext.getString(R.string.IDS_TWITTER_PROMOTE));
	    commLink.setChecked(true);
		mItems.add(commLink);
		
		commLink = new ExtCommLink();
	    commLink.setId(AuthInfoType.AT_PLURK);
	    commLink.setTitle(mContext.getString(R.string.IDS_PLURK_PROMOTE));
	    commLink.setChecked(true);
		mItems.add(commLink);
	}

	public void clearChecked() {
		for(int i=0; i<mItems.size(); i++)
			mItems.get(i).setChecked(false);
	}

	public int getCheckdCount() {
		int count = 0;
		for(int i=0; i<mItems.size(); i++) {
			if(mItems.get(i).getChecked()) count++;
		}
		return count;
	}
	
	public ArrayList<Integer> getCheckedIdArrayList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        
        for(int i = 0; i < mItems.size(); i++ ) {
        	ExtCommLink link = mItems.get(i);
        	
        	if (link.getChecked())
        		list.add(link.getId());
        }
        
	    return list;
    }
	
	public int getCount() {
		return mItems.size();
	}

	/**
	 * Rows have no item object or row id; callers work through the id and position methods
	 * instead.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return -1;
	}
	
	/**
	 * Returns the id itself when present, else 0; e.g. getTypeById(AuthInfoType.AT_PLURK) returns
	 * AT_PLURK.
	 */
	public int getTypeById(int id) {
		int type = 0;
		for(int i=0; i<mItems.size(); i++) {
			ExtCommLink link = mItems.get(i);
			if (link.getId() == id) {
				type = link.getId();
				break;
			}
		}
		
		return type;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ExtCommLink link = mItems.get(position);
		View v = convertView;
		NewsPromoteViewHolder holder;
		
		// A reused view without a tag has no holder to read, so it is inflated afresh like a
		// missing one.
		if (convertView == null || (convertView != null && convertView.getTag() == null)) {
			v = mInflater.inflate(R.layout.folder_list_item_multi, null);
			holder = new NewsPromoteViewHolder();
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.checkedTextView = (CheckedTextView) v.findViewById(R.id.title);
			v.setTag(holder);
		} else {
			holder = (NewsPromoteViewHolder)convertView.getTag();
		}

		holder.extCommLink = link;
		holder.checkedTextView.setText(link.getTitle());
		holder.checkedTextView.setChecked(link.getChecked());
		
		int resid = 0;
		// The icon resource comes from the link id; an id outside these three cases leaves resid
		// at 0.
		switch (link.getId()) {
		case AuthInfoType.AT_TWITTER:
			resid = R.drawable.twitter;
			break;
		case AuthInfoType.AT_FACEBOOK:
			resid = R.drawable.facebook;
			break;
		case AuthInfoType.AT_PLURK:
			resid = R.drawable.plurk;
			break;
		}
		
		// The icon is decoded and scaled again on every bind.
		holder.icon.setImageBitmap(BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(mContext.getResources(), resid)));
		
		return v;
	}

	/**
	 * Returns the position of the changed link, or -1 when no link has this id.
	 */
	public int setCheckedById(int id, boolean checked) {
		int pos = -1;
		
		for(pos = 0; pos < mItems.size(); pos++) {
			ExtCommLink link = mItems.get(pos);
			if (link.getId() == id) {
				link.setChecked(checked);
				return pos;
			}
		}
		
		return -1;
	}
	
	/**
	 * Flips the current checked state of the link at pos.
	 */
	public void setCheckedByPosition(int pos) {
		ExtCommLink link = mItems.get(pos);
		
		link.setChecked(!link.getChecked());
	}

	public void setCheckedByPosition(int pos, boolean checked) {
		ExtCommLink link = mItems.get(pos);
		
		link.setChecked(checked);
	}
}
