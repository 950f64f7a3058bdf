package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

public class SquareDrawingTool extends AnnotDrawingTool {

	public SquareDrawingTool(Activity activity) {
		super(activity);
	}
}
