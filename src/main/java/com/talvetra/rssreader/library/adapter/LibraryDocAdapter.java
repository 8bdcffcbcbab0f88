/*
 * Backs a list of library documents, each row showing a file-type icon, title, type, date and
 * favourite marker. Rows come from a database cursor (load), a folder's first channel, or a
 * prepared list (setItem, which accepts what loadEx returns). When the list would be empty, it
 * holds a "no data" or "loading" placeholder instead. getView reuses rows through a
 * LibraryDocViewHolder stored in the view tag, and the holder field hands a freshly built holder
 * from createConvertView back to getView. update, remove and removeById edit rows in place.
 */
package com.talvetra.rssreader.library.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.LibraryDoc;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.DisplayStyle;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

public class LibraryDocAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<RssNews> mItems;
	private Bitmap mHtmlIcon;
	private Bitmap mDocIcon;
	private Bitmap mXlsIcon;
	private Bitmap mPptIcon;
	private Bitmap mPdfIcon;
	private Bitmap mTxtIcon;
	private Bitmap mRtfIcon;
	private Bitmap mPdbIcon;
	private Bitmap mEpubIcon;
	private Bitmap mDefaultIcon;
	/**
	 * Row count recorded after each load or edit; the placeholder added by clear and by the
	 * empty-list paths is not included.
	 */
	private int mRecCount;

	/**
	 * Set by createConvertView or from the view tag in getView, then used straight away for
	 * binding, so it only refers to the row currently being bound.
	 */
	private LibraryDocViewHolder holder;

	/**
	 * Each file-type icon is decoded once here and scaled to the small list icon size from
	 * RegData, so all rows share these bitmaps.
	 */
	public LibraryDocAdapter(Context c) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		mItems = new ArrayList<RssNews>();

		Rect rect = RegData.getInstance().getSmallListViewIconSize(
				mContext.getApplicationContext());

		mHtmlIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.lib_item_html),
				rect.width(), rect.height());
		mDocIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.lib_item_doc),
				rect.width(), rect.height());
		mXlsIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.lib_item_xls),
				rect.width(), rect.height());
		mPptIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.lib_item_ppt),
				rect.width(), rect.height());
		mPdfIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.lib_item_pdf),
				rect.width(), rect.height());
		mTxtIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.lib_item_txt),
				rect.width(), rect.height());
		mRtfIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.lib_item_rtf),
				rect.width(), rect.height());
		mPdbIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.lib_item_pdb),
				rect.width(), rect.height());
		mEpubIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.lib_item_epub),
				rect.width(), rect.height());
		mDefaultIcon = BitmapUtils.bitmapScale1(BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.lib_item_default),
				rect.width(), rect.height());
	}

	private void addNoDataItem() {
		LibraryDoc libraryDoc = new LibraryDoc();
		// id -1 marks the "no data" placeholder item
		libraryDoc.setId(-1);
		mItems.add(libraryDoc);
	}

	private View createConvertView() {
		View convertView;

		// The list font setting picks the row layout: 3 gives the smaller layout, 1 larger, 0
		// largest, and any other value the default.
		switch (RegData.getInstance().getListFontSize()) {
		case 3:
			convertView = mInflater.inflate(
					R.layout.library_doc_list_item_smaller, null);
			break;
		case 1:
			convertView = mInflater.inflate(
					R.layout.library_doc_list_item_larger, null);
			break;
		case 0:
			convertView = mInflater.inflate(
					R.layout.library_doc_list_item_largest, null);
			break;
		default:
			convertView = mInflater
					.inflate(R.layout.library_doc_list_item, null);
			break;
		}

		holder = new LibraryDocViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.type = (TextView) convertView.findViewById(R.id.type);
		holder.desc = (TextView) convertView.findViewById(R.id.description);

		holder.title.setEllipsize(TextUtils.TruncateAt.END);

		// Records the font size the row was built for, so getView can detect a later change and
		// inflate a fresh row.
		holder.fontSize = RegData.getInstance().getListFontSize();

		holder.favoritesIcon = (ImageView) convertView
				.findViewById(R.id.favorites_icon);
		// The favourites star is decoded and scaled to 16x16 for each new row.
		Bitmap a = BitmapFactory.decodeResource(mContext
				.getApplicationContext().getResources(),
				R.drawable.favourite_yellow);
		Bitmap b = BitmapUtils.bitmapScale1(a, 16, 16);
		holder.favoritesIcon.setImageBitmap(b);

		ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
		holder.icon = iv;

		convertView.setTag(holder);

		return convertView;
	}

	public void clear() {
		clear(-1);
	}

	/**
	 * Empties the list and resets mRecCount, then adds the placeholder chosen by option; any value
	 * other than -1 or -2 leaves the list empty.
	 */
	public void clear(int option) {
		synchronized (mItems) {
			mItems.clear();
			mRecCount = 0;

			// -1: show the "no data" item, -2: show the "loading" item
			if (option == -1) {
				mItems.add((RssNews) RssUtils.getEmptyNews(false));
			} else if (option == -2) {
				mItems.add((RssNews) RssUtils.getProcessNews(false));
			}
		}
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		RssNews libraryDoc = mItems.get(position);
		return libraryDoc.getId();
	}

	public int getRecCount() {
		return mRecCount;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		RssNews libraryDoc = mItems.get(position);

		// When convertView is not null, we can re-use it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.

		if (convertView == null) {
			view = createConvertView();
		} else {
			// A recycled row built for a different list font size is replaced, since its layout no
			// longer matches the setting.
			holder = (LibraryDocViewHolder) view.getTag();
			if (holder.fontSize != RegData.getInstance().getListFontSize()) {
				view = createConvertView();
			}
		}

		holder.common = libraryDoc;

		int titleTextColor = DisplayStyle.getTitleTextColor();
		int attributeTextColor = DisplayStyle.getAttributeTextColor();
		holder.title.setTextColor(titleTextColor);
		holder.type.setTextColor(attributeTextColor);
		holder.desc.setTextColor(attributeTextColor);

		// DisplayStyle's background is used only when RssUtils reports an OS version of at least
		// 1.6 and DisplayStyle.isItem() holds; otherwise the row background is removed.
		if (RssUtils.getOsVersion() >= 1.6) {
			if (DisplayStyle.isItem()) {
				view.setBackgroundResource(DisplayStyle.getBackgroundResource());
			} else {
				view.setBackgroundDrawable(null);
			}
		} else {
			view.setBackgroundDrawable(null);
		}

		// Bind the data efficiently with the holder.
		if (libraryDoc.getId() > 0) {
			// Positive ids are real documents, and the icon is picked from the lowercased file
			// type; an unknown type gets the default icon.
			String fileExt = libraryDoc.getFileType().toLowerCase();
			Bitmap bitmap = null;
			if (fileExt.equalsIgnoreCase(FileType.FT_HTML1)
					|| fileExt.equalsIgnoreCase(FileType.FT_HTML2)) {
				bitmap = mHtmlIcon;
			} else if (fileExt.equalsIgnoreCase(FileType.FT_DOC)
					|| fileExt.equalsIgnoreCase(FileType.FT_DOCX)) {
				bitmap = mDocIcon;
			} else if (fileExt.equalsIgnoreCase(FileType.FT_XLS)
					|| fileExt.equalsIgnoreCase(FileType.FT_XLSX)) {
				bitmap = mXlsIcon;
			} else if (fileExt.equalsIgnoreCase(FileType.FT_PPT)
					|| fileExt.equalsIgnoreCase(FileType.FT_PPTX)) {
				bitmap = mPptIcon;
			} else if (fileExt.equalsIgnoreCase(FileType.FT_PDF)) {
				bitmap = mPdfIcon;
			} else if (fileExt.equalsIgnoreCase(FileType.FT_TXT)) {
				bitmap = mTxtIcon;
			} else if (fileExt.equalsIgnoreCase(FileType.FT_RTF)) {
				bitmap = mRtfIcon;
			} else if (fileExt.equalsIgnoreCase(FileType.FT_PDB)) {
				bitmap = mPdbIcon;
			} else if (fileExt.equalsIgnoreCase(FileType.FT_EPUB)) {
				bitmap = mEpubIcon;
			} else {
				bitmap = mDefaultIcon;
			}

			holder.icon.setImageBitmap(bitmap);

			holder.title.setText(libraryDoc.getTitle());
			holder.type.setText(libraryDoc.getFileType());
			holder.desc.setText(RssUtils.millisToDateString(
					libraryDoc.getLastUpdateTime(), mContext));
			holder.icon.setVisibility(View.VISIBLE);
			if (libraryDoc.getFavorites() != 0) {
				holder.favoritesIcon.setVisibility(View.VISIBLE);
			} else {
				holder.favoritesIcon.setVisibility(View.GONE);
			}
		} else {
			int titleId;
			// Non-positive ids are placeholders: -1 shows the no-data text and -2 the loading
			// text. Both icons are hidden and the type and date fields are blanked.
			if (libraryDoc.getId() == -1) {
				titleId = R.string.IDS_LIBRARY_NO_DATA;
			} else if (libraryDoc.getId() == -2) {
				titleId = R.string.IDS_PROCESS_LOAD_DATA;
			} else {
				titleId = 0;
			}
			holder.title.setText(mContext.getString(titleId));
			holder.icon.setVisibility(View.GONE);
			holder.favoritesIcon.setVisibility(View.GONE);
			holder.type.setText("");
			holder.desc.setText("");
		}

		return view;
	}

	public void load(Cursor cursor) {
		load(cursor, 0, 0);
	}

	/**
	 * Reads LibraryDoc rows from start_rec, stopping after rec_count rows, or at the cursor end
	 * when rec_count is 0. A start_rec of 0 replaces the list, while a positive start_rec appends;
	 * for example, start_rec 20 with rec_count 10 appends rows 20 to 29. A null or empty cursor
	 * replaces everything with the no-data item.
	 */
	public void load(Cursor cursor, int start_rec, int rec_count) {
		if (start_rec == 0) {
			mItems.clear();
		}

		if (cursor != null && cursor.getCount() > 0) {
			if (start_rec == 0) {
				cursor.moveToFirst();
			} else if (start_rec > 0) {
				cursor.moveToPosition(start_rec);
			}

			int count = 0;
			while (cursor.isAfterLast() == false) {
				RssNews item = new LibraryDoc();

				item.setId(cursor.getInt(cursor
						.getColumnIndex("doc_id")));
				item.setTitle(cursor.getString(cursor
						.getColumnIndex("doc_title")));
				item.setFileType(cursor.getString(cursor
						.getColumnIndex("doc_Filetype")));
				item.setFilePath(cursor.getString(cursor
						.getColumnIndex("doc_Filepath")));
				item.setFileName(cursor.getString(cursor
						.getColumnIndex("doc_Filename")));
				item.setLastUpdateTime(cursor.getInt(cursor
						.getColumnIndex("doc_lastUpdateTime")));
				item.setFavorites(cursor.getInt(cursor
						.getColumnIndex("doc_favorites")));

				mItems.add(item);

				cursor.moveToNext();

				++count;

				if (rec_count != 0 && count == rec_count) {
					break;
				}
			}
			// mRecCount becomes the full list size, including rows kept from earlier pages.
			mRecCount = mItems.size();
		} else {
			mRecCount = 0;
			mItems.clear();
			addNoDataItem();
		}
	}

	/**
	 * Replaces the list with every item of the folder's first channel, copied into a new list; an
	 * empty channel leaves only the no-data item.
	 */
	public void load(RssFolder folder) {
		ArrayList<RssNews> items = new ArrayList<RssNews>();

		RssChannel channel = folder.getChannelByIndex(0);

		for (int i = 0; i < channel.getTotalCount(); i++) {
			items.add(channel.get(i));
		}

		if (mItems != null) {
			mItems.clear();
		}
		mItems = new ArrayList<RssNews>(items);

		mRecCount = mItems.size();
		if (mRecCount == 0) {
			addNoDataItem();
		}
	}

	/**
	 * Follows the same cursor and paging rules as load, but returns the rows in a new list and
	 * leaves the adapter unchanged. A null or empty cursor yields an empty list.
	 */
	public ArrayList<RssNews> loadEx(Cursor cursor,
			int start_rec, int rec_count) {
		ArrayList<RssNews> items = new ArrayList<RssNews>();

		if (cursor != null && cursor.getCount() > 0) {
			if (start_rec == 0) {
				cursor.moveToFirst();
			} else if (start_rec > 0) {
				cursor.moveToPosition(start_rec);
			}

			int count = 0;
			while (cursor.isAfterLast() == false) {
				RssNews item = new LibraryDoc();

				item.setId(cursor.getInt(cursor
						.getColumnIndex("doc_id")));
				item.setTitle(cursor.getString(cursor
						.getColumnIndex("doc_title")));
				item.setFileType(cursor.getString(cursor
						.getColumnIndex("doc_Filetype")));
				item.setFilePath(cursor.getString(cursor
						.getColumnIndex("doc_Filepath")));
				item.setFileName(cursor.getString(cursor
						.getColumnIndex("doc_Filename")));
				item.setLastUpdateTime(cursor.getInt(cursor
						.getColumnIndex("doc_lastUpdateTime")));
				item.setFavorites(cursor.getInt(cursor
						.getColumnIndex("doc_favorites")));

				items.add(item);

				cursor.moveToNext();

				++count;

				if (rec_count != 0 && count == rec_count) {
					break;
				}
			}
		}

		return items;
	}

	/**
	 * The argument is a list position, not a document id; removeById passes the index it found.
	 * mRecCount is taken before the no-data item is re-added to an emptied list.
	 */
	public void remove(int id) {
		mItems.remove(id);
		mRecCount = mItems.size();
		if (mItems.size() == 0) {
			addNoDataItem();
		}
	}

	/**
	 * Only the first row with a matching id is removed.
	 */
	public void removeById(int id) {
		for (int i = 0; i < mItems.size(); i++) {
			RssNews news = mItems.get(i);
			if (news.getId() == id) {
				remove(i);
				break;
			}
		}
	}

	/**
	 * loadNextPage false replaces the list and true appends to it. A mRecCount of 0 means the list
	 * holds at most a placeholder, so it is cleared first; for example, after clear(-2) the
	 * loading row is dropped when the first page arrives.
	 */
	public void setItem(ArrayList<RssNews> items, boolean loadNextPage) {
		if (loadNextPage == false) {
			mItems.clear();
		}
		if (mRecCount == 0) {
			mItems.clear();
		}

		mItems.addAll(items);
		mRecCount = mItems.size();
		if (mItems.size() == 0) {
			addNoDataItem();
		}
	}

	/**
	 * Copies title, description, update time, click count and favourite flag onto the row with the
	 * same id; an id not in the list is ignored.
	 */
	public void update(LibraryDoc libraryDoc) {
		for (int i = 0; i < mItems.size(); i++) {
			RssNews item = mItems.get(i);
			if (item.getId() == libraryDoc.getId()) {
				item.setTitle(libraryDoc.getTitle());
				item.setDesc(libraryDoc.getDesc());
				item.setLastUpdateTime(libraryDoc.getLastUpdateTime());
				item.setClickCount(libraryDoc.getClickCount());
				item.setFavorites(libraryDoc.getFavorites());
				break;
			}
		}
	}

	/**
	 * Works like update(LibraryDoc) but leaves the favourite flag untouched. Java chooses this
	 * overload only when the argument's static type is RssNews rather than LibraryDoc.
	 */
	public void update(RssNews item) {
		for (int i = 0; i < mItems.size(); i++) {
			RssNews common = mItems.get(i);
			if (common.getId() == item.getId()) {
				common.setTitle(item.getTitle());
				common.setDesc(item.getDesc());
				common.setLastUpdateTime(item.getLastUpdateTime());
				common.setClickCount(item.getClickCount());
				break;
			}
		}
	}
}
