package com.solvalio.android.pdfProcess;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfViewer.page.PageContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A page: its boxes, rotation and content, with Resources, MediaBox, CropBox and Rotate inherited
 * from the page tree. Page space is PDF user space, boxes with top as the smaller y.
 */
public class PDFPage {

	private PDFDocument document;
	private int index;
	private PdfDictionary dict;

	public PDFPage(PDFDocument document, int index, PdfDictionary dict) {
		this.document = document;
		this.index = index;
		this.dict = dict;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public int getPageIndex() {
		return index;
	}

	public PdfDictionary getDictionary() {
		return dict;
	}

	/** The value on the page, or else on the nearest parent that has it. */
	public PdfObject getInherited(String key) {
		HashSet<PdfDictionary> seen = new HashSet<PdfDictionary>();
		for (PdfDictionary d = dict; d != null && seen.add(d); d = d.getDictionary("Parent")) {
			PdfObject value = d.get(key);
			if (value != null)
				return value;
		}
		return null;
	}

	public PdfDictionary getResources() {
		PdfObject resources = getInherited("Resources");
		return resources instanceof PdfDictionary ? (PdfDictionary) resources : new PdfDictionary();
	}

	/** The /Contents streams decoded and joined by newlines. */
	public byte[] getContents() throws PDFException {
		PdfObject contents = dict.get("Contents");
		PdfArray list = contents instanceof PdfArray ? (PdfArray) contents : new PdfArray();
		if (contents instanceof PdfStream)
			list.add(contents);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) instanceof PdfStream) {
				byte[] data = ((PdfStream) list.get(i)).getData();
				out.write(data, 0, data.length);
				out.write('\n');
			}
		}
		return out.toByteArray();
	}

	private RectF getBox(String key) {
		PdfObject box = getInherited(key);
		if (!(box instanceof PdfArray) || ((PdfArray) box).size() < 4)
			return null;
		float[] v = ((PdfArray) box).toFloatArray();
		RectF r = new RectF(v[0], v[1], v[2], v[3]);
		r.sort();
		return r;
	}

	/** US Letter when the page tree gives none. */
	public RectF getMediaBox() {
		RectF box = getBox("MediaBox");
		return box != null ? box : new RectF(0, 0, 612, 792);
	}

	public RectF getCropBox() {
		RectF box = getBox("CropBox");
		return box != null ? box : getMediaBox();
	}

	/** 0, 90, 180 or 270. */
	public int getPageRotation() {
		PdfObject rotate = getInherited("Rotate");
		int rotation = rotate == null ? 0 : rotate.intValue() / 90 * 90;
		return (rotation % 360 + 360) % 360;
	}

	public float getDisplayX() {
		return getCropBox().left;
	}

	public float getDisplayY() {
		return getCropBox().top;
	}

	public float getDisplayWidth() {
		int rotation = getPageRotation();
		return rotation == 90 || rotation == 270 ? getCropBox().height() : getCropBox().width();
	}

	public float getDisplayHeight() {
		int rotation = getPageRotation();
		return rotation == 90 || rotation == 270 ? getCropBox().width() : getCropBox().height();
	}

	/** Page space to unscaled display space. */
	public Matrix getDisplayMatrix() {
		RectF crop = getCropBox();
		Matrix m = new Matrix(com.solvalio.android.pdf.e.PageRotation.of(getPageRotation(), crop.width(), crop.height()).matrix);
		m.preTranslate(-crop.left, -crop.top);
		return m;
	}

	public PointF convPoint(float x, float y) {
		float[] pt = { x, y };
		getDisplayMatrix().mapPoints(pt);
		return new PointF(pt[0], pt[1]);
	}

	public PointF toPagePoint(float dx, float dy) {
		Matrix inverse = new Matrix();
		getDisplayMatrix().invert(inverse);
		float[] pt = { dx, dy };
		inverse.mapPoints(pt);
		return new PointF(pt[0], pt[1]);
	}

	/** The page drawn on white, scale pixels per point, turned by its rotation. */
	public Bitmap render(float scale) {
		Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(getDisplayWidth() * scale),
				(int) Math.ceil(getDisplayHeight() * scale), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		draw(new Canvas(bitmap), scale);
		return bitmap;
	}

	/** Draws the page with its displayed top-left corner at the canvas origin; content that cannot be read stops the drawing. */
	public void draw(Canvas canvas, float scale) {
		try {
			new PageContext(this).draw(canvas, scale);
		} catch (PDFException e) {
			e.printStackTrace();
		}
	}

	/** The page's text runs, merged into lines, in page space; none when the content cannot be read. */
	public List<TextRun> getTextRuns() {
		try {
			return new PageContext(this).getTextRuns();
		} catch (PDFException e) {
			e.printStackTrace();
			return new ArrayList<TextRun>();
		}
	}
}
