package com.solvalio.android.pdfViewer.page;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PDFContentInputStream;
import com.solvalio.android.pdf.content.PathRenderer;
import com.solvalio.android.pdf.content.RenderContext;
import com.solvalio.android.pdf.content.TextRunRenderer;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PDFInputStream;
import com.solvalio.android.pdf.source.ByteArrayContent;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.util.List;
import java.util.Vector;

/** What content of a page (or of a document, for content not on a page) is drawn within. */
public class PageContext {
	private PDFDocument document;
	private PDFPage page;

	public PageContext(PDFDocument document) {
		this.document = document;
	}

	public PageContext(PDFPage page) {
		this(page.getDocument());
		this.page = page;
	}

	/** Whether content marked with this optional content group (or membership dictionary) shows. */
	public boolean isVisible(PdfDictionary optionalContent) {
		return optionalContent == null || document == null || document.isOptionalContentVisible(optionalContent);
	}

	public static Matrix toMatrix(PdfArray values) {
		Matrix m = new Matrix();
		if (values != null && values.size() == 6) {
			float[] v = values.toFloatArray();
			m.setValues(new float[] { v[0], v[2], v[4], v[1], v[3], v[5], 0, 0, 1 });
		}
		return m;
	}

	public static PDFInputStream open(byte[] content) throws PDFException {
		return new PDFContentInputStream(new ByteArrayContent(content));
	}

	/** Draws the page on white at scale, with its crop box at the canvas origin, turned by its /Rotate. */
	public void draw(Canvas canvas, float scale) throws PDFException {
		Matrix base = page.getDisplayMatrix();
		base.postScale(scale, scale);
		int saved = canvas.save();
		canvas.concat(base);
		canvas.clipRect(page.getCropBox());
		canvas.drawColor(Color.WHITE);
		try {
			PathRenderer renderer = new PathRenderer(new PageResources(page.getResources(), this), this,
					new RenderContext(canvas, this));
			renderer.drawContent(open(page.getContents()), true);
		} finally {
			canvas.restoreToCount(saved);
		}
	}

	/** The page's text runs in page space, merged into lines. */
	public List<TextRun> getTextRuns() throws PDFException {
		TextRunRenderer renderer = new TextRunRenderer(new PageResources(page.getResources(), this), this, new Matrix());
		renderer.renderContent(open(page.getContents()));
		return new Vector<TextRun>(TextRun.mergeRuns(renderer.getTextRuns(), false));
	}
}
