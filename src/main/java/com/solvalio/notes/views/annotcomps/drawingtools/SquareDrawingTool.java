package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;

import java.util.List;

/**
 * A drag makes a square over the dragged box, red, filled with the tool's colour if it has one.
 */
public class SquareDrawingTool extends AnnotDrawingTool {

	public SquareDrawingTool(Activity activity) {
		this(activity, "Square");
	}

	protected SquareDrawingTool(Activity activity, String subtype) {
		super(activity, subtype);
	}

	@Override
	protected AnnotationImpl makeAnnotation(List<PointF> pts) {
		RectF r = box(pts);
		if (r.width() < 1 || r.height() < 1)
			return null;
		AnnotationImpl annot = new AnnotationImpl(key, r, Color.RED);
		annot.setInteriorColor(getColor(key));
		return annot;
	}
}
