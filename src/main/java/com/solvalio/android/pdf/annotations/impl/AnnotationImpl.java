/*
 * Holds one annotation (subtype, sorted rectangle, ARGB colour, fill, border width, text, intent
 * and point lists) and converts it both ways. read builds one from a page's annotation dictionary,
 * and toDictionary builds the dictionary that AnnotationWriter writes. In the dictionary the
 * colour's RGB goes to /C, or to /DA for free text, as 0..1 components, and its alpha goes to /CA.
 * objectNumber tells the writer whether the annotation already exists in the file.
 */
package com.solvalio.android.pdf.annotations.impl;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReal;
import com.solvalio.android.pdf.objects.PdfString;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One annotation of a page, in page space (a RectF's top is its smaller y). Points are the line's
 * two ends, the ink strokes or the markup quads, as the subtype needs.
 */
public class AnnotationImpl {

	private final String subtype;
	private final RectF rect;
	private int color;
	private int interiorColor;
	/**
	 * Defaults to 1, which read also uses when /BS or its /W is missing.
	 */
	private float borderWidth = 1;
	private String contents;
	private String intent;
	private final List<PointF[]> points = new ArrayList<PointF[]>();
	/**
	 * -1 marks a new annotation; only those are written by save.
	 */
	private int objectNumber = -1;

	/** The subtypes that the notes tools make and that are read back from a page's /Annots. */
	private static final List<String> SUBTYPES = Arrays.asList("Square", "Circle", "Line", "Ink", "Text",
			"FreeText", "Highlight", "Underline", "StrikeOut");

	public AnnotationImpl(String subtype, RectF rect, int color) {
		this.subtype = subtype;
		// Copied and sorted so that left <= right and top <= bottom whatever corner order was
		// given, and later changes to the caller's RectF do not reach it.
		this.rect = new RectF(rect);
		this.rect.sort();
		this.color = color;
	}

	public String getSubtype() {
		return subtype;
	}

	public RectF getRectangle() {
		return rect;
	}

	public int getColor() {
		return color;
	}

	/** The fill of a square or circle; 0 is none. */
	public int getInteriorColor() {
		return interiorColor;
	}

	public void setInteriorColor(int interiorColor) {
		this.interiorColor = interiorColor;
	}

	public float getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	/** The /IT of a free text annotation: "FreeTextTypeWriter" for the typewriter, else null. */
	public void setIntent(String intent) {
		this.intent = intent;
	}

	/**
	 * The live list, so callers add strokes or quads to it directly.
	 */
	public List<PointF[]> getPoints() {
		return points;
	}

	/** The number of the object it was read from (0 when inside /Annots itself), -1 for a new one. */
	public int getObjectNumber() {
		return objectNumber;
	}

	public void setObjectNumber(int objectNumber) {
		this.objectNumber = objectNumber;
	}

	/** Reads an annotation dictionary of one of the SUBTYPES; null for any other. */
	public static AnnotationImpl read(PdfDictionary d) {
		String subtype = d.getName("Subtype");
		PdfArray r = d.getArray("Rect");
		// An unknown subtype, or a /Rect with fewer than four numbers, gives null, which leaves
		// that annotation out.
		if (!SUBTYPES.contains(subtype) || r == null || r.size() < 4)
			return null;
		// The /Rect numbers go in as left, top, right, bottom; the constructor's sort handles
		// either corner order.
		float[] v = r.toFloatArray();
		int color = toColor(d.getArray("C"), Color.BLACK);
		// Free text keeps its colour in the /DA string. The last "r g b rg" triple found there
		// replaces /C. Example: "0 0 1 rg /Helv 12 Tf" gives blue, (0, 0, 255).
		if ("FreeText".equals(subtype) && d.get("DA") instanceof PdfString) {
			String[] da = ((PdfString) d.get("DA")).getString().trim().split("\\s+");
			for (int i = 3; i < da.length; i++)
				if (da[i].equals("rg"))
					color = Color.rgb(channel(da[i - 3]), channel(da[i - 2]), channel(da[i - 1]));
		}
		AnnotationImpl a = new AnnotationImpl(subtype, new RectF(v[0], v[1], v[2], v[3]), color);
		// Alpha comes from /CA, default 1. Example: 0.5 gives round(127.5) = 128.
		a.color = Color.argb(Math.round(255 * d.getFloat("CA", 1)), Color.red(color), Color.green(color), Color.blue(color));
		// Defaults to 0, which means no fill.
		a.interiorColor = toColor(d.getArray("IC"), 0);
		PdfDictionary bs = d.getDictionary("BS");
		a.borderWidth = bs != null ? bs.getFloat("W", 1) : 1;
		if (d.get("Contents") instanceof PdfString)
			a.contents = ((PdfString) d.get("Contents")).getString();
		a.intent = d.getName("IT");
		// /L gives one array of two points from its first four numbers.
		if (d.getArray("L") != null)
			a.points.add(toPoints(d.getArray("L").toFloatArray(), 0, 4));
		PdfArray ink = d.getArray("InkList");
		// Each stroke in /InkList becomes one array of size / 2 points, and entries that are not
		// arrays are skipped. Points from /L, /InkList and /QuadPoints all go to the same list, in
		// that order.
		for (int i = 0; ink != null && i < ink.size(); i++)
			if (ink.get(i) instanceof PdfArray)
				a.points.add(toPoints(((PdfArray) ink.get(i)).toFloatArray(), 0, ((PdfArray) ink.get(i)).size()));
		float[] q = d.getArray("QuadPoints") != null ? d.getArray("QuadPoints").toFloatArray() : new float[0];
		// Each full group of eight numbers is one quad of four points; a trailing partial group is
		// dropped.
		for (int i = 0; i + 8 <= q.length; i += 8)
			a.points.add(toPoints(q, i, 8));
		return a;
	}

	/** This annotation as a PDF annotation dictionary of the page pageRef. */
	public PdfDictionary toDictionary(PdfObject pageRef) {
		PdfDictionary d = new PdfDictionary();
		d.put("Type", new PdfName("Annot"));
		d.put("Subtype", new PdfName(subtype));
		// Written back as left, top, right, bottom, the same order read takes them in.
		d.put("Rect", toArray(new float[] { rect.left, rect.top, rect.right, rect.bottom }));
		d.put("P", pageRef);
		// /F 4 is the Print flag of the PDF annotation flags.
		d.put("F", new PdfInteger(4));
		PdfDictionary bs = new PdfDictionary();
		bs.put("W", new PdfReal(borderWidth));
		d.put("BS", bs);
		if ("FreeText".equals(subtype))
			d.put("DA", new PdfString((channels(color) + " rg /Helv 12 Tf").getBytes(StandardCharsets.ISO_8859_1)));
		else
			d.put("C", toArray(rgb(color)));
		// /CA is written only when the colour is not opaque; read treats a missing /CA as 1, so
		// opaque colours round-trip.
		if (Color.alpha(color) < 255)
			d.put("CA", new PdfReal(Color.alpha(color) / 255f));
		// 0 is the no-fill value, so no /IC is written for it.
		if (interiorColor != 0)
			d.put("IC", toArray(rgb(interiorColor)));
		if (contents != null)
			d.put("Contents", new PdfString(("\uFEFF" + contents).getBytes(StandardCharsets.UTF_16BE)));
		if (intent != null)
			d.put("IT", new PdfName(intent));
		PdfArray inkList = new PdfArray();
		List<Float> flat = new ArrayList<Float>();
		// Each point array becomes one flat x, y array in inkList and is also appended to flat,
		// which feeds /L or /QuadPoints for subtypes other than Ink.
		for (PointF[] pts : points) {
			float[] f = new float[pts.length * 2];
			for (int i = 0; i < pts.length; i++) {
				flat.add(f[2 * i] = pts[i].x);
				flat.add(f[2 * i + 1] = pts[i].y);
			}
			inkList.add(toArray(f));
		}
		float[] all = new float[flat.size()];
		for (int i = 0; i < all.length; i++)
			all[i] = flat.get(i);
		// Example: a Line with points (10,20) and (30,40) gets /L [10 20 30 40]; a subtype other
		// than Ink with no points gets neither key.
		if ("Ink".equals(subtype))
			d.put("InkList", inkList);
		else if (all.length > 0)
			d.put("Line".equals(subtype) ? "L" : "QuadPoints", toArray(all));
		return d;
	}

	private static int channel(String s) {
		try {
			// Maps a 0..1 component to 0..255, and unparsable text gives 0. Example: "0.5" gives
			// 128.
			return Math.round(255 * Float.parseFloat(s));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int toColor(PdfArray c, int def) {
		// Only gray (one number) and RGB (three numbers) arrays are read; empty or four-number
		// arrays give def.
		if (c == null || (c.size() != 3 && c.size() != 1))
			return def;
		float[] v = c.toFloatArray();
		// A gray value is copied to all three channels.
		return v.length == 1 ? Color.rgb(v[0], v[0], v[0]) : Color.rgb(v[0], v[1], v[2]);
	}

	private static float[] rgb(int color) {
		return new float[] { Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f };
	}

	private static String channels(int color) {
		float[] c = rgb(color);
		return c[0] + " " + c[1] + " " + c[2];
	}

	private static PdfArray toArray(float[] values) {
		PdfArray a = new PdfArray();
		for (float v : values)
			a.add(new PdfReal(v));
		return a;
	}

	private static PointF[] toPoints(float[] v, int from, int count) {
		// Makes count / 2 points. If v runs out first, the remaining slots stay null.
		PointF[] p = new PointF[count / 2];
		for (int i = 0; i < p.length && from + 2 * i + 1 < v.length; i++)
			p[i] = new PointF(v[from + 2 * i], v[from + 2 * i + 1]);
		return p;
	}
}
