package com.solvalio.android.pdf.source;

import java.io.IOException;

/**
 * Bytes read at any position: the document file or data held in memory.
 */
public interface PDFContent {

	long length() throws IOException;

	/** Reads up to len bytes at pos; returns the count read, 0 at the end. */
	int read(long pos, byte[] b, int off, int len) throws IOException;
}
