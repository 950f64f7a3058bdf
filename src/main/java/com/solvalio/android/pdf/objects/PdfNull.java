/*
 * The PDF null object; it prints as null, and its numbers are all 0.
 */
package com.solvalio.android.pdf.objects;

public class PdfNull extends PdfObject {

	@Override
	public String toString() {
		return "null";
	}
}
