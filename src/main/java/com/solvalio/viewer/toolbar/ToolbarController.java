/*
 * Builds the viewer's button toolbar and text-search bar, adds both to the host's content layout,
 * and routes their clicks, editor actions and key presses. The constructor has to run
 * initButtonLayouts before wiring listeners, because that step creates the toolbar, the search
 * field and the two navigation buttons. The toolbar is a NotesToolbar when notes are enabled, and
 * it sits inside a scroller whose type setToolbarLocation can swap. Search state lives in
 * searchTask, which next/prev presses reuse while the query is unchanged and replace otherwise.
 * Document lifecycle callbacks cancel or clear that task.
 */
package com.solvalio.viewer.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvalio.notes.ui.NotesViewHost;
import com.solvalio.notes.views.NotesToolbar;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.CircleDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.FreeHighlightDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.FreeTextDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.LineDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.MarkupDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.NoteDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.SignatureDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.SquareDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.TypeWriterDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.util.SearchTask;
import com.solvalio.viewer.util.TextSearchTask;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.Toolbar;
import com.solvalio.viewer.views.icons.SearchNavButton;
import com.solvalio.viewer.views.icons.TouchNextButton;
import com.solvalio.viewer.views.icons.TouchPrevButton;

/**
 * Acts as the single listener for every toolbar and search button, the search field's editor
 * actions, keys and text changes, and document events, so each handler tells its source apart by
 * comparing views.
 */
public class ToolbarController implements View.OnClickListener, TextView.OnEditorActionListener, View.OnKeyListener, DocumentListener, TextWatcher {
	protected Toolbar llToolbar;
	protected FrameLayout scrollerToolbar;
	private EditText searchField;
	private SearchTask searchTask;
	protected LinearLayout rlTextSearch;
	private SearchNavButton nextButton;
	private SearchNavButton prevButton;
	/**
	 * Host that supplies the document, activity, viewer view, page navigator and content layout
	 * used throughout.
	 */
	protected ViewerHost m_QPDFHandler;
	/**
	 * Drawing-tool button most recently selected in handleNotesButtons; clearToolSelection
	 * unselects it and drops the reference.
	 */
	private View selectedToolView;
	/**
	 * Starts as BOTTOM because initButtonLayouts always places the toolbar at the bottom in a
	 * horizontal scroller.
	 */
	private QPDFViewerView.ToolbarLocation toolbarLocation = QPDFViewerView.ToolbarLocation.BOTTOM;

	/**
	 * The NotesToolbar casts below only hold because createToolbar builds a NotesToolbar under the
	 * same isNotesEnabled check. init comes last because it registers listeners on the search
	 * field that createSearchBar makes.
	 */
	public ToolbarController(ViewerHost m_QPDFHandler) {
		this.m_QPDFHandler = m_QPDFHandler;
		
		initButtonLayouts();
		
		llToolbar.getIbOpen().setOnClickListener(this);
		llToolbar.getIbShowSearch().setOnClickListener(this);
		llToolbar.getIbZoomIn().setOnClickListener(this);
		llToolbar.getIbZoomOut().setOnClickListener(this);
		llToolbar.getIbPrev().setOnClickListener(this);
		llToolbar.getIbNext().setOnClickListener(this);
		llToolbar.getTvPages().setOnClickListener(this);
		
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		if (m_QPDFHandler.isNotesEnabled()) {
			((NotesToolbar)llToolbar).getIbNewDoc().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbSave().setOnClickListener(this);
			
			((NotesToolbar)llToolbar).getIbToolSquare().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbToolCircle().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbToolLine().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbToolInk().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbToolNote().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbToolFreetext().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbToolTypewriter().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbToolFreeHighlight().setOnClickListener(this);

			((NotesToolbar)llToolbar).getIbToolHighlight().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbToolStrikethrough().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbToolUnderline().setOnClickListener(this);
			((NotesToolbar)llToolbar).getIbToolSignature().setOnClickListener(this);
		}

		init();
	}

