/*
 * Wraps a MotionEvent as a single-pointer event. wrap returns a MultiTouchEvent when one can be
 * built and falls back to this class on VerifyError. Here the pointer count is 1, pointer 0 has id
 * 0 and the event's own X and Y, and any index above 0 throws IllegalArgumentException.
 */
package com.solvalio.viewer.util;

import android.view.MotionEvent;

public class TouchEvent {
	
	protected MotionEvent event = null;
	
	protected TouchEvent(MotionEvent event) {
		this.event = event;
	}
	
	public static TouchEvent wrap(MotionEvent event) {
		try {
			return new MultiTouchEvent(event);
		} catch (VerifyError unsupportedExcept) {
			return new TouchEvent(event);
		}
	}
	
	private void validatePointerIndex(int pointerIdx) {
		if (pointerIdx > 0) {
			throw new IllegalArgumentException("Invalid pointer index for Donut/Cupcake");
		}
	}
	
	public int getPointerCount() {
		return 1;
	}
	
	public int getPointerId(int pointerIndex) {
		validatePointerIndex(pointerIndex);
		return 0;
	}
	
	public float getPointerY(int pointerIndex) {
		validatePointerIndex(pointerIndex);
		return getY();
	}
	
	public float getY() {
		return event.getY();
	}
	
	public float getPointerX(int pointerIndex) {
		validatePointerIndex(pointerIndex);
		return getX();
	}
	
	public float getX() {
		return event.getX();
	}
	
	public int getAction() {
		return event.getAction();
	}
}
