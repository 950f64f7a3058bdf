/*
 * Resolves a colour space given as a PDF name or array into a shared device instance or a new
 * Indexed or Pattern instance, and converts component values to packed opaque ARGB. get recurses
 * through resource names, base spaces and other array families; toRGB dispatches on the kind
 * letter, with Indexed and Pattern delegating to their base. A name that is neither a device name
 * nor found under /ColorSpace resolves to gray.
 */
package com.solvalio.android.pdfViewer.state;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfViewer.page.PageResources;

/**
 * A colour space reduced to what drawing needs: its component count and a mapping to RGB.
 * ICCBased spaces go by /N.
 */
public class PdfColorSpace {
	/**
	 * Shared instances; a Pattern array gets its own instance instead of PATTERN so it can carry a
	 * base.
	 */
	public static final PdfColorSpace GRAY = new PdfColorSpace(1, 'G'), RGB = new PdfColorSpace(3, 'R'),
			CMYK = new PdfColorSpace(4, 'K'), PATTERN = new PdfColorSpace(0, 'P');

	private int n;
	private char kind;
	private PdfColorSpace base;
	/**
	 * The Indexed palette: base.n bytes per entry, entries stored one after another.
	 */
	private byte[] lookup;

	private PdfColorSpace(int n, char kind) {
		this.n = n;
		this.kind = kind;
	}

	public int getNumComponents() {
		return n;
	}

	public boolean isPattern() {
		return kind == 'P';
	}

	public boolean isIndexed() {
		return kind == 'I';
	}

	/** The base space of an Indexed or Pattern space, null for others. */
	public PdfColorSpace getBase() {
		return base;
	}

	/** The initial colour after cs / CS: black, or index 0. */
	public float[] initialColor() {
		// CMYK starts at 0,0,0,1, which toRGB makes black; the others start at all zeros, black
		// for gray and RGB and entry 0 for Indexed.
		return kind == 'K' ? new float[] { 0, 0, 0, 1 } : new float[n];
	}

	/** A colour space from a name or an array; resource names are looked up in res. */
	public static PdfColorSpace get(PdfObject spec, PageResources res) throws PDFException {
		if (spec instanceof PdfName) {
			String name = spec.toString();
			if (name.equals("DeviceGray") || name.equals("G") || name.equals("CalGray"))
				return GRAY;
			if (name.equals("DeviceRGB") || name.equals("RGB") || name.equals("CalRGB"))
				return RGB;
			if (name.equals("DeviceCMYK") || name.equals("CMYK"))
				return CMYK;
			if (name.equals("Pattern"))
				return PATTERN;
			// A name outside the device names is looked up under the resources' /ColorSpace and
			// resolved again.
			PdfObject named = res == null ? null : res.get("ColorSpace", name);
			return named == null ? GRAY : get(named, res);
		}
		if (!(spec instanceof PdfArray) || ((PdfArray) spec).size() == 0)
			return GRAY;
		PdfArray a = (PdfArray) spec;
		String family = a.get(0).toString();
		if (family.equals("ICCBased")) {
			// Only /N of the ICC stream is read: 1 gives gray, 4 CMYK, any other value RGB; the
			// profile data is not used.
			PdfStream icc = (PdfStream) a.get(1);
			int comps = icc.getInt("N", 3);
			return comps == 1 ? GRAY : comps == 4 ? CMYK : RGB;
		}
		if (family.equals("Pattern")) {
			PdfColorSpace cs = new PdfColorSpace(0, 'P');
			if (a.size() > 1)
				cs.base = get(a.get(1), res);
			return cs;
		}
		// The array is [/Indexed base hival lookup]; hival is not read, the palette size comes
		// from the lookup length in toRGB.
		if (family.equals("Indexed") || family.equals("I")) {
			PdfColorSpace cs = new PdfColorSpace(1, 'I');
			cs.base = get(a.get(1), res);
			PdfObject table = a.get(3);
			cs.lookup = table instanceof PdfStream ? ((PdfStream) table).getData() : ((PdfString) table).getBytes();
			return cs;
		}
		// Any other family resolves by its name alone, e.g. [/CalRGB dict] becomes RGB.
		return get(a.get(0), res);
	}

	/** The colour as 0xFFRRGGBB. */
	public int toRGB(float[] c) {
		switch (kind) {
		case 'G':
			return gray(c[0]);
		case 'R':
			return rgb(c[0], c[1], c[2]);
		case 'K':
			// Each channel is (1 - colorant)(1 - black): C 1, M 0, Y 0, K 0.5 gives 0, 0.5, 0.5,
			// which is 0xFF008080.
			return rgb((1 - c[0]) * (1 - c[3]), (1 - c[1]) * (1 - c[3]), (1 - c[2]) * (1 - c[3]));
		case 'I': {
			// The index is truncated and clamped to the palette: with an RGB base and 12 bytes
			// there are 4 entries, so index 7 reads entry 3 at bytes 9 to 11.
			int m = base.n, i = Math.max(0, Math.min((int) c[0], lookup.length / m - 1));
			float[] bc = new float[m];
			for (int j = 0; j < m; j++)
				bc[j] = (lookup[i * m + j] & 0xFF) / 255f;
			return base.toRGB(bc);
		}
		default:
			// A Pattern space maps through its base when enough components are given; otherwise,
			// as for a bare Pattern, the result is opaque black.
			return base != null && c.length >= base.n ? base.toRGB(c) : 0xFF000000;
		}
	}

	private static int gray(float g) {
		return rgb(g, g, g);
	}

	private static int rgb(float r, float g, float b) {
		return 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}

	private static int clamp(float v) {
		// Clamped to 0..1 first, so 1.2 gives 255 and 0.5 rounds to 128.
		return Math.round(Math.max(0, Math.min(1, v)) * 255);
	}
}
