/*
 * Draws a scaled startup logo with optional text lines below it, and can animate a series of
 * bubble images above it. bufferDraw renders the logo and its text once into an off-screen bitmap;
 * the constructor calls it, and each setter calls it again when its value changes, so onDraw only
 * centers and copies that bitmap. When showBubble is true, a Handler on the constructing thread
 * steps through the bubble frames and triggers redraws; release stops those messages and frees the
 * buffer.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.model.RegData;

import java.util.ArrayList;
import java.util.Random;

public class StartupLogo extends View {

	private final int ID_DRAW = 1;

	private Bitmap mBufferBitmap;
	private int imageWidth;
	private int imageHeight;
	private boolean mShowVersion = false;
	private boolean mShowTrialDay = false;
	private boolean mShowCorpInfo = false;
	private boolean mShowBubble = false;
	private int mTrialDay;
	/**
	 * Read from the scale attribute, default 1, and applied to the logo size before the buffer is
	 * built.
	 */
	private double mScale = 1;

	private final int OFFSET_X = -75;
	private final int OFFSET_Y = -170;
	/**
	 * Random offset of 0 to 9 pixels, picked once per animation round and added to both bubble
	 * coordinates.
	 */
	private int rnumber = 0;
	/**
	 * -1 means no bubble is drawn; 0 to 16 index into mBubbleList.
	 */
	private int mBubbleIndex = -1;
	private ArrayList<Bitmap> mBubbleList;
	private final Integer[] BUBBLE_ICONS = { R.drawable.bubble_00,
			R.drawable.bubble_01, R.drawable.bubble_02, R.drawable.bubble_03,
			R.drawable.bubble_04, R.drawable.bubble_05, R.drawable.bubble_06,
			R.drawable.bubble_07, R.drawable.bubble_08, R.drawable.bubble_09,
			R.drawable.bubble_10, R.drawable.bubble_11, R.drawable.bubble_12,
			R.drawable.bubble_13, R.drawable.bubble_14, R.drawable.bubble_15,
			R.drawable.bubble_16 };

	public StartupLogo(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		String showVersion = attrs.getAttributeValue(null, "showVersion");
		if (showVersion != null && showVersion.equalsIgnoreCase("true")) {
			mShowVersion = true;
		}
		String showTrialDay = attrs.getAttributeValue(null, "showTrialDay");
		if (showTrialDay != null && showTrialDay.equalsIgnoreCase("true")) {
			mShowTrialDay = true;
		}
		String showCorpInfo = attrs.getAttributeValue(null, "showCorpInfo");
		if (showCorpInfo != null && showCorpInfo.equalsIgnoreCase("true")) {
			mShowCorpInfo = true;
		}

		String showBubble = attrs.getAttributeValue(null, "showBubble");
		if (showBubble != null && showBubble.equalsIgnoreCase("true")) {
			mShowBubble = true;
		}

		// Flags and scale must be set before bufferDraw, which reads them to size and fill the
		// buffer.
		mScale = attrs.getAttributeFloatValue(null, "scale", 1);

		bufferDraw();

		if (mShowBubble) {
			mBubbleList = new ArrayList<Bitmap>();
			for (int i = 0; i < BUBBLE_ICONS.length; i++) {
				mBubbleList.add(BitmapFactory.decodeResource(ctx.getResources(),
						BUBBLE_ICONS[i]));
			}

			// onMessageHandler is a field initializer, which runs before this constructor body, so
			// it already exists here; this first message starts the animation loop.
			Message msg = onMessageHandler.obtainMessage(ID_DRAW);
			onMessageHandler.sendMessage(msg);
		}
	}

	Handler onMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Each ID_DRAW advances one frame and posts the next ID_DRAW, so a single message
			// keeps the loop going. Frames are 25 ms apart; after the 17th frame the index returns
			// to -1 and the pause lasts 300 to 799 ms.
			if (msg.what == ID_DRAW) {
				if (mBubbleList != null) {
					Message draw = onMessageHandler.obtainMessage(ID_DRAW);
					mBubbleIndex++;
					if (mBubbleIndex >= mBubbleList.size()) {
						// Animation round finished: pause for a random time before the next one
						mBubbleIndex = -1;
						invalidate();

						Random r = new Random();
						rnumber = r.nextInt(10);
						int time = r.nextInt(500) + 300;
						onMessageHandler.sendMessageDelayed(draw, time);
					} else {
						invalidate();
						onMessageHandler.sendMessageDelayed(draw, 25);
					}
				}
			}

		}
	};

	/**
	 * Rebuilds the whole buffer from the logo resource: it scales the logo, adds 80 pixels of
	 * height for text, draws each enabled line centered, and recycles the decoded source once it
	 * is copied. A 200 by 60 logo at scale 1.5 gives a 300 by 170 buffer.
	 */
	private void bufferDraw() {
		Bitmap img = BitmapFactory.decodeResource(getResources(),
				R.drawable.act_logo);

		imageWidth = (int) ((double) img.getWidth() * mScale);
		imageHeight = (int) ((double) img.getHeight() * mScale);

		BitmapDrawable d = new BitmapDrawable(img);
		d.setBounds(0, 0, imageWidth, imageHeight);

		mBufferBitmap = Bitmap.createBitmap(imageWidth, imageHeight + 80,
				img.getConfig());

		Canvas canvas = new Canvas(mBufferBitmap);
		int top = 0;
		int len = 0;
		d.draw(canvas);

		img.recycle();

		len = imageHeight + 8;

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setAntiAlias(true);
		if (mShowVersion) {
			paint.setTextSize(11);
			top = len + 5;
			Resources res = getResources();
			String version = String
					.format("%s:%s", res.getString(R.string.IDS_VERSION),
							RegData.getInstance(getContext()).getVersion());
			top = exDrawText(canvas, paint, version, imageWidth, top);
		}
		if (mShowTrialDay) {

			Resources res = getResources();
			len += 30;
			paint.setTextSize(14);
			String text = "";
			// mTrialDay stays 0 until setTrialDay changes it, which gives the expired text; any
			// other value is shown minus one, so 5 prints 4.
			if (mTrialDay != 0) {
				text = String.format("%d %s", mTrialDay - 1,
						res.getString(R.string.IDS_TRIAL_DAY_REMAIN));
			} else {
				text = res.getString(R.string.IDS_TRAIL_DAY_EXPIRED);
			}

			top = exDrawText(canvas, paint, text, imageWidth, len);
		}
		if (mShowCorpInfo) {

			top = len + 30;
			paint.setTextSize(10);
			String text = "(c) 2006-2011 Example Corp. All rights reserved.";
			top = exDrawText(canvas, paint, text, imageWidth, top);
			paint.setTextSize(11);
			text = "service@company.example";
			top = exDrawText(canvas, paint, text, imageWidth, top);
			text = "http://www.company.example";
			top = exDrawText(canvas, paint, text, imageWidth, top);
		}
	}

	/**
	 * Centers text within width with top as its baseline, and returns the next baseline: the
	 * text's measured height plus 5 pixels lower.
	 */
	private int exDrawText(Canvas canvas, Paint paint, String text, int width,
			int top) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		canvas.drawText(text, (width - bounds.width()) / 2, top, paint);
		return top + bounds.height() + 5;
	}

	public boolean getShowCorpInfo() {
		return mShowCorpInfo;
	}

	public boolean getShowTrialDay() {
		return mShowTrialDay;
	}

	public int getTrialDay() {
		return mTrialDay;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int width = getWidth();
		int height = getHeight();
		int left = (width - imageWidth) / 2;
		int top = (height - imageHeight) / 2;
		if (mShowCorpInfo) {
			top -= 40;
		}
		if (mBufferBitmap != null) {
			canvas.drawBitmap(mBufferBitmap, left, top, null);
		}
		if (mBubbleIndex != -1) {
			if (mBubbleList != null) {
				canvas.drawBitmap(mBubbleList.get(mBubbleIndex),
						width / 2 + OFFSET_X + rnumber, top + OFFSET_Y
								+ rnumber, null);
			}
		}
	}

	/**
	 * Removing pending frames stops the loop from posting again; onDraw skips the buffer once it
	 * is null.
	 */
	public void release() {
		onMessageHandler.removeMessages(ID_DRAW);
		mBufferBitmap.recycle();
		mBufferBitmap = null;
	}

	/**
	 * Each setter rebuilds the buffer and redraws only when the value actually changes.
	 */
	public void setShowCorpInfo(boolean showCorpInfo) {
		if (mShowCorpInfo != showCorpInfo) {
			mShowCorpInfo = showCorpInfo;
			bufferDraw();
			invalidate();
		}
	}

	public void setShowTrialDay(boolean showTrialDay) {
		if (mShowTrialDay != showTrialDay) {
			mShowTrialDay = showTrialDay;
			bufferDraw();
			invalidate();
		}
	}

	public void setTrialDay(int trialDay) {
		if (mTrialDay != trialDay) {
			mTrialDay = trialDay;
			bufferDraw();
			invalidate();
		}
	}
}
