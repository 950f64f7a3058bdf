package com.solvalio.android.pdf.e;

import android.graphics.Matrix;

/**
 * Page rotation: matrix maps page space, with its origin at the crop box's lower-left corner, onto
 * display space (y down) of a page w wide and h high turned clockwise by rotation degrees.
 */
public class PageRotation {
	public Matrix matrix = new Matrix();

	public static PageRotation of(int rotation, float w, float h) {
		PageRotation r = new PageRotation();
		switch (((rotation % 360) + 360) % 360) {
		case 90:
			r.matrix.setValues(new float[] { 0, 1, 0, 1, 0, 0, 0, 0, 1 });
			break;
		case 180:
			r.matrix.setValues(new float[] { -1, 0, w, 0, 1, 0, 0, 0, 1 });
			break;
		case 270:
			r.matrix.setValues(new float[] { 0, -1, h, -1, 0, w, 0, 0, 1 });
			break;
		default:
			r.matrix.setValues(new float[] { 1, 0, 0, 0, -1, h, 0, 0, 1 });
		}
		return r;
	}
}
