/*
 * A PDFContent over bytes held in memory; reads at or past the end return 0.
 */
package com.solvalio.android.pdf.source;

public class ByteArrayContent implements PDFContent {

	private byte[] data;

	public ByteArrayContent(byte[] data) {
		this.data = data;
	}

	public long length() {
		return data.length;
	}

	public int read(long pos, byte[] b, int off, int len) {
		// A pos past the end makes the remaining count negative, which is clamped to 0.
		int n = (int) Math.max(0, Math.min(len, data.length - pos));
		System.arraycopy(data, (int) pos, b, off, n);
		return n;
	}
}
