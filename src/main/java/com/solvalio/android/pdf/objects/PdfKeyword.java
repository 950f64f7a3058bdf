package com.solvalio.android.pdf.objects;

/**
 * A bare word: a content stream operator, or one of the structural tokens "obj", "R", "[", "<<".
 */
public class PdfKeyword extends PdfObject {

	private String keyword;

	public PdfKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}

	@Override
	public boolean matches(String s) {
		return keyword.equals(s);
	}

	@Override
	public String toString() {
		return keyword;
	}
}
