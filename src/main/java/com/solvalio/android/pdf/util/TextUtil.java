package com.solvalio.android.pdf.util;

import com.solvalio.android.pdf.objects.PdfObject;

public class TextUtil {

	/** A number operand: a PdfObject or a Number; anything else is 0. */
	public static float toFloat(Object o) {
		return (float) toDouble(o);
	}

	public static double toDouble(Object o) {
		if (o instanceof PdfObject)
			return ((PdfObject) o).doubleValue();
		return o instanceof Number ? ((Number) o).doubleValue() : 0;
	}

	public static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	public static boolean isHexDigit(int c) {
		return hexValue(c) >= 0;
	}

	/** The value of a hex digit, -1 for any other character. */
	public static int hexValue(int c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return -1;
	}

	public static boolean isSameText(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
