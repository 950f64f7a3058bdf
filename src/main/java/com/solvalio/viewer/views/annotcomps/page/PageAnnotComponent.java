/*
 * Gives a page annotation its on-screen rectangle: getScreenLocation copies the annotation's
 * rectangle, passes the copy with the page, viewer and BUFFER to ViewerUtils.expandPageRect, then
 * shifts it horizontally by the page view's left edge.
 */
package com.solvalio.viewer.views.annotcomps.page;

import android.graphics.RectF;

import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public class PageAnnotComponent extends AnnotComponent {

	public PageAnnotComponent(com.solvalio.android.pdf.annotations.impl.AnnotationImpl annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	/**
	* Return this annotation's rectangle in screen coordinates
	*/
	@Override
	public RectF getScreenLocation() {
		// When the annotation, page view or page is missing, an empty rectangle is returned
		// instead of null.
		if (m_Annot == null || m_PageView == null || m_PageView.getPage() == null) {
			return new RectF();
		}

		// A new RectF is built here so that the later offset never changes the annotation's own
		// rectangle.
		RectF rect = new RectF(m_Annot.getRectangle());

		ViewerUtils.expandPageRect(rect, m_PageView.getPage(), getViewer(), BUFFER);
		rect.offset(m_PageView.getLeft(), 0);

		return rect;
	}
}
