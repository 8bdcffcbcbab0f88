/*
 * Lets the user pick a playlist and add one passed-in news item to it. Playlists are read from
 * service 64 into mChannelList and shown as icons in a Gallery, which ends with an extra "add
 * playlist" entry. The items of the selected playlist are listed in a ListView through
 * PodcastAdapter. The listeners and loadData share mChannelIdIndex and mChannel: selecting a
 * gallery entry changes the index and reloads the list. Tapping the trailing entry opens
 * PlaylistPropertiesActivity, whose non-zero result rebuilds the gallery; OK adds the item,
 * notifies the tab and finishes.
 */
package com.talvetra.rssreader;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.adapter.PodcastAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * PlaylistSelectionActivity用來選擇要加入項目的playlist
 *
 */
public class PlaylistSelectionActivity extends BaseActivity {
	/**
	 * Holds the items of the selected playlist for playlist_detail; loadData refills or clears it.
	 */
	private PodcastAdapter mAdapter;
	private ListView playlist_detail;
	
	/**
	 * Gallery positions match mChannelList, plus one trailing entry for creating a playlist.
	 */
	private Gallery playlist_list;
	
	private RssChannel mChannel;
	private ArrayList<RssChannel> mChannelList;
	/**
	 * Index into mChannelList of the selected playlist. onActivityResult sets it to -1 so the next
	 * selection always counts as a change.
	 */
	private int mChannelIdIndex = 0;
	
	/**
	 * Type received from the caller; it picks the service that loadData uses and is passed to both
	 * adapters.
	 */
	private int mType;
	
	private TextView playlist_name;
	private Button ok_button;
	private Button cancel_button;
	
	/**
	 * The first element of the passed "entry" list, the only item this screen adds.
	 */
	private RssNews mTargetNews;

	/* (non-Javadoc)
	 * @see com.talvetra.rssreader.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below.
		super.onCreateWithLayoutResId(savedInstanceState, R.layout.playlist_selection);
		
		/**
		 * 取得播放清單
		 */
		getChannelList();
		
		/**
		 * 取得上層所傳送的資料
		 * int type - 類型
		 * ArrayList entry - 第一筆為欲加入播放清單的項目
		 */
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		/**
		 * 讀取傳入的屬性設定
		 */
		mType = bundle.getInt("type");
		// Only element 0 is used; an empty list makes get(0) throw IndexOutOfBoundsException.
		ArrayList<RssNews> itemList = (ArrayList<RssNews>) bundle.getSerializable("entry");			
		this.mTargetNews = itemList.get(0);
		
		// The reservation holds while this screen is shown: onPause clears it to -1 and onResume
		// restores it.
		RegData.getInstance().setReservePodcastItemId(mTargetNews.getId());
		
		mAdapter = new PodcastAdapter(this, mType, null, null, false);
		this.playlist_list = (Gallery) findViewById(R.id.Playlist_list);
		this.playlist_list.setOnItemSelectedListener(new PlaylistSelectedListener());
		this.playlist_list.setOnItemClickListener(new PlaylistClickListener());
		
		this.playlist_detail = (ListView) findViewById(R.id.Playlist_detail);
		this.playlist_detail.setAdapter(mAdapter);
		
		this.playlist_name = (TextView) findViewById(R.id.Playlist_name);
		this.ok_button = (Button) findViewById(R.id.Add_button);
		this.ok_button.setOnClickListener(new OkButtonClickListener());
		this.cancel_button = (Button) findViewById(R.id.Cancel_button);
		this.cancel_button.setOnClickListener(new CancelButtonClickListener());
		
		TextView pod_name = (TextView) findViewById(R.id.PL_PodName);
		pod_name.setText(mTargetNews.getTitle());
		Rect rect = RegData.getInstance().getButtonIconSize(this);
		// The button has no left drawable yet, so this first call creates the ok icon.
		setOkButtonEnabled(true);
		
