/*
 * Records page content into an android Picture instead of drawing it. The recorder starts with no
 * canvas, and beginPicture, when the superclass calls it, opens the recording canvas. Draw calls
 * before that point are skipped, and recordPicture returns null when no picture was begun.
 */
package com.solvalio.android.pdf.content;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfKeyword;
import com.solvalio.android.pdf.parser.PDFInputStream;
import com.solvalio.android.pdfViewer.images.PdfImage;
import com.solvalio.android.pdfViewer.page.PageContext;
import com.solvalio.android.pdfViewer.page.PageResources;

public class PictureRecorder extends StreamCanvasRenderer {
	private Picture picture;

	private PictureRecorder(PageResources resources, PageContext graphicsState,
			Canvas canvas) {
		super(resources, graphicsState, canvas);
	}

	public static Picture recordPicture(PageResources resources, PageContext graphicsState, PDFInputStream content) throws PDFException {
		PictureRecorder converter = new PictureRecorder(resources, graphicsState, null);
		converter.renderContent(content);
		// The recording is ended only if a picture was begun.
		if (converter.picture != null)
			converter.picture.endRecording();
		
		return converter.picture;
	}

	@Override
	protected void beginPicture(float width, RectF bounds) {
		picture = new Picture();
		if (bounds != null)
			canvas = picture.beginRecording((int) Math.ceil(bounds.width()), (int) Math.ceil(bounds.height()));
		else
			canvas = picture.beginRecording((int) Math.ceil(width), 0);
	}

	@Override
	protected void drawTextArray(PdfArray textArray) throws PDFException {
		// Skipped while no recording canvas exists.
		if (canvas != null)
			super.drawTextArray(textArray);
	}

	@Override
	protected void drawImage(PdfImage img) {
		if (canvas != null)
			super.drawImage(img);
	}
	
	@Override
	protected void drawText(char[] text) {
		if (canvas != null)
			super.drawText(text);
	}

	@Override
	protected void paintPath(Path path, PdfKeyword elemento)
			throws PDFException {
		if (canvas != null)
			super.paintPath(path, elemento);
	}
}
