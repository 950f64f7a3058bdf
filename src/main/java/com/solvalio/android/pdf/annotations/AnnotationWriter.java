/*
 * Serialises PDF objects by object number and appends them after a document's bytes as an
 * incremental update. save takes the annotations that have no object number, numbers them from the
 * trailer's /Size, and rewrites each affected page under its own reference with an extended
 * /Annots. It then copies the file and appends the objects, an xref section and a trailer whose
 * /Prev points at the old xref. add renders each object to bytes, toBytes lays the objects out
 * with their offsets, and the write overloads produce PDF syntax. blankDocument builds a new file
 * through the same add and toBytes path.
 */
package com.solvalio.android.pdf.annotations;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.impl.AnnotationImpl;
import com.solvalio.android.pdf.content.XRefReader;
import com.solvalio.android.pdf.content.RandomAccessPDFFile;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReal;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes PDF objects: a document's new annotations as an incremental update appended to its
 * original bytes, and the blank one-page document.
 */
public class AnnotationWriter {

	/** Object number to the object's bytes, written in number order. */
	private final TreeMap<Integer, byte[]> objects = new TreeMap<Integer, byte[]>();
	/**
	 * Generation number for each key of objects, used in that object's xref entry.
	 */
	private final TreeMap<Integer, Integer> gens = new TreeMap<Integer, Integer>();
	/** Encrypts the strings of the objects added, as the document's reader decrypts them; null for none. */
	private XRefReader security;
	/**
	 * Number and generation of the object that add is writing, so string encryption in write can
	 * use the key of that object.
	 */
	private int num, gen;

	/**
	 * Copies the document's file to out and appends the annotations not read from it (page index to
	 * annotations), each page that gets some rewritten with them added to its /Annots. With none to
	 * append, out is a copy of the file.
	 */
	public static void save(PDFDocument doc, Map<Integer, List<AnnotationImpl>> annotations, File out) throws IOException {
		RandomAccessPDFFile original = doc.getFile();
		// Taken before anything is written, so the offsets in the appended update start right
		// after the original bytes.
		long length = original.length();

		AnnotationWriter w = new AnnotationWriter();
		w.security = doc.getXRef();
		// New objects are numbered from the old /Size, which is one past the highest object number
		// in use; 0 if /Size is absent.
		int next = doc.getTrailer().getInt("Size", 0);
		for (Map.Entry<Integer, List<AnnotationImpl>> page : annotations.entrySet()) {
			// pageRef counts down the one-element array as it walks the tree, so each page needs a
			// fresh array. A page whose tree entry is not an indirect reference has no number to
			// rewrite it under, so it is skipped.
			PdfReference ref = pageRef(doc.getCatalog().getDictionary("Pages"), new int[] { page.getKey() });
			if (ref == null)
				continue;
			PdfDictionary dict = doc.getPage(page.getKey()).getDictionary();
			PdfArray annots = new PdfArray();
			PdfArray old = dict.getArray("Annots");
			// Existing entries are copied with getRaw, so they are written back as they were
			// stored.
			for (int i = 0; old != null && i < old.size(); i++)
				annots.add(old.getRaw(i));
			for (AnnotationImpl a : page.getValue()) {
				// Only annotations marked -1 are new; those read from the file are already in its
				// /Annots.
				if (a.getObjectNumber() < 0) {
					w.add(next, 0, a.toDictionary(ref));
					// Example: with /Size 20, two new annotations become objects 20 and 21, and
					// next ends at 22, which becomes the new /Size.
					annots.add(new PdfReference(null, next++, 0));
				}
			}
			// An unchanged count means this page got no new annotation, so the page object is left
			// as it is.
			if (annots.size() == (old == null ? 0 : old.size()))
				continue;
			// A shallow copy of the page with /Annots replaced. Written under the page's own
			// number and generation, it supersedes the old page object for readers of the update.
			PdfDictionary copy = new PdfDictionary();
			for (String key : dict.keySet())
				copy.put(key, dict.getRaw(key));
			copy.put("Annots", annots);
			w.add(ref.getObjectNumber(), ref.getGenerationNumber(), copy);
		}

		PdfDictionary trailer = new PdfDictionary();
		// Only these keys carry over; /Size and /Prev are set fresh below.
		for (String key : new String[] { "Root", "Info", "ID", "Encrypt" })
			if (doc.getTrailer().getRaw(key) != null)
				trailer.put(key, doc.getTrailer().getRaw(key));
		trailer.put("Size", new PdfInteger(next));
		// /Prev chains the new xref section to the document's previous one.
		trailer.put("Prev", new PdfInteger((int) doc.getXRef().getStartXRef()));

		FileOutputStream stream = new FileOutputStream(out);
		try {
			// The output first becomes a byte-for-byte copy of the whole original.
			original.copyTo(stream, 0, length);
		} finally {
			stream.close();
		}
		// Nothing new: the copy stands as it is, with no empty update after it.
		if (w.objects.isEmpty())
			return;
		// Reopened read-write so that the update lands after the copied bytes.
		RandomAccessPDFFile file = new RandomAccessPDFFile(out, "rw");
		try {
			// Offsets count from length, the first byte after the copy. The newline head starts
			// the update on a line of its own.
			file.append(w.toBytes(length, "\n", trailer));
		} finally {
			file.close();
		}
	}