		Drawable drawable2= this.getResources().getDrawable(R.drawable.cancel);
		drawable2.setBounds(rect);
		drawable2.setAlpha(255);
		this.cancel_button.setCompoundDrawables(drawable2, null, null, null);
		
		// Non-centred icons are dimmed to alpha 100, the same value a disabled OK icon gets.
		playlist_list.setUnselectedAlpha(100);
		IconAdapter adapter;
		// Nothing is set on the gallery at creation, so a new IconAdapter is built from
		// mChannelList.
		if(this.playlist_list.getAdapter() == null){
			adapter = new IconAdapter(this, mType, this.mChannelList);
			this.playlist_list.setAdapter(adapter);
		} else
			adapter = (IconAdapter) this.playlist_list.getAdapter();
		
		adapter.notifyDataSetChanged();
		
		// mChannelIdIndex is still 0 here, the same index loadData reads next.
		this.playlist_list.setSelection(mChannelIdIndex);
		
		loadData();
		
		if(!mChannelList.isEmpty())
			playlist_name.setText(mChannelList.get(0).getTitle());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// -1 clears the reserved item while paused.
		RegData.getInstance().setReservePodcastItemId(-1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		RegData.getInstance().setReservePodcastItemId(mTargetNews.getId());
	}
	
	/**
	 * Rebuilds mChannelList in place, so the same list object is kept across reloads.
	 */
	private void getChannelList(){
		if (mChannelList == null) 
			mChannelList = new ArrayList<RssChannel>();
		else 
			mChannelList.clear();
		
		// Reads the channels of root folder 0 with the playlist sort type, then copies them in the
		// folder's order.
		Service service = ServiceAgent.getInstance().takeService(64);
		RssFolder rootFolder = new RssFolder();
		rootFolder.setId(0);
		service.readChannelsAction(rootFolder, RegData.getInstance().getPlaylistChannelSortType(), "", false);
		int count = rootFolder.getChannelCount();
		for(int i=0;i<count;i++){
			RssChannel channel = rootFolder.getChannelByIndex(i);
			mChannelList.add(channel);
		}
	}
	
	private void loadData(){
		loadData(null);
	}
	
