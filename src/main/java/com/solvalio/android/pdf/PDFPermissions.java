package com.solvalio.android.pdf;

/**
 * The /P bits of an encrypted document, and whether it was opened with its owner password.
 */
public class PDFPermissions {

	private int p;
	private boolean ownerPasswordEntered;

	public PDFPermissions(int p, boolean ownerPasswordEntered) {
		this.p = p;
		this.ownerPasswordEntered = ownerPasswordEntered;
	}

	public boolean ownerPasswordEntered() {
		return ownerPasswordEntered;
	}

	/** Bit 6: add or modify annotations. */
	public boolean isModifyAnnotsAllowed() {
		return (p & 0x20) != 0;
	}

	/** Bit 6, or bit 9: fill in form fields. */
	public boolean isFillFormFieldsAllowed() {
		return (p & 0x120) != 0;
	}
}
