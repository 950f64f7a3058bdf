package com.solvalio.notes.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.android.pdf.annotations.AnnotationWriter;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The viewer with notes enabled: the notes toolbar, the drawing tools, new document and save.
 * While a tool is on, a touch that starts on a page goes to the tool instead of scrolling.
 */
public class NotesViewHost extends QPDFViewerView {

	private AnnotDrawingTool drawingTool;
	/** The page the touch going to the tool started on, null when none does. */
	private PDFPageView touchPage;

	public NotesViewHost(Context context) {
		super(context);
		addOverlayPainter(new PDFPageView.OverlayPainter() {
			public void paint(PDFPageView view, Canvas canvas) {
				if (drawingTool != null)
					drawingTool.paint(view, canvas);
			}
		});
	}

	@Override
	public boolean isNotesEnabled() {
		return true;
	}

	public void startDrawingTool(AnnotDrawingTool tool) {
		drawingTool = tool;
		touchPage = null;
		tool.start(this);
	}

	/** A document opened or made starts with no tool on, so its permissions are asked again. */
	@Override
	public void setDocument(PDFDocument document) {
		clearDrawingTool();
		super.setDocument(document);
	}

	/** Turns the tool off, and unselects its toolbar button. */
	public void clearDrawingTool() {
		getToolbarController().clearToolSelection();
		drawingTool = null;
		touchPage = null;
		for (PDFPageView view : getPageViews())
			view.invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (drawingTool != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchPage = null;
			View toolbar = (View) getToolbarController().getToolbar().getParent();
			if (!isOver(toolbar, ev) && !isOver(getToolbarController().getSearchToolbar(), ev)) {
				for (PDFPageView view : getPageViews())
					if (isOver(view, ev))
						touchPage = view;
			}
			if (touchPage != null)
				drawingTool.touchDown(touchPage, toPage(touchPage, ev));
			return touchPage != null || super.dispatchTouchEvent(ev);
		}
		if (drawingTool == null || touchPage == null)
			return super.dispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			drawingTool.touchMove(toPage(touchPage, ev));
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			drawingTool.touchUp(toPage(touchPage, ev));
			touchPage = null;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			touchPage = null;
		}
		return true;
	}

	private boolean isOver(View view, MotionEvent ev) {
		PointF p = toLocal(view, ev);
		return view.isShown() && p.x >= 0 && p.y >= 0 && p.x < view.getWidth() && p.y < view.getHeight();
	}

	/** The touch in the view's pixels. */
	private PointF toLocal(View view, MotionEvent ev) {
		int[] here = new int[2], there = new int[2];
		getLocationInWindow(here);
		view.getLocationInWindow(there);
		return new PointF(ev.getX() + here[0] - there[0], ev.getY() + here[1] - there[1]);
	}

	private PointF toPage(PDFPageView view, MotionEvent ev) {
		PointF p = toLocal(view, ev);
		return view.viewToPage(p.x, p.y);
	}

	/** Opens a blank one-page Letter document. */
	@Override
	public void onNewDocument() {
		getToolbarController().beforeDocumentLoad();
		try {
			setDocument(new PDFDocument(new ByteArrayInputStream(AnnotationWriter.blankDocument()), null));
		} catch (Exception e) {
			ViewerUtils.showErrorToast(getActivity(), e);
		}
	}

	/** Writes the document with its annotations to a new file in the storage folder. */
	@Override
	public void onSaveDocument() {
		if (getDocument() == null)
			return;
		String name = "notes-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".pdf";
		File file = new File(ViewerUtils.getStorageDir(), name);
		try {
			AnnotationWriter.save(getDocument(), getAnnotManager().getAnnotations(), file);
		} catch (Exception e) {
			ViewerUtils.showErrorToast(getActivity(), e);
			return;
		}
		getToolbarController().documentSaved(name);
		ViewerUtils.showLongToast(getActivity(), "Saved to " + file.getPath());
	}
}
