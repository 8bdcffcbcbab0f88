/*
 * Backs a list view of AuthInfo records, showing each as a checkable channel title beside one
 * shared icon. When there are no records, a placeholder entry with id -1 is shown instead, drawn
 * with a simple layout and a "no data" string. load drops any placeholders and appends incoming
 * records, and remove adds a placeholder back once the list empties. m_recCount counts real
 * records, while getCount also counts the placeholder.
 */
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
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

import java.util.ArrayList;

public class AuthInfoAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private int m_recCount;
    private Context mContext;
    private ArrayList<AuthInfo> mItems;
    private Bitmap mIcon;

	public AuthInfoAdapter(Context context) {
		mContext = context;
        mItems = new ArrayList<AuthInfo>();
        mInflater = LayoutInflater.from(context);
        Rect rect = RegData.getInstance().getSmallListViewIconSize(mContext);
        // The icon is decoded and scaled to the small list-icon size once, and every row reuses
        // this bitmap.
        mIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(context.getResources(), R.drawable.authinfo), rect.width(), rect.height());
	}

    /**
     * An id of -1 marks the placeholder; getView and load both test for it.
     */
    private void addNoDataItem() {
        AuthInfo item = new AuthInfo();
        item.setId(-1);
        mItems.add(item);
    }

    public void clearChecked() {
        for(int i = 0; i < mItems.size(); i++) {
            mItems.get(i).setChecked(false);
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();
    }

    /**
     * Returns 0 while only the placeholder is listed, although getCount returns 1 then.
     */
    public int getRecCount() {
        return m_recCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AuthInfo item = mItems.get(position);
        View view;

        if(item.getId() != -1) {
            AuthInfoViewHolder holder;
            // Placeholder rows carry no tag, so a recycled placeholder view is inflated anew
            // rather than used as a record row.
            if(convertView == null || convertView.getTag() == null) {
                view = mInflater.inflate(R.layout.authinfo_list_item, null);
                holder = new AuthInfoViewHolder();
                holder.title = (CheckedTextView) view.findViewById(R.id.title);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (AuthInfoViewHolder) view.getTag();
            }
            holder.title.setText(item.getChannelTitle());
            holder.title.setChecked(item.getChecked());
            holder.icon.setImageBitmap(mIcon);
        }
        else {
            view = mInflater.inflate(R.layout.simple_list_item_1, null);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            title.setText(mContext.getString(R.string.IDS_AUTHINFO_NO_DATA));
            ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            icon.setImageBitmap(mIcon);
        }
        return view;
    }

	public void load(ArrayList<AuthInfo> items) {
		// Null or empty input resets the record count to 0 and appends a placeholder without
		// clearing the current items.
		if ((items == null) || (items.size() <= 0)) {
            m_recCount = 0;
            addNoDataItem();
			return;
		}

		// Walks backwards so a removal does not shift indices still to be visited.
		for(int i = mItems.size() - 1; i >= 0; i--) {
			if(mItems.get(i).getId() == -1) mItems.remove(i);
		}
		for(int i = 0; i < items.size(); i++) {
			mItems.add(items.get(i));
		}
		// For example, 2 records already held plus 3 loaded gives 5.
		m_recCount = mItems.size();
	}

    public void remove(int pos) {
        mItems.remove(pos);
        // The count is taken before any placeholder is added, so removing the last record gives 0.
        m_recCount = mItems.size();
        if(mItems.size() == 0) addNoDataItem();
    }

    /**
     * Flips the current checked state of the item at pos.
     */
    public void setCheckedByPosition(int pos) {
        AuthInfo item = mItems.get(pos);
        item.setChecked(!item.getChecked());
    }

    public void setCheckedByPosition(int pos, boolean isChecked) {
        AuthInfo item = mItems.get(pos);
        item.setChecked(isChecked);
    }

}
