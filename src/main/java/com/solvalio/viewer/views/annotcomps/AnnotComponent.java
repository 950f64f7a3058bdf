package com.solvalio.viewer.views.annotcomps;

import android.graphics.RectF;
import android.view.View;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.views.PDFPageView;

/**
 * The view that draws one annotation over its page view.
 */
public abstract class AnnotComponent extends View {

	/** Pixels of padding around the annotation's rectangle. */
	protected static final int BUFFER = 4;

	protected AnnotationImpl m_Annot;
	protected PDFPageView m_PageView;

	public AnnotComponent(AnnotationImpl annot, PDFPageView pageView) {
		super(pageView.getContext());
		m_Annot = annot;
		m_PageView = pageView;
	}

	public AnnotationImpl getAnnotation() {
		return m_Annot;
	}

	public PDFPageView getPageView() {
		return m_PageView;
	}

	/** The viewer that holds this component's page view. */
	public QPDFViewerView getViewer() {
		Object v = m_PageView.getParent();
		while (v != null && !(v instanceof QPDFViewerView))
			v = ((View) v).getParent();
		return (QPDFViewerView) v;
	}

	/** This annotation's rectangle in the coordinates of the page views' layout. */
	public abstract RectF getScreenLocation();
}
