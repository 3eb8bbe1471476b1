/*
 * Lets a drag move one child that is larger than the view in both directions. Interception watches
 * each gesture from its down point and takes it from the child only once the finger passes the
 * touch slop. After that, onTouchEvent scrolls by each step's travel. Every scroll, from a drag or
 * from fullScroll, ends in scrollTo, which clamps the offsets to the child's size.
 */
package com.belnonia.viewaclue.spencerfree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A container of one child that may be larger than it in both directions. A finger drag scrolls
 * the child horizontally and vertically, held within the child's edges, while a tap still reaches
 * the view under the finger.
 */
public class TwoDScrollView extends FrameLayout
{
	/**
	 * Slop in device-scaled pixels, checked on each axis separately.
	 */
	private final int mTouchSlop;
	/**
	 * Last finger point. It is set on ACTION_DOWN and after each scroll step, and both touch
	 * methods share it.
	 */
	private float mLastX;
	private float mLastY;

	public TwoDScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Parent specs, used space and margins are all ignored, so the child's full size reaches
	 * scrollTo's clamp.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed)
	{
		// The child is measured without bounds, so it keeps its whole size in both directions.
		int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unbounded, unbounded);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// A tap is left to the child under the finger; once the finger moves past the touch slop,
		// the drag is taken from it and scrolls.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			mLastX = event.getX();
			mLastY = event.getY();
			return false;
		}
		// The down point is kept until the drag starts, so the scroll also covers the slop. Down
		// at (200,200), then moves to (150,230) and (100,260), scroll by (100,-60) in all.
		return event.getAction() == MotionEvent.ACTION_MOVE
			&& (Math.abs(event.getX() - mLastX) > mTouchSlop || Math.abs(event.getY() - mLastY) > mTouchSlop);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// View.scrollBy goes through scrollTo, so drags are clamped too.
			scrollBy((int) (mLastX - event.getX()), (int) (mLastY - event.getY()));
			mLastX = event.getX();
			mLastY = event.getY();
		}
		return true;
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// Held within the child's edges
		View child = getChildAt(0);
		if (child != null)
		{
			// A 1000-wide child in a 400-wide view gives x from 0 to 600. A narrower child gives a
			// negative bound, which max turns into 0.
			x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
			y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
		}
		super.scrollTo(x, y);
	}

	/**
	 * Scrolls to the bottom edge for FOCUS_DOWN, else to the top, and to the right edge for
	 * FOCUS_RIGHT, else to the left.
	 */
	public void fullScroll(int verticalDirection, int horizontalDirection)
	{
		View child = getChildAt(0);
		if (child != null)
		{
			scrollTo(horizontalDirection == View.FOCUS_RIGHT ? child.getWidth() : 0,
				verticalDirection == View.FOCUS_DOWN ? child.getHeight() : 0);
		}
	}
}
