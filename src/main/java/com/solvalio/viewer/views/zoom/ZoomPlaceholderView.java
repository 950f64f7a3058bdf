/*
 * Draws a plain light-gray block whose size follows the zoom. It ignores the parent's measure
 * specs and asks for baseWidth times zoom by zoom times two, so 400 and 1.5 give 600 by 3.
 */
package com.solvalio.viewer.views.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ZoomPlaceholderView extends View {
	private float zoom;
	private float baseWidth;
	private Paint paint;

	public ZoomPlaceholderView(Context context, float zoom, float baseWidth) {
		super(context);

		this.zoom = zoom;
		this.baseWidth = baseWidth;

		paint = new Paint();
		paint.setColor(0xffeeeeee);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension((int) (baseWidth * zoom), (int) (zoom * 2));
	}

	public void zoomChanged(float zoom) {
		this.zoom = zoom;

		// Needed so that onMeasure runs again with the new zoom.
		requestLayout();
	}
}
