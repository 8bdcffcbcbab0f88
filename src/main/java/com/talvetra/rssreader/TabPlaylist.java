/*
 * Long-pressing a playlist row opens a two-item menu whose choice either starts
 * PlaylistPropertiesActivity under request 2010 or confirms and deletes the playlist. A delete
 * runs in three steps: a progress dialog opens on the UI thread, a worker thread calls the
 * playlist service for mType, and the outcome comes back in a Bundle as message 3005 to
 * onMessageHandler. That handler is the only place the delete result touches views. It closes the
 * dialog, then either drops the row from mChannelAdapter by id or shows a failure dialog.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.rssreader.library.adapter.ChannelViewHolder;
import com.talvetra.rssreader.library.model.RssChannel;

/**
 * Tab for playlists (type 64). A tap opens the playlist through TabCommon's click listener, and a
 * long-press offers properties and delete.
 */
public class TabPlaylist extends TabCommon {

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity,
	 * which is the main thread, so handleMessage may touch dialogs and the adapter.
	 */
	Handler onMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3005:
				closeProgressDialog();
				// The keys result, channel_title and channel_id are the ones the worker in remove
				// puts in the bundle, so renaming a key on one side breaks the other.
				if (msg.getData().getBoolean("result")) {
					String msgString = String.format("%s (%s)", getString(R.string.IDS_CHANNEL_DELETE_SUCCESS), msg.getData().getString("channel_title"));
					Toast.makeText(TabPlaylist.this, msgString, Toast.LENGTH_LONG).show();

					// The row is looked up by the id carried in the bundle, because no list
					// position is passed across the thread.
					mChannelAdapter.removeById(msg.getData().getInt("channel_id"));
					mChannelAdapter.notifyDataSetChanged();
				} else {
					new AlertDialog.Builder(TabPlaylist.this).setTitle(R.string.IDS_CHANNEL_DELETE_FAILED).setMessage(msg.getData().getString("channel_title")).setPositiveButton(R.string.IDS_OK, null)
							.show();
				}
				break;
			}
		}
	};

	private AdapterView.OnItemLongClickListener onListViewItemLongClick() {
		return new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with a negative id get no menu, so the holder cast below runs only for rows
				// with an id of 0 or more.
				if (id >= 0) {
					ChannelViewHolder holder = (ChannelViewHolder) view.getTag();
					final RssChannel channel = (RssChannel) holder.common;

					new AlertDialog.Builder(TabPlaylist.this).setTitle(R.string.IDS_MAIN_POPUP_MENU_PLAYLIST_TITLE).setItems(R.array.IDR_MAIN_POPUP_MENU_PLAYLIST, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// These cases must follow the order of the entries in
							// IDR_MAIN_POPUP_MENU_PLAYLIST: 0 properties, 1 delete.
							switch (which) {
							case 0:
								properties(channel);
								break;
							case 1:
								remove(channel);
								break;
							}
						}
					}).show();
				}
				// Returning true consumes the long-press in every case, so no ordinary item click
				// follows it.
				return true;
			}
		};
	}

	private void properties(RssChannel channel) {
		Bundle bundle = new Bundle();
		// The extras carry the tab type, the folder, the playlist id and title, and the icon id
		// under the key id.
		bundle.putInt("type", mType);
		bundle.putInt("folder_id", mFolderId);
		bundle.putInt("channel_id", channel.getId());
		bundle.putString("channel_title", channel.getTitle());
		bundle.putInt("id", channel.getIconid());
		Intent intent = new Intent(TabPlaylist.this, PlaylistPropertiesActivity.class);
		intent.putExtras(bundle);
		// TabCommon handles request 2010 as a channel properties result.
		startActivityForResult(intent, 2010);
	}

	/**
	 * Asks for confirmation, then deletes the playlist on a worker thread and reports back with
	 * message 3005.
	 */
	private void remove(final RssChannel channel) {
		new AlertDialog.Builder(TabPlaylist.this).setTitle(R.string.IDS_CHANNEL_DELETE_CONFIRM).setMessage(channel.getTitle()).setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is kept in mProgressDialog so that closeProgressDialog in the 3005
				// case can dismiss it.
				mProgressDialog = ProgressDialog.show(TabPlaylist.this, getString(R.string.IDS_PROCESS), getString(R.string.IDS_PROCESS_DELETE_CHANNEL));

				new Thread() {
					public void run() {
						// The delete runs off the UI thread, with the service chosen by mType,
						// which is 64 for this tab.
						boolean result = ServiceAgent.getInstance().takeService(mType).deleteChannelAction(channel);

						Bundle bundle = new Bundle();
						bundle.putInt("channel_id", channel.getId());
						bundle.putString("channel_title", channel.getTitle());
						bundle.putBoolean("result", result);

						Message message = onMessageHandler.obtainMessage(3005);
						message.setData(bundle);
						onMessageHandler.sendMessage(message);
					}
				}.start();
			}
		}).setNegativeButton(R.string.IDS_CANCEL, null).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setType runs before super.onCreate, so the base class sees type 64 during its setup.
		setType(64);
		super.onCreate(savedInstanceState);
		setOnItemLongClickListener(onListViewItemLongClick());
	}

	/**
	 * Nothing to refresh for this tab.
	 */
	public void update() {
	}
}
