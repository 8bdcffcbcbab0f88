/*
 * Supplies a list view with the bookmarks of the RssNews item given to load, one row per Bookmark
 * with a shared icon, a checkable title, a chapter label, a percentage and an optional
 * description. If no item is loaded, or the item has no bookmarks, the list gets a single
 * placeholder row with a no-bookmark message instead. Check state is kept on the Bookmark objects,
 * and getView reads it back from there. Of the methods that change data, clear and remove refresh
 * the list themselves; load and the check setters do not.
 */
package com.talvetra.rssreader.library.ebook.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;
import com.talvetra.rssreader.library.ebook.epub.model.epubNavPoint;
import com.talvetra.rssreader.library.ebook.model.Bookmark;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

public class BookmarkAdapter extends BaseAdapter {

	class BookmarkViewHolder {
		public ImageView icon;
		public CheckedTextView title;
		public TextView chapter;
		public TextView position;
		public TextView desc;
	};

	private Context mContext;
	private Bitmap mIcon;
	private RssNews mNews = null;
	private LayoutInflater mInflater;

	public BookmarkAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// The bookmark drawable is decoded once and scaled to the large list icon size, and every
		// row reuses this one mIcon bitmap.
		Rect r = RegData.getInstance().getLargeListViewIconSize(mContext);
		Bitmap ico = BitmapFactory.decodeResource(context.getApplicationContext().getResources(), R.drawable.bookmark);
		mIcon = BitmapUtils.bitmapScale1(ico, r.width(), r.height());
	}

	public void clear() {
		mNews.getBookmark().clear();
		this.notifyDataSetChanged();		
	}
	
	/**
	 * Returns 1, not 0, when there is nothing to show, so the list still draws the placeholder
	 * row; with 3 bookmarks it returns 3.
	 */
	public int getCount() {
		if (mNews == null || mNews.getBookmark().count() == 0)
			return 1;
		else 
			return mNews.getBookmark().count();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// -1 marks the placeholder row, which has no Bookmark behind it.
		if (mNews == null || mNews.getBookmark().count() == 0) {
			return -1;
		} else
			return mNews.getBookmark().get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View v = convertView;
		BookmarkViewHolder holder;
		
		// A new row stores its child views in a holder kept as its tag, so a recycled convertView
		// gives the holder back without looking the views up again.
		if (convertView == null) { 
			v = mInflater.inflate(R.layout.bookmark_list_item, null);
			holder = new BookmarkViewHolder();

			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.title = (CheckedTextView) v.findViewById(R.id.title);
			holder.chapter = (TextView) v.findViewById(R.id.chapter);
			holder.position = (TextView) v.findViewById(R.id.position);
			holder.desc = (TextView) v.findViewById(R.id.desc);

			holder.chapter.setTextColor(Color.LTGRAY);
			holder.position.setTextColor(Color.LTGRAY);

			v.setTag(holder);		    	
		}
		else {
			holder = (BookmarkViewHolder) convertView.getTag();
		}			

		holder.icon.setImageBitmap(mIcon);

		if (mNews != null && mNews.getBookmark().count() != 0) {
			Bookmark m = mNews.getBookmark().get(position);

			holder.title.setChecked(m.getChecked());
			holder.title.setText(m.getTitle());
			holder.title.setVisibility(View.VISIBLE);

			// For EPUB books the bookmark's chapter number indexes the navigation map of the
			// parsed epubData, and that entry's label becomes the chapter text.
			if (mNews.getFileType().equals(FileType.FT_EPUB)) {
				epubNavPoint np = ((epubData) mNews.getEbookData()).topic.navMap.get(m.getChapter());
				holder.chapter.setText(np.labelText);
				
			}
			else if (mNews.getFileType().equals(FileType.FT_PDB)) {
					
			}
			
			holder.chapter.setVisibility(View.VISIBLE);

			// The percentage is shown as a whole number with a percent sign, e.g. 42 becomes
			// "42%".
			holder.position.setText(String.format("%d%%", m.getPercentage()));
			holder.position.setVisibility(View.VISIBLE);

			String text = m.getDesc();
			if ((text == null) || (text.length() == 0)) {
				holder.desc.setVisibility(View.GONE);
			}
			else {
				// The colour is set again because a recycled view may come from the placeholder
				// row, which paints desc white.
				holder.desc.setTextColor(Color.LTGRAY);
				holder.desc.setText(m.getDesc());
				holder.desc.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Placeholder row: only desc stays visible and holds the no-bookmark string.
			holder.title.setVisibility(View.GONE);
			holder.chapter.setVisibility(View.GONE);
			holder.position.setVisibility(View.GONE);

			holder.desc.setTextColor(Color.WHITE);
			holder.desc.setText(R.string.IDS_EBOOK_NO_BOOKMARK);
			holder.desc.setVisibility(View.VISIBLE);

		}				

		return v;
	}

	public void load(RssNews news) {
		mNews = news;
	}
	
	public void remove(int position) {
		if (mNews.getBookmark().remove(position))
			this.notifyDataSetChanged();
	}

	/**
	 * Only the flags change and no notifyDataSetChanged is sent, so visible rows show the new
	 * check marks only when the list next redraws them.
	 */
	public void setAllChecked(boolean checked) {
		if (mNews.getBookmark().count() > 0) {
			Bookmark m;
			for (int i = 0; i < mNews.getBookmark().count(); i++) {
				m = mNews.getBookmark().get(i);
				m.setChecked(checked);
			}
		}
	}

	/**
	 * Always checks the bookmark; the two-argument overload below can also uncheck it.
	 */
	public void setCheckedByPosition(int position) {
		Bookmark b = mNews.getBookmark().get(position);
		if (b != null) {
			b.setChecked(true);
		}
	}

	public void setCheckedByPosition(int position, boolean checked) {
		Bookmark b = mNews.getBookmark().get(position);
		if (b != null) {
			b.setChecked(checked);
		}
	}

}
