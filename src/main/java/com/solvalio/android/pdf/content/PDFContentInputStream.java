/*
 * Serves the bytes of a PDFContent as a stream that tracks its own absolute position, reading from
 * the content by position in chunks of up to 64 bytes held in a local buffer. peek and the
 * single-byte read share that buffer, so a peek followed by read returns the same byte without a
 * second content read. Bulk reads use the buffer only when it already holds more than the
 * requested bytes; otherwise they read straight into the caller's array.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.PDFInputStream;
import com.solvalio.android.pdf.source.PDFContent;

import java.io.IOException;

public class PDFContentInputStream extends PDFInputStream {

	private PDFContent content;
	private long position;
	
	private long length;
	private int bufferPos = 0;
	private int bufferLen = 0;
	private byte[] buffer = new byte[64];

	public PDFContentInputStream(PDFContent content) throws PDFException {
		try {
			this.content = content;
			position = 0;
			
			// length is taken once here, so reads stop at the size the content had when the stream
			// was made.
			length = content.length();
		} catch (IOException e) {
			throw new PDFException("Error creating PDF input stream.", e);
		}
	}

	public PDFContentInputStream(PDFContent content, long filePos) throws PDFException {
		try {
			this.content = content;
			// The buffer starts empty, so the first read fetches from filePos.
			position = filePos;
			
			length = content.length();
		} catch (IOException e) {
			throw new PDFException("Error creating PDF input stream.", e);
		}
	}

	@Override
	public long getPosition() {
		return position;
	}
	
	@Override
	public int peek() throws IOException {
		if (position < length){
			if (bufferPos < bufferLen)
				return buffer[bufferPos] & 0xFF; //Convert to unsigned 
			bufferLen = content.read(position, buffer, 0, buffer.length);
			if (bufferLen > 0) {
				bufferPos = 0;
				return buffer[bufferPos] & 0xFF; //Convert to unsigned
			} else
				return -1;
		} else
			return -1;
	}

	@Override
	public int read() throws IOException {
		if (position < length) {
			if (bufferPos < bufferLen){ // data available in local buffer
				position++;
				return buffer[bufferPos++] & 0xff;
			}
			
			bufferLen = content.read(position, buffer, 0, buffer.length);
			
			if (bufferLen > 0){
				position++;
				bufferPos = 0;
				return buffer[bufferPos++] & 0xff;
			} else
				return -1;
		} else
			return -1;
	}
	
	@Override
	public int read(byte[] dst) throws IOException {
		return read(dst, 0, dst.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Clamped to the bytes left: with 10 bytes left and len 64, 10 are returned and position
		// reaches length.
		int  availableLen = (int) Math.min(length - position, len);

		if (availableLen > 0) {
			if (bufferPos < bufferLen) {
				if (bufferLen - bufferPos > availableLen) {
					System.arraycopy(buffer, bufferPos, b, off, availableLen);
					bufferPos += availableLen;
				} else {
					// Dropping the buffer keeps it from later serving bytes that position has
					// already passed.
					bufferLen = 0;
					content.read(position, b, off, availableLen);
				}
			} else {
				content.read(position, b, off, availableLen);
			}
			
			position += availableLen;
			
			return availableLen;
		} else {
			return -1;
		}
	}
}