	/**
	 * Does nothing without a loaded document. Otherwise it clears the previous task's results,
	 * hides the keyboard, and starts a new TextSearchTask for the field's current text in the
	 * given direction.
	 */
	private void startSearch(SearchTask.SearchDirection direction) {
		if (m_QPDFHandler.getDocument() == null)
			return;
		
		if (searchTask != null)
			searchTask.clearSearch();
		((InputMethodManager)m_QPDFHandler.getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						getSearchField().getWindowToken(), 0);
		searchTask = new TextSearchTask(m_QPDFHandler, getSearchField().getText()
				.toString(), direction, rlTextSearch);
		searchTask.search();
	}

	/**
	 * Clears old results only when the task belongs to the document now loaded; a task from an
	 * earlier document is just dropped. The buttons stay disabled until afterTextChanged sees
	 * non-empty text.
	 */
	public void clearTextSearch() {
		if (searchTask != null && searchTask.getDocument() == m_QPDFHandler.getDocument())
			searchTask.clearSearch();
		searchTask = null;

		if (getSearchField() != null)
			getSearchField().setText("");

		nextButton.setEnabled(false);
		prevButton.setEnabled(false);
	}

	public void clearToolSelection() {
		if (selectedToolView != null) {
			selectedToolView.setSelected(false);
			selectedToolView = null;
		}
	}
	
	/**
	 * Moves only while a next page exists. With 10 pages the last index is 9, and 9 < 10 - 1 is
	 * false, so it does nothing there. The scroll is stopped first so ongoing motion does not
	 * carry the view away from the target page.
	 */
	public void nextPage() {
		if (m_QPDFHandler.getDocument() != null
				&& m_QPDFHandler.getCurrentPageIndex() < m_QPDFHandler.getDocument().getPageCount() - 1) {
			m_QPDFHandler.getViewerView().getScrollView().stopScroll();
			m_QPDFHandler.getPageNavigator().goToPage(m_QPDFHandler.getCurrentPageIndex() + 1);
		}
	}

	/**
	 * Mirror of nextPage: at index 0 nothing happens, and otherwise any scroll is stopped before
	 * going back one page.
	 */
	public void prevPage() {
		if (m_QPDFHandler.getDocument() != null && m_QPDFHandler.getCurrentPageIndex() > 0) {
			m_QPDFHandler.getViewerView().getScrollView().stopScroll();
			m_QPDFHandler.getPageNavigator().goToPage(m_QPDFHandler.getCurrentPageIndex() - 1);
		}
	}
	
