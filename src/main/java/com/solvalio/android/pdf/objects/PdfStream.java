/*
 * Holds a stream's dictionary together with its data and decodes that data. The constructor copies
 * the parsed dictionary's entries. getRawData either reads /Length bytes from the file through
 * PdfStreamData, decrypting them when setCrypt was called, or returns bytes given in memory.
 * getData then runs that result through the /Filter chain, pairing each filter with its
 * /DecodeParms entry. Only Flate is decoded, with PNG predictors; DCT ends the chain with the JPEG
 * bytes, and any other filter raises PDFException.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.XRefReader;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A dictionary with data: from the file (PdfStreamData, decrypted per object) or made in memory.
 */
public class PdfStream extends PdfDictionary {

	private PdfStreamData streamData;
	private byte[] bytes;
	private XRefReader crypt;
	private int objNum, gen;

	public PdfStream(PdfDictionary dict, PdfStreamData data) {
		for (String key : dict.keySet())
			put(key, dict.getRaw(key));
		streamData = data;
	}

	public PdfStream(PdfDictionary dict, byte[] data) {
		this(dict, (PdfStreamData) null);
		// With streamData null, getRawData returns these bytes as they are and never decrypts
		// them.
		bytes = data;
	}

	/** The file's data is decrypted with the key of object objNum gen. */
	public void setCrypt(XRefReader crypt, int objNum, int gen) {
		this.crypt = crypt;
		this.objNum = objNum;
		this.gen = gen;
	}

	/** The data before its filters (decrypted). */
	public byte[] getRawData() throws PDFException {
		if (streamData == null)
			return bytes;
		// A missing /Length gives 0, so read returns an empty array.
		byte[] data = streamData.read(getInt("Length", 0));
		return crypt == null ? data : crypt.decrypt(data, objNum, gen, false);
	}

	/** The data through all its filters; a DCTDecode filter leaves the JPEG bytes. */
	public byte[] getData() throws PDFException {
		byte[] data = getRawData();
		PdfObject filter = get("Filter");
		PdfObject parms = get("DecodeParms");
		// A single filter name becomes a one-element list, so both forms take the same loop. No
		// filter leaves the list empty and the raw data unchanged.
		PdfArray filters = filter instanceof PdfArray ? (PdfArray) filter : new PdfArray();
		if (filter instanceof PdfName)
			filters.add(filter);
		for (int i = 0; i < filters.size(); i++) {
			String name = filters.get(i).toString();
			// DecodeParms may be an array parallel to the filters or one dictionary for all of
			// them. Anything else becomes an empty dictionary, whose Predictor 1 means no
			// prediction.
			PdfObject p = parms instanceof PdfArray ? ((PdfArray) parms).get(i) : parms;
			PdfDictionary dp = p instanceof PdfDictionary ? (PdfDictionary) p : new PdfDictionary();
			if (name.equals("FlateDecode") || name.equals("Fl"))
				data = predict(inflate(data), dp);
			else if (name.equals("DCTDecode") || name.equals("DCT"))
				break;
			else
				throw new PDFException("Unsupported filter " + name);
		}
		return data;
	}

	private static byte[] inflate(byte[] data) throws PDFException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		// The initial capacity guesses four times expansion; the buffer still grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		byte[] buf = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Producing nothing while wanting more input or a preset dictionary means the data
				// is exhausted. Breaking here returns what was decoded so far instead of spinning
				// forever on truncated data.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			throw new PDFException("Bad FlateDecode data.", e);
		} finally {
			// end releases the inflater's native memory on success and on error alike.
			inflater.end();
		}
		return out.toByteArray();
	}

	/** PNG predictors (10 and up). */
	private static byte[] predict(byte[] data, PdfDictionary dp) {
		int predictor = dp.getInt("Predictor", 1);
		// Predictors below 10 leave the data unchanged.
		if (predictor < 10)
			return data;
		int colors = dp.getInt("Colors", 1), bpc = dp.getInt("BitsPerComponent", 8);
		// Bytes per whole pixel, at least 1: 3 colours at 8 bits gives 3, while 1 colour at 1 bit
		// gives 0, raised to 1.
		int bpp = Math.max(1, colors * bpc / 8);
		// Row length rounded up to whole bytes, e.g. Columns 10 with 1 colour at 1 bit gives (10 +
		// 7) / 8 = 2.
		int rowLen = (colors * bpc * dp.getInt("Columns", 1) + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] prev = new byte[rowLen], row = new byte[rowLen];
		// Each row is a filter-type byte followed by rowLen bytes. The loop runs while at least
		// one byte follows the type byte, so a short last row is decoded for the bytes present.
		for (int pos = 0; pos + 1 < data.length; pos += rowLen + 1) {
			int type = data[pos];
			int n = Math.min(rowLen, data.length - pos - 1);
			System.arraycopy(data, pos + 1, row, 0, n);
			for (int i = 0; i < n; i++) {
				// a is the byte to the left, b the one above and c the one above-left; on the
				// first row prev is all zeros, and a and c are 0 within the first pixel.
				int a = i >= bpp ? row[i - bpp] & 0xFF : 0, b = prev[i] & 0xFF;
				int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
				switch (type) {
				// Adding into a byte wraps modulo 256, as PNG decoding needs; type 0 and unknown
				// types leave the row as read.
				case 1: row[i] += a; break;
				case 2: row[i] += b; break;
				case 3: row[i] += (a + b) / 2; break;
				case 4:
					// pa, pb and pc are the distances of a + b - c from a, b and c, with ties
					// going to a, then b. For example a = 10, b = 20, c = 15 gives pa = 5, pb = 5,
					// pc = 0, so c is added.
					int pa = Math.abs(b - c), pb = Math.abs(a - c), pc = Math.abs(a + b - 2 * c);
					row[i] += pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
					break;
				}
			}
			out.write(row, 0, n);
			// The decoded row becomes prev for the next row, and the old prev buffer is reused for
			// the next read.
			byte[] t = prev;
			prev = row;
			row = t;
		}
		return out.toByteArray();
	}
}
