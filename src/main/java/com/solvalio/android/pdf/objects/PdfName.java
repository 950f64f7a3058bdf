package com.solvalio.android.pdf.objects;

/**
 * A name without its leading '/'; toString() gives the name, which is the dictionary key.
 */
public class PdfName extends PdfObject {

	private String name;

	public PdfName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
