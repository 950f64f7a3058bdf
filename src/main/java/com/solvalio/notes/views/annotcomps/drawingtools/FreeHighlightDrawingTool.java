package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

/**
 * A drag leaves a wide translucent stroke.
 */
public class FreeHighlightDrawingTool extends InkDrawingTool {

	public FreeHighlightDrawingTool(Activity activity) {
		super(activity, "FreeHighlight", 12, 128);
	}
}
