/*
 * Toggle button that draws only one centred picture, one resource when checked and another when
 * not, in place of ToggleButton's own drawing; setCheckImage and setUnCheckImage choose the two
 * resources.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.talvetra.rssreader.R;
import com.talvetra.rssreader.library.utilities.BitmapUtils;

public class MyToggleButton extends ToggleButton {
	private int mCheckImageId = R.drawable.mp_repeat;
	private int mUnCheckImageId = R.drawable.mp_unrepeat;

	public MyToggleButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void drawableStateChanged() {
		// Forces a transparent background on every state change, before the framework updates the
		// state drawables.
		this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		super.drawableStateChanged();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap;
		if (this.isChecked()) {
			bitmap = BitmapUtils.bitmapScale1(this
					.getResources(), mCheckImageId);
		} else {
			bitmap = BitmapUtils.bitmapScale1(this
					.getResources(), mUnCheckImageId);
		}
		// The bitmap is fetched through BitmapUtils on every draw; integer halves of the size
		// difference centre it, and they go negative when the bitmap is larger than the view.
		canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2,
				(getHeight() - bitmap.getHeight()) / 2, null);
	}

	public void setCheckImage(int id) {
		mCheckImageId = id;
	}

	public void setUnCheckImage(int id) {
		mUnCheckImageId = id;
	}

}
