package com.solvalio.viewer.views.annotcomps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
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

	/** The viewer that holds this component's page view. */
	public QPDFViewerView getViewer() {
		Object v = m_PageView.getParent();
		while (v != null && !(v instanceof QPDFViewerView))
			v = ((View) v).getParent();
		return (QPDFViewerView) v;
	}

	/** This annotation's rectangle in the coordinates of the page views' layout. */
	public abstract RectF getScreenLocation();

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn in the page view's pixels, whose origin sits at the page view's place in the layout.
		RectF location = getScreenLocation();
		canvas.translate(m_PageView.getLeft() - location.left, m_PageView.getTop() - location.top);
		drawAnnotation(canvas, m_Annot, pageMatrix(m_PageView));
	}

	/** Page space to the page view's pixels. */
	public static Matrix pageMatrix(PDFPageView view) {
		Matrix m = view.getPage().getDisplayMatrix();
		m.postScale(view.getScale(), view.getScale());
		return m;
	}

	/** Draws the annotation, in page space, through the matrix m onto the canvas. */
	public static void drawAnnotation(Canvas canvas, AnnotationImpl a, Matrix m) {
		String subtype = a.getSubtype();
		float scale = m.mapRadius(1);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(a.getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(a.getBorderWidth() * scale);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		RectF rect = new RectF(a.getRectangle());
		m.mapRect(rect);
		Path path = new Path();
		if (subtype.equals("Square") || subtype.equals("Circle") || subtype.equals("Text")) {
			rect.inset(paint.getStrokeWidth() / 2, paint.getStrokeWidth() / 2);
			if (subtype.equals("Circle"))
				path.addOval(rect, Path.Direction.CW);
			else
				path.addRect(rect, Path.Direction.CW);
			Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
			fill.setColor(subtype.equals("Text") ? a.getColor() : a.getInteriorColor());
			canvas.drawPath(path, fill);
			if (subtype.equals("Text"))
				paint.setColor(Color.DKGRAY);
		} else if (subtype.equals("FreeText")) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(12 * scale);
			String[] lines = a.getContents() == null ? new String[0] : a.getContents().split("\n");
			for (int i = 0; i < lines.length; i++)
				canvas.drawText(lines[i], rect.left + 2 * scale, rect.top + (i * 14 + 12) * scale, paint);
			return;
		}
		for (PointF[] pts : a.getPoints()) {
			float[] f = new float[pts.length * 2];
			for (int i = 0; i < pts.length; i++) {
				f[2 * i] = pts[i].x;
				f[2 * i + 1] = pts[i].y;
			}
			m.mapPoints(f);
			if (subtype.equals("Highlight") && f.length == 8) {
				// Quad points: top-left, top-right, bottom-left, bottom-right.
				path.moveTo(f[0], f[1]);
				path.lineTo(f[2], f[3]);
				path.lineTo(f[6], f[7]);
				path.lineTo(f[4], f[5]);
				path.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setAlpha(100);
			} else if (subtype.equals("Underline") && f.length == 8) {
				path.moveTo(f[4], f[5]);
				path.lineTo(f[6], f[7]);
			} else if (subtype.equals("StrikeOut") && f.length == 8) {
				path.moveTo((f[0] + f[4]) / 2, (f[1] + f[5]) / 2);
				path.lineTo((f[2] + f[6]) / 2, (f[3] + f[7]) / 2);
			} else {
				for (int i = 0; i < f.length; i += 2) {
					if (i == 0)
						path.moveTo(f[0], f[1]);
					else
						path.lineTo(f[i], f[i + 1]);
				}
			}
		}
		canvas.drawPath(path, paint);
	}
}
