/*
 * Draws small hand-written content streams onto white bitmaps with Robolectric's native graphics
 * and samples pixels where each operator should or should not have painted. The tests cover save
 * and restore, clipping, a form XObject, an inline image and a shading pattern through
 * PathRenderer. They also cover hidden optional content on a rotated page, and vertical text both
 * as pixels and as TextRunRenderer runs.
 */
package com.solvalio.android.pdf.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.text.TextRun;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.page.PageContext;
import com.solvalio.android.pdfViewer.page.PageResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentProcessorTest {

	private static PdfDictionary dict(String s) throws Exception {
		// Reads s as one top-level object and casts it, so the text must hold a dictionary.
		return (PdfDictionary) PdfObjectParser.parseTopLevelObject(PageContext.open(s.getBytes()), null);
	}

	@Test
	public void operatorsDrawWhereTheStateSays() throws Exception {
		PdfDictionary res = dict("<< /Pattern << /P0 << /PatternType 2 /Shading << /ShadingType 2 /ColorSpace /DeviceRGB"
				+ " /Coords [20 0 60 0] /Function << /FunctionType 2 /Domain [0 1] /C0 [1 0 0] /C1 [0 0 1] /N 1 >> >> >> >> >>");
		PdfDictionary xobjects = new PdfDictionary();
		xobjects.put("Fm", new PdfStream(dict("<< /Subtype /Form /BBox [0 0 10 10] /Matrix [1 0 0 1 60 0] >>"),
				"0 1 0 rg 0 0 20 20 re f".getBytes()));
		res.put("XObject", xobjects);
		String content = "q 1 0 0 rg 2 0 0 2 0 0 cm 0 0 10 10 re f Q 20 0 10 10 re f\n"
				+ "q 40 0 10 10 re W n 0 0 1 rg 30 0 40 10 re f Q /Fm Do\n"
				+ "q 10 0 0 10 0 20 cm BI /W 2 /H 1 /CS /RGB /BPC 8 ID \u00ff\0\0\0\0\u00ff EI Q\n"
				+ "/Pattern cs /P0 scn 20 20 40 10 re f";
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		PageContext context = new PageContext((PDFDocument) null);
		new PathRenderer(new PageResources(res, context), context, new RenderContext(new Canvas(bitmap), context))
				.drawContent(PageContext.open(content.getBytes(StandardCharsets.ISO_8859_1)), true);

		// q ... Q: the colour and the matrix set inside are gone afterwards
		assertEquals(Color.RED, bitmap.getPixel(15, 15));
		assertEquals(Color.BLACK, bitmap.getPixel(25, 5));
		// W n clips the next fill to 40..50
		assertEquals(Color.WHITE, bitmap.getPixel(35, 5));
		// The blue rectangle spans x 30..70, but the clip set by W n keeps only 40..50, and Q ends
		// that clip before the form is drawn.
		assertEquals(Color.BLUE, bitmap.getPixel(45, 5));
		// the form is moved by its matrix and clipped to its box
		assertEquals(Color.GREEN, bitmap.getPixel(65, 5));
		assertEquals(Color.WHITE, bitmap.getPixel(75, 5));
		assertEquals(Color.WHITE, bitmap.getPixel(65, 15));
		// the inline image fills the unit square of its matrix, a red and a blue sample, not smoothed
		assertEquals(Color.RED, bitmap.getPixel(4, 25));
		assertEquals(Color.BLUE, bitmap.getPixel(8, 25));
		// the axial shading runs from red at x 20 to blue at x 60
		int left = bitmap.getPixel(22, 25), right = bitmap.getPixel(58, 25);
		// Thresholds, since the gradient is interpolated: x 22 lies 2/40 of the way from 20 to 60,
		// so red still dominates.
		assertTrue(Color.red(left) > 200 && Color.blue(left) < 50);
		assertTrue(Color.blue(right) > 200 && Color.red(right) < 50);
		assertEquals(Color.WHITE, bitmap.getPixel(22, 35));
	}

	@Test
	public void hiddenOptionalContentIsNotDrawnOnTheTurnedPage() throws Exception {
		// The properties entries On and Off point to objects 4 and 5, and the catalog's default
		// configuration lists object 5 as off.
		String content = "/OC /On BDC 0 0 50 50 re f EMC /OC /Off BDC 50 0 50 50 re f EMC";
		PDFPage page = new PDFDocument(new ByteArrayInputStream(PdfObjectParserTest.pdf("",
				"<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [4 0 R 5 0 R] /D << /OFF [5 0 R] >> >> >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 100 50] >>",
				"<< /Type /Page /Parent 2 0 R /Rotate 90 /Contents 6 0 R /Resources << /Properties << /On 4 0 R /Off 5 0 R >> >> >>",
				"<< /Type /OCG /Name (on) >>", "<< /Type /OCG /Name (off) >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream")), null).getPage(0);
		// The media box is 100 by 50; /Rotate 90 swaps the sides, giving a 50 by 100 bitmap at
		// scale 1.
		Bitmap bitmap = page.render(1f);
		// turned clockwise, the page's left half (group on) is the top half, its right half (off) the bottom
		assertEquals(50, bitmap.getWidth());
		assertEquals(100, bitmap.getHeight());
		assertEquals(Color.BLACK, bitmap.getPixel(25, 25));
		assertEquals(Color.WHITE, bitmap.getPixel(25, 75));
	}

	@Test
	public void verticalTextMovesDownOnTheCanvasAndInItsRuns() throws Exception {
		// Identity-V writes vertically with two-byte codes, and the ToUnicode range maps codes
		// 0041 and 0042 to A and B so the runs can be matched as text.
		PdfDictionary font = dict("<< /Subtype /Type0 /Encoding /Identity-V /DescendantFonts [<< /BaseFont /Courier >>] >>");
		font.put("ToUnicode", new PdfStream(new PdfDictionary(), "1 beginbfrange <0041> <0042> <0041> endbfrange".getBytes()));
		PdfDictionary fonts = new PdfDictionary(), res = new PdfDictionary();
		fonts.put("F1", font);
		res.put("Font", fonts);
		byte[] content = "BT /F1 20 Tf 30 90 Td <0041> Tj <00410042> Tj ET".getBytes();
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		PageContext context = new PageContext((PDFDocument) null);
		new PathRenderer(new PageResources(res, context), context, new RenderContext(new Canvas(bitmap), context))
				.drawContent(PageContext.open(content), true);
		// the canvas is not turned: the glyphs go from y 90 to lower y, all in x 20..32
		int right = 0, low = 0;
		// Counts dark pixels in x 15..59: any at x 38 or more means the text ran sideways, while
		// those with y under 50 show the stack went down from 90.
		for (int x = 15; x < 60; x++)
			for (int y = 0; y < 100; y++)
				if (Color.red(bitmap.getPixel(x, y)) < 100) {
					if (x >= 38)
						right++;
					else if (y < 50)
						low++;
				}
		assertEquals(0, right);
		assertTrue(low > 10);

		context = new PageContext((PDFDocument) null);
		TextRunRenderer text = new TextRunRenderer(new PageResources(res, context), context, new Matrix());
		text.renderContent(PageContext.open(content));
		Vector<TextRun> runs = text.getTextRuns();
		// Each Tj yields its own run; the second starts at the same x and 20 lower, one vertical
		// advance at size 20 past the single glyph of the first.
		assertEquals(runs.get(0).getStart().x, runs.get(1).getStart().x, 0.01);
		assertEquals(runs.get(0).getStart().y - 20, runs.get(1).getStart().y, 0.01);
		// the second run's "B" lies 20 below its "A"
		PointF a = quad(TextRun.findMatches("A", runs, 0, true, false).get(1)), b = quad(TextRun.findMatches("B", runs, 0, true, false).get(0));
		assertEquals(a.x, b.x, 0.01);
		assertEquals(a.y - 20, b.y, 0.01);
	}

	private static PointF quad(Object position) {
		return ((PointF[]) ((TextPosition) position).getQuadrilaterals().get(0))[0];
	}
}
