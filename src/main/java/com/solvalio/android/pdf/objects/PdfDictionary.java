/*
 * PDF dictionary keyed by name strings. The typed getters resolve the value and return null or the
 * given default when it has another type.
 */
package com.solvalio.android.pdf.objects;

import java.util.LinkedHashMap;
import java.util.Set;

public class PdfDictionary extends PdfObject {

	/**
	 * LinkedHashMap keeps insertion order, which keySet and toString follow.
	 */
	private LinkedHashMap<String, PdfObject> entries = new LinkedHashMap<String, PdfObject>();

	public void put(String key, PdfObject value) {
		entries.put(key, value);
	}

	/** The value with references followed; null when absent or null. */
	public PdfObject get(String key) {
		PdfObject value = entries.get(key);
		if (value != null)
			value = value.resolve();
		// An explicit null value reads as absent, though containsKey still reports the key.
		return value instanceof PdfNull ? null : value;
	}

	public PdfObject getRaw(String key) {
		return entries.get(key);
	}

	public boolean containsKey(String key) {
		return entries.containsKey(key);
	}

	public Set<String> keySet() {
		return entries.keySet();
	}

	public PdfDictionary getDictionary(String key) {
		PdfObject value = get(key);
		return value instanceof PdfDictionary ? (PdfDictionary) value : null;
	}

	public PdfArray getArray(String key) {
		PdfObject value = get(key);
		return value instanceof PdfArray ? (PdfArray) value : null;
	}

	public String getName(String key) {
		PdfObject value = get(key);
		return value instanceof PdfName ? ((PdfName) value).getName() : null;
	}

	public int getInt(String key, int def) {
		PdfObject value = get(key);
		// Reals are accepted as well and converted through intValue.
		return value instanceof PdfInteger || value instanceof PdfReal ? value.intValue() : def;
	}

	public float getFloat(String key, float def) {
		PdfObject value = get(key);
		return value instanceof PdfInteger || value instanceof PdfReal ? value.floatValue() : def;
	}

	@Override
	public String toString() {
		return entries.toString();
	}
}
