/*
 * Maps object numbers to their locations by reading cross-reference sections from the file's end
 * back along /Prev, then parses objects on request and caches them. The constructor follows
 * startxref and each section's /XRefStm and /Prev. Since put keeps the first entry seen for a
 * number, newer sections win. getObject reads a type 1 entry at its file offset, decrypting it
 * once openSecurity has set up the handler, or a type 2 entry from a decoded object stream fetched
 * through getObject itself. openSecurity must run before encrypted objects are read, or their
 * strings stay encrypted in the cache.
 */
package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFPermissions;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger;
import com.solvalio.android.pdf.objects.PdfNull;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.source.ByteArrayContent;
import com.solvalio.android.pdf.source.PDFContent;
import com.solvalio.android.pdf.util.PdfSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The cross-reference of a file: xref tables and xref streams, newest first along /Prev, objects
 * read on demand (from the file or from object streams) and kept once read.
 */
public class XRefReader {

	private PDFContent source;
	/** Object number to {type (0 free, 1 in file, 2 in object stream), offset or stream, gen or index}. */
	private HashMap<Integer, long[]> entries = new HashMap<Integer, long[]>();
	/**
	 * Keyed by number only, gen ignored; filled only after the constructor finishes, so objects
	 * read while sections load are parsed again later.
	 */
	private HashMap<Integer, PdfObject> cache = new HashMap<Integer, PdfObject>();
	/**
	 * Decoded object-stream data by stream number, so each stream is decoded once.
	 */
	private HashMap<Integer, byte[]> objectStreams = new HashMap<Integer, byte[]>();
	private PdfDictionary trailer;
	private StandardSecurity security;
	private boolean ready;
	private long startXRef;

	public XRefReader(PDFContent source) throws PDFException {
		this.source = source;
		HashSet<Long> seen = new HashSet<Long>();
		long offset = startXRef = findStartXRef();
		// seen stops a loop of /Prev or /XRefStm offsets, and -1, meaning no /Prev, ends the walk.
		while (offset >= 0 && seen.add(offset)) {
			PdfDictionary t = readSection(offset);
			// The first section read, the newest, supplies the trailer.
			if (trailer == null)
				trailer = t;
			// A hybrid file's /XRefStm is read right after its table and before /Prev. Its entries
			// outrank older sections, table entries win where both list a number, and its
			// dictionary is ignored.
			long stm = t.getInt("XRefStm", -1);
			if (stm >= 0 && seen.add(stm))
				readSection(stm);
			offset = t.getInt("Prev", -1);
		}
		if (trailer == null)
			throw new PDFException("No cross-reference found.");
		ready = true;
	}

	public PDFContent getSource() {
		return source;
	}

	public PdfDictionary getTrailer() {
		return trailer;
	}

	/** The offset that the file's last startxref gives. */
	public long getStartXRef() {
		return startXRef;
	}

	/** Sets up the standard security handler; throws when the password opens neither side. */
	public PDFPermissions openSecurity(PdfDictionary encrypt, String password) throws PDFException {
		PdfArray id = trailer.getArray("ID");
		// Only the first /ID string takes part in the key hash; without one an empty array is
		// used.
		byte[] first = id != null && id.get(0) instanceof PdfString ? ((PdfString) id.get(0)).getBytes() : new byte[0];
		security = new StandardSecurity(encrypt, first, password);
		return new PDFPermissions(security.p, security.owner);
	}

	/** Decrypts a string's or stream's data with the key of object num gen (as is when not encrypted). */
	public byte[] decrypt(byte[] data, int num, int gen, boolean string) throws PDFException {
		return security == null ? data : security.decrypt(data, num, gen, string);
	}

	/** Encrypts a string of object num gen, for writing it back (as is when not encrypted). */
	public byte[] encrypt(byte[] data, int num, int gen) throws PDFException {
		return security == null ? data : security.encrypt(data, num, gen);
	}

	/** The object, or PdfNull when it is free, missing or unreadable. */
	public synchronized PdfObject getObject(int num, int gen) {
		// A cached object returns at once, whatever gen is asked for.
		PdfObject o = cache.get(num);
		if (o != null)
			return o;
		long[] e = entries.get(num);
		try {
			// Type 1: parse at the offset; with security set, strings are decrypted in place and
			// streams get the key with the entry's gen.
			if (e != null && e[0] == 1) {
				o = PdfObjectParser.parseIndirectObject(new PDFContentInputStream(source, e[1]), this);
				if (o != null && security != null)
					decryptAll(o, num, (int) e[2]);
			} else if (e != null && e[0] == 2) {
				// Type 2: e[1] is the object stream's number; objects taken from it are not passed
				// through decryptAll.
				o = fromObjectStream((int) e[1], num);
			}
		} catch (PDFException ex) {
			o = null;
		}
		// Parse errors and free or unknown numbers give a PdfNull, so the result is never null.
		if (o == null)
			o = new PdfNull();
		if (ready)
			cache.put(num, o);
		return o;
	}

