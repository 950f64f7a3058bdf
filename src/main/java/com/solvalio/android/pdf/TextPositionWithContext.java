package com.solvalio.android.pdf;

import android.graphics.PointF;
import android.graphics.drawable.shapes.PathShape;

/** A search hit with the text around it, for showing it in a list of results. */
public class TextPositionWithContext extends TextPosition {

	public TextPositionWithContext(int pageNumber, String precedingText, String matchedText, String followingText,
			PathShape shape, PointF[] quad, float angle) {
		super(matchedText, shape, quad, angle, pageNumber);
	}
}
