/*
 * Keeps the open document's annotations by page and shows each one as a view in a layer above the
 * pages. documentChanged must run first: it creates the layer on its first call, then reads each
 * page's Annots array and feeds every annotation it can read to addAnnotation. addAnnotation files
 * the annotation under its page index and adds a PageAnnotComponent to the layer. The layer's
 * onLayout places each component from its getScreenLocation, and layoutComponents re-runs that
 * placement and redraws the components.
 */
package com.solvalio.viewer.views.annotcomps;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.page.PageAnnotComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the annotations of the open document, by page, and the components that show them in a
 * layer over the pages.
 */
public class AnnotManager {

	private final QPDFViewerView viewer;
	private final List<AnnotComponent> components = new ArrayList<AnnotComponent>();
	/**
	 * The TreeMap keeps the page indexes sorted, so iterating it goes in page order.
	 */
	private final TreeMap<Integer, List<AnnotationImpl>> annotations = new TreeMap<Integer, List<AnnotationImpl>>();
	/**
	 * Stays null until the first documentChanged; addAnnotation needs it set.
	 */
	private ViewGroup layer;

	public AnnotManager(QPDFViewerView viewer) {
		this.viewer = viewer;
	}

	public List<AnnotComponent> getAnnotComponents() {
		return components;
	}

	/** Page index to the annotations of that page. */
	public Map<Integer, List<AnnotationImpl>> getAnnotations() {
		return annotations;
	}

	/** Shows the annotations that the new document's pages hold, of the subtypes the tools make. */
	public void documentChanged() {
		if (layer == null) {
			layer = new ViewGroup(viewer.getContext()) {
				@Override
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
					// getScreenLocation is in the pages view's coordinates, so each rectangle is
					// shifted by the pages view's window position minus the layer's. For example,
					// with the pages at window y 120 and the layer at y 100, a top of 50 becomes
					// 70.
					int[] origin = new int[2], pages = new int[2];
					getLocationInWindow(origin);
					viewer.getPagesView().getLocationInWindow(pages);
					for (AnnotComponent comp : components) {
						RectF s = comp.getScreenLocation();
						s.offset(pages[0] - origin[0], pages[1] - origin[1]);
						Rect bounds = ViewerUtils.toRect(s);
						// Measured at exactly its bounds so that the layout call below gets
						// matching sizes.
						comp.measure(View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
								View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY));
						comp.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
					}
				}
			};
			// With child clipping off, a component's drawing is not cut at the edge of its own
			// bounds.
			layer.setClipChildren(false);
			// Inserted at the index just after the scroll view, so the layer draws above the
			// pages.
			viewer.getContentLayout().addView(layer, viewer.getContentLayout().indexOfChild(viewer.getScrollView()) + 1,
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		// All three are cleared together so that no view, component or map entry from the previous
		// document survives.
		layer.removeAllViews();
		components.clear();
		annotations.clear();
		for (PDFPageView view : viewer.getPageViews()) {
			PdfArray annots = view.getPage().getDictionary().getArray("Annots");
			// A page without Annots yields a null array, and the loop then makes no pass.
			for (int i = 0; annots != null && i < annots.size(); i++) {
				// Entries that are not dictionaries are skipped, as is any dictionary that read
				// turns into null.
				AnnotationImpl annot = annots.get(i) instanceof PdfDictionary ? AnnotationImpl.read((PdfDictionary) annots.get(i)) : null;
				if (annot != null) {
					// An indirect entry gives its object number; a dictionary written inline gets
					// 0.
					annot.setObjectNumber(annots.getRaw(i) instanceof PdfReference ? ((PdfReference) annots.getRaw(i)).getObjectNumber() : 0);
					addAnnotation(view, annot);
				}
			}
		}
	}

	/** Adds the annotation to its page and shows it. */
	public void addAnnotation(PDFPageView view, AnnotationImpl annot) {
		// The key is the page's own index, not its position in getPageViews.
		int index = view.getPage().getPageIndex();
		if (!annotations.containsKey(index))
			annotations.put(index, new ArrayList<AnnotationImpl>());
		annotations.get(index).add(annot);
		AnnotComponent comp = new PageAnnotComponent(annot, view);
		components.add(comp);
		// layer is null until documentChanged has run once.
		layer.addView(comp);
	}

	public void layoutComponents() {
		if (layer != null) {
			ViewGroup content = viewer.getContentLayout();
			int above = content.indexOfChild(viewer.getScrollView()) + 1;
			// A moved toolbar goes back in at index 1: the layer is put back between it and the pages.
			if (content.indexOfChild(layer) != above) {
				content.removeView(layer);
				content.addView(layer, above);
			}
			// requestLayout makes the layer's onLayout run again, so the components follow the
			// pages' current positions.
			layer.requestLayout();
		}
		// Redrawn even when there is no layer, so each component repaints at the current scale.
		for (AnnotComponent comp : components)
			comp.invalidate();
	}
}
