package com.solvalio.viewer.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.util.RingBuffer;
import com.solvalio.viewer.util.TextHighlight;
import com.solvalio.viewer.util.ViewerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page at the viewer's scale: the page's bitmap, the search highlights on it, then the
 * overlay painters. The bitmap is rendered when first drawn at a scale; the bitmap cache keeps
 * the recently drawn pages and the page it evicts drops its bitmap.
 */
public class PDFPageView extends View {

	/**
	 * Draws over a page after its bitmap and highlights.
	 */
	public interface OverlayPainter {
		void paint(PDFPageView view, Canvas canvas);
	}

	private QPDFViewerView viewer;
	private PDFPage page;
	private RingBuffer bitmapCache;
	private List<OverlayPainter> overlayPainters;
	private List<TextHighlight> highlights = new ArrayList<TextHighlight>();
	private Bitmap bitmap;
	private float bitmapScale;

	public PDFPageView(QPDFViewerView viewer, PDFPage page, RingBuffer bitmapCache, List<OverlayPainter> overlayPainters) {
		super(viewer.getContext());
		this.viewer = viewer;
		this.page = page;
		this.bitmapCache = bitmapCache;
		this.overlayPainters = overlayPainters;
	}

	public PDFPage getPage() {
		return page;
	}

	public float getScale() {
		return viewer.getCurrentScale();
	}

	/**
	 * The live list of the search highlights drawn on this page.
	 */
	public List<TextHighlight> getHighlights() {
		return highlights;
	}

	/**
	 * This view's pixel coordinates to page space.
	 */
	public PointF viewToPage(float x, float y) {
		PointF p = ViewerUtils.scaleDownPoint(new PointF(x, y), viewer);
		return page.toPagePoint(p.x, p.y);
	}

	/**
	 * A page space rectangle in this view's pixels.
	 */
	public RectF pageToView(RectF pageRect) {
		RectF rect = new RectF(pageRect);
		ViewerUtils.pageToViewRect(rect, page, viewer);
		return rect;
	}

	/**
	 * The bitmap is only dropped, not recycled: a display list may still hold it until this view
	 * is drawn again.
	 */
	public void releaseBitmap() {
		bitmap = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float scale = viewer.getCurrentScale();
		setMeasuredDimension((int) Math.ceil(page.getDisplayWidth() * scale), (int) Math.ceil(page.getDisplayHeight() * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float scale = viewer.getCurrentScale();
		if (bitmap == null || bitmapScale != scale) {
			// The search reads the same document on its own thread.
			synchronized (page.getDocument()) {
				bitmap = page.render(scale);
			}
			bitmapScale = scale;
		}
		PDFPageView evicted = (PDFPageView) bitmapCache.push(this);
		if (evicted != null) {
			evicted.releaseBitmap();
		}
		canvas.drawBitmap(bitmap, 0, 0, null);

		// Highlights are in unscaled display space.
		canvas.save();
		canvas.scale(scale, scale);
		for (TextHighlight highlight : highlights) {
			highlight.draw(canvas);
		}
		canvas.restore();

		for (OverlayPainter painter : overlayPainters) {
			painter.paint(this, canvas);
		}
	}
}
