package com.solvalio.viewer.views.annotcomps;

import com.solvalio.viewer.QPDFViewerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the annotations of the open document and the components that show them.
 */
public class AnnotManager {

	private final QPDFViewerView viewer;
	private final List<AnnotComponent> components = new ArrayList<AnnotComponent>();

	public AnnotManager(QPDFViewerView viewer) {
		this.viewer = viewer;
	}

	public List<AnnotComponent> getAnnotComponents() {
		return components;
	}

	public void documentChanged() {
	}

	public void layoutComponents() {
	}
}
