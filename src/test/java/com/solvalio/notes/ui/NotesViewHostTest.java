/*
 * Drives the notes editor end to end under Robolectric with native graphics. Each test builds an
 * activity around a NotesViewHost, loads a PDF, presses toolbar buttons and sends touches through
 * the host. It then checks the annotation manager's page-one list, a rendered bitmap or the saved
 * file. The helpers share the host and toolbar fields, so show must run before any of them, and
 * calling it again replaces both to reopen a saved file. encrypted builds small RC4-protected
 * documents with chosen permissions for the permission and encrypted-save tests.
 */
package com.solvalio.notes.ui;

import static com.solvalio.android.pdf.content.PdfObjectParserTest.pdf;
import static com.solvalio.android.pdfProcess.PDFDocumentTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.notes.views.NotesToolbar;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.swatch.ColorSwatchButton;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesViewHostTest {

	/**
	 * Each test gets an empty folder; tests that save point the viewer's storage directory at it,
	 * so listFiles shows only what the save wrote.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private NotesViewHost host;
	private NotesToolbar toolbar;

	/**
	 * Builds a new activity on every call, so reopening a saved file starts from a fresh view.
	 * Idling after setDocument lets work posted on the main looper run before the toolbar is read
	 * and touches are sent.
	 */
	private void show(InputStream in) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		host = new NotesViewHost(activity);
		activity.setContentView(host);
		host.setDocument(new PDFDocument(in, null));
		idle();
		toolbar = (NotesToolbar) host.getToolbarController().getToolbar();
	}

	private void showCv() throws Exception {
		show(RuntimeEnvironment.getApplication().getAssets().open("cv.pdf"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger through the page points x0 y0, x1 y1, ... of page 1 (one point: a tap). */
	private void drag(float... xy) {
		PDFPageView page = host.getPageView(0);
		// Pairs are walked two floats at a time, and the i == 2 clause adds a second round for a
		// single point. A tap (300, 300) sends DOWN then UP at the same spot. Four floats give
		// DOWN and UP. Six floats give DOWN, MOVE (2 < 4) and UP (4 >= 4).
		for (int i = 0; i < xy.length || i == 2; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i >= xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// The Math.min clamp makes the extra round of a tap reuse its only point instead of
			// reading past the array.
			PointF p = toHost(page, xy[Math.min(i, xy.length - 2)], xy[Math.min(i, xy.length - 2) + 1]);
			host.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
		}
		idle();
	}

	/**
	 * Maps a page point through a zero-size rect, because pageToView works on rectangles. It then
	 * shifts by the page's window offset minus the host's, giving the host-local pixels that
	 * dispatchTouchEvent on the host expects.
	 */
	private PointF toHost(PDFPageView page, float x, float y) {
		RectF r = page.pageToView(new RectF(x, y, x, y));
		int[] h = new int[2], v = new int[2];
		host.getLocationInWindow(h);
		page.getLocationInWindow(v);
		return new PointF(r.left + v[0] - h[0], r.top + v[1] - h[1]);
	}

	private List<AnnotationImpl> annots() {
		// The map holds no list for a page without annotations, so an empty list keeps the size
		// checks at zero instead of failing on null.
		List<AnnotationImpl> list = host.getAnnotManager().getAnnotations().get(0);
		return list == null ? new ArrayList<AnnotationImpl>() : list;
	}

	/**
	 * Depth-first, parent before children, it returns the index-th view of the given type. seen[0]
	 * is a shared counter that survives the recursion, so callers pass a fresh new int[1]. Index 0
	 * is the first match because the count is read before it is incremented. A match that is not
	 * yet the wanted one still has its children searched.
	 */
	private static <T extends View> T find(View v, Class<T> type, int index, int[] seen) {
		if (type.isInstance(v) && seen[0]++ == index)
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, index, seen);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Answers the latest dialog's text field and presses OK. */
	private static void answer(String text) {
		// Takes the first EditText in the dialog's view tree, and OK is the positive button.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.getWindow().getDecorView(), EditText.class, 0, new int[1]).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void squareDragMakesAFilledSquareOnThePageAndASecondTapTurnsTheToolOff() throws Exception {
		showCv();
		// A long click opens the swatch dialog for the square tool. The pixel check below expects
		// the swatch at index 1 to fill with Color.RED.
		toolbar.getIbToolSquare().performLongClick();
		AlertDialog swatches = ShadowAlertDialog.getLatestAlertDialog();
		find(swatches.getWindow().getDecorView(), ColorSwatchButton.class, 1, new int[1]).performClick();
		toolbar.getIbToolSquare().performClick();
		// The drag runs from (100, 500) to (200, 400), but the stored rectangle is normalised to
		// left 100, top 400, right 200, bottom 500.
		drag(100, 500, 150, 450, 200, 400);

		assertEquals(1, annots().size());
		assertEquals("Square", annots().get(0).getSubtype());
		assertRect(new RectF(100, 400, 200, 500), annots().get(0).getRectangle());
		// Draws the whole host into a bitmap and samples the pixel at the page point (150, 450),
		// the square's centre, mapped to host pixels.
		Bitmap shot = Bitmap.createBitmap(host.getWidth(), host.getHeight(), Bitmap.Config.ARGB_8888);
		host.draw(new Canvas(shot));
		PointF middle = toHost(host.getPageView(0), 150, 450);
		assertEquals(Color.RED, shot.getPixel((int) middle.x, (int) middle.y));

		// Clicking the selected tool again deselects it, so the next drag must leave the count at
		// one.
		toolbar.getIbToolSquare().performClick();
		assertFalse(toolbar.getIbToolSquare().isSelected());
		drag(100, 300, 200, 200);
		assertEquals(1, annots().size());
	}

	@Test
	public void markupDragMarksTheTextUnderItAndNothingOverBlankSpace() throws Exception {
		showCv();
		toolbar.getIbToolHighlight().performClick();
		// A highlight drag over an area of the page without text adds nothing.
		drag(300, 300, 400, 310);
		assertEquals(0, annots().size());

		// The title, 24 pt from 72 720.
		drag(60, 721, 560, 725);
		assertEquals(1, annots().size());
		AnnotationImpl mark = annots().get(0);
		assertEquals("Highlight", mark.getSubtype());
		assertEquals(1, mark.getPoints().size());
		// The annotation's bounding rectangle stands in for its single quad.
		RectF quad = new RectF(mark.getRectangle());
		float right = 0;
		// Finds the run whose start lies within one point of y 720, the title baseline, and takes
		// its second corner's x as the line's right end. The right > 150 check proves such a run
		// was found.
		for (TextRun run : host.getPageView(0).getPage().getTextRuns())
			if (Math.abs(run.getStart().y - 720) < 1)
				right = run.getCorners()[1].x;
		assertTrue(right > 150);
		// The mark starts at the text's left edge, 72, and ends at the text's end rather than at
		// the drag's 560, within half a point. Vertically it must reach from just under 720 to
		// between 735 and 750.
		assertEquals(72, quad.left, 0.5);
		assertEquals(right, quad.right, 0.5);
		assertTrue(quad.toString(), quad.top < 720 && quad.top > 710 && quad.bottom > 735 && quad.bottom < 750);
	}

	@Test
	public void noteAsksForItsTextAndEmptyTextMakesNone() throws Exception {
		showCv();
		toolbar.getIbToolNote().performClick();
		// A tap with the note tool opens a text dialog; answering with empty text must create no
		// annotation.
		drag(300, 300);
		answer("");
		assertEquals(0, annots().size());

		drag(300, 300);
		answer("Call me");
		assertEquals("Text", annots().get(0).getSubtype());
		assertEquals("Call me", annots().get(0).getContents());
	}

	/** A one-page RC4 40-bit document, empty user password, with the permissions p. */
	private static byte[] encrypted(int p) throws Exception {
		// The pad is cut to 32 bytes. The owner key input is "owner" followed by the first 27 pad
		// bytes, making 32 bytes.
		byte[] pad = new BigInteger("128BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A", 16).toByteArray();
		pad = Arrays.copyOfRange(pad, 1, 33);
		byte[] id = "0123456789abcdef".getBytes("ISO-8859-1");
		byte[] ownerPw = Arrays.copyOf("owner".getBytes("ISO-8859-1"), 32);
		System.arraycopy(pad, 0, ownerPw, 5, 27);
		// Follows the standard security handler, revision 2. O is the pad encrypted with a key
		// made from the padded owner password. With an empty user password, the padded user
		// password is the pad itself.
		byte[] o = rc4(md5(ownerPw), pad);
		// The file key hashes the padded user password, O, the permissions as four little-endian
		// bytes, and the first ID. U is the pad encrypted under that key, which is how a reader
		// checks the empty password.
		byte[] u = rc4(md5(pad, o, new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) }, id), pad);
		// The first string holds the /Encrypt reference to object 4 and the same ID used above.
		// The Encrypt dictionary repeats /P, so the reader's derived key matches the one computed
		// here.
		return pdf("/Encrypt 4 0 R /ID [<" + hex(id) + "> <" + hex(id) + ">]",
				"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
				"<< /Filter /Standard /V 1 /R 2 /P " + p + " /O <" + hex(o) + "> /U <" + hex(u) + "> >>");
	}

	@Test
	public void aDocumentThatForbidsAnnotationChangesRefusesTheTools() throws Exception {
		// With permissions -36 the test expects every annotation tool to be refused.
		show(new java.io.ByteArrayInputStream(encrypted(-36)));
		toolbar.getIbToolSquare().performClick();
		idle();
		assertFalse(toolbar.getIbToolSquare().isSelected());
		// The refusal is reported by a toast whose text comes from the "noannotationmodification"
		// message.
		assertEquals(com.solvalio.android.c.Messages.get("noannotationmodification"), ShadowToast.getTextOfLatestToast());
		drag(100, 500, 200, 400);
		assertEquals(0, annots().size());
	}

	@Test
	public void saveThenReopenGivesTheSameAnnotations() throws Exception {
		ViewerUtils.setStorageDir(folder.getRoot());
		showCv();
		toolbar.getIbToolCircle().performClick();
		drag(100, 500, 200, 400);
		toolbar.getIbToolInk().performClick();
		// The ink stroke is a five-point zigzag: DOWN, three MOVEs and UP.
		drag(100, 300, 120, 320, 140, 300, 160, 320, 180, 300);
		// Picking ink deselected circle, so only one tool is on at a time.
		assertFalse(toolbar.getIbToolCircle().isSelected());
		toolbar.getIbToolUnderline().performClick();
		drag(60, 721, 560, 725);
		toolbar.getIbToolTypewriter().performClick();
		drag(300, 200);
		answer("Typed");
		// Snapshots the four annotations, with coordinates rounded to one decimal, to compare
		// after reopening.
		List<String> before = describe(annots());
		assertEquals(4, before.size());

		toolbar.getIbSave().performClick();
		idle();
		File[] saved = folder.getRoot().listFiles();
		// Exactly one file is written, and the toast names its full path.
		assertEquals(1, saved.length);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(saved[0].getPath()));
		byte[] original = RuntimeEnvironment.getApplication().getAssets().open("cv.pdf").readAllBytes();
		// The saved file must begin with every byte of the original, so the save appends to the
		// document instead of rewriting it.
		assertArrayEquals(original, Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), original.length));

		show(new FileInputStream(saved[0]));
		assertEquals(before, describe(annots()));
	}

	@Test
	public void anEncryptedDocumentSavesItsNoteTextSoThatItReadsBack() throws Exception {
		ViewerUtils.setStorageDir(folder.getRoot());
		// With permissions -4 the note tool works. Reading the note back after reopening checks
		// that its text survives the document's encryption on save.
		show(new java.io.ByteArrayInputStream(encrypted(-4)));
		toolbar.getIbToolNote().performClick();
		drag(300, 300);
		answer("Call me");
		toolbar.getIbSave().performClick();
		idle();
		show(new FileInputStream(folder.getRoot().listFiles()[0]));
		assertEquals("Call me", annots().get(0).getContents());
	}

	@Test
	public void newDocumentIsOneBlankLetterPageThatToolsAndSaveWorkOn() throws Exception {
		ViewerUtils.setStorageDir(folder.getRoot());
		showCv();
		// A new document replaces the open one with a single 612 by 792 page that has no text and
		// no annotations.
		toolbar.getIbNewDoc().performClick();
		idle();
		PDFDocument doc = host.getDocument();
		assertEquals(1, doc.getPageCount());
		assertEquals(new RectF(0, 0, 612, 792), doc.getPage(0).getCropBox());
		assertTrue(doc.getPage(0).getTextRuns().isEmpty());
		assertEquals(0, annots().size());

		toolbar.getIbToolLine().performClick();
		drag(100, 500, 200, 400);
		toolbar.getIbSave().performClick();
		show(new FileInputStream(folder.getRoot().listFiles()[0]));
		assertEquals(1, host.getDocument().getPageCount());
		// The line's rectangle is its endpoints' box grown by 2 on each side: 100..200 becomes
		// 98..202 and 400..500 becomes 398..502. The colour is hex ARGB, the points are the drag's
		// two ends, and the contents are null.
		assertEquals(Arrays.asList("Line [98.0, 398.0, 202.0, 502.0] ff0000ff [100.0, 500.0, 200.0, 400.0] null"),
				describe(annots()));
	}

	@Test
	public void openingOrMakingADocumentTurnsTheToolOff() throws Exception {
		ViewerUtils.setStorageDir(folder.getRoot());
		// The locked file is the only file in the storage folder, so it is item 0 in the open
		// dialog below.
		Files.write(folder.newFile("locked.pdf").toPath(), encrypted(-36));
		showCv();
		toolbar.getIbToolSquare().performClick();
		// Making a new document must turn the selected tool off.
		toolbar.getIbNewDoc().performClick();
		assertFalse(toolbar.getIbToolSquare().isSelected());
		toolbar.getIbToolSquare().performClick();
		// Opening a file must also turn the tool off. After that, the drag must add nothing.
		toolbar.getIbOpen().performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertFalse(toolbar.getIbToolSquare().isSelected());
		drag(100, 500, 200, 400);
		assertEquals(0, annots().size());
	}

	@Test
	public void aSaveWithNothingNewWritesAFileWhoseXrefPointsAtItsObjects() throws Exception {
		ViewerUtils.setStorageDir(folder.getRoot());
		showCv();
		toolbar.getIbToolCircle().performClick();
		drag(100, 500, 200, 400);
		toolbar.getIbSave().performClick();
		show(new FileInputStream(folder.getRoot().listFiles()[0]));
		List<String> before = describe(annots());
		// A second, empty folder makes listFiles()[0] the file from this second save and not the
		// first.
		ViewerUtils.setStorageDir(folder.newFolder("again"));
		toolbar.getIbSave().performClick();

		File again = ViewerUtils.getStorageDir().listFiles()[0];
		assertXrefPointsAtObjects(Files.readAllBytes(again.toPath()));
		show(new FileInputStream(again));
		// The file keeps both pages of the two-page CV after two appended saves.
		assertEquals(2, host.getDocument().getPageCount());
		assertEquals(before, describe(annots()));
	}

	/** Reads the xref sections from startxref back along /Prev, as a reader does: each entry in use points at its object. */
	private static void assertXrefPointsAtObjects(byte[] bytes) {
		// ISO-8859-1 maps each byte to one char, so string offsets equal the byte offsets the xref
		// tables record.
		String file = new String(bytes, StandardCharsets.ISO_8859_1);
		// The $ anchor picks the startxref at the very end, which points at the newest xref
		// section.
		Matcher end = Pattern.compile("startxref\\s+(\\d+)\\s+%%EOF\\s*$").matcher(file);
		assertTrue(end.find());
		for (String at = end.group(1); at != null;) {
			// A section runs from its offset up to the next "trailer" keyword.
			int trailer = file.indexOf("trailer", Integer.parseInt(at));
			String[] lines = file.substring(Integer.parseInt(at), trailer).trim().split("\\s*\\n");
			assertEquals("xref", lines[0]);
			// Each subsection starts with a "first count" header. For example, "0 3" is followed
			// by three entries, for objects 0, 1 and 2.
			for (int i = 1; i < lines.length;) {
				assertTrue(lines[i], lines[i].matches("\\d+ \\d+"));
				String[] head = lines[i++].split(" ");
				for (int n = Integer.parseInt(head[0]), k = Integer.parseInt(head[1]); k > 0; n++, k--) {
					String[] entry = lines[i++].split(" ");
					// An entry reads "offset generation n|f". Only in-use "n" entries must have
					// "number generation obj" at their offset. Parsing the generation drops its
					// leading zeros.
					if (entry[2].equals("n"))
						assertTrue(n + " at " + entry[0], file.startsWith(n + " " + Integer.parseInt(entry[1]) + " obj", Integer.parseInt(entry[0])));
				}
			}
			// /Prev is looked for only between this trailer and its startxref. When none is found,
			// the oldest section has been checked and the loop ends.
			Matcher prev = Pattern.compile("/Prev (\\d+)").matcher(file.substring(trailer, file.indexOf("startxref", trailer)));
			at = prev.find() ? prev.group(1) : null;
		}
	}

	@Test
	public void everySwatchCanBeReachedAndTappedOnANarrowScreen() throws Exception {
		showCv();
		// Presets the square colour to red before the swatch dialog opens.
		AnnotDrawingTool.setColor("Square", Color.RED);
		toolbar.getIbToolSquare().performLongClick();
		View window = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		idle();
		// The swatch at index 6 is the one the test treats as "no fill". It sits at the far end of
		// the scrolling row.
		ColorSwatchButton noFill = find(window, ColorSwatchButton.class, 6, new int[1]);
		HorizontalScrollView row = find(window, HorizontalScrollView.class, 0, new int[1]);
		// Scrolling by the row's full content width is clamped to the largest scroll, which brings
		// the last swatch into view.
		row.scrollTo(row.getChildAt(0).getWidth(), 0);
		Rect shown = new Rect();
		assertTrue(noFill.getGlobalVisibleRect(shown));
		// The swatch must be shown at its full width, not clipped by the screen edge.
		assertEquals(noFill.getWidth(), shown.width());
		int[] at = new int[2];
		noFill.getLocationInWindow(at);
		float x = at[0] + noFill.getWidth() / 2f, y = at[1] + noFill.getHeight() / 2f;
		// Touches are sent to the decor view at the swatch's centre in window coordinates, as a
		// real tap would be.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// Tapping a swatch closes the dialog and sets the square tool's colour to that swatch's
		// colour.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(noFill.getColor(), AnnotDrawingTool.getColor("Square"));
	}

	/**
	 * One line per annotation: subtype, rounded rectangle, hex ARGB colour, flattened rounded
	 * points and contents. Two lists compare equal only if every field matches in order.
	 */
	private static List<String> describe(List<AnnotationImpl> annots) {
		List<String> list = new ArrayList<String>();
		for (AnnotationImpl a : annots) {
			List<Float> points = new ArrayList<Float>();
			for (PointF[] pts : a.getPoints())
				for (PointF p : pts)
					points.addAll(Arrays.asList(round(p.x), round(p.y)));
			RectF r = a.getRectangle();
			list.add(a.getSubtype() + " " + Arrays.asList(round(r.left), round(r.top), round(r.right), round(r.bottom)) + " "
					+ Integer.toHexString(a.getColor()) + " " + points + " " + a.getContents());
		}
		return list;
	}

	private static float round(float v) {
		// Rounds to one decimal: 98.04 gives round(980.4) = 980, which is 98.0. This hides float
		// noise from saving and reopening.
		return Math.round(v * 10) / 10f;
	}

	private static void assertRect(RectF expected, RectF actual) {
		// Compares string forms so a failure shows both rectangles.
		assertEquals(expected.toString(), new RectF(round(actual.left), round(actual.top), round(actual.right), round(actual.bottom)).toString());
	}

	private static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] part : parts)
			md.update(part);
		// Revision 2 keys are 40 bits, so only the first 5 bytes of the digest are kept.
		return Arrays.copyOf(md.digest(), 5);
	}

	private static byte[] rc4(byte[] key, byte[] data) throws Exception {
		// RC4 is a stream cipher, so encrypting in this mode yields the same bytes a reader's
		// decryption reverses.
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return rc4.doFinal(data);
	}
}
