/*
 * Looks up entries of one /Resources dictionary by category and name, and builds font and XObject
 * wrappers only on their first request, caching each under a category/name key. The PageContext
 * given here goes to every font, and is reached through getContext by the images and forms made
 * here.
 */
package com.solvalio.android.pdfViewer.page;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdfViewer.fonts.PDFFont;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.state.PdfColorSpace;

import java.util.HashMap;

/** A /Resources dictionary, with its fonts and XObjects made once. */
public class PageResources {
	private PdfDictionary dict;
	private PageContext context;
	/**
	 * Keys are the category, a slash and the name, e.g. "Font/F1"; null results are stored as
	 * well.
	 */
	private HashMap<String, Object> made = new HashMap<String, Object>();

	public PageResources(PdfDictionary dict, PageContext context) {
		// A null dictionary becomes an empty one, so every lookup yields null instead of failing.
		this.dict = dict == null ? new PdfDictionary() : dict;
		this.context = context;
	}

	public PageContext getContext() {
		return context;
	}

	/** The entry name of the category (Font, XObject, ExtGState, ...), or null. */
	public PdfObject get(String category, String name) {
		PdfDictionary d = dict.getDictionary(category);
		return d == null ? null : d.get(name);
	}

	public PdfDictionary getDictionary(String category, String name) {
		PdfObject o = get(category, name);
		return o instanceof PdfDictionary ? (PdfDictionary) o : null;
	}

	public PDFFont getFont(String name) {
		String key = "Font/" + name;
		// containsKey, not a null check, decides, so a null from PDFFont.create is cached and not
		// rebuilt.
		if (!made.containsKey(key))
			made.put(key, PDFFont.create(getDictionary("Font", name), context));
		return (PDFFont) made.get(key);
	}

	/** A PdfImage, a FormXObject, or null. */
	public Object getXObject(String name) {
		String key = "XObject/" + name;
		if (!made.containsKey(key)) {
			PdfObject o = get("XObject", name);
			Object x = null;
			if (o instanceof PdfStream) {
				PdfStream s = (PdfStream) o;
				// Other subtypes, and entries that are not streams, are cached as null.
				if ("Image".equals(s.getName("Subtype")))
					x = new PdfImage(s, this);
				else if ("Form".equals(s.getName("Subtype")))
					x = new FormXObject(s, this);
			}
			made.put(key, x);
		}
		return made.get(key);
	}

	public PdfColorSpace getColorSpace(PdfObject spec) throws PDFException {
		return PdfColorSpace.get(spec, this);
	}
}
