package com.solvalio.android.c;

/**
 * Message lookup by key. No message text is kept here: the key itself is handed back.
 */
public class j {

	public static String b(String key) {
		return key;
	}
}
