package com.solvalio.android.pdf.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfEndOfFile;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReal;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.source.ByteArrayContent;
import com.solvalio.android.pdf.util.PdfSource;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class PdfObjectParserTest {

	/** A PDF with a classic xref table holding objects 1..n; trailer gets /Root 1 0 R and extra. */
	public static byte[] pdf(String extra, String... objects) {
		StringBuilder s = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = s.length();
			s.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = s.length();
		s.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			s.append(String.format("%010d 00000 n \n", offset));
		s.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R ").append(extra)
				.append(" >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return s.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void parsesObjectsByTheSyntaxRules() throws Exception {
		String text = "[/A#20B#4G (a\\(b\\)c (nest) \\101\\7x\\\\\\\ny) <48 65 6c6C 6> 12 0 R 12 0"
				+ " [1 2.5 -.5 true] << /K /V /N -3 /Sub << /R 4 0 R >> >>] op";
		PdfSource in = new PDFContentInputStream(new ByteArrayContent(text.getBytes(StandardCharsets.ISO_8859_1)));
		PdfArray a = (PdfArray) PdfObjectParser.parseTopLevelObject(in, null);
		assertEquals(8, a.size());
		assertEquals("A B#4G", ((PdfName) a.getRaw(0)).getName());
		assertEquals("a(b)c (nest) A\u0007x\\y", ((PdfString) a.getRaw(1)).getString());
		assertArrayEquals(new byte[] { 0x48, 0x65, 0x6c, 0x6c, 0x60 }, ((PdfString) a.getRaw(2)).getBytes());
		assertEquals(12, ((PdfReference) a.getRaw(3)).getObjectNumber());
		assertTrue(a.getRaw(4) instanceof PdfInteger && a.getRaw(5) instanceof PdfInteger);
		PdfArray inner = (PdfArray) a.getRaw(6);
		assertTrue(inner.getRaw(1) instanceof PdfReal && inner.getRaw(3) instanceof PdfBoolean);
		assertArrayEquals(new float[] { 1, 2.5f, -0.5f }, new float[] { inner.getRaw(0).floatValue(),
				inner.getRaw(1).floatValue(), inner.getRaw(2).floatValue() }, 0);
		PdfDictionary d = (PdfDictionary) a.getRaw(7);
		assertEquals("V", d.getName("K"));
		assertEquals(-3, d.getInt("N", 0));
		assertEquals(4, ((PdfReference) d.getDictionary("Sub").getRaw("R")).getObjectNumber());
		assertTrue(PdfObjectParser.parseObject(in).matches("op"));
		assertTrue(PdfObjectParser.parseObject(in) instanceof PdfEndOfFile);

		// A stream's data starts after the end of line that follows "stream"; its /Length is a reference.
		XRefReader xref = new XRefReader(new ByteArrayContent(pdf("",
				"<< /Length 2 0 R >>\nstream\r\nab\nendstream", "2")));
		PdfObject stream = xref.getObject(1, 0);
		assertEquals("ab", new String(((PdfStream) stream).getData(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void anEscapedParenthesisInANestedPairLeavesTheStringOpen() throws Exception {
		PdfSource in = new PDFContentInputStream(new ByteArrayContent("(a (b\\)) c) op".getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("a (b)) c", ((PdfString) PdfObjectParser.parseTopLevelObject(in, null)).getString());
		assertTrue(PdfObjectParser.parseObject(in).matches("op"));
	}
}
