package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.EditText;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;
import com.solvalio.notes.ui.NotesViewHost;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A notes tool: what a touch on a page does while its toolbar button is selected. The touch comes
 * in page space; the annotation it makes is added to the page it started on.
 */
public abstract class AnnotDrawingTool {

	private static final HashMap<String, Integer> colors = new HashMap<String, Integer>();

	protected final Activity activity;
	/** The tool's name, under which its colour is kept. */
	protected final String key;
	protected NotesViewHost host;
	protected PDFPageView pageView;
	protected final List<PointF> points = new ArrayList<PointF>();

	public AnnotDrawingTool(Activity activity, String key) {
		this.activity = activity;
		this.key = key;
	}

	/** The colour chosen for the tool named key; 0 is no fill for a tool that fills. */
	public static int getColor(String key) {
		Integer color = colors.get(key);
		if (color != null)
			return color;
		if (key.equals("Square") || key.equals("Circle"))
			return 0;
		if (key.equals("Note") || key.equals("Highlight") || key.equals("FreeHighlight"))
			return Color.YELLOW;
		if (key.equals("StrikeOut"))
			return Color.RED;
		if (key.equals("Line") || key.equals("Ink") || key.equals("Underline"))
			return Color.BLUE;
		return Color.BLACK;
	}

	public static void setColor(String key, int color) {
		colors.put(key, color);
	}

	public void start(NotesViewHost host) {
		this.host = host;
	}

	public void touchDown(PDFPageView view, PointF p) {
		pageView = view;
		points.clear();
		points.add(p);
		view.invalidate();
	}

	public void touchMove(PointF p) {
		points.add(p);
		pageView.invalidate();
	}

	public void touchUp(PointF p) {
		points.add(p);
		finish(new ArrayList<PointF>(points));
		points.clear();
		pageView.invalidate();
	}

	/** The annotation the gesture's points make, null for none. */
	protected abstract AnnotationImpl makeAnnotation(List<PointF> pts);

	/** Adds the annotation the finished gesture makes. */
	protected void finish(List<PointF> pts) {
		add(makeAnnotation(pts));
	}

	protected void add(AnnotationImpl annot) {
		if (annot != null)
			host.getAnnotManager().addAnnotation(pageView, annot);
	}

	/** Draws the gesture so far over its page. */
	public void paint(PDFPageView view, Canvas canvas) {
		AnnotationImpl annot = view == pageView && !points.isEmpty() ? makeAnnotation(points) : null;
		if (annot != null)
			AnnotComponent.drawAnnotation(canvas, annot, AnnotComponent.pageMatrix(view));
	}

	/** The box from the gesture's first point to its last. */
	protected static RectF box(List<PointF> pts) {
		PointF a = pts.get(0), b = pts.get(pts.size() - 1);
		RectF r = new RectF(a.x, a.y, b.x, b.y);
		r.sort();
		return r;
	}

	/** Asks for a text; a blank one is dropped. */
	protected void askText(final TextListener listener) {
		final EditText field = new EditText(activity);
		new AlertDialog.Builder(activity).setTitle("Text").setView(field)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = field.getText().toString();
						if (!ViewerUtils.isBlank(text))
							listener.textEntered(text);
					}
				}).setNegativeButton("Cancel", null).show();
	}

	protected interface TextListener {
		void textEntered(String text);
	}
}
