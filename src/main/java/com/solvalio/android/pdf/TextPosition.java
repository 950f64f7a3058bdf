package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.PathShape;

import java.util.List;
import java.util.Vector;

/**
 * Text found on a page: its quadrilaterals in page space (top-left, top-right, bottom-left,
 * bottom-right) and the index of its page.
 */
public class TextPosition {
	private Vector<PointF[]> quads = new Vector<PointF[]>();
	private int pageIndex;

	public TextPosition(String text, PathShape shape, PointF[] quad, float angle) {
		this(text, shape, quad, angle, 0);
	}

	public TextPosition(String text, PathShape shape, PointF[] quad, float angle, int pageIndex) {
		this.pageIndex = pageIndex;
		quads.add(quad);
	}

	public List getQuadrilaterals() {
		return quads;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
