/*
 * A real number held as a double. intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives
 * -2, and floatValue narrows the double.
 */
package com.solvalio.android.pdf.objects;

public class PdfReal extends PdfObject {

	private double value;

	public PdfReal(double value) {
		this.value = value;
	}

	@Override
	public int intValue() {
		return (int) value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public String toString() {
		return Double.toString(value);
	}
}
