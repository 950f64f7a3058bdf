/*
 * Drives QPDFViewerView under Robolectric with native graphics: page turning, the go-to-page
 * dialog, button and pinch zoom, one-finger panning, search, the open dialog and toolbar
 * placement. show builds an activity, hands it to the viewer and loads a document, and every other
 * helper reads the viewer field it sets. twoPages builds a two-page document whose text is known,
 * so search hits can be counted per page. Touches are built by hand with explicit pointer ids so
 * pinch and pan gestures can be sent straight to the viewer.
 */
package com.solvalio.viewer;

import static com.solvalio.android.pdf.content.PdfObjectParserTest.pdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QPDFViewerViewTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private QPDFViewerView viewer;

	/** The viewer as the app's Articles shows it. */
	private void show(PDFDocument document) throws Exception {
		// setActivity comes before setContentView and setDocument, and window() later reads the
		// decor view through the viewer's activity.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		viewer = new QPDFViewerView(activity);
		viewer.setActivity(activity);
		activity.setContentView(viewer);
		viewer.setDocument(document);
		idle();
	}

	private void showCv() throws Exception {
		// This activity is never set up; it only supplies the assets to read cv.pdf.
		Activity context = Robolectric.buildActivity(Activity.class).get();
		show(new PDFDocument(context.getAssets().open("cv.pdf"), null));
	}

	/**
	 * Both pages inherit a 300 by 200 MediaBox and the Courier font F1 from the Pages node. The 95
	 * widths of 600 cover character codes 32 through 126. Each /Length is the string length, which
	 * equals the byte count for ASCII content.
	 */
	private static byte[] twoPages(String page1, String page2) {
		return pdf("", "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 300 200] /Resources << /Font << /F1 7 0 R >> >> >>",
				"<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>", "<< /Type /Page /Parent 2 0 R /Contents 6 0 R >>",
				"<< /Length " + page1.length() + " >>\nstream\n" + page1 + "\nendstream",
				"<< /Length " + page2.length() + " >>\nstream\n" + page2 + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Courier /FirstChar 32 /LastChar 126 /Widths [" + " 600".repeat(95) + "] >>");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Toolbar toolbar() {
		return viewer.getToolbarController().getToolbar();
	}

	private String label() {
		// The label reads "current / count", one-based, such as "2 / 2".
		return toolbar().getTvPages().getText().toString();
	}

	@Test
	public void nextAndPreviousTurnPagesAndStopAtBothEnds() throws Exception {
		showCv();
		assertEquals("1 / 2", label());
		// Prev on the first page and next on the last page leave the page unchanged. Turning a
		// page scrolls the view to that page's left edge.
		toolbar().getIbPrev().performClick();
		assertEquals("1 / 2", label());
		toolbar().getIbNext().performClick();
		assertEquals("2 / 2", label());
		assertEquals(viewer.getPageView(1).getLeft(), viewer.getScrollView().getScrollX());
		toolbar().getIbNext().performClick();
		assertEquals(1, viewer.getCurrentPageIndex());
		toolbar().getIbPrev().performClick();
		assertEquals("1 / 2", label());
		assertEquals(0, viewer.getScrollView().getScrollX());
	}

	private void goToPage(String input) {
		toolbar().getTvPages().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(input);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void thePageLabelAsksForAPageAndRefusesAnInvalidOne() throws Exception {
		showCv();
		goToPage("2");
		assertEquals("2 / 2", label());
		// Page 3 of 2 is refused with a toast, and the label stays at page 2.
		goToPage("3");
		assertEquals("2 / 2", label());
		assertEquals("No page 3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void zoomInThenOutRestoresTheScale() throws Exception {
		showCv();
		float scale = viewer.getCurrentScale();
		int width = viewer.getPageView(0).getWidth();
		toolbar().getIbZoomIn().performClick();
		assertTrue(viewer.getCurrentScale() > scale);
		assertTrue(viewer.getPageView(0).getWidth() > width);
		toolbar().getIbZoomOut().performClick();
		// Scale is compared within 1e-4, but the page width must match exactly after zooming in
		// and back out.
		assertEquals(scale, viewer.getCurrentScale(), 1e-4);
		assertEquals(width, viewer.getPageView(0).getWidth());
	}

	private static MotionEvent touch(int action, float... xs) {
		// Pointer i gets id i and x xs[i], with every y at 100, so the count of xs is the pointer
		// count.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Shifting 1 into the pointer-index bits marks a POINTER_DOWN or POINTER_UP action as
	 * belonging to the second pointer, index 1.
	 */
	private static final int SECOND = MotionEvent.ACTION_POINTER_INDEX_MASK & (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	/** Two fingers 50 px apart spread to 100, the window following them, and lift. */
	private void pinch() {
		// Fingers at 100 and 150 are 50 px apart. They move to 75 and 175, 100 px apart, so the
		// zooming scale is 100 / 50 = 2. The window must already look different before the fingers
		// lift.
		Bitmap before = window();
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | SECOND, 100, 150));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 75, 175));
		assertEquals(2, viewer.getScrollView().getZoomingScale(), 1e-4);
		assertFalse(before.sameAs(window()));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | SECOND, 75, 175));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 75));
	}

	private Bitmap window() {
		View window = viewer.getActivity().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		return shot;
	}

	@Test
	public void twoFingersZoomAndOneDragsThePages() throws Exception {
		showCv();
		float scale = viewer.getCurrentScale();
		pinch();
		// After the fingers lift, the viewer's scale is twice what it was before the pinch.
		assertEquals(2 * scale, viewer.getCurrentScale(), 1e-4);
		idle();

		int x = viewer.getScrollView().getScrollX();
		// One finger moves from 200 to 150 to 100. The test expects the scroll to grow by 50, not
		// by the full 100.
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100));
		assertEquals(x + 50, viewer.getScrollView().getScrollX());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xhdpi")
	public void aWideScreenOpensFittedToTheWidthAndStillZoomsIn() throws Exception {
		showCv();
		// The page must fill the viewer's width within one pixel.
		assertEquals(viewer.getWidth(), viewer.getPageView(0).getWidth(), 1);
		float scale = viewer.getCurrentScale();
		toolbar().getIbZoomIn().performClick();
		assertTrue(viewer.getCurrentScale() > scale);
		pinch();
		// Zooms in eleven more times, redrawing the page into a RenderNode after each step. Every
		// redraw must succeed and the scale must stay above the fitted one.
		for (int i = 0; i <= 10; i++) {
			idle();
			// As a hardware window records it: a bitmap over 100 MB is refused.
			View page = viewer.getPageView(0);
			RenderNode node = new RenderNode("page");
			page.draw(node.beginRecording(page.getWidth(), page.getHeight()));
			node.endRecording();
			assertTrue(viewer.getCurrentScale() > scale);
			toolbar().getIbZoomIn().performClick();
		}
	}

	/** Types the query and presses the keyboard's search key, then waits for what must follow. */
	private void search(String query, java.util.concurrent.Callable<Boolean> done) throws Exception {
		// The query field is the search bar's first child; the search key's editor action starts
		// the search.
		EditText field = (EditText) viewer.getToolbarController().getSearchToolbar().getChildAt(0);
		field.setText(query);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Polls up to 500 times, sleeping 10 ms and idling the looper between checks. Results that
		// arrive later on the main thread are thus waited for. If the condition never holds, the
		// loop just ends and the asserts fail.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void searchFindsHighlightsAndWalksTheHits() throws Exception {
		// Page 1 has no hit and page 2 has two, one per line.
		show(new PDFDocument(new ByteArrayInputStream(twoPages("BT /F1 12 Tf 20 150 Td (Nothing here) Tj ET",
				"BT /F1 12 Tf 20 150 Td (a blue needle) Tj 0 -40 Td (one more blue needle) Tj ET")), null));
		viewer.showHideSearch();
		search("blue needle", () -> viewer.getCurrentPageIndex() == 1);
		assertEquals("2 / 2", label());
		assertEquals(0, viewer.getPageView(0).getHighlights().size());
		assertEquals(2, viewer.getPageView(1).getHighlights().size());

		LinearLayout bar = viewer.getToolbarController().getSearchToolbar();
		// Every hit is on page index 1, so from page 0 each of the bar's children at 1 and 2 lands
		// on page index 1.
		toolbar().getIbPrev().performClick();
		assertEquals(0, viewer.getCurrentPageIndex());
		bar.getChildAt(2).performClick();
		assertEquals(1, viewer.getCurrentPageIndex());
		toolbar().getIbPrev().performClick();
		bar.getChildAt(1).performClick();
		assertEquals(1, viewer.getCurrentPageIndex());
		// After zooming in four times, moving to the second hit must scroll it fully into view.
		// Its bounds times the scale, offset by the page's left edge minus the scroll, must lie
		// within the scroll view's width.
		for (int i = 0; i < 4; i++)
			viewer.zoomIn(null);
		bar.getChildAt(2).performClick();
		RectF hit = new RectF();
		viewer.getPageView(1).getHighlights().get(1).getPath().computeBounds(hit, true);
		float scale = viewer.getCurrentScale(), x = viewer.getPageView(1).getLeft() - viewer.getScrollView().getScrollX();
		assertTrue(x + hit.left * scale >= 0 && x + hit.right * scale <= viewer.getScrollView().getWidth());

		// A search with no hits reports it by toast and clears the earlier highlights.
		search("haystack", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("\"haystack\" not found", ShadowToast.getTextOfLatestToast());
		assertEquals(0, viewer.getPageView(1).getHighlights().size());
	}

	@Test
	public void theOpenDialogListsThePdfsInTheStorageFolderAndOpensOne() throws Exception {
		showCv();
		File file = folder.newFile("other.pdf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pdf("", "<< /Type /Catalog /Pages 2 0 R >>",
					"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>", "<< /Type /Page /Parent 2 0 R >>"));
		}
		// The text file must not be listed, so the dialog shows only other.pdf.
		folder.newFile("notes.txt");
		ViewerUtils.setStorageDir(folder.getRoot());

		toolbar().getIbOpen().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, dialog.getListView().getCount());
		assertEquals("other.pdf", dialog.getListView().getItemAtPosition(0));
		shadowOf(dialog).clickOnItem(0);
		idle();
		assertEquals(1, viewer.getDocument().getPageCount());
		assertEquals("1 / 1", label());
	}

	@Test
	public void theToolbarMovesToTheLeftAndBackToTheBottom() throws Exception {
		showCv();
		// LEFT wraps the toolbar in a vertical ScrollView aligned to the parent's left, and lays
		// the buttons out vertically.
		viewer.setToolbarLocation(QPDFViewerView.ToolbarLocation.LEFT);
		View scroller = (View) toolbar().getParent();
		assertTrue(scroller instanceof ScrollView);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) scroller.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
		assertEquals(LinearLayout.VERTICAL, toolbar().getOrientation());

		viewer.setToolbarLocation(QPDFViewerView.ToolbarLocation.BOTTOM);
		scroller = (View) toolbar().getParent();
		assertTrue(scroller instanceof HorizontalScrollView);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) scroller.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		// The search bar stacks above the toolbar, and both stay over the pages and their annotations.
		View search = viewer.getToolbarController().getSearchToolbar();
		viewer.showHideSearch();
		idle();
		// The search bar's bottom meets the scroller's top less its top margin. The last two
		// children are the scroller, then the search bar, so both are drawn after the pages.
		assertEquals(scroller.getTop() - ((RelativeLayout.LayoutParams) scroller.getLayoutParams()).topMargin, search.getBottom());
		assertEquals(scroller, viewer.getChildAt(viewer.getChildCount() - 2));
		assertEquals(search, viewer.getChildAt(viewer.getChildCount() - 1));
		assertEquals(LinearLayout.HORIZONTAL, toolbar().getOrientation());
	}
}
