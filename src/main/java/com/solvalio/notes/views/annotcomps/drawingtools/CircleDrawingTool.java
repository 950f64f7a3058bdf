package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

/**
 * A drag makes a circle in the dragged box.
 */
public class CircleDrawingTool extends SquareDrawingTool {

	public CircleDrawingTool(Activity activity) {
		super(activity, "Circle");
	}
}
