package com.solvalio.android.pdf.objects;

/**
 * Base of every object the parser produces. Numbers answer intValue/floatValue/doubleValue; the
 * rest answer 0. Only a PdfReference resolves to something other than itself.
 */
public abstract class PdfObject {

	public boolean matches(String s) {
		return false;
	}

	public int intValue() {
		return 0;
	}

	public float floatValue() {
		return (float) doubleValue();
	}

	public double doubleValue() {
		return intValue();
	}

	public PdfObject resolve() {
		return this;
	}
}
