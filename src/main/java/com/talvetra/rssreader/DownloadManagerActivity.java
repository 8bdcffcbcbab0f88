/*
 * Lists the downloads held by the DownloadManager singleton, one row each with the file name, a
 * progress bar and a percentage, or one placeholder row when there are none. The adapter reads the
 * count and items from the manager on every call, so a refresh picks up added or finished
 * downloads. Each row's holder keeps the item's SiteFileFetch and gives it the holder's status
 * handler. RefreshThread repeatedly notifies the list adapter every 2000 ms while the download
 * count is non-zero.
 */
package com.talvetra.rssreader;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetra.rssreader.library.utilities.filedownload.DownloadItemHolder;
import com.talvetra.rssreader.library.utilities.filedownload.DownloadManager;
import com.talvetra.rssreader.library.utilities.filedownload.SiteFileFetch;

public class DownloadManagerActivity extends ListActivity {
	private Thread thread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new DownloadItemAdapter(this)); 
	}
	
	public class DownloadItemAdapter extends BaseAdapter{
		private Context mContext;
		
		public DownloadItemAdapter(Context context){
			mContext = context;
		}
		
		/**
		 * Read live from the manager, so the row count follows the downloads each time the list is
		 * notified. With no downloads one row is reported so the no-downloads message can show.
		 */
		public int getCount() {
			int count = DownloadManager.getInstance().getDownloadCount();
			return count == 0 ? 1 : count;
		}

		public Object getItem(int position) {
			return DownloadManager.getInstance().getDownloadItem(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			// Each call inflates a new row and builds a new holder; convertView is not consulted.
			View view = mInflater.inflate(R.layout.download_list_item, null);
			
			DownloadItemHolder holder = new DownloadItemHolder();
			holder.icon = (ImageView) view.findViewById(R.id.DownloadImage);			
			holder.title = (TextView) view.findViewById(R.id.DownloadTextView);
			holder.bar = (ProgressBar) view.findViewById(R.id.DownloadProgressBar);
			
			holder.status = (TextView) view.findViewById(R.id.DownloadStatus);
			holder.percentage = (TextView) view.findViewById(R.id.DownloadPercenttage);
			
			// Tests the live count rather than the position, matching the single placeholder row
			// that getCount reports when the count is 0.
			if(DownloadManager.getInstance().getDownloadCount() == 0){
				holder.icon.setVisibility(View.GONE);
				holder.title.setText("沒有下載");
				
				holder.status.setVisibility(View.GONE);				
				holder.bar.setVisibility(View.GONE);
				holder.percentage.setVisibility(View.GONE);
				
				holder.fetch = null;			
			}else{
				SiteFileFetch fetch = DownloadManager.getInstance().getDownloadItem(position).getFetch();
				holder.fetch = fetch;
				// Hands the fetch this holder's statusHandler, so status messages for that
				// download go to the holder of the row built most recently.
				fetch.setHandler(holder.statusHandler);
				
				Drawable drawable = getResources().getDrawable(R.drawable.podcast);
				holder.icon.setImageDrawable(drawable);

				holder.title.setText(fetch.getName());
				// The same getDownloadPercentage value drives both the bar and the text, so the
				// bar is read as a 0 to 100 value.
				holder.bar.setProgress(fetch.getDownloadPercentage());
				holder.percentage.setText(fetch.getDownloadPercentage() + "%");
			}
			view.setTag(holder);

			return view;
		}
	}

	private class RefreshThread extends Thread{
		public void run(){
			// The count is rechecked on each pass, so the loop ends once the manager holds no
			// downloads; an interrupted sleep only prints the trace and the loop continues.
			while(DownloadManager.getInstance().getDownloadCount() != 0){
				((DownloadItemAdapter)getListAdapter()).notifyDataSetChanged();
				try
				{
					sleep(2000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}				
			}
		}
	}
}
