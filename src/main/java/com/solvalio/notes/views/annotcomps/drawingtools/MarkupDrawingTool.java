package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

public class MarkupDrawingTool extends AnnotDrawingTool {

	private final String subtype;

	public MarkupDrawingTool(Activity activity, String subtype) {
		super(activity);
		this.subtype = subtype;
	}
}
