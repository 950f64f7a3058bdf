package com.solvalio.android.pdf.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The parser's input: a stream that can look one byte ahead and tell its position.
 */
public abstract class PdfSource extends InputStream {

	public abstract int peek() throws IOException;

	public abstract long position();
}
