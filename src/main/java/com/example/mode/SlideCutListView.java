/*
 * Extends ListView so that a row can be dragged sideways. On down it records the touched row. Once
 * a move is judged horizontal, it cancels the list's own touch handling and scrolls that row's
 * content with the finger. On up the row snaps back, and if the drag exceeded a third of the list
 * width, RemoveListener is told the direction and position. Removing the item is left to the
 * listener.
 */
package com.example.mode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 可以左右滑动删除条目的ListView：横向滑动超过宽度的三分之一时通知RemoveListener
 */
public class SlideCutListView extends ListView {

	private int slidePosition = INVALID_POSITION;
	private View itemView;
	private float downX;
	private float downY;
	private boolean isSlide = false;
	private int touchSlop;
	private RemoveListener mRemoveListener;

	public SlideCutListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// touchSlop is the platform's minimum travel, in pixels, before a move counts as a drag.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.mRemoveListener = removeListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			isSlide = false;
			// slidePosition is INVALID_POSITION when the press is not on a row. In that case
			// isHorizontal always returns false and no slide can start.
			slidePosition = pointToPosition((int) downX, (int) downY);
			// getChildAt takes an index among the visible children, so the first visible position
			// is subtracted. For example, position 12 with first visible 10 gives child 2.
			itemView = slidePosition == INVALID_POSITION ? null
					: getChildAt(slidePosition - getFirstVisiblePosition());
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!isSlide && isHorizontal(ev)) {
				isSlide = true;
				// The cancel is sent once, when the slide begins, so the list drops any pending
				// click, long press or vertical scroll for this gesture.
				cancelSuper(ev);
			}
			if (isSlide) {
				if (itemView != null) {
					// scrollTo moves the content opposite to the offset, so passing -dx makes the
					// row follow the finger. A drag of +50 px scrolls to -50 and the content moves
					// 50 px right.
					itemView.scrollTo((int) -dx, 0);
				}
				// Returning true without calling super keeps the list from seeing the move events
				// while a row slides.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			float distance = ev.getX() - downX;
			// A quick flick can become horizontal only at the up event, without any move having
			// started a slide. It is then cancelled in the list and treated as a slide too.
			if (isSlide || isHorizontal(ev)) {
				if (!isSlide) {
					cancelSuper(ev);
				}
				isSlide = false;
				if (itemView != null) {
					itemView.scrollTo(0, 0);
				}
				// The threshold uses integer division: on a 720 px list it is 240, so a drag of
				// 241 px or more reports a removal. A positive distance is RIGHT and a negative
				// one is LEFT.
				if (mRemoveListener != null && Math.abs(distance) > getWidth() / 3) {
					mRemoveListener.removeItem(distance > 0 ? RemoveDirection.RIGHT
							: RemoveDirection.LEFT, slidePosition);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// On cancel the row is scrolled back to 0 and the event still reaches the list through
			// super.
			if (isSlide) {
				isSlide = false;
				if (itemView != null) {
					itemView.scrollTo(0, 0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	// 按下的位置在条目上，且横向移动超过touchSlop并大于纵向移动
	private boolean isHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		// For example, 30 px sideways and 10 px down with a slop of 16 counts as horizontal. 30 px
		// sideways and 40 px down does not.
		return slidePosition != INVALID_POSITION && dx > touchSlop
				&& dx > Math.abs(ev.getY() - downY);
	}

	// 取消ListView自身的点击和滚动
	private void cancelSuper(MotionEvent ev) {
		// obtain makes a copy, so the caller's event keeps its own action. The copy is recycled
		// once the list has seen it.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	/**
	 * 滑动方向
	 */
	public enum RemoveDirection {
		RIGHT, LEFT;
	}

	/**
	 * 条目被滑出时的回调
	 */
	public interface RemoveListener {
		public void removeItem(RemoveDirection direction, int position);
	}
}
