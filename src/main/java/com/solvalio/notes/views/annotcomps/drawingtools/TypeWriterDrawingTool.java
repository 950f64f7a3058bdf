package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

public class TypeWriterDrawingTool extends AnnotDrawingTool {

	public TypeWriterDrawingTool(Activity activity) {
		super(activity);
	}
}
