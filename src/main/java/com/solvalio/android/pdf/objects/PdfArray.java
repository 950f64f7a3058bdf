/*
 * Ordered list of PDF values. get and toFloatArray follow references through resolve, while getRaw
 * returns items as stored.
 */
package com.solvalio.android.pdf.objects;

import java.util.ArrayList;

public class PdfArray extends PdfObject {

	private ArrayList<PdfObject> items = new ArrayList<PdfObject>();

	public void add(PdfObject item) {
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	/** The item with references followed. */
	public PdfObject get(int i) {
		// An index out of range throws, as ArrayList does.
		return items.get(i).resolve();
	}

	public PdfObject getRaw(int i) {
		return items.get(i);
	}

	public float[] toFloatArray() {
		float[] values = new float[items.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = get(i).floatValue();
		return values;
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
