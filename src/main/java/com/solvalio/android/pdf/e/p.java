package com.solvalio.android.pdf.e;

import android.graphics.Matrix;

/**
 * Page rotation: c maps page space, with its origin at the crop box's lower-left corner, onto
 * display space (y down) of a page w wide and h high turned clockwise by rotation degrees.
 */
public class p {
	public Matrix c = new Matrix();

	public static p b(int rotation, float w, float h) {
		p r = new p();
		switch (((rotation % 360) + 360) % 360) {
		case 90:
			r.c.setValues(new float[] { 0, 1, 0, 1, 0, 0, 0, 0, 1 });
			break;
		case 180:
			r.c.setValues(new float[] { -1, 0, w, 0, 1, 0, 0, 0, 1 });
			break;
		case 270:
			r.c.setValues(new float[] { 0, -1, h, -1, 0, w, 0, 0, 1 });
			break;
		default:
			r.c.setValues(new float[] { 1, 0, 0, 0, -1, h, 0, 0, 1 });
		}
		return r;
	}
}
