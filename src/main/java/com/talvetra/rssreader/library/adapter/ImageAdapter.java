/*
 * Supplies a Gallery with one 100x100 image view per channel, all of one channel type. The
 * constructor pairs each channel id with its feed URL by index and decodes only the fallback icons
 * that type needs. For RSS and podcast channels, getView looks up a stored image file once, caches
 * the path in the channel's record and shows a downsampled copy. When no usable image exists, it
 * falls back to a Twitter or type icon. update re-reads the path for one channel.
 */
package com.talvetra.rssreader.library.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private int mType;
	private ArrayList<ChannelInfo> mItems;
	private int mChannelIdIndex;
	private Bitmap mRssIcon;
	private Bitmap mWatchIcon;
	private Bitmap mPodcastIcon;
	private Bitmap mTwitterIcon;
	private int mGalleryItemBackground;

	/**
	 * items and xmlUrls are read in parallel by index, so xmlUrls needs at least as many entries
	 * as items.
	 */
	public ImageAdapter(Context c, int type, ArrayList<Integer> items,
			int channeIdIndex, ArrayList<String> xmlUrls) {
		this.mContext = c;
		this.mType = type;

		mItems = new ArrayList<ChannelInfo>();
		for (int i = 0; i < items.size(); i++) {
			ChannelInfo info = new ChannelInfo();
			info.setId((int) items.get(i));
			info.setXmlURL(xmlUrls.get(i));
			mItems.add(info);
		}
		mChannelIdIndex = channeIdIndex;

		// The first attribute of the Gallery1 styleable becomes the background of every item; it
		// is 0 when the theme does not set it.
		TypedArray a = mContext.obtainStyledAttributes(R.styleable.Gallery1);
		mGalleryItemBackground = a.getResourceId(0, 0);
		a.recycle();

		// 8 = RSS channel, 16 = podcast channel, 32 = watch channel
		if (mType == RssType.RT_RSS) {
			// RSS and podcast types also decode the Twitter icon, because getView uses it for
			// Twitter-URL feeds of either type; icons for other types stay null.
			mRssIcon = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.channel_rss_icon);
			mTwitterIcon = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.twitter);
		} else if (mType == RssType.RT_PODCAST) {
			mPodcastIcon = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.channel_pod_icon);
			mTwitterIcon = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.twitter);
		} else if (mType == RssType.RT_WATCH) {
			mWatchIcon = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.channel_watch_icon);
		}
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		ChannelInfo channelInfo = mItems.get(position);
		return channelInfo.getId();
	}

	/**
	 * A fresh ImageView is built on every call; convertView is not reused.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView imageView = new ImageView(this.mContext);

		boolean bShowIcon = true;
		ChannelInfo channelInfo = mItems.get(position);
		if (mType == RssType.RT_RSS || mType == RssType.RT_PODCAST) {
			// The image path is resolved lazily and cached in the ChannelInfo, so RssUtils is
			// asked again only while no non-empty path has been found.
			if (channelInfo.getImageFilename() == null
					|| channelInfo.getImageFilename().length() == 0) {
				String imageFileName = RssUtils.getImageFilename(mType,
						channelInfo.getId());
				if (imageFileName != null && imageFileName.length() != 0) {
					channelInfo.setImageFilename(imageFileName);
				}
			}

			if (channelInfo.getImageFilename() == null
					|| channelInfo.getImageFilename().length() == 0) {
				bShowIcon = true;
			} else {
				// Any exception while decoding leaves bShowIcon true, so the item falls back to an
				// icon.
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();

					// The first pass reads only the image dimensions, so no full-size bitmap is
					// allocated.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(channelInfo.getImageFilename(),
							options);

					// The shrink factor is the larger of the width and height ratios against
					// 50x50. For example, a 400x300 image gives max(8, 6) = 8 and decodes to about
					// 50x37; BitmapFactory treats a factor below 1 as 1.
					int reqWidth = 50;
					int reqHeight = 50;
					// Calculate inSampleSize
					int sampleSize = Math.max(options.outWidth / reqWidth,
							options.outHeight / reqHeight);

					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;
					Bitmap bmp = BitmapFactory.decodeFile(
							channelInfo.getImageFilename(), options);
					// A decoded image smaller than 5 pixels on a side counts as unusable, so the
					// type icon is shown instead.
					if (bmp != null && bmp.getWidth() >= 5
							&& bmp.getHeight() >= 5) {
						bShowIcon = false;
						imageView.setImageBitmap(bmp);
					} else {
						bmp.recycle();
						bShowIcon = true;
					}
				} catch (Exception e) {
				}
			}
		}
		if (bShowIcon == true) {
			switch (mType) {
			case RssType.RT_RSS:
			case RssType.RT_PODCAST:
				// A feed whose lowercased URL starts with Attribute.TWITTER_URL gets the Twitter
				// icon, whether it is an RSS or a podcast channel.
				if (channelInfo.getXmlURL().toLowerCase()
						.indexOf(Attribute.TWITTER_URL) == 0) {
					imageView.setImageBitmap(mTwitterIcon);
				} else if (mType == RssType.RT_RSS) {
					imageView.setImageBitmap(mRssIcon);
				} else {
					imageView.setImageBitmap(mPodcastIcon);
				}
				break;
			case RssType.RT_WATCH:
				imageView.setImageBitmap(mWatchIcon);
				break;
			default:
				break;
			}
		}

		imageView.setBackgroundResource(mGalleryItemBackground);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		imageView.setLayoutParams(new Gallery.LayoutParams(100, 100));

		return imageView;
	}

	/**
	 * Refreshes the cached image path of the channel with a matching id, and an empty lookup keeps
	 * the previous path. The new image appears the next time getView runs for that position.
	 */
	public void update(RssChannel channel) {
		for (int i = 0; i < mItems.size(); i++) {
			ChannelInfo channelInfo = mItems.get(i);
			if (channelInfo.getId() == channel.getId()) {
				String imageFilename = RssUtils.getImageFilename(mType,
						channelInfo.getId());
				if (imageFilename != null && imageFilename.length() != 0) {
					channelInfo.setImageFilename(imageFilename);
				}
				break;
			}
		}
	}

	private class ChannelInfo {
		private int mId;
		private String mXmlURL;
		private String mImageFilename = null;
		private boolean mIsFinished = false;

		public int getId() {
			return mId;
		}

		public String getImageFilename() {
			return mImageFilename;
		}

		public synchronized boolean getIsFinished() {
			return mIsFinished;
		}

		public String getXmlURL() {
			return mXmlURL;
		}

		public void setId(int id) {
			if (mId != id)
				mId = id;
		}

		/**
		 * imageFilename must be non-null, since equals is called on it; the callers shown pass
		 * only non-empty strings.
		 */
		public void setImageFilename(String imageFilename) {
			if (!imageFilename.equals(mImageFilename)) {
				mImageFilename = imageFilename;
			}
		}

		synchronized public void setIsFinished(boolean isFinished) {
			if (mIsFinished != isFinished)
				mIsFinished = isFinished;
		}

		public void setXmlURL(String xmlURL) {
			if (mXmlURL != xmlURL)
				mXmlURL = xmlURL;
		}
	}
}
