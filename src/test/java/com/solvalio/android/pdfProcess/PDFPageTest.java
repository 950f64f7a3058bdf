package com.solvalio.android.pdfProcess;

import static com.solvalio.android.pdf.content.PdfObjectParserTest.pdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.text.TextRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFPageTest {

	private static PDFPage firstPage() throws Exception {
		return new PDFDocument(new FileInputStream("src/main/assets/cv.pdf"), null).getPage(0);
	}

	@Test
	public void rendersTheCvWhereItsContentPutsIt() throws Exception {
		Bitmap bitmap = firstPage().render(1f);
		assertEquals(612, bitmap.getWidth());
		assertEquals(792, bitmap.getHeight());
		// the bar 72 684 468 6 re f, in 0.2 0.4 0.6 rg, lies at y 102..108 once turned y-down
		assertEquals(Color.rgb(51, 102, 153), bitmap.getPixel(300, 105));
		assertEquals(Color.WHITE, bitmap.getPixel(300, 98));
		assertEquals(Color.WHITE, bitmap.getPixel(30, 400));
		// "Jane Doe", 24 pt bold at baseline 720: dark pixels above display y 72
		int dark = 0;
		for (int x = 72; x < 180; x++)
			for (int y = 52; y < 72; y++)
				if (Color.red(bitmap.getPixel(x, y)) < 100)
					dark++;
		assertTrue(dark > 200);
		// the empty lower half stays white
		for (int y = 500; y < 792; y += 7)
			assertEquals(Color.WHITE, bitmap.getPixel(300, y));
	}

	@Test
	public void findsAPhraseOfThePageText() throws Exception {
		List<TextRun> runs = firstPage().getTextRuns();
		assertEquals("Jane Doe", runs.get(0).getText());
		assertEquals("2019 - 2024  Senior Developer, Example Systems Ltd.", runs.get(3).getText());
		Vector hits = TextRun.findMatches("senior developer", new Vector<TextRun>(runs), 0, false, true);
		assertEquals(1, hits.size());
		PointF[] quad = (PointF[]) ((TextPosition) hits.get(0)).getQuadrilaterals().get(0);
		// page space: Times-Roman 11 widths put the phrase after "2019 - 2024  " (5.333 em) and make it
		// 7.026 em long; it spans from the descent below baseline 626 to the ascent above it
		assertEquals(72 + 5.333 * 11, quad[0].x, 0.5);
		assertEquals(72 + 12.359 * 11, quad[1].x, 0.5);
		assertEquals(626 - 0.2 * 11, quad[0].y, 0.5);
		assertEquals(626 + 0.8 * 11, quad[2].y, 0.5);
	}

	@Test
	public void aLineOfSeveralTextOperatorsAndFontsIsOneRun() throws Exception {
		String content = "BT /F1 10 Tf 72 700 Td [(Serif) -600 (paragraph)] TJ /F2 10 Tf ( with bold) Tj ET";
		String font = " /Subtype /Type1 /FirstChar 32 /LastChar 126 /Widths [" + " 600".repeat(95) + "] >>";
		PDFPage page = new PDFDocument(new ByteArrayInputStream(pdf("",
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 800] >>",
				"<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << /Font << /F1 5 0 R /F2 6 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /BaseFont /Courier" + font, "<< /Type /Font /BaseFont /Courier-Bold" + font)), null).getPage(0);
		// the TJ moves the next operator on, and runs side by side on one line merge
		List<TextRun> runs = page.getTextRuns();
		assertEquals(1, runs.size());
		assertEquals("Serif paragraph with bold", runs.get(0).getText());
		assertEquals(1, TextRun.findMatches("paragraph with bold", new Vector<TextRun>(runs), 0, false, true).size());
		// at 50 Tz the next Tj starts half the width on, so the line stays one run, half as wide: 14 * 0.6 * 20 / 2
		runs = courierPage("BT /F1 20 Tf 50 Tz 20 600 Td (squeezed) Tj ( words) Tj ET").getTextRuns();
		assertEquals(1, runs.size());
		assertEquals("squeezed words", runs.get(0).getText());
		PointF[] corners = runs.get(0).getCorners();
		assertEquals(84, corners[1].x - corners[0].x, 0.5);
	}

	/** A page whose content uses F1, Courier with widths of 600. */
	private static PDFPage courierPage(String content) throws Exception {
		return new PDFDocument(new ByteArrayInputStream(pdf("",
				"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 800] >>",
				"<< /Type /Page /Parent 2 0 R /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Courier /FirstChar 32 /LastChar 126 /Widths ["
						+ " 600".repeat(95) + "] >>")), null).getPage(0);
	}

	@Test
	public void runsStayOnTheirRaisedLineAndADroppedDuplicateTakesNoText() throws Exception {
		// three Tj with a rise stay on one line; a second "ab" drawn over the first is dropped, and "cd" joins the first
		List<TextRun> runs = courierPage("BT /F1 10 Tf 5 Ts 72 700 Td (ab) Tj (cd) Tj (ef) Tj 0 Ts 0 -20 Td (ab) Tj ET"
				+ " BT /F1 10 Tf 72 680 Td (ab) Tj (cd) Tj ET").getTextRuns();
		assertEquals(2, runs.size());
		assertEquals("abcdef", runs.get(0).getText());
		assertEquals("abcd", runs.get(1).getText());
	}

	@Test
	public void aRunFindsEachCaseOfAPhraseAndEqualsItself() throws Exception {
		TextRun run = courierPage("BT /F1 10 Tf 72 700 Td (ab AB) Tj ET").getTextRuns().get(0);
		assertEquals(2, run.findPositions("ab", 1).size());
		assertEquals(2, run.findWithContext("ab", 1).size());
		assertEquals(0, run.compareTo(run));
	}
}
