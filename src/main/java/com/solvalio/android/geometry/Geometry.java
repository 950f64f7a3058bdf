/*
 * Euclidean distance between two points, given as PointF objects or as coordinates, computed with
 * Math.hypot.
 */
package com.solvalio.android.geometry;

import android.graphics.PointF;

public class Geometry {

	public static float distance(PointF p1, PointF p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}
}
