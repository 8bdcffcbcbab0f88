/*
 * Lists every DisplayStyle as a row whose text background shows that style, with a radio button
 * marking the one selected position. The selected position is kept in the adapter; setSelectIndex
 * replaces it and redraws the rows. Item ids come from DisplayStyle by position, and getItem
 * always returns null.
 */
package com.talvetra.rssreader.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.type.DisplayStyle;

public class BgAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	/**
	 * A list position, compared against getView's position, not a style id.
	 */
	private int mSelectedIndex;
	private Context mContext;		

	public BgAdapter(Context context, int selectedIndex) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mSelectedIndex = selectedIndex;
	}
	
	@Override
	public int getCount() {
		return DisplayStyle.getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return DisplayStyle.getId(position);
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BgViewHolder holder;
		View view;
		
		if(convertView == null) {
			view = mInflater.inflate(R.layout.setting_bg_preference_item, null);
			holder = new BgViewHolder();
			view.setTag(holder);
			holder.text1 = (TextView)view.findViewById(R.id.text1);
			holder.radio1 = (RadioButton)view.findViewById(R.id.radio1);
		}
		else {
			view = convertView;
			holder = (BgViewHolder)view.getTag();
		}
		// Maps the position to a style id, then to that style's background resource.
		holder.text1.setBackgroundResource(DisplayStyle.getBackgroundResource(DisplayStyle.getId(position)));
		
		// Both branches set the radio so a recycled row never keeps a stale check.
		if (position == mSelectedIndex) {
			holder.radio1.setChecked(true);
		}
		else {
            holder.radio1.setChecked(false);
		}
		
		return view;
	}

	public void setSelectIndex(int selectedIndex) {
		mSelectedIndex = selectedIndex;
		// Redrawing clears the radio on the previously selected row and checks the new one.
		notifyDataSetChanged();
	}
	
	private class BgViewHolder {
		public TextView text1;
		public RadioButton radio1;
	}

}
