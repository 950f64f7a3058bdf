package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

public class LineDrawingTool extends AnnotDrawingTool {

	public LineDrawingTool(Activity activity) {
		super(activity);
	}
}
