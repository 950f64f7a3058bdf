/*
 * Wraps a MotionEvent so each pointer's id and coordinates are read from the event itself, by
 * pointer index.
 */
package com.solvalio.viewer.util;

import android.view.MotionEvent;

/**
 * Every pointer of a MotionEvent.
 */
public class MultiTouchEvent extends TouchEvent {

	public MultiTouchEvent(MotionEvent event) {
		super(event);
	}

	@Override
	public int getPointerCount() {
		return event.getPointerCount();
	}

	@Override
	public int getPointerId(int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}

	@Override
	public float getPointerX(int pointerIndex) {
		// This is the x of the pointer at that index, as MotionEvent.getX(int) reports it.
		return event.getX(pointerIndex);
	}

	@Override
	public float getPointerY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
