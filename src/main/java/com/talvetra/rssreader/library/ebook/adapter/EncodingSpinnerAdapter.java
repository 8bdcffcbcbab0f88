/*
 * Gives a spinner or a list a fixed set of 28 character-set names, each with a description, and
 * tracks one selected name in mEncoding. Drop-down rows show the name and its description, with a
 * check mark on the row whose name equals mEncoding. Main rows show the same layout when the
 * adapter is not in spinner mode. The selection can be set and read by position or by name, and
 * getEncodingPosition maps the stored name back to its row. Rows are identified only by position,
 * because getItem and getItemId return no data.
 */
package com.talvetra.rssreader.library.ebook.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talvetra.rssreader.R;

import java.util.ArrayList;

public class EncodingSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	class EncodingSpinnerDropDownViewHolder {
		public CheckedTextView checkedTextView;
		public TextView textView;
	}
	class EncodingSpinnerViewHolder {
		public TextView textView;
	}
	
	/**
	 * encodingList and encodingDescList are parallel lists: index i in one matches index i in the
	 * other, which holds because addValue always appends to both.
	 */
	private ArrayList<String> encodingList = new ArrayList<String>();
	private ArrayList<String> encodingDescList = new ArrayList<String>();

	private String mEncoding;
	/**
	 * When true, getView returns a one-line spinner row; when false, it returns the same two-line
	 * checked row as getDropDownView.
	 */
	private boolean mForSpinner;
	private Context mContext;

	/**
	 * This constructor always uses spinner mode.
	 */
	public EncodingSpinnerAdapter(Context context) {
		mContext = context;
		mForSpinner = true;

		addAllValue();
	}
	
	public EncodingSpinnerAdapter(Context context, boolean forSpinner) {
		mContext = context;
		mForSpinner = forSpinner;

		addAllValue();
	}

	/**
	 * The order of these calls fixes each encoding's position, e.g. ASCII is 0 and SJIS is 14, so
	 * reordering them changes what a stored position means.
	 */
	private void addAllValue() {
		addValue("ASCII",			"American Standard Code for Information Interchange");
		addValue("Cp1252", 			"Windows Latin-1");
		addValue("ISO8859_1", 		"ISO 8859-1, Latin alphabet No. 1");
		addValue("UTF8", 			"Eight-bit Unicode Transformation Format");
		addValue("UTF-16", 			"Sixteen-bit Unicode Transformation Format, byte order specified by a mandatory initial byte-order mark");
		addValue("Big5", 			"Big5, Traditional Chinese");
		addValue("Cp1250", 			"Windows Eastern European ");
		addValue("Cp1251", 			"Windows Cyrillic");
		addValue("Cp1253", 			"Windows Greek");
		addValue("Cp1254", 			"Windows Turkish");
		addValue("Cp1257", 			"Windows Baltic");
		addValue("EUC_KR", 			"KS C 5601, EUC encoding, Korean");
		addValue("MS949", 			"Windows Korean");
		addValue("EUC_JP", 			"JIS X 0201, 0208, 0212, EUC encoding, Japanese");
		addValue("SJIS", 			"Shift-JIS, Japanese");
		addValue("EUC_CN", 			"GB2312, EUC encoding, Simplified Chinese");
		addValue("GBK", 			"GBK, Simplified Chinese");
		addValue("MS874", 			"Windows Thai");
		addValue("TIS620", 			"TIS620, Thai");
		addValue("ISO2022JP", 		"JIS X 0201, 0208 in ISO 2022 form, Japanese");
		addValue("ISO8859_2", 		"ISO 8859-2, Latin alphabet No. 2");
		addValue("ISO8859_4", 		"ISO 8859-4, Latin alphabet No. 4");
		addValue("ISO8859_5", 		"ISO 8859-5, Latin/Cyrillic alphabet");
		addValue("ISO8859_7", 		"ISO 8859-7, Latin/Greek alphabet");
		addValue("ISO8859_9", 		"ISO 8859-9, Latin alphabet No. 9");
		addValue("ISO8859_13", 		"ISO 8859-13, Latin alphabet No. 13");
		addValue("ISO8859_15", 		"ISO 8859-15, Latin alphabet No. 15");
		addValue("KOI8_R", 			"KOI8-R, Russian");
	}
	
	private void addValue(String enc, String encDesc) {
		encodingList.add(enc);
		encodingDescList.add(encDesc);
	}

	@Override
	public int getCount() { 
		return encodingList.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) { 
		View v = convertView;
		EncodingSpinnerDropDownViewHolder holder;
		
		if (convertView == null) { 
			v = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_single_choice_2, null);
			
			holder = new EncodingSpinnerDropDownViewHolder();

			holder.checkedTextView	= (CheckedTextView) v.findViewById(R.id.text1);
			holder.checkedTextView.setTextColor(Color.BLACK);
			
			holder.textView			= (TextView) v.findViewById(R.id.text2);
			holder.textView.setTextColor(Color.BLACK);
			
			v.setTag(holder);		    	
		}
		else {
			holder = (EncodingSpinnerDropDownViewHolder) convertView.getTag();
		}			

		String enc = encodingList.get(position);
		
		holder.checkedTextView.setText(enc);
		
		// The equals comparison is case-sensitive, and it is false for a null argument, so no row
		// is checked when mEncoding is null or names something outside the list.
		if (enc.equals(mEncoding)) {
			holder.checkedTextView.setChecked(true);
		}
		else {
			holder.checkedTextView.setChecked(false);
		}
		
		holder.textView.setText(encodingDescList.get(position));
		
		return v;
	}

	
	public String getEncoding() {
		return mEncoding;
	}
	
	public String getEncoding(int position) {
		return encodingList.get(position);
	}
	
	/**
	 * Searches the list from the start for the stored name. It returns 0, the first entry, both
	 * when mEncoding is null and when the name is not in the list, e.g. "SJIS" gives 14 but "sjis"
	 * gives 0.
	 */
	public int getEncodingPosition() {
		if (mEncoding != null) {
			for (int i = 0; i < encodingList.size(); i++) {
				if (encodingList.get(i).equals(mEncoding)) {
					return i;				
				}
			}
		}
		return 0;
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

		if (mForSpinner) {
			EncodingSpinnerViewHolder holder;

			if (convertView == null) { 
				v = LayoutInflater.from(mContext).inflate(R.layout.simple_spinner_item, null);

				holder = new EncodingSpinnerViewHolder();

				holder.textView		= (TextView) v.findViewById(android.R.id.text1);
				holder.textView.setTextColor(Color.BLACK);

				v.setTag(holder);		    	
			}
			else {
				holder = (EncodingSpinnerViewHolder) convertView.getTag();
			}			
			
			holder.textView.setText(encodingList.get(position));
		}
		else {
			EncodingSpinnerDropDownViewHolder holder;
			
			if (convertView == null) { 
				v = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_single_choice_2, null);
				
				holder = new EncodingSpinnerDropDownViewHolder();

				holder.checkedTextView	= (CheckedTextView) v.findViewById(R.id.text1);
				holder.checkedTextView.setTextColor(Color.BLACK);
				
				holder.textView			= (TextView) v.findViewById(R.id.text2);
				holder.textView.setTextColor(Color.BLACK);
				
				v.setTag(holder);		    	
			}
			else {
				holder = (EncodingSpinnerDropDownViewHolder) convertView.getTag();
			}			

			String enc = encodingList.get(position);
			
			holder.checkedTextView.setText(enc);
			
			if (enc.equals(mEncoding)) {
				holder.checkedTextView.setChecked(true);
			}
			else {
				holder.checkedTextView.setChecked(false);
			}
			
			holder.textView.setText(encodingDescList.get(position));
		}

		return v;
	}

	/**
	 * Takes the name at that position, which must be between 0 and getCount()-1, or the list
	 * throws IndexOutOfBoundsException.
	 */
	public void setEncoding(int position) {
		mEncoding = encodingList.get(position);
	}

	/**
	 * Stores the name as given, without checking it against the list.
	 */
	public void setEncoding(String encoding) {
		mEncoding = encoding;
	}

}
