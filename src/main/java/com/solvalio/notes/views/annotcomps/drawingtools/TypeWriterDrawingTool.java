/*
 * A tap asks for a text and, once it is entered, adds a typewriter-intent FreeText annotation
 * whose box is resized to the text, with its bottom-left corner staying at the tap point.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;

import java.util.List;

/**
 * A tap asks for a text and types it from there.
 */
public class TypeWriterDrawingTool extends FreeTextDrawingTool {

	public TypeWriterDrawingTool(Activity activity) {
		super(activity, "TypeWriter");
	}

	@Override
	protected AnnotationImpl makeAnnotation(List<PointF> pts) {
		PointF p = pts.get(pts.size() - 1);
		AnnotationImpl annot = new AnnotationImpl("FreeText", new RectF(p.x, p.y - 16, p.x + 4, p.y), getColor(key));
		annot.setIntent("FreeTextTypeWriter");
		return annot;
	}

	@Override
	protected void fit(AnnotationImpl annot) {
		Paint paint = new Paint();
		paint.setTextSize(12);
		String[] lines = annot.getContents().split("\n");
		float width = 0;
		for (String line : lines)
			width = Math.max(width, paint.measureText(line));
		RectF r = annot.getRectangle();
		// The height is 14 units a line plus 2, and the width is the longest line at text size 12
		// plus 4. Two lines give a box 30 units tall.
		r.set(r.left, r.bottom - 14 * lines.length - 2, r.left + width + 4, r.bottom);
	}
}
