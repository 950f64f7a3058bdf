/*
 * Checked exception for the PDF code, with a message and an optional cause.
 */
package com.solvalio.android.pdf;

public class PDFException extends Exception {

	public PDFException(String message) {
		super(message);
	}

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
