/*
 * Shows a scaled background image with a small flip image that travels along an arc above it,
 * cycling through five frames. The constructor copies the background and each frame into new
 * scaled bitmaps and starts a Handler loop that advances mImageIndex every 150 ms and redraws;
 * onDraw places the current frame from that index. release ends the loop and frees the bitmaps.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.talvetra.rssreader.R;

import java.util.ArrayList;

public class SyncImageView extends View {

	private int mImageIndex = -1;
	private double mScale = 1;
	private int iw;
	private int ih;
	private Bitmap mBitmapBG = null;
	private ArrayList<Bitmap> mImageList;
	private final int ID_DRAW = 1;
	private final int ID_FINISH = 100;

	/**
	 * One-based frame numbers played in order: 13 steps that go from frame 1 to 5, back to 1 and
	 * up to 5 again.
	 */
	private Integer[] mImageSequence = { 1, 2, 3, 4, 5, 4, 3, 2, 1, 2, 3, 4, 5 };

	public SyncImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		mScale = attrs.getAttributeFloatValue(null, "scale", 1);

		Bitmap bitmap = BitmapFactory.decodeResource(ctx
				.getApplicationContext().getResources(), R.drawable.sync_bg);

		iw = (int) ((double) bitmap.getWidth() * mScale);
		ih = (int) ((double) bitmap.getHeight() * mScale);
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		bd.setBounds(0, 0, iw, ih);
		mBitmapBG = Bitmap.createBitmap(iw, ih, bitmap.getConfig());
		bd.draw(new Canvas(mBitmapBG));
		bitmap.recycle();

		Integer[] images = { R.drawable.sync_flip_1, R.drawable.sync_flip_2,
				R.drawable.sync_flip_3, R.drawable.sync_flip_4,
				R.drawable.sync_flip_5 };
		mImageList = new ArrayList<Bitmap>();
		for (int i = 0; i < images.length; i++) {
			bitmap = BitmapFactory.decodeResource(ctx.getApplicationContext()
					.getResources(), images[i]);
			// These locals hide the fields iw and ih, so each frame keeps its own scaled size
			// while the fields keep the background's.
			int iw = (int) ((double) bitmap.getWidth() * mScale);
			int ih = (int) ((double) bitmap.getHeight() * mScale);
			bd = new BitmapDrawable(bitmap);
			bd.setBounds(0, 0, iw, ih);
			Bitmap bitmap2 = Bitmap.createBitmap(iw, ih, bitmap.getConfig());
			bd.draw(new Canvas(bitmap2));
			mImageList.add(bitmap2);
			bitmap.recycle();
		}

		Message msg = new Message();
		msg.what = ID_DRAW;
		onMessageHandler.sendMessage(msg);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();

		int x = (width - iw) / 2;
		// The background is centered horizontally and placed at one third of the free height.
		int y = (height - ih) / 3;
		if (mBitmapBG != null) {
			canvas.drawBitmap(mBitmapBG, x, y, null);
		}

		// The angle goes from 180 degrees at index 0 to 360 at index 12 in steps of 15 (180/12 in
		// integer math); screen y grows downward, so the frame rises above its start. With iw 200,
		// rx is 65 and ry 45; at index 6 the angle is 270, so x stays at width/2 - 20 and y moves
		// up 45.
		if (mImageIndex != -1 && mImageList != null) {
			// Position the flip image on an elliptic arc over the background
			double a = (mImageIndex * (180 / (mImageSequence.length - 1)) + 180)
					/ 180.0 * Math.PI;
			x = width / 2 - 20;
			int rx = iw / 2 - 35;
			int ry = (int) (rx * 0.7);
			x += (int) (Math.cos(a) * rx);
			y += (int) (Math.sin(a) * ry);
			canvas.drawBitmap(
					mImageList.get(mImageSequence[mImageIndex].intValue() - 1),
					x, y, null);
		}
	}

	Handler onMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == ID_DRAW) {
				Message draw = obtainMessage();
				draw.what = ID_DRAW;
				// After the 13th step the index wraps to -1, giving one 150 ms step with only the
				// background before the cycle starts again.
				mImageIndex++;
				if (mImageIndex >= mImageSequence.length) {
					mImageIndex = -1;
				}
				invalidate();
				if (!isFinish && onMessageHandler != null) {
					onMessageHandler.sendMessageDelayed(draw, 150);
				}
			} else if (msg.what == ID_FINISH) {
				// Once this is set, a later ID_DRAW still redraws but posts no follow-up, so the
				// loop ends.
				isFinish = true;
				try {
					finalize();
				} catch (Throwable e) {
				}
			}
		}

		private boolean isFinish = false;
	};

	/**
	 * ID_FINISH is queued, not handled at once, so a pending ID_DRAW may still run around it;
	 * onDraw's null checks cover the bitmaps released here.
	 */
	public void release() {
		Message msg = onMessageHandler.obtainMessage();
		msg.what = ID_FINISH;
		onMessageHandler.sendMessage(msg);

		mImageList.clear();
		mImageList = null;
		mBitmapBG.recycle();
		mBitmapBG = null;
	}
}
