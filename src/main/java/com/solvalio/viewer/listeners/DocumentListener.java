package com.solvalio.viewer.listeners;

/**
 * Told by the viewer when a document is about to load, has opened or was saved, and when the zoom
 * changes.
 */
public interface DocumentListener {

	void beforeDocumentLoad();

	void documentOpened();

	void documentSaved(String savedFilename);

	void zoomChanged(float zoomFactor);
}
