package com.solvalio.viewer.toolbar;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.views.annotcomps.AnnotManager;

/**
 * What the toolbar, the zoom views and the search ask of the viewer that hosts them.
 */
public interface ViewerHost {

	PDFDocument getDocument();

	/**
	 * View pixels per page unit.
	 */
	float getScaleFactor();

	boolean isNotesEnabled();

	Activity getActivity();

	int getCurrentPageIndex();

	QPDFViewerView getViewerView();

	/**
	 * Answers goToPage(int).
	 */
	QPDFViewerView getPageNavigator();

	/**
	 * Holds the pages and the toolbar.
	 */
	RelativeLayout getContentLayout();

	void onNewDocument();

	void onSaveDocument();

	/**
	 * Answers dontIntercept(MotionEvent, View).
	 */
	QPDFViewerView getTouchHandler();

	/**
	 * Answers pageScrolled(boolean).
	 */
	QPDFViewerView getScrollListener();

	AnnotManager getAnnotManager();

	/**
	 * The layout that holds the page views.
	 */
	View getPagesView();
}
