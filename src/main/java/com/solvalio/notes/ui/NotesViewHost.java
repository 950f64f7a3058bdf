package com.solvalio.notes.ui;

import android.content.Context;

import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.QPDFViewerView;

/**
 * The viewer with notes enabled: the notes toolbar, the drawing tools, new document and save.
 */
public class NotesViewHost extends QPDFViewerView {

	private AnnotDrawingTool drawingTool;

	public NotesViewHost(Context context) {
		super(context);
	}

	@Override
	public boolean isNotesEnabled() {
		return true;
	}

	public void startDrawingTool(AnnotDrawingTool tool) {
		drawingTool = tool;
	}

	public void clearDrawingTool() {
		drawingTool = null;
	}

	public AnnotDrawingTool getDrawingTool() {
		return drawingTool;
	}

	@Override
	public void onNewDocument() {
	}

	@Override
	public void onSaveDocument() {
	}
}
