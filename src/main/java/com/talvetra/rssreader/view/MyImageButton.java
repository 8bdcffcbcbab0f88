/*
 * Image button on the default button background that can draw a red outline over its image. The
 * outline is switched on by an unprefixed border="true" layout attribute, in any case, or by
 * setBorder.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.talvetra.rssreader.R;

public class MyImageButton extends ImageButton {
	private boolean mBorder;

	public MyImageButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		String sflag = attributeSet.getAttributeValue(null, "border");
		if ("true".equalsIgnoreCase(sflag)) {
			mBorder = true;
		} else {
			mBorder = false;
		}
		
		setBackgroundResource(R.drawable.btn_default);
	}

	public boolean getBorder() {
		return mBorder;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (true == mBorder) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.RED);
			// The stroke rectangle is inset 4px left, 2px top, 5px right and 6px bottom, and is
			// drawn after super so it sits on top of the image.
			RectF frame1 = new RectF(4, 2, getWidth() - 5, getHeight() - 6);
			canvas.drawRect(frame1, paint);
		}
	}

	public void setBorder(boolean border) {
		if (mBorder != border) {
			mBorder = border;
		}
	}
}
