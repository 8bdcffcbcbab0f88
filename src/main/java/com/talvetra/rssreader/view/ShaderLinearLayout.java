/*
 * Paints a two-color linear gradient behind a LinearLayout's children, using plain XML attributes
 * with no namespace. The constructor parses the comma-separated colors and keyword positions once;
 * onDraw turns the keywords into pixel coordinates from the current size on each draw and fills
 * either a plain or a round-cornered rectangle.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.StringTokenizer;

public class ShaderLinearLayout extends LinearLayout {
	private int mBeginColor;
	private int mEndColor;
	/**
	 * Keywords default to empty, so onDraw can call equalsIgnoreCase on them even when an
	 * attribute is missing.
	 */
	private String mBeginX = "";
	private String mBeginY = "";
	private String mEndX = "";
	private String mEndY = "";
	private boolean mRoundRect;

	public ShaderLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A LinearLayout skips onDraw by default; clearing this flag is what makes the gradient
		// appear.
		setWillNotDraw(false);

		mBeginColor = parseColor(attrs.getAttributeValue(null, "beginColor"));
		mEndColor = parseColor(attrs.getAttributeValue(null, "endColor"));

		String beginPos = attrs.getAttributeValue(null, "beginPosition");
		String endPos = attrs.getAttributeValue(null, "endPosition");
		StringTokenizer tokenizer;
		// Splits "x, y" on the comma and trims each part, so "left , top" gives left and top; a
		// single token sets only x, and tokens after the second are ignored.
		if (beginPos != null) {
			tokenizer = new StringTokenizer(beginPos, ",");
			if (tokenizer.hasMoreElements()) {
				mBeginX = (String) tokenizer.nextElement();
				mBeginX = mBeginX.trim();
				if (tokenizer.hasMoreElements()) {
					mBeginY = (String) tokenizer.nextElement();
					mBeginY = mBeginY.trim();
				}
			}
		}
		if (endPos != null) {
			tokenizer = new StringTokenizer(endPos, ",");
			if (tokenizer.hasMoreElements()) {
				mEndX = (String) tokenizer.nextElement();
				mEndX = mEndX.trim();
				if (tokenizer.hasMoreElements()) {
					mEndY = (String) tokenizer.nextElement();
					mEndY = mEndY.trim();
				}
			}
		}

		mRoundRect = attrs.getAttributeBooleanValue(null, "roundRect", false);
	}

	/**
	 * Reads "r,g,b" as decimal components, so "255, 128, 0" gives opaque orange through Color.rgb.
	 * A null string or fewer than three parts yields 0, which is fully transparent; a non-numeric
	 * part makes parseInt throw NumberFormatException.
	 */
	private int parseColor(String color) {
		int ret = 0;
		if (color != null) {
			StringTokenizer st = new StringTokenizer(color, ",");
			int r = 0, g = 0, b = 0;
			if (st.hasMoreElements()) {
				r = Integer.parseInt(((String) st.nextElement()).trim());
				if (st.hasMoreElements()) {
					g = Integer.parseInt(((String) st.nextElement()).trim());
					if (st.hasMoreElements()) {
						b = Integer
								.parseInt(((String) st.nextElement()).trim());
						ret = Color.rgb(r, g, b);
					}
				}
			}
		}
		return ret;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int width = getWidth();
		int height = getHeight();

		int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
		// Keywords are matched case-insensitively; a missing or unknown keyword leaves its
		// coordinate at 0.
		if (mBeginX.equalsIgnoreCase("left")) {
			x0 = 0;
		} else if (mBeginX.equalsIgnoreCase("center")) {
			x0 = width / 2;
		} else if (mBeginX.equalsIgnoreCase("right")) {
			x0 = width;
		}
		if (mBeginY.equalsIgnoreCase("top")) {
			y0 = 0;
		} else if (mBeginY.equalsIgnoreCase("center")) {
			y0 = height / 2;
		} else if (mBeginY.equalsIgnoreCase("bottom")) {
			y0 = height;
		}
		if (mEndX.equalsIgnoreCase("left")) {
			x1 = 0;
		} else if (mEndX.equalsIgnoreCase("center")) {
			x1 = width / 2;
		} else if (mEndX.equalsIgnoreCase("right")) {
			x1 = width;
		}
		if (mEndY.equalsIgnoreCase("top")) {
			y1 = 0;
		} else if (mEndY.equalsIgnoreCase("center")) {
			y1 = height / 2;
		} else if (mEndY.equalsIgnoreCase("bottom")) {
			y1 = height;
		}

		// For a 200 by 100 view with begin "left,top" and end "right,bottom", the gradient runs
		// from (0,0) to (200,100); when every keyword is missing, both ends fall at (0,0).
		Shader shader = new LinearGradient(x0, y0, x1, y1, new int[] {
				mBeginColor, mEndColor }, null, Shader.TileMode.REPEAT);
		Paint p = new Paint();
		p.setShader(shader);

		if (!mRoundRect) {
			canvas.drawRect(0, 0, width, height, p);
		} else {
			RectF oval = new RectF(0, 0, width, height);
			// Corners use a fixed radius of 6 pixels on both axes.
			canvas.drawRoundRect(oval, 6, 6, p);
		}
	}
}
