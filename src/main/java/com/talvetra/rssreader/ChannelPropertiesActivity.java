/*
 * Shows one feed channel for editing (feed URL, title, favourite flag and the folders it is filed
 * under) and saves the changes through the Service picked by the "type" extra. onCreate reads the
 * channel id, folder id, URL and title from the launching intent, loads the folder tree and the
 * channel, and pre-checks the channel's parent folder and every tag-mapped folder in a
 * FolderAdapter. The OK listener validates the inputs, reloads the channel, applies the edits, and
 * replaces its tag mappings with the checked folder ids. It then returns the results in the
 * launching intent with RESULT_OK. State shared between onCreate and the listeners is the adapter,
 * mChannel, mFavouriteClick and mLastCheckedPosition.
 */
package com.talvetra.rssreader;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.rssreader.library.adapter.FolderAdapter;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.utilities.BitmapUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

public class ChannelPropertiesActivity extends BaseActivity {
	private int mType;
	private int mFolderId;
	private int mChannelId;
	private FolderAdapter mFolderAdapter;
	/**
	 * Adapter position of the single checked folder in mode 1; stays -1 otherwise, and OK reads it
	 * only in mode 1.
	 */
	private int mLastCheckedPosition = -1;
	private Intent mIntent;
	private RssChannel mChannel;
	private Bitmap favouriteIcon_on ;
	private Bitmap favouriteIcon_off ;
	/**
	 * Mirrors the favourite button: seeded from the stored flag in onCreate, toggled by each tap,
	 * and saved by OK as 1 or 0.
	 */
	private boolean mFavouriteClick = false;

