/*
 * Web view with the same edge-drag handling as the news list: a GestureDetector drives onDown and
 * doScroll, which pick horizontal or vertical mode and track capped offsets that onDraw applies as
 * a canvas shift. Here the listener is told only on ACTION_UP, and the offsets are cleared after
 * that. The scroll that picks a mode stores no offset, so offsets start from the next scroll
 * event.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.talvetra.rssreader.library.model.RegData;

public class NewsWebView extends WebView {
	public static String ACTION_NEXT_NEWS ="next_news";
	
	private static final int TOUCH_MODE_INITIAL_STATE = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_VSCROLL = 0x20;
	private static final int TOUCH_MODE_HSCROLL = 0x40;
	private static final int HORIZONTAL_SCROLL_THRESHOLD = 100;
	private static final int VERTICAL_SCROLL_THRESHOLD = -40;
	private int mTouchMode = TOUCH_MODE_INITIAL_STATE;
	private int mViewStartX, mViewStartY;

	// 移动过程中的事件监听器
	private OnMovingListener mOnMovingListener = null;

	GestureDetector mGestureDetector = new GestureDetector(new WebViewGestureListener(this));

	public NewsWebView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/**
	 * True when a horizontal drag cannot scroll the page further: the page fits the width, or the
	 * finger moves right (deltaX < 0) with scrollX at 0, or it moves left with the right edge
	 * reached. Example: range 1200, width 480 and scrollX 720 count as the right edge.
	 */
	private boolean atHEdge(int deltaX) {
		int range = this.computeHorizontalScrollRange();
		int width = this.getWidth();

		if (range <= width) {
			return true;
		}

		int offset = this.getScrollX();
		if (deltaX < 0) {
			return offset == 0;
		}

		return (range <= width + offset);
	}

	private boolean atVEdge() {
		return (this.getScrollY() == 0);
	}

	void doScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		int deltaX = (int) e1.getX() - (int) e2.getX();
		int deltaY = (int) e1.getY() - (int) e2.getY();
		if (mTouchMode == TOUCH_MODE_DOWN) {
			// Ties go to vertical; a scroll that starts neither mode leaves DOWN set, so the next
			// event tries again.
			if (Math.abs(deltaX) > Math.abs(deltaY)) {
				if (atHEdge(deltaX)) {
					mTouchMode = TOUCH_MODE_HSCROLL;
				}
			} else {
				if (atVEdge() && deltaY < 0) {
					mTouchMode = TOUCH_MODE_VSCROLL;
				}
			}
		} else if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) {
			// The offset is capped at 100 and stops updating once it reaches 100: deltas 60, 150,
			// 90 store 60, then 100, then stay at 100. Rightward moves give negative values, which
			// keep updating.
			if (mViewStartX < HORIZONTAL_SCROLL_THRESHOLD) {
				mViewStartX = (deltaX > HORIZONTAL_SCROLL_THRESHOLD ? HORIZONTAL_SCROLL_THRESHOLD
						: deltaX);
			}
		} else if ((mTouchMode & TOUCH_MODE_VSCROLL) != 0) {
			if (mViewStartY > VERTICAL_SCROLL_THRESHOLD) {
				// Updates only while the stored offset is above -40, and the new value is capped
				// at -40.
				mViewStartY = (deltaY < VERTICAL_SCROLL_THRESHOLD ? VERTICAL_SCROLL_THRESHOLD
						: deltaY);
			}
		}
	}

	public void onDown(MotionEvent e) {
		mTouchMode = TOUCH_MODE_DOWN;
		mViewStartX = 0;
		mViewStartY = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		int transX = 0, transY = 0;
		canvas.save();
		// Only the active mode's offset shifts the canvas; the other offset is ignored.
		if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) 
		{
			transX = -mViewStartX;
		} 
		else if ((mTouchMode & TOUCH_MODE_VSCROLL) != 0) 
		{
			transY = -mViewStartY;
		}
		canvas.translate(transX, transY);
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		int action = ev.getAction();
		boolean gestureEnabled = RegData.getInstance().isGustureNewsEnable();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The detector sees the down first so onDown resets state before WebView handles the
			// event.
			mGestureDetector.onTouchEvent(ev);
			handled = super.onTouchEvent(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			// Move events update the offsets through the detector but are not reported to the
			// listener.
			handled = super.onTouchEvent(ev);
			mGestureDetector.onTouchEvent(ev);
			break;

		case MotionEvent.ACTION_CANCEL:
			mGestureDetector.onTouchEvent(ev);
			handled = super.onTouchEvent(ev);
			break;

		case MotionEvent.ACTION_UP:
			mGestureDetector.onTouchEvent(ev);
			if (mOnMovingListener!= null && gestureEnabled) {
				mOnMovingListener.OnMove(MotionEvent.ACTION_UP,
						mViewStartX, mViewStartY);
			}
			// Reset after the listener has seen the final offset. The mode is not reset, so
			// drawing falls back to no shift.
			mViewStartX=0;
			mViewStartY=0;
			handled = super.onTouchEvent(ev);
			break;

		default:
			// Other actions, such as extra pointers, reach only the detector.
			handled = mGestureDetector.onTouchEvent(ev);
			break;
		}
		return handled;
	}

	/**
	 * 手势事件相应
	 */
	public class WebViewGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Holds the owning NewsWebView, so the casts in onDown and onScroll hold.
		 */
		private View mView = null;

		public WebViewGestureListener(View view) {
			mView = view;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			((NewsWebView) mView).onDown(e);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			((NewsWebView) mView).doScroll(e1, e2, distanceX, distanceY);
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}


	// 移动事件处理
	public interface OnMovingListener {
		void OnMove(int action, int newX, int newY);
	};

	/**
	 * 设置移动事件监听器
	 */
	public void setOnMovingListener(OnMovingListener listener) {
		mOnMovingListener = listener;
	}
}