	/** A blank one-page US Letter document. */
	public static byte[] blankDocument() throws IOException {
		AnnotationWriter w = new AnnotationWriter();
		PdfDictionary catalog = new PdfDictionary();
		catalog.put("Type", new PdfName("Catalog"));
		catalog.put("Pages", new PdfReference(null, 2, 0));
		PdfDictionary pages = new PdfDictionary();
		pages.put("Type", new PdfName("Pages"));
		PdfArray kids = new PdfArray();
		kids.add(new PdfReference(null, 3, 0));
		pages.put("Kids", kids);
		pages.put("Count", new PdfInteger(1));
		PdfDictionary page = new PdfDictionary();
		page.put("Type", new PdfName("Page"));
		page.put("Parent", new PdfReference(null, 2, 0));
		PdfArray box = new PdfArray();
		// 612 by 792 points is 8.5 by 11 inches at 72 points per inch.
		for (int v : new int[] { 0, 0, 612, 792 })
			box.add(new PdfInteger(v));
		page.put("MediaBox", box);
		page.put("Resources", new PdfDictionary());
		// Entry 0 is the head of the free list, with generation 65535. Its null bytes make toBytes
		// write it as an f entry and output nothing for it.
		w.objects.put(0, null);
		w.gens.put(0, 65535);
		// The catalog, page tree and page refer to each other by these fixed numbers 1, 2 and 3,
		// so the numbers must stay in step with the references above.
		w.add(1, 0, catalog);
		w.add(2, 0, pages);
		w.add(3, 0, page);
		PdfDictionary trailer = new PdfDictionary();
		// /Size 4 covers objects 0 to 3.
		trailer.put("Size", new PdfInteger(4));
		trailer.put("Root", new PdfReference(null, 1, 0));
		// Base 0, because the header is part of this output and offsets count from the file's
		// first byte.
		return w.toBytes(0, "%PDF-1.4\n", trailer);
	}

	/** The reference of the index-th page under the page tree node, counting down index[0]. */
	private static PdfReference pageRef(PdfDictionary node, int[] index) {
		// Walks the kids depth first. A kid with its own /Kids is an inner node; any other
		// dictionary kid is a leaf and uses up one index, while non-dictionary kids are skipped.
		// Example: index {1} over leaves A, B: A checks 1 and leaves 0, then B checks 0 and
		// returns B's reference. The result is null when the index runs past the last leaf.
		PdfArray kids = node.getArray("Kids");
		for (int i = 0; kids != null && i < kids.size(); i++) {
			if (!(kids.get(i) instanceof PdfDictionary))
				continue;
			PdfDictionary kid = (PdfDictionary) kids.get(i);
			if (kid.getArray("Kids") != null) {
				PdfReference ref = pageRef(kid, index);
				if (ref != null)
					return ref;
			} else if (index[0]-- == 0) {
				// A leaf stored inline, not by reference, gives null.
				return kids.getRaw(i) instanceof PdfReference ? (PdfReference) kids.getRaw(i) : null;
			}
		}
		return null;
	}

