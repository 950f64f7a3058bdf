package com.solvalio.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvalio.android.geometry.Geometry;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.toolbar.ToolbarController;
import com.solvalio.viewer.toolbar.ViewerHost;
import com.solvalio.viewer.util.RingBuffer;
import com.solvalio.viewer.util.TouchEvent;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotManager;
import com.solvalio.viewer.views.zoom.PageZoomView;
import com.solvalio.viewer.views.zoom.ZoomPlaceholderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows a PDF document: its pages side by side in a PageZoomView, with the toolbar and the search
 * bar over them. Set the activity, then the document.
 */
public class QPDFViewerView extends RelativeLayout implements ViewerHost {

	public enum ToolbarLocation {
		TOP, BOTTOM, LEFT, RIGHT
	}

	private static final float ZOOM_STEP = 1.25f;
	private static final float MIN_SCALE = 0.25f;
	private static final float MAX_SCALE = 4f;
	/** A window's canvas refuses a bitmap over 100 MB; a page bitmap takes 4 bytes a pixel. */
	private static final float MAX_BITMAP_PIXELS = 100 * 1024 * 1024 / 4;
	/**
	 * Gap between two pages, in page units.
	 */
	private static final int PAGE_GAP = 8;

	private Activity activity;
	private PDFDocument document;
	private float scale = 1;
	/** The scale that fits the first page's width; the zoom bounds are relative to it. */
	private float fitScale = 1;
	/** The top zoom: 4 times the fitted scale, or lower where the largest page's bitmap would pass 100 MB. */
	private float maxScale = MAX_SCALE;
	private int currentPage = 0;
	private boolean navigating = false;
	private PageZoomView zoomView;
	private LinearLayout pagesLayout;
	private List<PDFPageView> pageViews = new ArrayList<PDFPageView>();
	private List<PDFPageView.OverlayPainter> overlayPainters = new ArrayList<PDFPageView.OverlayPainter>();
	private RingBuffer bitmapCache = new RingBuffer(4);
	private AnnotManager annotManager;
	private ToolbarController toolbarController;
	private float pinchDistance = 0;
	private PointF pinchCenter = new PointF();

