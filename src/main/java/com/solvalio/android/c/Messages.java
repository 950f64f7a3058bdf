package com.solvalio.android.c;

/**
 * Message lookup by key. No message text is kept here: the key itself is handed back.
 */
public class Messages {

	public static String get(String key) {
		return key;
	}
}