	/**
	 * Does nothing when there are no playlists, so mChannel keeps its earlier value, which is null
	 * on the first call.
	 */
	private void loadData(String conditions){
		if(!mChannelList.isEmpty()){
			mChannel = mChannelList.get(this.mChannelIdIndex);
			Service service = ServiceAgent.getInstance().takeService(this.mType);
			service.loadChannelItemsAction(mChannel, RegData.getInstance().getPlaylistNewsSortType(), "", RegData.getInstance().getNewsShowAllUnRead(this.mType), false);
			// An empty playlist clears the adapter so the previous playlist's items do not stay
			// visible.
			if(mChannel.getTotalCount() > 0){
				mAdapter.load(mChannel, false);
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void setOkButtonEnabled( boolean enable ){
		this.ok_button.setEnabled(enable);
		
		Drawable[] arDrawables = this.ok_button.getCompoundDrawables();
		// Reuses the existing left drawable, so later calls only change its alpha and enabled
		// state.
		Drawable drawable = arDrawables[0] == null ? null : arDrawables[0];
		
		if ( drawable==null ){
			Rect rect = RegData.getInstance().getButtonIconSize(this);
			drawable = this.getResources().getDrawable( R.drawable.ok );
			drawable.setBounds(rect);
		}
		if ( enable ){
			drawable.setAlpha( 255 );
		} else {
			// A disabled button shows the icon at alpha 100 instead of the full 255.
			drawable.setAlpha( 100 );
		}
		
		this.ok_button.setCompoundDrawables(drawable, null, null, null);
	}
	
	public class OkButtonClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int result;
			Service service = ServiceAgent.getInstance().takeService(64);
			// The file path is copied from the item's current parent before the parent is replaced
			// with the selected playlist; the cast assumes that parent is an RssChannel.
			mTargetNews.setFilePath(((RssChannel)mTargetNews.getParent()).getFilePath());
			mTargetNews.setParent(mChannel);
			mTargetNews.setIsRead(false);
			
			mTargetNews.setSortOrder(-1);
			
			result = service.addItemAction(mTargetNews);
			
			// Only result 101 counts as added. The playlist count grows by one and the update time
			// is stored in seconds, e.g. 1700000000123 ms becomes 1700000000.
			if(result == 101){
				/**
				 * 更新播放清單的項目數與更新時間
				 */
				mChannel.setTotalCount(mChannel.getTotalCount() + 1);
				mChannel.setLastUpdateTime(Calendar.getInstance().getTimeInMillis()/1000);
				service.updateChannelAction(mChannel);
			}
			
			Intent intent = new Intent();
			
			if(result == 101){
				String playlistTitle = mChannel.getTitle();
				String entryTitle = mTargetNews.getTitle();
				Toast alert = Toast.makeText(PlaylistSelectionActivity.this, 
						entryTitle + PlaylistSelectionActivity.this.getString(R.string.IDS_DLG_ALERT_ADD_INTO) + playlistTitle, Toast.LENGTH_LONG);
				alert.show();
				
				Bundle bundle2 = new Bundle();
				// Message 3019 carries the playlist's parent folder id to the tab registered for
				// the channel's type; it is skipped if no tab is registered.
				bundle2.putInt("folder_id", mChannel.getParentId());
				Message msg = new Message();
				msg.what = 3019;
				msg.setData(bundle2);
				TabCommon tabCommon = (TabCommon)RegData.getInstance().getTabContext(mChannel.getType());
				if(tabCommon != null) {
					tabCommon.onMessageHandler.sendMessage(msg);
				}
				
				mAdapter.notifyDataSetChanged();
			} else {
				Toast alert = Toast.makeText(PlaylistSelectionActivity.this, PlaylistSelectionActivity.this.getString(R.string.IDS_DLG_ALERT_EXISITED), Toast.LENGTH_LONG);
				alert.show();
			}
			
			// The screen finishes after either outcome.
			PlaylistSelectionActivity.this.finish();
		}		
	}
	
	public class PlaylistSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int index,
				long id) {
			// Reloads only when the selection moves to a different real playlist. For example,
			// with 3 playlists the gallery has 4 entries, and index 3 is the add entry.
			if (mChannelIdIndex != index && index != mChannelList.size()) {
				mChannelIdIndex = index;
				loadData();
				playlist_name.setText(mChannel.getTitle());

				setOkButtonEnabled( true );
			}
			// The add entry, or any channel with id -1, clears the detail list and disables OK, so
			// an item cannot be added to it.
			if (index == mChannelList.size() || mChannelList.get(index).getId() == -1) {
				mChannelIdIndex = index;
				playlist_name.setText("");
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
				
				setOkButtonEnabled( false );
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}		
	}
	
	public class IconAdapter extends BaseAdapter{
		
		private Context mContext;
		private int mGalleryItemBackground;
		private ArrayList<RssChannel> mItems;
		
		public IconAdapter(Context context, int listType, ArrayList<RssChannel> itemList) {
			this.mContext = context;
			
			// The item background is read from Gallery1 attribute index 0, defaulting to 0, and
			// the TypedArray is recycled right away.
			TypedArray attr = PlaylistSelectionActivity.this.obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = attr.getResourceId(0, 0);
			attr.recycle();
			
			mItems = new ArrayList<RssChannel>();
			setChannelList(itemList);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}
		
		/**
		 * The add entry is always appended last; getView relies on that position to draw the add
		 * icon.
		 */
		private void addNewPlaylist() {
			RssChannel newchannel = new RssChannel();
			newchannel
					.setTitle(getResources().getString(
							R.string.IDS_PLAYLIST_ADD));
			// 新增播放清單用的項目
			newchannel.setId(-1);
			mItems.add(newchannel);
		}
		
