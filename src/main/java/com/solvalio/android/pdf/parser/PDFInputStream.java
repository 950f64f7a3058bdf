package com.solvalio.android.pdf.parser;

import com.solvalio.android.pdf.util.PdfSource;

/**
 * A PdfSource whose position is also known as getPosition().
 */
public abstract class PDFInputStream extends PdfSource {

	public abstract long getPosition();

	@Override
	public long position() {
		return getPosition();
	}
}
