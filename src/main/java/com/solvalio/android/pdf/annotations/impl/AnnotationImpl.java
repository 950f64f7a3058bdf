package com.solvalio.android.pdf.annotations.impl;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * One annotation of a page, in page space (a RectF's top is its smaller y). Points are the line's
 * two ends, the ink strokes or the markup quads, as the subtype needs.
 */
public class AnnotationImpl {

	private final String subtype;
	private final RectF rect;
	private int color;
	private int interiorColor;
	private float borderWidth = 1;
	private String contents;
	private String intent;
	private final List<PointF[]> points = new ArrayList<PointF[]>();
	private int objectNumber = -1;

	public AnnotationImpl(String subtype, RectF rect, int color) {
		this.subtype = subtype;
		this.rect = new RectF(rect);
		this.rect.sort();
		this.color = color;
	}

	public String getSubtype() {
		return subtype;
	}

	public RectF getRectangle() {
		return rect;
	}

	public int getColor() {
		return color;
	}

	/** The fill of a square or circle; 0 is none. */
	public int getInteriorColor() {
		return interiorColor;
	}

	public void setInteriorColor(int interiorColor) {
		this.interiorColor = interiorColor;
	}

	public float getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	/** The /IT of a free text annotation: "FreeTextTypeWriter" for the typewriter, else null. */
	public String getIntent() {
		return intent;
	}

	public void setIntent(String intent) {
		this.intent = intent;
	}

	public List<PointF[]> getPoints() {
		return points;
	}

	/** The number of the object this annotation was read from, -1 if it is not saved yet. */
	public int getObjectNumber() {
		return objectNumber;
	}

	public void setObjectNumber(int objectNumber) {
		this.objectNumber = objectNumber;
	}
}
