package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;

public class SignatureDrawingTool extends AnnotDrawingTool {

	public SignatureDrawingTool(Activity activity) {
		super(activity);
	}
}
