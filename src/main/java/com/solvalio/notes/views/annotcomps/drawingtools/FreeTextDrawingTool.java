package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;

import java.util.List;

/**
 * A drag asks for a text and shows it in the dragged box.
 */
public class FreeTextDrawingTool extends AnnotDrawingTool {

	public FreeTextDrawingTool(Activity activity) {
		this(activity, "FreeText");
	}

	protected FreeTextDrawingTool(Activity activity, String key) {
		super(activity, key);
	}

	@Override
	protected AnnotationImpl makeAnnotation(List<PointF> pts) {
		RectF r = box(pts);
		return r.width() < 1 || r.height() < 1 ? null : new AnnotationImpl("FreeText", r, getColor(key));
	}

	@Override
	protected void finish(List<PointF> pts) {
		final AnnotationImpl annot = makeAnnotation(pts);
		if (annot != null) {
			askText(new TextListener() {
				public void textEntered(String text) {
					annot.setContents(text);
					fit(annot);
					add(annot);
				}
			});
		}
	}

	/** Sizes the annotation's box to its text where the tool does not take a dragged box. */
	protected void fit(AnnotationImpl annot) {
	}
}
