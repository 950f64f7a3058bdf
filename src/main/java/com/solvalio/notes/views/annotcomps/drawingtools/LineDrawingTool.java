/*
 * A drag makes a two-point line annotation from the first to the last touch point, in a box with a
 * margin.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;

import java.util.List;

/**
 * A drag makes a line from the press to the release.
 */
public class LineDrawingTool extends AnnotDrawingTool {

	public LineDrawingTool(Activity activity) {
		super(activity, "Line");
	}

	@Override
	protected AnnotationImpl makeAnnotation(List<PointF> pts) {
		RectF r = box(pts);
		// Only a drag under one unit in both directions is dropped; a flat horizontal or vertical
		// line is kept.
		if (r.width() < 1 && r.height() < 1)
			return null;
		r.inset(-2, -2);
		AnnotationImpl annot = new AnnotationImpl("Line", r, getColor(key));
		annot.getPoints().add(new PointF[] { pts.get(0), pts.get(pts.size() - 1) });
		return annot;
	}
}
