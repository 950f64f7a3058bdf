package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

public class CircleDrawingTool extends AnnotDrawingTool {

	public CircleDrawingTool(Activity activity) {
		super(activity);
	}
}
