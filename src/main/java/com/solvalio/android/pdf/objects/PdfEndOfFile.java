package com.solvalio.android.pdf.objects;

/**
 * The end of the input: false when the source ran out, true when a "%%EOF" marker was read.
 */
public class PdfEndOfFile extends PdfObject {

	public PdfEndOfFile(boolean sawEofMarker) {
	}
}
