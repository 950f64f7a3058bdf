/*
 * Holds a segment's two end points; the PointF objects are kept as passed, not copied.
 */
package com.solvalio.android.geometry;

import android.graphics.PointF;

public class LineSegment {
	private PointF start, end;

	public LineSegment(PointF start, PointF end) {
		this.start = start;
		this.end = end;
	}

	public PointF getStart() {
		return start;
	}

	public PointF getEnd() {
		return end;
	}
}
