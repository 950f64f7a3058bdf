/*
 * Locates a stream's bytes in a PDFContent and reads them on demand. read skips the line end after
 * the stream keyword (CR LF, CR or LF), then reads up to length bytes, fewer if the source ends
 * first.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;

/**
 * Where a stream's bytes lie in the file: start is just after the "stream" keyword, before its
 * end of line.
 */
public class PdfStreamData {

	private PDFContent source;
	private long start;

	public PdfStreamData(PDFContent source, long start) {
		this.source = source;
		this.start = start;
	}

	public byte[] read(int length) throws PDFException {
		try {
			long pos = start;
			byte[] eol = new byte[2];
			source.read(pos, eol, 0, 2);
			if (eol[0] == '\r')
				pos += eol[1] == '\n' ? 2 : 1;
			else if (eol[0] == '\n')
				pos++;
			// Clamped to what is left: length 100 with 40 bytes after pos gives 40, and a negative
			// length gives 0.
			byte[] data = new byte[(int) Math.max(0, Math.min(length, source.length() - pos))];
			// A single read may return fewer bytes than asked, so the loop repeats. A return of 0
			// or less before the array is full raises PDFException.
			for (int off = 0, n; off < data.length; off += n) {
				n = source.read(pos + off, data, off, data.length - off);
				if (n <= 0)
					throw new PDFException("Unexpected end of stream data.");
			}
			return data;
		} catch (IOException e) {
			throw new PDFException("Error reading stream data.", e);
		}
	}
}