		/**
		 * Channels with id -1 are skipped, so the list ends with exactly one add entry. The image
		 * filename is set only when RssUtils returns a non-empty name.
		 */
		public void setChannelList(ArrayList<RssChannel> channels){
			mItems.clear();			
			RssChannel channel;
			for (int i = 0; i < channels.size(); i++) {
				channel = channels.get(i);
				if (channel.getId() != -1) {
					String filename = RssUtils.getImageFilename(16, channel);
					if (filename != null && filename.length() != 0) {
						channel.setImageFilename(filename);
					}
					mItems.add(channel);
				}
			}
			
			addNewPlaylist();
		}

		@Override
		public Object getItem(int index) {
			return mItems.get(index);
		}

		@Override
		public long getItemId(int index) {
			return mItems.get(index).getId();
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			RssChannel rssChannel = mItems.get(index);

			// A new ImageView is built on every call, ignoring the recycled view. The last index
			// uses the add drawable; the others index PLAYLIST_ICONS by the channel's icon id.
			ImageView imageView = new ImageView(mContext);			
			imageView.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), index == (mItems.size() - 1) ? R.drawable.add : Attribute.PLAYLIST_ICONS[rssChannel.getIconid()]));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Each gallery cell is 100 by 100 pixels.
			imageView.setLayoutParams(new Gallery.LayoutParams(100, 100));
			imageView.setBackgroundResource(mGalleryItemBackground);
			
			return imageView;
		}
		
	}
	
	public class CancelButtonClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			PlaylistSelectionActivity.this.finish();
		}
		
	}
	
public class PlaylistClickListener implements AdapterView.OnItemClickListener{	
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// The trailing entry, or any id -1 entry, opens the properties screen for a new
			// playlist in folder 1. Its result comes back under request code 2044.
			if (position == mChannelList.size() || id == -1) {
				// 點選新增播放清單
				Bundle bundle = new Bundle();
				bundle.putInt("folder_id", 1);
				bundle.putInt("channel_id", -1);
				bundle.putInt("type", 64);
				Intent intent = new Intent(PlaylistSelectionActivity.this, PlaylistPropertiesActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2044);
			}			
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2044:
		case 2045:
			// Result code 0, the one the back key returns, leaves the gallery untouched.
			if (resultCode != 0) {
				// 重新讀取播放清單
				getChannelList();
				
				IconAdapter adapter = ((IconAdapter) this.playlist_list.getAdapter());
				
				adapter.setChannelList(mChannelList);
				adapter.notifyDataSetChanged();
				// Looks up the returned channel_id in the reloaded list and falls back to index 0
				// if it is not found.
				int channel_ID_selected = data.getExtras().getInt("channel_id");
				int newIndex = 0;
				for (int i = 0; i < mChannelList.size(); i++) {
					if (mChannelList.get(i).getId() == channel_ID_selected) {
						newIndex = i;
						break;
					}
				}					
				// Forces onItemSelected to treat the selection as a change and reload, even if
				// newIndex equals the old index.
				mChannelIdIndex = -1;
				this.playlist_list.setSelection(newIndex);
				setOkButtonEnabled( true );
				
				Toast toast = Toast.makeText(this, getString(R.string.IDS_DLG_ALERT_HAS_ADD), Toast.LENGTH_SHORT);
				toast.show();
			}
			break;			
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * 按下BACK時以取消結果結束
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
	        handle = true;
	        
		    // Back returns result code 0 with the intent this screen received.
		    setResult(0, getIntent());
		    finish();
	        break;
	    }
		
	    // Keys other than back are passed to BaseActivity.
	    if (!handle) {
	        handle = super.onKeyDown(keyCode, event);
	    }
	    
	    return handle;
	}

}
