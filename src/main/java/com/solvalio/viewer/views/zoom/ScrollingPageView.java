/*
 * Scrolls a single oversized child by touch. onInterceptTouchEvent lets taps pass to the child
 * until the finger moves past the touch slop while the child is larger than the viewport, and from
 * then on it takes the gesture. onTouchEvent scrolls by each move's delta, tracks velocity, and on
 * release starts an OverScroller fling bounded by child size minus viewport. computeScroll then
 * moves the view each frame until the fling ends. Both touch handlers share lastX, lastY and
 * dragging.
 */
package com.solvalio.viewer.views.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Holds one child larger than itself and scrolls it both ways: a drag moves it, a fling keeps it
 * going. The child is measured without limits on either axis.
 */
public abstract class ScrollingPageView extends FrameLayout {

	private OverScroller scroller;
	/**
	 * Obtained on the first touch event and recycled on up or cancel, so it covers one gesture at
	 * a time.
	 */
	private VelocityTracker velocityTracker;
	private float lastX;
	private float lastY;
	/**
	 * Set by either touch handler and read by both; true once the gesture is a scroll.
	 */
	private boolean dragging = false;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;

	public ScrollingPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ScrollingPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollingPageView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		scroller = new OverScroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		// These are scaled to the screen density: touchSlop in pixels and the fling limits in
		// pixels per second.
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		// A layout skips its own draw unless told otherwise; the zoom and the scroll bars need it.
		setWillNotDraw(false);
	}

	/**
	 * Whether a drag may scroll: the child is larger than the viewport on some axis.
	 */
	protected boolean canScroll(MotionEvent ev) {
		// Only the first child counts, and the viewport is the view's size minus its padding.
		View child = getChildAt(0);
		return child != null && (child.getWidth() > getWidth() - getPaddingLeft() - getPaddingRight()
				|| child.getHeight() > getHeight() - getPaddingTop() - getPaddingBottom());
	}

	/**
	 * Keeps a scroll position n within 0 and child - viewport; 0 when the child fits.
	 */
	int clamp(int n, int viewport, int child) {
		// Worked examples with a viewport of 100 and a child of 300: n = -5 gives 0, n = 250 gives
		// 200, and n = 50 stays 50; a child of 80 always gives 0.
		if (viewport >= child || n < 0) {
			return 0;
		}
		if (viewport + n > child) {
			return child - viewport;
		}
		return n;
	}

	public void stopScroll() {
		// Stops the fling where it is, so the next computeScroll finds no offset to apply.
		scroller.forceFinished(true);
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// UNSPECIFIED on both axes lets the child take its full size; under the parent's limits it
		// would be squeezed to the viewport and leave nothing to scroll.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		// FrameLayout's own measuring goes through this margin variant, so it is sent to the same
		// unlimited measure.
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			// A touch during a fling stops it and takes over the scroll.
			dragging = !scroller.isFinished();
			stopScroll();
			break;
		case MotionEvent.ACTION_MOVE:
			// Once this makes dragging true, the return value takes the rest of the gesture from
			// the child.
			startDragIfMoved(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A down arrives here only when no child consumed it.
			stopScroll();
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfMoved(ev);
			if (dragging) {
				// The delta is the last position minus the current one, so content follows the
				// finger. For example, a move from x 200 to 180 calls scrollBy(20), which shows
				// more of the right side.
				scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Velocity in pixels per second, capped at maxFlingVelocity.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				float vx = velocityTracker.getXVelocity();
				float vy = velocityTracker.getYVelocity();
				if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
					// Negated because scroll position runs opposite to finger motion: a leftward
					// swipe, with negative vx, must raise scrollX.
					fling((int) -vx, (int) -vy);
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// ACTION_UP falls through to here as well, so both ends of a gesture reset dragging
			// and recycle the tracker.
			dragging = false;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	private void startDragIfMoved(MotionEvent ev) {
		if (!dragging && (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop)
				&& canScroll(ev)) {
			dragging = true;
			// Resetting the anchor here keeps the first scroll step from jumping by the slop
			// distance.
			lastX = ev.getX();
			lastY = ev.getY();
		}
	}

	private void fling(int velocityX, int velocityY) {
		View child = getChildAt(0);
		if (child == null) {
			return;
		}
		// Example: a 1200 px child in a 500 px view with 10 px side padding gives maxX = 1200 -
		// 480 = 720; a child that fits gives 0.
		int maxX = Math.max(0, child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
		int maxY = Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
		scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, maxX, 0, maxY);
		// Schedules a frame, and that draw calls computeScroll, which keeps the fling going.
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the fling is over or forced to finish, which ends
		// the frame loop.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}
}
