/*
 * A tap opens a text dialog, and a note annotation holding the entered text is added at the last
 * touch point.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;

import java.util.List;

/**
 * A tap asks for a text and puts a note icon holding it there.
 */
public class NoteDrawingTool extends AnnotDrawingTool {

	public NoteDrawingTool(Activity activity) {
		super(activity, "Note");
	}

	@Override
	protected AnnotationImpl makeAnnotation(List<PointF> pts) {
		PointF p = pts.get(pts.size() - 1);
		// The icon box spans 20 units from the touch point, to greater x and smaller y: a tap at
		// (100, 300) gives x 100 to 120 and y 280 to 300.
		return new AnnotationImpl("Text", new RectF(p.x, p.y - 20, p.x + 20, p.y), getColor(key));
	}

	@Override
	protected void finish(List<PointF> pts) {
		final AnnotationImpl annot = makeAnnotation(pts);
		askText(new TextListener() {
			public void textEntered(String text) {
				annot.setContents(text);
				add(annot);
			}
		});
	}
}
