package com.solvalio.viewer.util;

import android.graphics.RectF;
import android.view.View;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.toolbar.ViewerHost;
import com.solvalio.viewer.views.PDFPageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Finds a phrase in the text runs of every page on a worker thread, then, on the UI thread, puts
 * a highlight on each hit's page and goes to the first hit from the current page in the search
 * direction. The current hit is filled; next and previous walk the hits in page order, wrapping
 * at the ends.
 */
public class TextSearchTask extends SearchTask {

	private static ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TextSearchTask");
			thread.setDaemon(true);
			return thread;
		}
	});

	private ViewerHost viewer;
	private PDFDocument document;
	private String query;
	private SearchDirection direction;
	private View searchBar;
	private volatile boolean cancelled = false;
	private List<TextHighlight> hits;
	private int current = -1;

	public TextSearchTask(ViewerHost viewer, String query, SearchDirection direction, View searchBar) {
		this.viewer = viewer;
		this.document = viewer.getDocument();
		this.query = query;
		this.direction = direction;
		this.searchBar = searchBar;
	}

	@Override
	public PDFDocument getDocument() {
		return document;
	}

	@Override
	public String getTextSearchStr() {
		return query;
	}

	@Override
	public void search() {
		// An empty phrase would match everywhere: TextRun.findMatches takes none.
		if (query.length() == 0) {
			return;
		}
		final int startPage = viewer.getCurrentPageIndex();
		executor.execute(new Runnable() {
			public void run() {
				final List<TextHighlight> found = new ArrayList<TextHighlight>();
				for (int i = 0; i < document.getPageCount() && !cancelled; i++) {
					Vector matches;
					// The pages are drawn from the same document on the UI thread.
					synchronized (document) {
						matches = TextRun.findMatches(query, new Vector(document.getPage(i).getTextRuns()), i, false, false);
					}
					// A highlight's index is its page.
					for (Object match : matches) {
						found.add(new TextHighlight((TextPosition) match, viewer, i));
					}
				}
				// The search bar posts the results to the UI thread.
				searchBar.post(new Runnable() {
					public void run() {
						showResults(found, startPage);
					}
				});
			}
		});
	}

	private void showResults(List<TextHighlight> found, int startPage) {
		if (cancelled || viewer.getDocument() != document) {
			return;
		}
		if (found.isEmpty()) {
			ViewerUtils.showShortToast(viewer.getActivity(), "\"" + query + "\" not found");
			return;
		}
		hits = found;
		for (TextHighlight hit : hits) {
			viewer.getViewerView().getPageView(hit.getIndex()).getHighlights().add(hit);
		}

		int first = -1;
		for (int i = 0; i < hits.size(); i++) {
			int page = hits.get(i).getIndex();
			if (direction == SearchDirection.FORWARD ? first < 0 && page >= startPage : page <= startPage) {
				first = i;
			}
		}
		if (first < 0) {
			first = direction == SearchDirection.FORWARD ? 0 : hits.size() - 1;
		}
		select(first);
	}

	private void select(int index) {
		if (current >= 0) {
			hits.get(current).setFilled(false);
			viewer.getViewerView().getPageView(hits.get(current).getIndex()).invalidate();
		}
		current = index;
		TextHighlight hit = hits.get(current);
		hit.setFilled(true);
		viewer.getPageNavigator().goToPage(hit.getIndex());
		PDFPageView page = viewer.getViewerView().getPageView(hit.getIndex());
		// The page's top left is in view now; a hit beyond the viewport is brought to its middle.
		RectF box = new RectF();
		hit.getPath().computeBounds(box, true);
		float scale = viewer.getScaleFactor();
		View zoom = viewer.getViewerView().getScrollView();
		if (box.right * scale > zoom.getWidth() || box.bottom * scale > zoom.getHeight()) {
			zoom.scrollTo(page.getLeft() + (int) (box.centerX() * scale) - zoom.getWidth() / 2,
					(int) (box.centerY() * scale) - zoom.getHeight() / 2);
		}
		page.invalidate();
	}

	@Override
	public void nextResult() {
		if (hits != null) {
			select((current + 1) % hits.size());
		}
	}

	@Override
	public void prevResult() {
		if (hits != null) {
			select((current - 1 + hits.size()) % hits.size());
		}
	}

	@Override
	public void clearSearch() {
		cancelled = true;
		if (hits != null) {
			for (TextHighlight hit : hits) {
				viewer.getViewerView().getPageView(hit.getIndex()).getHighlights().remove(hit);
				viewer.getViewerView().getPageView(hit.getIndex()).invalidate();
			}
			hits = null;
		}
	}

	@Override
	public void cancel() {
		cancelled = true;
	}
}