	public QPDFViewerView(Context context) {
		super(context);
		if (context instanceof Activity) {
			activity = (Activity) context;
		}

		pagesLayout = new LinearLayout(context);
		pagesLayout.setOrientation(LinearLayout.HORIZONTAL);
		zoomView = new PageZoomView(context);
		zoomView.setViewer(this);
		zoomView.addView(pagesLayout);
		addView(zoomView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		annotManager = new AnnotManager(this);
		toolbarController = new ToolbarController(this);
		LinearLayout searchBar = toolbarController.getSearchToolbar();
		searchBar.getChildAt(1).setContentDescription("Prev");
		searchBar.getChildAt(2).setContentDescription("Next");
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Shows the document from its first page, its width fitted to the viewer.
	 */
	public void setDocument(PDFDocument document) {
		for (PDFPageView view : pageViews) {
			view.releaseBitmap();
		}
		pageViews.clear();
		pagesLayout.removeAllViews();
		zoomView.scrollTo(0, 0);
		this.document = document;
		currentPage = 0;

		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		scale = fitScale = width / document.getPage(0).getDisplayWidth();
		maxScale = MAX_SCALE * fitScale;
		for (int i = 0; i < document.getPageCount(); i++) {
			// 1% below the limit leaves room for the pixel each side rounds up to.
			maxScale = Math.min(maxScale, 0.99f * (float) Math.sqrt(MAX_BITMAP_PIXELS
					/ (document.getPage(i).getDisplayWidth() * document.getPage(i).getDisplayHeight())));
			if (i > 0) {
				pagesLayout.addView(new ZoomPlaceholderView(getContext(), scale, PAGE_GAP));
			}
			PDFPageView view = new PDFPageView(this, document.getPage(i), bitmapCache, overlayPainters);
			pageViews.add(view);
			pagesLayout.addView(view);
		}
		updatePageLabel();

		annotManager.documentChanged();
		toolbarController.documentOpened();
	}

	@Override
	public PDFDocument getDocument() {
		return document;
	}

	public List<PDFPageView> getPageViews() {
		return pageViews;
	}

	public PDFPageView getPageView(int index) {
		return pageViews.get(index);
	}

	public void addOverlayPainter(PDFPageView.OverlayPainter painter) {
		overlayPainters.add(painter);
	}

	public ToolbarController getToolbarController() {
		return toolbarController;
	}

	public PageZoomView getScrollView() {
		return zoomView;
	}

	/**
	 * View pixels per page unit.
	 */
	public float getCurrentScale() {
		return scale;
	}

	@Override
	public float getScaleFactor() {
		return scale;
	}

	@Override
	public int getCurrentPageIndex() {
		return currentPage;
	}

	/**
	 * Scrolls to the top left of the page.
	 */
	public void goToPage(int index) {
		navigating = true;
		zoomView.scrollTo(pageViews.get(index).getLeft(), 0);
		navigating = false;
		currentPage = index;
		updatePageLabel();
	}

	/**
	 * After a scroll the current page is the one under the middle of the viewport.
	 */
	public void pageScrolled(boolean zooming) {
		if (navigating || pageViews.isEmpty()) {
			return;
		}
		int middle = zoomView.getScrollX() + zoomView.getWidth() / 2;
		currentPage = pageViews.size() - 1;
		for (int i = 0; i < pageViews.size(); i++) {
			if (middle < pageViews.get(i).getRight()) {
				currentPage = i;
				break;
			}
		}
		updatePageLabel();
	}

	private void updatePageLabel() {
		toolbarController.getTvPages().setText((currentPage + 1) + " / " + document.getPageCount());
	}

	public void zoomIn(PointF center) {
		setScale(scale * ZOOM_STEP, center);
	}

	public void zoomOut(PointF center) {
		setScale(scale / ZOOM_STEP, center);
	}

	/**
	 * Lays the pages out at the new scale, keeping the page point under center (the viewport's
	 * middle when null) where it is.
	 */
	private void setScale(float newScale, PointF center) {
		newScale = Math.max(MIN_SCALE * fitScale, Math.min(maxScale, newScale));
		float cx = center != null ? center.x : zoomView.getWidth() / 2f;
		float cy = center != null ? center.y : zoomView.getHeight() / 2f;
		float ratio = newScale / scale;
		scale = newScale;

		for (int i = 0; i < pagesLayout.getChildCount(); i++) {
			View child = pagesLayout.getChildAt(i);
			if (child instanceof ZoomPlaceholderView) {
				((ZoomPlaceholderView) child).zoomChanged(scale);
			} else {
				child.requestLayout();
			}
		}
		zoomView.validate();
		zoomView.scrollToOnZoom((int) ((zoomView.getScrollX() + cx) * ratio - cx), (int) ((zoomView.getScrollY() + cy) * ratio - cy));

		annotManager.layoutComponents();
		toolbarController.zoomChanged(scale);
	}

	/**
	 * Lists the PDF files in the storage folder; the one chosen is opened.
	 */
	public void open() {
		final File[] files = ViewerUtils.getStorageDir().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".pdf");
			}
		});
		if (files == null || files.length == 0) {
			ViewerUtils.showShortToast(getActivity(), "No PDF files in " + ViewerUtils.getStorageDir());
			return;
		}
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = files[i].getName();
		}

		new AlertDialog.Builder(getActivity()).setTitle("Open").setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openFile(files[which]);
			}
		}).show();
	}

	private void openFile(File file) {
		toolbarController.beforeDocumentLoad();
		try {
			InputStream in = new FileInputStream(file);
			try {
				setDocument(new PDFDocument(in, null));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			ViewerUtils.showErrorToast(getActivity(), e);
		}
	}

	/**
	 * Asks for a page number; a page of the document goes there, anything else is refused.
	 */
	public void inputPage() {
		if (document == null) {
			return;
		}
		final EditText input = new EditText(getContext());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		new AlertDialog.Builder(getActivity()).setTitle("Go to page (1 - " + document.getPageCount() + ")").setView(input)
				.setPositiveButton("Go", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int page;
						try {
							page = Integer.parseInt(input.getText().toString().trim());
						} catch (NumberFormatException e) {
							page = 0;
						}
						if (page >= 1 && page <= document.getPageCount()) {
							zoomView.stopScroll();
							goToPage(page - 1);
						} else {
							ViewerUtils.showShortToast(getActivity(), "No page " + input.getText());
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public void showHideSearch() {
		toolbarController.showHideSearch();
	}

	public void showHideToolbar() {
		toolbarController.showHideToolbar();
	}

	public void setToolbarLocation(ToolbarLocation location) {
		toolbarController.setToolbarLocation(location);
		annotManager.layoutComponents();
	}

	@Override
	public QPDFViewerView getViewerView() {
		return this;
	}

	@Override
	public QPDFViewerView getPageNavigator() {
		return this;
	}

	@Override
	public RelativeLayout getContentLayout() {
		return this;
	}

	@Override
	public QPDFViewerView getTouchHandler() {
		return this;
	}

	@Override
	public QPDFViewerView getScrollListener() {
		return this;
	}

	@Override
	public AnnotManager getAnnotManager() {
		return annotManager;
	}

	@Override
	public View getPagesView() {
		return pagesLayout;
	}

	@Override
	public boolean isNotesEnabled() {
		return false;
	}

	/**
	 * Whether the pages must leave this touch on view to its own handling instead of scrolling.
	 */
	public boolean dontIntercept(MotionEvent event, View view) {
		return false;
	}

	@Override
	public void onNewDocument() {
	}

	@Override
	public void onSaveDocument() {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pinch(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return pinch(ev) || super.onTouchEvent(ev);
	}

	/**
	 * Two fingers zoom: the zoom view draws the live scale, and when a finger lifts the pages are
	 * laid out at it.
	 */
	private boolean pinch(MotionEvent ev) {
		TouchEvent touch = TouchEvent.wrap(ev);
		int action = touch.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_POINTER_DOWN && touch.getPointerCount() == 2) {
			pinchDistance = pointerDistance(touch);
			pinchCenter.set((touch.getPointerX(0) + touch.getPointerX(1)) / 2 - zoomView.getLeft(),
					(touch.getPointerY(0) + touch.getPointerY(1)) / 2 - zoomView.getTop());
			zoomView.stopScroll();
			zoomView.startZooming(pinchCenter.x, pinchCenter.y);
			return true;
		}
		if (pinchDistance == 0) {
			return false;
		}
		if (action == MotionEvent.ACTION_MOVE && touch.getPointerCount() >= 2) {
			zoomView.setZoomingScale(pointerDistance(touch) / pinchDistance);
		} else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			float zoomingScale = zoomView.getZoomingScale();
			zoomView.stopZooming();
			pinchDistance = 0;
			setScale(scale * zoomingScale, pinchCenter);
		}
		return true;
	}

	private static float pointerDistance(TouchEvent touch) {
		return Geometry.distance(touch.getPointerX(0), touch.getPointerY(0), touch.getPointerX(1), touch.getPointerY(1));
	}
}
