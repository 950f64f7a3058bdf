/*
 * Builds a one-stroke ink annotation from a drag's points, both for the live preview and on
 * release, through a static builder configured by the tool's key, width and alpha.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;
import com.solvalio.viewer.util.ViewerUtils;

import java.util.List;
import java.util.Vector;

/**
 * A drag leaves a stroke, smoothed once it has four points or more.
 */
public class InkDrawingTool extends AnnotDrawingTool {

	private final float width;
	private final int alpha;

	public InkDrawingTool(Activity activity) {
		this(activity, "Ink", 2, 255);
	}

	protected InkDrawingTool(Activity activity, String key, float width, int alpha) {
		super(activity, key);
		this.width = width;
		this.alpha = alpha;
	}

	@Override
	protected AnnotationImpl makeAnnotation(List<PointF> pts) {
		return stroke(pts, key, width, alpha);
	}

	/** An ink annotation of one stroke through the points. */
	static AnnotationImpl stroke(List<PointF> pts, String key, float width, int alpha) {
		if (pts.size() < 2)
			return null;
		List<PointF> line = pts.size() >= 4 ? ViewerUtils.smoothCurve(new Vector<PointF>(pts)) : pts;
		RectF r = new RectF(line.get(0).x, line.get(0).y, line.get(0).x, line.get(0).y);
		for (PointF p : line)
			r.union(p.x, p.y);
		// Grows the box by the stroke width on every side so a thick line's edge stays inside it.
		r.inset(-width, -width);
		int color = getColor(key);
		// Keeps the colour's RGB and puts alpha in the top byte: alpha 128 gives a
		// half-transparent stroke, 255 an opaque one.
		AnnotationImpl annot = new AnnotationImpl("Ink", r, (color & 0xFFFFFF) | (alpha << 24));
		annot.setBorderWidth(width);
		annot.getPoints().add(line.toArray(new PointF[0]));
		return annot;
	}
}
