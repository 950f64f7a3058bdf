package com.solvalio.viewer.util;

import com.solvalio.android.pdfProcess.PDFDocument;

/**
 * One search of a document: it runs off the UI thread and then walks its results.
 */
public abstract class SearchTask {

	public enum SearchDirection {
		FORWARD, BACKWARD
	}

	public abstract PDFDocument getDocument();

	public abstract String getTextSearchStr();

	public abstract void search();

	public abstract void nextResult();

	public abstract void prevResult();

	/**
	 * Removes the results from the pages.
	 */
	public abstract void clearSearch();

	/**
	 * Stops a running search; results that are still to come are dropped.
	 */
	public abstract void cancel();
}
