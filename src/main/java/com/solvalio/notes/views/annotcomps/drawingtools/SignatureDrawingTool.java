/*
 * Starting the tool opens a dialog with a drawing pad, and on OK its strokes become the signature,
 * kept with the pad's width. Each later tap stamps the signature as one ink annotation at the
 * touch point, scaled so the pad's width maps to 150 page units. Until a signature is kept, taps
 * add nothing.
 */
package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;
import com.solvalio.notes.ui.NotesViewHost;
import com.solvalio.viewer.util.ViewerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a signature drawn in a dialog; a tap on a page then places it there, 150 units wide,
 * as an ink annotation.
 */
public class SignatureDrawingTool extends AnnotDrawingTool {

	private static final float WIDTH = 150;

	private List<PointF[]> signature;
	private float padWidth;

	public SignatureDrawingTool(Activity activity) {
		super(activity, "Signature");
	}

	@Override
	public void start(NotesViewHost host) {
		super.start(host);
		final Pad pad = new Pad();
		pad.setMinimumHeight(ViewerUtils.dpToPx(120, activity));
		pad.setBackgroundColor(Color.WHITE);
		new AlertDialog.Builder(activity).setTitle("Sign here").setView(pad)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty pad or Cancel leaves any earlier signature in place.
						if (!pad.strokes.isEmpty()) {
							signature = pad.strokes;
							padWidth = pad.getWidth();
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	@Override
	protected AnnotationImpl makeAnnotation(List<PointF> pts) {
		if (signature == null)
			return null;
		PointF at = pts.get(pts.size() - 1);
		// Converts pad pixels to page units: a 600-pixel pad gives 0.25, so a stroke across the
		// whole pad spans 150 units. The max guards against a zero width.
		float scale = WIDTH / Math.max(padWidth, 1);
		// The box starts as the tap point, grows to take in each placed point, and then gains one
		// unit on each side.
		AnnotationImpl annot = new AnnotationImpl("Ink", new RectF(at.x, at.y, at.x, at.y), getColor(key));
		for (PointF[] stroke : signature) {
			PointF[] placed = new PointF[stroke.length];
			for (int i = 0; i < stroke.length; i++) {
				// Each pad point is scaled and offset from the tap point. Its y is subtracted, so
				// the pad's downward-growing y maps to decreasing page y.
				placed[i] = new PointF(at.x + stroke[i].x * scale, at.y - stroke[i].y * scale);
				annot.getRectangle().union(placed[i].x, placed[i].y);
			}
			annot.getPoints().add(placed);
		}
		annot.getRectangle().inset(-1, -1);
		return annot;
	}

	/** Records the strokes drawn on it, in its pixels. */
	private class Pad extends View {
		private final List<PointF[]> strokes = new ArrayList<PointF[]>();
		private final List<PointF> current = new ArrayList<PointF>();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Pad() {
			super(activity);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every event, whether down, move or up, adds a point to the current stroke. The up
			// also closes the stroke into the list.
			current.add(new PointF(event.getX(), event.getY()));
			if (event.getAction() == MotionEvent.ACTION_UP) {
				strokes.add(current.toArray(new PointF[0]));
				current.clear();
			}
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Path path = new Path();
			for (PointF[] stroke : strokes)
				line(path, stroke);
			// The unfinished stroke is drawn too, so the line shows while the finger moves.
			line(path, current.toArray(new PointF[0]));
			canvas.drawPath(path, paint);
		}

		private void line(Path path, PointF[] stroke) {
			for (int i = 0; i < stroke.length; i++) {
				// The first point of each stroke starts a new subpath so separate strokes are not
				// joined.
				if (i == 0)
					path.moveTo(stroke[i].x, stroke[i].y);
				else
					path.lineTo(stroke[i].x, stroke[i].y);
			}
		}
	}
}
