package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

/**
 * A notes tool: what a touch on a page does while its toolbar button is selected.
 */
public abstract class AnnotDrawingTool {

	protected final Activity activity;

	public AnnotDrawingTool(Activity activity) {
		this.activity = activity;
	}
}
