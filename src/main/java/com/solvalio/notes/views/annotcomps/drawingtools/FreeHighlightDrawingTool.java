package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

public class FreeHighlightDrawingTool extends AnnotDrawingTool {

	public FreeHighlightDrawingTool(Activity activity) {
		super(activity);
	}
}
