package com.solvalio.android.pdf.objects;

import java.nio.charset.StandardCharsets;

/**
 * The bytes of a literal or hex string (flags 1 = written in hex).
 */
public class PdfString extends PdfObject {

	private byte[] bytes;

	public PdfString(byte[] bytes) {
		this(bytes, 0);
	}

	public PdfString(byte[] bytes, int flags) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/** Replaces the bytes, as decryption does. */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/** One char per byte, 0..255. */
	public char[] getChars() {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			chars[i] = (char) (bytes[i] & 0xFF);
		return chars;
	}

	/** A text string: UTF-16BE after a byte order mark, else one char per byte. */
	public String getString() {
		if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF)
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
		return new String(getChars());
	}

	@Override
	public String toString() {
		return getString();
	}
}
