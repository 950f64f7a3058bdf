package com.solvalio.viewer.views.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.viewer.toolbar.ViewerHost;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Scrolling page view that draws a live zoom transform while zooming. m_Viewer must be set before
 * touch or scroll events arrive, because it is used without a null check.
 */
public abstract class ZoomScrollView extends ScrollingPageView {
	
	protected Bitmap m_ZoomBitmap = null;
	protected float m_ZoomX;
	protected float m_ZoomY;
	protected float m_ZoomingScale;
	protected boolean m_Zooming = false;
	protected Matrix m_ZoomMatrix = new Matrix();
	protected ViewerHost m_Viewer;
	private boolean canScrollEnabled = true;
	private boolean zoomScrolling = false;
	private boolean clampEnabled = true;
	
	public ZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}
	
	public ZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	public ZoomScrollView(Context context) {
		super(context);
		
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}
	
	/**
	* Determine whether this view can scroll for the given touch event.
	*/
	@Override
	protected boolean canScroll(MotionEvent ev) {
		if (!canScrollEnabled) {
			return false;
		}
		
		// Touches that the touch handler says not to intercept are left to the touched child.
		// getViewAt may pass null here.
		if (ev != null && m_Viewer.getTouchHandler().dontIntercept(ev, getViewAt(ev.getX(), ev.getY()))) {
			return false;
		}
		
		return super.canScroll(ev);
	}
	
	/**
	 * Return the child view at the given coordinates. Used to determine if the user touched the given view
	 */
	protected abstract View getViewAt(float x, float y);
	
	/**
	 * return the zoom scale
	 */
	public float getZoomingScale() {
		return m_ZoomingScale;
	}

	public boolean isZooming() {
		return m_Zooming;
	}
	
	/**
	* Scroll the pages layout to the new location, clamping it to the layout's
	* bounds if enabled, notify the viewer when the position changed and
	* lay out the annotation components again
	*/
	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() > 0) {
			
			View view = getChildAt(0);
			
			if (clampEnabled) {
				// Clamping uses the viewport size without padding and the content child's size on
				// each axis.
				x = clamp(x, getWidth() - getPaddingRight() - getPaddingLeft(), view.getWidth());
				y = clamp(y, getHeight() - getPaddingBottom() - getPaddingTop(), view.getHeight());
			}
			
			// The listener is only told when the position really changes. Annotation components
			// are laid out again even when it does not.
			if (x != getScrollX() || y != getScrollY()) {
				
				super.scrollTo(x, y);
				
				m_Viewer.getScrollListener().pageScrolled(zoomScrolling);
			}
			
			for (AnnotComponent comp : m_Viewer.getAnnotManager().getAnnotComponents()) {
				comp.requestLayout();
			}
		}
	}
	
	/**
	 * Scroll to the given location, flagging the scroll as caused by zooming
	 */
	public void scrollToOnZoom(int x, int y) {
		// The flag is true only during this call, so pageScrolled sees true only for zoom-driven
		// scrolls.
		zoomScrolling = true;
		scrollTo(x, y);
		zoomScrolling = false;
	}

	/**
	 * Set the view to be able to scroll or not
	 */
	public void setCanScroll(boolean canScroll) {
		this.canScrollEnabled = canScroll;
	}
	
	/**
	 * Set whether this view clamps the scroll position to the bounds of its content
	 */
	public void setShouldClamp(boolean b)
	{
		this.clampEnabled = b;
	}

	public void setViewer(ViewerHost viewer) {
		m_Viewer = viewer;
	}
	
	public void setZoomingScale(float scale) {
		m_ZoomingScale = scale;
		
		// Redraw so draw() applies the new scale.
		invalidate();
	}
	
	/**
	 * start zooming around the given point
	 */
	public void startZooming(float x, float y) {
		m_ZoomX = x;
		m_ZoomY = y;
		// Each zoom starts at scale 1, so the first frame draws unscaled.
		m_ZoomingScale = 1;
		m_Zooming = true;
	}
	
	/**
	 * stop zooming
	 */
	public void stopZooming() {
		m_Zooming = false;
		m_ZoomBitmap = null;
	}

	public void validate() {
		// Re-measures and lays out at the current bounds, then redraws the pages view.
		measure(getWidth(), getHeight());
		layout(getLeft(), getTop(), getRight(), getBottom());

		
		m_Viewer.getPagesView().invalidate();
	}

}
