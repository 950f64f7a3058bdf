/*
 * Evaluates PDF functions for a single input, returning their outputs as floats. eval clamps the
 * input to /Domain and dispatches on /FunctionType, recursing for arrays of functions and for the
 * sub-functions of a stitching function, while sampled reads packed samples from the stream data.
 * A null from any recursive step is returned unchanged.
 */
package com.solvalio.android.pdfViewer.state;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;

/**
 * One-input PDF functions (sampled, exponential, stitching), as tint transforms and shadings use
 * them. Returns null for a kind it cannot evaluate.
 */
public class PdfFunction {

	public static float[] eval(PdfObject fn, float x) {
		if (fn instanceof PdfArray) {
			PdfArray fns = (PdfArray) fn;
			// One output per function in the array, each taking only the first output of its
			// function.
			float[] out = new float[fns.size()];
			for (int i = 0; i < out.length; i++) {
				float[] o = eval(fns.get(i), x);
				if (o == null)
					return null;
				out[i] = o[0];
			}
			return out;
		}
		if (!(fn instanceof PdfDictionary))
			return null;
		PdfDictionary d = (PdfDictionary) fn;
		float[] domain = floats(d, "Domain", new float[] { 0, 1 });
		// Only the first two /Domain entries are used; with [0 1], 1.5 becomes 1.
		x = Math.max(domain[0], Math.min(domain[1], x));
		switch (d.getInt("FunctionType", -1)) {
		case 0:
			return sampled((PdfStream) d, x, domain);
		case 2: {
			float[] c0 = floats(d, "C0", new float[] { 0 }), c1 = floats(d, "C1", new float[] { 1 });
			// Each output is C0 + x^N (C1 - C0); C0 [0], C1 [1], N 2 and x 0.5 give 0.25.
			double t = Math.pow(x, d.getFloat("N", 1));
			float[] out = new float[c0.length];
			for (int i = 0; i < out.length; i++)
				out[i] = (float) (c0[i] + t * (c1[i] - c0[i]));
			return out;
		}
		case 3: {
			PdfArray fns = d.getArray("Functions");
			float[] bounds = floats(d, "Bounds", new float[0]), encode = floats(d, "Encode", null);
			int k = 0;
			// k is the index of the first bound above x: bounds [0.5] and x 0.7 give k 1, interval
			// 0.5 to 1, and x is mapped from it onto Encode entries 2 and 3.
			while (k < bounds.length && x >= bounds[k])
				k++;
			float lo = k == 0 ? domain[0] : bounds[k - 1], hi = k == bounds.length ? domain[1] : bounds[k];
			return eval(fns.get(k), map(x, lo, hi, encode[2 * k], encode[2 * k + 1]));
		}
		}
		return null;
	}

	private static float[] sampled(PdfStream d, float x, float[] domain) {
		int size = (int) floats(d, "Size", null)[0], bps = d.getInt("BitsPerSample", 8);
		float[] range = floats(d, "Range", null), encode = floats(d, "Encode", new float[] { 0, size - 1 });
		float[] decode = floats(d, "Decode", range);
		int n = range.length / 2;
		byte[] data;
		try {
			data = d.getData();
		} catch (PDFException e) {
			return null;
		}
		// The input is mapped from the domain onto /Encode, clamped to the sample indices and
		// rounded to the nearest sample, with no interpolation between samples.
		float e = Math.max(0, Math.min(size - 1, map(x, domain[0], domain[1], encode[0], encode[1])));
		int i = Math.round(e);
		float[] out = new float[n];
		for (int j = 0; j < n; j++) {
			// Samples are read most significant bit first with no padding; output j of sample i
			// starts at bit (i*n + j)*bps, so bps 8, n 3, i 2, j 1 begins at byte 7.
			long bit = (long) (i * n + j) * bps, v = 0;
			for (int b = 0; b < bps; b++, bit++)
				v = (v << 1) | ((data[(int) (bit >> 3)] >> (7 - (bit & 7))) & 1);
			// The raw value is scaled from 0..2^bps - 1 onto /Decode, which defaults to /Range.
			out[j] = map(v, 0, (1L << bps) - 1, decode[2 * j], decode[2 * j + 1]);
		}
		return out;
	}

	private static float map(float x, float x0, float x1, float y0, float y1) {
		// A zero-width input interval returns y0 instead of dividing by zero.
		return x1 == x0 ? y0 : y0 + (x - x0) * (y1 - y0) / (x1 - x0);
	}

	private static float[] floats(PdfDictionary d, String key, float[] def) {
		PdfArray a = d.getArray(key);
		return a == null ? def : a.toFloatArray();
	}
}