	private View.OnClickListener OnCancelClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		};
	}

	private View.OnClickListener OnOkClick() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				EditText etURL = (EditText) findViewById(R.id.ChannelProperties_EditText_URL);
				EditText etName = (EditText) findViewById(R.id.ChannelProperties_EditText_Title);
				String url = etURL.getText().toString().trim();
				String name = etName.getText().toString().trim();
				// Checks run in order URL, name, folder selection, and the first failure shows a
				// dialog and returns without saving; a blank or whitespace-only field fails
				// because of the trim.
				if (url.length() == 0) {
					new AlertDialog.Builder(ChannelPropertiesActivity.this)
							.setTitle(R.string.IDS_DLG_INPUT_CHANNEL_URL)
							.setPositiveButton(R.string.IDS_OK, null).show();
					etURL.requestFocus();
				} else if (name.length() == 0) {
					new AlertDialog.Builder(ChannelPropertiesActivity.this)
							.setTitle(
									R.string.IDS_DLG_CHANNEL_PROPERTIES_INPUT_NAME)
							.setPositiveButton(R.string.IDS_OK, null).show();
					etName.requestFocus();

				} else if (mFolderAdapter.getCheckdCount() == 0) {
					new AlertDialog.Builder(ChannelPropertiesActivity.this)
							.setTitle(
									R.string.IDS_DLG_CHANNEL_PROPERTIES_SELECT_FOLDER)
							.setPositiveButton(R.string.IDS_OK, null).show();
				} else {
					// Check whether the original folder is still selected; if not, the folder id is reset.
					ArrayList<Integer> list = mFolderAdapter
							.getCheckedIdArrayList();
					// Starts true, so in mode 2 the returned folder id falls back to -1 unless the
					// loop below finds a reason to keep it.
					boolean reset = true;

					if (mFolderAdapter.getMode() == 1) {
						int newFolderId = (int) mFolderAdapter
								.getItemId(mLastCheckedPosition);
						if (newFolderId != mFolderId) {
							mFolderId = newFolderId;
							reset = true;
						}
					} else {
						if (list != null) {
							for (int i = 0; i < list.size(); i++) {
								// A match on any checked id keeps the folder, and folder ids 0, -2
								// and -3 are always kept. For example, with mFolderId 5 and
								// checked ids [3, 7], reset stays true and -1 is returned; with
								// [5, 7] it becomes false and 5 is returned.
								if (list.get(i) == mFolderId
										|| mFolderId == 0
										|| mFolderId == -2
										|| mFolderId == -3) {
									reset = false;
									break;
								}
							}
						}
					}

					Service service = ServiceAgent.getInstance().takeService(
							mType);

					// Reloads the stored channel first, so only title, URL and favourite are
					// overwritten and every other field comes from storage.
					service.loadSingleChannelAction(mChannel);
					mChannel.setTitle(name);
					mChannel.setXmlURL(url);
					mChannel.setFavorites(mFavouriteClick == true ? 1 : 0);
					service.queryAndUpdateItemCountAction(mChannel);

					// Clearing before inserting makes the stored mappings equal to exactly the
					// checked list, dropping any folder that was unchecked.
					service.clearTagMappingAction(mChannel);
					service.insertTagMappingAction(list, mChannel);
					// The parent id is cleared to 0, which leaves the checked folders recorded
					// only through the tag mappings just inserted.
					mChannel.setParentId(0);
					service.updateChannelAction(mChannel);

					if (mFolderAdapter.getMode() == 2) {
						if (reset) {
							mFolderId = -1;
						}
					}

					// Reuses the launching intent, so the caller gets back its original extras
					// with these keys overwritten.
					mIntent.putExtra("folder_id", mFolderId);
					mIntent.putExtra("channel_id", mChannelId);
					mIntent.putExtra("title", name);
					mIntent.putExtra("xmlUrl", url);
					mIntent.putExtra("Favorite", mChannel.getFavorites());
					setResult(RESULT_OK, mIntent);
					finish();
				}
			}
		};
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreateWithLayoutResId(savedInstanceState,
				R.layout.channel_properties);
		mIntent = getIntent();
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so an absent folder_id or channel_id arrives
		// as 0.
		mType = extras.getInt("type");
		mFolderId = extras.getInt("folder_id");
		mChannelId = extras.getInt("channel_id");

		EditText t1 = (EditText) findViewById(R.id.ChannelProperties_EditText_URL);
		t1.setText(extras.getString("xmlUrl"));

		EditText t2 = (EditText) findViewById(R.id.ChannelProperties_EditText_Title);
		t2.setText(extras.getString("title"));

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// setCompoundDrawables draws with the bounds already on the drawable, so each icon gets
		// this rect before it is attached.
		Rect rect = RegData.getInstance().getButtonIconSize(this);
		Drawable drawable = getResources().getDrawable(R.drawable.ok);
		drawable.setBounds(rect);
		drawable.setAlpha(255);
		Button bt = (Button) findViewById(R.id.ChannelProperties_Ok);
		bt.setCompoundDrawables(drawable, null, null, null);
		bt.setOnClickListener(OnOkClick());

		drawable = getResources().getDrawable(R.drawable.cancel);
		drawable.setBounds(rect);
		drawable.setAlpha(255);
		bt = (Button) findViewById(R.id.ChannelProperties_Cancel);
		bt.setCompoundDrawables(drawable, null, null, null);
		bt.setOnClickListener(OnCancelClick());

		// Mode 2 is passed here, and every later getMode check branches on the adapter's mode.
		mFolderAdapter = new FolderAdapter(this, mType,
				2);
		Service service = ServiceAgent.getInstance().takeService(mType);
		RssFolder folder = new RssFolder();
		// Fills the empty root RssFolder that the adapter then loads as its list.
		service.readFoldersAction(folder, false, false);

		mFolderAdapter.load(folder);

		mChannel = new RssChannel();
		mChannel.setId(mChannelId);
		service.loadSingleChannelAction(mChannel);

		// Display folder
		if (mChannel != null) {
			// The channel's parent folder is checked first, then every folder mapped to the
			// channel by tags below.
			mFolderAdapter.setCheckedById(mChannel.getParentId(), true);
		}

		// Display tag
		ArrayList<Integer> list = new ArrayList<Integer>();
		service.loadTagMapping(list, mChannel);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				mFolderAdapter.setCheckedById(list.get(i), true);
			}
		}

		Rect icon_size = RegData.getInstance().getLargeButtonIconSize(this);

		// Stays true unless a channel-specific bitmap is shown, and then selects a built-in icon
		// instead.
		boolean flag = true;

		// Check twitter image.
		ImageView imageView = (ImageView) findViewById(R.id.ImageView_Type);
		if (mChannel != null) {
			// A per-channel bitmap is looked up only when the channel has no image filename; with
			// a filename set, the built-in icon is used.
			if (mChannel.getImageFilename() == null
					|| mChannel.getImageFilename().equals("")) {
				Bitmap bitmap = RssUtils.getChannelImage(mType, mChannel);
				if (bitmap != null) {
					flag = false;

					bitmap = BitmapUtils.bitmapScale1(bitmap, icon_size
							.width(), icon_size.height());
					imageView.setImageBitmap(bitmap);
				}
			}

			if (flag) {
				// twitter <-> Rss
				int resource = R.drawable.twitter;
				if (mChannel.getXmlURL().toLowerCase().indexOf(
						"http://twitter.com") == -1) {
					int type = mChannel.getType();
					resource = (type == 520) ? R.drawable.channel_rss_icon
							: R.drawable.channel_pod_icon;
				}

				Bitmap bitmap = BitmapUtils.bitmapScale1(getResources(),
						resource, icon_size.width(), icon_size.height());
				imageView.setImageBitmap(bitmap);
			}
		}

		// Auth info.
		Bitmap bitmap = BitmapUtils.bitmapScale1(getResources(),
				R.drawable.authinfo, icon_size.width(), icon_size.height());

		imageView = (ImageView) findViewById(R.id.ImageView_Auth);
		imageView.setImageBitmap(bitmap);
		if (mChannel != null) {
			AuthInfo authInfo = new AuthInfo();
			authInfo.setTag(mChannel.getXmlURL());
			authInfo.setId(-1);
			// The auth icon stays visible only when stored auth info is found for this channel's
			// feed URL.
			if (!AuthManager.getInstance().loadSingleAuthInfoAction(authInfo)) {
				imageView.setVisibility(imageView.GONE);
			}
		} else {
			imageView.setVisibility(imageView.GONE);
		}

		Rect icon_size_a = RegData.getInstance().getButtonIconSize(this);
		// Both bitmaps are scaled once here and reused by the toggle listener, so a tap only swaps
		// images.
		favouriteIcon_on = BitmapUtils
				.bitmapScale1(BitmapFactory.decodeResource(getApplicationContext()
						.getResources(), R.drawable.favourite_yellow),
						icon_size_a.width(), icon_size_a.height());
		
		favouriteIcon_off = BitmapUtils
		.bitmapScale1(BitmapFactory.decodeResource(getApplicationContext()
				.getResources(), R.drawable.favourite_gray),
				icon_size_a.width(), icon_size_a.height());
		
		
		ImageButton ibFavouriteBtn = (ImageButton) findViewById(R.id.Favorites_Type);

		ibFavouriteBtn.setBackgroundResource(R.drawable.btn_transparent);
		if( mChannel.getFavorites() ==1)
		{
			ibFavouriteBtn.setImageBitmap(favouriteIcon_on);
			mFavouriteClick = true;
		}else
		{
			ibFavouriteBtn.setImageBitmap(favouriteIcon_off);
			mFavouriteClick = false;
		}
		
		ibFavouriteBtn.setOnClickListener(new View.OnClickListener()	{		
			public void onClick(View v) {
				// Reads the current flag, flips it, and shows the matching bitmap, so the icon
				// always shows the value OK will save.
				ImageButton ibFavouriteBtn = (ImageButton) findViewById(R.id.Favorites_Type);
				if (mFavouriteClick) {
					mFavouriteClick = false;
					ibFavouriteBtn.setImageBitmap(favouriteIcon_off);
				} else {
					mFavouriteClick = true;
					ibFavouriteBtn.setImageBitmap(favouriteIcon_on);
				}
			}
		});
		
		
		// Display folder
		ListView folderListView = (ListView) findViewById(R.id.ChannelProperties_ListView);

		folderListView.setAdapter(mFolderAdapter);

		// In mode 1 the incoming folder is checked and its position kept, so the first tap can
		// uncheck it.
		if (mFolderAdapter.getMode() == 1) {
			mLastCheckedPosition = mFolderAdapter.setCheckedById(mFolderId,
					true);
		}

		folderListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				if (mFolderAdapter.getMode() == 1) {
					// Mode 1 keeps a single check by clearing the previous position before
					// checking the new one, and a tap on the already checked row does nothing. In
					// any other mode the tapped position is passed on without clearing others.
					if (mLastCheckedPosition != position) {
						if (mLastCheckedPosition != -1) {
							mFolderAdapter.setCheckedByPosition(
									mLastCheckedPosition, false);
						}
						mLastCheckedPosition = position;
						mFolderAdapter.setCheckedByPosition(position, true);
						mFolderAdapter.notifyDataSetChanged();
					}
				} else {
					mFolderAdapter.setCheckedByPosition(position);
					mFolderAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		mIntent = null;
		// Clears the adapter's loaded folder data before dropping the reference.
		mFolderAdapter.clear();
		mFolderAdapter = null;
	}
}
