/*
 * Shows playlist news as rows with title and enclosure details, painting the row at currentItem
 * yellow and all others white. It wraps the list passed to the constructor instead of copying it.
 * Rows use the same font-size layouts as the news list, but a reused row is not rebuilt when the
 * font setting changes. The pod icon is decoded and scaled on each getView call.
 */
package com.talvetra.rssreader.library.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

public class PlaylistDataAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<RssNews> mItems = null;
	/**
	 * Position drawn yellow; setCurrentItem only stores it, so the change shows once the list is
	 * redrawn.
	 */
	private int currentItem = 0;
	private NewsViewHolder holder;	

	public PlaylistDataAdapter(Context context, ArrayList<RssNews> items) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mItems = items;
	}

	public int getCount() {return mItems.size();}

	/**
	 * No item object or row id is exposed; every row reports null and 0.
	 */
	public Object getItem(int position) {return null;}

	public long getItemId(int position) {return 0;}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		
		if (convertView == null) {
			// Font setting picks the layout: 0 largest, 1 larger, 3 smaller, any other value the
			// default.
			switch(RegData.getInstance().getListFontSize()) {
			case 0: v = mInflater.inflate(R.layout.channel_list_item_largest, null); break;
			case 1: v = mInflater.inflate(R.layout.channel_list_item_larger, null); break;
			case 3: v = mInflater.inflate(R.layout.channel_list_item_smaller, null); break;
			default: v = mInflater.inflate(R.layout.channel_list_item, null); break;
			}
			
			// Playlist rows show only icon, title and file info, so the other parts of the shared
			// layout are hidden once.
			v.findViewById(R.id.image).setVisibility(View.GONE);
			v.findViewById(R.id.favorites_icon).setVisibility(View.GONE);
			v.findViewById(R.id.attribute_icon).setVisibility(View.GONE);
			v.findViewById(R.id.attribute_text).setVisibility(View.GONE);
			v.findViewById(R.id.description).setVisibility(View.GONE);
			
			holder = new NewsViewHolder();
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.fileInfo = (TextView) v.findViewById(R.id.file_info);
			holder.fontSize = RegData.getInstance().getListFontSize();
			v.setTag(holder);
		} else {
			holder = (NewsViewHolder)convertView.getTag();
			v = convertView;
		}
		
  		// The icon is sized to RegData's large button icon size on every call.
  		Rect btnrt = RegData.getInstance().getLargeButtonIconSize(mContext);
		Bitmap b = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pod_item_03), btnrt.width(), btnrt.height());
		
		holder.icon.setImageBitmap(b);
		holder.title.setText(mItems.get(position).getTitle());
		
		// Example: type "audio/mpeg" with a positive length gives "audio/mpeg (size)", formatted
		// in MB by RssUtils.sizeFormat; with neither, the IDS_WITHOUT_FILE text is shown.
		String strFileInfo = "";
		if (mItems.get(position).getEnclosureType() != null && mItems.get(position).getEnclosureType().length() != 0)
			strFileInfo = String.format("%s ", mItems.get(position).getEnclosureType() );
		if (mItems.get(position).getEnclosureLength() > 0) {
			strFileInfo += String.format("(%s)", RssUtils.sizeFormat(mItems.get(position).getEnclosureLength(), Attribute.ID_FILESIZE_TYPE_MB));
		}

		if (strFileInfo.length() == 0) strFileInfo = mContext.getResources().getString(R.string.IDS_WITHOUT_FILE);
		
		holder.fileInfo.setText(strFileInfo);
		
		// Both colours are set on every bind so a recycled row does not keep the yellow highlight.
		if (currentItem == position) {
			holder.title.setTextColor(Color.YELLOW);
			holder.fileInfo.setTextColor(Color.YELLOW);
		} else {
			holder.title.setTextColor(Color.WHITE);
			holder.fileInfo.setTextColor(Color.WHITE);
		}
		
		return v;
	}

	public void setCurrentItem(int pos) {
		currentItem = pos;
	}

}
