/*
 * Wraps a form XObject stream so its content can be handed to a ContentProcessor together with the
 * transform, clip box and resources it runs with. The constructor chooses the resources once;
 * process reads /Matrix and /BBox on every call and passes the stream's decoded data on.
 */
package com.solvalio.android.pdfViewer.page;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.ContentProcessor;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;

/** A form XObject: content with its own matrix, bounding box and (else the caller's) resources. */
public class FormXObject {
	private PdfStream stream;
	private PageResources resources;

	public FormXObject(PdfStream stream, PageResources parent) {
		this.stream = stream;
		PdfDictionary res = stream.getDictionary("Resources");
		// A form without /Resources shares the parent's PageResources object, and with it that
		// object's cache; one with its own gets a new PageResources bound to the same PageContext.
		this.resources = res == null ? parent : new PageResources(res, parent.getContext());
	}

	public boolean isVisible() {
		return resources.getContext().isVisible(stream.getDictionary("OC"));
	}

	public void process(ContentProcessor processor) throws PDFException {
		// toMatrix gives the identity unless /Matrix has exactly six entries.
		Matrix matrix = PageContext.toMatrix(stream.getArray("Matrix"));
		PdfArray b = stream.getArray("BBox");
		RectF bbox = null;
		if (b != null) {
			float[] v = b.toFloatArray();
			bbox = new RectF(v[0], v[1], v[2], v[3]);
			// sort orders the corners, so [100 50 0 0] becomes left 0, top 0, right 100, bottom
			// 50; with no /BBox a null box is passed.
			bbox.sort();
		}
		processor.processForm(resources, matrix, bbox, stream.getData());
	}
}
