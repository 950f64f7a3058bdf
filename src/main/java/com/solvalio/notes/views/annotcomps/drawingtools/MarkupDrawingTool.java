package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.List;

/**
 * A drag over text marks the text in the dragged box: "Highlight", "Underline" or "StrikeOut".
 */
public class MarkupDrawingTool extends AnnotDrawingTool {

	public MarkupDrawingTool(Activity activity, String subtype) {
		super(activity, subtype);
	}

	/** The quads of the page's text in the dragged box; null over no text. */
	@Override
	protected AnnotationImpl makeAnnotation(List<PointF> pts) {
		RectF box = box(pts);
		AnnotationImpl annot = new AnnotationImpl(key, box, getColor(key));
		RectF bounds = null;
		for (TextRun run : pageView.getPage().getTextRuns()) {
			TextPosition pos = run.positionInRect(box);
			if (pos == null)
				continue;
			PointF[] quad = (PointF[]) pos.getQuadrilaterals().get(0);
			annot.getPoints().add(quad);
			for (PointF p : quad) {
				if (bounds == null)
					bounds = new RectF(p.x, p.y, p.x, p.y);
				bounds.union(p.x, p.y);
			}
		}
		if (bounds == null)
			return null;
		annot.getRectangle().set(bounds);
		return annot;
	}

	/** While dragging, the box is shown; the text is looked up on release. */
	@Override
	public void paint(PDFPageView view, Canvas canvas) {
		if (view != pageView || points.isEmpty())
			return;
		RectF r = box(points);
		AnnotComponent.pageMatrix(view).mapRect(r);
		Paint paint = new Paint();
		paint.setColor(Color.argb(60, 0, 0, 255));
		canvas.drawRect(r, paint);
	}
}
