/*
 * Outlines, and optionally fills, the first quadrilateral of a text match on a page. The
 * constructor orders the quad's corners by angle, converts each through the page's convPoint and
 * joins them into a closed Path. draw always strokes that path, and fills it first when
 * setFilled(true) was called. The paints are static, so every highlight shares them.
 */
package com.solvalio.viewer.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.toolbar.ViewerHost;

import java.util.Arrays;
import java.util.Vector;

public class TextHighlight {

	private Path path;
	
	private boolean filled = false;
	
	private static Paint fillPaint = new Paint();
	
	static {
		// MULTIPLY blends the light blue with what is already drawn, so text under the fill stays
		// visible.
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		fillPaint.setColor(Color.rgb(153, 204, 255));
		fillPaint.setStyle(Paint.Style.FILL);
	}
	
	private static Paint strokePaint = new Paint();
	
	static {
		strokePaint.setColor(Color.rgb(51, 102, 255));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1.0f);
	}
	
	private int index;
	
	public TextHighlight(TextPosition highlightPosition, ViewerHost viewer, int idx) {
		this.path = buildHighlightPath(highlightPosition, viewer);
		this.index = idx;
	}
	
	private double angleBetween(PointF p0, PointF p1) {
		double angle = Math.atan2(p1.y - p0.y, p1.x - p0.x);
		// atan2 returns values in (-π, π], so one addition of 2π maps any negative value into [0,
		// 2π).
		while (angle < 0) {
			angle += 6.283185307179586;
		}
		
		return angle;
	}
	
	/**
	 * Returns the index of the point at the largest angle from origin, not the greatest distance;
	 * on ties the earlier index is kept.
	 */
	private int farthestPointIndex(PointF origin, Vector points) {
		int idx = 0;
		double farAngle = angleBetween(origin, (PointF)points.get(0));
		for (int i = 1; i < points.size(); i++) {
			double currAngle = angleBetween(origin, (PointF)points.get(i));
			if (currAngle > farAngle) {
				farAngle = currAngle;
				idx = i;
			}
		}
		
		return idx;
	}
	
	private Path buildHighlightPath(TextPosition position, ViewerHost viewer) {
		PointF firstPoint;
		PointF currPoint; 
		
		// Only the first quadrilateral is used, and it must hold at least four points.
		PointF[] origPoints = sortClockwise((PointF[]) position.getQuadrilaterals().get(0));
		PDFPage page = viewer.getDocument().getPage(position.getPageIndex());
		
		firstPoint = page.convPoint(origPoints[0].x, origPoints[0].y);
		Path path = new android.graphics.Path();
		path.moveTo(firstPoint.x, firstPoint.y);
		
		for (int i = 1; i < 4; i++) {
			currPoint = page.convPoint(origPoints[i].x, origPoints[i].y);
			path.lineTo(currPoint.x, currPoint.y);
		}
		
		path.close();
		return path;
	}
	
	/**
	 * Emits the points in descending angle around their average, so for a convex quad neighbours
	 * in the result are adjacent corners. Example: corners (0,0), (2,0), (2,2) and (0,2) around
	 * center (1,1) have angles 225°, 315°, 45° and 135°, giving the order (2,0), (0,0), (0,2),
	 * (2,2).
	 */
	private PointF[] sortClockwise(PointF[] inPoints) {
		PointF approxCenter = new PointF((inPoints[0].x + inPoints[1].x + inPoints[2].x + inPoints[3].x) / 4.0f,
				(inPoints[0].y + inPoints[1].y + inPoints[2].y + inPoints[3].y) / 4.0f);
		PointF[] outPoints = new PointF[inPoints.length];
		int currPos = 0;
		
		Vector<PointF> tmpPoints = new Vector(Arrays.asList(inPoints));
		while (tmpPoints.size() > 0) {
			int farthestPoint = farthestPointIndex(approxCenter, tmpPoints);
			outPoints[currPos] = tmpPoints.get(farthestPoint);
			tmpPoints.removeElementAt(farthestPoint);
			currPos++;
		}
		
		return outPoints;
	}
	
	public Path getPath() {
		return path;
	}
	
	public void draw(Canvas canvas) {
		if (filled) {
			canvas.drawPath(path, fillPaint);
		}
		canvas.drawPath(path, strokePaint);
	}
	
	public void setFilled(boolean filled) {
		this.filled = filled;
	}
	
	public int getIndex() {
		return index;
	}
}
