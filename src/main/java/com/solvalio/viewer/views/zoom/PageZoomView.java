/*
 * Draws the page scroll view under a live zoom transform and finds the page child under a touch
 * point. While the flag set by startZooming is on, draw scales all content about the zoom point
 * before normal drawing, and stopZooming switches that off.
 */
package com.solvalio.viewer.views.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.solvalio.viewer.toolbar.ViewerHost;

public class PageZoomView extends ZoomScrollView {

	public PageZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageZoomView(Context context) {
		super(context);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (m_Zooming) {
			// The matrix is reused every frame, so it has to be cleared first or the translate and
			// scale would pile up.
			m_ZoomMatrix.reset();
			
			// This offset keeps the zoom point fixed: with scale 2, zoom x 100, no scroll and clip
			// left 0, dx is 100 - 200 = -100, so x 100 maps to 2*100 - 100 = 100.
			float dx = -getScrollX() * m_ZoomingScale + m_ZoomX - (m_ZoomX * m_ZoomingScale) + canvas.getClipBounds().left;
			float dy = -getScrollY() * m_ZoomingScale + m_ZoomY - (m_ZoomY * m_ZoomingScale) + canvas.getClipBounds().top;
			
			m_ZoomMatrix.preTranslate(dx, dy);
			m_ZoomMatrix.preScale(m_ZoomingScale, m_ZoomingScale);
			canvas.concat(m_ZoomMatrix);
		}
		
		super.draw(canvas);
	}
	
	@Override
	protected View getViewAt(float x, float y) {
		// The first child must be a LinearLayout of pages; the scroll offset is added so touch
		// points match the children's hit rectangles, and null means no child was hit.
		LinearLayout layout  = (LinearLayout) getChildAt(0);
		Rect viewRect = new Rect();
		
		for (int i = 0; i < layout.getChildCount(); ++i) {
			layout.getChildAt(i).getHitRect(viewRect);
			
			if (viewRect.contains((int) x + getScrollX(), (int) y + getScrollY())) {
				return layout.getChildAt(i);
			}
		}
		
		return null;
	}

	@Override
	public void setViewer(ViewerHost viewer) {
		super.setViewer(viewer);
	}
	
	/**
	 * stop zooming
	 */
	@Override
	public void stopZooming() {
		m_Zooming = false;
		m_ZoomBitmap = null;
	}

}
