/*
 * Wraps a PDF integer as a Java int, read back through intValue and printed in decimal.
 */
package com.solvalio.android.pdf.objects;

public class PdfInteger extends PdfObject {

	private int value;

	public PdfInteger(int value) {
		this.value = value;
	}

	@Override
	public int intValue() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
