/*
 * An indirect reference whose target is fetched on demand. resolve asks the XRefReader for the
 * object by number and generation on each call, and intValue and doubleValue pass through to that
 * target, so a reference to a number reads as the number. Without an xref it resolves to a new
 * PdfNull.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.content.XRefReader;

/**
 * "num gen R": resolve() reads the object through the xref.
 */
public class PdfReference extends PdfObject {

	private XRefReader xref;
	private int objNum;
	private int gen;

	public PdfReference(XRefReader xref, int objNum, int gen) {
		this.xref = xref;
		this.objNum = objNum;
		this.gen = gen;
	}

	public int getObjectNumber() {
		return objNum;
	}

	public int getGenerationNumber() {
		return gen;
	}

	@Override
	public PdfObject resolve() {
		return xref == null ? new PdfNull() : xref.getObject(objNum, gen);
	}

	@Override
	public int intValue() {
		return resolve().intValue();
	}

	@Override
	public double doubleValue() {
		return resolve().doubleValue();
	}

	@Override
	public String toString() {
		return objNum + " " + gen + " R";
	}
}
