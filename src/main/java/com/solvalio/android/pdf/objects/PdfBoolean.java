/*
 * Holds a PDF true or false; toString prints it as true or false.
 */
package com.solvalio.android.pdf.objects;

public class PdfBoolean extends PdfObject {

	private boolean value;

	public PdfBoolean(boolean value) {
		this.value = value;
	}

	public boolean booleanValue() {
		return value;
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}
}
