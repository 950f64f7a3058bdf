/*
 * Opens PDFs through PDFDocument under Robolectric and checks page geometry, permissions and
 * rejection. Besides the cv.pdf asset, every input is built in memory. One file keeps its objects
 * in a deflated object stream indexed by a predicted xref stream. One is a revision 4 AES file
 * whose /O, /U and title are derived here with MD5, RC4 and AES/CBC. Two files must fail to open.
 */
package com.solvalio.android.pdfProcess;

import static com.solvalio.android.pdf.content.PdfObjectParserTest.pdf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PointF;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.objects.PdfString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PDFDocumentTest {

	private static final byte[] PAD = hex("28BF4E5E4E758A4164004E56FFFA01082E2E00B6D0683E802F0CA9FE6453697A");

	@Test
	public void opensTheCvFromTheAssets() throws Exception {
		PDFDocument doc = new PDFDocument(RuntimeEnvironment.getApplication().getAssets().open("cv.pdf"), null);
		assertEquals(2, doc.getPageCount());
		assertNull(doc.getPermissions());
		PDFPage page = doc.getPage(1);
		assertEquals(new RectF(0, 0, 612, 792), page.getCropBox());
		// The crop box is 792 high, so page y 720 becomes display y 792 - 720 = 72 while x stays
		// 72.
		PointF p = page.convPoint(72, 720);
		assertEquals(72, p.x, 0.01);
		assertEquals(72, p.y, 0.01);
	}

	@Test
	public void opensAnXRefStreamWithAnObjectStream() throws Exception {
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
				"<< /Type /Page /Parent 2 0 R /Rotate 90 >>" };
		String header = "", body = "";
		for (int i = 0; i < objects.length; i++) {
			// Each header pair is an object number and its offset from the start of body; /First
			// is the header length, so offsets count from where the objects begin.
			header += (i + 1) + " " + body.length() + " ";
			body += objects[i] + "\n";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, "%PDF-1.5\n");
		int objStm = out.size();
		byte[] data = deflate((header + body).getBytes(StandardCharsets.ISO_8859_1));
		write(out, "4 0 obj\n<< /Type /ObjStm /N 3 /First " + header.length() + " /Filter /FlateDecode /Length "
				+ data.length + " >>\nstream\n");
		out.write(data);
		write(out, "\nendstream\nendobj\n");
		int xref = out.size();
		// Rows match /W [1 2 1]: type 2 rows put objects 1..3 at indexes 0..2 of object 4; type 1
		// rows give byte offsets of objects 4 and 5, which must stay below 65536.
		int[][] rows = { { 0, 0, 0, 255 }, { 2, 0, 4, 0 }, { 2, 0, 4, 1 }, { 2, 0, 4, 2 },
				{ 1, objStm >> 8, objStm & 255, 0 }, { 1, xref >> 8, xref & 255, 0 } };
		byte[] predicted = new byte[rows.length * 5];
		for (int r = 0; r < rows.length; r++) {
			predicted[r * 5] = 2; // PNG Up
			// Each byte is stored as its difference from the row above; the byte cast wraps, so
			// row 4's type 1 under row 3's 2 becomes 0xFF and decodes back to 1 mod 256.
			for (int c = 0; c < 4; c++)
				predicted[r * 5 + 1 + c] = (byte) (rows[r][c] - (r > 0 ? rows[r - 1][c] : 0));
		}
		data = deflate(predicted);
		write(out, "5 0 obj\n<< /Type /XRef /Size 6 /W [1 2 1] /Root 1 0 R /Filter /FlateDecode"
				+ " /DecodeParms << /Predictor 12 /Columns 4 >> /Length " + data.length + " >>\nstream\n");
		out.write(data);
		write(out, "\nendstream\nendobj\nstartxref\n" + xref + "\n%%EOF\n");

		PDFPage page = new PDFDocument(new ByteArrayInputStream(out.toByteArray()), null).getPage(0);
		assertEquals(new RectF(0, 0, 200, 100), page.getCropBox());
		assertEquals(90, page.getPageRotation());
		assertEquals(100, page.getDisplayWidth(), 0);
	}

	@Test
	public void opensAnAesFileWithTheEmptyUserPasswordOrTheOwnerPassword() throws Exception {
		byte[] id = hex("0123456789ABCDEF0123456789ABCDEF");
		byte[] p = { (byte) 0xDC, -1, -1, -1 }; // -36: bit 6 (modify annotations) clear
		// The five bytes of owner plus 27 bytes of PAD make 32 hashed bytes, which are then
		// rehashed 50 more times.
		byte[] ownerKey = md5(Arrays.copyOf("owner".getBytes(StandardCharsets.ISO_8859_1), 5), Arrays.copyOf(PAD, 27));
		for (int i = 0; i < 50; i++)
			ownerKey = md5(ownerKey);
		byte[] o = rc4Rounds(ownerKey, PAD);
		// The file key hashes PAD, /O, /P low byte first and the first ID, then 50 more rounds;
		// the 16-byte digest matches /Length 128.
		byte[] key = md5(PAD, o, p, id);
		for (int i = 0; i < 50; i++)
			key = md5(key);
		byte[] u = Arrays.copyOf(rc4Rounds(key, md5(PAD, id)), 32);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The per-object key adds object number 5 as three bytes and generation 0 as two, then the
		// sAlT suffix; object 5 is the Info dictionary that holds the title.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(key, new byte[] { 5, 0, 0, 0, 0 },
				"sAlT".getBytes(StandardCharsets.ISO_8859_1)), "AES"), new IvParameterSpec(new byte[16]));
		byte[] title = aes.doFinal("Secret".getBytes(StandardCharsets.ISO_8859_1));
		// The title string is the 16-byte IV given to the cipher followed by the ciphertext, which
		// is the layout the reader decrypts.
		byte[] file = pdf("/Encrypt 4 0 R /Info 5 0 R /ID [<" + hex(id) + "> <" + hex(id) + ">]",
				"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] >>",
				"<< /Filter /Standard /V 4 /R 4 /Length 128 /CF << /StdCF << /CFM /AESV2 /Length 16 >> >>"
						+ " /StmF /StdCF /StrF /StdCF /P -36 /O <" + hex(o) + "> /U <" + hex(u) + "> >>",
				"<< /Title <" + hex(new byte[16]) + hex(title) + "> >>");

		PDFDocument doc = new PDFDocument(new ByteArrayInputStream(file), null);
		PDFPermissions perms = doc.getPermissions();
		assertFalse(perms.isModifyAnnotsAllowed());
		assertFalse(perms.ownerPasswordEntered());
		assertEquals("Secret", ((PdfString) doc.getTrailer().getDictionary("Info").get("Title")).getString());
		assertTrue(new PDFDocument(new ByteArrayInputStream(file), "owner").getPermissions().ownerPasswordEntered());
	}

	@Test
	public void rejectsANonPdfAndABrokenPdf() {
		// One input lacks a PDF header; the other has a header and an object but no xref or
		// trailer.
		for (String text : new String[] { "hello, world", "%PDF-1.4\n1 0 obj\n<< >>\nendobj\n" }) {
			try {
				new PDFDocument(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), null);
				fail(text);
			} catch (PDFException expected) {
			}
		}
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	private static byte[] deflate(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(out);
		z.write(data);
		z.close();
		return out.toByteArray();
	}

	private static byte[] md5(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		for (byte[] part : parts)
			md.update(part);
		return md.digest();
	}

	/** RC4 with key XOR 0, then 1, ... 19. */
	private static byte[] rc4Rounds(byte[] key, byte[] data) throws Exception {
		for (int i = 0; i < 20; i++) {
			byte[] k = key.clone();
			for (int j = 0; j < k.length; j++)
				k[j] ^= i;
			Cipher rc4 = Cipher.getInstance("ARCFOUR");
			rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "ARCFOUR"));
			data = rc4.doFinal(data);
		}
		return data;
	}

	private static byte[] hex(String s) {
		// The 10 prefix gives a first byte with a clear sign bit, so toByteArray adds no sign byte
		// and leading zero bytes survive: 00FF gives 10 00 FF, then 00 FF.
		return Arrays.copyOfRange(new BigInteger("10" + s, 16).toByteArray(), 1, s.length() / 2 + 1);
	}

	public static String hex(byte[] b) {
		// Signum 1 reads the bytes as unsigned, and a width of two digits per byte keeps leading
		// zero bytes.
		return String.format("%0" + b.length * 2 + "X", new BigInteger(1, b));
	}
}