	/**
	 * Renders o at once into "num gen obj … endobj" bytes. A later add with the same number
	 * replaces the earlier entry.
	 */
	private void add(int num, int gen, PdfObject o) {
		// Set before writing, so strings inside o are encrypted with this object's number and
		// generation.
		this.num = num;
		this.gen = gen;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, num + " " + gen + " obj\n");
		write(out, o);
		write(out, "\nendobj\n");
		objects.put(num, out.toByteArray());
		gens.put(num, gen);
	}

	/** The objects, then their xref section and the trailer, as if written from offset base on. */
	private byte[] toBytes(long base, String head, PdfDictionary trailer) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, head);
		StringBuilder xref = new StringBuilder("xref\n");
		// The xref is split into subsections of consecutive numbers. start is the first number of
		// the current run, and each entry is exactly 20 bytes, so entries.length() / 20 counts its
		// entries.
		int start = -1;
		StringBuilder entries = new StringBuilder();
		for (Map.Entry<Integer, byte[]> e : objects.entrySet()) {
			int num = e.getKey();
			// A number that does not continue the run flushes it. Example: objects 5, 6 and 9 give
			// subsections "5 2" and "9 1", since 9 is not 5 + 2.
			if (start < 0 || num != start + entries.length() / 20) {
				if (start >= 0)
					xref.append(start).append(' ').append(entries.length() / 20).append('\n').append(entries);
				start = num;
				entries.setLength(0);
			}
			// A null body is a free entry; nothing is written for it.
			if (e.getValue() == null) {
				entries.append(String.format("%010d %05d f\r\n", 0, gens.get(num)));
				continue;
			}
			// The object's offset in the finished file is base plus the bytes output so far, head
			// included.
			entries.append(String.format("%010d %05d n\r\n", base + out.size(), gens.get(num)));
			out.write(e.getValue(), 0, e.getValue().length);
		}
		// Flushes the last run. objects is not empty here, since save returns early on none and
		// blankDocument adds four.
		xref.append(start).append(' ').append(entries.length() / 20).append('\n').append(entries);
		long xrefOffset = base + out.size();
		write(out, xref + "trailer\n");
		// The trailer's strings are never encrypted.
		security = null;
		write(out, trailer);
		// startxref gives the offset of the "xref" keyword, as the last lines of the file.
		write(out, "\nstartxref\n" + xrefOffset + "\n%%EOF\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		// ISO-8859-1 turns each char below 256 into one byte, so the byte count matches the syntax
		// written here.
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	private void write(ByteArrayOutputStream out, PdfObject o) {
		if (o instanceof PdfDictionary) {
			write(out, "<<");
			PdfDictionary d = (PdfDictionary) o;
			for (String key : d.keySet()) {
				// Each key is written as a name, then a space, then its value; the name's leading
				// slash separates it from the value before it.
				write(out, new PdfName(key));
				write(out, " ");
				write(out, d.getRaw(key));
			}
			write(out, ">>");
		} else if (o instanceof PdfArray) {
			write(out, "[");
			for (int i = 0; i < ((PdfArray) o).size(); i++) {
				write(out, i > 0 ? " " : "");
				write(out, ((PdfArray) o).getRaw(i));
			}
			write(out, "]");
		} else if (o instanceof PdfName) {
			StringBuilder name = new StringBuilder("/");
			// The name is taken as UTF-8 bytes, and each byte is escaped on its own.
			for (byte b : ((PdfName) o).getName().getBytes(StandardCharsets.UTF_8)) {
				int c = b & 0xFF;
				// Bytes outside printable ASCII, '#' and the PDF delimiters are written as #XX.
				// Example: a space, 32, becomes #20.
				if (c <= ' ' || c > '~' || "#/()<>[]{}%".indexOf(c) >= 0)
					name.append(String.format("#%02X", c));
				else
					name.append((char) c);
			}
			write(out, name.toString());
		} else if (o instanceof PdfString) {
			// Strings are written in hex, so any byte value, including encrypted output, needs no
			// escaping.
			StringBuilder hex = new StringBuilder("<");
			byte[] bytes = ((PdfString) o).getBytes();
			try {
				if (security != null)
					bytes = security.encrypt(bytes, num, gen);
			} catch (PDFException e) {
				// write cannot throw PDFException, so an encryption failure is wrapped unchecked
				// and surfaces from save.
				throw new IllegalStateException(e);
			}
			for (byte b : bytes)
				hex.append(String.format("%02X", b & 0xFF));
			write(out, hex.append('>').toString());
		} else if (o instanceof PdfReference) {
			write(out, o.toString());
		} else if (o instanceof PdfInteger) {
			write(out, Integer.toString(o.intValue()));
		} else if (o instanceof PdfReal) {
			// Rounds to four decimals and drops trailing zeros: 0.5 gives 0.5, 1.0 gives 1 and
			// 0.33333 gives 0.3333. toPlainString keeps 100 from becoming 1E+2.
			write(out, new java.math.BigDecimal(o.doubleValue()).setScale(4, java.math.RoundingMode.HALF_UP)
					.stripTrailingZeros().toPlainString());
		} else if (o instanceof PdfBoolean) {
			write(out, o.toString());
		} else {
			// Any other type, and null, is written as the PDF null object.
			write(out, "null");
		}
	}
}
