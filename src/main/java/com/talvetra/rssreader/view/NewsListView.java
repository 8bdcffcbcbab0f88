/*
 * List view that lets a drag pull the whole list sideways or down once the list is at an edge, and
 * reports that pull to a listener. A GestureDetector calls onDown, which resets state, and
 * doScroll, which picks a mode on the first scroll and then tracks mViewStartX or mViewStartY.
 * onDraw shifts the canvas by those offsets. onTouchEvent still passes events to ListView for
 * normal scrolling, and sends the offsets to OnMovingListener on move and up when RegData enables
 * news gestures.
 */
package com.talvetra.rssreader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.talvetra.rssreader.library.model.RegData;

public class NewsListView extends ListView {
	public static final String ACTION_CHANGE_CHANNEL = "change_channel";
	
	// 内部状态定义
	private static final int TOUCH_MODE_INITIAL_STATE = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	/**
	 * Modes are distinct bits tested with &, but mTouchMode is only ever assigned, never combined,
	 * so one mode holds at a time.
	 */
	private static final int TOUCH_MODE_VSCROLL = 0x20;
	private static final int TOUCH_MODE_HSCROLL = 0x40;

	private static final int HORIZONTAL_SCROLL_THRESHOLD = 100;	// 水平移动过层阈值
	private static final int VERTICAL_SCROLL_THRESHOLD = -40;	// 垂直移动过层阈值
	private int mTouchMode = TOUCH_MODE_INITIAL_STATE;			// 移动状态
	private int mViewStartX;									// 当前移动水平偏移
	private int mViewStartY;									// 当前移动垂直偏移
	private OnMovingListener mOnMovingListener = null;			// 移动事件处理程序

	GestureDetector mGestureDetector = new GestureDetector(
			new ListViewGestureListener(this));

	public NewsListView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/**
	 * True when a horizontal drag cannot scroll content: the content is no wider than the view, or
	 * the finger moves right (deltaX < 0) with scrollX at 0, or it moves left with the right edge
	 * reached.
	 */
	private boolean atHEdge(int deltaX) {
		int range = this.computeHorizontalScrollRange();
		int width = this.getWidth();
		boolean ret;

		if (range <= width) {
			ret = true;
		} else {
			int offset = this.getScrollX();
			if (deltaX < 0) {
				ret = offset == 0;
			} else {
				ret = range <= width + offset;
			}
		}
		return ret;
	}

	
	/**
	 * 垂直移动达到边界
	 * @return 布尔
	 */
	private boolean atVEdge() {
		return (this.getScrollY() == 0);
	}

	// 滚动视图
	void doScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Both deltas are measured from the gesture's first down point e1, and are positive when
		// the finger has moved left or up.
		int deltaX = (int)e1.getX() - (int)e2.getX();
		int deltaY = (int)e1.getY() - (int)e2.getY();
		// A scroll that starts neither mode leaves DOWN set, so the next scroll event tries again.
		if (mTouchMode == TOUCH_MODE_DOWN) {
			if (Math.abs(deltaX) > Math.abs(deltaY)) {
				if (atHEdge(deltaX)) {
					mTouchMode = TOUCH_MODE_HSCROLL;
					mViewStartX = deltaX;
				}
			} else {
				if (atVEdge() && deltaY < 0) {
					mTouchMode = TOUCH_MODE_VSCROLL;
					mViewStartY = deltaY;
				}
			}
		} else if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) {
			// There is no cap: the offset follows deltaX until it first reaches 100, then freezes.
			// Example: 80 then 130 stores 130, and later moves are ignored.
			if (mViewStartX < HORIZONTAL_SCROLL_THRESHOLD) {
				mViewStartX = deltaX;
			}
		} else if ((mTouchMode & TOUCH_MODE_VSCROLL) != 0) {
			// Updates only while the stored offset is above -40, and the new value is capped at
			// -40.
			if (mViewStartY > VERTICAL_SCROLL_THRESHOLD) {
				mViewStartY = (deltaY < VERTICAL_SCROLL_THRESHOLD ? VERTICAL_SCROLL_THRESHOLD
						: deltaY);
				invalidate();
			}
		}
	}

	// 处理按下事件
	public void onDown(MotionEvent e) {
		mTouchMode = TOUCH_MODE_DOWN;
		mViewStartX = 0;
		mViewStartY = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int transX = 0, transY = 0;
		canvas.save();
		if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) {
			// A positive offset (finger moved left) shifts the content left; a vertical offset of
			// -40 moves it 40px down.
			transX = -mViewStartX;
		} else if ((mTouchMode & TOUCH_MODE_VSCROLL) != 0) {
			transY = -mViewStartY;
		}
		canvas.translate(transX, transY);
		super.onDraw(canvas);
		canvas.restore();
	}

	// 处理所有的手势事件
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		int action = ev.getAction();
		boolean gestureEnabled;
		gestureEnabled = RegData.getInstance().isGustureNewsEnable();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The detector runs first so onDown resets the mode and offsets before the list
			// reacts.
			mGestureDetector.onTouchEvent(ev);
			handled = super.onTouchEvent(ev);
			break;

		case MotionEvent.ACTION_MOVE:
			// ListView scrolls first, then doScroll updates the offsets that the listener
			// receives.
			handled = super.onTouchEvent(ev);
			mGestureDetector.onTouchEvent(ev);
			if (mOnMovingListener != null && gestureEnabled) {
				mOnMovingListener.OnMove(
						MotionEvent.ACTION_MOVE, mViewStartX, mViewStartY);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			mGestureDetector.onTouchEvent(ev);
			handled = super.onTouchEvent(ev);
			break;

		// The listener sees the final offsets before ListView handles the up. An exception from
		// ListView is swallowed and the event still counts as handled. Mode and offsets stay set
		// until the next down.
		case MotionEvent.ACTION_UP:
			mGestureDetector.onTouchEvent(ev);
			if (mOnMovingListener != null && gestureEnabled) {
				mOnMovingListener.OnMove(MotionEvent.ACTION_UP,
						mViewStartX,mViewStartY);
			}
			handled = true;
			try {
				handled = super.onTouchEvent(ev);
			} catch (Exception e) {
			}
			break;

		default:
			// Other actions, such as extra pointers, reach only the detector and not ListView.
			handled = mGestureDetector.onTouchEvent(ev);
			break;
		}
		return handled;
	}

    /**
     * OnMovingListener 移动事件监听器
     */
	public interface OnMovingListener {
		/**
		 * action is the MotionEvent action: ACTION_MOVE or ACTION_UP.
		 */
		void OnMove(int action, int newX, int newY);
	};
	
   /**
    * ListViewGestureListener
    *  列表滚动手势事件   
    */
	public class ListViewGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Holds the NewsListView that creates this listener, so the casts below hold.
		 */
		private View mView = null;

		public ListViewGestureListener(View view) {
			mView = view;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			((NewsListView)mView).onDown(e);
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
			((NewsListView)mView).doScroll(e1, e2, distanceX, distanceY);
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
	
	public void setOnMovingListener(OnMovingListener listener) {
		mOnMovingListener = listener;
	}
}
