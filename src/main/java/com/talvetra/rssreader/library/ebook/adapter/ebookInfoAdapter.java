/*
 * Shows the metadata of one ebook as label-value rows, read from the parsed EPUB or PDB data held
 * by the RssNews passed in. The isImport flag picks the row set. In import mode the title comes
 * first, and for EPUB the description comes second. Non-import PDB rows end with the item's source
 * string under the encoding label. getCount and the switch statements in getView must agree on the
 * number of rows for each type and mode, because a position without a case gives an empty row.
 */
package com.talvetra.rssreader.library.ebook.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.ebook.epub.model.epubData;
import com.talvetra.rssreader.library.ebook.pdb.model.pdbData;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.Calendar;

public class ebookInfoAdapter extends BaseAdapter {

	private class ebookInfoViewHolder {
		public TextView key;
		public TextView value;
	};

	private Context mContext;
	private RssNews mNews;

	private boolean mIsImport;

	public ebookInfoAdapter(Context context, RssNews news, boolean isImport) {
		mContext = context;
		mNews = news;
		mIsImport = isImport;
	}

	@Override
	public int getCount() {
		// EPUB has 5 rows on import and 3 otherwise; every other type has 4 rows in both modes.
		// For a type that is neither EPUB nor PDB, getView fills those 4 rows with empty text and
		// no label.
		if (mNews.getFileType().equals(FileType.FT_EPUB)) {
			if (mIsImport) {
				return 5;
			}
			else {
				return 3;
			}
		}
		else {
			if (mIsImport) {
				return 4;
			}
			else {
				return 4;
			}
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ebookInfoViewHolder holder;

		if (convertView == null) { 
			v = LayoutInflater.from(mContext).inflate(R.layout.ebook_epub_info_item, null);

			holder = new ebookInfoViewHolder();			

			holder.key = (TextView) v.findViewById(R.id.key);
			holder.value = (TextView) v.findViewById(R.id.value);
			holder.value.setTextColor(Color.rgb(145, 254, 255));
			v.setTag(holder);		    	
		}
		else {
			holder = (ebookInfoViewHolder) convertView.getTag();
		}			
		
		String text;
		// A nameId of 0 means the row has no label; it stays 0 in default cases and for types
		// other than EPUB and PDB.
		int nameId = 0;		
		if (mNews.getFileType().equals(FileType.FT_EPUB)) {			
			// The cast depends on getEbookData holding epubData whenever the file type is EPUB;
			// the PDB branch depends on pdbData in the same way.
			epubData ebook = (epubData) mNews.getEbookData();
			if (mIsImport) {
				switch (position) {
				case 0: 
					nameId = R.string.IDS_EBOOK_TITLE;		
					text = ebook.content.metaData.title;
					break;			
				case 1: 
					nameId = R.string.IDS_DLG_DOC_PROPERTIES_TEXTVIEW_DESC;	
					text = ebook.content.metaData.description;
					break;			
				case 2: 
					nameId = R.string.IDS_EBOOK_AUTHOR;	
					text = ebook.content.metaData.creator;
					break;			
				case 3: 
					nameId = R.string.IDS_EBOOK_CREATION_DATE;	
					text = ebook.content.metaData.date;
					break;			
				case 4: 
					nameId = R.string.IDS_EBOOK_PUBLISHER;	
					text = ebook.content.metaData.publisher;
					break;
				default: text = "";
				}
			}
			else {
				switch (position) {
				case 0: 
					nameId = R.string.IDS_EBOOK_AUTHOR;	
					text = ebook.content.metaData.creator;
					break;			
				case 1: 
					nameId = R.string.IDS_EBOOK_CREATION_DATE;	
					text = ebook.content.metaData.date;
					break;			
				case 2: 
					nameId = R.string.IDS_EBOOK_PUBLISHER;	
					text = ebook.content.metaData.publisher;
					break;			
				default: text = "";
				}
			}
		}
		else if (mNews.getFileType().equals(FileType.FT_PDB)) {
			pdbData ebook = (pdbData) mNews.getEbookData();
			if (mIsImport) {
				switch (position) {
				case 0: 
					nameId = R.string.IDS_EBOOK_TITLE;		
					text = ebook.header.name;
					break;	
				case 1: 
					nameId = R.string.IDS_EBOOK_AUTHOR;		
					text = ebook.header.creator;
					break;	
				case 2: 
					nameId = R.string.IDS_EBOOK_CREATION_DATE;
					// createTime is counted in seconds from midnight on 1 January 1970 in the
					// device's default time zone. The calendar is cleared, set to that date, and
					// createTime times 1000 is added, e.g. 86400 gives one day later. The 1000L
					// keeps the product in long arithmetic.
					Calendar cal = Calendar.getInstance();
					cal.clear();
					cal.set(1970, Calendar.JANUARY, 1);
					long t = cal.getTimeInMillis();
					t += (ebook.header.createTime * 1000L);
					text = RssUtils.millisToDateString(t, mContext, true);
					break;	
				case 3: 
					nameId = R.string.IDS_EBOOK_VERSION;		
					text = String.valueOf(ebook.header.version);
					break;
				default: text = "";
				}
			}
			else {
				switch (position) {
				case 0: 
					nameId = R.string.IDS_EBOOK_AUTHOR;		
					text = ebook.header.creator;
					break;	
				case 1: 
					nameId = R.string.IDS_EBOOK_CREATION_DATE;
					Calendar cal = Calendar.getInstance();
					cal.clear();
					cal.set(1970, Calendar.JANUARY, 1);
					long t = cal.getTimeInMillis();
					t += (ebook.header.createTime * 1000L);
					text = RssUtils.millisToDateString(t, mContext, true);
					break;	
				case 2: 
					nameId = R.string.IDS_EBOOK_VERSION;		
					text = String.valueOf(ebook.header.version);
					break;	
				case 3: 
					nameId = R.string.IDS_EBOOK_ENCODING;		
					// The encoding row shows the RssNews source string.
					text = mNews.getSource();
					break;	
				default: text = "";
				}
			}
		}
		else {
			if (mNews.getFileType().equals(FileType.FT_MOBI)) {
				
			}
			text = "";
		}
		
		// The label is looked up from nameId, and a colon is appended; rows without a label stay empty.
		holder.key.setText(nameId != 0 ? mContext.getString(nameId) + ":" : "");		
		holder.value.setText(text);
		
		return v;
	}

}