	/**
	 * Walks raw values, so referenced objects are not followed; every string is decrypted with the
	 * containing object's num and gen.
	 */
	private void decryptAll(PdfObject o, int num, int gen) throws PDFException {
		if (o instanceof PdfString) {
			((PdfString) o).setBytes(decrypt(((PdfString) o).getBytes(), num, gen, true));
		} else if (o instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) o).size(); i++)
				decryptAll(((PdfArray) o).getRaw(i), num, gen);
		} else if (o instanceof PdfDictionary) {
			for (String key : ((PdfDictionary) o).keySet())
				decryptAll(((PdfDictionary) o).getRaw(key), num, gen);
			if (o instanceof PdfStream)
				((PdfStream) o).setCrypt(this, num, gen);
		}
	}

	private PdfObject fromObjectStream(int streamNum, int num) throws PDFException {
		byte[] data = objectStreams.get(streamNum);
		// The stream is asked for with gen 0; a non-stream makes the lookup fail and yields
		// PdfNull.
		PdfObject stream = getObject(streamNum, 0);
		if (!(stream instanceof PdfStream))
			return null;
		if (data == null)
			objectStreams.put(streamNum, data = ((PdfStream) stream).getData());
		ByteArrayContent content = new ByteArrayContent(data);
		PdfSource in = new PDFContentInputStream(content);
		int first = ((PdfStream) stream).getInt("First", 0);
		// The header holds N pairs of object number and offset from /First: First 20 and offset 15
		// put the object at byte 35 of the data. The first matching pair wins.
		for (int i = ((PdfStream) stream).getInt("N", 0); i > 0; i--) {
			int objNum = PdfObjectParser.parseObject(in).intValue();
			int offset = PdfObjectParser.parseObject(in).intValue();
			if (objNum == num)
				return PdfObjectParser.parseTopLevelObject(new PDFContentInputStream(content, first + offset), this);
		}
		return null;
	}

	private long findStartXRef() throws PDFException {
		try {
			long len = source.length();
			// Searches only the last 1024 bytes, or the whole file if shorter, and takes the last
			// startxref found there.
			byte[] tail = new byte[(int) Math.min(len, 1024)];
			source.read(len - tail.length, tail, 0, tail.length);
			String s = new String(tail, "ISO-8859-1");
			int i = s.lastIndexOf("startxref");
			if (i < 0)
				throw new PDFException("No startxref found: not a PDF file.");
			// Skips the nine characters of "startxref"; the integer after it is the offset.
			PdfObject offset = PdfObjectParser.parseObject(new PDFContentInputStream(
					new ByteArrayContent(tail), i + 9));
			if (!(offset instanceof PdfInteger))
				throw new PDFException("Bad startxref.");
			return offset.intValue();
		} catch (IOException e) {
			throw new PDFException("Error reading file.", e);
		}
	}

	/**
	 * Keeps the first entry for a number; sections come newest first, so older ones never
	 * overwrite.
	 */
	private void put(int num, long type, long field2, long field3) {
		if (!entries.containsKey(num))
			entries.put(num, new long[] { type, field2, field3 });
	}

	/** Reads the xref table or xref stream at offset into the entries; returns its trailer. */
	private PdfDictionary readSection(long offset) throws PDFException {
		PdfSource in = new PDFContentInputStream(source, offset);
		PdfObject tok = PdfObjectParser.parseObject(in);
		if (tok.matches("xref")) {
			// Each subsection is a start number and a count, then count triples of offset,
			// generation and n or f. The loop stops at the first non-integer, which must be the
			// trailer keyword.
			while ((tok = PdfObjectParser.parseObject(in)) instanceof PdfInteger) {
				int start = tok.intValue(), count = PdfObjectParser.parseObject(in).intValue();
				for (int i = 0; i < count; i++) {
					int off = PdfObjectParser.parseObject(in).intValue();
					int gen = PdfObjectParser.parseObject(in).intValue();
					// f entries become type 0, so getObject gives PdfNull for them.
					put(start + i, PdfObjectParser.parseObject(in).matches("n") ? 1 : 0, off, gen);
				}
			}
			PdfObject t = tok.matches("trailer") ? PdfObjectParser.parseTopLevelObject(in, this) : null;
			if (!(t instanceof PdfDictionary))
				throw new PDFException("Bad trailer.");
			return (PdfDictionary) t;
		}
		// Otherwise the offset holds an xref stream, whose dictionary doubles as the trailer.
		PdfObject o = PdfObjectParser.parseIndirectObject(new PDFContentInputStream(source, offset), this);
		if (!(o instanceof PdfStream))
			throw new PDFException("Bad cross-reference.");
		PdfStream xref = (PdfStream) o;
		byte[] data = xref.getData();
		PdfArray w = xref.getArray("W");
		PdfArray index = xref.getArray("Index");
		// Without /Index, a single subsection covers 0 to /Size - 1.
		if (index == null) {
			index = new PdfArray();
			index.add(new PdfInteger(0));
			index.add(new PdfInteger(xref.getInt("Size", 0)));
		}
		int pos = 0;
		// Fields are big-endian and /W bytes wide; a zero-width type field defaults to 1, other
		// zero-width fields to 0. With W [1 2 1], bytes 02 00 0A 03 give type 2, stream 10, index
		// 3.
		for (int k = 0; k + 1 < index.size(); k += 2) {
			for (int i = 0, start = index.get(k).intValue(); i < index.get(k + 1).intValue(); i++) {
				long[] f = { 1, 0, 0 };
				for (int j = 0; j < 3; j++) {
					int width = w.get(j).intValue();
					if (width > 0)
						f[j] = 0;
					// Bytes past the end of the data read as zero.
					for (; width > 0; width--)
						f[j] = (f[j] << 8) | (pos < data.length ? data[pos++] & 0xFF : 0);
				}
				put(start + i, f[0], f[1], f[2]);
			}
		}
		return xref;
	}
}