	/**
	 * Flips the show-search button's selected state, then branches on the bar's actual visibility,
	 * so the two are expected to stay in step. Hiding also dismisses the keyboard and clears the
	 * search. Showing empties the field, focuses it and asks for the keyboard.
	 */
	public void showHideSearch() {
		llToolbar.getIbShowSearch().setSelected(!llToolbar.getIbShowSearch().isSelected());
		if (isSearchVisible()) {
			rlTextSearch.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) m_QPDFHandler.getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getSearchField().getWindowToken(), 0);
			nextButton.setEnabled(false);
			prevButton.setEnabled(false);
			clearTextSearch();
		} else {
			getSearchField().setText("");
			rlTextSearch.setVisibility(View.VISIBLE);
			getSearchField().requestFocus();
			InputMethodManager imm = (InputMethodManager) m_QPDFHandler.getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(getSearchField(), 0, null);
		}
	}
	
	/**
	 * Toggles only between VISIBLE and GONE; an INVISIBLE toolbar becomes VISIBLE.
	 */
	public void showHideToolbar() {
		scrollerToolbar.setVisibility(scrollerToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Wraps llToolbar as the scroller's only child, so llToolbar must have no parent here;
	 * setToolbarLocation detaches it before calling this. The background is black at alpha 80 of
	 * 255, about 31% opaque, and the 50dp fading edge is converted to pixels for the current
	 * display.
	 */
	private HorizontalScrollView createHorizontalScrollView() {
		HorizontalScrollView scrollView = new HorizontalScrollView(m_QPDFHandler.getViewerView().getContext());
		
		scrollView.setFillViewport(true);
		scrollView.setBackgroundColor(Color.argb(80, 0, 0, 0));
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.addView(llToolbar);
		scrollView.setFadingEdgeLength(ViewerUtils.dpToPx(50, m_QPDFHandler.getViewerView().getContext()));
		
		return scrollView;
	}
	
	/**
	 * Vertical counterpart of createHorizontalScrollView with the same background and fade, used
	 * when the toolbar sits on the left or right.
	 */
	private ScrollView createVerticalScrollView() {
		ScrollView scrollView = new ScrollView(m_QPDFHandler.getViewerView().getContext());
		
		scrollView.setFillViewport(true);
		scrollView.setBackgroundColor(Color.argb(80, 0, 0, 0));
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.addView(llToolbar);
		scrollView.setFadingEdgeLength(ViewerUtils.dpToPx(50, m_QPDFHandler.getViewerView().getContext()));
		
		return scrollView;
	}
	
	/**
	 * The field has weight 1 and the two buttons weight 0, so the field takes all width the
	 * buttons leave. IME_ACTION_SEARCH gives the keyboard a search key that reaches
	 * onEditorAction. The bar starts hidden.
	 */
	private void createSearchBar() {
		prevButton = new TouchPrevButton(m_QPDFHandler.getViewerView().getContext());
		prevButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		nextButton = new TouchNextButton(m_QPDFHandler.getViewerView().getContext());
		nextButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		searchField = new EditText(m_QPDFHandler.getViewerView().getContext());
		searchField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchField.setSingleLine(true);

		rlTextSearch = new LinearLayout(m_QPDFHandler.getViewerView().getContext());
		rlTextSearch.setGravity(Gravity.CENTER);
		rlTextSearch.setBackgroundColor(Color.argb(80, 0, 0, 0));
		rlTextSearch.setVisibility(View.GONE);
		rlTextSearch.addView(searchField);
		rlTextSearch.addView(prevButton);
		rlTextSearch.addView(nextButton);
	}

	/**
	 * Always starts horizontal, matching the default BOTTOM location.
	 */
	private void createToolbar() {
		llToolbar = m_QPDFHandler.isNotesEnabled() ? new NotesToolbar(m_QPDFHandler.getViewerView().getContext()) : new Toolbar(m_QPDFHandler.getViewerView().getContext());
		scrollerToolbar = createHorizontalScrollView();
	}

	/**
	 * Enables both navigation buttons exactly when the field holds text. Typing a first character
	 * enables them, and clearing the field disables them again.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		nextButton.setEnabled(!s.toString().equals(""));
		prevButton.setEnabled(!s.toString().equals(""));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Cancels a running search so it stops working on the document that is being replaced.
	 */
	public void beforeDocumentLoad() {
		if (searchTask != null) {
			searchTask.cancel();
			searchTask = null;
		}
	}

	/**
	 * Each of these registrations routes events back to this controller: editor actions, keys, and
	 * text changes.
	 */
	protected void init() {
		getSearchField().setOnEditorActionListener(this);
		getSearchField().setOnKeyListener(this);
		getSearchField().addTextChangedListener(this);
	}

	/**
	 * The toolbar is aligned to the parent bottom with a 5dp top margin. It gets a fixed id so the
	 * search bar's ABOVE rule can refer to it, which RelativeLayout needs in order to place the
	 * bar directly over the toolbar.
	 */
	protected void initButtonLayouts() {
		createToolbar();
		createSearchBar();
		
		RelativeLayout.LayoutParams toolbarLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		toolbarLayout.setMargins(0, ViewerUtils.dpToPx(5, m_QPDFHandler.getViewerView().getContext()), 0, 0);
		toolbarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		scrollerToolbar.setId(10252005);
		scrollerToolbar.setLayoutParams(toolbarLayout);
		m_QPDFHandler.getContentLayout().addView(scrollerToolbar);
		
		RelativeLayout.LayoutParams searchLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		searchLayout.addRule(RelativeLayout.ABOVE, scrollerToolbar.getId());
		rlTextSearch.setLayoutParams(searchLayout);
		m_QPDFHandler.getContentLayout().addView(rlTextSearch);
	}

	/**
	 * Returns a plain Toolbar whether or not notes are enabled.
	 */
	protected Toolbar initToolbar() {
		return new Toolbar(m_QPDFHandler.getViewerView().getContext());
	}

	public boolean isSearchVisible() {
		return rlTextSearch.getVisibility() == View.VISIBLE;
	}

	/**
	 * Advances within the existing task only when the field still holds that task's query. For
	 * example, after searching "cat", editing the field to "cats" and pressing next starts a new
	 * forward search instead.
	 */
	protected void nextSearchResult() {
		String curSearchQuery = getSearchField().getText().toString();

		if (searchTask != null && curSearchQuery.equals(searchTask.getTextSearchStr()))
			searchTask.nextResult();
		else
			startSearch(SearchTask.SearchDirection.FORWARD);
	}
	
	/**
	 * Checks the core buttons first. Any other view goes to handleNotesButtons only when notes are
	 * enabled, because its NotesToolbar casts need that toolbar type. The show-search button is
	 * passed on to the viewer view rather than handled here directly.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(llToolbar.getIbOpen())) {
			m_QPDFHandler.getViewerView().open();
		} else if (v.equals(llToolbar.getIbShowSearch())) {
			m_QPDFHandler.getViewerView().showHideSearch();
		} else if (v.equals(nextButton)) {
			nextSearchResult();
		} else if (v.equals(prevButton)) {
			prevSearchResult();
		} else if (v.equals(llToolbar.getIbZoomIn())) {
			m_QPDFHandler.getViewerView().zoomIn(null);
		} else if (v.equals(llToolbar.getIbZoomOut())) {
			m_QPDFHandler.getViewerView().zoomOut(null);
		} else if (v.equals(llToolbar.getTvPages())) {
			m_QPDFHandler.getViewerView().inputPage();
		} else if (v.equals(llToolbar.getIbPrev())) {
			prevPage();
		} else if (v.equals(llToolbar.getIbNext())) {
			nextPage();
		} else if (m_QPDFHandler.isNotesEnabled()) {
			handleNotesButtons(v);
		}
	}

	/**
	 * Returns true when the click was handled. New and Save are checked first. For an image
	 * button, clicking an already-selected one turns its tool off, and clicking an unselected one
	 * passes the annotation permission check before starting its tool.
	 */
	protected boolean handleNotesButtons(View v) {
		if (v.equals(((NotesToolbar)llToolbar).getIbNewDoc())) {
			m_QPDFHandler.onNewDocument();
			return true;
		} else if (v.equals(((NotesToolbar)llToolbar).getIbSave())) {
			m_QPDFHandler.onSaveDocument();
			return true;
		}
		
		// Stays null when the button matches no tool branch, which leads to the false return
		// below.
		AnnotDrawingTool drawingTool = null;
		
		if (v instanceof ImageButton) {
			ImageButton imb = (ImageButton)v;

			// Deselecting skips the permission check, so a tool can always be turned off.
			if (imb.isSelected()) {
				// Unselect current button and disable annotation drawing tool
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				imb.setSelected(false);
				return true;
			}
				
			// When the document does not allow annotation changes, a warning is shown and the
			// click still counts as handled, so no tool is selected.
			if (!ViewerUtils.canModifyAnnotations(m_QPDFHandler.getDocument())) {
				ViewerUtils.warnNoAnnotationModification(m_QPDFHandler.getActivity());
				return true;
			}
			
			// Each tool branch follows the same order: end the current drawing tool, record and
			// mark this button as selected, then build the matching tool for startDrawingTool
			// below.
			if (v.equals(((NotesToolbar)llToolbar).getIbToolSquare())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new SquareDrawingTool(m_QPDFHandler.getActivity());
			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolCircle())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new CircleDrawingTool(m_QPDFHandler.getActivity());
			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolLine())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new LineDrawingTool(m_QPDFHandler.getActivity());
			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolInk())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new InkDrawingTool(m_QPDFHandler.getActivity());
			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolNote())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new NoteDrawingTool(m_QPDFHandler.getActivity());
			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolFreetext())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new FreeTextDrawingTool(m_QPDFHandler.getActivity());
			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolTypewriter())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new TypeWriterDrawingTool(m_QPDFHandler.getActivity());
			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolFreeHighlight())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new FreeHighlightDrawingTool(m_QPDFHandler.getActivity());

			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolHighlight())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				// Highlight, Underline and StrikeOut share MarkupDrawingTool and differ only in
				// the subtype string passed to it.
				drawingTool = new MarkupDrawingTool(m_QPDFHandler.getActivity(), "Highlight");
			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolUnderline())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new MarkupDrawingTool(m_QPDFHandler.getActivity(), "Underline");

			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolStrikethrough())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new MarkupDrawingTool(m_QPDFHandler.getActivity(), "StrikeOut");
				
			} else if (v.equals(((NotesToolbar)llToolbar).getIbToolSignature())) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).clearDrawingTool();
				selectedToolView = v;
				v.setSelected(true);
				drawingTool = new SignatureDrawingTool(m_QPDFHandler.getActivity());
			}
			
			// Only a matched tool button reaches this point with a tool, which the viewer then
			// activates.
			if (drawingTool != null) {
				((NotesViewHost)m_QPDFHandler.getViewerView()).startDrawingTool(drawingTool);
				return true;
			}
		}
		
		// Reached by views that are not image buttons and by image buttons that match no tool.
		return false;
	}

	/**
	 * The keyboard's search action always starts a new forward search, unlike the next button,
	 * which reuses a task whose query is unchanged.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			startSearch(SearchTask.SearchDirection.FORWARD);
			return true;
		}

		return false;
	}

	/**
	 * Reacts only to ACTION_DOWN, so the ACTION_UP of the same Enter press does not start a second
	 * search. Returning true consumes the key.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			startSearch(SearchTask.SearchDirection.FORWARD);
			return true;
		}

		return false;
	}

	/**
	 * Mirror of nextSearchResult. An unchanged query steps back within the existing task, and a
	 * changed one starts a new backward search.
	 */
	protected void prevSearchResult() {
		String curSearchQuery = getSearchField().getText().toString();

		if (searchTask != null && curSearchQuery.equals(searchTask.getTextSearchStr()))
			searchTask.prevResult();
		else
			startSearch(SearchTask.SearchDirection.BACKWARD);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public Toolbar getToolbar() {
		return llToolbar;
	}

	public LinearLayout getSearchToolbar() {
		return rlTextSearch;
	}

	public TextView getTvPages() {
		return getToolbar().getTvPages();
	}

	/**
	 * Drops results from the previous document. The visibility check is needed because
	 * showHideSearch toggles; calling it unconditionally would open a closed search bar.
	 */
	@Override
	public void documentOpened() {
		clearTextSearch();
		
		if (isSearchVisible())
			showHideSearch();
	}
	

	protected EditText getSearchField() {
		return searchField;
	}

	@Override
	public void documentSaved(String savedFilename) {
	}

	@Override
	public void zoomChanged(float zoomFactor) {
	}
	
	public QPDFViewerView.ToolbarLocation getToolbarLocation() {
		return toolbarLocation;
	}

	/**
	 * Runs in two phases: first it swaps the scroller type when the orientation has to change,
	 * then it applies RelativeLayout rules for the new side. A location that needs no orientation
	 * change keeps the existing scroller.
	 */
	public void setToolbarLocation(QPDFViewerView.ToolbarLocation toolbarLocation) {
		this.toolbarLocation = toolbarLocation;
		
		// TOP and BOTTOM need a horizontal toolbar. A vertical scroller is therefore replaced: the
		// toolbar is detached from it, the old scroller is removed from the content layout, and
		// the new one is inserted at child index 1.
		if (scrollerToolbar instanceof ScrollView && (toolbarLocation == QPDFViewerView.ToolbarLocation.TOP || toolbarLocation == QPDFViewerView.ToolbarLocation.BOTTOM)) {
			llToolbar.setOrientation(LinearLayout.HORIZONTAL);
			llToolbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			((ViewGroup)llToolbar.getParent()).removeView(llToolbar);
			((ViewGroup)scrollerToolbar.getParent()).removeView(scrollerToolbar);
			
			scrollerToolbar = createHorizontalScrollView();
			m_QPDFHandler.getContentLayout().addView(scrollerToolbar, 1);	
		} else if (scrollerToolbar instanceof HorizontalScrollView && (toolbarLocation == QPDFViewerView.ToolbarLocation.LEFT || toolbarLocation == QPDFViewerView.ToolbarLocation.RIGHT)) {
			llToolbar.setOrientation(LinearLayout.VERTICAL);
			llToolbar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			((ViewGroup)llToolbar.getParent()).removeView(llToolbar);
			((ViewGroup)scrollerToolbar.getParent()).removeView(scrollerToolbar);
			
			scrollerToolbar = createVerticalScrollView();
			m_QPDFHandler.getContentLayout().addView(scrollerToolbar, 1);	
		}
		// Set again here because a newly created scroller carries no id, and the BOTTOM branch's
		// ABOVE rule depends on it.
		scrollerToolbar.setId(10252005);
			
		// Only BOTTOM places the search bar above the toolbar. TOP, LEFT and RIGHT align it to the
		// parent bottom, with the rule added to the params object after it is assigned.
		if (toolbarLocation == QPDFViewerView.ToolbarLocation.TOP) {
			RelativeLayout.LayoutParams toolbarLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toolbarLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			scrollerToolbar.setLayoutParams(toolbarLayout);
			
			RelativeLayout.LayoutParams searchLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlTextSearch.setLayoutParams(searchLayout);
			searchLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (toolbarLocation == QPDFViewerView.ToolbarLocation.BOTTOM) {
			RelativeLayout.LayoutParams toolbarLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Uses the same 5dp top margin and bottom alignment as initButtonLayouts, so BOTTOM
			// gives the starting layout again.
			toolbarLayout.setMargins(0, ViewerUtils.dpToPx(5, m_QPDFHandler.getViewerView().getContext()), 0, 0);
			toolbarLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			scrollerToolbar.setLayoutParams(toolbarLayout);
			
			RelativeLayout.LayoutParams searchLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			searchLayout.addRule(RelativeLayout.ABOVE, scrollerToolbar.getId());
			rlTextSearch.setLayoutParams(searchLayout);
		} else if (toolbarLocation == QPDFViewerView.ToolbarLocation.LEFT) {
			RelativeLayout.LayoutParams toolbarLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			toolbarLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			scrollerToolbar.setLayoutParams(toolbarLayout);
			
			RelativeLayout.LayoutParams searchLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlTextSearch.setLayoutParams(searchLayout);
			searchLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (toolbarLocation == QPDFViewerView.ToolbarLocation.RIGHT) {
			RelativeLayout.LayoutParams toolbarLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			toolbarLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			scrollerToolbar.setLayoutParams(toolbarLayout);
			
			RelativeLayout.LayoutParams searchLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlTextSearch.setLayoutParams(searchLayout);
			searchLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else {
			// Any other location value returns here, after the field and any scroller swap are
			// already updated, but without new layout params or a relayout.
			return;
		}
		
		// Marks the content layout for a fresh measure and layout so the new rules take effect.
		m_QPDFHandler.getContentLayout().forceLayout();
	}

}
