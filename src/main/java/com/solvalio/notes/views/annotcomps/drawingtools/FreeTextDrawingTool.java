package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

public class FreeTextDrawingTool extends AnnotDrawingTool {

	public FreeTextDrawingTool(Activity activity) {
		super(activity);
	}
}
