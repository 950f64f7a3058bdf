package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

public class NoteDrawingTool extends AnnotDrawingTool {

	public NoteDrawingTool(Activity activity) {
		super(activity);
	}
}
