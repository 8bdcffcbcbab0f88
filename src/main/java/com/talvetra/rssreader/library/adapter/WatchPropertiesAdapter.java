/*
 * Shows watch terms, given as one semicolon-separated string, as checkable rows with a shared
 * icon, and getAllText turns them back into such a string. The constructor splits the string and
 * passes each part to add, which skips exact duplicates. An entry with null text means "no data"
 * and is the only row when there are no terms. add removes that placeholder before storing a real
 * term, and remove puts it back when the last term goes. mRecCount counts real terms, and getView
 * draws the placeholder with its own layout.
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
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * ウォッチ項目のリストアダプタ
 */
public class WatchPropertiesAdapter extends BaseAdapter 
{	
	//プロパティ配列
	private ArrayList<WatchPropertiesData>		mItems;
	
	//コンテキスト
	private Context 	mContext;
	
	//アイコン
	private Bitmap		mIcon;

	//リスとビュー用インフレーター
	private LayoutInflater      	mInflater;
	
	//カレントレコード数
	private int						mRecCount = 0;

	public WatchPropertiesAdapter(
			Context context,
			String watchItems)
	{
		mContext  = context;
		mInflater = LayoutInflater.from(mContext);
		
		//リスト配列の生成
		mItems = new ArrayList<WatchPropertiesData>();
		
		//リストに表示するアイコンのサイズを取得
        Rect size = RegData.getInstance().getSmallListViewIconSize(mContext);
		
		//アイコン
		mIcon = BitmapFactory.decodeResource(
				context.getResources(), 
				R.drawable.channel_watch_icon);
		// Decoded and scaled once to the small list icon size; real rows and the placeholder row
		// share this bitmap.
		mIcon = BitmapUtils.bitmapScale1(mIcon, size.width(), size.height());
		
		if (watchItems != null)
		{
			// StringTokenizer skips empty tokens, so "a;;b;" yields "a" and "b", and an empty
			// string yields no terms, leaving only the placeholder.
			StringTokenizer tokens = new StringTokenizer(watchItems, ";");
			while (tokens.hasMoreElements())
			{
				String buf = (String) tokens.nextElement();
				add(buf);
			}

			//カレントレコード数の更新
			mRecCount = mItems.size();
			
			//レコードが存在しない場合
			if (mRecCount == 0)
				addNoDataItem();					
		}
		else
			addNoDataItem();		
	}
	
	/**
	 * The placeholder is an entry whose text is null; add, getView and getAllText recognise it by
	 * that null.
	 */
	private void addNoDataItem()
	{
		//存在しない場合は、空のデータを追加
		WatchPropertiesData data = new WatchPropertiesData();
		mItems.add(data);		
	}
	
	/**
	 * 重複しない場合のみテキストを追加する
	 */
	public boolean add(String text)
	{
		// text must not be null whenever the duplicate scan runs, since text.equals is called on
		// it.
		boolean stored = true;
		
		//重複登録だけを防ぐ
		//一つのみあり、空のデータが追加されていたら
		if (mItems.size() == 1 && mItems.get(0).getText() == null)
		{
			// When the only entry is the null-text placeholder it is removed, and the duplicate
			// scan is skipped because no real term remains to compare.
			mItems.remove(0);
		}
		else
		{
			//リストを検索し、重複する場合は登録しない
			for (int i=0; i<mItems.size(); i++)
			{
				//重複の場合は登録しない
				if (text.equals(mItems.get(i).getText()))
				{
					// The comparison is exact and case-sensitive, so "News" and "news" are both
					// kept.
					stored = false;
					break;
				}
			}
		}
		
		if (stored)
		{
			WatchPropertiesData data = new WatchPropertiesData();
			data.setText(text);
			mItems.add(data);

			//カレントレコード数の更新
			mRecCount = mItems.size();
		}
		// Returns false only for a duplicate; the list and mRecCount are then unchanged.
		return stored;
	}
	
	/**
	 * Joins the non-null texts with ";" in list order: entries "a" and "b" give "a;b", and a list
	 * holding only the placeholder gives an empty string.
	 */
	public String getAllText()
	{
		String str = "";
		for (int i=0; i<mItems.size(); i++)
		{
			WatchPropertiesData data = mItems.get(i);
			if (data.getText() == null)
				continue;
			if (i != 0)
				str += ";";
			
			str += data.getText();
		}
		return str;
	}

	/*****************************************************************************
	 * カウントを返す
	 *****************************************************************************/
	public int getCount()
	{
		return mItems.size();
	}

	/*****************************************************************************
	 * アイテム取得
	 *****************************************************************************/
	public Object getItem(int position)
	{
		return mItems.get(position);
	}

	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Number of real terms; it stays 0 while only the placeholder is shown.
	 */
	public int getRecCount()
	{
		return mRecCount;
	}

	/*****************************************************************************
	 * リスト生成
	 *****************************************************************************/
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view;

        WatchPropertiesData data = mItems.get(position);
		
        // Real terms use the checkable layout; the null-text placeholder gets the no-data layout
        // below.
        if (data.getText() != null)
        {
        	WatchPropertiesViewHolder holder;

            //convertViewが空またはタグ無の場合、レイアウトを生成する。
    	    if (convertView == null || (convertView != null && convertView.getTag() == null) )
    	    {
    	    	// convertView is reused only when it carries a tag. The placeholder view is never
    	    	// given one, so it is never cast to a holder.
    	    	view = mInflater.inflate(R.layout.folder_list_item_single, null);
    			
    			//ViewHolderに各Widgetをセット
    			holder = new WatchPropertiesViewHolder();
    			holder.icon = (ImageView) view.findViewById(R.id.icon);
    			holder.text = (CheckedTextView) view.findViewById(R.id.title);
            }
    	    else
    	    {
    	    	view = convertView;
               	holder = (WatchPropertiesViewHolder) view.getTag();
    	    }
            
			holder.icon.setImageBitmap(mIcon);
	        holder.text.setText(data.getText());
			holder.text.setChecked(data.getChecked());
        }
        else
        {
        	// The placeholder row is inflated anew on each call and shows IDS_WATCH_ITEM_NO_DATA
        	// next to the shared icon.
        	view = mInflater.inflate(R.layout.simple_list_item_1, null);

            TextView text1 = (TextView)view.findViewById(android.R.id.text1);
            text1.setText(mContext.getString(R.string.IDS_WATCH_ITEM_NO_DATA));

			ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
			icon.setImageBitmap(mIcon);
        }        
        return view;
    }

	/*****************************************************************************
	 * アイテム削除
	 *****************************************************************************/
	public void remove(int position)
	{
		//アダプタから削除
		mItems.remove(position);
		
		//カレントレコード数の更新
		mRecCount = mItems.size();
		
		//レコードが存在しない場合
		if (mRecCount == 0)
			addNoDataItem();					
	}

	/*****************************************************************************
	 * チェック状態の設定
	 *****************************************************************************/
	public void setCheckedByPosition(int position, boolean checked)
	{
		// Changes only the stored flag; the checkmark appears when getView next draws that row.
		mItems.get(position).setChecked(checked);
	}
}
