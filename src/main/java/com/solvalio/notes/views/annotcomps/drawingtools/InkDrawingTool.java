package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

public class InkDrawingTool extends AnnotDrawingTool {

	public InkDrawingTool(Activity activity) {
		super(activity);
	}
}
